/*
 * Hosts the React Native root component and passes Android lifecycle events, activity results and
 * permission results to the native SDKs that use them. onCreate starts the launcher delegate,
 * hands the activity to the environment switch config and makes the status bar transparent.
 * onResume and onPause report to the analytics manager, and onDestroy tears the delegate down
 * after the framework's own teardown.
 */
package com.velsanor;

import android.content.Intent;
import android.os.Bundle;

import com.velsanor.chat.RNEGXChatBridgeModule;
import com.velsanor.launcher.IJSBundle;
import com.velsanor.launcher.LauncherDelegate;
import com.velsanor.utils.NetInfoHandler;
import com.env.EnvSwitchConfig;
import com.facebook.react.ReactActivity;
import com.dorsario.social.base.PlatformConfig;
import com.dorsario.umeng.RNUMengManager;

import io.terminus.screen.utils.ScreenUtils;

public class MainActivity extends ReactActivity implements IJSBundle {

  private NetInfoHandler mNetInfoHandler;

  /**
   * Given this activity for both arguments; the activity also implements IJSBundle, whose
   * onBundleLoadFinish is defined below.
   */
  private LauncherDelegate mLauncherDelegate = new LauncherDelegate(this,
    this);

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "velsaNor";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLauncherDelegate.onCreate();
    EnvSwitchConfig.shareInstance().initActivity(MainActivity.this);
    // 可以切换debug环境，false则不可以
    EnvSwitchConfig.shareInstance().setCanSwitchInRelease(false);
    ScreenUtils.statusBarTransparent(this.getWindow()); // 状态栏背景透明
    appEnvCheck();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reported after the framework's own onResume; onPause below mirrors it for the same activity.
    RNUMengManager.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    RNUMengManager.onPause(this);
  }

  @Override
  protected void onDestroy() {
    if (mNetInfoHandler != null) {
      mNetInfoHandler.onDestory(this);
    }
    super.onDestroy();
    mLauncherDelegate.onDestroy();
  }

  private void appEnvCheck() {
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards every result, unfiltered by request code, to the social platform config singleton
    // that MainApplication set up for sharing.
    PlatformConfig.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBundleLoadFinish() {

  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // All permission results go, unfiltered, to the chat bridge module through a static method.
    RNEGXChatBridgeModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
