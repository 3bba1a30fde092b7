/*
 * Turns frame processing off while keeping BaseMode's other defaults.
 */
package com.dranerex.vision.modes;

public class NoMode extends BaseMode {
    @Override
    public boolean processFrames() {
        return false;
    }
}
