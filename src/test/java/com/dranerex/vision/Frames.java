/*
 * Turns test pictures into in-memory YUV_420_888 Images and drives MainActivity's frame path with
 * them, as the camera would. read crops a picture to even size and converts it. yuv fills a luma
 * buffer and a chroma buffer with a padded row stride, laid out either as interleaved V/U with a
 * pixel stride of 2 or as planar V followed by U. chooseMode and show then act like a tap and a
 * camera callback, waiting on the camera thread, the worker and the main looper in turn, so the
 * result has been spoken before show returns.
 */
package com.dranerex.vision;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.robolectric.shadows.ShadowTextToSpeech;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * The camera's part for tests and the start: pictures become YUV_420_888 frames (padded rows, V
 * and U interleaved) handed to MainActivity's frame method on the camera's thread.
 */
class Frames {
    static Image read(String path) throws Exception {
        BufferedImage picture = ImageIO.read(new File(path));
        // Masking with ~1 rounds both sides down to even, so every 2x2 chroma block is complete.
        // For example, 101x75 becomes 100x74.
        int width = picture.getWidth() & ~1, height = picture.getHeight() & ~1;
        return yuv(picture.getRGB(0, 0, width, height, null, 0, width), width, height);
    }

    static Image yuv(int[] rgb, int width, int height) {
        // The default adds 8 bytes of padding per row and interleaves chroma, so callers get a row
        // stride wider than the width.
        return yuv(rgb, width, height, width + 8, true);
    }

    /**
     * Interleaved: V and U share one buffer, pixel stride 2, as most cameras give; else planar.
     */
    static Image yuv(int[] rgb, final int width, final int height, int rowStride, boolean interleaved) {
        // Both buffers hold rowStride * height bytes. Chroma needs only half of that, which leaves
        // the second half free for planar U.
        ByteBuffer y = ByteBuffer.allocateDirect(rowStride * height);
        ByteBuffer vu = ByteBuffer.allocateDirect(rowStride * height);
        for (int row = 0; row < height; row++)
            for (int column = 0; column < width; column++) {
                int p = rgb[row * width + column], r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
                // The luma weights match the inverse that ImageUtil applies.
                y.put(row * rowStride + column, clamp(0.299 * r + 0.587 * g + 0.114 * b));
                // One chroma sample per 2x2 block, taken from its top-left pixel.
                if (row % 2 == 0 && column % 2 == 0) {
                    // For row 4, column 6 and a row stride of 72: interleaved gives V at 150 and U
                    // at 151, while planar gives V at 147 and U at 147 + 72 * height / 2.
                    int v = interleaved ? row / 2 * rowStride + column : row / 2 * rowStride + column / 2;
                    int u = interleaved ? v + 1 : v + rowStride * height / 2;
                    vu.put(v, clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128));
                    vu.put(u, clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128));
                }
            }
        int pixelStride = interleaved ? 2 : 1;
        // The U plane is a view starting at offset 1, or at the half-way point. duplicate leaves
        // vu's own position at 0 for the V plane.
        ByteBuffer u = slice(vu, interleaved ? 1 : rowStride * height / 2);
        final Image.Plane[] planes = {plane(y, rowStride, 1), plane(u, rowStride, pixelStride), plane(vu, rowStride, pixelStride)};
        // close does nothing, so one frame can be handed over more than once.
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }

    /**
     * The cast keeps the low 8 bits, so 200 is stored as -56. Readers mask with 0xFF to get 200
     * back.
     */
    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static ByteBuffer slice(ByteBuffer buffer, int from) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(from);
        return copy.slice();
    }

    private static Image.Plane plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * Checks the mode control's button with this label, as a user taps it.
     */
    static void chooseMode(MainActivity activity, String label) {
        // performClick fires the group's listener, so chooseMode runs as it would for a real tap.
        // Every button whose text matches is clicked.
        RadioGroup modes = activity.findViewById(R.id.modes);
        for (int i = 0; i < modes.getChildCount(); i++) {
            RadioButton button = (RadioButton) modes.getChildAt(i);
            if (button.getText().toString().equals(label))
                button.performClick();
        }
    }

    /**
     * Waits out the mode's frame limit, hands the frame over and runs the threads until it is done;
     * returns what was newly spoken, or null.
     */
    static String show(final MainActivity activity, final Image image) throws Exception {
        // Sleeps past onFrame's throttle so the frame is not dropped. For example, a limit of 2
        // waits 510 ms.
        Thread.sleep(1000 / activity.mode.frameLimit() + 10);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The count taken before the frame, so only speech it caused is returned.
        int spokenBefore = tts == null ? 0 : shadowOf(tts).getSpokenTextList().size();
        final CountDownLatch done = new CountDownLatch(1);
        // Posted to the camera thread, where the image reader's callback would run.
        new Handler(activity.cameraThread.getLooper()).post(new Runnable() {
            public void run() {
                activity.onFrame(image);
                done.countDown();
            }
        });
        done.await();
        // The empty task queues behind the frame's task on the one worker thread, so get returns
        // only after that task has finished.
        activity.worker.submit(new Runnable() { public void run() { } }).get();
        // Runs the runOnUiThread task that calls showResult and speaks.
        shadowOf(Looper.getMainLooper()).idle();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> spoken = tts == null ? null : shadowOf(tts).getSpokenTextList();
        // Null when nothing was spoken after spokenBefore was taken.
        return spoken == null || spoken.size() == spokenBefore ? null : spoken.get(spoken.size() - 1);
    }
}
