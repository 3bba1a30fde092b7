/*
 * Wraps one native engine handle and its category labels, and turns a camera frame into scored
 * labels. A caller claims the model with tryAndGrab, passes a YUV frame to native code with
 * loadImage, and then calls recognize, which runs the engine and clears the claim on both of its
 * return paths. Native score i is paired with category i, so the two lists must have the same
 * length.
 */
package com.dranerex.vision;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

public class Model {
    private static final String TAG = Model.class.getSimpleName();

    static {
        System.loadLibrary("native-lib");
    }

    private ByteBuffer enginePtr;
    private List<String> categories;
    private int imageSize;

    /**
     * volatile so that when recognize clears the flag on one thread, a later tryAndGrab on another
     * thread sees it.
     */
    private volatile boolean running;

    public boolean imageLoaded;
    public Bitmap lastPreview;

    public Model(ByteBuffer enginePtr, List<String> categories, int imageSize) {
        assert enginePtr != null;
        assert (imageSize > 0);
        this.enginePtr = enginePtr;
        this.categories = categories;
        this.imageSize = imageSize;
        this.running = false;
        this.imageLoaded = false;
    }

    /**
     * Lets one caller claim the model at a time. Synchronized so two callers cannot both see
     * running as false. running is cleared when recognize ends.
     */
    public synchronized boolean tryAndGrab() {
        boolean accepted = false;
        if (!running) {
            accepted = true;
            running = true;
        }
        return accepted;
    }

    public void loadImage(Image image) {
        Image.Plane[] planes = image.getPlanes();
        Image.Plane Y = planes[0];
        Image.Plane U = planes[1];
        Image.Plane V = planes[2];

        prepareImage(image.getWidth(), image.getHeight(), Y.getBuffer(), U.getBuffer(), V.getBuffer(),
                Y.getRowStride(), Y.getPixelStride(), U.getRowStride(),  U.getPixelStride());

        // Nothing in this class sets the flag back to false once an image has been loaded.
        imageLoaded = true;
    }

    public ResultSet recognize() {
        if(!imageLoaded)
            throw new IllegalStateException("Image not loaded");

        Bitmap preview = null;
        float[] results = processImage(enginePtr, preview);
        lastPreview = preview;

        // On a mismatch the claim is released before returning null, so the next tryAndGrab can
        // succeed.
        if (results.length != categories.size()) {
            Log.e(TAG, String.format("Model returned %1$d results, categories list has %2$d, they need to match",
                    results.length, categories.size()));
            running = false;
            return null;
        }

        Result[] res = new Result[results.length];

        // Each Result keeps its position in categories as its index, and AverageResultSet uses
        // that index to line sets up after they are sorted.
        for (int i = 0; i < results.length; i++)
            res[i] = new Result(categories.get(i), i, results[i]);

        running = false;

        return new ResultSet(res);
    }

    private native void prepareImage(int width, int height, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                                             int yRowStride, int yPixelStride, int uRowStride,  int uPixelStride);

    private native float[] processImage(ByteBuffer enginePtr, Bitmap preview);
}
