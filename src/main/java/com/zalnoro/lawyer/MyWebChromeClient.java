/*
 * Capacitor's BridgeWebChromeClient, built on the given bridge, with nothing added or changed.
 */
package com.zalnoro.lawyer;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

public class MyWebChromeClient extends BridgeWebChromeClient {
  public MyWebChromeClient(Bridge bridge) {
    super(bridge);
  }
}
