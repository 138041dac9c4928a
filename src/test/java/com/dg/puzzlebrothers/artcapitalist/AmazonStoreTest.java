/*
 * Runs the game with the Amazon store chosen through the fgl.market meta-data, and checks the
 * bridge's answers and the engine events for product info and purchases. PurchasingService's
 * reset, list and setPaying decide what the store answers.
 */
package com.dg.puzzlebrothers.artcapitalist;

import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
    private ActivityController<MainActivity> game;

    @Before
    public void launch() {
        // The static listings are cleared first, then only product 0 is listed before launch.
        PurchasingService.reset();
        PurchasingService.list(Game.TAPDOUBLER, "$0.99");
        // Set before launch, like all meta-data changes in these tests.
        Game.metaData().putString("fgl.market", "amazon");
        game = Game.launch();
    }

    @After
    public void close() {
        game.pause().stop().destroy();
    }

    @Test
    public void productInfoAndPrice() {
        PurchasingService.list(Game.VALUEDOUBLER, "$2.99");
        // Before the info request has answered, product 1's price reads "$1.99"; after the answer
        // and an idle, it reads the listed "$2.99".
        assertEquals("$1.99", jniBridge.getStoreProductPrice("1"));
        assertEquals(1, jniBridge.requestStoreProductInfo("1").intValue());
        Game.idle();
        assertEquals(List.of(200001), Game.events());
        assertEquals("$2.99", jniBridge.getStoreProductPrice("1"));
        // An id that names no product is refused with 0.
        assertEquals(0, jniBridge.requestStoreProductInfo("x").intValue());
    }

    @Test
    public void unlistedProductGivesNoInfo() {
        jniBridge.requestStoreProductInfo("1");
        Game.idle();
        assertEquals(List.of(210000), Game.events());
    }

    @Test
    public void unpaidPurchaseFailsAndAPaidOneIsRestoredOnResume() {
        // While the store isn't paying, the purchase is accepted with 1 but ends in 230000.
        assertEquals(1, jniBridge.purchaseStoreProduct("0").intValue());
        Game.idle();
        assertEquals(List.of(230000), Game.events());

        PurchasingService.setPaying(true);
        jniBridge.purchaseStoreProduct("0");
        Game.idle();
        assertEquals(List.of(230000, 220000), Game.events());

        // Pausing and resuming yields 220000 again for the purchase already paid, so the list
        // grows to three events.
        game.pause().resume();
        Game.idle();
        assertEquals(List.of(230000, 220000, 220000), Game.events());
    }
}
