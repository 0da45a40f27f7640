package com.calratec.agent;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.BridgeActivity;

/**
 * The Android Back key / back gesture: the page gets the first say through
 * window.chiragBack(); if it does not handle it, go back in the WebView
 * history, and if that is not possible, ask for confirmation and exit.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Gives chiragBack()'s result, or 'none' when the function is missing or throws.
     */
    private static final String BACK_JS =
            "(function(){try{return window.chiragBack?window.chiragBack():'none'}catch(e){return 'none'}})()";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final WebView view = getBridge() != null ? getBridge().getWebView() : null;
                if (view == null) {
                    askExit();
                    return;
                }
                view.evaluateJavascript(BACK_JS, value -> {
                    // evaluateJavascript returns the result JSON-encoded, so a string arrives
                    // quoted. For example, "\"handled\"" becomes handled.
                    String answer = value == null ? "" : value.replace("\"", "");
                    if ("handled".equals(answer)) {
                        return; // the page dealt with it itself
                    }
                    // "root" means the page is at its start. Exit is then offered even when
                    // WebView history exists.
                    if (!"root".equals(answer) && view.canGoBack()) {
                        view.goBack();
                        return;
                    }
                    // nothing to go back to — ask before exiting
                    askExit();
                });
            }
        });
    }

    @Override
    protected void load() {
        super.load();
        if (getBridge() == null) {
            return;
        }
        // Installed after super.load(), which creates the bridge. prefetch waits 8 s before it
        // fetches.
        ChiragWebViewClient client = new ChiragWebViewClient(getBridge());
        getBridge().setWebViewClient(client);
        // Page requests of the service worker get the same offline handling, see ChiragWebViewClient.
        client.useForServiceWorkers();
        // Keep a complete copy of the start page on the phone.
        client.prefetch(getBridge().getWebView().getSettings().getUserAgentString());
    }

    private void askExit() {
        // No dialog while the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("Exit Chirag?")
                .setPositiveButton("Exit", (d, w) -> finish())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
