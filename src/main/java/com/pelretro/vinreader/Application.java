package com.pelretro.vinreader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.orm.SugarContext;
import com.pelretro.common.activities.ApplicationCmn;

/**
 * The app's Application: sets up the Sugar ORM database and the analytics the app logs to.
 */
public class Application extends ApplicationCmn {

    public FirebaseAnalytics mFirebaseAnalytics;

    public static Application getInstance() {
        return (Application) ApplicationCmn.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
