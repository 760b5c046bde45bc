/*
 * Robolectric tests for the layout_selector screen. They check that each of the four layout
 * pictures starts two_players with the right key and portrait flag, that orientation and
 * background follow the saved settings, and that drawer rows and the back key start the other
 * screens or show dialogs. open builds a fresh activity through setup for each case, and next
 * takes the next started intent off the shadow's queue and checks which class it targets.
 * Preferences are written with commit before open, so the new activity reads them in onCreate.
 */
package com.alvania.simplepointstracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LayoutSelectorTest {

    /**
     * setup runs create, start and resume on an activity built with an explicit intent, just as
     * another screen would start it.
     */
    private layout_selector open() {
        return Robolectric.buildActivity(layout_selector.class,
                new Intent(RuntimeEnvironment.getApplication(), layout_selector.class)).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so repeated calls see the started
     * activities in order; with nothing started it returns null and getComponent throws.
     */
    private static Intent next(layout_selector activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void fourPicturesStartTwoPlayersWithKeyAndPortrait() {
        layout_selector activity = open();
        // Plain and portrait pictures carry key 1 and the two f2f pictures carry key 2; the first
        // two are landscape layouts and the last two portrait.
        int[] pictures = {R.id.layout, R.id.layout_f2f, R.id.layout_portrait, R.id.layout_f2f_portrait};
        int[] keys = {1, 2, 1, 2};
        for (int i = 0; i < pictures.length; i++) {
            activity.findViewById(pictures[i]).performClick();
            Intent intent = next(activity, two_players.class);
            assertEquals(keys[i], intent.getIntExtra("key", 0));
            // The default passed is the opposite of the expected value, so a missing extra fails
            // the check: for i = 0 false is expected and true is the default.
            assertEquals(i >= 2, intent.getBooleanExtra("portrait", !(i >= 2)));
        }
    }

    @Test
    public void landscapeLockFlipsAndBackgroundFollowsTheSetting() {
        // With no stored settings the screen locks to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, open().getRequestedOrientation());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("flip_screen", true).putString("background_image", "blur").commit();
        layout_selector activity = open();
        // Setting flip_screen turns the lock to reverse landscape for the next open.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        ImageView background = (ImageView) activity.findViewById(R.id.fullscreen_content);
        // getCreatedFromResId tells which drawable resource the ImageView was given, here the blur
        // background named in the setting.
        assertEquals(R.drawable.background_blur, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerRowsAndBackOpenTheOtherScreens() {
        layout_selector activity = open();
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // Row 1 opens one_player, row 2 opens preferences with players set to 20, and row 5
        // relaunches MainActivity with EXIT true; every other row must carry neither extra, which
        // the defaults 0 and false check.
        int[] rows = {1, 2, 5};
        Class<?>[] screens = {one_player.class, preferences.class, MainActivity.class};
        for (int i = 0; i < rows.length; i++) {
            list.performItemClick(list.getChildAt(rows[i]), rows[i], list.getItemIdAtPosition(rows[i]));
            Intent intent = next(activity, screens[i]);
            assertEquals(rows[i] == 2 ? 20 : 0, intent.getIntExtra("players", 0));
            assertEquals(rows[i] == 5, intent.getBooleanExtra("EXIT", false));
        }
        // Rows 3 and 4 start no activity and show dialogs instead, which are matched through the
        // title of the latest dialog.
        int[] dialogRows = {3, 4};
        int[] titles = {R.string.pro_version_header, R.string.help_header};
        for (int i = 0; i < dialogRows.length; i++) {
            list.performItemClick(list.getChildAt(dialogRows[i]), dialogRows[i], list.getItemIdAtPosition(dialogRows[i]));
            assertEquals(activity.getString(titles[i]),
                    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        }
        // Back returns to MainActivity with CLEAR_TOP set but without EXIT, unlike drawer row 5.
        activity.onBackPressed();
        Intent back = next(activity, MainActivity.class);
        assertFalse(back.getBooleanExtra("EXIT", false));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
