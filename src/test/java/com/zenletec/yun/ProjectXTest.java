package com.zenletec.yun;

import static com.zenletec.yun.SplashTest.answerSignIn;
import static com.zenletec.yun.SplashTest.awaitAccount;
import static com.zenletec.yun.SplashTest.launchNext;
import static com.zenletec.yun.SplashTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProjectXTest.ShadowLibClient.class)
public class ProjectXTest {
    /**
     * Only product id in the game's product table the tests rely on; gameStart shows its price
     * there is "600", and the pay intent carries the same amount.
     */
    private static final String PRODUCT = "com.zenletec.yun.token0";

    /** Records what reaches the native game. */
    @Implements(LibClient.class)
    public static class ShadowLibClient {
        /**
         * Static, so it outlives each test; signIn clears it first, which keeps every test's list
         * limited to its own calls.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected static void nativeLowMemory() {
            calls.add("lowMemory");
        }

        @Implementation
        protected static void nativeOnPurcharseEnd(String productId, String orderId, String uid, int status) {
            // The order id is left out because it is not fully predictable (buyReportsUnpaid only
            // checks its prefix); an entry reads, for example, "com.zenletec.yun.token0 100000001
            // 2".
            calls.add(productId + " " + uid + " " + status);
        }
    }

    /** Keeps the test JVM alive: refuses System.exit, allows all else. */
    @DoNotInstrument
    static class RefuseExit extends SecurityManager {
        /**
         * An empty check grants every permission, so only exit is refused while this manager is
         * installed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status goes into the message so the test can tell exit(0) from any other code.
            throw new SecurityException("exit " + status);
        }
    }

    private ProjectX game;

    @Before
    public void signIn() {
        ShadowLibClient.calls.clear();
        Robolectric.buildActivity(Splash.class).setup();
        answerSignIn(null);
        awaitAccount();
        game = launchNext(ProjectX.class);
    }

    private static String firstLine(String path) throws Exception {
        // try-with-resources closes the reader even if readLine throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        }
    }

    @Test
    public void gameStart() throws Exception {
        assertEquals(ContainerActivity.STAND_IN_ACCOUNT, ProjectX.getAppUserID());
        assertEquals("600", game.m_products.get(PRODUCT));
        // The first line of /proc/meminfo looks like "MemTotal: 2048000 kB"; dropping non-digits
        // leaves 2048000, and dividing by 1024 expects 2000 (MB).
        String memTotal = firstLine("/proc/meminfo").replaceAll("\\D", "");
        assertEquals(Integer.parseInt(memTotal) / 1024, ProjectX.getAndroidDeviceTotalMemory());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void backKeyEndsGameOtherKeysGoToEngine() {
        // A non-back key is not consumed (false) and leaves the activity running.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(game.isFinishing());
        // Without this manager, the System.exit that back triggers would stop the test JVM; the
        // finally clears it so later tests run normally.
        System.setSecurityManager(new RefuseExit());
        try {
            game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("no System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Because exit threw, nothing after it in the handler ran, so finish must have been called
        // before System.exit.
        assertTrue(game.isFinishing());
    }

    @Test
    public void lowMemoryReachesNativeGame() {
        game.onLowMemory();
        assertEquals("[lowMemory]", ShadowLibClient.calls.toString());
    }

    @Test
    public void deviceFacts() throws Exception {
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
        assertEquals("device-1", ProjectX.getAndroidDeviceIdentifierForVendor());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 × 1048576 = 3145728 bytes, which the game reports as 3, i.e. whole MB.
        memory.availMem = 3L * 1048576;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3, ProjectX.getAndroidDeviceFreeMemory());

        String cpu = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
        // scaling_cur_freq is in kHz, so 1800000 expects 1.8 GHz; where the file can't be read the
        // expected value is 0.
        float ghz = new File(cpu).canRead() ? Float.parseFloat(firstLine(cpu).trim()) / 1e6f : 0f;
        assertEquals(ghz, ProjectX.getAndroidDeviceCPUFrequency(), 1e-6f);
        assertEquals(game, ProjectX.getContext());
    }

    @Test
    public void installPackage() throws Exception {
        // A path to no file starts no activity.
        ProjectX.installPackage("/no/such/file.apk");
        assertNull(nextStarted());

        Path apk = Files.createTempFile("game", ".apk");
        ProjectX.installPackage(apk.toString());
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Compared through the canonical path, so a temp directory reached through a symlink still
        // matches.
        assertEquals(Uri.parse("file://" + apk.toFile().getCanonicalPath()), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Polls up to 50 × 100 ms = 5 s, so the permission change need not be done by the time
        // installPackage returns.
        for (int i = 0; i < 50 && !Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_READ); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_READ));
        assertFalse(Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void linksOpenInBrowser() {
        ProjectX.openAndroidWebsite("http://example.com/site");
        assertBrowserOpened("http://example.com/site");
        ProjectX.openAndroidBBS("http://example.com/bbs");
        assertBrowserOpened("http://example.com/bbs");

        // no stock browser: any browser opens the link
        shadowOf(game.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        for (String url : new String[] {"http://example.com/site", "http://example.com/bbs"}) {
            shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        }
        ProjectX.openAndroidWebsite("http://example.com/site");
        assertEquals(Uri.parse("http://example.com/site"), nextStarted().getData());
        ProjectX.openAndroidBBS("http://example.com/bbs");
        assertEquals(Uri.parse("http://example.com/bbs"), nextStarted().getData());
    }

    private static void assertBrowserOpened(String url) {
        Intent intent = nextStarted();
        assertEquals(Uri.parse(url), intent.getData());
        assertEquals("com.android.browser.BrowserActivity", intent.getComponent().getClassName());
    }

    @Test
    public void saveImageToPhotosAlbum() {
        // The path is relative to the module directory the tests run in; the copy lands in
        // Pictures/yun named by today's date.
        ProjectX.SaveImageToPhotosAlbum("src/main/res/drawable/logo.png");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "yun/" +
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".png");
        assertTrue(saved.length() > 0);
        assertEquals(Uri.fromFile(saved), nextStarted().getData());

        // a second picture on the same day keeps the first
        long first = saved.length();
        // A second save on the same day must not overwrite the first: its URI differs and the
        // first file's length is unchanged.
        ProjectX.SaveImageToPhotosAlbum("src/main/res/drawable/icon.png");
        assertFalse(Uri.fromFile(saved).equals(nextStarted().getData()));
        assertEquals(first, saved.length());
    }

    /** Buys the listed product and plays the pay screen, answering json (null: the stand-in's unpaid). */
    private void buy(String json) {
        // 1025 is the pay function code; the answer is set after buyIPA so it reaches this pay
        // screen's callback.
        ProjectX.buyIPA(PRODUCT, false);
        ContainerActivity.setNextAnswer(json);
        assertEquals(1025, launchNext(ContainerActivity.class).getIntent().getIntExtra("function_code", 0));
    }

    @Test
    public void buyReportsUnpaid() {
        ProjectX.buyIPA(PRODUCT, false);
        Intent pay = nextStarted();
        assertEquals(PRODUCT, pay.getStringExtra("product_id"));
        assertEquals("600", pay.getStringExtra("amount"));
        assertEquals(ContainerActivity.STAND_IN_ACCOUNT, pay.getStringExtra("qihoo_user_id"));
        assertEquals(game.getIntent().getStringExtra("token"), pay.getStringExtra("access_token"));
        // The order id begins with the product id followed by the account id.
        assertTrue(pay.getStringExtra("app_order_id").startsWith(PRODUCT + ContainerActivity.STAND_IN_ACCOUNT));
        Robolectric.buildActivity(ContainerActivity.class, pay).setup();
        assertEquals("[" + PRODUCT + " " + ContainerActivity.STAND_IN_ACCOUNT + " 2]", ShadowLibClient.calls.toString());
    }

    @Test
    public void buyAnswersAndRefusals() {
        String who = PRODUCT + " " + ContainerActivity.STAND_IN_ACCOUNT;
        // error_code 0 gives status 1; any other tested code gives status 2 and shows error_msg in
        // a dialog.
        buy("{\"error_code\":0}");
        assertEquals("[" + who + " 1]", ShadowLibClient.calls.toString());
        buy("{\"error_code\":1,\"error_msg\":\"no money\"}");
        assertEquals("[" + who + " 1, " + who + " 2]", ShadowLibClient.calls.toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("no money", shadowOf(dialog).getMessage().toString());

        // A product missing from the table starts no pay screen.
        ProjectX.buyIPA("unknown.product", false);
        assertNull(nextStarted());
        // A second buy while the first pay screen is pending starts nothing: two calls, one
        // intent.
        ProjectX.buyIPA(PRODUCT, false);
        ProjectX.buyIPA(PRODUCT, false);
        nextStarted();
        assertNull(nextStarted());
    }

    @Test
    public void expiredTokenSignsInAgain() {
        for (int code : new int[] {4009911, 4010201}) {
            Intent intent = new Intent(game, ProjectX.class).putExtra("token", "old").putExtra("qid", "old-user");
            game = Robolectric.buildActivity(ProjectX.class, intent).setup().get();
            buy("{\"error_code\":" + code + "}");
            answerSignIn(null);
            awaitAccount();
            assertEquals(ContainerActivity.STAND_IN_ACCOUNT, ProjectX.getAppUserID());
        }
    }
}
