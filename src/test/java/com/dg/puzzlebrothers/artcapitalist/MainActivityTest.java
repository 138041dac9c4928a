/*
 * Launches MainActivity under Robolectric and checks what the game sees through jniBridge:
 * analytics calls logged under FlurryAgent's tag, the splash above the engine view and its fade,
 * store choice by meta-data, the store dropped on destroy, meta-data lookup, reachability, and
 * saving an image into MediaStore. Private bridge methods are reached by reflection. Each test
 * shuts down the activities it launched.
 */
package com.dg.puzzlebrothers.artcapitalist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.bigfishgames.kanji.KanjiGLSurfaceView;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The messages logged under FlurryAgent.TAG, in order, with one message per analytics call.
     */
    private static List<String> flurryCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FlurryAgent.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void launchInitializesAnalyticsAndShowsTheSplashOverTheEngineView() {
        ActivityController<MainActivity> game = Game.launch();
        MainActivity activity = game.get();

        assertEquals(1, ShadowLog.getLogsForTag("FGLConnector").size());
        // Exactly the init and session start, both with the key from the meta-data.
        assertEquals(List.of("init placeholder-analytics-key", "onStartSession placeholder-analytics-key"), flurryCalls());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine view is child 0 and the splash is child 1, so in the content FrameLayout the
        // splash is drawn on top.
        assertTrue(content.getChildAt(0) instanceof KanjiGLSurfaceView);
        assertSame(activity.m_splashImageOuterLayout, content.getChildAt(1));
        assertNotNull(activity.m_splashImageView.getDrawable());

        game.pause().stop();
        // Pause and stop add the session end as the third call.
        assertEquals("onEndSession", flurryCalls().get(2));
        game.destroy();
    }

    @Test
    public void marketMetaDataPicksTheStore() {
        // store: none (googleplay) with no Play service, amazon, an unknown market
        String[] markets = {null, "googleplay", "amazon", "other"};
        // Worked case i = 2, "amazon": a store exists (1), the info request is accepted (1), and
        // the price is "$1.99". For null and "googleplay", no Play service was installed, so a
        // store exists but refuses the request with 0. For "other", there is no store and the
        // price is null.
        int[] hasStore = {1, 1, 1, 0};
        int[] infoAccepted = {0, 0, 1, 0};
        String[] price = {"$1.99", "$1.99", "$1.99", null};
        for (int i = 0; i < markets.length; i++) {
            // Putting null still stores a key, and each pass overwrites the value before its
            // launch.
            Game.metaData().putString("fgl.market", markets[i]);
            ActivityController<MainActivity> game = Game.launch();
            assertEquals(markets[i], hasStore[i], jniBridge.hasInAppPurchases().intValue());
            // No market needs product info before a purchase.
            assertEquals(markets[i], 0, jniBridge.needProductInfoBeforePurchase().intValue());
            assertEquals(markets[i], infoAccepted[i], jniBridge.requestStoreProductInfo("0").intValue());
            assertEquals(markets[i], price[i], jniBridge.getStoreProductPrice("0"));
            game.pause().stop().destroy();
        }
    }

    @Test
    public void destroyDropsTheStore() {
        Game.installPlay();
        Game.launch().pause().stop().destroy();

        // Even with Play installed, every store call after destroy answers 0, null or false.
        assertEquals(0, jniBridge.hasInAppPurchases().intValue());
        assertEquals(0, jniBridge.requestStoreProductInfo("0").intValue());
        assertEquals(0, jniBridge.purchaseStoreProduct("0").intValue());
        assertNull(jniBridge.getStoreProductPrice("0"));
        assertFalse(jniBridge.onActivityResult(10001, 0, null));
    }

    @Test
    public void removeSplashscreenFadesOutOnceThenRemovesIt() {
        ActivityController<MainActivity> game = Game.launch();
        MainActivity activity = game.get();
        View splash = activity.m_splashImageOuterLayout;

        jniBridge.removeSplashscreen();
        android.view.animation.Animation fade = splash.getAnimation();
        // The fade lasts 250 ms, and the second call keeps the same animation instead of
        // restarting it.
        assertEquals(250, fade.getDuration());
        jniBridge.removeSplashscreen();
        assertSame(fade, splash.getAnimation());

        // idle() alone wouldn't run the delayed end of the fade; 300 ms covers the 250 ms
        // animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(splash.getParent());
        // The activity forgets the splash as well as detaching it, so a later removeSplashscreen
        // finds nothing.
        assertNull(activity.m_splashImageOuterLayout);
        game.pause().stop().destroy();
    }

    @Test
    public void analyticsEventsReachFlurryWithTheirParameters() {
        ActivityController<MainActivity> game = Game.launch();
        jniBridge.reportEventNoParam("start");
        jniBridge.reportEvent1Param("level", "n", "1");
        jniBridge.reportEvent2Params("buy", "item", "tap", "cost", "5");
        jniBridge.reportEvent3Params("end", "a", "1", "b", "2", "c", "3");

        assertEquals(List.of("logEvent start", "logEvent level {n=1}", "logEvent buy {item=tap, cost=5}", "logEvent end {a=1, b=2, c=3}"),
                flurryCalls().subList(2, 6));
        game.pause().stop().destroy();
    }

    @Test
    public void withoutAnalyticsKeyNothingReachesFlurry() {
        // With the key removed, not even init or the session calls reach Flurry.
        Game.metaData().remove("dgkey1");
        ActivityController<MainActivity> game = Game.launch();
        jniBridge.reportEvent1Param("level", "n", "1");
        game.pause().stop().destroy();

        assertEquals(List.of(), flurryCalls());
    }

    @Test
    public void metadataStringIsTheValueOrNull() {
        ActivityController<MainActivity> game = Game.launch();
        // The value set in the manifest's meta-data; an absent key gives null.
        assertEquals("googleplay", jniBridge.getMetadataString("fgl.market"));
        assertNull(jniBridge.getMetadataString("no.such.key"));
        game.pause().stop().destroy();
    }

    @Test
    public void reachabilityAnswersWhetherTheMachineHasANonLoopbackIPv4Address() throws Exception {
        // The expected value is worked out from this machine's own interfaces, so the test holds
        // with or without a network.
        boolean expected = false;
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                expected |= (address instanceof Inet4Address) && !address.isLoopbackAddress();
            }
        }
        assertEquals(expected ? 1 : 0, jniBridge.networkIsInternetReachable().intValue());
    }

    @Test
    public void saveImageAsPhotoInsertsTheImageIntoMediaStore() throws Exception {
        ActivityController<MainActivity> game = Game.launch();
        // getPhotoPath and saveImageAsPhoto are private static methods, so they are reached by
        // reflection and invoked with a null receiver.
        Method photoPath = jniBridge.class.getDeclaredMethod("getPhotoPath");
        photoPath.setAccessible(true);
        File folder = new File((String) photoPath.invoke(null));
        assertEquals(Environment.DIRECTORY_PICTURES, folder.getName());
        folder.mkdirs();
        File shot = new File(folder, "shot.jpg");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});

        Method save = jniBridge.class.getDeclaredMethod("saveImageAsPhoto", String.class);
        save.setAccessible(true);
        save.invoke(null, shot.getPath());
        // Only one row is expected after both calls, so the bare file name adds nothing to
        // MediaStore.
        save.invoke(null, "shot.jpg");

        ContentResolver resolver = game.get().getContentResolver();
        String[] columns = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE};
        try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("Hidden Mahjong", row.getString(1));
            assertEquals("image/jpeg", row.getString(2));
            // The bucket id is the hash of the folder path in lowercase; the orientation is 0 and
            // the size equals the 3 bytes written.
            assertEquals(folder.getPath().toLowerCase().hashCode(), row.getInt(3));
            assertEquals(0, row.getInt(4));
            assertEquals(3, row.getInt(5));
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
            try (InputStream in = resolver.openInputStream(image)) {
                // The stored image reads back byte for byte as the file that was saved.
                assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
            }
        }
        game.pause().stop().destroy();
    }
}
