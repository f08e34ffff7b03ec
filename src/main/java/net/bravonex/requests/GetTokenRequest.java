/*
 * Fetches a GCM registration token for the configured sender id in the background. It stores the
 * token in shared preferences, then hands it to the subclass's onCompleted.
 */
package net.bravonex.requests;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.bravonex.R;
import net.bravonex.Utils.SharedPreferencesUtil;

abstract public class GetTokenRequest extends AsyncRequest<Object> {

    private Context context;

    public GetTokenRequest(Context context) {
        this.context = context;
    }

    public abstract void onCompleted(Object result);

    @Override
    protected Object task() {
        InstanceID instanceID = InstanceID.getInstance(context);
        String token = null;
        try {
            token = instanceID.getToken(context.getString(R.string.gcm_sender_id),
                    "GCM", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return token;
    }

    @Override
    protected void results(Object result) {
        // Stored before onCompleted is called, so the callback can read the token back from
        // preferences.
        SharedPreferencesUtil.setGcmToken((String)result);
        onCompleted(result);
    }
}
