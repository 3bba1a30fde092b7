/*
 * Names the colour the camera sees: native code reduces each YUV frame to an "r,g,b" string, which
 * is matched to the nearest entry of a tab-separated colour table for the user's language and
 * colour-list preference. Tables are loaded from assets and reused until the preference changes.
 * postFrame then tints the text and crosshair with the matched colour, so it relies on an earlier
 * processFrame that found one; modeWillDisappear removes the tint and outline again.
 */
package com.dranerex.vision.modes;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.Image;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dranerex.vision.AutoResizeTextView;
import com.dranerex.vision.MainActivity;
import com.dranerex.vision.R;
import com.dranerex.vision.Translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class ColorMode extends BaseMode {
    /**
     * Language code to (colour to name) tables from the loaded file; replaced as a whole when the
     * colour-list preference changes.
     */
    private Hashtable<String, Hashtable<Color, String>> colorDatabases = new Hashtable<>();
    /**
     * Set by processFrame to the matched colour and read by postFrame.
     */
    private Color lastColor;

    /**
     * Preference value the loaded tables came from; null until the first lookup forces a load.
     */
    private String currentMode = null;

    private AssetManager assetManager;
    private AutoResizeTextView textView;
    private MainActivity activity;

    public ColorMode(AssetManager assetManager, MainActivity activity, TextView textView) {
        this.assetManager = assetManager;
        // The cast requires the passed view to be an AutoResizeTextView, which supplies
        // setOutline.
        this.textView = (AutoResizeTextView) textView;
        this.activity = activity;
    }

    @Override
    public int frameLimit() {
        return 5;
    }

    @Override
    public void modeWillBeDisplayed() {
        textView.setOutline(true);
        activity.imageView.setImageResource(R.drawable.crosshair_white);
        activity.imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void modeWillDisappear() {
        textView.setTextColor(android.graphics.Color.WHITE);
        textView.setOutline(false);
        textView.setText("");
        activity.imageView.clearColorFilter();
        activity.imageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void prepareFrame(Image image) {
        Image.Plane[] planes = image.getPlanes();
        Image.Plane Y = planes[0];
        Image.Plane U = planes[1];
        Image.Plane V = planes[2];

        // All three planes go to native code; U and V share one set of strides, taken from the U
        // plane.
        prepareImage(image.getWidth(), image.getHeight(), Y.getBuffer(), U.getBuffer(), V.getBuffer(),
                Y.getRowStride(), Y.getPixelStride(), U.getRowStride(), U.getPixelStride());
    }

    /**
     * Maps a language's display name from the table header to the code used as table key; any name
     * not listed maps to "en".
     */
    private String translate_language_name(String lang) {
        String new_lang;
        switch (lang) {
            case "English":
                new_lang = "en";
                break;
            case "Japanese":
                new_lang = "jp";
                break;
            case "Spanish":
                new_lang = "es";
                break;
            case "German":
                new_lang = "de";
                break;
            case "French":
                new_lang = "fr";
                break;
            case "Arabic":
                new_lang = "ar";
                break;
            case "Italian":
                new_lang = "it";
                break;
            case "Korean":
                new_lang = "ko";
                break;
            case "Russian":
                new_lang = "ru";
                break;
            case "Kazakh":
                new_lang = "kk";
                break;
            case "Chinese (simplified)":
                new_lang = "zh-Hans";
                break;
            case "Chinese (traditional)":
                new_lang = "zh-Hant";
                break;
            case "Dutch":
                new_lang = "nl";
                break;
            case "Danish":
                new_lang = "da";
                break;
            case "Swedish":
                new_lang = "sv";
                break;
            case "Czech":
                new_lang = "cs";
                break;
            case "Bulgarian":
                new_lang = "bg";
                break;
            case "Polish":
                new_lang = "pl";
                break;
            case "Hungarian":
                new_lang = "hu";
                break;
            case "Malay":
                new_lang = "ms";
                break;
            case "Xhosa":
                new_lang = "xh";
                break;
            case "Afrikaans":
                new_lang = "af";
                break;
            case "Sinhalese":
                new_lang = "si";
                break;
            case "Turkish":
                new_lang = "tr";
                break;
            case "Macedonian":
                new_lang = "mk";
                break;
            case "Greek":
                new_lang = "el";
                break;
            case "Portuguese":
                new_lang = "pt";
                break;
            default:
                new_lang = "en";
        }
        return new_lang;
    }

    public Hashtable<String, Hashtable<Color, String>> load(String file) {
        Hashtable<String, Hashtable<Color, String>> table = new Hashtable<>();
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(assetManager.open(file)))) {

            // The header row names the languages; column 0 is the colour column and is skipped.
            // Two header names that map to the same code share one table, so the later column's
            // names win.
            String[] language_names = reader.readLine().split("\t");

            for (int i = 1; i < language_names.length; ++i) {
                table.put(translate_language_name(language_names[i]), new Hashtable<Color, String>());
            }

            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] words = line.split("\t");

                // First column is a hex colour of the form #RRGGBB
                String R = words[0].substring(1, 3);
                String G = words[0].substring(3, 5);
                String B = words[0].substring(5, 7);
                // Example: "#FF8000" gives R "FF", G "80", B "00", parsed to 255, 128, 0.
                Color color = new Color(Integer.parseInt(R, 16), Integer.parseInt(G, 16), Integer.parseInt(B, 16));

                // A row with fewer columns than the header leaves the remaining languages without
                // this colour.
                for (int i = 1; i < words.length; ++i) {
                    table.get(translate_language_name(language_names[i])).put(color, words[i]);
                }
            }
        } catch (IOException e) {
            // On a read error the partly filled table is returned, so lookups may find fewer
            // colours or none.
            e.printStackTrace();
        }

        return table;
    }

    public Hashtable<Color, String> getColorDatabase(String language, String mode) {
        if (currentMode == null || currentMode != mode) {
            currentMode = mode;
            // Reloads the file named by the colour-list preference, e.g. mode "adv" reads
            // color/adv.tsv.
            colorDatabases = load("color/" + mode + ".tsv");
        }

        Hashtable<Color, String> result = colorDatabases.get(language);
        // A language with no column in the file falls back to the English table.
        if (result == null) {
            result = colorDatabases.get("en");
        }
        return result;
    }

    @Override
    public ModeResult processFrame() {
        String result = processImage();

        if (result == null) {
            return new ModeResult.NoResults();
        }

        // Native code reports the colour as three decimal components, e.g. "255,128,0".
        String[] components = result.split(",");

        int r = Integer.parseInt(components[0]);
        int g = Integer.parseInt(components[1]);
        int b = Integer.parseInt(components[2]);

        Color c = new Color(r, g, b);
        // Starts above the largest possible squared distance, 3 × 255² = 195075, so any table
        // entry beats it and minColor stays null only for an empty table.
        int minDistance = 196608;
        Color minColor = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

        // The colour list is "adv" when the preference is unset.
        Hashtable<Color, String> table = getColorDatabase(Translator.getLanguage(prefs), prefs.getString("pref_key_color", "adv"));

        // Nearest colour by squared distance; on ties the first key in the hashtable's iteration
        // order wins, since only a strictly smaller distance replaces it.
        for (Color color : table.keySet()) {
            int distance = color.distance(c);
            if (distance < minDistance) {
                minDistance = distance;
                minColor = color;
            }
        }

        if (minColor == null) {
            return new ModeResult.NoResults();
        }

        String minColorName = table.get(minColor);

        lastColor = minColor;
        return new ModeResult.Results(Arrays.asList(minColorName));
    }

    @Override
    public void postFrame() {
        // Opaque colour built from the last match found by processFrame.
        int c = android.graphics.Color.argb(255, lastColor.r, lastColor.g, lastColor.b);

        this.textView.setTextColor(c);
        activity.imageView.setColorFilter(c);
    }

    @Override
    public boolean canProcessFrameRightNow() {
        return true;
    }

    private native void prepareImage(int imageWidth, int imageHeight, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int yRowStride, int yPixelStride, int uRowStride, int uPixelStride);

    private native String processImage();

    /**
     * RGB triple used as a table key with identity equality, so table.get finds a name only for a
     * key taken from the table itself, as processFrame does via keySet.
     */
    private class Color {
        public int r, g, b;

        public Color(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }

        /**
         * Squared Euclidean distance in RGB; e.g. (255,0,0) to (250,10,0) is 25 + 100 + 0 = 125.
         */
        public int distance(Color color) {
            return (color.r - this.r) * (color.r - this.r)
                    + (color.g - this.g) * (color.g - this.g)
                    + (color.b - this.b) * (color.b - this.b);
        }
    }
}
