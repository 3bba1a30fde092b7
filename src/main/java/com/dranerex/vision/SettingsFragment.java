/*
 * Settings screen built from the preferences XML, which also switches the subscription entries.
 * While no subscription is active it shows the buy and restore entries and hides manage, and an
 * active subscription reverses that. Removed entries are kept in fields so they can be added back,
 * and onCreate sets up the no-subscription state before it starts listening to Subscription for
 * status changes. Picking a value in a list preference updates that entry's summary. The
 * preference listener is registered in onCreate and onResume and unregistered in onPause, and the
 * subscription listener is dropped in onDestroy.
 */
package com.dranerex.vision;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Subscription.SubscriptionChangeListener {
    /**
     * The onboarding screen writes this key when the user skips or finishes it.
     */
    public static final String KEY_PREF_ONBOARDING_HAS_BEEN_SHOWN = "onboarding_has_been_shown";

    public static final String KEY_PREF_LANGUAGE = "pref_key_language";
    public static final String KEY_PREF_COLOR_MODE = "pref_key_color";
    public static final String KEY_PREF_SPEAKING_VOICE_ENABLED = "pref_key_enabled_speaking_voice";
    public static final String KEY_PREF_KEEP_PHONE_AWAKE_ENABLED = "pref_key_enabled_keep_awake";
    public static final String KEY_PREF_REPEAT_CURRENT_WORD = "pref_key_enabled_repeat_current_word";
    public static final String KEY_PREF_AUTO_TORCH_ENABLED = "pref_key_enabled_automatic_torch";

    private Preference buy_subscription;
    private Preference manage_subscription;
    private Preference restore_subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        Log.d("SETTINGS", "setup");
        // The click handler belongs to the Preference object, which hasSubscription keeps in a
        // field, so the handler still works after the entry is removed and added back.
        getPreferenceScreen().findPreference("buy_subscription").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Subscription.getInstance().subscribe(getActivity());
                return true;
            }
        });

        getPreferenceScreen().findPreference("restore_subscription").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Subscription.getInstance().reload();
                return true;
            }

        });

        // Starting from the no-subscription layout hides manage_subscription and keeps it in its
        // field, so hasSubscription can show it later once the listener added next reports an
        // active subscription.
        noSubscription();

        Subscription.getInstance().addListener(this);

    }

    @Override
    public void onSubscriptionStatusChanged(boolean isActive) {
        // Either branch can run many times, since each removes only entries it can still find and
        // adds back only entries it has kept.
        if (isActive)
            hasSubscription();
        else
            noSubscription();
    }

    @Override
    public void onDestroy(){
        Subscription.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Removed preferences stay in fields so noSubscription can add them back; a second call finds
     * them gone and keeps the fields.
     */
    public void hasSubscription() {
        // Hide buy_subscription
        Preference buy = getPreferenceScreen().findPreference("buy_subscription");
        if(buy != null) {
            buy_subscription = buy;
            getPreferenceScreen().removePreference(buy_subscription);
        }

        // Hide restore_subscription
        Preference restore = getPreferenceScreen().findPreference("restore_subscription");
        if(restore != null){
            restore_subscription = restore;
            getPreferenceScreen().removePreference(restore_subscription);
        }

        // Show manage_subscription
        if(manage_subscription !=null) {
            getPreferenceScreen().addPreference(manage_subscription);
        }

    }

    public void noSubscription() {

        // Hide manage_subscription
        Preference manage = getPreferenceScreen().findPreference("manage_subscription");
        if(manage !=null) {
            manage_subscription = manage;
            getPreferenceScreen().removePreference(manage_subscription);
        }

        //Show restore_subscription
        if(restore_subscription != null) {
            getPreferenceScreen().addPreference(restore_subscription);
        }

        // Show buy_subscription
        if(buy_subscription != null) {
            getPreferenceScreen().addPreference(buy_subscription);
        }

    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys that are not on this screen, and null fails the
        // instanceof check, so those changes are only logged.
        Preference pref = findPreference(key);
        Log.d("SETTINGS", "We got a pref update: "+key);

        if (pref instanceof  ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // The summary shows the chosen entry's display text, not the stored value.
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so no preference callbacks arrive while the fragment is paused.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


}
