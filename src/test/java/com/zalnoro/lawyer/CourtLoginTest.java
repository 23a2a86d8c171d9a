package com.zalnoro.lawyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.zalnoro.lawyer.appapi.AppApiServer;
import com.zalnoro.lawyer.host.Page;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourtLoginTest {
  private static final String ACCOUNT = "https://account.court.gov.cn/";
  private static final String CASE = "https://rmfyalk.court.gov.cn/";

  @Before
  public void startApi() throws Exception {
    AppApiServer.start();
  }

  @Test
  public void courtLoginHandsOffAndThePageHearsOk() throws Exception {
    Page page = Page.open();
    String device = (String) page.call("getDeviceId");
    page.call("openCourtLogin", "too-short", device);
    assertTrue(page.events().toString().contains("\"status\":\"app_auth_missing\""));
    assertNull(shadowOf(page.activity).getNextStartedActivityForResult());

    page.call("openCourtLogin", "ticket-job-0123456789", device);
    Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    CourtLoginActivity court = Robolectric.buildActivity(CourtLoginActivity.class, started).setup().get();
    WebView web = webView(court);
    assertEquals(ACCOUNT, shadowOf(web).getLastLoadedUrl());
    CookieManager.getInstance().setCookie(ACCOUNT, "SID=a1");
    CookieManager.getInstance().setCookie(CASE, "JSESSIONID=c2");
    shadowOf(web).getWebViewClient().onPageFinished(web, CASE + "case/list");
    awaitFinish(court);
    shadowOf(page.activity).receiveResult(started, shadowOf(court).getResultCode(), shadowOf(court).getResultIntent());
    String event = page.events().toString();
    assertTrue(event, event.contains("\"ok\":true") && event.contains("\"verifiedAt\":")
        && event.contains("\"validUntil\":") && event.contains("\"sessionReady\":true"));
  }

  @Test
  public void policyAllowsOnlyTheCourtHostsAndTheAppOverPlainHttps() {
    for (String url : new String[] {ACCOUNT + "login", CASE, "https://RMFYALK.court.gov.cn:443/x"}) {
      assertTrue(url, CourtLoginPolicy.isAllowedCourtUrl(url));
    }
    for (String url : new String[] {"http://account.court.gov.cn/", "https://account.court.gov.cn:8443/",
        "https://u:p@account.court.gov.cn/", "https://other.example/", "https://x.rmfyalk.court.gov.cn/",
        "https://account.court.gov.cn.other.example/", "https://localhost/", ACCOUNT + " x", null,
        ACCOUNT + "?q=" + "a".repeat(8192)}) {
      assertFalse(url, CourtLoginPolicy.isAllowedCourtUrl(url));
    }
    assertTrue(CourtLoginPolicy.isAllowedMainAppUrl("https://localhost/court"));
    for (String url : new String[] {"http://localhost/", "https://localhost:8443/", "https://u@localhost/", CASE}) {
      assertFalse(url, CourtLoginPolicy.isAllowedMainAppUrl(url));
    }
  }

  @Test
  public void blockedUrlsFailedHandOffAndCancel() throws Exception {
    CourtLoginActivity court = open("ticket-no-case-session-01");
    WebView web = webView(court);
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, CASE + "login"));
    for (String url : new String[] {"https://other.example/", "http://account.court.gov.cn/",
        "https://account.court.gov.cn:8443/", "https://u@account.court.gov.cn/"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(web, url));
    }
    assertFalse(court.isFinishing());

    // Handed back to the app with no case-host session: the API refuses it.
    CookieManager.getInstance().setCookie(ACCOUNT, "SID=a1");
    assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost/court/done"));
    awaitFinish(court);
    Intent result = shadowOf(court).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(court).getResultCode());
    assertFalse(result.getBooleanExtra("court_ok", true));
    assertEquals("court_session_missing", result.getStringExtra("court_status"));
    assertFalse(result.getStringExtra("court_message").isEmpty());
    assertFalse(result.getBooleanExtra("court_session_ready", true));

    CourtLoginActivity back = open("ticket-back-0123456789");
    back.onBackPressed();
    CourtLoginActivity closed = open("ticket-closed-012345678");
    shadowOf(webView(closed)).getWebChromeClient().onCloseWindow(webView(closed));
    for (Activity activity : new Activity[] {back, closed}) {
      assertTrue(activity.isFinishing());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
      assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("court_cancelled", false));
    }
  }

  private static CourtLoginActivity open(String ticket) {
    Intent intent = new Intent().putExtra("zalnoro_court_handoff_ticket", ticket)
        .putExtra("zalnoro_device_id", UUID.randomUUID().toString());
    return Robolectric.buildActivity(CourtLoginActivity.class, intent).setup().get();
  }

  private static WebView webView(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static void awaitFinish(Activity activity) throws InterruptedException {
    for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(activity.isFinishing());
  }
}
