/*
 * Holds a static handle to the running Application, assigned in onCreate; getInstance returns null
 * before that.
 */
package com.pelretro.common.activities;

import android.app.Application;

public class ApplicationCmn extends Application {

    private static ApplicationCmn instance;

    public static ApplicationCmn getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }
}
