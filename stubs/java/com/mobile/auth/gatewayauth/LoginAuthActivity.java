// Stand-in for the Aliyun number-auth SDK (not served by any registry): the auth page, built in
// code from the AuthUIConfig the app set (the stand-in has no resources). Its login button yields a
// token; back (or switch, when shown) ends the login.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the auth page in code from the helper's AuthUIConfig and reads that helper through
 * current(), so one must already exist. Registering via pageOpened comes last, after the views are
 * set; onDestroy unregisters. Login disables the button and asks for a token; back, or the switch
 * link when shown, reports 700000 or 700001 and finishes.
 */
public class LoginAuthActivity extends Activity {
  private PhoneNumberAuthHelper helper;
  private Button login;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    helper = PhoneNumberAuthHelper.current();
    AuthUIConfig config = helper.uiConfig;
    getWindow().setStatusBarColor(config.statusBarColor);
    getWindow().setNavigationBarColor(config.bottomNavColor);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(config.pageBackground);
    TextView nav = text(config.navText, config.navTextColor, config.navTextSizeDp);
    nav.setBackgroundColor(config.navColor);
    root.addView(nav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(48)));
    if (!config.logoHidden) {
      ImageView logo = new ImageView(this);
      logo.setImageDrawable(config.logo);
      logo.setScaleType(config.logoScaleType);
      LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(px(config.logoWidth), px(config.logoHeight));
      size.gravity = Gravity.CENTER_HORIZONTAL;
      size.topMargin = px(40);
      root.addView(logo, size);
    }
    root.addView(text("*** **** ****", config.numberColor, config.numberSizeDp));
    root.addView(text("认证服务由 " + helper.getCurrentCarrierName() + " 提供", config.sloganTextColor, config.sloganTextSizeDp));

    login = new Button(this);
    login.setText(config.logBtnText);
    login.setTextColor(config.logBtnTextColor);
    login.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.logBtnTextSizeDp);
    login.setBackground(config.logBtnBackground);
    login.setOnClickListener(view -> {
      showLoading(true);
      helper.login();
    });
    LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(config.logBtnHeight));
    button.leftMargin = px(config.logBtnMarginLeftAndRight);
    button.rightMargin = button.leftMargin;
    button.topMargin = px(24);
    root.addView(login, button);
    if (!config.switchAccHidden) {
      TextView other = text("切换到其他方式", config.sloganTextColor, config.sloganTextSizeDp);
      other.setOnClickListener(view -> leave("700001", "用户切换其他登录方式"));
      root.addView(other);
    }
    setContentView(root);
    helper.pageOpened(this);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    leave("700000", "用户取消一键登录");
  }

  @Override
  protected void onDestroy() {
    helper.pageClosed(this);
    super.onDestroy();
  }

  /** While loading, the button is disabled and shows its disabled state. */
  void showLoading(boolean loading) {
    login.setEnabled(!loading);
  }

  private void leave(String code, String message) {
    helper.leave(code, message, this);
    finish();
  }

  private TextView text(String value, int color, int sizeDp) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  private int px(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }
}
