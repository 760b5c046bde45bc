/*
 * Tracks one player's point total on a single Android screen and lets the player change it with
 * tap, long-press and optional larger-step buttons, each with optional sound effects. onCreate
 * reads the window options, wires every view and runs the first-launch dialogs. onResume re-reads
 * every user preference, restores the saved total and rebuilds the sound pools, so changes made in
 * the settings screen apply on return. Every button funnels into addPoints or subtractPoints,
 * which clamp the total to 0..999999 and build a running change shown as the fading battle text.
 * onPause saves the total, with -1 standing for "at the default".
 */
package com.alvania.simplepointstracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;

public class one_player extends ActionBarActivity {

    /**
     * Keys in the saved_values file used by the version check and the first-run menu reminder in
     * onCreate.
     */
    private static final String WAIT_FOR_UPDATE_KEY = "wait_for_update";
    private static final String VERSION_KEY = "version_number";
    private static final String MENU_REMINDER_KEY = "menu_reminder_shown";
    private static final String SETTINGS_ACCESSED = "settings_accessed";

    /**
     * Each pool is rebuilt in onResume. mSoundDamage and mSoundRepair ids play through
     * mSoundPoolMain, and each x5/x10 array plays through the pool with the matching suffix.
     */
    private SoundPoolHelper mSoundPoolMain, mSoundPoolDefeat, mSoundPoolDamagex5, mSoundPoolDamagex10, mSoundPoolRepairx5, mSoundPoolRepairx10, mSoundPoolRestore;
    /**
     * Filled only by the "space" theme in onResume; with any other theme they keep their earlier
     * contents, but the handlers index them only while use_sfx is true.
     */
    private int[] mSoundDamage, mSoundRepair, mSoundDamagex5, mSoundRepairx5, mSoundDamagex10, mSoundRepairx10;

    private ImageView button_top_p1_x10;
    private ImageView button_top_p1_x5;
    private ImageView button_bottom_p1_x10;
    private ImageView button_bottom_p1_x5;
    /**
     * Point steps for the single, x5 and x10 buttons; onResume reads them from string preferences,
     * defaulting to 1, 5 and 10.
     */
    private Integer arrow_value;
    private Integer double_arrow_value;
    private Integer triple_arrow_value;
    private TextView name_p1;
    /**
     * Base text for the fallback player name; "1" is appended wherever it is used.
     */
    private String DEFAULT_NAME;
    private ImageView background;
    private TextView battle_text;
    private ImageView player_icon;
    private Boolean use_turbo_buttons;
    private Boolean show_battle_text;
    private Integer default_points_value;

    /**
     * authority is the current total, held within 0..999999 by addPoints and subtractPoints. The
     * two mCurrent ids are picked one tap ahead for the single-step buttons, and a long-press
     * repeat reuses them unchanged.
     */
    private Integer authority, mSoundRestore, mSoundDefeat, mCurrentRepairSound, mCurrentDamageSound;
    private ImageView dice;
    private TextView counter;

    private ActionBarDrawerToggle DrawerToggle;

    private DrawerLayout DrawerLayout;
    private ListView DrawerList;
    private String[] DrawerTitles;

    /**
     * settings holds the user options from the preferences screen; saved_values is a private file
     * for game state, names and one-time flags.
     */
    private SharedPreferences settings, saved_values;

    private String background_image;
    private String player_icon_image;

    private Boolean use_sfx;
    private String sfx_theme;
    /**
     * Scratch id shared by all handlers; set to 0 when sounds are off, and in that case addPoints
     * and subtractPoints skip playback.
     */
    private Integer sound_index;

    private Animation animationFadeOut;
    /**
     * True while a long-press repeat runs, so a fade that ends in the meantime leaves the battle
     * text visible.
     */
    private Boolean LongClick = false;

    private static final String APP_SAVED_VALUES = "saved_values";
    private static final String APP_SAVED_VALUES_AUTHORITY = "saved_authority";
    private static final String APP_SAVED_VALUES_NAME1 = "name1";

    private static final String CURRENT_RUN_KEY = "current_run";

    /**
     * Numeric options below are stored as strings and parsed in onResume.
     */
    private static final String APP_PREFERENCES_POINTS = "default_points_value";
    private static final String APP_PREFERENCES_NAMES = "show_names";
    private static final String APP_PREFERENCES_TURBO_BUTTONS = "use_turbo_buttons";
    private static final String APP_PREFERENCES_BATTLE_TEXT = "show_battle_text";
    private static final String APP_PREFERENCES_X5_ARROW_VALUE = "double_arrow_value";
    private static final String APP_PREFERENCES_X10_ARROW_VALUE = "triple_arrow_value";
    private static final String APP_PREFERENCES_ARROW_VALUE = "arrow_value";
    private static final String APP_PREFERENCES_BACKGROUND = "background_image";
    private static final String APP_PREFERENCES_PLAYER_ICON = "player_icon";
    private static final String APP_PREFERENCES_FULLSCREEN = "fullscreen";
    private static final String APP_PREFERENCES_DICE_SOUND = "use_dice_sound";
    private static final String APP_PREFERENCES_SFX_THEME = "sfx_theme";
    private static final String APP_PREFERENCES_FLIP_SCREEN = "flip_screen";

    /**
     * Running sum of changes since the battle text was last hidden. The fade-out end, the counter
     * reset and onResume set it back to 0, so quick taps add up: three taps of +1 show "+3".
     */
    private Integer battle_text_value = 0;

    private Boolean fullscreen;
    private Boolean useDiceSound;
    private Boolean flip_screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are read before super.onCreate because the no-title window feature has to be
        // requested before any content view is set.
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        //Smooth Fullscreen:
        if (settings.contains(APP_PREFERENCES_FULLSCREEN)) {
            fullscreen = settings.getBoolean(APP_PREFERENCES_FULLSCREEN, false);
        } else {
            fullscreen = false;
        }

        if (fullscreen) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The dice sound defaults to on when the option was never saved.
        if (settings.contains(APP_PREFERENCES_DICE_SOUND)) {
            useDiceSound = settings.getBoolean(APP_PREFERENCES_DICE_SOUND, true);
        } else {
            useDiceSound = true;
        }

        super.onCreate(savedInstanceState);

        saved_values = getSharedPreferences(APP_SAVED_VALUES, Context.MODE_PRIVATE);

        setContentView(R.layout.activity_one_player);

        // Pixel amount subtracted from the counter text size in changeAuthorityTextSize; nonzero
        // only when Build.DEVICE, lowercased, matches this string.
        if ("cappu".equals(Build.DEVICE.toLowerCase())) corrector = 4;
        else corrector = 0;

        DrawerTitles = getResources().getStringArray(R.array.one_player_drawer_array);
        DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerList = (ListView) findViewById(R.id.left_drawer);

        // One shared fade-out is restarted by every button; its end listener hides the battle text
        // and clears the running sum.
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hide the battle text once the fade-out finishes, unless a long click is running
                if(!LongClick) {
                    LongClick = false;
                    battle_text.setVisibility(View.INVISIBLE);
                    battle_text_value = 0;
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {}
        });

        // Set the adapter for the list view
        LayoutInflater inflater = getLayoutInflater();
        // The header is added before setAdapter and is not selectable. It takes list position 0,
        // so selectItem's actions start at position 1.
        TextView drawer_header = (TextView) inflater.inflate(R.layout.drawer_header, DrawerList, false);
        DrawerList.addHeaderView(drawer_header, null, false);
        DrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, DrawerTitles));
        // Set the list's click listener
        DrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Opening or closing the drawer rebuilds the options menu; the toggle's indicator is
        // synced in onPostCreate.
        DrawerToggle = new ActionBarDrawerToggle(
                this,
                DrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        )
        {
            public void onDrawerClosed(View view)
            {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView)
            {
                supportInvalidateOptionsMenu();
            }
        };

        DrawerLayout.setDrawerListener(DrawerToggle);

        dice = (ImageView) findViewById(R.id.dice);
        // Tapping the shown die hides it and brings the counter back.
        dice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideDice();
            }
        });

        battle_text = (TextView) findViewById(R.id.battle_text);

        ImageView button_top_p1 = (ImageView) findViewById(R.id.button_top_p1);
        ImageView button_bottom_p1 = (ImageView) findViewById(R.id.button_bottom_p1);

        button_top_p1_x5 = (ImageView) findViewById(R.id.button_top_p1_x5);
        button_top_p1_x10 = (ImageView) findViewById(R.id.button_top_p1_x10);
        button_bottom_p1_x5 = (ImageView) findViewById(R.id.button_bottom_p1_x5);
        button_bottom_p1_x10 = (ImageView) findViewById(R.id.button_bottom_p1_x10);

        counter = (TextView) findViewById(R.id.counter_p1);
        background = (ImageView) findViewById(R.id.fullscreen_content);
        player_icon = (ImageView) findViewById(R.id.shield_p1);

        DEFAULT_NAME = getResources().getString(R.string.names_default);
        name_p1 = (TextView) findViewById(R.id.name_p1);
        // Renaming needs a double tap; a single tap does nothing.
        name_p1.setOnClickListener(new DoubleClickListener() {

            @Override
            public void onSingleClick(View v) {
            }

            @Override
            public void onDoubleClick(View v) {
                final EditText txtName = new EditText(one_player.this);

                txtName.setText(name_p1.getText());

                new AlertDialog.Builder(one_player.this)
                        .setTitle(getResources().getString(R.string.names_title))
                        .setView(txtName)
                        .setPositiveButton(getResources().getString(R.string.names_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String name = txtName.getText().toString();

                                // An empty entry falls back to the default name, and that fallback
                                // is saved too, so onResume shows the same text next time.
                                if (name.isEmpty()) {
                                    name = DEFAULT_NAME + "1";
                                }

                                name_p1.setText(name);

                                SharedPreferences.Editor editor = saved_values.edit();
                                editor.putString(APP_SAVED_VALUES_NAME1, name);
                                editor.apply();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.names_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        }).show();
            }
        });

        button_top_p1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // Plays the sound picked on the previous tap (or in onResume), then picks the next
                // one at random; the same id may come up twice in a row.
                if (use_sfx) {
                    sound_index = mCurrentRepairSound;
                    mCurrentRepairSound = mSoundRepair[new Random().nextInt(mSoundRepair.length)];
                } else {
                    sound_index = 0;
                }

                addPoints(arrow_value, mSoundPoolMain, sound_index);
                counter.setText(authority.toString());

                changeAuthorityTextSize(authority, counter);

                // Restarting the fade keeps the text on screen; battle_text_value is cleared only
                // when a fade ends, so the shown number is the sum of recent taps.
                if (show_battle_text){
                    battle_text.setVisibility(View.VISIBLE);
                    LongClick = false;
                    battle_text.startAnimation(animationFadeOut);
                }
            }
        });

        button_bottom_p1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if (use_sfx) {
                    sound_index = mCurrentDamageSound;
                    mCurrentDamageSound = mSoundDamage[new Random().nextInt(mSoundDamage.length)];
                } else {
                    sound_index = 0;
                }

                subtractPoints(arrow_value, mSoundPoolMain, sound_index);
                counter.setText(authority.toString());

                changeAuthorityTextSize(authority, counter);

                if (show_battle_text) {
                    battle_text.setVisibility(View.VISIBLE);
                    LongClick = false;
                    battle_text.startAnimation(animationFadeOut);
                }
            }
        });

        // Starts the 100 ms repeat chain and cancels any running fade so the text stays up while
        // held. Returning false leaves the press unconsumed, so the click listener still adds one
        // more step on release.
        button_top_p1.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        mAutoIncrement = true;

                        if (show_battle_text) {
                            LongClick = true;
                            battle_text.clearAnimation();
                            battle_text.setVisibility(View.VISIBLE);
                        }

                        repeatUpdateHandler.post(new RptUpdater());
                        return false;
                    }
                }
        );

        // Mirror of the top long press, using the decrement flag; mStopRepeatTouchListener ends
        // the chain.
        button_bottom_p1.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        mAutoDecrement = true;

                        if (show_battle_text) {
                            LongClick = true;
                            battle_text.clearAnimation();
                            battle_text.setVisibility(View.VISIBLE);
                        }

                        repeatUpdateHandler.post( new RptUpdater() );
                        return false;
                    }
                }
        );

        // Larger-step buttons pick a fresh random id on every tap and play it on their own pool,
        // separate from the single-step sounds.
        button_top_p1_x5.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (use_sfx) {
                    sound_index = mSoundRepairx5[new Random().nextInt(mSoundRepairx5.length)];
                } else {
                    sound_index = 0;
                }

                addPoints(double_arrow_value, mSoundPoolRepairx5, sound_index);
                counter.setText(authority.toString());
                changeAuthorityTextSize(authority, counter);

                if (show_battle_text) {
                    battle_text.setVisibility(View.VISIBLE);
                    LongClick = false;
                    battle_text.startAnimation(animationFadeOut);
                }
            }
        });

        button_top_p1_x10.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (use_sfx) {
                    sound_index = mSoundRepairx10[new Random().nextInt(mSoundRepairx10.length)];
                } else {
                    sound_index = 0;
                }

                addPoints(triple_arrow_value, mSoundPoolRepairx10, sound_index);
                counter.setText(authority.toString());
                changeAuthorityTextSize(authority, counter);

                if (show_battle_text) {
                    battle_text.setVisibility(View.VISIBLE);
                    LongClick = false;
                    battle_text.startAnimation(animationFadeOut);
                }
            }
        });

        button_bottom_p1_x5.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (use_sfx) {
                    sound_index = mSoundDamagex5[new Random().nextInt(mSoundDamagex5.length)];
                } else {
                    sound_index = 0;
                }

                subtractPoints(double_arrow_value, mSoundPoolDamagex5, sound_index);
                counter.setText(authority.toString());
                changeAuthorityTextSize(authority, counter);

                if (show_battle_text) {
                    battle_text.setVisibility(View.VISIBLE);
                    LongClick = false;
                    battle_text.startAnimation(animationFadeOut);
                }
            }
        });

        button_bottom_p1_x10.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (use_sfx) {
                    sound_index = mSoundDamagex10[new Random().nextInt(mSoundDamagex10.length)];
                } else {
                    sound_index = 0;
                }

                subtractPoints(triple_arrow_value, mSoundPoolDamagex10, sound_index);
                counter.setText(authority.toString());
                changeAuthorityTextSize(authority, counter);

                if (show_battle_text) {
                    battle_text.setVisibility(View.VISIBLE);
                    LongClick = false;
                    battle_text.startAnimation(animationFadeOut);
                }
            }
        });

        // A double tap resets the total to the current default, plays the restore sound and hides
        // the battle text at once instead of fading it.
        counter.setOnClickListener(
            new DoubleClickListener() {

                @Override
                public void onSingleClick(View v) {

                }

                @Override
                public void onDoubleClick(View v) {
                    authority = default_points_value;
                    if (use_sfx)
                    {
                        mSoundPoolRestore.play(mSoundRestore);
                    }

                    if (show_battle_text) {
                        battle_text.clearAnimation();
                        battle_text.setVisibility(View.INVISIBLE);
                    }

                    battle_text_value = 0;
                    counter.setText(authority.toString());

                    changeAuthorityTextSize(authority, counter);
                }
            }
        );

        // Only the two single-step buttons repeat, so only they need the listener that stops the
        // repeat on release.
        findViewById(R.id.button_bottom_p1).setOnTouchListener(mStopRepeatTouchListener);
        findViewById(R.id.button_top_p1).setOnTouchListener(mStopRepeatTouchListener);

        // On first install the saved version is 0, so the what's-new dialog appears whenever
        // versionCode is above 0. If the package lookup throws, the current version stays 0 and
        // nothing runs.
        int currentVersionNumber=0;
        int savedVersionNumber=saved_values.getInt(VERSION_KEY, 0);
        Boolean waitForUpdate = false;

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionNumber = pi.versionCode;
        } catch (Exception e) {}

        if(currentVersionNumber>savedVersionNumber){
            showWhatsNewDialog();

            SharedPreferences.Editor editor = saved_values.edit();

            // A pending wait-for-update flag is turned into CURRENT_RUN_KEY = 1 and cleared, in
            // the same commit that stores the new version.
            waitForUpdate = saved_values.getBoolean(WAIT_FOR_UPDATE_KEY,false);

            if (waitForUpdate) {
                editor.putInt(CURRENT_RUN_KEY, 1);
                editor.putBoolean(WAIT_FOR_UPDATE_KEY, false);
            }

            editor.putInt(VERSION_KEY, currentVersionNumber);
            editor.commit();
        }

        // Shown on each launch until its OK button stores the flag. On a first install it can
        // appear together with the what's-new dialog.
        Boolean menuReminderShown = saved_values.getBoolean(MENU_REMINDER_KEY, false);

        if  (!menuReminderShown) {
            showMenuReminderDialog();
        }

        saved_values.getInt(SETTINGS_ACCESSED, 0);
    }

    @Override
    protected void onResume() {
        // Reused as scratch for each string option. A stored empty string counts as 0, and
        // Integer.parseInt throws on text that is not a whole number.
        String value = "50";

        super.onResume();

        if (settings.contains(APP_PREFERENCES_POINTS)) {
            value = settings.getString(APP_PREFERENCES_POINTS, "50");
            if (value.isEmpty()) value = "0";
            default_points_value = Integer.parseInt(value);
        } else {
            default_points_value = 50;
        }

        if (settings.contains(APP_PREFERENCES_ARROW_VALUE)) {
            value = settings.getString(APP_PREFERENCES_ARROW_VALUE, "1");
            if (value.isEmpty()) value = "0";
            arrow_value = Integer.parseInt(value);
        } else {
            arrow_value = 1;
        }

        if (settings.contains(APP_PREFERENCES_X5_ARROW_VALUE)) {
            value = settings.getString(APP_PREFERENCES_X5_ARROW_VALUE, "5");
            if (value.isEmpty()) value = "0";
            double_arrow_value = Integer.parseInt(value);
        } else {
            double_arrow_value = 5;
        }

        if (settings.contains(APP_PREFERENCES_X10_ARROW_VALUE)) {
            value = settings.getString(APP_PREFERENCES_X10_ARROW_VALUE, "10");
            if (value.isEmpty()) value = "0";
            triple_arrow_value = Integer.parseInt(value);
        } else {
            triple_arrow_value = 10;
        }

        // The -1 written by onPause means "was at the default", so a changed default is picked up.
        // At 50 with the default then set to 20, the counter returns at 20; at 37, it returns at
        // 37.
        if (saved_values.contains(APP_SAVED_VALUES_AUTHORITY)) {
            authority = saved_values.getInt(APP_SAVED_VALUES_AUTHORITY, 0);
        } else {
            authority = default_points_value;
        }

        if (authority == -1) {
            authority = default_points_value;
        }

        counter.setText(authority.toString());
        changeAuthorityTextSize(authority, counter);

        if (settings.contains(APP_PREFERENCES_TURBO_BUTTONS)) {
            use_turbo_buttons = settings.getBoolean(APP_PREFERENCES_TURBO_BUTTONS, false);
        } else {
            use_turbo_buttons = false;
        }

        if (settings.contains(APP_PREFERENCES_BATTLE_TEXT)) {
            show_battle_text = settings.getBoolean(APP_PREFERENCES_BATTLE_TEXT, false);
        } else {
            show_battle_text = false;
        }

        Boolean show_names;

        if (settings.contains(APP_PREFERENCES_NAMES)) {
            show_names = settings.getBoolean(APP_PREFERENCES_NAMES, false);
        } else {
            show_names = false;
        }

        if (show_names) {
            name_p1.setVisibility(View.VISIBLE);

            if (saved_values.contains(APP_SAVED_VALUES_NAME1)) {
                name_p1.setText(saved_values.getString(APP_SAVED_VALUES_NAME1, DEFAULT_NAME + "1"));
            } else {
                name_p1.setText(DEFAULT_NAME + "1");
            }
        }
        else {
            name_p1.setVisibility(View.INVISIBLE);
        }

        // INVISIBLE rather than GONE, so hidden turbo buttons still keep their space in the
        // layout.
        button_top_p1_x5.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
        button_top_p1_x10.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
        button_bottom_p1_x5.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
        button_bottom_p1_x10.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);

        if (settings.contains(APP_PREFERENCES_BACKGROUND)) {
            background_image = settings.getString(APP_PREFERENCES_BACKGROUND, "space");
        } else {
            background_image = "space";
        }

        // An unknown background name falls back to a drawable from the support library.
        switch (background_image){
            case "blur":
                background.setImageResource(R.drawable.background_blur);
                break;
            case "space":
                background.setImageResource(R.drawable.background_space);
                break;
            case "epic_fantasy":
                background.setImageResource(R.drawable.background_epic_fantasy);
                break;
            case "horror":
                background.setImageResource(R.drawable.background_horror);
                break;
            case "dark_fantasy":
                background.setImageResource(R.drawable.background_dark_fantasy);
                break;
            default:
                background.setImageResource(R.drawable.abc_item_background_holo_dark);
                break;
        }

        // Set PLayer Icons:

        if (settings.contains(APP_PREFERENCES_PLAYER_ICON)) {
            player_icon_image = settings.getString(APP_PREFERENCES_PLAYER_ICON, "green_shield");
        } else {
            player_icon_image = "green_shield";
        }

        player_icon.setVisibility(View.VISIBLE);

        // "none" hides the icon but still sets an image, so the view is never left empty. Unknown
        // names get the green shield.
        switch (player_icon_image){
            case "heart":
                player_icon.setImageResource(R.drawable.heart_one_player);
                break;
            case "gray_shield":
                player_icon.setImageResource(R.drawable.grey_shield_one_player);
                break;
            case "green_shield":
                player_icon.setImageResource(R.drawable.green_shield_one_player);
                break;
            case "none":
                player_icon.setVisibility(View.INVISIBLE);
                player_icon.setImageResource(R.drawable.green_shield_one_player);
                break;
            default:
                player_icon.setImageResource(R.drawable.green_shield_one_player);
                break;
        }

        battle_text.setVisibility(View.INVISIBLE);
        battle_text_value = 0;

        // With no icon behind them, the counter and battle text get a different color and a
        // shadow. Otherwise a shadow radius of 0 removes it.
        if (player_icon_image.equals("none")) {
            counter.setTextColor(Color.parseColor("#ffbdbdbd"));
            counter.setShadowLayer(25, 0, 0, Color.parseColor("#ff202020"));

            battle_text.setTextColor(Color.parseColor("#ffbdbdbd"));
            battle_text.setShadowLayer(5, 0, 0, Color.parseColor("#ff202020"));
        }
        else {
            counter.setTextColor(Color.parseColor("#ff202020"));
            counter.setShadowLayer(0, 0, 0, 0);

            battle_text.setTextColor(Color.parseColor("#ff202020"));
            battle_text.setShadowLayer(0, 0, 0, 0);
        }

        // Sounds stay off unless the theme below is "space"; a missing theme key leaves them off.
        use_sfx = false;

        // All pools are rebuilt on each resume. Every id loaded below belongs to the pool that
        // loaded it and must be played through that same pool. For example, mSoundDamage ids go
        // through mSoundPoolMain. The pools of an earlier resume are released first.
        if (mSoundPoolMain != null) {
            mSoundPoolMain.release();
            mSoundPoolDamagex5.release();
            mSoundPoolDamagex10.release();
            mSoundPoolRepairx5.release();
            mSoundPoolRepairx10.release();
            mSoundPoolRestore.release();
            mSoundPoolDefeat.release();
        }
        mSoundPoolMain = new SoundPoolHelper(1, this);
        mSoundPoolDamagex5 = new SoundPoolHelper(1, this);
        mSoundPoolDamagex10 = new SoundPoolHelper(1, this);
        mSoundPoolRepairx5 = new SoundPoolHelper(1, this);
        mSoundPoolRepairx10 = new SoundPoolHelper(1, this);
        mSoundPoolRestore = new SoundPoolHelper(1, this);
        mSoundPoolDefeat = new SoundPoolHelper(1, this);

        if (settings.contains(APP_PREFERENCES_SFX_THEME)) {
            sfx_theme = settings.getString(APP_PREFERENCES_SFX_THEME, "none");
            switch (sfx_theme){
                case "space":
                    use_sfx = true;
                    mSoundDamage = new int[3];
                    mSoundDamage[0] = mSoundPoolMain.load(this, R.raw.laser1, 1);
                    mSoundDamage[1] = mSoundPoolMain.load(this, R.raw.laser2, 1);
                    mSoundDamage[2] = mSoundPoolMain.load(this, R.raw.laser3, 1);

                    mSoundRepair = new int[3];
                    mSoundRepair[0] = mSoundPoolMain.load(this, R.raw.screw1, 1);
                    mSoundRepair[1] = mSoundPoolMain.load(this, R.raw.screw2, 1);
                    mSoundRepair[2] = mSoundPoolMain.load(this, R.raw.screw3, 1);

                    mSoundDamagex5 = new int[2];
                    mSoundDamagex5[0] = mSoundPoolDamagex5.load(this, R.raw.laserheavy1, 1);
                    mSoundDamagex5[1] = mSoundPoolDamagex5.load(this, R.raw.laserheavy2, 1);

                    mSoundDamagex10 = new int[1];
                    mSoundDamagex10[0] = mSoundPoolDamagex10.load(this, R.raw.laserrepeater, 1);

                    mSoundRepairx5 = new int[2];
                    mSoundRepairx5[0] = mSoundPoolRepairx5.load(this, R.raw.zap1, 1);
                    mSoundRepairx5[1] = mSoundPoolRepairx5.load(this, R.raw.zap2, 1);

                    mSoundRepairx10 = new int[1];
                    mSoundRepairx10[0] = mSoundPoolRepairx10.load(this, R.raw.repairshield, 1);

                    mSoundRestore = mSoundPoolRestore.load(this, R.raw.space_restore, 1);
                    mSoundDefeat = mSoundPoolDefeat.load(this, R.raw.space_defeat, 1);

                    // Pre-picks the first single-step sounds, since the tap handlers play the
                    // current id before choosing the next.
                    mCurrentDamageSound = mSoundDamage[new Random().nextInt(mSoundDamage.length)];
                    mCurrentRepairSound = mSoundRepair[new Random().nextInt(mSoundRepair.length)];
                    break;
                case "fantasy":
                    use_sfx = false;
                    break;
                default:
                    use_sfx = false;
                    break;
            }
        }

        changeAuthorityTextSize(authority, counter);

        // Re-read on every resume so a flip option changed in settings takes effect on return.
        lockOrientation(this);
    }

    private void lockOrientation(Activity activity)
    {
        if (settings.contains(APP_PREFERENCES_FLIP_SCREEN)) {
            flip_screen = settings.getBoolean(APP_PREFERENCES_FLIP_SCREEN, false);
        } else {
            flip_screen = false;
        }

        // Flipping uses reverse portrait; otherwise the screen is held in normal portrait and
        // never rotates.
        int rotation = flip_screen ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        activity.setRequestedOrientation(rotation);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so the drawer indicator matches whether the drawer is open.
        DrawerToggle.syncState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so the total survives leaving the screen; apply writes in the
        // background.
        SharedPreferences.Editor editor = saved_values.edit();

        // -1 marks "still at the default points value"
        if (authority.equals(default_points_value)){
            editor.putInt(APP_SAVED_VALUES_AUTHORITY, -1);
        } else {
            editor.putInt(APP_SAVED_VALUES_AUTHORITY, authority);
        }

        editor.apply();
    }

    @Override
    public void onBackPressed(){
        // After the default back handling finishes this activity, the main screen is started with
        // CLEAR_TOP so activities above it on the task are removed.
        super.onBackPressed();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Created with the activity, so its posts run on the UI thread and RptUpdater can update views
     * directly.
     */
    private Handler repeatUpdateHandler = new Handler();

    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    /**
     * One repeat step down; unlike the tap handler it does not re-pick the sound, so every repeat
     * plays the same id.
     */
    public void decrement() {
        if (use_sfx) {
            sound_index = mCurrentDamageSound;
        } else {
            sound_index = 0;
        }

        subtractPoints(arrow_value, mSoundPoolMain, sound_index);
        counter.setText(authority.toString());
        changeAuthorityTextSize(authority, counter);
    }

    /**
     * One repeat step up, reusing mCurrentRepairSound without re-picking.
     */
    public void increment() {
        if (use_sfx) {
            sound_index = mCurrentRepairSound;
        } else {
            sound_index = 0;
        }

        addPoints(arrow_value, mSoundPoolMain, sound_index);
        counter.setText(authority.toString());
        changeAuthorityTextSize(authority, counter);
    }

    /**
     * Each run does one step, then posts a fresh instance 100 ms later while its flag is still
     * set. Holding for about a second adds roughly 10 steps, and clearing both flags ends the
     * chain.
     */
    class RptUpdater implements Runnable {

        private Integer REP_DELAY = 100;
    public void run() {
      if( mAutoIncrement ){
        increment();
        repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
      } else if( mAutoDecrement ){
        decrement();
        repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
      }
    }
  }

    /**
     * Clamps at 999999, adding only what fits. At 999995 with step 10, the test 999995 < 999989
     * fails, so the sum grows by 4 and the total becomes 999999. At 999999 nothing changes and no
     * sound plays, but the die is still hidden.
     */
    public void addPoints (int arrow_points_value, SoundPoolHelper sound_pool_to_play, int sound_to_play) {
        if (authority < 999999) {
            if (authority < 999999 - arrow_points_value) {
                authority += arrow_points_value;
                battle_text_value += arrow_points_value;
            } else {
                battle_text_value += 999999 - authority;
                authority = 999999;
            }

            if (use_sfx) {
                sound_pool_to_play.play(sound_to_play);
            }

            // Positive sums get an explicit "+"; negative numbers carry their own minus, and a sum
            // that cancels out shows "0".
            if (battle_text_value > 0) {
                battle_text.setText("+" + battle_text_value.toString());
            } else {
                battle_text.setText(battle_text_value.toString());
            }
        }

        hideDice();
    }

    /**
     * The test authority > step - 1 means authority >= step. At 3 with step 5, only 3 is
     * subtracted, the total becomes 0, and the defeat sound follows the hit sound. At 0 nothing
     * happens apart from hiding the die.
     */
    public void subtractPoints (int arrow_points_value, SoundPoolHelper sound_pool_to_play, int sound_to_play) {
        if (authority > 0) {
            if (authority > arrow_points_value - 1) {
                authority -= arrow_points_value;
                battle_text_value -= arrow_points_value;
            } else {
                battle_text_value -= authority;
                authority = 0;
            }

            if (use_sfx) {
                sound_pool_to_play.play(sound_to_play);
            }

            if (use_sfx && authority == 0) {
                mSoundPoolDefeat.play(mSoundDefeat);
            }

            if (battle_text_value > 0) {
                battle_text.setText("+" + battle_text_value.toString());
            } else {
                battle_text.setText(battle_text_value.toString());
            }
        }

        hideDice();
    }

    /**
     * Shrinks the counter font as digits grow, dividing the base size and then subtracting
     * corrector pixels. 12345 uses base/1.65, 1234 uses base/1.4, 123 uses the full base size, and
     * anything above 99999 uses base/2.15.
     */
    public void changeAuthorityTextSize (int counter_value, TextView counter_text) {
        if (counter_value > 99999) {
            counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getResources().getDimension(R.dimen.text_size_counter_one_player) / 2.15) - corrector);
        } else if (counter_value > 99999) {
            counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getResources().getDimension(R.dimen.text_size_counter_one_player) / 1.9 - corrector));
        } else if (counter_value > 9999) {
            counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getResources().getDimension(R.dimen.text_size_counter_one_player) / 1.65 - corrector));
        } else if (counter_value > 999) {
            counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getResources().getDimension(R.dimen.text_size_counter_one_player) / 1.4 - corrector));
        } else {
            counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getResources().getDimension(R.dimen.text_size_counter_one_player) - corrector));
        }
    }

    /**
     * On release or cancel, ends whichever repeat is running and restarts the fade with LongClick
     * false, so the fade's end hides the text. Returning false lets the button still handle its
     * click and long click.
     */
    View.OnTouchListener mStopRepeatTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement ) {
                mAutoIncrement = false;

                if (show_battle_text) {
                    LongClick = false;
                    battle_text.startAnimation(animationFadeOut);
                }
            }

            if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement ) {
                mAutoDecrement = false;

                if (show_battle_text) {
                    LongClick = false;
                    battle_text.startAnimation(animationFadeOut);
                }
            }
            return false;
        }
    };

    /**
     * The DrawerItemClickListener will select the menu items when clicked and
     * re-direct accordingly.
     *
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        /**
         * Handles a click on an item of the drawer ListView and runs the
         * action for the clicked position.
         */
        public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id)
        {
            // Positions count the header at 0, which matches the case numbers in selectItem.
            selectItem(position);
        }
    }

    /**
     * Selects the item that was given and the choices to do the action.
     */
    private void selectItem(int position) {
        Bundle b = new Bundle();

        // Only the dice roll closes the drawer itself; the other cases open another screen or a
        // dialog.
        switch(position) {
            case(1): // Dice Roll
                diceRoll();
                DrawerLayout.closeDrawers();
                break;
            case(2): // Change Theme
                Intent intent = new Intent(this, layout_selector.class);
                startActivity(intent);
                break;
            case(3): // Settings
                Intent intent_prefs = new Intent(this, preferences.class);
                // Tells the preferences screen it was opened from the one-player screen.
                b.putInt("players", 1);
                intent_prefs.putExtras(b);

                startActivity(intent_prefs);
                break;
            case(4): // GO PRO!
                SupportHelper supportHelper = new SupportHelper(this);
                supportHelper.showProVersionDialog();
                break;
            case(5): // Help
                ShowHelp();
                break;
            case(6): // Quit
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Asks MainActivity to exit through the EXIT extra, with CLEAR_TOP.
                i.putExtra("EXIT", true);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * The second click within 300 ms of the previous one counts as a double. The first click
     * always fires onSingleClick first, and lastClickTime moves on every click. Clicks at 0, 200
     * and 400 ms give single, double, double.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {

        private static final long DOUBLE_CLICK_TIME_DELTA = 300;

        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            lastClickTime = clickTime;
        }

        public abstract void onDoubleClick(View v);
        public abstract void onSingleClick(View v);
    }

    public void ShowHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog cannot be cancelled by back or outside taps; only OK closes it.
        builder.setTitle(R.string.help_header)
                .setMessage(R.string.help_text)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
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
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showMenuReminderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancellable, so the flag is saved only through OK; commit writes it before the
        // dialog closes.
        builder.setTitle(R.string.menu_reminder_header)
                .setMessage(R.string.menu_reminder_text)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = saved_values.edit();
                        editor.putBoolean(MENU_REMINDER_KEY, true);
                        editor.commit();

                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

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
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        // Releases the pools created by the last onResume.
        super.onDestroy();

        mSoundPoolMain.release();
        mSoundPoolRestore.release();
        mSoundPoolDefeat.release();
        mSoundPoolDamagex5.release();
        mSoundPoolDamagex10.release();
        mSoundPoolRepairx5.release();
        mSoundPoolRepairx10.release();
    }

    private void diceRoll() {
        if (useDiceSound) {
            // Each roll creates its own player and releases it when playback ends.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.diceroll);
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }

        // The die face takes the counter's place until hideDice runs, after a tap on the die or
        // any point change. roll() returns the drawable id that is shown.
        counter.setVisibility(View.INVISIBLE);

        Dice dice_d6 = new Dice(this, 6);
        dice.setImageResource(dice_d6.roll());
        dice.setVisibility(View.VISIBLE);
    }

    private void hideDice() {
        dice.setVisibility(View.INVISIBLE);
        counter.setVisibility(View.VISIBLE);
    }

    /**
     * Set in onCreate before any text size is applied.
     */
    private int corrector = 0;
}
