// Stand-in for the Aliyun number-auth SDK (not served by any registry): receives each result as a
// JSON string with code, msg and, on success, token.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String ret);

  void onTokenFailed(String ret);
}
