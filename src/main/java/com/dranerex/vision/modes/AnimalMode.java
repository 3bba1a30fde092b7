/*
 * Identifies animals in camera frames in two passes: the shared generic model screens the frame
 * first, and only if its top guess is confident enough and maps to an animal network is that
 * network run. Calls come in order prepareFrame, then processFrame, and only when
 * canProcessFrameRightNow allows it.
 */
package com.dranerex.vision.modes;

import android.media.Image;

import com.dranerex.vision.NNModels;
import com.dranerex.vision.Result;
import com.dranerex.vision.ResultSet;

public class AnimalMode extends BaseMode {
    private NNModels nnModels;
    /**
     * Confidence threshold used both for the generic screen and for the chosen network's recognize
     * call; for example, a top guess at 0.15 gives NoResults.
     */
    private final float filterPercentage = 0.20f;

    public AnimalMode(NNModels nnModels) {
        this.nnModels = nnModels;
    }

    @Override
    public void modeWillBeDisplayed() {
        nnModels.resetAverageResult("animalnet");
    }

    @Override
    public void prepareFrame(Image image) {
        nnModels.prepare("animalnet", image);
    }

    public String animalFilter() {
        nnModels.getGeneric().imageLoaded = true;
        ResultSet rs = nnModels.getGeneric().recognize();

        Result top = rs.getTop();
        // It's only worth looking if there is at least a 20% certainty
        // that it might be an animal.
        if (top.percentage < filterPercentage) {
            return null;
        }

        // Map the top label to the list of models that cover it
        String[] cascade = nnModels.genericCascade(top.label);

        // Returns the first animal network in cascade order, so the cascade's order decides
        // between catnet, dognet and animalnet; a cascade with none of them yields null.
        for (String model : cascade) {
            if (model.equals("catnet") || model.equals("dognet") || model.equals("animalnet")) {
                return model;
            }
        }

        return null;
    }

    @Override
    public ModeResult processFrame() {
        String network = animalFilter();
        ModeResult result;
        if (network != null) {
            nnModels.getModel(network).imageLoaded = true;
            result = nnModels.recognize(network, true, filterPercentage, 1, true);
        } else {
            result = new ModeResult.NoResults();
        }
        return result;
    }

    @Override
    public boolean canProcessFrameRightNow() {
        return nnModels.getGeneric().tryAndGrab();
    }
}
