/*
 * Capacitor's BridgeWebViewClient, built on the given bridge, with nothing added or changed.
 */
package com.zalnoro.lawyer;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class MyWebViewClient extends BridgeWebViewClient {
  public MyWebViewClient(Bridge bridge) {
    super(bridge);
  }
}
