/*
 * Serves ServiceWorkerController.getInstance with a new controller on each call. Its settings
 * getter returns null and its client setter discards the client, so code that asks for the
 * controller gets an object instead of failing.
 */
package com.zalnoro.lawyer.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: Robolectric has no WebView provider, so service workers get a do-nothing controller. */
@Implements(ServiceWorkerController.class)
public class HostServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
