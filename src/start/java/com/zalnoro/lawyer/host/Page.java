/*
 * Page.open sets a current WebView package, builds MainActivity through setup, and keeps its
 * bridge WebView and the AndroidSettings object registered on it. call finds a bridge method by
 * name and argument count, invokes it and runs the main looper. events also runs the looper and
 * returns the scripts PageWebView recorded after the last read, so each script is returned once.
 */
package com.zalnoro.lawyer.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import com.zalnoro.lawyer.MainActivity;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Acts as the web page: starts MainActivity as Android does (create, start, resume), calls the
 * AndroidSettings bridge and reads every script the app evaluates in the WebView.
 */
public final class Page {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final WebView webView;
  private final Object settings;
  /**
   * Index of the first recorded script that events has not yet returned.
   */
  private int read;

  private Page(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    settings = shadowOf(webView).getJavascriptInterface("AndroidSettings");
  }

  public static Page open(Intent launchIntent) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    // Set before the activity is built, so anything that looks up the WebView package during
    // startup finds this one.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    return new Page(Robolectric.buildActivity(MainActivity.class, launchIntent).setup());
  }

  public static Page open() {
    return open(null);
  }

  /**
   * False when no AndroidSettings interface was registered on the WebView.
   */
  public boolean hasBridge() {
    return settings != null;
  }

  /** Calls a bridge method by name; string arguments are converted to its parameter types. */
  public Object call(String name, Object... args) throws Exception {
    for (Method method : settings.getClass().getMethods()) {
      // The first public method with this name and argument count wins; overloads of equal arity
      // are not told apart.
      if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
        // Only int parameters are parsed from strings, so "503" becomes 503; other arguments,
        // boxed numbers included, are passed unchanged.
        values[i] = types[i] == int.class && args[i] instanceof String
            ? Integer.valueOf((String) args[i]) : args[i];
      }
      method.setAccessible(true);
      try {
        return method.invoke(settings, values);
      } finally {
        // Runs in finally, so work the call posted to the main looper runs even when the method
        // throws.
        idle();
      }
    }
    throw new NoSuchMethodException(name + "/" + args.length);
  }

  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Every script evaluated since the last call. */
  public List<String> events() {
    idle();
    List<String> scripts = ((PageWebView) Shadow.extract(webView)).scripts;
    // Copied because subList is a view of a list that keeps growing.
    List<String> fresh = new ArrayList<>(scripts.subList(read, scripts.size()));
    read = scripts.size();
    return fresh;
  }
}
