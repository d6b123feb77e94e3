/*
 * Checks the exact strings that the divejava bridge returns against Robolectric's activity,
 * package manager, power manager, display and file system. setUp builds a fresh activity and hands
 * it to the singleton bridge, so every intent the bridge starts is read back from that activity's
 * shadow. Apps are installed through DiveHostExample.installApp. Some tests also change
 * qualifiers, rotation, the default time zone or folders on disk; the time zone and the blocking
 * links are restored in finally blocks.
 */
package com.jaltavex.divejava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DivejavaTest {
    private Activity activity;
    /**
     * Shared singleton; the first test asserts that instance() keeps returning this same object.
     */
    private divejava bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = divejava.instance();
        // Rebinds the shared bridge so the intents it starts land on this test's activity, where
        // the assertions read them.
        bridge.set_activity(activity);
    }

    @Test
    public void instanceIsOneBridgeThatUsesTheActivityItWasGiven() {
        assertSame(bridge, divejava.instance());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dive://open/clip"));
        // set_activity answers with a confirmation string, and getStartURI then reports the data
        // URI of the new activity's launch intent.
        assertEquals("saved the activity", bridge.set_activity(Robolectric.buildActivity(Activity.class, link).setup().get()));
        assertEquals("dive://open/clip", bridge.getStartURI());
    }

    @Test
    public void getStartURIWithoutALinkIsRegularStart() {
        // An activity without a data URI is reported as the literal regularStart.
        assertEquals("regularStart", bridge.getStartURI());
    }

    @Test
    public void getPackageInstalledTellsInstalledFromMissing() {
        DiveHostExample.installApp("com.example.viewer", "Viewer", false, 0);
        assertEquals("INSTALLED", bridge.getPackageInstalled("com.example.viewer"));
        assertEquals("NOT_INSTALLED", bridge.getPackageInstalled("com.example.missing"));
    }

    @Test
    public void startPackageStartsTheLauncherActivity() {
        DiveHostExample.installApp("com.example.viewer", "Viewer", false, 0);
        bridge.startPackage("com.example.viewer");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("com.example.viewer/.Main", started.getComponent().flattenToShortString());
        // Asking to start the test app's own package answers NOK and starts nothing.
        assertEquals("NOK", bridge.startPackage(activity.getPackageName()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void preventSleepTakesAndReleasesABrightLock() {
        assertEquals("OK", bridge.preventSleep());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The expected flags are bright-screen combined with on-after-release, read from the
        // lock's private field by reflection.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                (int) ReflectionHelpers.getField(lock, "mFlags"));
        // Held once but no longer held: preventSleep both acquires and releases the lock before
        // returning.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
    }

    @Test
    public void initializeDiveHandsTheDataFolderToTheSensorLibrary() {
        // The sensor library starts with a folder that does not exist; after initializeDive,
        // load_gyro must echo the bridge's storage directory instead.
        bridge.jniDiveCommand("set_path /nonexistent");
        assertEquals("Yes", bridge.initializeDive());
        assertEquals("OK " + bridge.getDiveStorageDirectory(), bridge.jniDiveCommand("load_gyro"));
    }

    /**
     * Builds an activity under the given qualifiers, then rotates the display before
     * initializeDive, so the bridge sees both.
     */
    private String deviceType(String qualifiers, int rotation) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        bridge.set_activity(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        bridge.initializeDive();
        return bridge.getDeviceType();
    }

    @Test
    public void getDeviceTypeIsTabletWhenTheNaturalOrientationIsLandscape() {
        // Landscape at rotation 0 means the natural orientation is landscape, so Tablet. Portrait
        // at rotation 1 (90 degrees) also means natural landscape, so Tablet. Landscape at
        // rotation 1 means natural portrait, so Phone.
        assertEquals("Tablet", deviceType("land", 0));
        assertEquals("Tablet", deviceType("port", 1));
        assertEquals("Phone", deviceType("land", 1));
    }

    @Test
    public void setFullscreenHidesTheNavigationBar() {
        assertEquals("Yes", bridge.setFullscreen());
        // Runs the queued main-thread work first; the flag is only checked once that work has run.
        shadowOf(Looper.getMainLooper()).idle();
        View content = activity.findViewById(android.R.id.content);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, content.getSystemUiVisibility());
    }

    @Test
    public void startUpTakesTheFirstUsableFolder() {
        // The first candidate is dive under external storage; the startup log lists each folder
        // tried with " - OK" or " - failed".
        String first = new File(Environment.getExternalStorageDirectory(), "dive").getAbsolutePath();
        assertEquals("OK", bridge.startUp());
        assertEquals(first, bridge.getDiveStorageDirectory());
        assertEquals("Starting up...\n" + first + " - OK\n", bridge.getStartupLog());
        assertTrue(new File(first).isDirectory());
    }

    /** Makes parent/dive impossible to create: a link to a path under a plain file. */
    private File block(File parent) throws IOException {
        File blocker = new File(activity.getCacheDir(), "blocker");
        blocker.createNewFile();
        File dive = new File(parent, "dive");
        dive.delete();
        parent.mkdirs();
        // The link's target lies under a regular file, so creating the folder through it must
        // fail. The delete above clears a file, link or empty folder left by an earlier startUp,
        // so that the link can be created.
        Files.createSymbolicLink(dive.toPath(), new File(blocker, "dive").toPath());
        return dive;
    }

    @Test
    public void startUpTriesTheNextFolderWhenOneCannotBeMade() throws IOException {
        File first = block(Environment.getExternalStorageDirectory());
        // With the first folder blocked, the second candidate, dive under the data directory, is
        // taken.
        String data = new File(Environment.getDataDirectory(), "dive").getAbsolutePath();
        assertEquals("OK", bridge.startUp());
        assertEquals(data, bridge.getDiveStorageDirectory());
        assertEquals("Starting up...\n" + first.getAbsolutePath() + " - failed\n" + data + " - OK\n", bridge.getStartupLog());
    }

    @Test
    public void startUpAnswersNOKWhenNoFolderCanBeMade() throws IOException {
        List<File> blocked = new ArrayList<>();
        try {
            // The five parents in the order the bridge is expected to try them; the expected log
            // repeats this order, and the links are removed in finally so later tests can create
            // folders.
            for (File parent : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory(),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getDownloadCacheDirectory(), activity.getFilesDir()})
                blocked.add(block(parent));
            assertEquals("NOK", bridge.startUp());
            StringBuilder log = new StringBuilder("Starting up...\n");
            for (File dive : blocked)
                log.append(dive.getAbsolutePath()).append(" - failed\n");
            assertEquals(log.toString(), bridge.getStartupLog());
        } finally {
            for (File dive : blocked)
                dive.delete();
        }
    }

    @Test
    public void startUrlIntentOpensTheLink() {
        bridge.startUrlIntent("https://example.com/clip");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/clip"), started.getData());
        // Unresolvable intents now make startActivity throw, and the bridge is then expected to
        // answer NOK.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("NOK", bridge.startUrlIntent("dive://open/x"));
    }

    @Test
    public void playYoutubeVideoOpensTheVideoFullscreen() {
        bridge.playYoutubeVideo("abc123");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("vnd.youtube://abc123"), started.getData());
        assertTrue(started.getBooleanExtra("force_fullscreen", false));
        assertTrue(started.getBooleanExtra("finishOnEnd", false));
        shadowOf(activity.getApplication()).checkActivities(true);
        // The same video id answers NOK once nothing is allowed to handle the video scheme.
        assertEquals("NOK", bridge.playYoutubeVideo("abc123"));
    }

    @Test
    public void joinPutsTheSeparatorOnlyBetweenParts() {
        // An empty array gives the empty string, with no separator at all.
        assertEquals("", bridge.join(new String[0], ";"));
        assertEquals("a;b", bridge.join(new String[] {"a", "b"}, ";"));
    }

    @Test
    public void getInstalledPackagesFlagsDiveAppsAndDatesInUTC() {
        long lateOnMarch4Utc = 1772667000000L; // 2026-03-04T23:30:00Z
        DiveHostExample.installApp("com.example.viewer", "Viewer", true, lateOnMarch4Utc);
        DiveHostExample.installApp("com.example.other", "Other", false, lateOnMarch4Utc);
        TimeZone local = TimeZone.getDefault();
        // Auckland is ahead of UTC, so its local date for that instant is the next day; expecting
        // 2026-03-04 shows the date is formatted in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        try {
            List<String> records = Arrays.asList(bridge.getInstalledPackages().split(";"));
            // Records are pkg,label,dive flag (1 or 0),date, joined by ';'.
            assertTrue(records.toString(), records.contains("com.example.viewer,Viewer,1,2026-03-04"));
            assertTrue(records.toString(), records.contains("com.example.other,Other,0,2026-03-04"));
        } finally {
            TimeZone.setDefault(local);
        }
    }

    private Bitmap extractViewerIcon() {
        // startUp runs first so the storage directory is set; the icon is written there as
        // App_<package>.png.
        bridge.startUp();
        assertEquals("OK", bridge.extractApplicationIcon("com.example.viewer"));
        return BitmapFactory.decodeFile(bridge.getDiveStorageDirectory() + "/App_com.example.viewer.png");
    }

    @Test
    public void extractApplicationIconWritesAPng() {
        DiveHostExample.installApp("com.example.viewer", "Viewer", false, 0);
        Bitmap png = extractViewerIcon();
        assertEquals(24, png.getWidth());
        assertEquals(24, png.getHeight());
        assertEquals(DiveHostExample.ICON_COLOR, png.getPixel(5, 5));
    }

    @Test
    public void extractApplicationIconDrawsOtherDrawablesAtTheirSize() {
        DiveHostExample.installApp("com.example.viewer", "Viewer", false, 0);
        // A non-bitmap drawable of intrinsic size 10x20; the PNG's size shows that the bridge
        // draws it at that size.
        ShapeDrawable shape = new ShapeDrawable();
        shape.setIntrinsicWidth(10);
        shape.setIntrinsicHeight(20);
        shadowOf(activity.getPackageManager()).setApplicationIcon("com.example.viewer", shape);
        Bitmap png = extractViewerIcon();
        assertEquals(10, png.getWidth());
        assertEquals(20, png.getHeight());
    }

    @Test
    public void extractApplicationIconReportsAnUnknownPackage() {
        // An unknown package yields an ERR string that names the exception class and the method
        // that reports it.
        assertEquals("ERR: android.content.pm.PackageManager$NameNotFoundException in extractApplicationIcons",
                bridge.extractApplicationIcon("com.example.missing"));
    }

    @Test
    public void secondSingletonServesItsURL() {
        // A second bridge class in another package is also a singleton, and its getURL returns a
        // fixed string.
        assertSame(com.quavivan.divejava.instance(), com.quavivan.divejava.instance());
        assertEquals("http://blah.com", com.quavivan.divejava.instance().getURL());
    }
}
