package com.fgl.connector;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the publisher's connector library: initializing it only logs. */
public class FGLConnector {
    public static void initialize(Activity activity) {
        Log.i("FGLConnector", "initialize " + activity.getClass().getName());
    }
}
