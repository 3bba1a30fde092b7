/*
 * A preference entry, built from XML attributes, that adds no behaviour of its own to Preference.
 */
package com.dranerex.vision;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class BuySubscriptionPerfence extends Preference {
    public BuySubscriptionPerfence(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
