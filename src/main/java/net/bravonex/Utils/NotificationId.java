/*
 * Hands out notification ids from one shared atomic counter; the first call returns 4.
 */
package net.bravonex.Utils;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationId {
    private final static AtomicInteger counter;

    static {
        counter = new AtomicInteger(3);
    }

    public static int getID() {
        return counter.incrementAndGet();
    }
}
