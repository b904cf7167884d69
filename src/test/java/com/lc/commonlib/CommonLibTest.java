/*
 * Robolectric tests for the commonlib helpers: logging to a file gated by Constant.IS_DEBUG, file
 * naming and writing, shared-preference defaults, toasts, thread pools, permission checks, locale
 * switching and SSL helpers. setUp passes the Robolectric application to App.initApp before
 * SPUtils.initSP, and later code reaches the context through App.getAppCtx. Constant.IS_DEBUG is
 * static state shared across tests, so the logger test sets it back to false.
 */
package com.lc.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        App.initApp(app);
        SPUtils.initSP();
    }

    /**
     * Returns an empty string when the log file was never written, so the assertions that follow
     * still run.
     */
    private String readLog() throws Exception {
        File log = new File(App.getAppCtx().getFilesDir(), "log/sdk.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void loggerWritesThroughFileUtilsOnlyInDebugButErrorsAlways() throws Exception {
        // With debug off, info is dropped but error is still written; the flag is reset to false
        // afterwards so it does not leak into other tests.
        Constant.IS_DEBUG = false;
        Logger.getInstance().info(CommonLibTest.class, "quiet line");
        Logger.getInstance().error(CommonLibTest.class, "error line", new RuntimeException());
        Constant.IS_DEBUG = true;
        Logger.getInstance().warn(CommonLibTest.class, "debug line");
        Constant.IS_DEBUG = false;
        String log = readLog();
        assertFalse(log.contains("quiet line"));
        // Each line holds the caller's class name, a colon, then the message.
        assertTrue(log.contains(CommonLibTest.class.getName() + ":error line"));
        assertTrue(log.contains(CommonLibTest.class.getName() + ":debug line"));
        // Only checks that a null context throws nothing.
        FileUtils.writeLog(null, "no context");
    }

    @Test
    public void fileUtilsNamesAndWritesStreams() throws Exception {
        assertEquals("a.b.txt", FileUtils.getFileName("/x/y/a.b.txt"));
        // The extension is the text after the last dot, "a.b.txt" giving "txt".
        assertEquals("txt", FileUtils.getFileExtension("/x/y/a.b.txt"));
        // The dot in the directory name does not count, so a file name without a dot gives "".
        assertEquals("", FileUtils.getFileExtension("/x.d/noext"));
        // Writes into a subfolder named by the third argument, with a generated name ending in the
        // given suffix.
        File file = FileUtils.write2SDFromInput(app, ".amr", "egoo",
                new java.io.ByteArrayInputStream("voice".getBytes(StandardCharsets.UTF_8)));
        assertTrue(file.getName().endsWith(".amr"));
        assertEquals("egoo", file.getParentFile().getName());
        assertEquals("voice", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void spUtilsKeepsValuesAndDefaults() {
        SPUtils.putString("s", "v");
        SPUtils.putBoolean("b", true);
        SPUtils.putInt("i", 7);
        assertEquals("v", SPUtils.getString("s"));
        // geteBoolean defaults to false for a missing key, while geteBooleanOrTrue defaults to
        // true.
        assertTrue(SPUtils.geteBoolean("b"));
        assertEquals(7, SPUtils.getInt("i", 0));
        assertEquals("", SPUtils.getString("missing"));
        assertFalse(SPUtils.geteBoolean("missing"));
        assertTrue(SPUtils.geteBooleanOrTrue("missing"));
        // Storing null reads back as "", the same as a missing key.
        SPUtils.putString("s", null);
        assertEquals("", SPUtils.getString("s"));
    }

    @Test
    public void toastShowsOnceInitializedAndInForeground() {
        // initParmas is called before show.
        ToastUtils.getInsctance().initParmas(app);
        ToastUtils.getInsctance().show("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void poolThreadsRunWorkOnEachExecutor() throws Exception {
        CountDownLatch latch = new CountDownLatch(3);
        PoolThreads.getThreadPool().execute(latch::countDown);
        PoolThreads.getNetIOExecutor().execute(latch::countDown);
        PoolThreads.getDiskIOExecutor().execute(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // Repeated calls return the same pool instance.
        assertSame(PoolThreads.getThreadPool(), PoolThreads.getThreadPool());
        // The callable's value comes back through the scheduled future.
        assertEquals("ran", PoolThreads.getTimerSchedues().schedule(() -> "ran", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));

        boolean[] onMain = {false};
        PoolThreads.getMainExecutor().execute(() -> onMain[0] = AppUtil.isMainThread());
        // The main executor posts to the main looper, so the task runs only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onMain[0]);
    }

    @Test
    public void checkPermissionAsksForWhatIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> denied = CheckPremissionUtil.onStartCheck(
                Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA), activity);
        assertEquals(Collections.singletonList(Manifest.permission.READ_CONTACTS), denied);
        CheckPremissionUtil.requestPermissions(activity, denied, 100);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        List<ArrayList<String>> results = new ArrayList<>();
        // After the grant, the callback gets an empty list of still-denied permissions.
        CheckPremissionUtil.onRequestPermissionsResult(new String[]{Manifest.permission.READ_CONTACTS}, activity, results::add);
        assertEquals(Collections.singletonList(new ArrayList<String>()), results);
    }

    @Test
    public void checkPermissionErrorPaths() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null list or a null activity gives null instead of a list.
        assertNull(CheckPremissionUtil.onStartCheck(null, activity));
        assertNull(CheckPremissionUtil.onStartCheck(Collections.singletonList(Manifest.permission.CAMERA), null));
        CheckPremissionUtil.requestPermissions(activity, new ArrayList<>(), 1);
        // An empty list requests nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        List<ArrayList<String>> results = new ArrayList<>();
        CheckPremissionUtil.onRequestPermissionsResult(new String[0], activity, results::add);
        CheckPremissionUtil.onRequestPermissionsResult(new String[]{Manifest.permission.CAMERA}, null, results::add);
        // Neither an empty result array nor a null activity reaches the callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void setLanguageSwitchesTheLocale() {
        SetLanguageUtils.setLanguage(Locale.ENGLISH);
        assertTrue(SetLanguageUtils.updateLanguage(app));
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);
        SetLanguageUtils.setLanguage(Locale.TRADITIONAL_CHINESE);
        SetLanguageUtils.updateLanguage(app);
        assertEquals(Locale.TRADITIONAL_CHINESE, app.getResources().getConfiguration().locale);
        // A locale that is not one of the three constants falls back to the device default.
        SetLanguageUtils.setLanguage(Locale.GERMAN);
        // A locale outside the three constants is stored as -1 under LANGUAGE_STYLE.
        assertEquals(-1, SPUtils.getInt(Constant.LANGUAGE_STYLE, 0));
        SetLanguageUtils.updateLanguage(app);
        assertEquals(Locale.getDefault(), app.getResources().getConfiguration().locale);
        // A null context gives false.
        assertFalse(SetLanguageUtils.updateLanguage(null));
    }

    @Test
    public void sslVerifyGivesFactoryAndDefaultVerifier() {
        assertNotNull(SSLVerify.createSSLSocketFactory());
        // The verifier is the JVM's default one, not a custom one.
        assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), SSLVerify.getHostNameVerifier());
    }
}
