/*
 * Connects an Android Activity to the native "divesensor" library and answers each call with a
 * status or data string. set_activity must be called before anything that reaches the system
 * through the stored Activity. initializeDive calls startUp to pick a writable data directory,
 * passes that path and a gyro-load command to the native side through jniDiveCommand, then sets
 * the static tablet flag that getDeviceType reads. The remaining methods check for, launch and
 * list installed packages, open links, keep the screen awake, hide the navigation bar and save app
 * icons as PNG files into the chosen data directory.
 */
package com.jaltavex.divejava;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class divejava {
    /**
     * Built by the first instance() call and returned unchanged by every later one.
     */
    private static divejava m_instance;
    /**
     * Set by set_activity; every method that calls through it throws NullPointerException until it
     * is set.
     */
    private Activity mActivity;
    /**
     * Absolute path chosen by startUp and null until it runs, so getDiveStorageDirectory and the
     * icon file path depend on startUp having been called.
     */
    private String msDiveDataDir;
    /**
     * Trace of each directory tried, as "path - OK" or "path - failed" lines, rebuilt from scratch
     * on every startUp call.
     */
    private String msStartupLog;

    // ---------------------------
    // loading of the shared library and method declaration
    // ---------------------------
    static {
        // Runs once when the class is loaded, so the library is present before any native call; if
        // it cannot be found, loading the class fails with UnsatisfiedLinkError.
        System.loadLibrary("divesensor");
    }

    // ---------------------------
    // the singleton machinery
    // ---------------------------
    public static divejava instance() {
        // The first caller creates the object; later calls get the same one.
        if (m_instance == null)
            m_instance = new divejava();
        return m_instance;
    }

    // ---------------------------
    // the public surface
    // ---------------------------
    public String set_activity(Activity activity) {
        mActivity = activity;
        return "saved the activity";
    }

    // ---------------------------
    // the private surface
    // ---------------------------
    private divejava() {
    }
    /**
     * Implemented in the native library; the argument is a command word followed by its values, as
     * in "set_path <dir>" and "load_gyro" in initializeDive.
     */
    native String jniDiveCommand(String sKeyNValues);

    public String getPackageInstalled(String sApp) {
        PackageManager man = mActivity.getPackageManager();
        String result = "NOT_INSTALLED";
        try {
            // Only the lookup's success matters; a missing package throws NameNotFoundException
            // and leaves the result at NOT_INSTALLED.
            man.getPackageInfo(sApp, PackageManager.GET_ACTIVITIES);
            result = "INSTALLED";
        } catch (PackageManager.NameNotFoundException e) {
            // You will get here when it's not installed
        }
        return result;
    }

    public String startPackage(String sApp) {
        PackageManager manager = mActivity.getPackageManager();
        // This returns null when the package has no launcher activity or is not installed;
        // nothing is started then.
        Intent intent = manager.getLaunchIntentForPackage(sApp);
        if (intent == null)
            return "NOK";
        mActivity.startActivity(intent);
        return "OK THANKS FOR STARTING";
    }
    public String getStartURI() {
        // Data URI of the intent that launched the Activity, present when it was opened through a
        // link.
        Uri startUri = mActivity.getIntent().getData();
        if (startUri != null)
            return startUri.toString();
        else
            return "regularStart";
    }

    public String preventSleep() {
        PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE makes releasing the lock restart the screen timeout, so holding it only
        // briefly still pushes back the screen dimming.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DiveLauncherLock");
        if (wakeLock == null) {
            return "Failed to get WakeLock";
        }
        wakeLock.acquire();
        wakeLock.release();
        return "OK";
    }

    /**
     * Written by initializeDive and false before it runs, so getDeviceType answers Phone until
     * then.
     */
    public static Boolean isTablet = false;
    public String getDeviceType() {
        if (isTablet) {
            return "Tablet";
        }
        return "Phone";
    }

    /**
     * Copies of the platform constants so the comparisons in initializeDive read by name.
     */
    public static int	ORIENTATION_UNDEFINED	= Configuration.ORIENTATION_UNDEFINED;
    public static int	ORIENTATION_PORTRAIT	= Configuration.ORIENTATION_PORTRAIT;
    public static int	ORIENTATION_LANDSCAPE	= Configuration.ORIENTATION_LANDSCAPE;

    public static int	ROTATION_0	= Surface.ROTATION_0;
    public static int	ROTATION_180	= Surface.ROTATION_180;
    public static int	ROTATION_270	= Surface.ROTATION_270;
    public static int	ROTATION_90	= Surface.ROTATION_90;

    public static int	PORTRAIT	= 0;
    public static int	PORTRAIT_UPSIDEDOWN	= 1;
    public static int	LANDSCAPE	= 2;
    public static int	LANDSCAPE_LEFT	= 3;
    
    
    public String initializeDive() {
        // startUp must run first so msDiveDataDir holds a path before it is sent to the native
        // side; its result is not checked, and after a full failure the path sent is the last one
        // tried.
        startUp();
        jniDiveCommand ("set_path " + msDiveDataDir);
        jniDiveCommand("load_gyro");

        // A device whose natural orientation is landscape is treated as a tablet
        int devRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int devOrientation = mActivity.getResources().getConfiguration().orientation;
        // Upright rotation with a landscape configuration, or a quarter turn with a portrait one,
        // means the natural orientation is landscape: rotation 0 with landscape gives Tablet,
        // rotation 90 with portrait gives Tablet, rotation 90 with landscape gives Phone.
        if (((devRotation == ROTATION_0) || (devRotation == ROTATION_180)) && (devOrientation == ORIENTATION_LANDSCAPE) ||
                ((devRotation == ROTATION_90) || (devRotation == ROTATION_270)) && (devOrientation == ORIENTATION_PORTRAIT))
        {
            Log.i("DiveJavaPlugin", "Should be Tablet!");
            isTablet = true;
        }
        else {
            Log.i("DiveJavaPlugin", "Should be Phone!");
            isTablet = false;
        }
        Log.i("DiveJavaPlugin", "Rotation: " + devRotation + "  orientation: " + devOrientation);

        return "Yes";
    }

    public String setFullscreen() {
        // View changes must run on the UI thread, so this returns before the flag is actually
        // applied.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hide the navigation bar
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    View decorView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });
        return "Yes";
    }

    /**
     * Tries five locations in order: external storage, the data directory, public Downloads, the
     * download cache and the app's files directory. The first that exists or can be created wins.
     * It returns NOK only when all five fail.
     */
    public String startUp() {
        msStartupLog = "Starting up...\n";
        // Logged before reassignment, so this shows the previous path, or null on the first call.
        Log.e("DiveJava", "Starting up ....." + msDiveDataDir);
        // Each level repeats one pattern: set the path, append it to the log, then append OK if
        // the folder exists or mkdirs succeeds, else log failed and drop to the next candidate.
        File tryAll = new File(Environment.getExternalStorageDirectory(), "dive");
        msDiveDataDir = tryAll.getAbsolutePath();
        msStartupLog = msStartupLog + msDiveDataDir + " - ";
        if (!tryAll.exists()) {
            if (!tryAll.mkdirs()) {
                msStartupLog = msStartupLog + "failed\n";
                Log.e("DiveJava", "Failed to create folder " +msDiveDataDir);
                tryAll = new File(Environment.getDataDirectory(), "dive");
                msDiveDataDir = tryAll.getAbsolutePath();
                msStartupLog = msStartupLog + msDiveDataDir + " - ";
                if (!tryAll.exists()) {
                    if (!tryAll.mkdirs()) {
                        msStartupLog = msStartupLog + "failed\n";
                        Log.e("DiveJava", "Failed to create folder " +msDiveDataDir);
                        tryAll = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dive");
                        msDiveDataDir = tryAll.getAbsolutePath();
                        msStartupLog = msStartupLog + msDiveDataDir + " - ";
                        if (!tryAll.exists()) {
                            if (!tryAll.mkdirs()) {
                                msStartupLog = msStartupLog + "failed\n";
                                Log.e("DiveJava", "Failed to create folder " +msDiveDataDir);
                                tryAll = new File(Environment.getDownloadCacheDirectory(), "dive");
                                msDiveDataDir = tryAll.getAbsolutePath();
                                msStartupLog = msStartupLog + msDiveDataDir + " - ";
                                if (!tryAll.exists()) {
                                    if (!tryAll.mkdirs()) {
                                        msStartupLog = msStartupLog + "failed\n";
                                        Log.e("DiveJava", "Failed to create folder " +msDiveDataDir);
                                        // last resort: the app's private files directory
                                        tryAll = new File(mActivity.getFilesDir(), "dive");
                                        msDiveDataDir = tryAll.getAbsolutePath();
                                        msStartupLog = msStartupLog + msDiveDataDir + " - ";
                                        if (!tryAll.exists()) {
                                            if (!tryAll.mkdirs()) {
                                                msStartupLog = msStartupLog + "failed\n";
                                                Log.e("DiveJava", "Failed to create folder " +msDiveDataDir);
                                                return "NOK";
                                            }
                                            else {
                                                msStartupLog = msStartupLog + "OK\n";
                                            }
                                        }
                                        else {
                                            msStartupLog = msStartupLog + "OK\n";
                                        }
                                    }
                                    else {
                                        msStartupLog = msStartupLog + "OK\n";
                                    }
                                }
                                else {
                                    msStartupLog = msStartupLog + "OK\n";
                                }
                            }
                            else {
                                msStartupLog = msStartupLog + "OK\n";
                            }
                        }
                        else {
                            msStartupLog = msStartupLog + "OK\n";
                        }
                    }
                    else {
                        msStartupLog = msStartupLog + "OK\n";
                    }
                }
                else {
                    msStartupLog = msStartupLog + "OK\n";
                }
            }
            else {
                msStartupLog = msStartupLog + "OK\n";
            }
        }
        else {
            // Example log when the first candidate already exists: "Starting
            // up...\n<external>/dive - OK\n".
            msStartupLog = msStartupLog + "OK\n";
        }

        Log.i("DiveJavaPlugin","Determined Dive Path to be at= "+msDiveDataDir);
        return "OK";
    }

    public String getStartupLog() {
        return msStartupLog;
    }
    /**
     * For things like app links
     */
    public String startUrlIntent(String sIntent) {
        // Start an activity with the given intent
        Log.i("DiveJavaPlugin", "Trying to start intent= " + sIntent);
        Intent vUrlIntent = new Intent(Intent.ACTION_VIEW);
        // The whole string is parsed as a URI and handed to whichever app claims it.
        vUrlIntent.setData(Uri.parse(sIntent));
        try {
            // Returning normally only means an app accepted the intent, not that the link opened.
            mActivity.startActivity(vUrlIntent);
        } catch (ActivityNotFoundException e) {
            // no installed app handles this link
            return "NOK";
        }
        return "Tried to start intent";
    }

    public String playYoutubeVideo(String sVideoId) {
        Intent vUrlIntent = new Intent(Intent.ACTION_VIEW);
        // The video id is appended directly after the vnd.youtube scheme; the extras are read only
        // by a player that understands them.
        vUrlIntent.setData(Uri.parse("vnd.youtube://"+sVideoId));
        vUrlIntent.putExtra("force_fullscreen", true);
        vUrlIntent.putExtra("finishOnEnd", true);
        try {
            mActivity.startActivity(vUrlIntent);
        } catch (ActivityNotFoundException e) {
            // no installed app handles this link
            return "NOK";
        }
        return "Tried to start intent";
    }

    /**
     * Puts cement only between parts: {"a","b","c"} with ";" gives "a;b;c", a single part gives
     * just that part, and an empty array gives "".
     */
    public String join(String parts[], String cement) {
        String result = "";
        Boolean first = true;
        for (String part : parts) {
            if (first) {
                first = false;
            } else {
                result += cement;
            }
            result += part;
        }
        return result;
    }

    public String getDiveStorageDirectory() {
        return msDiveDataDir;
    }
    public String getInstalledPackages() {
        PackageManager pacman = mActivity.getPackageManager();
        // Flag 0 requests no extra details; labels and meta-data come from the per-package lookup
        // below.
        List<PackageInfo> packages = pacman.getInstalledPackages(0);
        List<String> lines = new ArrayList<>();
        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
        // Dates are printed in UTC, so a package updated late in the day in another zone can show
        // the next or previous day.
        dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (PackageInfo pkg : packages) {
            try {
                String pkgLabel = "";
                Boolean appDiveMeta = false;
                String pkgDate = dfm.format(new Date(pkg.lastUpdateTime));
                // Meta-data is requested so the manifest bundle below is filled in.
                ApplicationInfo appInfo = pacman.getApplicationInfo(pkg.packageName, PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    CharSequence appLabel = pacman.getApplicationLabel(appInfo);
                    pkgLabel = appLabel != null ?
                            appLabel.toString() : "<No Label>";
                    Bundle bundle = appInfo.metaData;
                    if (bundle != null) {
                        if (bundle.containsKey("com.durovis.dive.uses")) {
                            Log.v("DiveJava", "[AB] AppManifest-Dive-Info found in " + pkg.packageName + "!");
                            appDiveMeta = true;
                        }
                    }
                }
                // One record per package: name, label, 1 or 0 for the meta-data key, last update
                // date; for example "pkg,Label,0,2020-01-31". Fields go in as they are, with no
                // escaping.
                lines.add(pkg.packageName + "," + pkgLabel + "," + (appDiveMeta ? "1" : "0") + "," + pkgDate);
            } catch (Exception e) {
                // A package whose lookup throws is logged and left out of the list, while the
                // others still go in.
                Log.e("DiveJava", e.getClass().getName() + " in getInstalledPackages", e);
            }
        }
        // Records are joined with ";" while fields inside a record use ",".
        return join(lines.toArray(new String[lines.size()]),";");
    }

    public String extractApplicationIcon(String theSelectedPackage) {
        PackageManager pacman = mActivity.getPackageManager();
        // The output name is App_<package>.png inside the startUp directory, so startUp must have
        // run first.
        String iconFilePath = msDiveDataDir+File.separator+"App_"+theSelectedPackage+".png";
        try {
            Drawable draw_icon                 = pacman.getApplicationIcon(theSelectedPackage);
            Bitmap   app_icon_bmp;
            // A bitmap drawable already holds its pixels; any other drawable is rendered onto a
            // new ARGB canvas at its intrinsic size.
            if (draw_icon instanceof BitmapDrawable) {
                app_icon_bmp  = ((BitmapDrawable)draw_icon).getBitmap();
            }
            else
            {
                app_icon_bmp                       = Bitmap.createBitmap(draw_icon.getIntrinsicWidth(), draw_icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas                      = new Canvas(app_icon_bmp);
                draw_icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                draw_icon.draw(canvas);
            }
            FileOutputStream stream = new FileOutputStream(iconFilePath);// overwrites this file
            // PNG is lossless, so the quality value 50 has no effect on the output.
            app_icon_bmp.compress(Bitmap.CompressFormat.PNG, 50, stream);// saves the image...
            stream.close();
            return "OK";
        } catch (Exception e) {
            Log.e("DiveJava", e.getClass().getName() + " in extractApplicationIcons", e);
            return  "ERR: " + e.getClass().getName() + " in extractApplicationIcons" ;
        }
    }
}
