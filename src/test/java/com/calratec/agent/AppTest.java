package com.calratec.agent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as the launcher does and keeps the WebView and the client that MainActivity
 * installed on it. The tests call that client as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
// LocalServer runs on the JDK's TLS, which fails with Conscrypt as the first provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    /** A start page large enough to be kept. */
    static final String PAGE = "<html>" + "a".repeat(4500) + "</html>";

    MainActivity activity;
    WebView view;
    ShadowWebView webView;
    ChiragWebViewClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Before
    public void startApp() {
        LocalServer.answers.clear();
        LocalServer.received.clear();
        ShadowWebView.setCurrentWebViewPackage(Start.webViewPackage());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        view = activity.getBridge().getWebView();
        webView = shadowOf(view);
        client = (ChiragWebViewClient) webView.getWebViewClient();
    }

    WebResourceResponse get(Request request) {
        return client.shouldInterceptRequest(view, request);
    }

    static String text(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    String log() throws IOException {
        return text(get(Request.file("https://localhost/__chirag/log")));
    }

    String saved() throws IOException {
        return text(get(Request.file("https://localhost/__chirag/saved")));
    }

    /** The copy of the start page that an earlier live load left on the phone. */
    void keepSavedCopy() throws IOException {
        Files.write(new File(activity.getFilesDir(), "chirag-offline/page.html").toPath(),
                PAGE.getBytes(StandardCharsets.UTF_8));
    }

    static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
