package com.zalnoro.lawyer;

import android.app.Application;
import android.util.Log;

public class ZalnoroApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    Log.e("ZALNORO", "Application onCreate");
    // Throwable is caught so that no init failure, including missing SDK classes, can stop
    // application start.
    try {
      initAliyunAuth();
    } catch (Throwable tr) {
      Log.e("ZALNORO", "init error: " + tr.getClass().getName() + " " + tr.getMessage());
    }
  }

  private void initAliyunAuth() {
    try {
      // 直接通过反射调用，绕过编译期API间接依赖
      android.content.pm.ApplicationInfo ai =
          getPackageManager()
              .getApplicationInfo(getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
      String apiKey = "";
      if (ai.metaData != null) {
        apiKey = ai.metaData.getString("com.aliyun.auth.meta.AppKey", "");
      }

      // Without a manifest key the SDK is left uninitialised, and nothing else is attempted.
      if (apiKey == null || apiKey.isEmpty()) {
        Log.e("ZALNORO", "init: no apiKey in manifest");
        return;
      }

      // Throws ClassNotFoundException when the SDK is not on the classpath; the catch below logs
      // the underlying exception.
      Class<?> helperClass = Class.forName("com.mobile.auth.gatewayauth.PhoneNumberAuthHelper");
      // 动态加载TokenResultListener
      Class<?> tokenListenerInterface =
          Class.forName("com.mobile.auth.gatewayauth.TokenResultListener");
      // 创建动态代理
      Object tokenListener =
          java.lang.reflect.Proxy.newProxyInstance(
              helperClass.getClassLoader(),
              new Class<?>[] {tokenListenerInterface},
              (proxy, method, args) -> {
                // 监听器回调，这里只记录日志
                Log.e("ZALNORO", "app listener: " + (args != null && args.length > 0 && args[0] != null
                        ? String.valueOf(args[0]).substring(0, Math.min(60, String.valueOf(args[0]).length()))
                        : "empty"));
                return null;
              });

      // 动态调用getInstance
      java.lang.reflect.Method getInstance =
          helperClass.getMethod("getInstance", android.content.Context.class, tokenListenerInterface);
      // The listener logs at most the first 60 characters of each callback's first argument and
      // ignores the rest.
      Object helper = getInstance.invoke(null, this, tokenListener);

      // 动态调用setAuthSDKInfo
      java.lang.reflect.Method setAuthSDKInfo =
          helperClass.getMethod("setAuthSDKInfo", String.class);
      // The key is set only after getInstance succeeds; a failure there skips this call.
      setAuthSDKInfo.invoke(helper, apiKey);
      Log.e("ZALNORO", "init ok");
    } catch (Exception ex) {
      Throwable cause = ex instanceof java.lang.reflect.InvocationTargetException && ex.getCause() != null
          ? ex.getCause() : ex;
      Log.e("ZALNORO", "init err: " + cause.getClass().getSimpleName(), cause);
    }
  }
}
