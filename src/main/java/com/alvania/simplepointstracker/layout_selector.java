/*
 * Shows a landscape screen of four image buttons, each of which opens two_players with a "key" of
 * 1 or 2 and a "portrait" flag. A navigation drawer sits on the left and leads to other screens,
 * the help dialog and an exit path. The activity reads the default shared preferences at three
 * points: the fullscreen flag before the window is built, the background image and flip_screen
 * orientation on every resume, so changes made on the preferences screen take effect on return.
 * Back always returns to MainActivity instead of the previous screen.
 */
package com.alvania.simplepointstracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class layout_selector extends ActionBarActivity {
    private Boolean fullscreen;
    private Boolean flip_screen;
    private String background_image;
    private ImageView background;
    private DrawerLayout DrawerLayout;
    private ListView DrawerList;
    private ActionBarDrawerToggle DrawerToggle;
    private String[] DrawerTitles;
    private final static String APP_PREFERENCES_FLIP_SCREEN = "flip_screen";
    private final static String APP_PREFERENCES_FULLSCREEN = "fullscreen";
    private final static String APP_PREFERENCES_BACKGROUND = "background_image";
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Getting the user sharedPreference
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The contains check and the false default give the same result: a missing key means not
        // fullscreen.
        if (settings.contains(APP_PREFERENCES_FULLSCREEN)) {
            fullscreen = settings.getBoolean(APP_PREFERENCES_FULLSCREEN, false);
        } else {fullscreen = false;}
        // The title feature and fullscreen flags must be requested before super.onCreate and
        // setContentView add content, because requesting a window feature after that throws.
        if (fullscreen) {
            supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_selector);

        // Get the drawer array
        DrawerTitles = getResources().getStringArray(R.array.layout_selector_drawer_array);

        //Initialize drawer
        DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerList = (ListView) findViewById(R.id.left_drawer);

        LayoutInflater inflater = getLayoutInflater();
        // The header is inflated with the list as parent but not attached, so it gets the list's
        // layout params and is added only once, by addHeaderView.
        TextView drawer_header = (TextView) inflater.inflate(R.layout.drawer_header, DrawerList, false);
        // The header is not selectable and takes list position 0, so the drawer titles sit at
        // positions 1 to n. This is why selectItem counts from 1. It is added before setAdapter,
        // which older platform versions require.
        DrawerList.addHeaderView(drawer_header, null, false);
        DrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, DrawerTitles));

        //Set the item click listener
        DrawerList.setOnItemClickListener(new DrawerItemClickListener());

        //Set the toggle
        DrawerToggle = new ActionBarDrawerToggle(this, DrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close){

            // Invalidating the options menu on open and close makes the action bar rebuild its
            // menu for the new drawer state.
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };

        //Set the drawer listener
        DrawerLayout.setDrawerListener(DrawerToggle);

        // View variables for buttons
        final ImageView layout = (ImageView) findViewById(R.id.layout);
        final ImageView layout_f2f = (ImageView) findViewById(R.id.layout_f2f);
        final ImageView layout_portrait = (ImageView) findViewById(R.id.layout_portrait);
        final ImageView layout_f2f_portrait = (ImageView) findViewById(R.id.layout_f2f_portrait);
        // View variable for background
        background = (ImageView) findViewById(R.id.fullscreen_content);

        // Button listener for layout
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the four buttons sends one of the pairs key 1 or 2 with portrait false
                // or true. This one sends key 1 and portrait false.
                startActivity(1, false);
            }
        });

        // Button listener for layout_f2f
        layout_f2f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(2, false);
            }
        });

        // Button listener for layout_portrait
        layout_portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(1, true);
            }
        });

        // Button listener for layout_f2f_portrait
        layout_f2f_portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(2, true);
            }
        });
    }

    /**
     * This overload takes a layout key and a portrait flag, unlike Activity.startActivity(Intent).
     * It packs them under "key" and "portrait", the same extras that preferences reads and sends
     * back on back press.
     */
    private void startActivity(int key, Boolean portrait) {

        Intent intent = new Intent(this, two_players.class);
        Bundle bundle = new Bundle();
        bundle.putInt("key", key);
        bundle.putBoolean("portrait", portrait);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after the restored instance state has been applied, so the drawer
        // indicator matches whether the drawer was left open or closed.
        DrawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // By default super.onBackPressed finishes this activity. CLEAR_TOP then removes any
        // activities above an existing MainActivity, so the user lands on it rather than on an
        // earlier screen.
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If we have set background image - choose it, else set the simple background
        if (settings.contains(APP_PREFERENCES_BACKGROUND)) {
            // A missing key falls back to "space". A stored value that matches no case below, for
            // example "forest", reaches the default branch and gets the holo dark item background.
            background_image = settings.getString(APP_PREFERENCES_BACKGROUND, "space");
        } else {background_image = "space";}
        // Example: "horror" selects background_horror. The choice is redone on every resume so a
        // new choice on the preferences screen shows at once.
        switch (background_image) {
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
            default:
                background.setImageResource(R.drawable.abc_item_background_holo_dark);
                break;
        }

        // Lock the landscape screen if we need
        lockOrientation(this);
    }

    // Method for locking the screen
    private void lockOrientation(Activity activity) {
        // Whether the screen should be flipped
        if (settings.contains(APP_PREFERENCES_FLIP_SCREEN)) {
            // Read on each resume rather than once in onCreate, so toggling flip_screen elsewhere
            // applies when this screen comes back.
            flip_screen = settings.getBoolean(APP_PREFERENCES_FLIP_SCREEN, false);
        } else {flip_screen = false;}

        int orientation;
        // Example: flip_screen true gives REVERSE_LANDSCAPE, so the screen turns 180 degrees but
        // stays landscape.
        if (flip_screen) {orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;}
        else {orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;}

        // Apply orientation
        activity.setRequestedOrientation(orientation);
    }

    /**
     * The position counts the header row as 0, so case 1 is the first drawer title. A header click
     * is disabled, and any other position, falls through to the default case.
     */
    private void selectItem(int position) {
        switch (position) {
            case 1:
                Intent intent1 = new Intent(this, one_player.class);
                startActivity(intent1);
                break;
            case 2:
                Bundle bundle = new Bundle();
                Intent intent2 = new Intent(this, preferences.class);
                // The players value 20 tells preferences to return to layout_selector when the
                // user presses back there.
                bundle.putInt("players", 20);
                intent2.putExtras(bundle);
                startActivity(intent2);
                break;
            case 3:
                // A new SupportHelper is built on each click and bound to this activity for its
                // dialog.
                SupportHelper supportHelper = new SupportHelper(this);
                supportHelper.showProVersionDialog();
                break;
            case 4:
                ShowHelp();
                break;
            case 5:
                Intent intent5 = new Intent(this, MainActivity.class);
                intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Sending the flag that MainActivity was launched to exit the app
                intent5.putExtra("EXIT", true);
                startActivity(intent5);
                break;
            default:
                break;
        }
    }

    public void ShowHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because setCancelable is false, the back key and outside touches do not dismiss the
        // dialog. Only the OK button closes it.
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

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The raw list position is passed unchanged, header offset included.
            selectItem(position);
        }
    }
}
