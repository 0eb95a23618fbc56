/*
 * Drives the Bubbles activity under Robolectric the way a player would: it launches the activity
 * through its launcher intent, clicks the 42 bubble views, picks options-menu items and presses
 * keys, then checks drawables, dialogs, notifications, saved choices and started intents. The
 * static helpers are shared with Launch and UpdateCheckTest. The app does part of its work on its
 * own threads and posts results to the main looper. For that reason awaitDialog and playing sleep
 * in short steps and call idle() between them, since a check made at once could miss a dialog or a
 * player that has not appeared yet.
 */
package gr.almeto.Bubbles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BubblesTest {
    /**
     * The six drawables a popped bubble may show; a pop picks one of them, which is why tests
     * check membership rather than one id.
     */
    static final List<Integer> BREAKS = Arrays.asList(R.drawable.break1, R.drawable.break2,
            R.drawable.break3, R.drawable.break4, R.drawable.break5, R.drawable.break6);

    @Before
    public void hostPlaysSounds() {
        // The host's part: Robolectric's MediaPlayer opens only data sources it has media info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Launches Bubbles as a launcher does, through the manifest's MAIN/LAUNCHER intent. */
    static Bubbles launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("gr.almeto.Bubbles");
        // setup() runs create, start, postCreate and resume, and makes the activity visible;
        // idle() then runs whatever those steps posted to the main looper.
        Bubbles b = Robolectric.buildActivity(Bubbles.class, launcher).setup().get();
        idle();
        return b;
    }

    static void idle() {
        // The main looper does not run posted tasks by itself here, so every helper that lets the
        // app react ends with this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ImageView bubble(Bubbles b, int i) {
        // Maps index 0..41 to the ids ImageView01..ImageView66, with row i / 6 and column i % 6 +
        // 1; for example i = 7 gives "ImageView12" and i = 41 gives "ImageView66".
        String name = "ImageView" + (i / 6) + (i % 6 + 1);
        return b.findViewById(b.getResources().getIdentifier(name, "id", b.getPackageName()));
    }

    static int image(ImageView v) {
        // Reads which drawable resource the view shows, so a bubble's state is compared as
        // R.drawable.full or one of BREAKS.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    static void menu(Bubbles b, int id) {
        // Runs the options-menu item with this id as if it had been chosen, which reaches the
        // activity's onOptionsItemSelected without opening the menu.
        b.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle();
    }

    /** Lets the app's threads run until a dialog other than {@code previous} shows, or null. */
    static Dialog awaitDialog(Dialog previous, long millis) throws InterruptedException {
        // Polls every 50 ms until the deadline. The dialog comes from the app's own threads, so
        // one idle() is not enough. ShadowDialog keeps returning the last dialog even after it is
        // dismissed, which is why the previous one is skipped.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != previous && d.isShowing()) return d;
        }
        return null;
    }

    static Dialog playRound(Bubbles b, Dialog previous) throws InterruptedException {
        // Pops every bubble once in index order, which ends the round; the end-of-round dialog is
        // then awaited for up to 3 s.
        for (int i = 0; i < 42; i++) bubble(b, i).performClick();
        return awaitDialog(previous, 3000);
    }

    static NotificationManager notifications() {
        // Vibration is checked through notification 1 and its vibrate pattern, not through a
        // Vibrator.
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Waits for the four pop players that onCreate's threads create, then tells which play. */
    static int playing(Bubbles b) throws Exception {
        int count = 0;
        for (String name : new String[] {"mp0", "mp1", "mp2", "mp3"}) {
            java.lang.reflect.Field f = Bubbles.class.getDeclaredField(name);
            f.setAccessible(true);
            // Each field is polled for up to 100 × 20 ms = 2 s, because onCreate's threads fill
            // mp0..mp3 some time after launch; only after that is isPlaying counted.
            for (int i = 0; i < 100 && f.get(b) == null; i++) Thread.sleep(20);
            if (((MediaPlayer) f.get(b)).isPlaying()) count++;
        }
        return count;
    }

    static boolean pref(String key) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("BreakTheBubbles", 0).getBoolean(key, true);
    }

    /** Picks a choice's menu item and checks its toast and saved value. */
    static void toggle(Bubbles b, int id, String word, String key, boolean on) {
        menu(b, id);
        // For example toggle(b, 2, "Vibration", "vibration", false) expects the toast "Vibration
        // is disabled" and a saved false.
        assertEquals(word + (on ? " is enabled" : " is disabled"), ShadowToast.getTextOfLatestToast());
        assertEquals(on, pref(key));
    }

    @Test
    public void startShowsFullGrid() {
        Bubbles b = launch();
        assertEquals("Break The Bubbles", b.getTitle().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
        Set<ImageView> grid = new HashSet<>();
        for (int i = 0; i < 42; i++) {
            grid.add(bubble(b, i));
            assertEquals(R.drawable.full, image(bubble(b, i)));
        }
        // 42 distinct views in the set proves that no two indices map to the same ImageView.
        assertEquals(42, grid.size());
        View root = b.findViewById(R.id.Linear01);
        assertEquals(R.drawable.no, shadowOf(root.getBackground()).getCreatedFromResId());
        assertTrue(b.findViewById(R.id.ad) instanceof com.admob.android.ads.AdView);
    }

    @Test
    public void popBreaksABubbleOnceWithVibrationAndSound() throws Exception {
        Bubbles b = launch();
        // Called first only to wait until all four players exist, so the count after the pop
        // reflects the pop alone.
        playing(b);
        ImageView v = bubble(b, 7);
        v.performClick();
        int broken = image(v);
        assertTrue(BREAKS.contains(broken));
        // One pop posts notification 1 with the pattern {5, 50, 0, 0}, and exactly one pop player
        // is playing afterwards.
        assertArrayEquals(new long[] {5, 50, 0, 0},
                shadowOf(notifications()).getNotification(1).vibrate);
        assertEquals(1, playing(b));

        // Clearing the notifications makes the second click observable: a popped bubble must
        // neither change its image nor vibrate again.
        notifications().cancelAll();
        v.performClick();
        assertEquals(broken, image(v));
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void popsShowAllSixBreakImagesAndNothingElse() throws Exception {
        Bubbles b = launch();
        Set<Integer> shown = new HashSet<>();
        Dialog d = null;
        // Three rounds give 126 popped images, and their union must equal exactly the six BREAKS;
        // a bubble left full or any other image would make the sets differ. Passing d on makes
        // each wait skip the dialog of the round before.
        for (int round = 0; round < 3; round++) {
            d = playRound(b, d);
            for (int i = 0; i < 42; i++) shown.add(image(bubble(b, i)));
            d.findViewById(R.id.DialogYNButton1).performClick();
            idle();
        }
        assertEquals(new HashSet<>(BREAKS), shown);
    }

    @Test
    public void roundEndsWhenAll42DifferentBubblesArePopped() throws Exception {
        Bubbles b = launch();
        bubble(b, 0).performClick();
        // Bubble 0 is clicked twice, so 42 clicks reach only 41 different bubbles, and no dialog
        // within 1.5 s shows that repeats are not counted.
        for (int i = 0; i < 41; i++) bubble(b, i).performClick();
        assertNull(awaitDialog(null, 1500));

        bubble(b, 41).performClick();
        Dialog d = awaitDialog(null, 3000);
        assertEquals("Break The Bubbles!", shadowOf(d).getTitle().toString());
        ImageView icon = d.findViewById(R.id.DialogYNImage);
        assertEquals(R.drawable.icon, image(icon));
        String text = ((TextView) d.findViewById(R.id.DialogYNText)).getText().toString();
        // The time must be a positive whole number of milliseconds; zero or a leading zero fails
        // the pattern.
        assertTrue(text, text.matches("You got [1-9][0-9]* milliseconds!\nStart again\\?"));
        assertEquals("Yes!!!", ((Button) d.findViewById(R.id.DialogYNButton1)).getText().toString());
        assertEquals("No...", ((Button) d.findViewById(R.id.DialogYNButton2)).getText().toString());
    }

    @Test
    public void yesStartsAFreshRoundAndNoQuits() throws Exception {
        Bubbles b = launch();
        Dialog first = playRound(b, null);
        first.findViewById(R.id.DialogYNButton1).performClick();
        idle();
        // Yes closes the dialog, sets every bubble back to full and keeps the activity running.
        assertFalse(first.isShowing());
        for (int i = 0; i < 42; i++) assertEquals(R.drawable.full, image(bubble(b, i)));
        assertFalse(b.isFinishing());

        // The fresh count starts at the first pop of the new round.
        bubble(b, 3).performClick();
        // Item 1 (start again) ends the round after a single pop of the new round, giving a second
        // dialog; No on that dialog finishes the activity.
        menu(b, 1);
        Dialog second = awaitDialog(first, 3000);
        assertNotNull(second);
        second.findViewById(R.id.DialogYNButton2).performClick();
        idle();
        assertFalse(second.isShowing());
        assertTrue(b.isFinishing());
    }

    @Test
    public void startAgainEndsARoundOnlyOnceItHasBegun() throws Exception {
        Bubbles b = launch();
        menu(b, 1);
        // Before any pop, item 1 brings no dialog within 1.5 s; after the first pop it does.
        assertNull(awaitDialog(null, 1500));

        bubble(b, 0).performClick();
        menu(b, 1);
        assertNotNull(awaitDialog(null, 3000));
    }

    @Test
    public void vibrationChoiceIsSavedAndDecidesPops() {
        Bubbles b = launch();
        toggle(b, 2, "Vibration", "vibration", false);
        // The menu icon follows the choice: off shows button_onoff_indicator_off.
        assertEquals(android.R.drawable.button_onoff_indicator_off, icon(b.vibrateItem));

        // A second activity reads the saved false, so its pop posts no notification; switching the
        // choice back on there makes the next pop vibrate again.
        Bubbles restarted = launch();
        bubble(restarted, 0).performClick();
        assertNull(shadowOf(notifications()).getNotification(1));

        toggle(restarted, 2, "Vibration", "vibration", true);
        assertEquals(android.R.drawable.button_onoff_indicator_on, icon(restarted.vibrateItem));
        bubble(restarted, 1).performClick();
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void soundChoiceIsSavedAndDecidesPops() throws Exception {
        Bubbles b = launch();
        toggle(b, 3, "Sound", "sound", false);
        assertEquals(android.R.drawable.ic_lock_silent_mode, icon(b.playsoundItem));

        Bubbles restarted = launch();
        // Waits for the new activity's players before the pop so that a count of 0 means the pop
        // played nothing.
        playing(restarted);
        bubble(restarted, 0).performClick();
        assertEquals(0, playing(restarted));

        toggle(restarted, 3, "Sound", "sound", true);
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, icon(restarted.playsoundItem));
        bubble(restarted, 1).performClick();
        assertEquals(1, playing(restarted));
    }

    @Test
    public void donateOpensTheDonatePage() {
        Bubbles b = launch();
        menu(b, 4);
        // Item 4 starts an ACTION_VIEW intent; the URL keeps a raw space in the app name.
        Intent page = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.bubbles.example/donate/app.php?app=Break The Bubbles",
                page.getData().toString());
    }

    @Test
    public void exitFinishesAndEndsTheRoundsCounter() throws Exception {
        Bubbles b = launch();
        // The thread set is taken before the first pop, so the thread that pop starts is found as
        // a new thread whose class is nested in Bubbles; findFirst().get() throws if no such
        // thread appeared.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        bubble(b, 0).performClick();
        Thread counter = Thread.getAllStackTraces().keySet().stream().filter(t ->
                !before.contains(t) && t.getClass().getEnclosingClass() == Bubbles.class)
                .findFirst().get();
        // Item 5 finishes the activity, and the counter thread must end within 3 s without showing
        // the end-of-round dialog.
        menu(b, 5);
        assertTrue(b.isFinishing());
        counter.join(3000);
        assertFalse(counter.isAlive());
        assertNull(awaitDialog(null, 500));
    }

    @Test
    public void unknownMenuItemIsLeftToOthers() {
        // Item 99 is not handled, so false passes it on to other handlers.
        assertFalse(launch().onOptionsItemSelected(new RoboMenuItem(99)));
    }

    @Test
    public void volumeKeysStepMusicVolumeAndOtherKeysGoToDefault() {
        Bubbles b = launch();
        AudioManager audio = b.getSystemService(AudioManager.class);
        // From 5 the steps give 5 → 6 on up and 6 → 5 → 4 on two downs, one step each, and each
        // key is consumed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back goes to the default handling and finishes the activity, leaving the volume at 4.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void adViewIsHiddenWhileItHasNoAdUntilPause() throws Exception {
        // Built without the launcher intent; only the ad view's visibility is of interest here.
        org.robolectric.android.controller.ActivityController<Bubbles> controller =
                Robolectric.buildActivity(Bubbles.class).setup();
        View ad = controller.get().findViewById(R.id.ad);
        // After a wait of over two seconds the app has found that the ad view has no ad and hidden
        // it.
        Thread.sleep(2300);
        idle();
        assertEquals(View.GONE, ad.getVisibility());

        // After pause, the view is forced visible and stays visible through a further wait, so no
        // check hides it again once the activity is paused.
        controller.pause();
        Thread.sleep(2100);
        idle();
        ad.setVisibility(View.VISIBLE);
        Thread.sleep(2300);
        idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
    }
}
