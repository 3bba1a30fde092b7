/*
 * Drives the onboarding, settings and main screens under Robolectric and checks what they show and
 * which preferences they write. All tests use the application's default SharedPreferences. The
 * first test relies on the onboarding flag being unset when it starts, so preferences must not
 * carry over from another test. The subscription test registers a listener on the shared
 * Subscription singleton and resets it in a finally block.
 */
package com.dranerex.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given string exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static void click(OnboardingActivity onboarding, int id) {
        onboarding.findViewById(id).performClick();
        // Idling the main looper runs the fragment transaction the click committed, so the new
        // slide is in place before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartShowsOnboardingUntilSkipped() {
        // Without the onboarding flag, starting MainActivity starts OnboardingActivity;
        // Robolectric records that intent instead of starting it.
        Intent intent = shadowOf(MainActivityTest.start()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());
        // The onboarding screen is built from the recorded intent, so it starts as MainActivity
        // asked.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        View screen = onboarding.getWindow().getDecorView();
        assertEquals("next page", onboarding.findViewById(R.id.next).getContentDescription());
        assertTrue(shows(screen, onboarding.getString(R.string.onboarding_page_1_title)));
        click(onboarding, R.id.next);
        assertTrue(shows(screen, onboarding.getString(R.string.onboarding_page_2_title)));
        // The next slide replaces the first in the container, so page 1's title is gone.
        assertFalse(shows(screen, onboarding.getString(R.string.onboarding_page_1_title)));

        click(onboarding, R.id.skip);
        assertTrue(onboarding.isFinishing());
        assertTrue(prefs.getBoolean(SettingsFragment.KEY_PREF_ONBOARDING_HAS_BEEN_SHOWN, false));
        // Once skip has set the flag, MainActivity starts nothing further.
        assertNull(shadowOf(MainActivityTest.start()).getNextStartedActivity());
    }

    @Test
    public void doneOnTheLastSlideEndsOnboarding() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Five clicks on next move from the first slide to the sixth. The hidden next button shows
        // that slide is the last one.
        for (int i = 0; i < 5; i++)
            click(onboarding, R.id.next);
        assertTrue(shows(onboarding.getWindow().getDecorView(), onboarding.getString(R.string.onboarding_page_7_title)));
        assertEquals(View.GONE, onboarding.findViewById(R.id.next).getVisibility());
        click(onboarding, R.id.done);
        assertTrue(onboarding.isFinishing());
        assertTrue(prefs.getBoolean(SettingsFragment.KEY_PREF_ONBOARDING_HAS_BEEN_SHOWN, false));
    }

    @Test
    public void settingsShowTheChosenEntriesAndTheSubscriptionChoices() {
        // The onboarding flag is set so MainActivity does not divert to onboarding. The language
        // value "de" tests that the summary shows the entry "Deutsch", not the value.
        prefs.edit().putBoolean(SettingsFragment.KEY_PREF_ONBOARDING_HAS_BEEN_SHOWN, true)
                .putString(SettingsFragment.KEY_PREF_LANGUAGE, "de").commit();
        MainActivity main = MainActivityTest.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // SettingsActivity puts the fragment in android.R.id.content, where it is looked up.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Deutsch", fragment.findPreference(SettingsFragment.KEY_PREF_LANGUAGE).getSummary());

        // While not subscribed, only the buy and restore choices exist.
        assertNull(fragment.findPreference("manage_subscription"));
        // The billing helper here never completes a purchase, so buying shows the error toast.
        fragment.findPreference("buy_subscription").performClick(fragment.getPreferenceScreen());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error purchasing"));
        final List<Boolean> statuses = new ArrayList<>();
        Subscription.SubscriptionChangeListener listener = new Subscription.SubscriptionChangeListener() {
            public void onSubscriptionStatusChanged(boolean status) {
                statuses.add(status);
            }
        };
        Subscription.getInstance().addListener(listener);
        try {
            fragment.findPreference("restore_subscription").performClick(fragment.getPreferenceScreen());
            // One click on restore must reach the listener exactly twice.
            assertEquals(2, statuses.size());

            // The preference screen follows the status at once: buy and restore disappear and
            // manage appears.
            Subscription.getInstance().setSubscriptionStatus(true);
            assertNull(fragment.findPreference("buy_subscription"));
            assertNull(fragment.findPreference("restore_subscription"));
            fragment.findPreference("manage_subscription").performClick(fragment.getPreferenceScreen());
            // Manage opens the store's subscription page as the data of the started intent.
            assertEquals("https://play.google.com/store/account/subscriptions",
                    shadowOf(settings).getNextStartedActivity().getDataString());
        } finally {
            // Removing the listener and resetting the status keep the shared singleton from
            // affecting other tests.
            Subscription.getInstance().removeListener(listener);
            Subscription.getInstance().setSubscriptionStatus(false);
        }
        // After the reset the buy choice is back, so the screen also follows a change back to
        // unsubscribed.
        assertNotNull(fragment.findPreference("buy_subscription"));
    }

    @Test
    public void settingsTakeEffectWhenTheMainScreenResumes() throws Exception {
        // A back-facing camera "0" is added to Robolectric's CameraManager so that the activity
        // has a camera to open.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        prefs.edit().putString(SettingsFragment.KEY_PREF_LANGUAGE, "de")
                .putBoolean(SettingsFragment.KEY_PREF_SPEAKING_VOICE_ENABLED, false)
                .putBoolean(SettingsFragment.KEY_PREF_REPEAT_CURRENT_WORD, true)
                .putBoolean(SettingsFragment.KEY_PREF_KEEP_PHONE_AWAKE_ENABLED, true)
                .putBoolean(SettingsFragment.KEY_PREF_AUTO_TORCH_ENABLED, true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Camera setup completes asynchronously. The loop polls for up to 100 × 20 ms, about two
        // seconds, idling the main looper until the capture request exists.
        for (int i = 0; i < 100 && main.request == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Auto torch turns the flash on in the capture request.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) main.request.get(CaptureRequest.FLASH_MODE));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(main.speaker.repeatEnabled);

        Frames.chooseMode(main, "Objects");
        // With the voice off, showing a frame speaks nothing (null), yet the label is still
        // displayed, in German.
        assertNull(Frames.show(main, Frames.read("src/test/data/cat.png")));
        assertEquals("Katze", MainActivityTest.shown(main));
        prefs.edit().putBoolean(SettingsFragment.KEY_PREF_SPEAKING_VOICE_ENABLED, true).commit();
        // Pausing and resuming makes the activity read the settings again, so the voice setting
        // turned on above now takes effect.
        controller.pause().resume();
        assertEquals("Katze", Frames.show(main, Frames.read("src/test/data/cat.png")));
        // The speech engine is set to the chosen language, German.
        assertEquals(Locale.GERMAN, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
    }
}
