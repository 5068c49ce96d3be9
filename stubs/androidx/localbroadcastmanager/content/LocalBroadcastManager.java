/*
 * Stand-in for AndroidX's LocalBroadcastManager, which Maven Central does not serve as a plain
 * jar. It hands on to the framework's own broadcasts, kept inside the app: receivers are
 * registered as not exported and every intent is sent to this package only.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;
    private final Context context;

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        // Goes through system broadcasts; AndroidX delivers in-process on its own handler.
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
        // Always true here; AndroidX returns false when no receiver matches.
        return true;
    }
}
