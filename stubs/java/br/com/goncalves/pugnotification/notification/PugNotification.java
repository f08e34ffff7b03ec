/*
 * Stand-in for the PugNotification builder library, which no registry serves: the one chain the
 * app calls, posting a real notification under the given identifier.
 */
package br.com.goncalves.pugnotification.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;

public class PugNotification {
    private final Context context;

    private PugNotification(Context context) {
        this.context = context;
    }

    public static PugNotification with(Context context) {
        return new PugNotification(context);
    }

    public Load load() {
        return new Load(context);
    }

    public static class Load {
        private final Context context;
        private final Notification.Builder builder;
        private int identifier;

        Load(Context context) {
            this.context = context;
            builder = new Notification.Builder(context);
        }

        public Load identifier(int identifier) {
            this.identifier = identifier;
            return this;
        }

        public Load smallIcon(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public Load largeIcon(int largeIcon) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
            return this;
        }

        public Load title(int title) {
            builder.setContentTitle(context.getString(title));
            return this;
        }

        public Load message(String message) {
            builder.setContentText(message);
            return this;
        }

        /**
         * In this stub simple() adds nothing and returns the same Load, whose build() posts the
         * notification; in the library it returns a separate Simple builder that does the posting.
         */
        public Load simple() {
            return this;
        }

        public void build() {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(identifier, builder.build());
        }
    }
}
