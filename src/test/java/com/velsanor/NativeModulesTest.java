/*
 * Builds each of the app's React Native modules through its package under Robolectric and calls it
 * as JS would, then checks the results in logs, started intents, window flags and files. setUp
 * gives each test a new ReactApplicationContext whose current activity is a resumed Activity. It
 * also starts a loopback HTTP server that answers /app.apk with fixed bytes and every other path
 * with 404. Analytics calls are read back as logcat lines under the MobclickAgent tag, promise
 * answers through RecordingPromise, and the update download by polling for the APK file it writes.
 * errorPaths drops the current activity part way through to check the fallbacks.
 */
package com.velsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import com.cydelix.module.CydeLixNoPromiseModule;
import com.cydelix.module.CydeLixPackage;
import com.dorsario.umeng.RNUMengManager;
import com.dorsario.umeng.RNUMengModule;
import com.dorsario.umeng.RNUMengPackage;
import com.dramemex.module.DrameMexModule;
import com.dramemex.module.DrameMexPackage;
import com.dramemex.module.RnFileHelper;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.prirero.forbidshot.RNForbidShotModule;
import com.prirero.forbidshot.RNForbidShotPackage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's own React Native modules, each made through its package and called as the host and
 * JS would.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    /**
     * Body served for /app.apk; the download tests compare the saved file with these bytes
     * exactly.
     */
    private static final byte[] APK = "PK fake apk bytes".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private Activity activity;
    private ReactApplicationContext context;
    private HttpServer server;
    /**
     * Opened by the first request the server finishes, whatever its path; with a count of one,
     * later requests change nothing, and errorPaths waits on it to know its 404 has gone out.
     */
    private final CountDownLatch served = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Getting the application has already run MainApplication's start, so the log is cleared
        // next; analytics() and the UMConfigure check then see only the lines each test causes.
        app = RuntimeEnvironment.getApplication();
        // MainApplication's own start has set up analytics already.
        ShadowLog.clear();
        // setup() takes the activity through create, start and resume. onHostResume below makes it
        // the context's current activity, which the CydeLix settings call and ForbidShot act on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        // Port 0 lets the system pick a free port, which url() reads back from the bound address;
        // a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /app.apk is found and gets 200 with the APK length; any other
            // path gets 404 with length -1, which means no body follows.
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(APK);
            }
            // Counted down only after the body stream is closed, so a waiter knows the whole
            // answer has been sent.
            served.countDown();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Makes the package's modules on the shared context and requires exactly one module and no
     * view managers before casting it; a package whose one module is another type fails with
     * ClassCastException.
     */
    private <T extends ReactContextBaseJavaModule> T module(ReactPackage reactPackage, Class<T> type) {
        List<NativeModule> modules = reactPackage.createNativeModules(context);
        assertEquals(1, modules.size());
        assertTrue(reactPackage.createViewManagers(context).isEmpty());
        return type.cast(modules.get(0));
    }

    /**
     * Reads the arguments as key, value pairs: map("eventId", "b", "args", map("k", "v")) gives a
     * string eventId and a nested args map. Strings, Integers and Booleans get their typed put,
     * and anything else is cast to WritableMap, so a Double throws ClassCastException. An odd
     * count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static WritableMap map(Object... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else map.putMap(key, (WritableMap) value);
        }
        return map;
    }

    /**
     * The messages logged under MobclickAgent since setUp cleared the log, in the order written;
     * this is how the analytics calls are observed.
     */
    private static List<String> analytics() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) hits.add(item.msg);
        return hits;
    }

    /** A module's answers to JS, in order (AppStartTest uses it too). */
    static class RecordingPromise implements Promise {
        /**
         * Resolved values and rejection Throwables share one list, so checks tell them apart by
         * type, as errorPaths does with instanceof.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public void resolve(Object value) {
            answers.add(value);
        }

        @Override
        public void reject(Throwable throwable) {
            answers.add(throwable);
        }
    }

    private String apkPath() {
        // Cache folder plus "<package>.apk", the name DownloadBuilder gives the finished file;
        // plain concatenation works because the folder path ends in "/", which the download test
        // asserts.
        return RnFileHelper.getDownloadApkCachePath(app.getPackageName()) + app.getPackageName() + ".apk";
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void umengManagerAndModuleReachTheAnalytics() {
        // Auto tracking is set before init, and the first expected analytics line below, "pageMode
        // AUTO", comes from that setting.
        RNUMengManager.setAutoTrack(true);
        RNUMengManager.init(app);
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").get(0).msg.endsWith("appkey umeng_appkey_placeholder"));

        RNUMengModule umeng = module(new RNUMengPackage(), RNUMengModule.class);
        assertEquals("RNUMengManager", umeng.getName());
        umeng.onPageStart("home");
        umeng.onEvent(map("eventId", "buy", "label", "vip"));
        umeng.onPageEnd("home");
        assertEquals(Arrays.asList("pageMode AUTO", "pageStart home", "event buy label vip", "pageEnd home"), analytics());
    }

    @Test
    public void umengEventRules() {
        RNUMengModule umeng = module(new RNUMengPackage(), RNUMengModule.class);
        // A null map and a map without eventId are expected to log nothing.
        umeng.onEvent(null);
        umeng.onEvent(map("label", "no id"));
        // When both label and args are given, the label is used: the expected line is "event a
        // label wins".
        umeng.onEvent(map("eventId", "a", "label", "wins", "args", map("k", "v")));
        // Only the string entries of args are expected in the line: k=v stays while the int n and
        // boolean f are dropped, giving "event b {k=v}".
        umeng.onEvent(map("eventId", "b", "args", map("k", "v", "n", 3, "f", true)));
        // Args with no string entries log just the event id, the same as an event with no args.
        umeng.onEvent(map("eventId", "c", "args", map("n", 3)));
        umeng.onEvent(map("eventId", "d"));
        assertEquals(Arrays.asList("event a label wins", "event b {k=v}", "event c", "event d"), analytics());
    }

    @Test
    public void cydeLixConstantsAndSettings() {
        CydeLixNoPromiseModule cydeLix = module(new CydeLixPackage(), CydeLixNoPromiseModule.class);
        assertEquals("CydeLixNoPromissModule", cydeLix.getName());
        Map<String, Object> constants = cydeLix.getConstants();
        // With a current activity, the channel constants are "0007" and "official". errorPaths
        // expects "0000" and "unknow" once the activity is gone, so these values depend on the
        // activity the module sees when the constants are read.
        assertEquals("0007", constants.get("DefaultChannelCode"));
        assertEquals("official", constants.get("DefaultChannelValue"));
        assertEquals("1", constants.get("AppVersion"));
        assertEquals("1.0", constants.get("AppVersionName"));
        assertFalse(((String) constants.get("DevId")).isEmpty());

        RecordingPromise promise = new RecordingPromise();
        cydeLix.openSettings(promise);
        // The settings intent is started through the current activity, so it is read from that
        // activity's shadow.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velsanor", settings.getDataString());
        // NEW_TASK must be set on the intent, and the promise must have resolved exactly once,
        // with true.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(Arrays.asList(true), promise.answers);
    }

    @Test
    public void drameMexConstantsAndApkDownloadFromTheUrl() throws Exception {
        DrameMexModule drameMex = module(new DrameMexPackage(), DrameMexModule.class);
        assertEquals("DrameMexModule", drameMex.getName());
        assertEquals(1, drameMex.getConstants().get("versionCode"));
        assertEquals("1.0", drameMex.getConstants().get("versionName"));

        assertTrue(RnFileHelper.getDownloadApkCachePath(app.getPackageName()).endsWith("/"));
        // Notification off and silent download on. The download runs on an OkHttp thread, so the
        // file is polled for next, up to 100 waits of 100 ms, about ten seconds.
        drameMex.gotAppUpdatePager(map("showNotification", false, "silentDownload", true), url("/app.apk"), null);
        File apk = new File(apkPath());
        for (int i = 0; i < 100 && !apk.exists(); i++) Thread.sleep(100);
        // The file exists only after the completed .part file has been renamed, so a partial
        // download never reaches this comparison.
        assertTrue(Arrays.equals(APK, Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void forbidShotSetsAndClearsFlagSecure() {
        RNForbidShotModule forbidShot = module(new RNForbidShotPackage(), RNForbidShotModule.class);
        forbidShot.forbid();
        // forbid() sets FLAG_SECURE on the current activity's window and allow() clears it; the
        // other flags are masked off in both checks.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        forbidShot.allow();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void errorPaths() throws Exception {
        // A failing download leaves no APK; no options start nothing.
        DrameMexModule drameMex = module(new DrameMexPackage(), DrameMexModule.class);
        // Null options and an empty map are expected to start no download, so the one request the
        // server sees is the 404 for /missing.apk from the third call.
        drameMex.gotAppUpdatePager(null, url("/app.apk"), null);
        drameMex.gotAppUpdatePager(map(), url("/app.apk"), null);
        drameMex.gotAppUpdatePager(map("directDownload", true), url("/missing.apk"), null);
        // Waits for that 404 to be sent, then gives the client 300 ms to handle it and delete its
        // .part file before the folder is checked.
        assertTrue(served.await(10, TimeUnit.SECONDS));
        Thread.sleep(300);
        File folder = new File(RnFileHelper.getDownloadApkCachePath(app.getPackageName()));
        // Passes when the folder was never made or is empty.
        assertFalse(folder.exists() && folder.list().length > 0);

        // No current activity: CydeLix falls back and rejects, ForbidShot does nothing,
        context.onHostDestroy(activity);
        // onHostDestroy just above cleared the context's current activity; this module is made
        // after that, and its constants fall back to "0000" and "unknow".
        CydeLixNoPromiseModule cydeLix = module(new CydeLixPackage(), CydeLixNoPromiseModule.class);
        assertEquals("0000", cydeLix.getConstants().get("DefaultChannelCode"));
        assertEquals("unknow", cydeLix.getConstants().get("DefaultChannelValue"));
        RecordingPromise promise = new RecordingPromise();
        cydeLix.openSettings(promise);
        // With no current activity, openSettings rejects with
        // JSApplicationIllegalArgumentException instead of resolving.
        assertTrue(promise.answers.get(0) instanceof JSApplicationIllegalArgumentException);
        // forbid() with no current activity leaves FLAG_SECURE off on the old activity's window.
        module(new RNForbidShotPackage(), RNForbidShotModule.class).forbid();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // DrameMex still downloads the update.
        drameMex.gotAppUpdatePager(map("silentDownload", true), url("/app.apk"), null);
        File apk = new File(apkPath());
        for (int i = 0; i < 100 && !apk.exists(); i++) Thread.sleep(100);
        assertTrue(apk.exists());
    }
}
