/*
 * Robolectric tests for MainActivity, the main menu. They cover the launcher entry, buttons and
 * drawer rows, back as an exit relaunch, settings for background, orientation and fullscreen, and
 * the start-up dialogs driven by the saved_values store: the launch counter with its support
 * chain, what's new once per version, and the Christmas greeting. launch presets the saved keys so
 * that only the dialog under test can appear, while launchAsIs leaves the store as the test seeded
 * it. Dialog checks go through the latest AlertDialog, and checks that no new dialog appeared
 * compare dialog instances.
 */
package com.alvania.simplepointstracker;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests seed these stores with commit before a launch and read them back afterwards to see
     * what the activity wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences saved = app.getSharedPreferences("saved_values", Context.MODE_PRIVATE);
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Using the manifest's launcher intent makes each launch take the same path as a start from
     * the home screen.
     */
    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** A launch after the what's-new and Christmas dialogs are out of the way. */
    private MainActivity launch() {
        // version_number 1 counts as what's new already seen, and christmas_greeting_showed is set
        // to the value the activity leaves after a season check: 1 inside the season and 0 outside
        // it.
        saved.edit().putInt("version_number", 1).putInt("christmas_greeting_showed", inChristmasSeason() ? 1 : 0).commit();
        return launchAsIs();
    }

    private MainActivity launchAsIs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        // Idling after setup runs posted work, so dialogs that the launch shows late exist before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean inChristmasSeason() {
        // MMdd parsed as an integer in the default time zone: 21 December gives 1221 and 1 January
        // gives 101, both in season; 20 December gives 1220 and 2 January gives 102, both outside.
        int day = Integer.parseInt(new SimpleDateFormat("MMdd").format(System.currentTimeMillis()));
        return day > 1220 || day == 101;
    }

    private static AlertDialog dialog() {
        // Returns the last dialog shown in this test, or null when none was; it carries across
        // launches, so an unchanged instance means the last launch showed nothing new.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets a follow-up dialog that the handler posts appear before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(MainActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // The id passed is the adapter's id for that row, as a real tap would supply.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    @Test
    public void launcherIntentStartsMainMenuWithItsButtons() {
        assertEquals(MainActivity.class.getName(), launchIntent().getComponent().getClassName());
        MainActivity activity = launch();
        for (int id : new int[]{R.id.button_one_player, R.id.button_two_players, R.id.button_settings, R.id.button_help}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The drawer adapter holds seven entries, and rows 1 to 6 are the ones the drawer test
        // below clicks.
        assertEquals(6, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount() - 1);
    }

    @Test
    public void buttonsOpenScreensAndHelp() {
        MainActivity activity = launch();
        activity.findViewById(R.id.button_one_player).performClick();
        assertEquals(one_player.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_two_players).performClick();
        assertEquals(layout_selector.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_settings).performClick();
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(preferences.class.getName(), settingsIntent.getComponent().getClassName());
        // Settings opened from the main menu carry players 10, where layout_selector passes 20 and
        // one_player passes 1.
        assertEquals(10, settingsIntent.getIntExtra("players", 0));
        activity.findViewById(R.id.button_help).performClick();
        assertEquals(text(R.string.help_header), title(dialog()));
    }

    @Test
    public void drawerRowsOpenScreensDialogsAndQuit() {
        MainActivity activity = launch();
        clickRow(activity, 1);
        assertEquals(one_player.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickRow(activity, 2);
        assertEquals(layout_selector.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickRow(activity, 3);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(preferences.class.getName(), settingsIntent.getComponent().getClassName());
        assertEquals(10, settingsIntent.getIntExtra("players", 0));
        clickRow(activity, 4);
        assertEquals(text(R.string.pro_version_header), title(dialog()));
        clickRow(activity, 5);
        assertEquals(text(R.string.help_header), title(dialog()));
        // Row 6 relaunches MainActivity on top with EXIT set, which the back test shows to be a
        // launch that finishes at once.
        clickRow(activity, 6);
        Intent quit = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("EXIT", false));
        assertTrue((quit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backRelaunchesWithExitAndThatLaunchFinishes() {
        MainActivity activity = launch();
        activity.onBackPressed();
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        // The counter is read before the exit launch, so any increment made during create would
        // show in the check below.
        int runs = saved.getInt("current_run", 0);
        // A finished activity gets no start or resume, so only create runs.
        assertTrue(Robolectric.buildActivity(MainActivity.class, exit).create().get().isFinishing());
        assertEquals(runs, saved.getInt("current_run", 0));
    }

    @Test
    public void backgroundAndOrientationFollowSettings() {
        // An unrecognised value such as unknown falls back to the dark holo item background, and
        // flip_screen is set on odd indexes, so epic_fantasy at index 1 expects reverse portrait.
        String[] values = {"space", "epic_fantasy", "dark_fantasy", "horror", "blur", "unknown"};
        int[] drawables = {R.drawable.background_space, R.drawable.background_epic_fantasy, R.drawable.background_dark_fantasy,
                R.drawable.background_horror, R.drawable.background_blur, R.drawable.abc_item_background_holo_dark};
        for (int i = 0; i < values.length; i++) {
            settings.edit().putString("background_image", values[i]).putBoolean("flip_screen", i % 2 == 1).commit();
            MainActivity activity = launch();
            ImageView background = (ImageView) activity.findViewById(R.id.fullscreen_content);
            // The setting value is the assertion message, so a failure names the background that
            // broke.
            assertEquals(values[i], drawables[i], shadowOf(background.getDrawable()).getCreatedFromResId());
            assertEquals(i % 2 == 1 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    activity.getRequestedOrientation());
        }
    }

    @Test
    public void fullscreenHidesTitleBarAndStatusBar() {
        // Without fullscreen the support action bar exists; with it the bar is null and the window
        // carries FLAG_FULLSCREEN.
        assertNotNull(launch().getSupportActionBar());
        settings.edit().putBoolean("fullscreen", true).commit();
        MainActivity activity = launch();
        assertNull(activity.getSupportActionBar());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void launchCounterShowsDoYouLikeOnTheLaunchThatReadsTen() {
        saved.edit().putInt("version_number", 1).commit();
        // Each launch adds one to current_run, so launches 1 to 10 leave it at 1 to 10 with no
        // counter dialog.
        for (int run = 1; run <= 10; run++) {
            launch();
            assertEquals(run, saved.getInt("current_run", 0));
        }
        // Keeping the latest dialog lets the checks below prove that the eleventh launch created a
        // new one.
        AlertDialog before = dialog();
        launch();
        // The dialog appears on the launch that finds 10 stored; that launch stores 11 and sets
        // support_shown.
        assertEquals(11, saved.getInt("current_run", 0));
        assertTrue(dialog() != before && dialog().isShowing());
        assertEquals(text(R.string.do_you_like_header), title(dialog()));
        assertTrue(saved.getBoolean("support_shown", false));
        before = dialog();
        launch();
        // After 11 the counter stops and no new dialog opens, so the prompt shows only once per
        // cycle.
        assertEquals(11, saved.getInt("current_run", 0));
        assertTrue(dialog() == before);

        // Resetting the counter to 10 while support_shown is still true shows the update variant
        // of the prompt with its own header and text.
        saved.edit().putInt("current_run", 10).commit();
        launch();
        assertEquals(text(R.string.do_you_like_update_header), title(dialog()));
        assertEquals(text(R.string.do_you_like_update_text), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void supportChainLeadsToMarketLinksOrWaitForUpdate() {
        saved.edit().putInt("current_run", 10).commit();
        MainActivity activity = launch();
        // Positive on the launch prompt leads to the pro version dialog, and positive there starts
        // an ACTION_VIEW intent for the paid package's store page.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.pro_version_header), title(dialog()));
        assertEquals(11, saved.getInt("current_run", 0));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent pro = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertEquals("market://details?id=local.drive.simplepointstrackerplus", pro.getDataString());

        clickRow(activity, 4);
        // Drawer row 4 reopens the pro dialog; its negative leads to the rate dialog, whose
        // positive opens this app's own store page and leaves wait_for_update false.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(text(R.string.rate_header), title(dialog()));
        AlertDialog rate = dialog();
        press(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=local.drive.simplepointstracker", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(saved.getBoolean("wait_for_update", false));

        clickRow(activity, 4);
        // Declining both the pro and the rate dialog sets wait_for_update.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(saved.getBoolean("wait_for_update", false));

        saved.edit().putInt("current_run", 10).putBoolean("wait_for_update", false).commit();
        launch();
        // support_shown is still set from the launch above, so this launch shows the update
        // prompt, and its negative sets wait_for_update in one step where the drawer path took
        // two.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(saved.getBoolean("wait_for_update", false));
    }

    @Test
    public void whatsNewOncePerVersionAndUpdateRestartsTheCounter() {
        saved.edit().putInt("current_run", 11).putBoolean("wait_for_update", true)
                .putInt("christmas_greeting_showed", inChristmasSeason() ? 1 : 0).commit();
        // No version_number is stored, so what's new shows, stores version 1, clears
        // wait_for_update and resets current_run from 11 to 2.
        launchAsIs();
        AlertDialog whatsNew = dialog();
        assertEquals(text(R.string.whatsnew_header), title(whatsNew));
        assertEquals(1, saved.getInt("version_number", 0));
        assertFalse(saved.getBoolean("wait_for_update", true));
        assertEquals(2, saved.getInt("current_run", 0));
        launchAsIs();
        // A second launch with the version stored shows no new dialog, so the same instance is
        // still the latest.
        assertTrue(dialog() == whatsNew);
    }

    @Test
    public void christmasGreetingShowsOncePerSeasonAndRearms() {
        // The flag is preset to 1, so an in-season launch must show nothing until the flag is
        // cleared.
        saved.edit().putInt("version_number", 1).putInt("christmas_greeting_showed", 1).commit();
        launchAsIs();
        if (inChristmasSeason()) {
            assertNull(ShadowAlertDialog.getLatestDialog());
            saved.edit().putInt("christmas_greeting_showed", 0).commit();
            launchAsIs();
            // With the flag cleared the greeting shows and sets the flag back to 1, so it appears
            // once per season.
            assertEquals(text(R.string.christmas_greeting_header), title(dialog()));
            assertEquals(1, saved.getInt("christmas_greeting_showed", 0));
        } else {
            // Outside the season the launch resets the flag to 0, re-arming the greeting for the
            // next season, and shows nothing.
            assertEquals(0, saved.getInt("christmas_greeting_showed", 1));
            assertNull(ShadowAlertDialog.getLatestDialog());
        }
    }
}
