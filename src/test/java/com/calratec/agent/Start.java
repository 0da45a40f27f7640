package com.calratec.agent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Starts the app as Android does, with Robolectric as the host: the launcher's intent creates
 * MainActivity, then the WebView asks the client that MainActivity installed for the start page.
 * Prints the answer and the phone log. Not a test: the README's start command runs it.
 * A device's WebView package and service-worker controller are the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out; // the phone's logcat
        ShadowWebView.setCurrentWebViewPackage(webViewPackage());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        WebView view = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(view, Request.page(ChiragWebViewClient.APP_URL));
        System.out.println("start page: " + (page == null ? "nothing (the WebView goes on by itself)"
                : page.getMimeType() + ", " + page.getData().readAllBytes().length + " bytes"));
        WebResourceResponse log = client.shouldInterceptRequest(view, Request.file("https://localhost/__chirag/log"));
        System.out.println("phone log:\n" + new String(log.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The WebView that a phone has installed. */
    static PackageInfo webViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.135";
        return info;
    }
}
