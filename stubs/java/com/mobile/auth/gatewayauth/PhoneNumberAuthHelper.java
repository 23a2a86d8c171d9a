// Stand-in for the Aliyun number-auth SDK (not served by any registry): one helper per process that
// judges this device by its SIM (TelephonyManager), opens LoginAuthActivity as the auth page and
// hands out fresh random tokens. Results reach the token listener on the main thread as JSON.
// Only the members the app calls, plus what the stand-in's auth page needs.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import java.security.SecureRandom;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneNumberAuthHelper {
  private static PhoneNumberAuthHelper instance;

  private final SecureRandom random = new SecureRandom();
  private Context context;
  private TokenResultListener listener;
  private AuthUIControlClickListener clickListener;
  private String authSdkInfo = "";
  AuthUIConfig uiConfig;
  private LoginAuthActivity page;

  private PhoneNumberAuthHelper() {}

  public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    if (instance == null) instance = new PhoneNumberAuthHelper();
    instance.context = context.getApplicationContext();
    instance.listener = listener;
    return instance;
  }

  static synchronized PhoneNumberAuthHelper current() {
    return instance;
  }

  public void setAuthSDKInfo(String info) {
    authSdkInfo = info == null ? "" : info.trim();
  }

  public void setAuthListener(TokenResultListener listener) {
    this.listener = listener;
  }

  public void setUIClickListener(AuthUIControlClickListener listener) {
    clickListener = listener;
  }

  public void setAuthUIConfig(AuthUIConfig config) {
    uiConfig = config;
  }

  /** The stand-in draws its page in one theme only, so the choice is not kept. */
  public void setAuthPageUseDayLight(boolean useDayLight) {}

  public boolean checkEnvAvailable() {
    return telephony().getSimState() == TelephonyManager.SIM_STATE_READY;
  }

  /** CMCC, CUCC or CTCC from the SIM's MCC-MNC; "Unknown" for any other SIM. */
  public String getCurrentCarrierName() {
    String operator = telephony().getSimOperator();
    if (operator == null || !operator.startsWith("460")) return "Unknown";
    String mnc = operator.substring(3);
    if (Arrays.asList("00", "02", "04", "07", "08").contains(mnc)) return "CMCC";
    if (Arrays.asList("01", "06", "09").contains(mnc)) return "CUCC";
    if (Arrays.asList("03", "05", "11", "12").contains(mnc)) return "CTCC";
    return "Unknown";
  }

  /** The stand-in answers at once, well inside any timeout. */
  public void accelerateLoginPage(int timeout, PreLoginResultListener preLoginListener) {
    String vendor = getCurrentCarrierName();
    String refusal = refusal();
    post(() -> {
      if (refusal == null) preLoginListener.onTokenSuccess(vendor);
      else preLoginListener.onTokenFailed(vendor, refusal);
    });
  }

  /** Opens the auth page; it reports 600001 once shown and 600000 with a token on login. */
  public void getLoginToken(Context from, int timeout) {
    String refusal = refusal();
    if (refusal != null) {
      deliver(false, refusal);
      return;
    }
    Intent intent = new Intent(from, LoginAuthActivity.class);
    if (!(from instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    from.startActivity(intent);
  }

  public void getVerifyToken(int timeout) {
    String refusal = refusal();
    if (refusal != null) deliver(false, refusal);
    else deliver(true, result("600000", "获取token成功", newToken()));
  }

  public void hideLoginLoading() {
    if (page != null) page.showLoading(false);
  }

  public void quitLoginPage() {
    if (page != null) page.finish();
    page = null;
  }

  void pageOpened(LoginAuthActivity activity) {
    page = activity;
    deliver(true, result("600001", "唤起授权页成功", null));
  }

  void pageClosed(LoginAuthActivity activity) {
    if (page == activity) page = null;
  }

  void login() {
    deliver(true, result("600000", "获取token成功", newToken()));
  }

  /** 700000 back, 700001 switch: the click listener hears it, then the login ends with it. */
  void leave(String code, String message, Context activity) {
    if (clickListener != null) clickListener.onClick(code, activity, "{}");
    deliver(false, result(code, message, null));
  }

  /** Why this device cannot sign in now, as a failure result; null when it can. */
  private String refusal() {
    if (authSdkInfo.isEmpty()) return result("600017", "AppID、Appkey解析失败", null);
    if (!checkEnvAvailable()) return result("600007", "未检测到sim卡", null);
    return null;
  }

  private TelephonyManager telephony() {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  private String newToken() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  private void deliver(boolean success, String json) {
    TokenResultListener target = listener;
    post(() -> {
      if (success) target.onTokenSuccess(json);
      else target.onTokenFailed(json);
    });
  }

  private static void post(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }

  private static String result(String code, String message, String token) {
    try {
      JSONObject json = new JSONObject().put("code", code).put("msg", message);
      if (token != null) json.put("token", token);
      return json.toString();
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
