package com.example.pantrygo;

import android.app.Application;

/** Restores the saved session when the process starts, for the screens and ExpiryAlertJobService alike. */
public class PantryGoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PantryGoApiClient.init(this);
    }
}
