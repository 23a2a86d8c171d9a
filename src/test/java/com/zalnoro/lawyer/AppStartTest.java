/*
 * Opens MainActivity through Page and checks that the application is ZalnoroApplication and that
 * the WebView carries the AndroidSettings interface.
 */
package com.zalnoro.lawyer;

import static org.junit.Assert.assertTrue;

import com.zalnoro.lawyer.host.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void appStartsAndPageHasTheBridge() {
    Page page = Page.open();
    assertTrue(page.activity.getApplication() instanceof ZalnoroApplication);
    assertTrue(page.hasBridge());
  }
}
