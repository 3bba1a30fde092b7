/*
 * Checks the labels the neural recognition modes show for pictured frames. Each test picks a mode
 * through Frames, feeds PNG pictures from src/test/data as camera frames and compares what the
 * activity shows. JUnit makes a new instance for every test method, so each test gets its own
 * freshly started activity. The subscription singleton is shared beyond this class, so the one
 * test that turns it on turns it off again in a finally block.
 */
package com.dranerex.vision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeuralModesTest {
    private final MainActivity activity = MainActivityTest.start();

    /**
     * Shows the named picture as a frame and returns the text the activity then displays.
     */
    private String see(String picture) throws Exception {
        Frames.show(activity, Frames.read("src/test/data/" + picture + ".png"));
        return MainActivityTest.shown(activity);
    }

    /**
     * A cyan frame must first give an empty label, the frame being rejected. The real picture must
     * then still get its label, so one rejection does not stop the mode.
     */
    private void goesOnAfterTheFilterRejectsAFrame(String mode, String picture, String label) throws Exception {
        Frames.chooseMode(activity, mode);
        assertEquals("", see("cyan"));
        assertEquals(label, see(picture));
    }

    @Test
    public void foodModeGoesOnAfterTheFilterRejectsAFrame() throws Exception {
        goesOnAfterTheFilterRejectsAFrame("Food", "banana", "banana");
    }

    @Test
    public void plantsModeGoesOnAfterTheFilterRejectsAFrame() throws Exception {
        goesOnAfterTheFilterRejectsAFrame("Plants", "daisy", "common daisy");
    }

    @Test
    public void animalsModeAsksCatnetThenDognet() throws Exception {
        Frames.chooseMode(activity, "Animals");
        assertEquals("tabby cat", see("cat"));
        assertEquals("golden retriever", see("golden_retriever"));
    }

    @Test
    public void navigationModeNamesOnlyNavigationLabels() throws Exception {
        Frames.chooseMode(activity, "Navigation");
        assertEquals("", see("cat"));
        // Only the label after the second street_sign frame is asserted.
        see("street_sign");
        assertEquals("street sign", see("street_sign"));
    }

    @Test
    public void subscribersGetTheSpecialistsLabelUnlessItIsUnsure() throws Exception {
        Subscription.getInstance().setSubscriptionStatus(true);
        try {
            Frames.chooseMode(activity, "Objects");
            assertEquals("common daisy", see("daisy"));
            // The potted plant goes to a second, freshly started activity, so no frame already
            // seen by the first activity can affect its label.
            MainActivity other = MainActivityTest.start();
            Frames.chooseMode(other, "Objects");
            Frames.show(other, Frames.read("src/test/data/potted_plant.png"));
            assertEquals("potted plant", MainActivityTest.shown(other));
        } finally {
            // Reset in finally so a failed assertion cannot leave later tests subscribed.
            Subscription.getInstance().setSubscriptionStatus(false);
        }
    }
}
