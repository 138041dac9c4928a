/*
 * Runs the game against PlayBillingService standing in for Play, so every store call goes through
 * IabHelper. It checks the bridge's answers and the engine events for product info, unverifiable
 * owned purchases, cancelled and unverified purchases, and products already owned. Product 0 is
 * listed before launch.
 */
package com.dg.puzzlebrothers.artcapitalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
    private PlayBillingService play;
    private ActivityController<MainActivity> game;

    @Before
    public void launch() {
        play = Game.installPlay();
        // Only product 0 is listed before launch; tests list more products or own them before the
        // first store call.
        play.list(Game.TAPDOUBLER, "$0.99");
        game = Game.launch();
    }

    @After
    public void close() {
        game.pause().stop().destroy();
    }

    @Test
    public void productInfoComesFromOneInventoryQueryThenFromTheCache() {
        // Listed before the first info request, so the single inventory query made by that request
        // sees product 1 too.
        play.list(Game.VALUEDOUBLER, "$2.99");
        assertEquals(1, jniBridge.requestStoreProductInfo("0").intValue());
        // The request is accepted with 1, but its answer is posted to the main looper, so no event
        // exists until idle.
        assertEquals(List.of(), Game.events());
        Game.idle();
        assertEquals(List.of(200000), Game.events());
        assertEquals("$0.99", jniBridge.getStoreProductPrice("0"));

        // Product 1 was covered by the first query, so its event arrives at once, with no idle.
        assertEquals(1, jniBridge.requestStoreProductInfo("1").intValue());
        assertEquals(List.of(200000, 200001), Game.events());
        assertEquals("$2.99", jniBridge.getStoreProductPrice("1"));
        // An id that names no product is refused with 0.
        assertEquals(0, jniBridge.requestStoreProductInfo("x").intValue());
    }

    @Test
    public void unlistedProductGivesNoInfoAndTheDefaultPrice() {
        jniBridge.requestStoreProductInfo("1");
        Game.idle();
        assertEquals(List.of(210000), Game.events());
        // Product 1 was never listed, so it keeps the price read before any info has arrived.
        assertEquals("$1.99", jniBridge.getStoreProductPrice("1"));
    }

    @Test
    public void ownedPurchaseWhoseSignatureDoesNotVerifyIsNotRestored() {
        // The owned purchase's signature doesn't verify against the app's key, so IabHelper drops
        // it. The events show only the info answer and no extra event for the purchase.
        play.own(Game.TAPDOUBLER);
        jniBridge.requestStoreProductInfo("0");
        Game.idle();
        assertEquals(List.of(200000), Game.events());
    }

    @Test
    public void cancelledPurchaseFails() {
        assertEquals(1, jniBridge.purchaseStoreProduct("0").intValue());
        // The purchase stored this request code in IabHelper; a result with any other code, such
        // as 1, is refused.
        assertEquals(10001, shadowOf(game.get()).getLastIntentSenderRequest().requestCode);
        assertFalse(jniBridge.onActivityResult(1, Activity.RESULT_OK, null));

        game.get().onActivityResult(10001, Activity.RESULT_CANCELED, null);
        Game.idle();
        assertEquals(List.of(230000), Game.events());
        // Once the purchase has been reported, the helper has no pending listener, so the same
        // result is refused.
        assertFalse(jniBridge.onActivityResult(10001, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void paidPurchaseWithoutAValidSignatureFails() {
        jniBridge.purchaseStoreProduct("0");
        // The result has RESULT_OK and purchase data, but its signature fails verification, so it
        // ends in the same event as a cancellation.
        game.get().onActivityResult(10001, Activity.RESULT_OK, play.paidResult(Game.TAPDOUBLER));
        Game.idle();
        assertEquals(List.of(230000), Game.events());
    }

    @Test
    public void ownedProductAnswersAlreadyOwned() {
        play.own(Game.TAPDOUBLER);
        jniBridge.purchaseStoreProduct("0");
        Game.idle();
        // The service refuses the buy intent for an owned product, and no activity starts, so the
        // event comes from launchPurchaseFlow with no activity result at all.
        assertEquals(List.of(240000), Game.events());
    }
}
