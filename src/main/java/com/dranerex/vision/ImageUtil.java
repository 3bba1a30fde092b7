/*
 * Converts a camera YUV_420_888 frame to JPEG bytes. Each pixel is rebuilt as opaque ARGB from its
 * own luma and the chroma its 2x2 block shares, and the result is compressed through a Bitmap at
 * quality 90.
 */
package com.dranerex.vision;

import android.graphics.Bitmap;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageUtil {
    /**
     * JPEG bytes of a YUV_420_888 frame, with any row and pixel strides; U and V share U's strides.
     */
    public static byte[] imageToByteArray(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();

        // One int per pixel, stored row by row at row * width + column, as createBitmap expects.
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // Full range BT.601, as camera frames are
                float luma = y.get(row * yRowStride + column * yPixelStride) & 0xFF;
                // Chroma is sampled once per 2x2 block, so row and column are halved. For example,
                // row 5 and column 7 with a U row stride of 648 and a pixel stride of 2 give 2 *
                // 648 + 3 * 2 = 1302.
                int chroma = (row / 2) * uRowStride + (column / 2) * uPixelStride;
                float cb = (u.get(chroma) & 0xFF) - 128f;
                float cr = (v.get(chroma) & 0xFF) - 128f;
                // Alpha is forced opaque, and each channel is clamped to one byte before it is
                // shifted into place.
                pixels[row * width + column] = 0xFF000000
                        | clamp(luma + 1.402f * cr) << 16
                        | clamp(luma - 0.344136f * cb - 0.714136f * cr) << 8
                        | clamp(luma + 1.772f * cb);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Rounds first, then clamps. For example, 270.4 becomes 255 and -3.6 rounds to -4, then
     * becomes 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
