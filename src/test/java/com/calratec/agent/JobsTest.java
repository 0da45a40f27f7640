/*
 * Each test runs one job end to end against the WebView client and the service-worker client that
 * MainActivity installed. Requests are built with Request and handed to those clients as the
 * WebView would. LocalServer answers for the app's host and the font hosts, and its answers and
 * received maps are cleared before each test, so they show what this test sent and got back. The
 * phone log and the saved flag are read through the client's own __chirag URLs, and keepSavedCopy
 * writes the page file that the offline paths read.
 */
package com.calratec.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.Headers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** One test a job of shared/JOBS.md. */
public class JobsTest extends AppTest {

    @Test
    public void start() throws Exception {
        // The server URL is the app's host with no trailing slash, and the error URL is the
        // bundled offline page that otherRequestsGoToCapacitor expects to contain "No internet".
        assertEquals("https://app.example", activity.getBridge().getServerUrl());
        assertEquals("https://localhost/offline.html", activity.getBridge().getErrorUrl());
        // the WebView's request for it is https://app.example/
        assertEquals("https://app.example", webView.getLastLoadedUrl());
        // Setting up the activity already registered a service-worker client through the shadow
        // controller, which keeps it in a static field that serviceWorker and RulesTest call
        // directly.
        assertNotNull(ShadowServiceWorkerController.client);
        // The start line reports the version and "saved none", because nothing has been written
        // under chirag-offline yet.
        assertTrue(log().contains("start 1.0.7 · saved none"));
    }

    @Test
    public void startPageLive() throws Exception {
        // The server declares ISO-8859-1, and the asserts below expect the client to split
        // Content-Type into MIME type and encoding. PAGE is plain ASCII, so its bytes are the same
        // in either charset.
        LocalServer.answer("/?live", "text/html; charset=ISO-8859-1", PAGE.getBytes(StandardCharsets.ISO_8859_1));
        CookieManager.getInstance().setCookie(ChiragWebViewClient.APP_URL, "session=s1");

        // Range and Accept-Encoding are added to check that they are dropped before the live
        // fetch, while X-Agent passes through.
        WebResourceResponse page = get(Request.page(ChiragWebViewClient.APP_URL + "?live")
                .header("X-Agent", "chirag").header("Range", "bytes=0-9").header("Accept-Encoding", "gzip"));

        assertEquals("text/html", page.getMimeType());
        assertEquals("ISO-8859-1", page.getEncoding());
        assertEquals(PAGE, text(page));
        // received is keyed by path plus query, exactly as the handler reads it from the request
        // URI.
        Headers sent = LocalServer.received.get("/?live");
        assertEquals("chirag", sent.getFirst("X-Agent"));
        // The WebView's cookies, set by the app; Capacitor's CookieHandler adds them once more.
        assertEquals("session=s1;session=s1", sent.getFirst("Cookie"));
        // If Range were passed on, the body could come back partial, and LocalServer gzips any
        // body whose request accepts gzip.
        assertNull(sent.getFirst("Range"));
        assertNull(sent.getFirst("Accept-Encoding"));
        // PAGE is 4500 letters plus 13 bytes of tags, 4513 bytes, which is above the 4000-byte
        // mark that RulesTest checks, so this live load also wrote the saved copy.
        assertEquals("yes", saved());
    }

    @Test
    public void startPageOffline() throws Exception {
        // Nothing answers on this port: as without network.
        Request offline = Request.page("https://app.example:444/");
        // With neither a server nor a saved copy, the client returns null and the WebView handles
        // the load itself.
        assertNull(get(offline));

        keepSavedCopy();
        WebResourceResponse page = get(offline);
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // The saved copy carries no-store, so the WebView may not cache it in place of a later
        // live answer.
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertEquals(PAGE, text(page));
    }

    @Test
    public void prefetch() throws Exception {
        // The prefetch starts by itself after startup, so the test polls the saved flag every 200
        // ms for up to 20 s instead of triggering it.
        LocalServer.answer("/", "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
        long end = System.currentTimeMillis() + 20_000;
        while (!"yes".equals(saved()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("yes", saved());
        // The prefetch sends the WebView's own user agent, so the server sees the same User-Agent
        // as a page load would send.
        assertEquals(view.getSettings().getUserAgentString(), LocalServer.received.get("/").getFirst("User-Agent"));
    }

    @Test
    public void serviceWorker() throws Exception {
        ServiceWorkerClient worker = ShadowServiceWorkerController.client;
        LocalServer.answer("/", "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
        // A non-main-frame GET of the app root that accepts text/html is what the worker's page
        // rule takes as the start page.
        Request start = Request.file(ChiragWebViewClient.APP_URL).header("Accept", "text/html");
        assertEquals(PAGE, text(worker.shouldInterceptRequest(start)));
        assertEquals("yes", saved());

        // Once answers are cleared the server replies 404, so index.html is served from the copy
        // saved just above, and the lowercase "accept" header is matched as well.
        LocalServer.answers.clear();
        Request index = Request.file(ChiragWebViewClient.APP_URL + "index.html").header("accept", "text/html");
        assertEquals(PAGE, text(worker.shouldInterceptRequest(index)));

        // A URL outside the page rule gets the worker's default answer, here the bundled offline
        // page.
        Request asset = Request.file("https://localhost/offline.html");
        assertTrue(text(worker.shouldInterceptRequest(asset)).contains("No internet"));
    }

    @Test
    public void failsafe() throws Exception {
        keepSavedCopy();
        // Error -2 on the main-frame app URL, with a copy on disk, makes the client load that copy
        // with the app URL as its base, so relative links resolve against the app's host.
        client.onReceivedError(view, Request.page(ChiragWebViewClient.APP_URL), error(-2, "net::ERR_NAME_NOT_RESOLVED"));

        ShadowWebView.LoadDataWithBaseURL shown = webView.getLastLoadDataWithBaseURL();
        assertEquals(ChiragWebViewClient.APP_URL, shown.baseUrl);
        assertEquals(PAGE, shown.data);
        // Finishing the app URL after the copy was shown clears history.
        client.onPageFinished(view, ChiragWebViewClient.APP_URL);
        assertTrue(webView.wasClearHistoryCalled());
    }

    @Test
    public void offlineCopiesOfSmallFiles() throws Exception {
        // A chirag- file at the app's root is fetched live and a copy is kept. After answers are
        // cleared the fetch gets 404, and the kept copy comes back with its type and a wildcard
        // CORS header.
        LocalServer.answer("/chirag-logo.svg", "image/svg+xml", "<svg/>".getBytes(StandardCharsets.UTF_8));
        Request logo = Request.file(ChiragWebViewClient.APP_URL + "chirag-logo.svg");
        assertEquals("<svg/>", text(get(logo)));

        LocalServer.answers.clear();
        WebResourceResponse kept = get(logo);
        assertEquals("image/svg+xml", kept.getMimeType());
        assertEquals("*", kept.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("<svg/>", text(kept));
        // A name that was never fetched has no copy, so its failed fetch gives null.
        assertNull(get(Request.file(ChiragWebViewClient.APP_URL + "chirag-other.svg")));

        // The WebView accepts gzip; the font file comes as plain bytes.
        LocalServer.answer("/css2?family=Inter", "text/css; charset=utf-8", "@font-face{}".getBytes(StandardCharsets.UTF_8));
        // LocalServer gzips this answer because of the header, yet the client must hand back the
        // uncompressed text.
        Request font = Request.file("https://fonts.googleapis.com/css2?family=Inter").header("Accept-Encoding", "gzip");
        assertEquals("@font-face{}", text(get(font)));
    }

    @Test
    public void phoneLog() throws Exception {
        // The client answers the log URL itself as text/plain. The saved flag turns from no to yes
        // as soon as the page file exists, with no fetch in between.
        WebResourceResponse log = get(Request.file("https://localhost/__chirag/log"));
        assertEquals("text/plain", log.getMimeType());
        assertTrue(text(log).contains("start 1.0.7"));
        assertEquals("no", saved());
        keepSavedCopy();
        assertEquals("yes", saved());
    }

    @Test
    public void backKey() {
        // Back asks the page through evaluateJavascript, and the test feeds the callback the JSON
        // string "root", which leads to the Exit dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit Chirag?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The finish runs only after the main looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherRequestsGoToCapacitor() throws Exception {
        // This is none of the page, log or small-file URLs, so the client passes it on and
        // Capacitor serves its bundled asset.
        assertTrue(text(get(Request.file("https://localhost/offline.html"))).contains("No internet"));
    }
}
