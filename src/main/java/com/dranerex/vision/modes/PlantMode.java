package com.dranerex.vision.modes;

import android.media.Image;

import com.dranerex.vision.NNModels;
import com.dranerex.vision.Result;
import com.dranerex.vision.ResultSet;

/**
 * Plant mode: the generic network screens the frame before plantnet runs.
 */
public class PlantMode extends BaseMode {
    private NNModels nnModels;
    private final float filterPercentage = 0.20f;

    public PlantMode(NNModels nnModels) {
        this.nnModels = nnModels;
    }

    @Override
    public void modeWillBeDisplayed() {
        nnModels.resetAverageResult("plantnet");
    }

    @Override
    public void prepareFrame(Image image) {
        nnModels.prepare("plantnet", image);
    }

    /**
     * True only when the generic top score is at least 0.20 and that label's cascade lists
     * plantnet.
     */
    public boolean plantFilter() {
        nnModels.getGeneric().imageLoaded = true;
        ResultSet rs = nnModels.getGeneric().recognize();

        Result top = rs.getTop();
        // It's only worth looking if there is at least a 20% certainty
        // that it might be a plant.
        if (top.percentage < filterPercentage) {
            return false;
        }

        // Map the top label to the list of models that cover it
        String[] cascade = nnModels.genericCascade(top.label);

        return contains(cascade, "plantnet");
    }

    @Override
    public ModeResult processFrame() {
        // Plantnet runs only after the generic filter passes; otherwise the frame reports
        // NoResults.
        if (plantFilter()) {
            return nnModels.recognize("plantnet", true, filterPercentage, 1, true);
        } else {
            return new ModeResult.NoResults();
        }
    }

    @Override
    public boolean canProcessFrameRightNow() {
        return nnModels.getGeneric().tryAndGrab();
    }
}
