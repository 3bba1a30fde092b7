package com.dranerex.vision;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Translates English text into other languages
 * */
public class Translator {
    /**
     * The outer key is a language code taken from the header row; each inner map goes from the
     * first-column text of a row to that language's cell.
     */
    private HashMap<String, HashMap<String, String>> translations = new HashMap<>();
    private AssetManager assetManager;

    Translator(AssetManager assetManager, String model){
        this.assetManager = assetManager;
        loadTranslation(model+"/translation.tsv");
    }

    /**
     * Builds one empty map per header column after the first, then fills every map from each later
     * row, so all languages share the same first-column keys. An IOException is only printed,
     * keeping whatever rows were already loaded.
     */
    private void loadTranslation(String filename){
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(filename)))) {
            String line;
            String[] header = reader.readLine().split("\t");

            // set up hashmap
            for (int i=1; i<header.length; i++){
                // For example, a header "source\ttranslation_de\ttranslation_fr" gives the keys
                // "de" and "fr"; the first column's name is never used.
                String lang = header[i].replace("translation_", "");
                translations.put(lang, new HashMap<String, String>());
            }

            while ((line = reader.readLine()) != null) {
                String[] elems = line.split("\t");

                // String.split drops trailing empty cells, so a row whose last cells are blank
                // adds no entry for those languages.
                for (int i=1; i<elems.length; i++){
                    translations.get(header[i].replace("translation_", "")).put(elems[0], elems[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A known language that lacks the text returns null, not the input; an unknown language
     * returns the input unchanged.
     */
    public String translate(String invariant, String language){
        if (translations.containsKey(language)) {
            return translations.get(language).get(invariant);
        }

        return invariant;
    }

    /**
     * A stored value other than "default" is returned as is, so it must already match the codes
     * used by the table and the switch methods below.
     */
    public static String getLanguage(SharedPreferences sharedPref){
        String language = sharedPref.getString("pref_key_language", "default");
        if (language.equals("default")) {
            language = Locale.getDefault().getLanguage();
            // The device calls Japanese "ja", where this app's tables say "jp"
            if (language.equals("ja"))
                language = "jp";
        }

        return language;
    }

    /**
     * Matching ignores case; the three English region codes recurse to "en", and any code not
     * listed also gets "or".
     */
    public static String translateOr(String language) {
        switch (language.toLowerCase()) {
            case "en_au":
                return translateOr("en");
            case "en_gb":
                return translateOr("en");
            case "en_us":
                return translateOr("en");
            case "en":
                return "or";
            case "jp":
                return "か";
            case "de":
                return "oder";
            case "fr":
                return "ou";
            case "ar":
                return "أو";
            case "es":
                return "o";
            case "it":
                return "o";
            case "ko":
                return "또는";
            case "ru":
                return "или";
            case "kk":
                return "немесе";
            case "zh-hans":
                return "或者";
            case "zh-hant":
                return "或者";
            case "nl":
                return "of";
            case "da":
                return "eller";
            case "sv":
                return "eller";
            case "cs":
                return "nebo";
            case "bg":
                return "или";
            case "pl":
                return "lub";
            case "hu":
                return "vagy";
            case "ms":
                return "atau";
            case "xh":
                return "okanye";
            case "af":
                return "of";
            case "si":
                return "හෝ";
            case "tr":
                return "veya";
            case "mk":
                return "или";
            case "el":
                return "ή";
            case "pt":
                return "ou";
        }
        
        return "or";
    }
    
    /**
     * Takes the same codes as translateOr, and any code not listed falls back to the English
     * phrase.
     */
    public static String translateIDontKnow(String language) {
        switch (language.toLowerCase()) {
            case "en_au":
                return "I'm not sure";
            case "en_gb":
                return "I'm not sure";
            case "en_us":
                return "I'm not sure";
            case "en":
                return "I'm not sure";
            case "jp":
                return "よく分かりません";
            case "de":
                return "Ich bin nicht sicher";
            case "fr":
                return "Je ne suis pas sûr";
            case "ar":
                return "لست متأكد";
            case "es":
                return "No estoy segura";
            case "it":
                return "Non ne sono sicura";
            case "ko":
                return "나는 확실하지 않다";
            case "ru":
                return "я не уверен";
            case "kk":
                return "Мен сенімді емеспін";
            case "zh-hans":
                return "我不确定";
            case "zh-hant":
                return "我不確定";
            case "nl":
                return "Ik weet het niet zeker";
            case "da":
                return "Jeg er ikke sikker";
            case "sv":
                return "Jag är inte säker";
            case "cs":
                return "Nejsem si jistý";
            case "bg":
                return "не съм сигурен";
            case "pl":
                return "Nie jestem pewny";
            case "hu":
                return "Nem vagyok benne biztos";
            case "ms":
                return "Saya tidak pasti";
            case "xh":
                return "Andiqinisekanga";
            case "af":
                return "Ek is nie seker nie";
            case "si":
                return "මට විශ්වාස නැහැ";
            case "tr":
                return "Emin değilim";
            case "mk":
                return "не сум сигурен";
            case "el":
                return "δεν είμαι σίγουρος";
            case "pt":
                return "Não tenho certeza";
        }
        
        return "I'm not sure";
    }

}
