/*
 * Recognizes banknotes with native code: the constructor loads serialized feature data from
 * assets, prepareFrame hands each frame's luminance plane to native code, and processFrame asks it
 * for a label and turns that into a display string. Frames can be processed at any time.
 */
package com.dranerex.vision.modes;

import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CashMode extends BaseMode {
    public CashMode() {
        loadFromAssets("cash_train/serialized_cash.sift");
    }

    @Override
    public void prepareFrame(Image image) {
        Image.Plane[] planes = image.getPlanes();
        Image.Plane Y = planes[0];

        // Only plane 0 (Y) is passed, with its row and pixel strides so native code can step
        // through padded rows.
        prepareImage(image.getWidth(), image.getHeight(), Y.getBuffer(), Y.getRowStride(), Y.getPixelStride());
    }

    /**
     * Matches case-insensitively; an unknown label is returned unchanged, in its original case.
     * Example: "20_DOLLAR_BILL" becomes "20 USD".
     */
    private String translateMoney(String label) {
        String result = label;
        switch (label.toLowerCase()) {
            case "100_dollar_bill":
                result = "100 USD";
                break;
            case "50_dollar_bill":
                result = "50 USD";
                break;
            case "20_dollar_bill":
                result = "20 USD";
                break;
            case "10_dollar_bill":
                result = "10 USD";
                break;
            case "5_dollar_bill":
                result = "5 USD";
                break;
            case "2_dollar_bill":
                result = "2 USD";
                break;
            case "1_dollar_bill":
                result = "1 USD";
                break;
        }
        return result;
    }

    @Override
    public ModeResult processFrame() {
        String result = processImage();

        // A null label from native code means nothing was recognized.
        if (result == null) {
            return new ModeResult.NoResults();
        }
        return new ModeResult.Results(Arrays.asList(translateMoney(result)));
    }

    @Override
    public boolean canProcessFrameRightNow() {
        return true;
    }

    private native void prepareImage(int imageWidth, int imageHeight, ByteBuffer yBuffer, int yRowStride, int yPixelStride);

    private native String processImage();

    private native void loadFromAssets(String assetDirPath);
}
