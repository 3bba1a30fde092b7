/*
 * Applies the -Dprefs pairs to the default preferences and starts MainActivity in the -Dmode mode,
 * or Objects if none is given. It then feeds each -Dframes picture in order and prints, for every
 * frame, the label shown and the text spoken.
 */
package com.dranerex.vision;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app under Robolectric as a user would, with the camera's frames taken from
 * pictures. mvn -q test -Dtest=Start -Dmode=Objects -Dframes=a.png,b.png [-Dprefs=key=value,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(application).edit();
        // An unset or empty property splits to one empty string, which the length check below
        // skips.
        for (String pref : System.getProperty("prefs", "").split(",")) {
            // The limit of 2 keeps any further '=' in the value: "a=b=c" gives key "a" and value
            // "b=c".
            String[] keyValue = pref.split("=", 2);
            if (keyValue.length < 2)
                continue;
            // Only exact lowercase "true" and "false" become booleans; any other value, including
            // "True", is stored as a string.
            if (keyValue[1].equals("true") || keyValue[1].equals("false"))
                prefs.putBoolean(keyValue[0], Boolean.parseBoolean(keyValue[1]));
            else
                prefs.putString(keyValue[0], keyValue[1]);
        }
        // Committed before the activity starts, so it reads these values on creation.
        prefs.commit();

        MainActivity activity = MainActivityTest.start();
        Frames.chooseMode(activity, System.getProperty("mode", "Objects"));
        int frame = 1;
        for (String path : System.getProperty("frames", "").split(",")) {
            // Skips the empty entry that an unset property or a trailing comma gives.
            if (path.isEmpty())
                continue;
            // Frames.show returns the spoken text, or null when nothing new was spoken.
            String spoken = Frames.show(activity, Frames.read(path));
            String shown = MainActivityTest.shown(activity);
            System.out.println("frame " + frame++ + " (" + path + "): shown \"" + shown + "\", "
                    + (spoken == null ? "nothing new spoken" : "spoken \"" + spoken + "\""));
        }
    }
}
