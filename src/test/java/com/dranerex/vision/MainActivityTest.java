/*
 * Starts MainActivity under Robolectric with the camera permission granted. It checks the starting
 * state, that objects mode names what it sees in both spoken and shown text, the uncertain answer
 * in English and under a Japanese locale, and that destroying the activity shuts down
 * text-to-speech.
 */
package com.dranerex.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dranerex.vision.modes.NoMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start() {
        // Granted before the build, so onCreate does not request it and onResume goes on to
        // openCamera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the text view directly, so it shows what remains on screen even when nothing new was
     * spoken.
     */
    static String shown(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.result)).getText().toString();
    }

    @Test
    public void startsWithNoModeAndItsViews() {
        MainActivity activity = start();
        assertTrue(activity.mode instanceof NoMode);
        assertEquals(View.INVISIBLE, activity.imageView.getVisibility());
        // The mode control holds nine buttons.
        assertEquals(9, ((RadioGroup) activity.findViewById(R.id.modes)).getChildCount());
    }

    @Test
    public void objectsModeNamesWhatTheCameraSees() throws Exception {
        MainActivity activity = start();
        Frames.chooseMode(activity, "Objects");
        assertEquals("cat", Frames.show(activity, Frames.read("src/test/data/cat.png")));
        assertEquals("cat", shown(activity));
    }

    @Test
    public void objectsModeIsNotSureOfAColourFarFromAll() throws Exception {
        MainActivity activity = start();
        Frames.chooseMode(activity, "Objects");
        assertEquals("I'm not sure", Frames.show(activity, Frames.read("src/test/data/cyan.png")));
    }

    @Test
    @Config(qualifiers = "ja")
    public void aJapanesePhoneIsAnsweredInJapanese() throws Exception {
        MainActivity activity = start();
        Frames.chooseMode(activity, "Objects");
        assertEquals("よく分かりません", Frames.show(activity, Frames.read("src/test/data/cyan.png")));
    }

    @Test
    public void closingTheAppReleasesTheVoice() {
        // destroy runs onDestroy, which shuts the speaker down.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
