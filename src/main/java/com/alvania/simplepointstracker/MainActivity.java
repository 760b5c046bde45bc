/*
 * Main menu screen: onCreate builds a navigation drawer and four buttons, then uses the private
 * saved_values file to show the what's-new dialog after a version change, the SupportHelper dialog
 * at the tenth counted run, and a seasonal greeting once per season. Menu buttons go through
 * startActivity(int), and drawer rows go through selectItem. onResume rereads the default
 * preferences for the background and orientation, so changes saved on the preferences screen apply
 * on return. Back and drawer item 6 end the app by relaunching this activity with the EXIT extra.
 */
package com.alvania.simplepointstracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class MainActivity extends ActionBarActivity {

    /**
     * settings holds user options from the default preferences, while saved_values holds run
     * counters and flags in a separate private file that SupportHelper also writes.
     */
    private SharedPreferences settings, saved_values;
    private String background_image;
    private Boolean flip_screen, fullscreen;
    private ImageView background;

    private DrawerLayout DrawerLayout;
    private ListView DrawerList;
    private ActionBarDrawerToggle DrawerToggle;

    private String[] DrawerTitles;

    /**
     * These key strings and TARGET_RUN must stay equal to the constants in SupportHelper, because
     * both classes read and write the same saved_values entries.
     */
    private static final String APP_SAVED_VALUES = "saved_values";
    private static final String CURRENT_RUN_KEY = "current_run";
    private static final Integer TARGET_RUN = 10;
    private static final String VERSION_KEY = "version_number";
    private static final String WAIT_FOR_UPDATE_KEY = "wait_for_update";
    private static final String SETTINGS_ACCESSED = "settings_accessed";
    private static final String CHRISTMAS_GREETING_SHOWED = "christmas_greeting_showed";

    private static final String APP_PREFERENCES_FLIP_SCREEN = "flip_screen";
    private static final String APP_PREFERENCES_BACKGROUND = "background_image";
    private static final String APP_PREFERENCES_FULLSCREEN = "fullscreen";

    /**
     * An EXIT intent comes from onBackPressed or drawer item 6 with CLEAR_TOP, so this instance is
     * recreated and closes itself here. It returns right after finish(), so no run is counted and
     * no dialog is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //if we want to finally exit main menu because of onBackPressed action
        if (getIntent().getBooleanExtra("EXIT", false)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An absent key falls back to false, so fullscreen is off until the user sets it.
        if (settings.contains(APP_PREFERENCES_FULLSCREEN)) {
            fullscreen = settings.getBoolean(APP_PREFERENCES_FULLSCREEN, false);
        } else {
           fullscreen = false;
        }
        // The title feature and fullscreen flag are requested before super.onCreate and
        // setContentView, because a window feature can't be requested once content has been added.
        if (fullscreen) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DrawerTitles = getResources().getStringArray(R.array.main_drawer_array);
        DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerList = (ListView) findViewById(R.id.left_drawer);
        LayoutInflater inflater = getLayoutInflater();
        TextView drawer_header = (TextView) inflater.inflate(R.layout.drawer_header, DrawerList, false);
        // The header sits at list position 0 and can't be selected, so drawer titles start at
        // position 1. selectItem therefore numbers its cases 1 to 6. It is added before
        // setAdapter, which older ListView versions require.
        DrawerList.addHeaderView(drawer_header, null, false);

        DrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, DrawerTitles));
        DrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Opening or closing the drawer invalidates the options menu so it is rebuilt for the new
        // drawer state.
        DrawerToggle = new ActionBarDrawerToggle(this, DrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        DrawerLayout.setDrawerListener(DrawerToggle);

        saved_values = getSharedPreferences(APP_SAVED_VALUES, MODE_PRIVATE);

        Button button_one_player;
        Button button_two_players;
        Button button_settings;
        Button button_help;

        button_one_player = (Button) findViewById(R.id.button_one_player);
        button_two_players = (Button) findViewById(R.id.button_two_players);
        button_settings = (Button) findViewById(R.id.button_settings);
        button_help = (Button) findViewById(R.id.button_help);

        background = (ImageView) findViewById(R.id.fullscreen_content);

        // Each button passes a fixed code to startActivity(int): 1 one player, 2 layout selector,
        // 3 preferences, 4 help.
        button_one_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(1);
            }
        });

        button_two_players.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(2);
            }
        });

        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(3);
            }
        });

        button_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(4);
            }
        });

        // A missing key reads as 0, so on a fresh install any positive versionCode counts as newer
        // and the what's-new dialog also appears on first launch.
        int savedVersionNumber = saved_values.getInt(VERSION_KEY, 0);
        int currentVersionNumber = 0;
        // If the package lookup throws, currentVersionNumber stays 0, which is never greater than
        // the saved value, so the version block is skipped.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionNumber = pi.versionCode;
        }
        catch (Exception e) {
        }
        if (currentVersionNumber > savedVersionNumber) {
            showWhatsNewDialog();
            SharedPreferences.Editor editor = saved_values.edit();
            Boolean waitForUpdate = saved_values.getBoolean(WAIT_FOR_UPDATE_KEY, false);
            if (waitForUpdate) {
                editor.putInt(CURRENT_RUN_KEY, 1);
                editor.putBoolean(WAIT_FOR_UPDATE_KEY, false);
            }
            editor.putInt(VERSION_KEY, currentVersionNumber);
            editor.commit();
        }

        // Each launch below 10 stores the count plus one. The launch that reads exactly 10 shows
        // the dialog and stores 11, and later values above 10 are left alone. From a fresh install
        // the stored value goes 0→1 on the first launch, so the dialog appears on the eleventh
        // launch.
        int currentRun = saved_values.getInt(CURRENT_RUN_KEY, 0);
        if (currentRun == TARGET_RUN) {
            //if we reached the target value we will show "do you like" dialog
            SupportHelper supportHelper = new SupportHelper(this);
            // The dialog is asynchronous, so the counter is written before the user answers. A
            // later showProVersionDialog also writes 11.
            supportHelper.showSupportDialog();
            currentRun++;
            SharedPreferences.Editor editor = saved_values.edit();
            editor.putInt(CURRENT_RUN_KEY, currentRun);
            editor.commit();
        }
        else if (currentRun<TARGET_RUN) {
            //increase current run number if we not reached the target yet
            currentRun++;
            SharedPreferences.Editor editor = saved_values.edit();
            editor.putInt(CURRENT_RUN_KEY, currentRun);
            editor.commit();
        }
        int christmas_greeting_showed = saved_values.getInt(CHRISTMAS_GREETING_SHOWED, 0);
        long date = System.currentTimeMillis();
        // MMdd turns the current day into a four-digit month-day number. parseInt drops the
        // leading zero, so early March becomes a value like 301. This gives one numeric order
        // across the year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        int dateInt = Integer.parseInt(sdf.format(date));
        // A day formatted as 1225 is above 1220 and falls to the else branch, and 101 is excluded
        // here for the same reason. Every other day clears the flag, so the greeting can show
        // again in the next season.
        if ((dateInt<=1220) && (dateInt!=101)) {
            //0102-1220
            //reset christmas_greeting_showed to zero to be able to show it next 1221-1231 time
            if (christmas_greeting_showed==1) {
                SharedPreferences.Editor editor = saved_values.edit();
                editor.putInt(CHRISTMAS_GREETING_SHOWED, 0);
                editor.commit();
            }
        }
        else {
            //1221-1231, 0101
            if (christmas_greeting_showed==0) {
                //not showed yet
                showChristmasGreeting();
                SharedPreferences.Editor editor = saved_values.edit();
                editor.putInt(CHRISTMAS_GREETING_SHOWED, 1);
                editor.commit();
            }
        }
        if (saved_values.getInt(SETTINGS_ACCESSED, 0) == 0) {
        }
    }

    /**
     * This overload of Activity.startActivity takes a menu code. Codes other than 1 to 4 do
     * nothing.
     */
    private void startActivity (int code) {
        if (code==1) {
            Intent intent = new Intent(MainActivity.this, one_player.class);
            startActivity(intent);
        }
        else if (code==2) {
            Intent intent = new Intent(MainActivity.this, layout_selector.class);
            startActivity(intent);
        }
        else if (code==3) {
            Bundle b = new Bundle();
            Intent intent = new Intent(MainActivity.this, preferences.class);
            // The same players extra is sent by drawer item 3, so both routes open the preferences
            // screen alike.
            b.putInt("players", 10);
            intent.putExtras(b);
            startActivity(intent);
        }
        else if (code==4) {
            ShowHelp();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the drawer indicator matches whether the drawer is open.
        DrawerToggle.syncState();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, with space as the default when the key is absent.
        if (settings.contains(APP_PREFERENCES_BACKGROUND)) {
            background_image= settings.getString(APP_PREFERENCES_BACKGROUND,"space");
        }
        else {
            background_image = "space";
        }

        switch(background_image) {
            case "space":
                background.setImageResource(R.drawable.background_space);
                break;
            case "epic_fantasy":
                background.setImageResource(R.drawable.background_epic_fantasy);
                break;
            case "dark_fantasy":
                background.setImageResource(R.drawable.background_dark_fantasy);
                break;
            case "horror":
                background.setImageResource(R.drawable.background_horror);
                break;
            case "blur":
                background.setImageResource(R.drawable.background_blur);
                break;
            // Any stored name not listed above falls back to this drawable rather than leaving the
            // previous image.
            default:
                background.setImageResource(R.drawable.abc_item_background_holo_dark);
        }
        lockOrientation(this);
    }

    /**
     * Requests portrait, or reverse portrait when flip_screen is true, and reads the setting fresh
     * on each call.
     */
    private void lockOrientation (Activity activity) {
        if (settings.contains(APP_PREFERENCES_FLIP_SCREEN)) {
            flip_screen = settings.getBoolean(APP_PREFERENCES_FLIP_SCREEN, false);
        }
        else {
            flip_screen = false;
        }
        int orientation;
        if (flip_screen) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(orientation);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this instance. The relaunch with CLEAR_TOP and EXIT then
        // reaches the EXIT branch of onCreate, which finishes at once.
        super.onBackPressed();
        Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    /* The click listner for DrawerItem in ListView */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }
    /**
     * Positions 1 to 6 match DrawerTitles entries 0 to 5 because of the header at position 0.
     * Position 0 can't be clicked, and other positions do nothing.
     */
    private void selectItem(int position) {
        switch (position) {
            case 1:
                Intent intent1 = new Intent(MainActivity.this, one_player.class);
                startActivity(intent1);
                break;
            case 2:
                Intent intent2 = new Intent(MainActivity.this, layout_selector.class);
                startActivity(intent2);
                break;
            case 3:
                Bundle b = new Bundle();
                Intent intent3 = new Intent(MainActivity.this, preferences.class);
                b.putInt("players", 10);
                intent3.putExtras(b);
                startActivity(intent3);
                break;
            case 4:
                // Opening the pro dialog from here also sets the run counter to 11, so the
                // tenth-run support dialog won't appear afterwards.
                SupportHelper supportHelper = new SupportHelper(this);
                supportHelper.showProVersionDialog();
                break;
            case 5:
                ShowHelp();
                break;
            case 6:
                // Unlike onBackPressed, this doesn't call finish(). It relies on CLEAR_TOP
                // recreating this activity with EXIT, which closes it.
                Intent intent6 = new Intent(this,MainActivity.class);
                intent6.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent6.putExtra("EXIT", true);
                startActivity(intent6);
                break;
        }
    }

    /**
     * Can't be cancelled by back or an outside touch; only OK closes it. The help, what's-new and
     * tour dialogs below use the same pattern.
     */
    public void showChristmasGreeting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.christmas_greeting_header)
                .setMessage(R.string.christmas_greeting_text)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void ShowHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_header)
                .setMessage(R.string.help_text)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void showWhatsNewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.whatsnew_header)
                .setMessage(R.string.whatsnew_text)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses literal title and message strings instead of string resources.
     */
    private void showFeaturesTourDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Features tour")
                .setMessage("Features tour")
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
