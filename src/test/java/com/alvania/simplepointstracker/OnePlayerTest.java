/*
 * Robolectric tests for one_player, the single-counter screen. They cover arrow and turbo steps
 * taken from the settings, the score bounds of 0 and 999999, font sizing by digit count,
 * hold-to-repeat, the battle text total, double-tap restore, saving on pause, names, icons, the
 * dice roll, themed sound pools, the start-up dialogs and the drawer rows. Each openAsIs replaces
 * the controller and activity fields, so view, counter, pool and clickRow all act on the most
 * recent screen, while earlier instances stay in memory unpaused. hostPlaysMedia runs before each
 * test so that media players the screen creates can be prepared and played under Robolectric.
 */
package com.alvania.simplepointstracker;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnePlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences saved = app.getSharedPreferences("saved_values", Context.MODE_PRIVATE);
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<one_player> controller;
    private one_player activity;

    @Before
    public void hostPlaysMedia() {
        // Every data source is reported as 500 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Opens the screen the way MainActivity does, with the start-up dialogs already answered. */
    private one_player open() {
        // Marking what's new as seen and the menu reminder as answered keeps both dialogs from
        // opening, which the reminder test shows they otherwise do.
        saved.edit().putInt("version_number", 1).putBoolean("menu_reminder_shown", true).commit();
        return openAsIs();
    }

    private one_player openAsIs() {
        // The controller is kept so tests can pause and resume this same instance.
        controller = Robolectric.buildActivity(one_player.class, new Intent(app, one_player.class)).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String counter() {
        return ((TextView) view(R.id.counter_p1)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void doubleClick(int id) {
        // Two clicks in a row count as a double tap for the screen: a single click on the counter
        // changes nothing, and the second restores the default.
        click(id);
        click(id);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private void clickRow(int row) {
        ListView list = (ListView) view(R.id.left_drawer);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    @Test
    public void arrowsStepBySettingsAndTurboButtonsShowOnlyWhenOn() {
        open();
        // The default score is 50, and with default settings the arrows step by 1, 5 and 10: 50 +
        // 1 = 51, 51 - 5 = 46, 46 - 10 = 36.
        assertEquals("50", counter());
        click(R.id.button_top_p1);
        assertEquals("51", counter());
        click(R.id.button_bottom_p1_x5);
        assertEquals("46", counter());
        click(R.id.button_bottom_p1_x10);
        assertEquals("36", counter());
        // With turbo off the x5 and x10 buttons are INVISIBLE, keeping their space in the layout.
        assertEquals(View.INVISIBLE, view(R.id.button_top_p1_x5).getVisibility());

        // An empty double_arrow_value leaves the x5 buttons with a step of 0.
        settings.edit().putString("arrow_value", "3").putString("double_arrow_value", "").putString("triple_arrow_value", "7")
                .putBoolean("use_turbo_buttons", true).commit();
        open();
        for (int id : new int[]{R.id.button_top_p1_x5, R.id.button_top_p1_x10, R.id.button_bottom_p1_x5, R.id.button_bottom_p1_x10}) {
            assertTrue(view(id).isShown());
        }
        click(R.id.button_bottom_p1);
        // The new screen starts again from 50: 50 - 3 = 47, then the top x5 adds 0 and the top x10
        // adds 7 to reach 54.
        assertEquals("47", counter());
        click(R.id.button_top_p1_x5);
        assertEquals("47", counter());
        click(R.id.button_top_p1_x10);
        assertEquals("54", counter());
    }

    @Test
    public void pointsStayBetweenZeroAndTheCapAndAnyChangeHidesTheDice() {
        saved.edit().putInt("saved_authority", 999995).commit();
        open();
        click(R.id.button_top_p1_x10);
        // 999995 + 10 is capped at 999999.
        assertEquals("999999", counter());
        clickRow(1);
        click(R.id.button_top_p1);
        assertEquals("999999", counter());
        // After the dice roll from row 1, even an arrow that cannot change the score hides the
        // dice and shows the counter.
        assertTrue(view(R.id.counter_p1).isShown());
        assertFalse(view(R.id.dice).isShown());

        saved.edit().putInt("saved_authority", 3).commit();
        settings.edit().putBoolean("show_battle_text", true).commit();
        open();
        click(R.id.button_bottom_p1_x5);
        // 3 - 5 clamps to 0, and the battle text shows the real change of -3, not -5.
        assertEquals("0", counter());
        assertEquals("-3", ((TextView) view(R.id.battle_text)).getText().toString());
        clickRow(1);
        click(R.id.button_bottom_p1);
        assertEquals("0", counter());
        // Stepping down at 0 changes neither the score nor the running total.
        assertEquals("-3", ((TextView) view(R.id.battle_text)).getText().toString());
        assertTrue(view(R.id.counter_p1).isShown());
    }

    @Test
    public void counterFontShrinksAsDigitsGrow() {
        open();
        TextView counter = (TextView) view(R.id.counter_p1);
        float base = app.getResources().getDimension(R.dimen.text_size_counter_one_player);
        int[] values = {999, 1000, 10000, 100000, 999999};
        // Below 1000 the base size is used; 4 digits divide it by 1.4, 5 digits by 1.65 and 6
        // digits by 2.15, within half a pixel.
        double[] divisors = {1, 1.4, 1.65, 2.15, 2.15};
        for (int i = 0; i < values.length; i++) {
            activity.changeAuthorityTextSize(values[i], counter);
            assertEquals(String.valueOf(values[i]), (float) (base / divisors[i]), counter.getTextSize(), 0.5f);
        }
    }

    @Test
    public void holdingAnArrowRepeatsEveryHundredMillisecondsUntilReleased() {
        settings.edit().putBoolean("show_battle_text", true).commit();
        open();
        View top = view(R.id.button_top_p1);
        // A long click adds the first step at once, giving 51, and each further 100 ms adds
        // another, up to 54 after three steps.
        top.performLongClick();
        idle();
        assertEquals("51", counter());
        for (int step = 2; step <= 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(String.valueOf(50 + step), counter());
        }
        TextView battle = (TextView) view(R.id.battle_text);
        assertEquals("+4", battle.getText().toString());
        assertTrue(battle.isShown());
        // ACTION_UP stops the repeat, so 500 ms later the score is still 54.
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("54", counter());

        view(R.id.button_bottom_p1).performLongClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Holding down works the same way: 54 - 1 = 53 at once, then 52 after 100 ms.
        assertEquals("52", counter());
        // ACTION_CANCEL also stops the repeat, so the score stays at 52.
        view(R.id.button_bottom_p1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("52", counter());
    }

    @Test
    public void battleTextKeepsARunningTotalUntilItFadesAndOnlyWhenOn() {
        open();
        click(R.id.button_top_p1);
        // With show_battle_text off a change leaves the battle text hidden.
        assertFalse(view(R.id.battle_text).isShown());

        settings.edit().putBoolean("show_battle_text", true).commit();
        open();
        TextView battle = (TextView) view(R.id.battle_text);
        click(R.id.button_top_p1);
        click(R.id.button_top_p1);
        click(R.id.button_top_p1);
        assertEquals("+3", battle.getText().toString());
        assertTrue(battle.isShown());
        // Three seconds without a change hide the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(battle.isShown());
        click(R.id.button_bottom_p1);
        // The next change after it hides starts a new total: -1, not +2.
        assertEquals("-1", battle.getText().toString());
    }

    @Test
    public void doubleTapOnTheCounterRestoresTheDefaultPoints() {
        settings.edit().putString("default_points_value", "20").commit();
        saved.edit().putInt("saved_authority", 7).commit();
        open();
        // A stored score overrides the default when the screen opens.
        assertEquals("7", counter());
        click(R.id.counter_p1);
        assertEquals("7", counter());
        click(R.id.counter_p1);
        assertEquals("20", counter());
    }

    @Test
    public void scoreIsKeptOverPauseAndADefaultScoreFollowsANewDefault() {
        open();
        click(R.id.button_top_p1);
        controller.pause().resume();
        assertEquals("51", counter());
        // Pausing writes the score to saved_authority.
        assertEquals(51, saved.getInt("saved_authority", 0));
        click(R.id.button_bottom_p1);
        controller.pause();
        // A score equal to the default, 51 - 1 = 50, is stored as -1 instead of 50.
        assertEquals(-1, saved.getInt("saved_authority", 0));
        settings.edit().putString("default_points_value", "30").commit();
        controller.resume();
        // Because -1 was stored, resuming under a new default of 30 shows 30.
        assertEquals("30", counter());
        settings.edit().putString("default_points_value", "").commit();
        controller.pause().resume();
        // An empty default reads as 0.
        assertEquals("0", counter());
    }

    @Test
    public void namesShowOnlyWhenOnAndDoubleTapRenames() {
        open();
        assertFalse(view(R.id.name_p1).isShown());
        settings.edit().putBoolean("show_names", true).commit();
        open();
        TextView name = (TextView) view(R.id.name_p1);
        // Player 1 is the name shown when none is stored.
        assertEquals("Player 1", name.getText().toString());
        doubleClick(R.id.name_p1);
        ((EditText) shadowOf(dialog()).getView()).setText("Ann");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann", name.getText().toString());
        assertEquals("Ann", saved.getString("name1", null));
        doubleClick(R.id.name_p1);
        ((EditText) shadowOf(dialog()).getView()).setText("");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // An empty name falls back to Player 1, and that is what gets stored and shown on the next
        // open.
        assertEquals("Player 1", saved.getString("name1", null));
        open();
        assertEquals("Player 1", ((TextView) view(R.id.name_p1)).getText().toString());
    }

    @Test
    public void playerIconFollowsTheSettingAndNoneLightensTheText() {
        String[] values = {"heart", "gray_shield", "green_shield", "none"};
        // none keeps the green shield drawable but hides the icon, so only the first three values
        // expect a visible icon.
        int[] drawables = {R.drawable.heart_one_player, R.drawable.grey_shield_one_player,
                R.drawable.green_shield_one_player, R.drawable.green_shield_one_player};
        for (int i = 0; i < values.length; i++) {
            settings.edit().putString("player_icon", values[i]).commit();
            open();
            ImageView icon = (ImageView) view(R.id.shield_p1);
            assertEquals(values[i], drawables[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(i < 3, icon.isShown());
            // Hiding the icon switches the counter text to the lighter of the two colours.
            assertEquals(i < 3 ? Color.parseColor("#ff202020") : Color.parseColor("#ffbdbdbd"),
                    ((TextView) view(R.id.counter_p1)).getCurrentTextColor());
        }
    }

    @Test
    public void diceRollShowsAFaceWithItsSoundAndATapBringsTheCounterBack() {
        final List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects every MediaPlayer made from here on, so the count shows
        // whether the dice roll made one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open();
        clickRow(1);
        assertFalse(view(R.id.counter_p1).isShown());
        assertTrue(view(R.id.dice).isShown());
        int face = shadowOf(((ImageView) view(R.id.dice)).getDrawable()).getCreatedFromResId();
        assertTrue(Arrays.asList(R.drawable.d6_1, R.drawable.d6_2, R.drawable.d6_3, R.drawable.d6_4, R.drawable.d6_5,
                R.drawable.d6_6).contains(face));
        // One roll creates exactly one player, built from the diceroll sound and already playing.
        assertEquals(1, players.size());
        assertEquals(R.raw.diceroll, shadowOf(players.get(0)).getSourceResId());
        assertTrue(players.get(0).isPlaying());
        click(R.id.dice);
        assertTrue(view(R.id.counter_p1).isShown());
        assertFalse(view(R.id.dice).isShown());

        settings.edit().putBoolean("use_dice_sound", false).commit();
        open();
        clickRow(1);
        // With use_dice_sound off a second roll creates no player, so the count stays at 1.
        assertEquals(1, players.size());
    }

    private ShadowSoundPool pool(String field) {
        // Reads a private SoundPool field of the activity by name, so renaming those fields in
        // one_player breaks these tests.
        return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(activity, field));
    }

    private void load(String field, int... sounds) {
        // Reports each resource as loaded successfully, firing the pool's load-complete callback
        // as a device would after loading.
        for (int sound : sounds) pool(field).notifyResourceLoaded(sound, true);
    }

    private static boolean anyPlayed(ShadowSoundPool pool, int... sounds) {
        // Returns true when at least one of the given resources was played, so any of the
        // alternative sounds counts.
        for (int sound : sounds) if (pool.wasResourcePlayed(sound)) return true;
        return false;
    }

    @Test
    public void resumeReleasesTheEarlierSoundPools() {
        open();
        String[] fields = {"mSoundPoolMain", "mSoundPoolDamagex5", "mSoundPoolDamagex10", "mSoundPoolRepairx5",
                "mSoundPoolRepairx10", "mSoundPoolRestore", "mSoundPoolDefeat"};
        List<Object> earlier = new ArrayList<>();
        // The pool objects are captured before the pause and resume, so the check runs on the
        // instances from the first start.
        for (String field : fields) earlier.add(ReflectionHelpers.getField(activity, field));
        controller.pause().resume();
        for (Object pool : earlier) assertEquals(0, (int) ReflectionHelpers.getField(pool, "mState")); // released
    }

    @Test
    public void spaceThemePlaysEachButtonsSoundDefeatAndRestore() {
        settings.edit().putString("sfx_theme", "space").commit();
        saved.edit().putInt("saved_authority", 1).commit();
        open();
        int[] main = {R.raw.laser1, R.raw.laser2, R.raw.laser3, R.raw.screw1, R.raw.screw2, R.raw.screw3};
        load("mSoundPoolMain", main);
        load("mSoundPoolDefeat", R.raw.space_defeat);
        load("mSoundPoolRestore", R.raw.space_restore);
        load("mSoundPoolRepairx5", R.raw.zap1, R.raw.zap2);
        // The score of 1 drops to 0, so the step plays a laser sound and also the defeat sound.
        click(R.id.button_bottom_p1);
        assertTrue(anyPlayed(pool("mSoundPoolMain"), R.raw.laser1, R.raw.laser2, R.raw.laser3));
        assertTrue(pool("mSoundPoolDefeat").wasResourcePlayed(R.raw.space_defeat));
        click(R.id.button_top_p1_x10);
        // In the space theme the top x10 does not play the repairshield sound.
        assertFalse(pool("mSoundPoolRepairx10").wasResourcePlayed(R.raw.repairshield));
        click(R.id.button_top_p1);
        assertTrue(anyPlayed(pool("mSoundPoolMain"), R.raw.screw1, R.raw.screw2, R.raw.screw3));
        click(R.id.button_top_p1_x5);
        assertTrue(anyPlayed(pool("mSoundPoolRepairx5"), R.raw.zap1, R.raw.zap2));
        // The double tap restores the default score and plays the space restore sound.
        doubleClick(R.id.counter_p1);
        assertTrue(pool("mSoundPoolRestore").wasResourcePlayed(R.raw.space_restore));

        settings.edit().putString("sfx_theme", "fantasy").commit();
        open();
        click(R.id.button_top_p1);
        click(R.id.button_bottom_p1);
        doubleClick(R.id.counter_p1);
        // After switching to the fantasy theme the new screen's pools play none of the space
        // sounds.
        assertFalse(anyPlayed(pool("mSoundPoolMain"), main));
        assertFalse(pool("mSoundPoolRestore").wasResourcePlayed(R.raw.space_restore));
    }

    @Test
    public void menuReminderShowsOnEachStartUntilItsOkAndWhatsNewOncePerVersion() {
        // With nothing stored the first open stores version 1 for what's new, yet the latest
        // dialog is the menu reminder.
        openAsIs();
        assertEquals(1, saved.getInt("version_number", 0));
        assertEquals(app.getString(R.string.menu_reminder_header), shadowOf(dialog()).getTitle().toString());
        openAsIs();
        AlertDialog reminder = dialog();
        assertEquals(app.getString(R.string.menu_reminder_header), shadowOf(reminder).getTitle().toString());
        // The reminder returns on every open until its negative button sets menu_reminder_shown.
        press(reminder, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(saved.getBoolean("menu_reminder_shown", false));
        openAsIs();
        // The next open shows no new dialog, so the same reminder is still the latest.
        assertTrue(dialog() == reminder);
    }

    @Test
    public void drawerRowsAndBackOpenTheOtherScreens() {
        open();
        clickRow(2);
        assertEquals(layout_selector.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickRow(3);
        Intent prefs = shadowOf(activity).getNextStartedActivity();
        assertEquals(preferences.class.getName(), prefs.getComponent().getClassName());
        // Settings opened from this screen carry players 1.
        assertEquals(1, prefs.getIntExtra("players", 0));
        clickRow(4);
        assertEquals(app.getString(R.string.pro_version_header), shadowOf(dialog()).getTitle().toString());
        clickRow(5);
        assertEquals(app.getString(R.string.help_header), shadowOf(dialog()).getTitle().toString());
        // Row 6 relaunches MainActivity with EXIT set.
        clickRow(6);
        Intent quit = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("EXIT", false));
        // Back also starts MainActivity, but without EXIT.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("EXIT", false));
        // Back started only that one activity, so the queue is now empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
