/*
 * Drives MainActivity through Robolectric as a player would: menu, start screen, tutorial,
 * dragging the safe dial, locks, the opened-safe and share panels, the countdown and the police,
 * and the ad and share hooks. Each test starts from the fresh activity built in launch() and
 * usually reaches a running round through begin(). The private helpers below turn dial angles into
 * touch events, advance the paused main looper with idle(), and read views, drawables, logs and
 * started intents back. Tests also set and read the activity's fields (newPoint, nextSafe,
 * countToOpen, the players) to pick targets or safes and to check state the screen does not show.
 */
package com.mireza.safe2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both are set fresh in launch(); the controller is kept so a test can take the activity
     * through pause and stop.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        // The animation library keeps its running animations in static lists that outlive a test.
        ValueAnimator.clearAllAnimations();
        // Every sound reports a 5 second length with no preparing delay, so the players prepare
        // and still report playing when a test checks them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Built from the manifest's launcher intent, so the first test also checks which activity
        // that intent names.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mireza.safe2");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // Runs the first 100 ms of posted work before any test looks at the screen.
        idle(100);
    }

    @Test
    public void launchShowsTheMenuFullScreen() {
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNull(activity.getSupportActionBar());
        assertShown(R.id.startscreen, R.id.menu_start, R.id.menu_more);
        assertNotNull(activity.click1);
        assertNotNull(activity.unlock_step);
        // The first safe's countdown shows its full 90 seconds before any touch.
        assertEquals("Time: 90 sec", text(R.id.timer));
        assertTrue(ShadowLog.getLogsForTag("SendStat").stream().anyMatch(log -> log.msg.equals("requestData")));
    }

    @Test
    public void menuStartSetsUpTheFirstSafe() {
        click(R.id.menu_start);
        idle(600);
        assertEquals(View.INVISIBLE, view(R.id.startscreen).getVisibility());
        assertShown(R.id.start_layout, R.id.button_back, R.id.check_layout);
        assertEquals(View.GONE, view(R.id.three_form).getVisibility());
        assertEquals("1 2 high on 90 sec", text(R.id.start_text_safe) + " " + text(R.id.start_text_key) + " "
                + text(R.id.start_text_diff) + " " + text(R.id.start_text_vibro) + " " + text(R.id.start_text_time));
    }

    @Test
    public void firstRoundShowsTheTutorialOnce() {
        click(R.id.menu_start);
        idle(600);
        click(R.id.start_but);
        assertEquals(View.INVISIBLE, view(R.id.start_layout).getVisibility());
        assertShown(R.id.tutorial);
        assertEquals(R.mipmap.tutor_01, image(R.id.tutor_img));
        click(R.id.button_next2);
        idle(600);
        assertEquals(View.INVISIBLE, view(R.id.tutorial).getVisibility());

        // Finding the first target brings the second tutorial page; after it, the next Start shows
        // no tutorial.
        turnTo(activity.newPoint);
        assertEquals(R.mipmap.tutor_02, image(R.id.tutor_img));
        click(R.id.button_next2);
        idle(600);
        click(R.id.start_but);
        assertEquals(View.INVISIBLE, view(R.id.tutorial).getVisibility());
    }

    @Test
    public void turningTheDialTicksCountsDownAndFindsTheTarget() {
        begin();
        // A target at 100 degrees lies far from where the dial starts, so the small moves below
        // only tick.
        activity.newPoint = 100;
        // The clock starts with the first grip: 1.5 s later it reads one second less.
        touch(MotionEvent.ACTION_DOWN, 0);
        idle(1500);
        assertEquals("Time: 89 sec", text(R.id.timer));

        // After the tick at 4, a move to 5 brings none; at 10 the dial is 6 degrees past 4 and
        // ticks again. click1 is paused in between so that only a new tick can make it play.
        touch(MotionEvent.ACTION_MOVE, 4);
        assertEquals(4f, view(R.id.safe_open).getRotation(), 0);
        assertTrue(activity.click1.isPlaying());
        activity.click1.pause();
        touch(MotionEvent.ACTION_MOVE, 5);
        assertFalse("no second tick within one 6 degree step", activity.click1.isPlaying());
        touch(MotionEvent.ACTION_MOVE, 7);
        touch(MotionEvent.ACTION_MOVE, 10);
        assertTrue(activity.click1.isPlaying());

        // 98 is near enough to a target at 100 to count as found: the find sound, a 300 ms
        // vibration, the next tutorial page and the saved first-start mark.
        touch(MotionEvent.ACTION_MOVE, 98);
        assertTrue(activity.click3.isPlaying());
        assertEquals(300, shadowOf(activity.vibro).getMilliseconds());
        assertShown(R.id.tutorial);
        assertEquals("1", activity.getSharedPreferences("var_com.mireza.safe2", 0).getString("firststart", ""));
    }

    @Test
    public void aTargetPastTheBottomOfTheDialIsFound() {
        begin();
        activity.newPoint = -170;
        turn(100);
        // Gripping at 0 while the dial stands at 100 and dragging to 90 turns it 90 degrees
        // further, to 190, which the dial shows as -170.
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 90);
        assertEquals(-170f, view(R.id.safe_open).getRotation(), 0);
        assertTrue(activity.click3.isPlaying());
    }

    @Test
    public void holdingOnTargetSetsLocksAndOpensTheFirstSafeAfterTwo() {
        begin();
        // Kept to check that the arrow picture changes once a lock sets.
        int arrow = image(R.id.safe_arrow);
        float first = activity.newPoint;
        turnTo(first);
        // One second held on the target sets the first lock.
        idle(1000);
        assertEquals(R.mipmap.lock_green, image(R.id.one));
        assertNotEquals(arrow, image(R.id.safe_arrow));
        assertEquals(2, activity.countToOpen);
        assertTrue("the second target lies on the other side", first * activity.newPoint <= 0);
        assertTrue(activity.unlock_step.isPlaying());

        unlock();
        assertShown(R.id.safe_bg_open, R.id.opened);
    }

    @Test
    public void leavingTheTargetWithinASecondSetsNoLock() {
        begin();
        turnTo(activity.newPoint);
        idle(500);
        // Leaves after half a second, for the far side of the dial from the target.
        turn(activity.newPoint > 0 ? -100 : 100);
        idle(1000);
        assertEquals(R.mipmap.lock_orange, image(R.id.one));
        assertEquals(1, activity.countToOpen);
    }

    @Test
    public void laterSafesNeedThreeLocksAndNoVibration() {
        begin();
        // As the retry test shows, the field holds the current safe counted from 0; here 2 with
        // nextSafe() sets up the third safe.
        activity.nextSafe = 2;
        activity.nextSafe();
        assertShown(R.id.three_form);
        unlock();
        unlock();
        assertEquals(R.mipmap.lock_green, image(R.id.two));
        assertEquals(View.INVISIBLE, view(R.id.safe_bg_open).getVisibility());
        assertTrue(activity.click2.isPlaying());
        // Locks on later safes do not vibrate, so the shadow vibrator still holds 0.
        assertEquals(0, shadowOf(activity.vibro).getMilliseconds());
        unlock();
        assertShown(R.id.safe_bg_open);
    }

    @Test
    public void openingASafeShowsThePrizeThenTheSharePanel() {
        begin();
        crack();
        assertShown(R.id.safe_inner, R.id.opened);
        assertTrue(activity.win.isPlaying());
        assertNotNull(((ImageView) view(R.id.surprise0)).getDrawable());
        // The share picture is ready 1.5 s after the safe opens, and the share panel a second
        // after that.
        idle(1500);
        assertTrue(((ImageView) view(R.id.share_safe)).getDrawable() instanceof BitmapDrawable);
        idle(1000);
        assertShown(R.id.share_layout, R.id.button_next);
        assertEquals(View.INVISIBLE, view(R.id.safe_layout).getVisibility());
        assertEquals(activity.getString(R.string.opensafe), text(R.id.share_text));
    }

    @Test
    public void nextGoesThroughFiveSafesToTheFinalScreen() {
        begin();
        // Each pass opens one safe and steps on: 2.6 s covers the 2.5 s until the share panel, and
        // 0.6 s lets the change back to the start screen finish.
        for (int safe = 1; safe <= 5; safe++) {
            assertEquals(String.valueOf(safe), text(R.id.start_text_safe));
            click(R.id.start_but);
            crack();
            idle(2600);
            click(R.id.button_next);
            idle(600);
        }
        assertEquals("3", text(R.id.start_text_key));
        assertShown(R.id.share_finish, R.id.repeat);
        assertEquals(View.GONE, view(R.id.button_next).getVisibility());
        assertEquals(activity.getString(R.string.opensafe_finish), text(R.id.share_text));
        assertTrue(activity.totalwin.isPlaying());
        // All five prize views, looked up by name, hold a picture by the end.
        for (int i = 0; i < 5; i++) {
            int id = activity.getResources().getIdentifier("surprise" + i, "id", activity.getPackageName());
            assertNotNull(((ImageView) view(id)).getDrawable());
        }
    }

    @Test
    public void theCountdownHurriesFlashesAndEndsWithThePolice() {
        begin();
        touch(MotionEvent.ACTION_DOWN, 0);
        // 71.5 s after the grip, with 18.5 s left, the hurry sign is up; at 81.5 s the clock reads
        // 09, and at 91.5 s time is out.
        idle(71500);
        assertShown(R.id.hurry);
        idle(10000);
        assertEquals("Time: 09 sec", text(R.id.timer));
        idle(10000);
        assertShown(R.id.police, R.id.repeat_lauout);
        assertTrue(activity.policeAnimation.isRunning());
        assertTrue(activity.lose.isPlaying());
        assertEquals("Time: 00 sec", text(R.id.timer));
        // Once time is out, the dial no longer turns.
        touch(MotionEvent.ACTION_MOVE, 45);
        assertEquals(0f, view(R.id.safe_open).getRotation(), 0);
    }

    @Test
    public void lastSafeCountsDownFromSixty() {
        begin();
        // The fifth safe gives 60 seconds instead of 90.
        activity.nextSafe = 4;
        activity.nextSafe();
        assertEquals("60 sec", text(R.id.start_text_time));
        touch(MotionEvent.ACTION_DOWN, 0);
        idle(1500);
        assertEquals("Time: 59 sec", text(R.id.timer));
    }

    @Test
    public void retryRestartsTheSameSafe() {
        begin();
        // Opens the first safe, then lets the second one run out of time.
        crack();
        idle(2600);
        click(R.id.button_next);
        click(R.id.start_but);
        touch(MotionEvent.ACTION_DOWN, 0);
        idle(91000);
        assertShown(R.id.repeat_lauout);
        click(R.id.repeat2);
        assertEquals(View.INVISIBLE, view(R.id.repeat_lauout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.police).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.hurry).getVisibility());
        assertShown(R.id.start_layout);
        // nextSafe is still 1: the retry starts the second safe again, with its lock count reset.
        assertEquals(1, activity.nextSafe);
        assertEquals(1, activity.countToOpen);
        assertEquals(List.of("GAdv"), ads());

        click(R.id.start_but);
        touch(MotionEvent.ACTION_DOWN, 0);
        idle(91000);
        click(R.id.repeat2);
        idle(200);
        assertEquals("every second retry shows an ad", List.of("GAdv", "GAdv"), ads());
    }

    @Test
    public void backReturnsToTheMenuAndStopsTheTimer() {
        begin();
        touch(MotionEvent.ACTION_DOWN, 0);
        click(R.id.button_back);
        idle(600);
        assertShown(R.id.startscreen);
        assertEquals(View.INVISIBLE, view(R.id.start_layout).getVisibility());
        // Far past the 90 s limit the police never come, so the back button stopped the clock.
        idle(100000);
        assertEquals(View.INVISIBLE, view(R.id.police).getVisibility());

        // A second round, this time left with the system back key.
        begin();
        activity.onBackPressed();
        idle(600);
        assertShown(R.id.startscreen);
        assertFalse(activity.isFinishing());
        // The menu key is consumed and changes nothing on the menu.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertShown(R.id.startscreen);
        // Back from the menu closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenStopsTheTimer() {
        begin();
        touch(MotionEvent.ACTION_DOWN, 0);
        // Pausing and stopping stops the clock the same way and sets newGame.
        controller.pause().stop();
        idle(100000);
        assertEquals(View.INVISIBLE, view(R.id.police).getVisibility());
        assertTrue(activity.newGame);
    }

    @Test
    public void shareSavesThePictureAndSendsItWithTheCaption() {
        Intent sent = shareFromPanel(R.id.share);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Saved as safe_ plus digits, in the folder named by R.string.folder, and not empty.
        assertTrue(file.getName().matches("safe_\\d+\\.jpg"));
        assertEquals(activity.getString(R.string.folder), file.getParentFile().getName());
        assertTrue(file.length() > 0);
        assertEquals("I am cracking safes in the game Five Safes #fivesafes "
                + activity.getString(R.string.share_link), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instagramIsAimedAtWhenInstalledElseAChooser() {
        // With nothing installed to take it, the Instagram button falls back to a chooser.
        Intent sent = shareFromPanel(R.id.in);
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());

        // Once an Instagram activity answers image sends, the intent is aimed at that package.
        install(new Intent(Intent.ACTION_SEND).setType("image/*"), "com.instagram.android");
        click(R.id.in);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", sent.getPackage());
    }

    @Test
    public void saveScansThePictureAndSaysSo() {
        shareFromPanel(R.id.gal);
        // The first broadcast asks the media scanner to add the saved picture.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.saved), shadowOf(dialog).getMessage());
    }

    @Test
    public void vkSignsInThenShowsTheShareDialog() {
        shareFromPanel(R.id.vk);
        // The VK stub signs in at once, so 300 ms is enough for the share dialog to show; its text
        // must hold the post description and end with details?id=com.mireza.safe2.
        idle(300);
        DialogFragment share = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        View content = share.getDialog().getWindow().getDecorView();
        // The dialog must show the activity's own bitmap object, compared by identity.
        assertTrue(find(content, ImageView.class).stream().anyMatch(image -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() == activity.bitmap));
        assertTrue(find(content, TextView.class).stream().anyMatch(text -> text.getText().toString()
                .matches("(?s)" + activity.getString(R.string.post_desc) + ".*details\\?id=com.mireza.safe2")));
    }

    @Test
    public void moreGamesOpensTheStoreElseTheWebPage() {
        click(R.id.menu_more);
        // By default Robolectric starts any intent, so the market link, tried first, goes through.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // From here an intent no activity answers throws, so with only a browser for the web
        // search the button falls back to the http page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")), "browser");
        click(R.id.menu_more);
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void adsFollowTheCounts() {
        begin();
        crack();
        idle(2600);
        click(R.id.button_next);
        idle(200);
        click(R.id.button_back);
        idle(600);
        click(R.id.button_back);
        idle(600);
        click(R.id.button_back);
        idle(600);
        // Opening the first safe, stepping on and then backing out three times logs three GAdv ads
        // and one SendStat ad, in this order.
        assertEquals(List.of("GAdv", "GAdv", "SendStat", "GAdv"), ads());
    }

    /**
     * From the menu to a running round: Start, then the safe's Start button, then the tutorial
     * page closed if one shows.
     */
    private void begin() {
        click(R.id.menu_start);
        idle(600);
        click(R.id.start_but);
        closeTutorial();
    }

    private void closeTutorial() {
        // The tutorial is not always up, so the click is made only when it shows.
        if (view(R.id.tutorial).getVisibility() == View.VISIBLE) {
            click(R.id.button_next2);
            idle(600);
        }
    }

    /** Turns the dial to the target from a tick away and holds it there a second. */
    private void unlock() {
        // The tutorial is closed afterwards, since finding the first target brings its second
        // page.
        turnTo(activity.newPoint);
        idle(1000);
        closeTutorial();
    }

    private void crack() {
        // Stops as soon as the safe opens: two locks do it for the first safe and three for later
        // ones, with at most three tries.
        for (int lock = 0; lock < 3 && view(R.id.safe_bg_open).getVisibility() != View.VISIBLE; lock++) {
            unlock();
        }
        assertShown(R.id.safe_bg_open);
    }

    /** Turns the dial to the target from a tick on the other side. */
    private void turnTo(float target) {
        // Starts 100 degrees on the far side of 12 o'clock from the target, e.g. -100 for a target
        // at 45; a target of 0 starts from 100.
        turn(target > 0 ? -100 : 100, target);
    }

    /** Grips the dial where it stands, drags it to each angle in turn and lets go. */
    private void turn(float... angles) {
        // The grip is put where the dial already points, so each drag turns it to the angle as
        // given rather than by an offset.
        touch(MotionEvent.ACTION_DOWN, view(R.id.safe_open).getRotation());
        for (float angle : angles) {
            // Angles are cut to whole degrees toward zero: a target at 37.8 is dragged to 37.
            touch(MotionEvent.ACTION_MOVE, (int) angle);
        }
        touch(MotionEvent.ACTION_UP, 0);
    }

    /** A touch on the dial at the given angle, clockwise from 12 o'clock. */
    private void touch(int action, float degrees) {
        View dial = view(R.id.safe_layout);
        // Moved half a degree away from zero, so 4 becomes 4.5 and -170 becomes -170.5, which
        // keeps the point inside the whole degree asked for rather than on its edge.
        double rad = Math.toRadians(degrees + Math.copySign(0.5, degrees));
        // A point 100 px from the dial's centre; screen y grows downward, hence the minus, so 90
        // degrees gives x = centre + 100, y = centre, the 3 o'clock spot.
        float x = (float) (dial.getWidth() / 2 + 100 * Math.sin(rad));
        float y = (float) (dial.getHeight() / 2 - 100 * Math.cos(rad));
        long now = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private Intent shareFromPanel(int button) {
        begin();
        crack();
        idle(2600);
        click(button);
        // 100 ms lets the button's work finish before the started intent is read, which is null if
        // none started.
        idle(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets an activity of the given package answer the intent. */
    private void install(Intent intent, String packageName) {
        // Robolectric's package manager then resolves this intent to the named package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private List<String> ads() {
        List<String> tags = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // GAdv logs a plain showAD and SendStat logs showAD with its delay and layout, so the
            // tags, in log order, tell which library was asked.
            if (item.msg.startsWith("showAD")) {
                tags.add(item.tag);
            }
        }
        return tags;
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first, each view before its children, so the list follows the view tree's order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private void idle(long millis) {
        // Robolectric holds the main looper paused; this moves its clock on and runs everything
        // due by then, delayed posts and timers included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        // The resource id the shown drawable was loaded from, so tests compare pictures by id.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertShown(int... ids) {
        for (int id : ids) {
            // The failure message names the view's resource entry, to tell which view was not
            // shown.
            assertEquals(activity.getResources().getResourceEntryName(id), View.VISIBLE, view(id).getVisibility());
        }
    }
}
