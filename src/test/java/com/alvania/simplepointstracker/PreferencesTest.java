/*
 * Robolectric tests for the settings screen, each starting from empty default preferences. The
 * open helpers launch the screen with the extras the game screens send: a players code, a layout
 * key and a portrait flag. The tests check four things: the defaults written on first opening, a
 * changed setting reaching the one-player screen, orientation and title-bar rules, and which
 * screen the back button returns to for each players code.
 */
package com.alvania.simplepointstracker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Builds the activity through its full create, start and resume cycle, so the preferences have
     * been inflated and their defaults written before the test reads them.
     */
    private preferences open(Intent intent) {
        return Robolectric.buildActivity(preferences.class, intent).setup().get();
    }

    private preferences open(int players) {
        // Key 2 and portrait true are fixed so the back test can check that both come back
        // unchanged in the returned intent.
        return open(new Intent(app, preferences.class).putExtra("players", players).putExtra("key", 2).putExtra("portrait", true));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void screenHoldsEveryKeyWithTheCodesTypesAndFallbacks() {
        // Code 10 is the main-menu code, as the back test shows.
        preferences activity = open(10);
        Map<String, Object> expected = new HashMap<>();
        for (String key : new String[]{"flip_screen", "fullscreen", "show_names", "use_turbo_buttons", "show_battle_text"}) {
            expected.put(key, false);
        }
        expected.put("use_dice_sound", true);
        expected.put("default_points_value", "50");
        expected.put("arrow_value", "1");
        expected.put("double_arrow_value", "5");
        expected.put("triple_arrow_value", "10");
        expected.put("background_image", "space");
        expected.put("player_icon", "green_shield");
        expected.put("sfx_theme", "none");
        // Exact map equality means no other key may be written by a first opening. The number
        // settings are stored as strings such as "50", not as ints.
        assertEquals(expected, settings.getAll());
        assertArrayEquals(new String[]{"space", "epic_fantasy", "dark_fantasy", "horror", "blur"},
                ((ListPreference) activity.findPreference("background_image")).getEntryValues());
        assertArrayEquals(new String[]{"heart", "gray_shield", "green_shield", "none"},
                ((ListPreference) activity.findPreference("player_icon")).getEntryValues());
        assertTrue(Arrays.asList(((ListPreference) activity.findPreference("sfx_theme")).getEntryValues()).contains("space"));
        // One opening counts as one access in the separate saved_values file, which is not the
        // default preferences file checked above.
        assertEquals(1, app.getSharedPreferences("saved_values", Context.MODE_PRIVATE).getInt("settings_accessed", 0));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aChangedSettingIsSeenByTheScreenItGoverns() {
        // Code 1 ties the screen to one_player, whose counter has no saved score here, so it
        // should show the new default of 20.
        preferences activity = open(1);
        ((ListPreference) activity.findPreference("background_image")).setValue("horror");
        ((EditTextPreference) activity.findPreference("default_points_value")).setText("20");
        one_player screen = Robolectric.buildActivity(one_player.class, new Intent(app, one_player.class)).setup().get();
        assertEquals(R.drawable.background_horror,
                shadowOf(((ImageView) screen.findViewById(R.id.fullscreen_content)).getDrawable()).getCreatedFromResId());
        assertEquals("20", ((TextView) screen.findViewById(R.id.counter_p1)).getText().toString());
    }

    @Test
    public void portraitLockFlipsWithTheSetting() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, open(10).getRequestedOrientation());
        settings.edit().putBoolean("flip_screen", true).commit();
        // Only the flip setting changes between the two openings; the portrait extra stays true in
        // both.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, open(10).getRequestedOrientation());
    }

    @Test
    public void titleBarShowsUnlessFullscreen() {
        preferences activity = open(10);
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(app.getString(R.string.settings), activity.getTitle().toString());
        settings.edit().putBoolean("fullscreen", true).commit();
        // With fullscreen on, the new screen has no action bar object at all, so a null result is
        // expected rather than a hidden bar.
        assertNull(open(10).getActionBar());
    }

    @Test
    public void backReturnsToTheScreenThatOpenedIt() {
        // Each players code at index i must lead back to the screen class at the same index.
        int[] codes = {20, 2, 1, 10};
        Class<?>[] screens = {layout_selector.class, two_players.class, one_player.class, MainActivity.class};
        for (int i = 0; i < codes.length; i++) {
            preferences activity = open(codes[i]);
            activity.onBackPressed();
            Intent back = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), back.getComponent().getClassName());
            // The returned intent must clear the stack above the target screen and pass the layout
            // key and portrait flag straight back.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertEquals(2, back.getIntExtra("key", 0));
            assertTrue(back.getBooleanExtra("portrait", false));
            assertTrue(activity.isFinishing());
        }
        // With no extras, or with the unmapped code 5, back starts nothing and only finishes the
        // screen.
        for (preferences activity : new preferences[]{open(new Intent(app, preferences.class)), open(5)}) {
            activity.onBackPressed();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
    }
}
