/*
 * Robolectric tests drive start-up through LoadingActivity against the server that TestHost
 * starts, then check which activity it opens and what it stores in UserData. The launch helper
 * waits for the PrivacyDialog when given a callback and runs the callback while the dialog is
 * showing. It then waits for the loading activity to finish and returns the intent it started.
 * Some tests move HTTP traffic by changing the http.proxyPort system property, and each restores
 * the saved value in a finally block. The crash handler, the update download, the split-body
 * download and the guide dialog are covered the same way.
 */
package com.dorletec.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Both are set again in setUp before each test, so a test never reads objects left over from
     * an earlier test.
     */
    private Application app;
    private UserData ud;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class, before the first test, so every launch has a server to reach.
        TestHost.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ud = new UserData(app);
    }

    /** Runs LoadingActivity until it finishes; returns the activity it started, or null. */
    private Intent launch(Runnable onPrivacy) throws Exception {
        // setup() takes the activity through create, start and resume. Its start-up work finishes
        // later, so the helper polls instead of asserting at once.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        if (onPrivacy != null) {
            // The callback runs only after the dialog exists, so it can find the dialog's buttons.
            // A launch that never shows the dialog makes this wait fail.
            TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
            onPrivacy.run();
        }
        // Waiting for finishing, not for a started activity, also covers a refusal that starts
        // nothing.
        TestHost.waitFor(loading::isFinishing);
        // Returns null when the activity finished without starting another, which the refusal
        // tests assert.
        return shadowOf(loading).getNextStartedActivity();
    }

    private static void privacyButton(int id) {
        // Always clicks in the latest dialog, so the privacy dialog must be the last one shown
        // when this is called.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void agreedConsentSavesConfigAndOpensMain() throws Exception {
        Intent next = launch(() -> privacyButton(R.id.btn_enter));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The consent flag and the config values below must all be stored by the time the activity
        // finishes.
        assertEquals("1", ud.getDate("ischecked", "0"));
        assertEquals("1", ud.getDate("isneedcoin", ""));
        assertEquals("0", ud.getDate("isupdate", ""));
        assertEquals(2, ud.getInt("bosscount", 0));
        assertFalse(ud.getDate("contactus", "").isEmpty());
        // A second launch without a callback waits for no dialog. It reaches MainActivity only
        // because consent is already stored.
        assertEquals(MainActivity.class.getName(), launch(null).getComponent().getClassName());
    }

    @Test
    public void consentLinksOpenTheTermsAndRefusalClosesTheApp() throws Exception {
        assertNull(launch(() -> {
            TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
            Spanned text = (Spanned) tips.getText();
            // Clicks every clickable span in the tips text. The asserts below expect two starts,
            // first PrivacyPolicyActivity and then TermsActivity.
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                link.onClick(tips);
            }
            // These starts are read from the application's shadow in the order they were made.
            Intent privacy = shadowOf(app).getNextStartedActivity();
            assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
            assertEquals(TermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // Builds the policy screen from the captured intent. Its WebView is expected as the
            // first child of web_view_container.
            WebView page = (WebView) ((ViewGroup) Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup()
                    .get().findViewById(R.id.web_view_container)).getChildAt(0);
            assertEquals("file:///android_asset/privacy.html", shadowOf(page).getLastLoadedUrl());
            // Exit ends the flow without a next activity, so the outer assertNull holds.
            privacyButton(R.id.btn_exit);
        }));
        assertEquals("0", ud.getDate("ischecked", "0"));
    }

    @Test
    public void consentIsAskedWithoutAUsableConfig() throws Exception {
        // Saved so the finally block can put the proxy port back for later tests.
        String port = System.getProperty("http.proxyPort");
        int closedPort;
        // Opening and closing a socket on port 0 yields a port with no listener, so the app's
        // request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        // This server answers 200 with an HTML page instead of the config, so the second round
        // gets a response it cannot use.
        try (ServerSocket odd = serve("HTTP/1.0 200 OK\r\n\r\n<html>busy</html>")) {
            // No answer at all, then an answer that is not the config list.
            for (int p : new int[]{closedPort, odd.getLocalPort()}) {
                System.setProperty("http.proxyPort", "" + p);
                // Clears the dialog record so launch waits for this round's privacy dialog, not
                // the previous one.
                ShadowDialog.reset();
                assertNull(launch(() -> privacyButton(R.id.btn_exit)));
            }
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals("0", ud.getDate("ischecked", "0"));
    }

    @Test
    public void crashIsSavedAndOfferedOnTheNextStart() throws Exception {
        // Calls the default handler directly, without throwing, so the test thread survives while
        // the handler stores the trace.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        assertTrue(ud.getDate("last_crash_log", "").contains("IllegalStateException: boom"));
        // Consent is stored first so the launch skips the privacy dialog and reaches the crash
        // prompt.
        ud.saveDate("ischecked", "1");
        Intent next = launch(null);
        // The crash dialog is shown while MainActivity is still started, so the prompt does not
        // block start-up.
        AlertDialog crash = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到上次异常", shadowOf(crash).getTitle().toString());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        crash.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before the stored log is read.
        TestHost.idle();
        // With "x" as the default, the assert passes only if an empty value is stored for the key.
        assertEquals("", ud.getDate("last_crash_log", "x"));
    }

    @Test
    public void outdatedVersionDownloadsAndInstallsTheUpdate() throws Exception {
        // An older versionName on the installed package makes start-up store isupdate as "1".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "26.01.01";
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Installs are allowed and external storage is reported mounted, so the download and
        // install path can run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ud.saveDate("ischecked", "1");
        // Marking the guide as seen keeps MainActivity from showing the guide dialog during the
        // update.
        ud.saveDate("has_seen_guide", "1");
        Intent next = launch(null);
        assertEquals("1", ud.getDate("isupdate", ""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The install intent is started after a download that runs in the background, so the test
        // polls for it.
        TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is served through the app's FileProvider authority, under download/boss.apk in
        // the files directory.
        assertEquals("content://com.dorletec.boss.myfileprovider/download/boss.apk", install.getData().toString());
        File apk = new File(app.getFilesDir(), "download/boss.apk");
        // Only a file of more than 60000 bytes passes, so a partly written download fails.
        assertTrue(apk.length() > 60000);
    }

    @Test
    public void downloadsReadTheWholeBody() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // new char[3000] holds only '\0' characters, so replace turns it into 3000 'a' characters.
        String body = new String(new char[3000]).replace('\0', 'a');
        // The reply gives Content-Length 3000, and serve sends it in two parts 200 ms apart. A
        // download that stops after its first read returns only part of the body and fails.
        try (ServerSocket slow = serve("HTTP/1.0 200 OK\r\nContent-Length: 3000\r\n\r\n" + body)) {
            System.setProperty("http.proxyPort", "" + slow.getLocalPort());
            // Both the static and the instance DownLoadBytes are checked against the same body.
            assertEquals(body, new String(HttpToolkit.DownLoadBytes("http://api.example/a.txt"), "UTF-8"));
            assertEquals(body, new String(new HttpToolkit("http://api.example/a.txt").DownLoadBytes(), "UTF-8"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Answers every request on a new port with the reply, sent in two parts 200 ms apart. */
    private static ServerSocket serve(String reply) throws Exception {
        // Port 0 lets the system choose a free port, which the caller reads from the returned
        // socket.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // When the caller closes the socket, accept throws, the catch swallows it, and this
            // check then ends the thread.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // Reads one chunk of the request, up to 4096 bytes, without parsing it, before
                    // sending the reply.
                    s.getInputStream().read(new byte[4096]);
                    byte[] b = reply.getBytes("UTF-8");
                    // For the 3041-byte reply used in downloadsReadTheWholeBody, 1520 bytes go out
                    // first and the other 1521 bytes follow after the pause.
                    s.getOutputStream().write(b, 0, b.length / 2);
                    s.getOutputStream().flush();
                    Thread.sleep(200);
                    s.getOutputStream().write(b, b.length / 2, b.length - b.length / 2);
                } catch (Exception ignored) {
                }
            }
        }).start();
        return server;
    }

    @Test
    public void guideShowsOnTheFirstStartOnly() {
        // has_seen_guide is not stored yet, so this first start shows the guide.
        Robolectric.buildActivity(MainActivity.class).setup();
        GuideDialog guide = (GuideDialog) ShadowDialog.getLatestDialog();
        // Five clicks on next are needed before the guide closes.
        for (int i = 0; i < 5; i++) {
            guide.findViewById(R.id.tv_guide_next).performClick();
        }
        // Runs the posted work so the guide's dismissal and the stored flag can be seen.
        TestHost.idle();
        assertFalse(guide.isShowing());
        assertEquals("1", ud.getDate("has_seen_guide", ""));
        // Clears the dialog record, so a null afterwards means the second start showed no dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
