/*
 * Forwards each string value that WebView delivers straight to native code.
 */
package com.google.firebase.web;

public class ValueCallback implements android.webkit.ValueCallback<String> {
   private long nativeHandle;
   public native void onReceiveValue(String str);
}
