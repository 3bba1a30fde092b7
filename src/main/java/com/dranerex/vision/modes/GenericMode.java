/*
 * Recognizes general objects with the generic model, and for subscribed users hands the frame on
 * to a specialist network when the top label's cascade names one. Without a subscription the
 * generic result is returned directly; with one, the generic labels are translated and returned
 * whenever no specialist applies or the specialist's confidence is too low.
 */
package com.dranerex.vision.modes;

import android.media.Image;
import android.util.Log;

import com.dranerex.vision.NNModels;
import com.dranerex.vision.Subscription;

import java.util.List;

public class GenericMode extends BaseMode {
    private NNModels nnModels;
    /**
     * Threshold 0.25, above the 0.20 used by the animal and navigation modes.
     */
    private final float filterPercentage = 0.25f;

    public GenericMode(NNModels nnModels) {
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
        ModeResult result;
        if (!Subscription.getInstance().isSubscribed()) {
            result = nnModels.recognize("generic", true, filterPercentage, 2, true);
        } else {
            result = nnModels.recognize("generic", false, filterPercentage, 2, true);
            if (result instanceof ModeResult.Results) {
                List<String> items = ((ModeResult.Results) result).items;

                String[] cascade = nnModels.genericCascade(items.get(0));

                // Each later check overrides an earlier one, so when several networks appear the
                // priority is animalnet, plantnet, foodnet, dognet, catnet.
                String modelName = null;
                if (contains(cascade, "catnet")) {
                    modelName = "catnet";
                }
                if (contains(cascade, "dognet")) {
                    modelName = "dognet";
                }
                if (contains(cascade, "foodnet")) {
                    modelName = "foodnet";
                }
                if (contains(cascade, "plantnet")) {
                    modelName = "plantnet";
                }
                if (contains(cascade, "animalnet")) {
                    modelName = "animalnet";
                }

                Log.d("GenericMode", "ModelName: (" + modelName + "); " + (cascade.length > 0 ? cascade[0] : "N/A"));
                if (modelName == null) {
                    items = nnModels.translate("generic", items);
                    result = new ModeResult.Results(items);
                } else {
                    nnModels.getModel(modelName).imageLoaded = true;
                    // Any specialist result other than TooLowPercentage, such as NoResults, is
                    // returned as it is.
                    result = nnModels.recognize(modelName, true, filterPercentage, 1, false);
                    if (result instanceof ModeResult.TooLowPercentage) {
                        items = nnModels.translate("generic", items);
                        result = new ModeResult.Results(items);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean canProcessFrameRightNow() {
        return nnModels.getGeneric().tryAndGrab();
    }
}
