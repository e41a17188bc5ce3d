/*
 * Installs a WebViewClient and a WebChromeClient on the given WebView and routes their page,
 * progress, error, console and JavaScript dialog events into native methods of this object. Page
 * and error callbacks first run the framework's default handling through super and then notify
 * native code. The boolean callbacks skip super and return whatever native code answers, so native
 * code decides whether each of those events counts as handled. This Java code never reads or
 * writes nativeHandle.
 */
package com.google.firebase.web;

import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebClient {
    private long nativeHandle;

    /**
     * Both clients are installed before the constructor returns, and they replace any clients the
     * WebView already had, so events reach native code from then on.
     */
    public WebClient(WebView webView) {
        WebViewClient webClient = new WebViewClient() {
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                WebClient.this.onPageStarted(url);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebClient.this.onPageFinished(url);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                WebClient.this.onReceivedError(request, error);
            }

            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                WebClient.this.onReceivedHttpError(request, errorResponse);
            }

            // There is no super call: the returned value tells the framework whether the app dealt
            // with the renderer's exit, and returning false lets the system end the app process.
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return WebClient.this.onRenderProcessGone(view, detail);
            }
        };

        WebChromeClient chromeClient = new WebChromeClient() {
            public void onProgressChanged (WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                WebClient.this.onProgressChanged (view, newProgress);
            }

            // A true result marks the console message as consumed; false keeps the default
            // logging.
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return WebClient.this.onConsoleMessage(consoleMessage);
            }

            // Returning true means native code owns the dialog and must later confirm or cancel
            // the JsResult; false lets WebView show its own dialog.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return WebClient.this.onJsAlert(url, message, result);
            }

            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return WebClient.this.onJsConfirm(url, message, result);
            }

            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return WebClient.this.onJsPrompt(url, message, defaultValue, result);
            }
        };

        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * These private counterparts are reached only from the anonymous clients above, and only
     * progress and render-process events also receive the view.
     */
    private native void onPageStarted(String url);
    private native void onPageFinished(String url);
    private native void onProgressChanged (WebView view, int newProgress);
    private native boolean onConsoleMessage(ConsoleMessage consoleMessage);
    private native boolean onJsAlert(String url, String message, JsResult result);
    private native boolean onJsConfirm(String url, String message, JsResult result);
    private native boolean onJsPrompt(String url, String message, String defaultValue, JsPromptResult result);
    private native void onReceivedError(WebResourceRequest request, WebResourceError error);
    private native void onReceivedHttpError(WebResourceRequest request, WebResourceResponse errorResponse);
    private native boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail);
}
