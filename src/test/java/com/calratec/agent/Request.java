package com.calratec.agent;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A request as the WebView hands it to its client. */
class Request implements WebResourceRequest {

    private final Uri url;
    private final String method;
    private final boolean mainFrame;
    private final Map<String, String> headers = new HashMap<>();

    Request(String url, String method, boolean mainFrame) {
        this.url = Uri.parse(url);
        this.method = method;
        this.mainFrame = mainFrame;
    }

    /** A GET of the top-level document. */
    static Request page(String url) {
        return new Request(url, "GET", true);
    }

    /** A GET of a file that the page loads. */
    static Request file(String url) {
        return new Request(url, "GET", false);
    }

    Request header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
