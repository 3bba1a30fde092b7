/*
 * Checks that money mode names the bill in a frame, including a turned one, speaks nothing for a
 * frame without a bill, and leaves the last named bill on screen.
 */
package com.dranerex.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashModeTest {
    @Test
    public void namesTheBillTheCameraSeesAndNothingWithoutOne() throws Exception {
        MainActivity activity = MainActivityTest.start();
        Frames.chooseMode(activity, "Money");
        assertEquals("20 USD", Frames.show(activity, Frames.read("src/test/data/bill_20_turned.png")));
        assertEquals("5 USD", Frames.show(activity, Frames.read("src/test/data/bill_5.png")));
        // Null means nothing new was spoken, and the next line shows the text view still holding
        // the earlier answer.
        assertNull(Frames.show(activity, Frames.read("src/test/data/no_bill.png")));
        assertEquals("5 USD", MainActivityTest.shown(activity));
    }
}
