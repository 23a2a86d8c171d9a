/*
 * Starts verification twice through the bridge. The default device yields a token of at least 20
 * word characters or hyphens, and with the SIM set absent the page gets ok false with errorCode
 * 600007.
 */
package com.zalnoro.lawyer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import com.zalnoro.lawyer.host.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AliyunVerifyTest {
  @Test
  public void verifyGivesTokenOrTheSdkFailureCode() throws Exception {
    Page page = Page.open();
    page.call("startAliyunVerify");
    String ok = String.join("\n", page.events());
    assertTrue(ok, ok.matches("(?s).*aliyunVerifyResult.*\"ok\":true,\"token\":\"[\\w-]{20,}\".*"));
    shadowOf(page.activity.getSystemService(TelephonyManager.class))
        .setSimState(TelephonyManager.SIM_STATE_ABSENT);
    page.call("startAliyunVerify");
    String failed = String.join("\n", page.events());
    assertTrue(failed, failed.contains("\"ok\":false,\"errorCode\":\"600007\""));
  }
}
