/*
 * Tests colour mode through the activity. Choosing it shows the crosshair and tints the result
 * text with the colour it names. Leaving it hides the crosshair, resets the text to white and
 * clears it. The colour-set and language preferences pick the name, and the colour tables load per
 * language with an English fallback.
 */
package com.dranerex.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dranerex.vision.modes.ColorMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class ColorModeTest {
    /**
     * JUnit makes a new instance per test, so each test starts its own activity.
     */
    private final MainActivity activity = MainActivityTest.start();

    @Test
    public void namesAndShowsTheColourUnderTheCrosshairUntilLeft() throws Exception {
        Frames.chooseMode(activity, "Colours");
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        assertEquals("crimson", Frames.show(activity, Frames.read("src/test/data/centre_crimson.png")));
        TextView text = activity.findViewById(R.id.result);
        assertEquals(Color.rgb(220, 20, 60), text.getCurrentTextColor());

        Frames.chooseMode(activity, "No mode");
        assertEquals(View.INVISIBLE, activity.imageView.getVisibility());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals("", text.getText().toString());
    }

    @Test
    public void namesTheNearestColourOfTheChosenSetInTheChosenLanguage() throws Exception {
        // Committed before the mode is chosen, so the chosen set and language are already stored
        // when the frame arrives.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_key_color", "basic").putString("pref_key_language", "de").commit();
        Frames.chooseMode(activity, "Colours");
        assertEquals("rot", Frames.show(activity, Frames.read("src/test/data/centre_crimson.png")));
    }

    @Test
    public void loadsOneTablePerLanguageFallingBackToEnglish() {
        ColorMode mode = new ColorMode(activity.getAssets(), activity, activity.findViewById(R.id.result));
        // The German advanced table is checked by its size and by one of its names.
        Hashtable<?, String> german = mode.getColorDatabase("de", "adv");
        assertEquals(29, german.size());
        assertEquals(true, german.containsValue("marineblau"));
        // There is no French table here, so the English name is returned. A set that does not
        // exist gives null rather than an empty table.
        assertEquals(true, mode.getColorDatabase("fr", "adv").containsValue("navy blue"));
        assertEquals(11, mode.getColorDatabase("en", "basic").size());
        assertNull(mode.getColorDatabase("en", "missing"));
    }
}
