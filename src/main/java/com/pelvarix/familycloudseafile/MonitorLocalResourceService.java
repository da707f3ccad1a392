/*
 * Provides a service that can be both started and bound. Binding returns a binder whose
 * getService() gives callers this instance, while starting only logs and returns START_STICKY. It
 * holds no state besides the binder, and onDestroy does nothing.
 */
package com.pelvarix.familycloudseafile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class MonitorLocalResourceService extends Service {
    private static final String DEBUG_TAG = "kyu debug MonitorLocalResourceService";
    private final IBinder mBinder = new MonitorLocalBinder();

    public static final String BROADCAST_ACTION = "com.pelvarix.familycloudseafile.TX_BROADCAST";

    public class MonitorLocalBinder extends Binder {
        public MonitorLocalResourceService getService() {
            // Return this instance so clients can call public methods
            return MonitorLocalResourceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(DEBUG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DEBUG_TAG, "onStartCommand");

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again, possibly with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
    }
    
}
