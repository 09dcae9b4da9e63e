/*
 * Sets up app-wide services once per process, before any activity starts: Timber debug logging,
 * Bugsnag error reporting, and Calligraphy's default font with the fontPath attribute for per-view
 * overrides.
 */
package com.brisario;

import android.app.Application;

import com.bugsnag.android.Bugsnag;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BrisaRioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new Timber.DebugTree());

        Bugsnag.init(this);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/custom-font.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }
}
