package com.bellenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import com.bellenor.app.stubs.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.security.Security;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the web layer's part, which native-bridge.js does on a phone: starts MainActivity on an
 * installed WebView, posts a plugin call to its bridge and reads the answer sent back to the page.
 */
final class WebLayer {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  final ActivityController<MainActivity> controller;
  final Bridge bridge;
  private final Looper pluginLooper;
  private int lastCallbackId;

  WebLayer() throws Exception {
    // A phone has its AndroidKeyStore. Each Robolectric test class has its own class loader, so the
    // stand-in is registered anew.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    // Capacitor reads the WebView's major version; a phone reports its installed WebView package.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = controller.get().getBridge();
    Field handlerThread = Bridge.class.getDeclaredField("handlerThread");
    handlerThread.setAccessible(true);
    pluginLooper = ((HandlerThread) handlerThread.get(bridge)).getLooper();
  }

  /** Posts the message that native-bridge.js sends and returns its callback id. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++lastCallbackId);
    JSONObject message = new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options);
    WebView webView = bridge.getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** Lets the plugin thread run, then returns the page's answer to that call, or null. */
  JSONObject answer(String callbackId) throws Exception {
    shadowOf(pluginLooper).idle();
    return reply(callbackId);
  }

  /** Lets the main thread run, then returns the page's answer to that call, or null. */
  JSONObject reply(String callbackId) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    if (script == null || !script.startsWith(FROM_NATIVE)) return null;
    JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
    return callbackId.equals(answer.getString("callbackId")) ? answer : null;
  }

  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return answer(post(pluginId, methodName, options));
  }
}
