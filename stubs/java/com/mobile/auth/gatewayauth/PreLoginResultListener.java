// Stand-in for the Aliyun number-auth SDK (not served by any registry): hears whether the auth page
// could be prepared for this SIM's carrier.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
  void onTokenSuccess(String vendor);

  void onTokenFailed(String vendor, String ret);
}
