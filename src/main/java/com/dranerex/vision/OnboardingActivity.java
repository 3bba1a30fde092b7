/*
 * Shows the first-run introduction as six slides on a shared background colour, using the AppIntro
 * library. Pressing skip or done stores a flag under the onboarding key in the default shared
 * preferences and closes the activity. Either way out of the slides writes the flag.
 */
package com.dranerex.vision;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class OnboardingActivity extends AppIntro {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The colour is read once and given to every slide, so all of them share one background.
        int backgroundColor = getResources().getColor(R.color.colorOnboardingBackgroundView);

        addSlide(AppIntroFragment.newInstance(getString(R.string.onboarding_page_1_title), getString(R.string.onboarding_page_1_desc), R.drawable.onb1_android, backgroundColor));
        addSlide(AppIntroFragment.newInstance(getString(R.string.onboarding_page_2_title), getString(R.string.onboarding_page_2_desc), R.drawable.onb2_android, backgroundColor));
        addSlide(AppIntroFragment.newInstance(getString(R.string.onboarding_page_3_title), getString(R.string.onboarding_page_3_desc), R.drawable.onb3_android, backgroundColor));
        // Page title resources 5 to 7 are paired with images onb4 to onb6.
        addSlide(AppIntroFragment.newInstance(getString(R.string.onboarding_page_5_title), getString(R.string.onboarding_page_5_desc), R.drawable.onb4_android, backgroundColor));
        addSlide(AppIntroFragment.newInstance(getString(R.string.onboarding_page_6_title), getString(R.string.onboarding_page_6_desc), R.drawable.onb5_android, backgroundColor));
        addSlide(AppIntroFragment.newInstance(getString(R.string.onboarding_page_7_title), getString(R.string.onboarding_page_7_desc), R.drawable.onb6_android, backgroundColor));

        // Gives the library's next button a spoken label for screen readers.
        findViewById(R.id.next).setContentDescription("next page");
    }

    private void registerOnboardingComplete(){
        // commit writes synchronously, so the flag is stored before finish closes the activity.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SettingsFragment.KEY_PREF_ONBOARDING_HAS_BEEN_SHOWN, true).commit();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        registerOnboardingComplete();
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        registerOnboardingComplete();
        finish();
    }
}
