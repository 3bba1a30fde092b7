/*
 * Central access point for the recognition models, keyed by model folder name. Models,
 * translators, averaging windows and the generic cascade table are each created on first request
 * and then cached in maps. recognize ties them together: it runs the named model and can fold the
 * result into that model's three-set average. It keeps the top k labels that pass both the
 * caller's minimum and the per-label thresholds, can translate them into the language set in
 * shared preferences, and reports one of three ModeResult kinds.
 */
package com.dranerex.vision;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.Image;

import com.dranerex.vision.modes.ModeResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NNModels {
    private HashMap<String, Model> models = new HashMap<>();
    private HashMap<String, Cascade> cascades = new HashMap<>();
    private HashMap<String, AverageResultSet> averagedResults = new HashMap<>();
    private HashMap<String, Translator> translators = new HashMap<>();
    private Feather feather;
    private AssetManager assetManager;
    SharedPreferences sharedPref;

    NNModels(Feather feather, AssetManager assetManager, SharedPreferences sharedPref) {
        this.feather = feather;
        this.assetManager = assetManager;
        this.sharedPref = sharedPref;
    }

    public Model getModel(String name) {
        // The check uses containsKey rather than a null test, so a failed load is cached as null
        // and is not retried on every call.
        if (!models.containsKey(name)) {
            Model model = feather.loadModel(name);
            models.put(name, model);
        }
        return models.get(name);
    }

    public Model getGeneric() {
        return getModel("generic");
    }

    public Model getFood() {
        return getModel("foodnet");
    }

    public Model getPlant() {
        return getModel("plantnet");
    }

    public Model getAnimal() {
        return getModel("animalnet");
    }

    public Model getCat() {
        return getModel("catnet");
    }

    public Model getDog() {
        return getModel("dognet");
    }

    public void prepare(String name, Image image) {
        // A model that is not loaded is skipped quietly here, and recognize reports it instead.
        Model model = getModel(name);
        if (model != null)
            model.loadImage(image);
    }

    public AverageResultSet getAverageResult(String name) {
        // Each model name gets its own window holding the last three result sets.
        if (!averagedResults.containsKey(name))
            averagedResults.put(name, new AverageResultSet(3));
        return averagedResults.get(name);
    }

    public void resetAverageResult(String name) {
        // Removing the entry discards its history, so the next getAverageResult starts from an
        // empty window.
        if (averagedResults.containsKey(name))
            averagedResults.remove(name);
    }

    public boolean custom_threshold(Result result) {
        // Labels that are not listed fall through to true, so only these two get a bar on top of
        // minPercentage. A cat at 0.40 passes a 0.3 minimum but is dropped here.
        switch(result.label) {
            case "treadmill":
                return result.percentage >= 0.50;
            case "cat":
                return result.percentage >= 0.45;

        }
        return true;
    }

    public ModeResult recognize(String name, boolean translate, float minPercentage, int k, boolean useAverage) {
        Model model = getModel(name);

        if (model == null) {
            return new ModeResult.ModelIsNotLoaded();
        }

        ResultSet rs = model.recognize();
        // A model whose scores don't match its labels gives none, and is as good as not loaded.
        if (rs == null)
            return new ModeResult.ModelIsNotLoaded();
        // The averaged set replaces the single result, so the top-k pick and the thresholds below
        // see the mean over up to three frames.
        if (useAverage) {
            AverageResultSet ars =getAverageResult(name);
            ars.add(rs);
            rs = ars.getAverageResult();
        }
        // With k of 3, scores 0.7, 0.2 and 0.05 and a minPercentage of 0.1, two labels remain. If
        // none pass, TooLowPercentage is returned.
        Result[] topK = rs.getTop(k);
        List<String> filtered = new ArrayList<>();
        for (Result result : topK) {
            if (result.percentage >= minPercentage && custom_threshold(result))
                filtered.add(result.label);
        }
        if (filtered.size() == 0)
            return new ModeResult.TooLowPercentage();
        if (translate) {
            filtered = translate(name, filtered);
        }
        return new ModeResult.Results(filtered);
    }

    public List<String> translate(String model, List<String> words) {
        List<String> translated = new ArrayList<>();
        Translator translator = getTranslator(model);
        String language = Translator.getLanguage(sharedPref);
        // The en_gb setting is passed to the translator as en.
        if (language.equals("en_gb"))
            language = "en";

        for (String word : words)
            translated.add(translator.translate(word, language));

        return translated;
    }

    /**
     * Only the generic folder's cascading.tsv is used. The table is loaded once and reused, and an
     * unknown item gives an empty array.
     */
    public String[] genericCascade(String item) {
        if (!cascades.containsKey("generic")) {
            cascades.put("generic", new Cascade("generic"));
        }
        Cascade cascade = cascades.get("generic");
        return cascade.cascadesTo(item);
    }

    public Translator getTranslator(String mode) {
        if (!translators.containsKey(mode)) {
            translators.put(mode, new Translator(assetManager, mode));
        }
        return translators.get(mode);
    }

    /**
     * Maps a label to the labels it cascades to, read from a tab-separated file in a model's asset
     * folder.
     */
    private class Cascade {
        private HashMap<String, String[]> cascades = new HashMap<>();

        public Cascade(String path) {
            load(path + "/cascading.tsv");
        }

        public String[] cascadesTo(String item) {
            if(cascades.containsKey(item))
                return cascades.get(item);
            else
                return new String[] {};
        }

        private void load(String path) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(path)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line holds a label, a tab and an optional comma-separated list. Spaces
                    // in the label become underscores, so "golden retriever" is stored as
                    // golden_retriever.
                    String[] elems = line.split("\t");
                    String[] cascadingClasses = new String[] {};
                    if (elems.length > 1)
                        cascadingClasses = elems[1].split(",");
                    cascades.put(elems[0].replaceAll(" ", "_"), cascadingClasses);
                }
            } catch (IOException e) {
                // Lines read before the failure stay in the table.
                e.printStackTrace();
            }
        }
    }
}
