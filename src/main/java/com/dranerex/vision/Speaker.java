/*
 * Speaks recognised phrases through Android text-to-speech in the language chosen in preferences.
 * speak skips a phrase while the engine is still talking. It holds back a repeat of the last
 * phrase unless repeating is enabled and at least 2.5 seconds have passed.
 */
package com.dranerex.vision;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class Speaker {
    private long lastSpokeAt;
    private TextToSpeech engine;
    private String previousSpokenPhrase;
    private SharedPreferences sharedPref;
    public boolean repeatEnabled = false;

    public Speaker(Context context, SharedPreferences sharedPref) {
        engine = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    // Set to UK English once the engine reports success; speak sets the locale
                    // again before each phrase.
                    engine.setLanguage(Locale.UK);
                }
            }
        });
        this.sharedPref = sharedPref;
    }

    public Locale getLocale() {
        // A value of "default" falls back to the device language. The checks below then map some
        // preference codes to the codes handed to the engine.
        String language = sharedPref.getString("pref_key_language", "default");
        if (language.equals("default"))
            language = Locale.getDefault().getLanguage();

        if (language.equals("en_gb"))
            language = "en";

        if (language.equals("jp"))
            language = "ja";

        if (language.equals("bg"))
            language = "ru";

        // Greek is the only case that also gets a country, and it returns before the later
        // mappings.
        if (language.equals("el"))
            return new Locale("el", "GR");

        if (language.equals("ms"))
            language = "id";

        if (language.equals("kk"))
            language = "ru";

        // A code such as "ja" becomes Locale.forLanguageTag("ja").
        return Locale.forLanguageTag(language);
    }

    public void speak(String phrase)
    {
        if (engine.isSpeaking())
            return;

        engine.setLanguage(getLocale());

        // Repeat the same phrase only when repeating is enabled and at most every 2.5 seconds
        if (previousSpokenPhrase!=null && previousSpokenPhrase.equals(phrase)) {
            long elapsedTime = System.currentTimeMillis() - lastSpokeAt;
            // The same "cat" again after 1 second is dropped. After 3 seconds it is spoken only
            // when repeatEnabled is true.
            if (!repeatEnabled || elapsedTime < 2500)
                return;
        }

        // QUEUE_FLUSH makes the new phrase replace anything still queued.
        engine.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
        previousSpokenPhrase = phrase;
        lastSpokeAt = System.currentTimeMillis();
    }

    public void stop() {
        engine.stop();
    }

    public void shutdown() {
        engine.shutdown();
    }
}
