/*
 * Tests the Text mode against a local HTTP endpoint. Setup starts a server on a free port and
 * points the OCR address preference at it. Each test queues JSON bodies that the handler hands out
 * one per request, and it records every request body. read() picks Text mode, shows text.png and
 * returns the text displayed, so each queued body decides the outcome of one read.
 */
package com.dranerex.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dranerex.vision.modes.NoMode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class OCRModeTest {
    /**
     * Bodies to answer with, consumed first in, first out; the handler gives a 500 when it is
     * empty.
     */
    private final Queue<String> answers = new ArrayDeque<>();
    /**
     * Request bodies in arrival order, so a test can inspect the JSON the app sent.
     */
    private final Queue<String> requests = new ArrayDeque<>();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void startEndpoint() throws Exception {
        // A local endpoint answering each request with the next queued body; with none left, an error page
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                String answer = answers.poll();
                byte[] body = (answer == null ? "Server error" : answer).getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // With nothing queued the status is 500, which tests use to make a request fail.
                exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        activity = MainActivityTest.start();
        // commit() writes synchronously, so the address is in place before the first frame is
        // read.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_key_ocr_address",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/images:annotate").commit();
    }

    @After
    public void stopEndpoint() {
        server.stop(0);
    }

    private String read() throws Exception {
        // Text is chosen again on every call because a successful read leaves the activity in
        // NoMode, as the first test asserts.
        Frames.chooseMode(activity, "Text");
        Frames.show(activity, Frames.read("src/test/data/text.png"));
        return MainActivityTest.shown(activity);
    }

    @Test
    public void readsTheTextOnceThenLeavesTheMode() throws Exception {
        answers.add("{\"responses\": [{\"textAnnotations\": [{\"description\": \"Fresh milk\"}]}]}");
        assertEquals("Fresh milk", read());
        assertTrue(activity.mode instanceof NoMode);
        assertTrue(requests.peek().contains("\"type\": \"TEXT_DETECTION\""));
    }

    /**
     * The timeout bounds the seven reads in case a request hangs.
     */
    @Test(timeout = 20000)
    public void tellsWhenNoTextIsFoundOrTheRequestFails() throws Exception {
        answers.add("{\"responses\": [{\"textAnnotations\": []}]}");
        assertEquals("No text found.", read());
        answers.add("{\"responses\": [{\"textAnnotations\": [{\"description\": \"Fresh milk\"}]}]}");
        // A successful read between the empty cases; its text is not asserted.
        read();
        answers.add("{\"responses\": [{}]}");
        assertEquals("No text found.", read());
        answers.add("{\"responses\": []}");
        assertEquals("No text found.", read());
        // A JSON array where an object is expected counts as a failure, not as an empty result.
        answers.add("[]");
        assertEquals("Failed to read text.", read());
        // The queue is now empty, so the server answers 500 and the read fails again.
        assertEquals("Failed to read text.", read());
        // After two failures a well-formed empty answer still gives "No text found.", so a failure
        // does not stick.
        answers.add("{\"responses\": []}");
        assertEquals("No text found.", read());
    }
}
