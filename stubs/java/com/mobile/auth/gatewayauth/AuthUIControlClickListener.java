// Stand-in for the Aliyun number-auth SDK (not served by any registry): hears the auth page's
// clicks (700000 back, 700001 switch to another way of signing in).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
  void onClick(String code, Context context, String jsonString);
}
