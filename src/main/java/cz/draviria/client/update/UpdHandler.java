/*
 * Keeps one shared Handler, bound to the looper of the thread that first creates it; the get-new
 * variant replaces that shared instance.
 */
package cz.draviria.client.update;

import android.os.Handler;

public class UpdHandler extends Handler {
    private static UpdHandler instance = null;

    protected UpdHandler() {}

    public static UpdHandler updHandlerGetInstance() {
        if(instance == null) {
            instance = new UpdHandler();
        }

        return instance;
    }

    public static UpdHandler updHandlerGetNewInstance() {
        instance = new UpdHandler();
        return instance;
    }
}
