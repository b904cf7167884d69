/*
 * Robolectric tests that build the share module through the host app's React package, call it the
 * way JavaScript would with a promise that records every answer, then hand the share apps' replies
 * back through WXEntryActivity or PlatformConfig.onActivityResult. setUp creates the React
 * context, resumes it with an activity, registers the wechat, sina and qq channels, and starts a
 * local HTTP server that serves a 7×5 PNG at /thumb.png and a 404 for any other path. Each test
 * reads the recorded answers in call order.
 */
package com.dorsario.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.dorsario.social.Utils.ImageDownloadTask;
import com.dorsario.social.base.PlatformConfig;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;
import com.velsanor.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The share module made through its package in a ReactApplication, called as JS would, with the
 * share apps' answers handed back the way the host forwards them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SocialShareTest.HostApp.class)
public class SocialShareTest {

    public static class HostApp extends Application implements ReactApplication {
        private final ReactNativeHost host = new ReactNativeHost(this) {
            @Override
            public boolean getUseDeveloperSupport() {
                return false;
            }

            @Override
            protected List<ReactPackage> getPackages() {
                return Collections.<ReactPackage>singletonList(new ReactNativeSocialPackage());
            }
        };

        @Override
        public ReactNativeHost getReactNativeHost() {
            return host;
        }
    }

    private HostApp app;
    private Activity activity;
    private ReactNativeSocialModule social;
    private HttpServer server;
    private byte[] thumb;
    /**
     * Holds each resolve or reject value in arrival order; tests take answers with remove(0) and
     * check the size to prove no extra answer came.
     */
    private final List<Object> answers = new ArrayList<>();
    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            answers.add(value);
        }

        @Override
        public void reject(Throwable throwable) {
            answers.add(throwable);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = (HostApp) RuntimeEnvironment.getApplication();
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        // The current context is read on the next line, so setUp relies on it existing by then.
        manager.createReactContextInBackground();
        ReactApplicationContext context = (ReactApplicationContext) manager.getCurrentReactContext();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the host with this activity gives the module a current activity; QQ and Weibo
        // are started for result from it, which awaitShareApp reads.
        context.onHostResume(activity);
        // Both get(0) calls pick the only package and its first native module.
        social = (ReactNativeSocialModule) manager.getPackages().get(0).createNativeModules(context).get(0);
        assertEquals("ReactNativeSocial", social.getName());
        // As MainApplication sets the channels up, plus QQ.
        PlatformConfig.getInstance().init(app);
        PlatformConfig.getInstance().addChannel("wechat", "wx_app_id", "");
        PlatformConfig.getInstance().addChannel("sina", "sina_app_key");
        PlatformConfig.getInstance().addChannel("qq", "qq_app_id", "qq_secret");

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Width 7 is the mark checked after sharing to show the thumbnail came from this server.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        thumb = png.toByteArray();
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/thumb.png");
            // A length of -1 sends no body, so every path but /thumb.png fails the download, as
            // /missing.png does.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? thumb.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(thumb);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static ReadableMap params(String image) {
        WritableMap map = Arguments.createMap();
        map.putString("title", "Title");
        map.putString("content", "Text");
        map.putString("url", "https://example.com/page");
        map.putString("image", image);
        return map;
    }

    /**
     * Registers the package with the shadow package manager so installed-app checks find it; with
     * no signatures passed the array is empty.
     */
    private void install(String packageName, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Checks once, then polls up to 200 times at 25 ms (about 5 s), idling the main looper each
     * round so posted callbacks run; fails if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    private ShadowActivity.IntentForResult awaitShareApp() throws InterruptedException {
        // One-element array so the lambda can hand back the intent it found.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /**
     * The stand-in maps have no getInt: each code is told by its message.
     */
    private static void assertAnswer(Object answer, boolean success, String errStr, String channel) {
        // A rejected Throwable would fail this cast, so every checked answer must be a resolved
        // map.
        ReadableMap map = (ReadableMap) answer;
        assertEquals(success, map.getBoolean("success"));
        assertEquals(errStr, map.getString("errStr"));
        assertEquals(channel, map.getString("channel"));
    }

    private static int width(byte[] image) {
        // Decodes with Android's BitmapFactory, so a width of 7 means the server's PNG and 48
        // means the fallback icon.
        return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
    }

    @Test
    public void wechatShareGoesToWeChatAndItsAnswerComesBackThroughWXEntryActivity() throws Exception {
        // Reads the SDK's expected signature so the fake com.tencent.mm package passes its
        // signature check and counts as installed.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        install("com.tencent.mm", new Signature((String) signature.get(null)));
        social.getAvailableChannels(promise);
        // Consumed here so the later size check counts only the share's answer.
        ReadableMap available = (ReadableMap) answers.remove(0);
        assertTrue(available.hasKey("wechat") && available.hasKey("sina"));
        // No QQ package is installed in this test, so the qq channel is left out although it is
        // configured.
        assertFalse(available.hasKey("qq"));

        // The thumbnail is fetched from the local server before WeChat is started, hence the
        // await.
        social.share("wechat_circle", params(url("/thumb.png")), promise);
        Intent[] sent = new Intent[1];
        // WeChat is started through the application, not for result from the activity as QQ and
        // Weibo are.
        await(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        // Rebuilds the request from the intent extras to check scene, title and thumbnail.
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent[0].getExtras());
        // wechat_circle maps to the timeline scene, yet the answer still reports channel "wechat".
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("Title", req.message.title);
        assertEquals(7, width(req.message.thumbData));

        // WeChat answers by starting the app's WXEntryActivity, with the SDK's own message channel.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "answer";
        args.bundle = bundle;
        // send delivers the bundle as an intent to the target package, which the next line shows
        // to be WXEntryActivity.
        assertTrue(MMessageActV2.send(app, args));
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Creating the entry activity handles the reply, resolves the pending share and finishes
        // the activity.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
        // Exactly one answer: the share resolved once and nothing else arrived.
        assertEquals(1, answers.size());
        assertAnswer(answers.get(0), true, "分享成功", "wechat");
    }

    @Test
    public void qqAndWeiboSharesGoToTheirAppsAndAnswerThroughTheCallbacks() throws Exception {
        // Both packages are installed without signatures, which is enough for these channels to
        // start their apps.
        install(Tencent.QQ_PACKAGE);
        install(WbShareHandler.WEIBO_PACKAGE);
        social.share("qzone", params("https://example.com/a.png"), promise);
        ShadowActivity.IntentForResult toQQ = awaitShareApp();
        assertEquals(Tencent.QQ_PACKAGE, toQQ.intent.getPackage());
        // qzone passes the image URL through as a list extra without downloading it.
        assertEquals(Arrays.asList("https://example.com/a.png"), toQQ.intent.getStringArrayListExtra("imageUrl"));
        // MainActivity forwards every result to PlatformConfig.
        PlatformConfig.getInstance().onActivityResult(toQQ.requestCode, Activity.RESULT_OK, new Intent());
        // A qzone share answers under channel "qq".
        assertAnswer(answers.remove(0), true, "分享成功", "qq");

        // The image cannot be had: the message carries the share_icon fallback (48 px) instead.
        social.share("sina", params(url("/missing.png")), promise);
        ShadowActivity.IntentForResult toWeibo = awaitShareApp();
        assertEquals(WbShareHandler.WEIBO_PACKAGE, toWeibo.intent.getPackage());
        // The text is content, a space, then the page URL.
        assertEquals("Text https://example.com/page", toWeibo.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(48, width(toWeibo.intent.getByteArrayExtra("imageData")));
        PlatformConfig.getInstance().onActivityResult(toWeibo.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(WbShareHandler.EXTRA_RESULT, WbShareHandler.RESULT_CANCEL));
        assertAnswer(answers.remove(0), false, "取消分享", "sina");
        // Each share answered exactly once.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void errorPaths() throws Exception {
        // No share app installed: WeChat answers -5, QQ fails; an unknown channel answers -1.
        social.share("wechat", params(""), promise);
        social.share("qq", params(""), promise);
        social.share("facebook", params(""), promise);
        // Checked without awaiting, so all three answers arrive before share returns.
        assertAnswer(answers.get(0), false, "未安装微信APP", "wechat");
        assertAnswer(answers.get(1), false, "分享失败", "qq");
        // An unknown channel is reported as "unknown", not by the name passed in.
        assertAnswer(answers.get(2), false, "未知分享渠道", "unknown");
        // A result no share asked for reaches no one.
        PlatformConfig.getInstance().onActivityResult(Tencent.REQUEST_SHARE, Activity.RESULT_OK, new Intent());
        assertEquals(3, answers.size());

        // An empty image URL answers null on the main thread, as a failed download does.
        answers.clear();
        // The callback stores "none" for null because the list only records values; the await is
        // needed because the answer arrives later on the main thread.
        new ImageDownloadTask(imageData -> answers.add(imageData == null ? "none" : imageData)).execute("");
        await(() -> !answers.isEmpty());
        assertEquals("none", answers.get(0));
    }
}
