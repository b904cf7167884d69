/*
 * Boots the app process. attachBaseContext installs MultiDex; onCreate then sets up the push,
 * analytics and share SDKs, loads native libraries, starts the chat and global SDKs, and registers
 * a lifecycle listener that hides the soft keyboard when an activity pauses. The React Native host
 * supplies the native module packages and the "index" JS entry module, with developer support off.
 * An optional debug package and debug manager are loaded by reflection, and their failures are
 * caught so startup continues.
 */
package com.velsanor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.multidex.MultiDex;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.velsanor.chat.RNEGXChatPackage;
import com.belnoro.chat.ChatSDKManager;
import com.belnoro.sdk.GlobalManager;
import com.env.RNEnvPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.prirero.forbidshot.RNForbidShotPackage;
import com.horcrux.svg.SvgPackage;
import com.imagepicker.ImagePickerPackage;
import com.lwansbrough.RCTCamera.RCTCameraPackage;
import com.psykar.cookiemanager.CookieManagerPackage;
import com.reactlibrary.RNAliyunOssPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.rnfs.RNFSPackage;
import com.rnpush.ReactPushPackage;
import com.rnpush.push.PushManager;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;
import com.dorsario.social.ReactNativeSocialPackage;
import com.dorsario.social.base.PlatformConfig;
import com.dorsario.umeng.RNUMengManager;
import com.dorsario.umeng.RNUMengPackage;
import com.cydelix.module.CydeLixPackage;
import com.dramemex.module.DrameMexPackage;
import com.trnwofficedocumentviews.module.TRNWOfficeDocumenPackage;
import com.trnwofficedocumentviews.module.TRNWPDFViewPackage;
import com.trnwtoast.module.TRNWToastPackage;

import io.terminus.screen.ScreenInfoReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * A single host created with the application; getReactNativeHost returns it.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // False turns off the developer menu and development server support for this host.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the add
      // below would throw UnsupportedOperationException.
      List<ReactPackage> lists = new ArrayList<>(Arrays.asList(
        new TRNWOfficeDocumenPackage(),
        new TRNWPDFViewPackage(),
        new RNFSPackage(),
        new MainReactPackage(),
        new NetInfoPackage(),
        new AsyncStoragePackage(),
        new RNCWebViewPackage(),
        new RNFetchBlobPackage(),
        new SvgPackage(),
        new ImagePickerPackage(),
        new CookieManagerPackage(),
        new RNEnvPackage(),
        new RCTCameraPackage(),
        new RNGestureHandlerPackage(),
        new TRNWToastPackage(),
        new ScreenInfoReactPackage(),
        new ReactPushPackage(),
        new RNUMengPackage(),
        new RNEGXChatPackage(),
        new DrameMexPackage(),
        new CydeLixPackage(),
        new RNAliyunOssPackage(),
        new RNForbidShotPackage(),
        new ReactNativeSocialPackage(),
        new ReanimatedPackage()
      ));

      try {
        // If this class cannot be found, ClassNotFoundException is caught and printed, and the
        // list is returned without the debug package.
        Class<?> clazz = Class.forName("com.debug.RNDebugPackage");
        lists.add( (ReactPackage) clazz.newInstance() );
      } catch (Exception e) {
        e.printStackTrace();
      }

      return lists;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // systemInit runs before SoLoader.init, so push, analytics and share setup happen before
    // native libraries are initialised.
    systemInit();
    SoLoader.init(this, /* native exopackage */ false);
    ChatSDKManager.initChatSDK(this);

    GlobalManager.getInstance().initApp(this);

    try {
      Class<?> clazz = Class.forName("com.debug.RNDebugManager");
      // Calls init(Application) with this application; any reflective failure is caught and
      // printed, so startup continues.
      clazz.getMethod("init", Application.class).invoke(this, this);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The context passed in is not kept by the listener.
    registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this));
  }

  public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public ActivityLifecycleListener(Context context) {
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(final Activity activity) {}

    @Override
    public void onActivityPaused(final Activity activity) {
      // Checked first because a paused activity may have no focused view, and getWindowToken would
      // then be called on null.
      if (activity.getCurrentFocus() != null) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard attached to the focused view's window; flag 0 sets no extra hide
        // conditions.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
      }
    }

    @Override
    public void onActivityResumed(final Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}

    @Override
    public void onActivityStarted(final Activity activity) {}

    @Override
    public void onActivityStopped(final Activity activity) {}
  }

  /**
   * SDK初始化
   */
  private void systemInit() {
    // 推送初始化
    PushManager.init(MainApplication.this, "cnooc", "cnooc", "cnooc");
    // 统计
    umengInit();
    // 第三方账户
    thirdLoginInit();
    // 分享sdk初始化
    shareChannelInit();
  }
  /**
   * RN友盟插件初始化
   */
  private void umengInit() {
    // Auto tracking is switched on before init is called.
    RNUMengManager.setAutoTrack(true);
    RNUMengManager.init(MainApplication.this);
  }
  /**
   * 第三方账户配置
   */
  private void thirdLoginInit() {
  }
  // 分享初始化
  private void shareChannelInit() {
    // PlatformConfig is initialised before any channel is added; MainActivity forwards activity
    // results to this same singleton.
    PlatformConfig.getInstance().init(this);
    // WeChat takes an ID and a secret and Sina takes only an ID, with both values read from
    // Constants.
    PlatformConfig.getInstance().addChannel("wechat", Constants.WECHAT_APPID, Constants.WECHAT_APPSECRET);
    PlatformConfig.getInstance().addChannel("sina", Constants.SINA_APPID);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs before onCreate, so the classes used by SDK setup can be loaded from secondary dex
    // files.
    MultiDex.install(this);
  }
}
