package com.dranerex.vision.modes;

import android.media.Image;

/**
 * Default mode behaviour for subclasses to override: frameLimit 5, sticky, frames processed, and
 * never ready to process a frame, answering ModelIsNotLoaded if asked anyway.
 */
public class BaseMode {
    public int frameLimit() {
        return 5;
    }

    public boolean isSticky() {
        return true;
    }

    public boolean processFrames() {
        return true;
    }

    public void modeWillBeDisplayed() {
    }

    public void modeWillDisappear() {
    }

    public boolean canProcessFrameRightNow() {
        return false;
    }

    public void prepareFrame(Image image) {
    }

    public ModeResult processFrame() {
        return new ModeResult.ModelIsNotLoaded();
    }

    public void postFrame() {

    }

    /**
     * Linear search with equals, so arr and its elements must be non-null; an empty array returns
     * false.
     */
    protected boolean contains(final String[] arr, final String key) {
        for (String elem : arr) {
            if (elem.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
