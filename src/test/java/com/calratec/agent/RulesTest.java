/*
 * Pins down the rules the JobsTest scenarios rest on: which live pages are kept, when the saved
 * copy replaces a live answer, and which requests the service-worker and small-file rules take. It
 * also covers the failsafe's repeat and loop limits, when history is cleared, the 60-line log and
 * each back-key answer. Like JobsTest, each test calls the installed client directly with Request
 * objects against LocalServer. The timing tests rely on server delays and wall-clock polling, so
 * they depend on real elapsed time.
 */
package com.calratec.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AppTest {

    private static final String APP_URL = ChiragWebViewClient.APP_URL;

    /**
     * Every text here is ASCII, so the byte count equals the character count.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void livePage() throws Exception {
        // The copy is written first so that each fallback below has something to return.
        keepSavedCopy();
        // A page under 4000 bytes is served but not kept.
        LocalServer.answer("/?short", "text/html", bytes("<html>short</html>"));
        // "<html>short</html>" is 18 bytes, under 4000, so it comes back live while the saved copy
        // stays PAGE.
        assertEquals("<html>short</html>", text(get(Request.page(APP_URL + "?short"))));

        // An answer other than 200 gives the saved copy.
        LocalServer.answers.put("/?same", new LocalServer.Answer(304, "text/html", new byte[0], 0));
        // The 304 sends no body, and the test expects the client to serve the copy rather than
        // pass that empty answer through.
        assertEquals(PAGE, text(get(Request.page(APP_URL + "?same").header("If-None-Match", "\"v1\""))));

        // Only GET is fetched again.
        get(new Request(APP_URL + "?post", "POST", true));
        // The POST did not reach the server, so the handler never recorded /?post.
        assertNull(LocalServer.received.get("/?post"));
    }

    @Test
    public void slowLivePageGivesSavedCopy() throws Exception {
        keepSavedCopy();
        // The live body would be PAGE plus "live", so getting back exactly PAGE proves the copy
        // was served.
        LocalServer.answers.put("/?slow", new LocalServer.Answer(200, "text/html", bytes(PAGE + "live"), 7000));
        long start = System.currentTimeMillis();
        assertEquals(PAGE, text(get(Request.page(APP_URL + "?slow"))));
        // The server waits 7000 ms, so this passes only if the client stops waiting for the live
        // page before then.
        assertTrue(System.currentTimeMillis() - start < 7000);
    }

    @Test
    public void prefetchSkipsFreshCopy() throws Exception {
        // With a fresh copy on disk, the startup prefetch logs that it skipped. The loop waits up
        // to 20 s for any prefetch line before checking.
        keepSavedCopy();
        long end = System.currentTimeMillis() + 20_000;
        while (!log().contains("prefetch") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(log().contains("prefetch: skipped"));
    }

    @Test
    public void serviceWorkerPageRule() throws Exception {
        keepSavedCopy(); // nothing live: a page request would get the saved copy
        ServiceWorkerClient worker = ShadowServiceWorkerController.client;
        // Each request misses one condition of the page rule: a path other than the root, a
        // non-HTML Accept, no Accept at all, a POST, or another host.
        Request[] others = {
                Request.file(APP_URL + "app.js").header("Accept", "text/html"),
                Request.file(APP_URL).header("Accept", "application/json"),
                Request.file(APP_URL),
                new Request(APP_URL, "POST", false).header("Accept", "text/html"),
                Request.file("https://other.example/").header("Accept", "text/html"),
        };
        for (Request other : others) {
            WebResourceResponse answer = worker.shouldInterceptRequest(other);
            // A null answer or any body other than PAGE passes, and the URL labels a failing case.
            assertTrue(other.getUrl().toString(), answer == null || !PAGE.equals(text(answer)));
        }
    }

    @Test
    public void smallFileRule() throws Exception {
        // kept lists chirag- root files, manifest.json and a URL on each font host, and notKept
        // holds chirag-Icon.png and app.js.
        String[] kept = {APP_URL + "chirag-icon-192.png", APP_URL + "manifest.json",
                "https://fonts.googleapis.com/css2?family=Inter", "https://fonts.gstatic.com/s/inter/a.woff2"};
        String[] notKept = {APP_URL + "chirag-Icon.png", APP_URL + "app.js"};
        for (String path : new String[] {"/chirag-icon-192.png", "/manifest.json", "/css2?family=Inter",
                "/s/inter/a.woff2", "/chirag-Icon.png", "/app.js"}) {
            // Every path gets the same CSS answer, so each live fetch succeeds and only the rule
            // decides whether a copy is kept.
            LocalServer.answer(path, "text/css; charset=utf-8", bytes("body{}"));
        }
        for (String url : kept) {
            // The wildcard CORS header marks an answer that went through the small-file rule.
            assertEquals(url, "*", get(Request.file(url)).getResponseHeaders().get("Access-Control-Allow-Origin"));
        }
        for (String url : notKept) {
            WebResourceResponse answer = get(Request.file(url));
            // A null answer, missing headers or a missing CORS header all count as not taken by
            // the rule.
            assertTrue(url, answer == null || answer.getResponseHeaders() == null
                    || answer.getResponseHeaders().get("Access-Control-Allow-Origin") == null);
        }

        // The kept copy gives its type and charset back when the fetch fails.
        LocalServer.answers.clear();
        // kept[2] is the fonts CSS URL. With the server now answering 404, its copy returns
        // "text/css; charset=utf-8" split into type and encoding.
        WebResourceResponse copy = get(Request.file(kept[2]));
        assertEquals("text/css", copy.getMimeType());
        assertEquals("utf-8", copy.getEncoding());
        assertEquals("body{}", text(copy));
    }

    @Test
    public void failsafeRepeatAndLoopGuard() throws Exception {
        Request start = Request.page(APP_URL);
        // A 503 to feed onReceivedHttpError. Its data stream is null because the body is never
        // read.
        WebResourceResponse unavailable = new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null);
        String errorPage = activity.getBridge().getErrorUrl();

        // Nothing saved: Capacitor's error page stays.
        client.onReceivedError(view, start, error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        // Without a copy, the client leaves the WebView on Capacitor's error URL and loads no
        // data.
        assertEquals(errorPage, webView.getLastLoadedUrl());
        client.onPageFinished(view, errorPage);
        assertNull(webView.getLastLoadDataWithBaseURL());

        // Other frames and hosts are not replaced.
        keepSavedCopy();
        // Neither a subresource error nor an HTTP error from another host replaces the page, even
        // with a copy on disk.
        client.onReceivedError(view, Request.file(APP_URL + "app.js"), error(-2, "net::ERR_FAILED"));
        client.onReceivedHttpError(view, Request.page("https://other.example/"), unavailable);
        assertNull(webView.getLastLoadDataWithBaseURL());

        // An HTTP error on the main-frame app URL qualifies, so the copy is shown, and that counts
        // as the first show.
        client.onReceivedHttpError(view, start, unavailable);
        ShadowWebView.LoadDataWithBaseURL shown = webView.getLastLoadDataWithBaseURL();
        assertEquals(PAGE, shown.data);
        // The same failure reported again within 1.5 s.
        client.onReceivedError(view, start, error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        // The shadow keeps the last call's object, so assertSame shows that no new load happened.
        assertSame(shown, webView.getLastLoadDataWithBaseURL());
        // Shows two to five over the error page, then the sixth within 30 s is refused.
        for (int i = 2; i <= 5; i++) {
            // Each time the error page finishes, the copy is shown again, and assertNotSame proves
            // a fresh load in every round.
            client.onPageFinished(view, errorPage);
            assertNotSame(shown, webView.getLastLoadDataWithBaseURL());
            shown = webView.getLastLoadDataWithBaseURL();
        }
        // This would be the sixth show, so it is refused and the last load object is unchanged.
        client.onPageFinished(view, errorPage);
        assertSame(shown, webView.getLastLoadDataWithBaseURL());
    }

    @Test
    public void historyClearedAfterAppPageFinishes() throws Exception {
        // No copy has been shown, so finishing even the app URL leaves history alone.
        client.onPageFinished(view, APP_URL);
        assertFalse(webView.wasClearHistoryCalled()); // no saved page was shown

        keepSavedCopy();
        // Finishing the error page or another host does not clear history, even with a copy on
        // disk. Here only a page under the app URL does.
        client.onPageFinished(view, activity.getBridge().getErrorUrl());
        client.onPageFinished(view, "https://other.example/");
        assertFalse(webView.wasClearHistoryCalled());
        client.onPageFinished(view, APP_URL + "home");
        assertTrue(webView.wasClearHistoryCalled());
    }

    @Test
    public void logKeepsLast60Lines() throws Exception {
        for (int i = 0; i < 70; i++) {
            // Each call appends one "page start" line. Seventy calls push out the startup lines
            // and p0 to p9, since 70 minus 60 leaves p10 as the oldest line kept.
            client.onPageStarted(view, APP_URL + "p" + i, null);
        }
        String[] lines = log().split("\n");
        assertEquals(60, lines.length);
        assertTrue(lines[0].endsWith("page start " + APP_URL + "p10"));
        assertTrue(lines[59].endsWith("page start " + APP_URL + "p69"));
    }

    /**
     * One back press: the dispatcher starts a JavaScript query, the test supplies its JSON result,
     * and the looper runs whatever the callback posted.
     */
    private void back(String answer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAnswers() {
        // History exists for the first three answers, so only the page's answer decides between
        // goBack and the dialog.
        webView.setCanGoBack(true);
        // "handled" means the page dealt with it, so there is neither a goBack nor a dialog.
        back("\"handled\"");
        assertEquals(0, webView.getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        // "none" with history goes back once.
        back("\"none\"");
        assertEquals(1, webView.getGoBackInvocations());

        // "root" offers Exit even with history; Cancel keeps the app open.
        back("\"root\"");
        assertEquals(1, webView.getGoBackInvocations());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The negative button closes the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Any other answer without history asks too.
        webView.setCanGoBack(false);
        // "null" is the JSON result evaluateJavascript gives when the script yields nothing. With
        // no history it opens a new dialog.
        back("null");
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }
}
