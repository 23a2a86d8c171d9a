// Stand-in for the Aliyun number-auth SDK (not served by any registry): the auth page's look, as
// the app sets it. Only the members the app calls, plus what the stand-in's LoginAuthActivity reads.
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

public final class AuthUIConfig {
  Drawable pageBackground;
  Drawable logo;
  boolean logoHidden;
  int logoWidth;
  int logoHeight;
  ImageView.ScaleType logoScaleType;
  int statusBarColor;
  int navColor;
  int bottomNavColor;
  boolean lightColor;
  String navText;
  int navTextColor;
  int navTextSizeDp;
  int sloganTextColor;
  int sloganTextSizeDp;
  int numberColor;
  int numberSizeDp;
  String logBtnText;
  int logBtnTextColor;
  int logBtnTextSizeDp;
  int logBtnHeight;
  int logBtnMarginLeftAndRight;
  StateListDrawable logBtnBackground;
  boolean switchAccHidden;
  int privacyTextSizeDp;
  int privacyBaseColor;
  int privacyLinkColor;
  boolean privacyState;

  private AuthUIConfig() {}

  public static final class Builder {
    private final AuthUIConfig config = new AuthUIConfig();

    public Builder setPageBackgroundDrawable(Drawable value) { config.pageBackground = value; return this; }
    public Builder setStatusBarColor(int value) { config.statusBarColor = value; return this; }
    public Builder setNavColor(int value) { config.navColor = value; return this; }
    public Builder setBottomNavColor(int value) { config.bottomNavColor = value; return this; }
    public Builder setLightColor(boolean value) { config.lightColor = value; return this; }
    public Builder setNavText(String value) { config.navText = value; return this; }
    public Builder setNavTextColor(int value) { config.navTextColor = value; return this; }
    public Builder setNavTextSizeDp(int value) { config.navTextSizeDp = value; return this; }
    public Builder setLogoHidden(boolean value) { config.logoHidden = value; return this; }
    public Builder setLogoWidth(int value) { config.logoWidth = value; return this; }
    public Builder setLogoHeight(int value) { config.logoHeight = value; return this; }
    public Builder setLogoScaleType(ImageView.ScaleType value) { config.logoScaleType = value; return this; }
    public Builder setLogoImgDrawable(Drawable value) { config.logo = value; return this; }
    public Builder setSloganTextColor(int value) { config.sloganTextColor = value; return this; }
    public Builder setSloganTextSizeDp(int value) { config.sloganTextSizeDp = value; return this; }
    public Builder setNumberColor(int value) { config.numberColor = value; return this; }
    public Builder setNumberSizeDp(int value) { config.numberSizeDp = value; return this; }
    public Builder setLogBtnText(String value) { config.logBtnText = value; return this; }
    public Builder setLogBtnTextColor(int value) { config.logBtnTextColor = value; return this; }
    public Builder setLogBtnTextSizeDp(int value) { config.logBtnTextSizeDp = value; return this; }
    public Builder setLogBtnHeight(int value) { config.logBtnHeight = value; return this; }
    public Builder setLogBtnMarginLeftAndRight(int value) { config.logBtnMarginLeftAndRight = value; return this; }
    public Builder setLogBtnBgStateListDrawable(StateListDrawable value) { config.logBtnBackground = value; return this; }
    public Builder setSwitchAccHidden(boolean value) { config.switchAccHidden = value; return this; }
    public Builder setPrivacyTextSizeDp(int value) { config.privacyTextSizeDp = value; return this; }

    public Builder setAppPrivacyColor(int baseColor, int linkColor) {
      config.privacyBaseColor = baseColor;
      config.privacyLinkColor = linkColor;
      return this;
    }

    public Builder setPrivacyState(boolean value) { config.privacyState = value; return this; }

    public AuthUIConfig create() { return config; }
  }
}
