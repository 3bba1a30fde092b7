/*
 * Outcome of processing one frame; callers tell the cases apart with instanceof, and only Results
 * and Error carry data, a list of display strings or a message.
 */
package com.dranerex.vision.modes;

import java.util.List;

public class ModeResult {
    public static class Results extends ModeResult {
        public List<String> items;

        public Results(List<String> items) {
            this.items = items;
        }
    }

    public static class TooLowPercentage extends ModeResult {
        public TooLowPercentage() {
        }
    }

    public static class NoResults extends ModeResult {
        public NoResults() {
        }
    }

    public static class Error extends ModeResult {
        public String message;

        public Error(String message) {
            this.message = message;
        }
    }

    public static class ModelIsNotLoaded extends ModeResult {}
}
