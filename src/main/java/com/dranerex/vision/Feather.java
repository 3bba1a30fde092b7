/*
 * Loads the native library, hands the asset manager to native code, and builds Model objects from
 * a model folder in the app's assets. loadModel first reads the folder's categories.txt, then asks
 * native code for an engine handle from model.net and stat.t7. It returns null if either step
 * fails.
 */
package com.dranerex.vision;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Feather {
    static {
        System.loadLibrary("native-lib");
    }

    private static final String TAG = Feather.class.getSimpleName();

    private AssetManager assetManager;

    public Feather(AssetManager assetManager) {
        this.assetManager = assetManager;
        setup(assetManager);
    }

    public Model loadModel(String modelFolder) {
        // The labels are read first, so a missing label file ends loading before native code is
        // asked for the model.
        List<String> categories = loadCategories(modelFolder + "/categories.txt");

        if (categories == null) {
            Log.e(TAG, "Failed to load categories: " + modelFolder + "/categories.txt");
            return null;
        }

        ByteBuffer enginePtr = loadModelFromAssets(modelFolder + "/model.net", modelFolder + "/stat.t7");

        if (enginePtr == null) {
            Log.e(TAG, "Failed to load model");
            return null;
        }

        // Every model made here is given an image size of 224.
        return new Model(enginePtr, categories, 224);
    }

    private List<String> loadCategories(String path) {
        List<String> categories = new ArrayList<String>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(path)))) {
            String line;
            // The first line is skipped as a header. Of each later line only the text before the
            // first comma is kept, so line order gives each category its index.
            reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(",");
                categories.add(tokens[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Null, rather than a partial list, tells loadModel that the file could not be read.
            categories = null;
        }
        return categories;
    }


    private native void setup(AssetManager assetManager);

    private native ByteBuffer loadModelFromAssets(String modelPath, String statPath);
}
