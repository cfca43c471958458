package com.main;

import android.app.Application;

import com.melvinia.beacon.Beacon;

/**
 * Makes the Beacon widget ready with this app's beacon before any screen, service or receiver runs.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Must stay in onCreate, because activities, services and receivers are created only after
        // it returns.
        Beacon.init(this, getString(R.string.white_label_beacon_id));
    }
}
