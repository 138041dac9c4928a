/*
 * Runs the full start and shutdown once with the billing service in place, for watching the game's
 * log.
 */
package com.dg.puzzlebrothers.artcapitalist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android would: Play's billing service in place, MainActivity launched to
 * resumed, then paused, stopped and destroyed. Run it with
 * mvn -q test -Dtest=Start -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        Game.installPlay();
        ActivityController<MainActivity> game = Game.launch();
        // It has no assertions, so it fails only if something during launch or shutdown throws.
        game.pause().stop().destroy();
    }
}
