/*
 * Runs a one-shot court sign-in. onCreate reads the ticket and device id from the launching intent
 * and opens the account page in a JavaScript-enabled WebView. The WebView callbacks then decide
 * when to call handOff. handOff reads both hosts' cookies on the UI thread, posts them with the
 * ticket from a worker thread, and hands the parsed answer back to the UI thread as the result
 * before finishing. The handingOff flag lets the two triggers start at most one request, and Back
 * or a window close leave through cancel instead.
 */
package com.zalnoro.lawyer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/**
 * Court login: the person signs in on the court's account site in a WebView; once the case host
 * has a session (or the court site hands the person back to the app), the ticket, the device id
 * and the court cookies of both hosts go to the app's API, whose answer is this activity's result.
 */
public class CourtLoginActivity extends Activity {
  private static final String ACCOUNT_URL = "https://account.court.gov.cn/";
  private static final String CASE_HOST = "rmfyalk.court.gov.cn";
  private static final String CASE_URL = "https://" + CASE_HOST + "/";
  /**
   * Built from BuildConfig.APP_API_HOST, so the endpoint follows the build's API host.
   */
  private static final String HANDOFF_URL = "https://" + BuildConfig.APP_API_HOST + "/court/session/handoff";

  private String ticket;
  private String deviceId;
  private WebView webView;
  /**
   * Set by the first handOff and never cleared, so later triggers do nothing while the request
   * runs or after it ends.
   */
  private boolean handingOff;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ticket = getIntent().getStringExtra("zalnoro_court_handoff_ticket");
    deviceId = getIntent().getStringExtra("zalnoro_device_id");
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Court URLs load inside the WebView; every other URL is kept out of it by returning true
        // below.
        if (CourtLoginPolicy.isAllowedCourtUrl(url)) return false;
        // The court site hands the person back to the app: not loaded, the session is handed off.
        if (CourtLoginPolicy.isAllowedMainAppUrl(url)) handOff();
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Fires for each finished page, so any page on the case host starts the hand-off, while
        // account pages just keep loading.
        if (CourtLoginPolicy.isAllowedCourtUrl(url) && CASE_HOST.equalsIgnoreCase(Uri.parse(url).getHost())) {
          handOff();
        }
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onCloseWindow(WebView window) {
        // A page closing its own window ends the activity the same way as Back.
        cancel();
      }
    });
    setContentView(webView);
    webView.loadUrl(ACCOUNT_URL);
  }

  @Override
  public void onBackPressed() {
    cancel();
  }

  @Override
  protected void onDestroy() {
    // The WebView created in onCreate is released here before the activity goes away.
    webView.destroy();
    super.onDestroy();
  }

  private void cancel() {
    // Callers tell a cancel from a finished hand-off by RESULT_CANCELED and the court_cancelled
    // extra.
    setResult(RESULT_CANCELED, new Intent().putExtra("court_cancelled", true));
    finish();
  }

  private void handOff() {
    // Both the redirect callback and the page-finished callback can reach here, and the case host
    // may finish several pages, so only the first call starts a request.
    if (handingOff) return;
    handingOff = true;
    // Cookies are read on the UI thread before the worker starts. A host with no cookies yields
    // null, and org.json's put drops a key whose value is null, so that field is left out of the
    // body.
    CookieManager cookies = CookieManager.getInstance();
    String accountCookies = cookies.getCookie(ACCOUNT_URL);
    String caseCookies = cookies.getCookie(CASE_URL);
    new Thread(() -> {
      Intent result = new Intent();
      try {
        JSONObject body = new JSONObject()
          .put("ticket", ticket)
          .put("deviceId", deviceId)
          .put("accountCookies", accountCookies)
          .put("caseCookies", caseCookies);
        HttpURLConnection connection = (HttpURLConnection) new URL(HANDOFF_URL).openConnection();
        // Connect and read each get 15 s; a timeout throws and ends in the handoff_failed result.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Codes of 400 and up are read from the error stream. A body that is not a JSON object
        // throws, which also lands in the catch below.
        JSONObject answer = new JSONObject(read(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
        // Without a status field the HTTP code is used instead; for example, a 502 JSON answer
        // with no status gives http_502.
        String status = answer.optString("status", "http_" + code);
        // court_ok needs both code 200 and status verified, so a 200 with another status, or a 201
        // with verified, is false. Missing numbers and flags come back as 0 and false.
        result
          .putExtra("court_ok", code == 200 && "verified".equals(status))
          .putExtra("court_status", status)
          .putExtra("court_message", answer.optString("message"))
          .putExtra("court_verified_at", answer.optLong("verifiedAt"))
          .putExtra("court_valid_until", answer.optLong("validUntil"))
          .putExtra("court_session_ready", answer.optBoolean("sessionReady"))
          .putExtra("court_root_session_verified", answer.optBoolean("rootSessionVerified"));
      } catch (Exception e) {
        // Any exception, from building the JSON to reading the answer, gives this fixed failure
        // result with a message for the person.
        result
          .putExtra("court_ok", false)
          .putExtra("court_status", "handoff_failed")
          .putExtra("court_message", "法院登录状态同步失败，请稍后重试");
      }
      // The result is set on the UI thread with RESULT_OK for success and failure alike; callers
      // read court_ok and court_status to tell them apart.
      runOnUiThread(() -> {
        setResult(RESULT_OK, result);
        finish();
      });
    }).start();
  }

  /**
   * Reads the whole stream into memory and decodes it as UTF-8; the try closes the stream the
   * caller passed in.
   */
  private static String read(InputStream in) throws Exception {
    try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
      return out.toString("UTF-8");
    }
  }
}
