/*
 * Shows the app's preference screen from R.xml.preferences and stores a once-only
 * settings_accessed marker in a separate "saved_values" file. It records the caller's players, key
 * and portrait extras in onCreate and locks a portrait orientation, flipped if flip_screen is set,
 * on each resume. On back it uses the players code to pick which activity to relaunch and passes
 * key and portrait back to it.
 */
package com.alvania.simplepointstracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public class preferences extends PreferenceActivity {
    private final static String APP_PREFERENCES_FLIP_SCREEN = "flip_screen";
    private final static String APP_PREFERENCES_FULLSCREEN = "fullscreen";
    private final static String APP_SAVED_VALUES = "saved_values";
    private final static String SETTINGS_ACCESSED = "settings_accessed";
    private Boolean fullscreen;
    private Boolean flip_screen;
    private Integer players;
    private Integer key;
    private Boolean portrait;
    private SharedPreferences settings;
    private SharedPreferences saved_values;

    /**
     * The defaults cover a launch with no extras, so that onBackPressed unboxes non-null values.
     * With players 0 no activity is relaunched.
     */
    public preferences() {
        key = 0;
        players = 0;
        portrait = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        //Getting the user sharedPreference
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (settings.contains(APP_PREFERENCES_FULLSCREEN)) {
            fullscreen = settings.getBoolean(APP_PREFERENCES_FULLSCREEN, false);
        } else {fullscreen = false;}
        // The title feature and fullscreen flags must be requested before super.onCreate builds
        // the window, or the feature request throws.
        if (fullscreen) {
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        //Remember that the settings were accessed
        saved_values = getSharedPreferences(APP_SAVED_VALUES, MODE_PRIVATE);
        // The marker defaults to 0 when it is absent, so it is written only on the first visit.
        // Later visits skip the write.
        int settings_accessed_value = saved_values.getInt(SETTINGS_ACCESSED, 0);
        if (settings_accessed_value == 0) {
            SharedPreferences.Editor editor = saved_values.edit();
            editor.putInt(SETTINGS_ACCESSED, 1);
            // commit writes synchronously, so the marker is on disk before the screen goes on.
            editor.commit();
        }

        //Getting the intent and the bundle from the calling activity
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Each missing extra resets to its default. Example: layout_selector's drawer sends only
        // players 20, so key becomes 0 and portrait false.
        if( bundle != null ){
            if(bundle.containsKey("players")){players = bundle.getInt("players");}
            else {players = 0;}
            if(bundle.containsKey("key")){key = bundle.getInt("key");}
            else {key = 0;}
            if(bundle.containsKey("portrait")){portrait = bundle.getBoolean("portrait");}
            else {portrait = false;}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lock the screen in portrait orientation
        lockOrientation(this);
    }

    // Method for locking the screen
    private void lockOrientation(Activity activity) {
        // Whether the screen should be flipped
        if (settings.contains(APP_PREFERENCES_FLIP_SCREEN)) {
            flip_screen = settings.getBoolean(APP_PREFERENCES_FLIP_SCREEN, false);
        } else {flip_screen = false;}

        int orientation;
        // Portrait is used here, whereas layout_selector uses landscape. flip_screen true gives
        // REVERSE_PORTRAIT.
        if (flip_screen) {orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;}
        else {orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;}

        // Apply orientation
        activity.setRequestedOrientation(orientation);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Class launchClass = null;
        // Players codes 20, 2, 1 and 10 map to layout_selector, two_players, one_player and
        // MainActivity. Any other code leaves launchClass null.
        switch (players) {
            case 20:
                launchClass = layout_selector.class;
                break;
            case 2:
                launchClass = two_players.class;
                break;
            case 1:
                launchClass = one_player.class;
                break;
            case 10:
                launchClass = MainActivity.class;
                break;
        }
        // For an unmatched code, for example the default 0, only the default back behaviour from
        // super runs.
        if (launchClass != null) {
            Intent intent = new Intent(this, launchClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The key and portrait values received in onCreate are sent back so the relaunched
            // screen can restore its layout. From the layout_selector drawer these are 0 and
            // false.
            Bundle bundle = new Bundle();
            bundle.putInt("key", key);
            bundle.putBoolean("portrait", portrait);

            intent.putExtras(bundle);
            startActivity(intent);

            finish();
        }
    }
}
