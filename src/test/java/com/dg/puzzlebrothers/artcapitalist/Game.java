/*
 * Every test sets up the meta-data and the billing service before it calls launch(). Events come
 * from the log and build up over a whole test, so tests compare the full list.
 */
package com.dg.puzzlebrothers.artcapitalist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.bigfishgames.kanji.KanjiGLSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Android's part of a run: the manifest, Play's billing service, the launch, the looper, the events. */
final class Game {
    static final String PACKAGE = "com.dg.puzzlebrothers.artcapitalist.steamcity";
    /** The SKUs of products 0 and 1: package name + "." + product name. */
    static final String TAPDOUBLER = PACKAGE + ".tapdoubler";
    static final String VALUEDOUBLER = PACKAGE + ".valuedoubler";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The application's meta-data, as the package manager hands it to the code. */
    static Bundle metaData() {
        // This is the package manager's own mutable Bundle, so a put here changes what the app
        // reads next.
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData;
    }

    /** Puts the billing service in place of the device's Play, for the intent that IabHelper binds. */
    static PlayBillingService installPlay() {
        PlayBillingService play = new PlayBillingService(app());
        Intent bind = new Intent(PlayBillingService.BIND_ACTION).setPackage(PlayBillingService.PACKAGE);
        // A bindService call with an intent matching bind now gets play's binder under this
        // component name.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PlayBillingService.PACKAGE, "PlayBillingService"), play);
        return play;
    }

    /** Launches the manifest's launcher activity as Android does and runs it to resumed. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        // setup() drives the activity to resumed, and idle then runs the work posted to the main
        // looper while it started.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs only the tasks due now on the main looper; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The codes that reached the engine view's onUserEvent, in order. */
    static List<Integer> events() {
        List<Integer> codes = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(KanjiGLSurfaceView.TAG)) {
            // Each message is "onUserEvent " followed by the code; for example, "onUserEvent
            // 200000" gives 200000. A message in any other form throws NumberFormatException.
            codes.add(Integer.valueOf(item.msg.substring("onUserEvent ".length())));
        }
        return codes;
    }
}
