/*
 * Reports generic-model labels only when the top label's cascade includes "navigation",
 * translating them for display; other labels give NoResults, and non-Results outcomes from the
 * model pass through unchanged.
 */
package com.dranerex.vision.modes;

import android.media.Image;

import com.dranerex.vision.NNModels;

import java.util.List;

public class NavigationMode extends BaseMode {
    private NNModels nnModels;
    /**
     * Confidence threshold passed to the generic model's recognize call.
     */
    private final float filterPercentage = 0.20f;

    public NavigationMode(NNModels nnModels) {
        this.nnModels = nnModels;
    }

    @Override
    public void modeWillBeDisplayed() {
        nnModels.resetAverageResult("generic");
    }

    @Override
    public void prepareFrame(Image image) {
        nnModels.prepare("generic", image);
    }

    @Override
    public ModeResult processFrame() {
        ModeResult result  = nnModels.recognize("generic", false, filterPercentage, 2, true);

        if (result instanceof ModeResult.Results) {
            final List<String> items = ((ModeResult.Results) result).items;

            // Only the first item decides; the later items are kept or dropped with it.
            String[] cascade = nnModels.genericCascade(items.get(0));

            if (contains(cascade, "navigation")) {
                result = new ModeResult.Results(nnModels.translate("generic", items));
            } else {
                result = new ModeResult.NoResults();
            }
        }

        return result;
    }

    @Override
    public boolean canProcessFrameRightNow() {
        return nnModels.getGeneric().tryAndGrab();
    }
}
