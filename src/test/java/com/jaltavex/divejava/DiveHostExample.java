/*
 * Sets up a Robolectric phone from system properties, then drives a bridge class only through
 * reflection. installApp registers fake apps with the shadow package manager, each with a launcher
 * activity and a one-colour icon. run reads the properties qualifiers, rotation, apps, link,
 * bridge and calls in that order, so the display, the installed apps and the starting link all
 * exist before the first bridge method runs. Each call's result, or the exception it threw, is
 * printed along with the next activity it started. DivejavaTest reuses installApp and ICON_COLOR.
 */
package com.jaltavex.divejava;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the host engine's part: loads the bridge by name, takes its instance(), then calls its
 * public methods by name with string arguments and prints the String each returns. The phone is
 * Robolectric's; see README.md for the properties and a command line.
 */
@RunWith(RobolectricTestRunner.class)
public class DiveHostExample {
    /**
     * Fill colour of every installed icon; tests compare a pixel of the extracted icon against it.
     */
    public static final int ICON_COLOR = Color.rgb(30, 120, 200);

    /** Installs an app with a launcher activity, a one-colour icon and, for dive, the meta-data key. */
    static void installApp(String pkg, String label, boolean dive, long lastUpdateTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Tests pass an instant here and expect its UTC date back in the bridge's
        // installed-package records.
        info.lastUpdateTime = lastUpdateTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only dive apps get a meta-data bundle, so a plain app has no metaData at all rather than
        // a false flag.
        if (dive) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putBoolean("com.durovis.dive.uses", true);
        }
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // The component is always pkg + ".Main" with a MAIN/LAUNCHER filter, so a launcher query
        // for pkg resolves to it, as in "com.example.viewer/.Main".
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // A 24x24 bitmap of one colour, so any decoded pixel of the extracted icon should equal
        // ICON_COLOR.
        Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        icon.eraseColor(ICON_COLOR);
        pm.setApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
    }

    @Test
    public void run() throws Exception {
        // Qualifiers and rotation are applied before the activity is built below.
        if (System.getProperty("qualifiers") != null)
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        if (System.getProperty("rotation") != null)
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Integer.parseInt(System.getProperty("rotation")));
        // apps is a ;-separated list of pkg,label[,dive]. For example, "a.b,B,dive;c.d,D" installs
        // a.b as a dive app and c.d as a plain one. Entries with fewer than two fields are
        // skipped, including the single empty entry from the default "".
        for (String app : System.getProperty("apps", "").split(";")) {
            String[] fields = app.split(",");
            if (fields.length > 1)
                installApp(fields[0], fields[1], fields.length > 2 && fields[2].equals("dive"), System.currentTimeMillis());
        }
        String link = System.getProperty("link");
        Intent launch = link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();

        Class<?> bridgeClass = Class.forName(System.getProperty("bridge", "com.jaltavex.divejava.divejava"));
        // instance is called statically, hence the null receiver.
        Object bridge = bridgeClass.getMethod("instance").invoke(null);
        for (String call : System.getProperty("calls", "").split(";")) {
            // Words are split on runs of spaces after trimming; a blank entry yields one empty
            // word and is skipped.
            String[] words = call.trim().split(" +");
            if (words[0].isEmpty())
                continue;
            String result;
            try {
                Method method = null;
                // If several public methods share the name, the last one found is used, whatever
                // its parameter count.
                for (Method m : bridgeClass.getMethods())
                    if (m.getName().equals(words[0]))
                        method = m;
                if (method == null)
                    throw new NoSuchMethodException(words[0]);
                Object[] args = new Object[method.getParameterCount()];
                int next = 1;
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Arguments are filled by parameter type. An Activity parameter gets the built
                    // activity without using a word, a String[] takes the next word split on
                    // commas, and anything else takes the next word as is. For example, "join a,b
                    // -" gives {["a","b"], "-"}. Too few words throws
                    // ArrayIndexOutOfBoundsException, which is caught and printed as threw.
                    args[i] = type == Activity.class ? activity
                            : type == String[].class ? words[next++].split(",") : words[next++];
                }
                // String.valueOf prints a null result as "null".
                result = String.valueOf(method.invoke(bridge, args));
            } catch (InvocationTargetException e) {
                // Reflection wraps what the method threw; the cause is printed so the bridge's own
                // exception shows.
                result = "threw " + e.getCause();
            } catch (Exception e) {
                result = "threw " + e;
            }
            System.out.println(call.trim() + " -> " + result);
            // Takes one started intent per call; if a call starts several, the rest are printed
            // after later calls.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null)
                System.out.println("    started: action=" + started.getAction() + " data=" + started.getData()
                        + " target=" + (started.getComponent() != null ? started.getComponent().flattenToShortString() : started.getPackage())
                        + " extras=" + started.getExtras());
        }
    }
}
