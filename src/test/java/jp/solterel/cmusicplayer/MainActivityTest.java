/*
 * Robolectric tests that drive MainActivity through its play/pause button, the Back key dialog and
 * its lifecycle, then check the 30 cells, their progress bars, the title and genre texts, the
 * "playtime" preferences and the progress notification. Each test seeds preferences if needed,
 * then calls launch(); play() taps and polls until a cell turns red, returning that randomly
 * chosen slot. The timers post to the main looper in real time, so waitFor and sleep pass
 * wall-clock time and then idle the looper to run what was posted. The @Before method makes every
 * song decodable, and the @After method pauses a still-playing activity.
 */
package jp.solterel.cmusicplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void decodeAudio() {
        // Robolectric's MediaPlayer rejects a data source it has no MediaInfo for; here every
        // source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopTimers() {
        // A destroyed activity is skipped; a playing one is tapped once, which pauses it so its
        // timers do not run on into the next test.
        if (activity != null && !activity.isDestroyed() && playing()) {
            tap();
        }
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and shown.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private SharedPreferences playtime() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("playtime", Context.MODE_PRIVATE);
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the timers' posts run on the main looper until the condition holds, within a bound. */
    private void waitFor(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        // The bound is real time because the posts come from real elapsed time; the condition is
        // checked after each idle and fails with "timed out" once maxMillis has passed.
        long end = System.currentTimeMillis() + maxMillis;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }

    private void tap() {
        // Pending posts are run first so the click sees the state the timers have already
        // produced.
        idle();
        activity.findViewById(R.id.btnStop).performClick();
    }

    private boolean pressKey(int keyCode) {
        idle();
        // Returns true when the activity consumed the key, which the Back and Home tests assert.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Answers the dialog that Back shows, with BUTTON_POSITIVE (Yes) or BUTTON_NEGATIVE (No). */
    private void answer(int button) {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(); // the dialog hands the click on through the main looper
    }

    private static int resId(Drawable drawable) {
        // The resource id the drawable was inflated from, so tests can compare images by id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private boolean playing() {
        // The tests treat stop_1 on the button as playing; stop_2 is what it shows at launch.
        return resId(((ImageView) activity.findViewById(R.id.btnStop)).getDrawable()) == R.drawable.stop_1;
    }

    private ImageView cell(int slot) {
        // Slots are 0-based and view names 1-based: slot 0 is imageCell1, slot 29 is imageCell30.
        return activity.findViewById(activity.getResources().getIdentifier("imageCell" + (slot + 1), "id", activity.getPackageName()));
    }

    private ProgressBar bar(int slot) {
        return activity.findViewById(activity.getResources().getIdentifier("progressBar" + (slot + 1), "id", activity.getPackageName()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The slot whose cell is red; there is exactly one once a song has taken over. */
    private int redSlot() {
        // -1 means no red cell; a second red cell fails the assertion.
        int found = -1;
        for (int slot = 0; slot < 30; slot++) {
            if (resId(cell(slot).getDrawable()) == R.drawable.cell_red) {
                assertEquals("one red cell", -1, found);
                found = slot;
            }
        }
        return found;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int notifiedProgress() {
        // Assumes at least one notification has been posted.
        return notifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS);
    }

    /** Taps play and waits for the first song to take over, 300 ms later. */
    private int play() throws InterruptedException {
        tap();
        waitFor(() -> redSlot() != -1, 2000);
        return redSlot();
    }

    @Test
    public void launchShowsTheSongsAndTheirSavedPlayTime() {
        // Keys are slot indices as strings and values are milliseconds: 7500 of the 15000 ms that
        // make a full bar gives progress 50.
        playtime().edit().putLong("29", 7500).commit(); // the last slot, restored only once all 30 songs loaded
        launch();

        for (int id : new int[] {R.id.btnStop, R.id.txtTitle, R.id.txtGenre, R.id.adView}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(R.drawable.stop_2, resId(((ImageView) activity.findViewById(R.id.btnStop)).getDrawable()));
        for (int slot = 0; slot < 30; slot++) {
            assertEquals(R.drawable.cell, resId(cell(slot).getDrawable()));
            assertEquals(slot == 29 ? 50 : 0, bar(slot).getProgress());
            assertEquals(R.drawable.progress_custom, resId(bar(slot).getProgressDrawable()));
        }
    }

    @Test
    public void savedPlayTimeOfFifteenSecondsRestoresAsAFullBar() {
        // 14999 ms keeps the ordinary bar drawable, while exactly 15000 switches to the full one
        // at progress 100.
        playtime().edit().putLong("3", 14999).putLong("4", 15000).commit();
        launch();

        assertEquals(R.drawable.progress_custom, resId(bar(3).getProgressDrawable()));
        assertEquals(R.drawable.progress_custom_full, resId(bar(4).getProgressDrawable()));
        assertEquals(100, bar(4).getProgress());
    }

    @Test
    public void playHandsOverToARandomSongWithItsNotification() throws Exception {
        launch();
        // The song is picked at random, so the checks below use the returned slot.
        int slot = play();

        // Titles are "Song n" with n 1-based, so slot 0 shows "Song 1".
        assertEquals("Song " + (slot + 1), text(R.id.txtTitle));
        assertFalse(text(R.id.txtGenre).isEmpty());
        assertEquals(R.drawable.progress_custom_self, resId(bar(slot).getProgressDrawable()));
        assertTrue(playing());

        // the next 100 ms tick notifies the new song
        waitFor(() -> text(R.id.txtGenre).equals(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString()), 1000);
        Notification notification = notifications().get(0);
        assertEquals(text(R.id.txtTitle), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Sending the content intent must start MainActivity again, seen as the application's next
        // started activity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleSavesTheOutgoingSongAndHandsOverAgain() throws Exception {
        launch();
        int first = play();
        // Snapshot taken after the first song took over; any later change means the outgoing
        // song's time was saved.
        Map<String, ?> saved = playtime().getAll();

        waitFor(() -> !playtime().getAll().equals(saved), 8500);

        long playTime = playtime().getLong(String.valueOf(first), 0);
        assertTrue(playTime >= 700);
        int next = redSlot();
        assertEquals("Song " + (next + 1), text(R.id.txtTitle));
        assertEquals(R.drawable.progress_custom_self, resId(bar(next).getProgressDrawable()));
        // The random next song may be the same slot, which then stays red, so the old-cell checks
        // only hold when it differs.
        if (next != first) {
            assertEquals(R.drawable.cell, resId(cell(first).getDrawable()));
            assertEquals(R.drawable.progress_custom, resId(bar(first).getProgressDrawable()));
            // For example, 4500 ms saved gives 100 * 4500 / 15000 = 30; the delta of 1 allows for
            // rounding.
            assertEquals((int) (100 * playTime / 15000), bar(first).getProgress(), 1);
        }
    }

    @Test
    public void playTimeGrowsOnTheBarAndInTheNotification() throws Exception {
        launch();
        // Taken before the tap, so the elapsed time bounds any play time gained.
        long start = System.currentTimeMillis();
        int slot = play();
        sleep(600);

        // 100 ms of play time a 100 ms tick, so no more than the time since the tap; 1 % is 150 ms
        int progress = bar(slot).getProgress();
        // For example, after 700 ms elapsed a progress of 4 is allowed (600 ms) but 5 (750 ms) is
        // not.
        assertTrue(progress > 0 && progress * 150 <= System.currentTimeMillis() - start);
        // The notification is read after the bar, so it may equal it or be one point ahead.
        assertTrue(notifiedProgress() - progress <= 1 && notifiedProgress() >= progress);
    }

    @Test
    public void playTimeStopsGrowingAtFifteenSeconds() throws Exception {
        SharedPreferences.Editor editor = playtime().edit();
        for (int slot = 0; slot < 30; slot++) {
            // Every slot is seeded because the playing slot is random; 100 ms more reaches 15000.
            editor.putLong(String.valueOf(slot), 14900);
        }
        editor.commit();
        launch();
        int slot = play();
        sleep(600);

        // After 600 ms the bar has passed 15000 ms and must stay capped at 100.
        assertEquals(100, bar(slot).getProgress());
        assertEquals(R.drawable.progress_custom_full, resId(bar(slot).getProgressDrawable()));
        assertEquals(100, notifiedProgress());
    }

    @Test
    public void tapPausesAndResumesWithFreshTimers() throws Exception {
        launch();
        int slot = play();
        tap();
        int paused = bar(slot).getProgress();
        sleep(500);

        assertFalse(playing());
        assertEquals(paused, bar(slot).getProgress());
        // Pausing keeps the current song's cell red.
        assertEquals(slot, redSlot());

        tap();
        assertTrue(playing());
        // Either the bar grows or a shuffle has moved to another slot; both show the fresh timers
        // run.
        waitFor(() -> bar(slot).getProgress() > paused || redSlot() != slot, 1000);
    }

    @Test
    public void backThenYesPausesAndCancelsTheNotification() throws Exception {
        launch();
        int slot = play();

        // Back is consumed instead of closing the activity, and a confirmation dialog is shown.
        assertTrue(pressKey(KeyEvent.KEYCODE_BACK));
        // The title must match this exact text.
        assertEquals("アプリケーションの終了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        int progress = bar(slot).getProgress();
        // 400 ms covers several 100 ms ticks, so a timer still running would move the bar.
        sleep(400);

        assertTrue(notifications().isEmpty());
        assertEquals(progress, bar(slot).getProgress());
        // Home is still reported as handled after Yes.
        assertTrue(pressKey(KeyEvent.KEYCODE_HOME));
    }

    @Test
    public void backThenNoLeavesTheSongPlaying() throws Exception {
        launch();
        int slot = play();

        pressKey(KeyEvent.KEYCODE_BACK);
        answer(AlertDialog.BUTTON_NEGATIVE);
        int progress = bar(slot).getProgress();
        waitFor(() -> bar(slot).getProgress() > progress || redSlot() != slot, 1000);

        assertTrue(playing());
        // Exactly one notification remains, the one for the song still playing.
        assertEquals(1, notifications().size());
    }

    @Test
    public void destroyStopsTheTimersAndReleasesThePlayer() throws Exception {
        launch();
        int slot = play();
        controller.pause().stop().destroy();
        // The player is private, so it is read by reflection to check its shadow's state.
        Field player = MainActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications were cleared just above, so one posted by a timer during the sleep would
        // fail the check below.
        int progress = bar(slot).getProgress();
        sleep(400);

        // ShadowMediaPlayer reports END once release() has been called.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(activity)).getState());
        assertTrue(notifications().isEmpty());
        assertEquals(progress, bar(slot).getProgress());
    }

    @Test
    public void adBannerLivesWithTheActivity() {
        launch();

        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // Drives pause, resume, pause again, stop and destroy; the test passes as long as none of
        // them throws.
        controller.pause().resume().pause().stop().destroy();
    }
}
