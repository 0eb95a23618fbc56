package gr.almeto.Bubbles;

import static gr.almeto.Bubbles.BubblesTest.idle;
import static gr.almeto.Bubbles.BubblesTest.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    UpdateServer server;

    @Before
    public void freshStatics() {
        // The static outlives any activity, so clearing it lets awaitSupportUs see only this
        // test's dialog.
        SupportUsDialog.dialogDonate = null;
    }

    @After
    public void stopServer() {
        // Clearing the proxy settings keeps later tests from sending HTTP requests to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) server.stop();
    }

    void serve(String newestVersion) throws Exception {
        // Each call starts a new server on a free port, so a caller that serves twice stops the
        // first server in between.
        server = new UpdateServer(newestVersion);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    static SharedPreferences prefs() {
        // This file holds the check times and the first-launch flag, apart from the
        // "BreakTheBubbles" file that BubblesTest reads for the game's choices.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Break The Bubbles", 0);
    }

    /** A launch after the first, with the last update check and support-us page this long ago. */
    static void lastShown(long updateAgo, long donateAgo) {
        long now = System.currentTimeMillis();
        // The flag set to false marks the first launch as done. For example, lastShown(2 * DAY, 0)
        // makes the update check two days old and the support-us page just shown. commit() writes
        // synchronously, before the launch reads the values.
        prefs().edit().putBoolean("Break The Bubbles1", false)
                .putLong("lastUpdateTime", now - updateAgo)
                .putLong("lastDonateWeek", now - donateAgo).commit();
    }

    static AlertDialog awaitUpdateDialog(long millis) throws InterruptedException {
        // The update dialog is an AlertDialog, so its buttons can be fetched by role.
        return (AlertDialog) BubblesTest.awaitDialog(null, millis);
    }

    static Dialog awaitSupportUs() throws InterruptedException {
        // Polls for up to 40 × 50 = 2 s.
        for (int i = 0; i < 40 && SupportUsDialog.dialogDonate == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return SupportUsDialog.dialogDonate;
    }

    static WebView webView(View v) {
        // Searches depth first and returns the first WebView found, or null when there is none.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** The host's part: WebView tells its client that the page has loaded. */
    static void pageLoaded(WebView web) {
        // Passes the last URL loaded, so the dialog's client reacts as if that very page had
        // finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void newerVersionShowsUpdateDialogWhoseYesOpensTheMarket() throws Exception {
        // The server's "2" is newer than the app's version 1, so the update dialog shows. Its
        // positive button opens a market: URI, and the check time is saved as now.
        serve("2");
        lastShown(2 * DAY, 0);
        Bubbles b = launch();
        AlertDialog d = awaitUpdateDialog(3000);
        assertEquals("Update Available", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
        assertTrue(prefs().getLong("lastUpdateTime", 0) > System.currentTimeMillis() - DAY);
    }

    @Test
    public void sameVersionOrNonNumberShowsNothing() throws Exception {
        // "1" equals the installed version and "no update" is not a number; neither may bring a
        // dialog. The preferences are set again and the server replaced on each pass.
        for (String answer : new String[] {"1", "no update"}) {
            serve(answer);
            lastShown(2 * DAY, 0);
            launch();
            assertNull(answer, awaitUpdateDialog(1500));
            stopServer();
        }
    }

    @Test
    public void firstLaunchOnlyRecordsTimes() throws Exception {
        serve("2");
        // With no saved values, the launch only records both times as now and sets the
        // first-launch flag to false, even though the server offers a newer version.
        launch();
        assertNull(awaitUpdateDialog(1500));
        assertNull(SupportUsDialog.dialogDonate);
        assertFalse(prefs().getBoolean("Break The Bubbles1", true));
        long now = System.currentTimeMillis();
        assertTrue(prefs().getLong("lastUpdateTime", 0) > now - DAY);
        assertTrue(prefs().getLong("lastDonateWeek", 0) > now - DAY);
    }

    @Test
    public void supportUsPageShowsOnceLoaded() throws Exception {
        // A support-us page last shown six days ago is due again; its dialog loads the page with
        // the app, version, device and model, and stays hidden until the page has loaded.
        lastShown(0, 6 * DAY);
        launch();
        Dialog d = awaitSupportUs();
        WebView web = webView(d.getWindow().getDecorView());
        assertEquals("http://apps.example/applications.php?app=Break The Bubbles&version=1&device="
                + Build.DEVICE + "&model=" + Build.MODEL, shadowOf(web).getLastLoadedUrl());
        assertFalse(d.isShowing());
        pageLoaded(web);
        assertTrue(d.isShowing());
    }

    @Test
    public void supportUsPageAskedAgainHoldsOnePageInTheNewestActivity() throws Exception {
        lastShown(0, 6 * DAY);
        ActivityController<Bubbles> first = Robolectric.buildActivity(Bubbles.class).setup();
        Dialog old = awaitSupportUs();
        // The first activity is destroyed before the second launches. Two further requests on the
        // second activity must leave one fresh dialog whose content holds a single page, not one
        // per request.
        first.pause().stop().destroy();
        Bubbles second = launch();
        for (int i = 0; i < 2; i++) SupportUsDialog.showSupportUsDialog(second, "app=again");
        idle();
        Dialog d = SupportUsDialog.dialogDonate;
        assertNotSame(old, d);
        ViewGroup content = d.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        pageLoaded(webView(content));
        assertTrue(d.isShowing());
    }

    @Test
    public void supportUsPageThatFailsToShowResetsItsTimer() throws Exception {
        lastShown(0, 6 * DAY);
        ActivityController<Bubbles> bubbles = Robolectric.buildActivity(Bubbles.class);
        // The dialog set here throws from show(), standing for a window that is gone. After the
        // page loads, the saved time becomes 1 instead of six days ago.
        SupportUsDialog.activity = bubbles.get();
        SupportUsDialog.dialogDonate = new Dialog(RuntimeEnvironment.getApplication()) {
            @Override
            public void show() {
                throw new IllegalStateException("window gone");
            }
        };
        bubbles.setup();
        Dialog d = awaitSupportUs();
        pageLoaded(webView(d.getWindow().getDecorView()));
        assertEquals(1, prefs().getLong("lastDonateWeek", 0));
    }

    @Test
    public void nothingShowsWithoutNetwork() throws Exception {
        serve("2");
        lastShown(2 * DAY, 6 * DAY);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network neither check runs, even though both are due.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertNull(awaitUpdateDialog(1500));
        assertNull(SupportUsDialog.dialogDonate);
    }

    @Test
    public void returnSubstringCutsBetweenMarkers() {
        // With false only the text between the markers is returned ("12"); with true the start
        // marker is kept ("<v>12"). A missing start or end marker gives null.
        String text = "version:<v>12</v>";
        assertEquals("12", UpdateCheck.returnSubstring(text, "<v>", "</v>", false));
        assertEquals("<v>12", UpdateCheck.returnSubstring(text, "<v>", "</v>", true));
        assertNull(UpdateCheck.returnSubstring(text, "<w>", "</v>", false));
        assertNull(UpdateCheck.returnSubstring(text, "<v>", "</w>", false));
    }
}
