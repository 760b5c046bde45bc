/*
 * Robolectric tests for the two-player score screen. Each test launches it the way layout_selector
 * does, with a layout key and a portrait flag, then drives its buttons, counters, drawer rows and
 * lifecycle. The controller and activity fields always point at the most recent launch, so helpers
 * after a re-open act on the new screen. The tests show the shared state the screen uses: scores
 * are saved to the saved_values file on pause and read back on resume, while options such as the
 * point default, icon, flip and sound theme come from the default preferences.
 */
package com.alvania.simplepointstracker;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwoPlayersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences saved = app.getSharedPreferences("saved_values", Context.MODE_PRIVATE);
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept so tests can pause and resume the same instance and watch the scores being saved and
     * restored.
     */
    private ActivityController<two_players> controller;
    private two_players activity;

    @Before
    public void hostPlaysMedia() {
        // Gives every media source a 500 ms length and no preparation delay, so the shadow player
        // can prepare any sound the screen loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Written before every test, ahead of any launch, so the screen reads these values on its
        // first start.
        saved.edit().putInt("version_number", 1).putBoolean("menu_reminder_shown", true).commit();
    }

    /** Opens the screen the way layout_selector does. */
    private two_players open(int key, boolean portrait) {
        Intent intent = new Intent(app, two_players.class);
        intent.putExtra("key", key);
        intent.putExtra("portrait", portrait);
        controller = Robolectric.buildActivity(two_players.class, intent).setup();
        activity = controller.get();
        // Runs the main-looper work queued during start-up, so assertions see the finished layout.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void clickRow(int row) {
        ListView list = (ListView) view(R.id.left_drawer);
        // Clicks the drawer row at position row; the tests use row 1 for dice and row 8 for exit,
        // among others.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    private Intent next(Class<?> expected) {
        // Started intents are taken in order, so each call checks the screen launched by the most
        // recent drawer row or back press.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void keyPicksTheLayoutAndPortraitTheSizeAndOrientation() {
        // Landscape uses the two-player text size, while portrait uses the four-player size; the
        // text-size asserts allow a 0.5 px tolerance.
        float landscape = app.getResources().getDimension(R.dimen.text_size_counter_two_players);
        float portrait = app.getResources().getDimension(R.dimen.text_size_counter_four_players);
        open(1, false);
        assertEquals(R.drawable.green_shield, drawable(R.id.shield_p2));
        assertEquals(landscape, ((TextView) view(R.id.counter_p1)).getTextSize(), 0.5f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        open(2, true);
        // Key 2 is the face-to-face layout: player 2 gets the mirrored f2f icon while player 1
        // keeps the plain one.
        assertEquals(R.drawable.green_shield_f2f, drawable(R.id.shield_p2));
        assertEquals(R.drawable.green_shield, drawable(R.id.shield_p1));
        assertEquals(portrait, ((TextView) view(R.id.counter_p2)).getTextSize(), 0.5f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        settings.edit().putBoolean("flip_screen", true).putString("player_icon", "heart").commit();
        open(2, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.heart_f2f, drawable(R.id.shield_p2));
        // Key 1 with the flip setting still on expects reverse portrait and the unmirrored heart.
        open(1, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.heart, drawable(R.id.shield_p2));
        settings.edit().putString("player_icon", "none").commit();
        open(1, true);
        // The "none" icon hides both shields.
        assertFalse(view(R.id.shield_p1).isShown() || view(R.id.shield_p2).isShown());
    }

    @Test
    public void eachPlayerCountsOnItsOwn() {
        settings.edit().putBoolean("show_battle_text", true).putBoolean("show_names", true).commit();
        // Player 1 starts 4 below the 999999 cap and player 2 starts at 3, so one press each tests
        // the top and bottom limits.
        saved.edit().putInt("saved_authority_p1", 999995).putInt("saved_authority_p2", 3).commit();
        open(1, false);
        click(R.id.button_top_p1_x10);
        click(R.id.button_bottom_p2_x5);
        assertEquals("999999", text(R.id.counter_p1));
        assertEquals("0", text(R.id.counter_p2));
        // Battle text shows the real change after clamping: a +10 press on 999995 stops at 999999
        // and shows +4, and a -5 press on 3 stops at 0 and shows -3.
        assertEquals("+4", text(R.id.battle_text_p1));
        assertEquals("-3", text(R.id.battle_text_p2));
        click(R.id.button_top_p2);
        click(R.id.button_top_p2_x10);
        assertEquals("11", text(R.id.counter_p2));
        // Player 2's battle text adds up while it is still visible: -3, then +1, then +10 gives
        // +8, while the counter goes 0, 1, 11.
        assertEquals("+8", text(R.id.battle_text_p2));
        assertEquals("999999", text(R.id.counter_p1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the battle texts fade out
        // A long press held for 100 ms, then released, lowers player 2 from 11 to 9 and leaves
        // player 1 alone.
        view(R.id.button_bottom_p2).performLongClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view(R.id.button_bottom_p2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("9", text(R.id.counter_p2));
        assertEquals("999999", text(R.id.counter_p1));

        click(R.id.counter_p1);
        click(R.id.counter_p1);
        // Two taps on a counter reset only that player to the default of 50.
        assertEquals("50", text(R.id.counter_p1));
        assertEquals("9", text(R.id.counter_p2));

        click(R.id.name_p2);
        click(R.id.name_p2);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Player 2", saved.getString("name2", null));
        assertEquals("Player 1", text(R.id.name_p1));
    }

    @Test
    public void scoresAreKeptAndMinusOneOnlyWhenBothAreAtTheDefault() {
        open(1, false);
        click(R.id.button_top_p2);
        controller.pause();
        assertEquals(50, saved.getInt("saved_authority_p1", 0));
        // On pause, 50 is stored for player 1 (still at the default) and 51 for player 2, who
        // moved one step up.
        assertEquals(51, saved.getInt("saved_authority_p2", 0));
        settings.edit().putString("default_points_value", "30").commit();
        controller.resume();
        assertEquals("50", text(R.id.counter_p1));
        // The saved scores win over the new default of 30 on resume.
        assertEquals("51", text(R.id.counter_p2));
        click(R.id.counter_p2);
        click(R.id.counter_p2);
        controller.pause();
        assertEquals(50, saved.getInt("saved_authority_p1", 0));
        // The reset uses the current default, 30, so player 1's 50 is now the only score away from
        // the default and both values are saved as they are.
        assertEquals(30, saved.getInt("saved_authority_p2", 0));
        controller.resume();
        click(R.id.counter_p1);
        click(R.id.counter_p1);
        controller.pause();
        assertEquals(-1, saved.getInt("saved_authority_p1", 0));
        // Once both players sit at the default of 30, each is saved as -1, and on the next resume
        // both take the new default of 20.
        assertEquals(-1, saved.getInt("saved_authority_p2", 0));
        settings.edit().putString("default_points_value", "20").commit();
        controller.resume();
        assertEquals("20", text(R.id.counter_p1));
        assertEquals("20", text(R.id.counter_p2));
    }

    @Test
    public void diceShowOnBothAndATapOnEitherBringsBothCountersBack() {
        open(2, false);
        // Row 1 rolls dice for both players and hides both counters.
        clickRow(1);
        for (int id : new int[]{R.id.dice_p1, R.id.dice_p2}) {
            assertTrue(view(id).isShown());
            int face = drawable(id);
            assertTrue(face >= R.drawable.d6_1 && face <= R.drawable.d6_6);
        }
        assertFalse(view(R.id.counter_p1).isShown() || view(R.id.counter_p2).isShown());
        // Tapping only player 2's die brings back both counters and hides both dice.
        click(R.id.dice_p2);
        assertTrue(view(R.id.counter_p1).isShown() && view(R.id.counter_p2).isShown());
        assertFalse(view(R.id.dice_p1).isShown() || view(R.id.dice_p2).isShown());
    }

    private ShadowSoundPool pool(String field) {
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, field));
    }

    @Test
    public void resumeReleasesTheEarlierSoundPools() {
        open(1, false);
        List<Object> earlier = new ArrayList<>();
        // Seven pool kinds for each player, fourteen pools in all, are captured before the pause
        // and resume.
        for (String kind : new String[]{"Main", "Damagex5", "Damagex10", "Repairx5", "Repairx10", "Restore", "Defeat"}) {
            earlier.add(ReflectionHelpers.getField(activity, "mSoundPool" + kind + "_p1"));
            earlier.add(ReflectionHelpers.getField(activity, "mSoundPool" + kind + "_p2"));
        }
        controller.pause().resume();
        for (Object pool : earlier) assertEquals(0, (int) ReflectionHelpers.getField(pool, "mState")); // released
    }

    @Test
    public void eachPlayersSoundsPlayThroughItsOwnPools() {
        settings.edit().putString("sfx_theme", "space").commit();
        // Both scores start at 1000, so 150 single decrements leave 850 and never reach zero
        // before the defeat step.
        saved.edit().putInt("saved_authority_p1", 1000).putInt("saved_authority_p2", 1000).commit();
        open(1, false);
        int[] lasers = {R.raw.laser1, R.raw.laser2, R.raw.laser3};
        for (String player : new String[]{"_p1", "_p2"}) {
            // Each sound is marked as loaded in its pool so that plays are recorded; the 150
            // presses give every one of the three laser sounds a chance to be chosen.
            for (int laser : lasers) pool("mSoundPoolMain" + player).notifyResourceLoaded(laser, true);
            pool("mSoundPoolDefeat" + player).notifyResourceLoaded(R.raw.space_defeat, true);
            pool("mSoundPoolRestore" + player).notifyResourceLoaded(R.raw.space_restore, true);
        }
        for (int i = 0; i < 150; i++) click(R.id.button_bottom_p2);
        for (int laser : lasers) {
            assertTrue(pool("mSoundPoolMain_p2").wasResourcePlayed(laser));
            assertFalse(pool("mSoundPoolMain_p1").wasResourcePlayed(laser));
        }
        for (int i = 0; i < 150; i++) click(R.id.button_bottom_p1);
        for (int laser : lasers) assertTrue(pool("mSoundPoolMain_p1").wasResourcePlayed(laser));
        click(R.id.button_bottom_p2_x10);
        // From 850, 86 presses of -10 drive player 2 to 0, which plays the defeat sound in player
        // 2's pool only.
        for (int i = 0; i < 85; i++) click(R.id.button_bottom_p2_x10);
        assertEquals("0", text(R.id.counter_p2));
        assertTrue(pool("mSoundPoolDefeat_p2").wasResourcePlayed(R.raw.space_defeat));
        assertFalse(pool("mSoundPoolDefeat_p1").wasResourcePlayed(R.raw.space_defeat));
        click(R.id.counter_p2);
        // Restoring player 2 with a double tap plays the restore sound only in player 2's pool.
        click(R.id.counter_p2);
        assertTrue(pool("mSoundPoolRestore_p2").wasResourcePlayed(R.raw.space_restore));
        assertFalse(pool("mSoundPoolRestore_p1").wasResourcePlayed(R.raw.space_restore));
    }

    @Test
    public void drawerRowsSwitchLayoutsAndOpenTheOtherScreens() {
        open(1, true);
        clickRow(1);
        assertTrue(view(R.id.dice_p1).isShown());
        clickRow(2);
        next(one_player.class);
        // From key 1 in portrait, row 3 opens the other layout (key 2) and keeps portrait, while
        // row 4 keeps key 1 and turns to landscape.
        clickRow(3);
        Intent other = next(two_players.class);
        assertEquals(2, other.getIntExtra("key", 0));
        assertTrue(other.getBooleanExtra("portrait", false));
        clickRow(4);
        Intent turned = next(two_players.class);
        assertEquals(1, turned.getIntExtra("key", 0));
        assertFalse(turned.getBooleanExtra("portrait", true));
        clickRow(5);
        Intent prefs = next(preferences.class);
        // Row 5 opens settings with players code 2 and passes the current key and portrait flag
        // through.
        assertEquals(2, prefs.getIntExtra("players", 0));
        assertEquals(1, prefs.getIntExtra("key", 0));
        assertTrue(prefs.getBooleanExtra("portrait", false));
        // Rows 6 and 7 open dialogs, not screens, so they are checked by dialog title.
        clickRow(6);
        assertEquals(app.getString(R.string.pro_version_header),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        clickRow(7);
        assertEquals(app.getString(R.string.help_header),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        clickRow(8);
        // Row 8 asks the main screen to exit, whereas back from this screen returns to it without
        // the exit flag.
        assertTrue(next(MainActivity.class).getBooleanExtra("EXIT", false));
        open(2, false);
        clickRow(3);
        // From key 2, row 3 switches back to key 1.
        assertEquals(1, next(two_players.class).getIntExtra("key", 0));
        activity.onBackPressed();
        assertFalse(next(MainActivity.class).getBooleanExtra("EXIT", false));
    }
}
