/*
 * One scored label: its text, its position in the model's category list, and its score as a
 * fraction, which toString prints as a percentage.
 */
package com.dranerex.vision;

public class Result {
    public String label;
    public int index;
    public float percentage;

    public Result(String label, int index, float percentage) {
        this.label=label;
        this.index=index;
        this.percentage=percentage;
    }

    @Override
    public String toString() {
        return label + ": " + String.format("%.2f", percentage*100.0f) + "%";
    }
}
