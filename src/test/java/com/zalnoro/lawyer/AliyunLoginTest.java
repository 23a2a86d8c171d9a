/*
 * Runs the one-click login through the real bridge and the SDK's LoginAuthActivity under
 * Robolectric. Each test starts the login from Page, builds the auth activity from the intent the
 * app started, acts on it, and reads the scripts the page receives.
 */
package com.zalnoro.lawyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import com.mobile.auth.gatewayauth.LoginAuthActivity;
import com.zalnoro.lawyer.host.Page;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AliyunLoginTest {
  @Test
  public void loginButtonGivesTokenOnce() throws Exception {
    Page page = Page.open();
    shadowOf(page.activity.getSystemService(TelephonyManager.class)).setSimOperator("46000");
    page.call("configureAliyunAuth", "key");
    // Returns the request id that consumeAliyunPendingResult later needs.
    String id = (String) page.call("startAliyunLogin");
    LoginAuthActivity auth = Robolectric.buildActivity(LoginAuthActivity.class,
        shadowOf(page.activity).getNextStartedActivity()).setup().get();
    String events = String.join("\n", page.events());
    assertTrue(events, events.contains("\"prelogin\",\"status\":\"ready\""));
    assertTrue(events, events.contains("\"auth_page\",\"status\":\"opened\""));
    ViewGroup root = (ViewGroup) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
    Button login = null;
    // Every image on the auth page must have a drawable; the last button found is taken as the
    // login button.
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      if (child instanceof ImageView) assertNotNull(((ImageView) child).getDrawable());
      if (child instanceof Button) login = (Button) child;
    }
    login.performClick();
    List<String> result = page.events();
    String token = (String) page.call("consumeAliyunPendingResult", id);
    assertTrue(token.length() > 20);
    // The click yields exactly one script, and it carries ok true and the same token the page then
    // consumes.
    assertEquals(1, result.size());
    assertTrue(result.get(0), result.get(0).contains("\"ok\":true,\"token\":\"" + token + "\""));
    assertTrue(auth.isFinishing());
    // The token is given out once; a second consume returns the empty string.
    assertEquals("", page.call("consumeAliyunPendingResult", id));
  }

  @Test
  public void failuresAndCancelsReachThePage() throws Exception {
    Page page = Page.open();
    page.call("startAliyunLogin");
    // Starting before configureAliyunAuth fails with sdk_error.
    assertTrue(String.join("", page.events()).contains("\"errorCode\":\"sdk_error\""));
    page.call("configureAliyunAuth", "key");
    page.call("startAliyunLogin");
    Robolectric.buildActivity(LoginAuthActivity.class, shadowOf(page.activity).getNextStartedActivity())
        .setup().get().onBackPressed();
    assertTrue(String.join("", page.events()).contains("\"errorCode\":\"700000\""));
    page.call("startAliyunLogin");
    page.events();
    // With no auth page built, nothing arrives during the first 14999 ms, and errorCode 600015
    // arrives at 15000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_999));
    assertTrue(page.events().isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertTrue(String.join("", page.events()).contains("\"errorCode\":\"600015\""));
    page.call("startAliyunLogin");
    ActivityController<LoginAuthActivity> auth = Robolectric.buildActivity(
        LoginAuthActivity.class, shadowOf(page.activity).getNextStartedActivity()).setup();
    // Pausing the main activity and then the auth page leaves neither in front; within 350 ms the
    // page gets cancelled and the auth activity is finishing.
    page.controller.pause();
    auth.pause();
    page.events();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    assertTrue(String.join("", page.events()).contains("\"errorCode\":\"cancelled\""));
    assertTrue(auth.get().isFinishing());
  }
}
