/*
 * Reads text from a frame through a text-detection web service: prepareFrame encodes the image as
 * base64 inside a JSON body and posts it asynchronously, and processFrame blocks until the reply
 * has set result, then returns it. A one-permit semaphore links the two: prepareFrame takes it
 * before sending and the response callbacks give it back, so prepareFrame must come before
 * processFrame and each request must end in exactly one release.
 */
package com.dranerex.vision.modes;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dranerex.vision.ImageUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCRMode extends BaseMode {
    /**
     * One permit, held from the moment a request is sent until its callback finishes.
     */
    private Semaphore lock = new Semaphore(1);

    /**
     * Text returned for the latest frame; kept from the previous request if a reply cannot be
     * parsed.
     */
    private String result = "No text found.";

    public Bitmap preview;

    private Context context = null;

    public OCRMode(Context context) {
        // Keeps the application context, used for preferences and the HTTP client.
        this.context = context.getApplicationContext();
    }

    @Override
    public void prepareFrame(Image image) {
        String encodedImage = Base64.encodeToString(ImageUtil.imageToByteArray(image), Base64.DEFAULT);

        // Held until the request completes so processFrame waits for the answer
        try {
            // If an earlier request is still pending this waits for it, so at most one request is
            // in flight.
            this.lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String key = "YOUR_API_KEY";
        // The address is a setting, so that a stand-in server on this machine can answer
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_ocr_address",
                "https://vision.googleapis.com/v1/images:annotate") + "?key=" + key;

        // Body asks for TEXT_DETECTION on one image, with the base64 string placed directly inside
        // the JSON text.
        StringEntity entity = new StringEntity("{\"requests\": [ { \"image\" : { \"content\": \"" + encodedImage + "\"}, \"features\": [ {\"type\": \"TEXT_DETECTION\"}] }]}", "UTF-8");
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        AsyncHttpClient client = new AsyncHttpClient();

        // Make the POST Request!
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray responses = response.getJSONArray("responses");
                    if (responses.length() > 0) {
                        // A frame with no text gets an answer without textAnnotations
                        JSONArray annotations = responses.getJSONObject(0).optJSONArray("textAnnotations");
                        if (annotations != null && annotations.length() > 0) {
                            // The first annotation's description holds the whole detected text.
                            OCRMode.this.result = annotations.getJSONObject(0).getString("description");
                            if (OCRMode.this.result == null) {
                                OCRMode.this.result = "No text found.";
                            }
                        } else {
                            OCRMode.this.result = "No text found.";
                        }
                    } else {
                        OCRMode.this.result = "No text found.";
                    }
                } catch (JSONException e) {
                    // A malformed reply leaves result as it was, yet the permit is still released
                    // below.
                    e.printStackTrace();
                }

                // Releasing here lets the waiting processFrame go on.
                OCRMode.this.lock.release();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                OCRMode.this.result = "Failed to read text.";
                OCRMode.this.lock.release();
            }

            // A body that is not a JSON object comes to one of these instead, and fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                onFailure(statusCode, headers, t, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray response) {
                onFailure(statusCode, headers, t, (JSONObject) null);
            }

            // A top-level JSON array is not a usable reply, so it is handled as a failure with no
            // cause.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                onFailure(statusCode, headers, null, (JSONObject) null);
            }
        });
    }

    /**
     * Not sticky, unlike BaseMode's default.
     */
    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    public ModeResult processFrame() {
        // Acquire then release just waits for the pending request and leaves the permit free for
        // the next prepareFrame.
        try {
            this.lock.acquire();
            this.lock.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return new ModeResult.Results(Arrays.asList(result));
    }

    @Override
    public boolean canProcessFrameRightNow() {
        return true;
    }
}
