/*
 * Holds one shared Model for the whole Android app, set in onCreate and fetched again on demand by
 * getModel if the field is still null.
 */
package com.blogspot.dordenix.krdtransit;

import android.app.Application;

import com.blogspot.dordenix.krdtransit.model.Model;

public final class RndApp extends Application {

    volatile Model model = null;

    @Override
    public void onCreate() {
        super.onCreate();
        model = Model.getInstance(getApplicationContext());
    }

    public Model getModel() {

        // Covers a call that arrives while the field is still null.
        if (this.model == null)
            this.model = Model.getInstance(getApplicationContext());

        return this.model;

    }
}
