package com.calratec.agent;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * WebViewClient that keeps the last working copy of the app's start page and
 * opens it when the live page cannot be fetched, instead of Android's
 * "No internet" page.
 *
 * The main document of the app host is fetched here directly; a large enough
 * answer is saved on the phone. When the live fetch fails or is too slow, the
 * saved copy is returned. When nothing is saved, the normal handling goes on.
 *
 * A short log is kept on the phone: "/__chirag/log" on localhost returns its
 * last 60 lines, "/__chirag/saved" tells whether a saved copy exists.
 */
public class ChiragWebViewClient extends BridgeWebViewClient {

    static final String VERSION = "1.0.7";
    static final String APP_HOST = "app.example";
    static final String APP_URL = "https://app.example/";

    /**
     * MIN_PAGE_BYTES is the one threshold for both keeping a fetched page and counting the file on
     * disk as a saved copy. A shorter file is treated as if nothing were saved.
     */
    private static final long WAIT_MS = 6000; // after this delay the saved page is used instead
    private static final int MIN_PAGE_BYTES = 4000;
    private static final int LOG_LINES = 60;

    private final Bridge bridge;
    private final File dir;
    private final File page;
    private final File log;

    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Oldest show is at index 0 and the newest at the end. All slots start at 0, so the first five
     * shows always pass the loop guard.
     */
    private final long[] shownTimes = new long[5]; // times the saved page was last shown (loop guard)
    /**
     * Set by showSaved before it loads the saved page, and read and cleared in onPageFinished.
     */
    private volatile boolean clearHistoryOnFinish = false;

    public ChiragWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        dir = new File(bridge.getContext().getFilesDir(), "chirag-offline");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        page = new File(dir, "page.html");
        log = new File(dir, "log.txt");
        log("start " + VERSION + " · saved " + savedInfo());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Only GET requests are fetched again here, because a WebResourceRequest does not carry a
        // request body that could be replayed.
        if (url == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return super.shouldInterceptRequest(view, request);
        }

        // The two localhost paths are answered from the phone and never reach the network.
        if ("localhost".equalsIgnoreCase(url.getHost()) && "/__chirag/log".equals(url.getPath())) {
            return logResponse();
        }
        if ("localhost".equalsIgnoreCase(url.getHost()) && "/__chirag/saved".equals(url.getPath())) {
            return text(hasSaved() ? "yes" : "no");
        }

        // Only the top-level document of the app host takes this path. Frames and other hosts
        // continue below.
        if (request.isForMainFrame() && APP_HOST.equalsIgnoreCase(url.getHost())) {
            return appPage(request);
        }

        // small files with a local copy for offline use
        if (keepCopy(url)) {
            return throughCopy(request);
        }

        return super.shouldInterceptRequest(view, request);
    }

    /** Standard behaviour of Capacitor for local app pages and proxy paths. */
    private WebResourceResponse capacitor(WebResourceRequest request) {
        return bridge.getLocalServer().shouldInterceptRequest(request);
    }

    /** The request for the start page: the live copy if in time, otherwise the saved copy. */
    private WebResourceResponse appPage(final WebResourceRequest request) {
        // The fetch runs on the pool so the wait below can be bounded. This method itself is
        // called off the UI thread.
        final Future<WebResourceResponse> fetched = pool.submit(new Callable<WebResourceResponse>() {
            @Override
            public WebResourceResponse call() {
                return fetchLive(request, "page");
            }
        });
        try {
            // Wait only a limited time when a saved copy can stand in; otherwise wait for the fetch.
            WebResourceResponse live = hasSaved()
                    ? fetched.get(WAIT_MS, TimeUnit.MILLISECONDS)
                    : fetched.get();
            // fetchLive gives null for any non-200 answer or exception.
            if (live != null) {
                return live;
            }
            WebResourceResponse saved = saved();
            log("page: no live page → " + (saved != null ? "saved " + savedInfo() : "nothing saved"));
            // A null here lets the WebView load the page itself. If that fails too,
            // onReceivedError or onPageFinished may still show the saved copy.
            return saved;
        } catch (TimeoutException tooSlow) {
            // The fetch goes on in the background and keeps its copy for next time.
            log("page: slow → saved " + savedInfo());
            return saved();
        } catch (Exception e) {
            log("page: " + e);
            return saved();
        }
    }

    /** Fetches the page live with the WebView's headers and cookies, and keeps a copy when it is large enough. */
    private WebResourceResponse fetchLive(WebResourceRequest request, String tag) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    String name = h.getKey();
                    // we want the whole page, not compressed
                    if (name != null
                            && !name.equalsIgnoreCase("Accept-Encoding")
                            && !name.equalsIgnoreCase("Range")) {
                        conn.setRequestProperty(name, h.getValue());
                    }
                }
            }
            // The WebView's cookies must go on this fetch too.
            String cookie = CookieManager.getInstance().getCookie(request.getUrl().toString());
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }

            // Anything but 200 counts as no live page. This includes a 304 answer to validators
            // forwarded from the WebView.
            int code = conn.getResponseCode();
            if (code != 200) {
                log(tag + ": live page http " + code);
                return null;
            }
            byte[] body = readAll(conn.getInputStream());

            // Save only a page that looks full (so as not to replace the real thing with a short
            // error page).
            if (body.length >= MIN_PAGE_BYTES) {
                boolean saved;
                try {
                    saved = write(page, body);
                } catch (IOException e) {
                    saved = false;
                }
                log(tag + ": live " + (body.length / 1024) + "k " + (saved ? "kept" : "NOT KEPT (write failed)"));
            } else {
                log(tag + ": live page too small (" + body.length + " bytes), not kept");
            }

            String contentType = conn.getContentType();
            String encoding = "UTF-8";
            // Everything after "charset=" is taken. For example, "text/html; charset=utf-8" gives
            // "utf-8".
            if (contentType != null && contentType.toLowerCase().contains("charset=")) {
                encoding = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim();
            }
            Map<String, String> respHeaders = new HashMap<>();
            respHeaders.put("Cache-Control", "no-cache");
            // The MIME type is always text/html, whatever the server sent.
            return new WebResourceResponse("text/html", encoding, 200, "OK", respHeaders, new ByteArrayInputStream(body));
        } catch (Exception e) {
            log(tag + ": no live page (" + e.getClass().getSimpleName() + ")");
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean hasSaved() {
        // A missing file has length 0, so it counts as not saved.
        return page.length() >= MIN_PAGE_BYTES;
    }

    private String savedInfo() {
        if (!page.exists()) {
            return "none";
        }
        return (page.length() / 1024) + "k, " + stamp(page.lastModified());
    }

    private WebResourceResponse saved() {
        if (!hasSaved()) {
            return null;
        }
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            // The saved bytes are always declared UTF-8, whatever charset the live page had.
            return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                    new FileInputStream(page));
        } catch (IOException e) {
            log("saved page unreadable " + e);
            return null;
        }
    }

    // ── the saved copy is kept fresh ─────────────────────────────────────────

    /**
     * Fetches the start page once in the background and keeps it, so a complete
     * page is ready when the connection drops.
     * It starts after a while so as not to compete with the first page load.
     */
    public void prefetch(String userAgent) {
        pool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 8 s before fetching.
                    Thread.sleep(8000);
                    // The saved copy is fresh enough; skip the fetch.
                    if (hasSaved() && System.currentTimeMillis() - page.lastModified() < 2 * 60 * 1000) {
                        log("prefetch: skipped, kept " + savedInfo());
                        return;
                    }
                    final Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    if (userAgent != null) {
                        headers.put("User-Agent", userAgent);
                    }
                    WebResourceRequest req = new WebResourceRequest() {
                        @Override public Uri getUrl() { return Uri.parse(APP_URL); }
                        @Override public boolean isForMainFrame() { return true; }
                        @Override public boolean isRedirect() { return false; }
                        @Override public boolean hasGesture() { return false; }
                        @Override public String getMethod() { return "GET"; }
                        @Override public Map<String, String> getRequestHeaders() { return headers; }
                    };
                    WebResourceResponse r = fetchLive(req, "prefetch");
                    if (r != null && r.getData() != null) {
                        r.getData().close(); // the side effect (saving) is needed, not the object
                    }
                } catch (Throwable t) {
                    log("prefetch: " + t);
                }
            }
        });
    }

    // ── the service worker loads the page too ───────────────────────────────

    /**
     * Page requests made by the app's service worker get the same handling:
     * the live page, otherwise the saved copy. Other service-worker requests
     * go to Capacitor.
     */
    public void useForServiceWorkers() {
        try {
            // The catch keeps any failure to install the client from reaching load(). Only the log
            // records it.
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    Uri u = request.getUrl();
                    if (u == null || !APP_HOST.equalsIgnoreCase(u.getHost())
                            || !"GET".equalsIgnoreCase(request.getMethod())
                            || !isPage(request)) {
                        // Anything that is not a start-page GET to the app host gets Capacitor's
                        // normal local handling.
                        return capacitor(request);
                    }
                    WebResourceResponse good = fetchLive(request, "sw");
                    return good != null ? good : saved();
                }
            });
        } catch (Throwable t) {
            log("sw client: " + t);
        }
    }

    /**
     * True only for "/" or "/index.html" (a missing path counts as "/") with an Accept header
     * naming text/html. The header name is matched case-insensitively.
     */
    private static boolean isPage(WebResourceRequest request) {
        String path = request.getUrl().getPath() == null ? "/" : request.getUrl().getPath();
        if (!path.equals("/") && !path.equals("/index.html")) {
            return false;
        }
        Map<String, String> headers = request.getRequestHeaders();
        if (headers == null) {
            return false;
        }
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if ("Accept".equalsIgnoreCase(h.getKey()) && h.getValue() != null
                    && h.getValue().contains("text/html")) {
                return true;
            }
        }
        return false;
    }

    // ── when the WebView still reports a failure (failsafe) ──────────────────

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only failures of the app's top-level page are replaced. All others get the normal
        // handling.
        if (isAppMainFrame(request)) {
            log("load failed: error " + (error == null ? "?" : error.getErrorCode() + " " + error.getDescription()));
            if (hasSaved()) {
                showSaved(view, false);
                return;
            }
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (isAppMainFrame(request)) {
            log("load failed: http " + (errorResponse == null ? "?" : errorResponse.getStatusCode()));
            if (hasSaved()) {
                showSaved(view, false);
                return;
            }
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        log("page start " + shortUrl(url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        log("page done " + shortUrl(url));
        String errorUrl = bridge.getErrorUrl();
        // Capacitor's error page has finished loading, meaning no earlier hook could serve a copy.
        if (errorUrl != null && url != null && url.startsWith(errorUrl)) {
            // the error page is showing: replace it with the saved copy
            log("\"No internet\" shown");
            showSaved(view, true);
            return;
        }
        // The flag stays set until some page under APP_URL finishes, so the history may also be
        // cleared on a later live load.
        if (clearHistoryOnFinish && url != null && url.startsWith(APP_URL)) {
            clearHistoryOnFinish = false;
            // drop the earlier entries so Back does not return to the error page
            view.clearHistory();
        }
    }

    private static boolean isAppMainFrame(WebResourceRequest request) {
        return request != null && request.isForMainFrame()
                && request.getUrl() != null && APP_HOST.equalsIgnoreCase(request.getUrl().getHost());
    }

    /** Opens the saved page in the WebView, guarded against repeated reports and loops. */
    private synchronized boolean showSaved(WebView view, boolean fromError) {
        long now = System.currentTimeMillis();
        if (!hasSaved()) {
            log("nothing saved: \"No internet\"");
            return false;
        }
        // the same failure reported again right after showing the page — already handled
        if (!fromError && now - shownTimes[shownTimes.length - 1] < 1500) {
            log("repeat report ignored");
            return true;
        }
        // shown too often in a short time — stop, to avoid a loop
        if (now - shownTimes[0] < 30_000) {
            log("loop guard: not shown again");
            return false;
        }
        // Shift left, dropping the oldest time, then record this one last.
        System.arraycopy(shownTimes, 1, shownTimes, 0, shownTimes.length - 1);
        shownTimes[shownTimes.length - 1] = now;

        // Set before loading, so the onPageFinished of the saved page already sees it.
        clearHistoryOnFinish = true;
        try {
            String html;
            try (InputStream in = new FileInputStream(page)) {
                html = new String(readAll(in), StandardCharsets.UTF_8);
            }
            // APP_URL as base and history URL makes relative links and the origin resolve to the
            // app host, not to a data URL.
            view.loadDataWithBaseURL(APP_URL, html, "text/html", "UTF-8", APP_URL);
            log("opened saved page " + savedInfo());
            return true;
        } catch (Exception e) {
            log("open saved failed " + e);
            return false;
        }
    }

    // ── log on the phone ─────────────────────────────────────────────────

    private synchronized void log(String message) {
        try {
            List<String> lines = new ArrayList<>();
            if (log.exists()) {
                try (InputStream in = new FileInputStream(log)) {
                    String all = new String(readAll(in), StandardCharsets.UTF_8);
                    lines.addAll(Arrays.asList(all.split("\n")));
                }
            }
            lines.add(stamp(System.currentTimeMillis()) + " " + message);
            while (lines.size() > LOG_LINES) {
                lines.remove(0);
            }
            write(log, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Logging must never cause a failure.
        }
    }

    private static String shortUrl(String url) {
        if (url == null) {
            return "?";
        }
        if (url.startsWith("data:")) {
            return "data"; // the page data itself would only fill the log
        }
        int q = url.indexOf('?');
        return q > 0 ? url.substring(0, q) : url;
    }

    private static WebResourceResponse text(String body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", headers,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private WebResourceResponse logResponse() {
        byte[] data;
        try {
            data = log.exists() ? readAll(new FileInputStream(log)) : new byte[0];
        } catch (IOException e) {
            data = new byte[0];
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", headers,
                new ByteArrayInputStream(data));
    }

    private static String stamp(long millis) {
        // A new formatter on every call, since SimpleDateFormat is not thread-safe. The fixed zone
        // keeps log times independent of the phone's zone setting.
        SimpleDateFormat f = new SimpleDateFormat("d MMM HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
        return f.format(new Date(millis));
    }

    // ── offline copies of small files ────────────────────────────────────

    /** Is this a small app or font file of which an offline copy is kept. */
    private static boolean keepCopy(Uri url) {
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase();
        String path = url.getPath() == null ? "" : url.getPath();
        if (host.equals(APP_HOST)) {
            // Lowercase only. For example, "/chirag-icon-192.png" matches and "/chirag-Icon.png"
            // does not. Any path on the two font hosts counts.
            return path.matches("/chirag-[a-z0-9-]+\\.(svg|png)") || path.equals("/manifest.json");
        }
        return host.equals("fonts.googleapis.com") || host.equals("fonts.gstatic.com");
    }

    /** Fetch from the internet and save on the phone, or if that fails, answer from the saved copy. */
    private WebResourceResponse throughCopy(WebResourceRequest request) {
        String url = request.getUrl().toString();
        File body = new File(dir, "f-" + sha1(url));
        File type = new File(dir, "f-" + sha1(url) + ".type");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // Every header is forwarded here, including Range, but not Accept-Encoding:
                    // the bytes are kept and served without an encoding header.
                    if (!"Accept-Encoding".equalsIgnoreCase(h.getKey())) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
            }
            if (conn.getResponseCode() == 200) {
                byte[] bytes = readAll(conn.getInputStream());
                String contentType = conn.getContentType() == null ? "application/octet-stream" : conn.getContentType();
                // The body is written before its type, and a copy is used only when both files
                // exist. The answer is served from memory even when writing fails.
                try {
                    write(body, bytes);
                    write(type, contentType.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
                return response(contentType, bytes);
            }
        } catch (Exception ignored) {
            // fall back to the saved copy
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        try {
            if (body.exists() && type.exists()) {
                String contentType = new String(readAll(new FileInputStream(type)), StandardCharsets.UTF_8);
                return response(contentType, readAll(new FileInputStream(body)));
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private static WebResourceResponse response(String contentType, byte[] bytes) {
        String mime = contentType;
        String encoding = null;
        // For example, "text/css; charset=utf-8" gives "text/css" and "utf-8". Without ';' the
        // whole value is the MIME type and the encoding stays null.
        int semi = contentType.indexOf(';');
        if (semi >= 0) {
            mime = contentType.substring(0, semi).trim();
            int c = contentType.toLowerCase().indexOf("charset=");
            if (c >= 0) {
                encoding = contentType.substring(c + 8).trim();
            }
        }
        Map<String, String> headers = new HashMap<>();
        // The wildcard lets pages read the fonts across origins.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-cache");
        return new WebResourceResponse(mime, encoding, 200, "OK", headers, new ByteArrayInputStream(bytes));
    }

    /**
     * Always closes the given stream, so callers may open it inline. The whole body is held in
     * memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Atomic writing: write to a .part file and then rename — an interrupted write never leaves a half copy. */
    private static boolean write(File target, byte[] bytes) throws IOException {
        File part = new File(target.getParentFile(), target.getName() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(bytes);
            // Sync before the rename so the name never points at data not yet on disk.
            out.getFD().sync();
        }
        if (part.renameTo(target)) {
            return true;
        }
        // On a failed rename the .part file is removed and false is returned.
        part.delete();
        return false;
    }

    private static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Fallback used only if SHA-1 is unavailable. It gives a shorter, collision-prone
            // name.
            return Integer.toHexString(s.hashCode());
        }
    }
}
