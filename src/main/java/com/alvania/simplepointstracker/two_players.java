/*
 * Runs a two-player points counter screen: each player has a number that single-step, x5 and x10
 * buttons raise or lower between 0 and 999999, with optional sound effects, a fading running total
 * of recent changes, editable names, a dice roll and a navigation drawer. onCreate builds the
 * layout from intent extras and wires every listener once, while onResume rereads the preferences
 * each time the screen returns, restoring the saved points, button steps, visuals and sound pools.
 * All handlers route changes through addPoints and subtractPoints, which clamp the value, update
 * the running total and hide the dice; the caller then redraws the counter and resizes its text.
 * Holding a single-step button starts RptUpdater, which repeats a step every 100 ms until the
 * touch listener sees the finger lift. onPause writes both points to a private preferences file,
 * using -1 for both when they still equal the default.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;

public class two_players extends ActionBarActivity {

	private DrawerLayout DrawerLayout;
	private ListView DrawerList;
	private String[] DrawerTitles;
	private ActionBarDrawerToggle DrawerToggle;
	/**
	 * The x5 and x10 buttons are kept as fields because onResume switches their visibility from
	 * the turbo setting; the single-step buttons stay local to onCreate because only their
	 * listeners need them.
	 */
	private ImageView dice_p1, dice_p2, background,
			button_top_p1_x5, button_top_p1_x10, button_bottom_p1_x5,
			button_bottom_p1_x10, button_top_p2_x5, button_top_p2_x10,
			button_bottom_p2_x5, button_bottom_p2_x10,
			player_icon_p1, player_icon_p2;
	/**
	 * The battle_text views show each player's running total of recent changes, for example "+3"
	 * or "-10".
	 */
	private TextView counter_p1, counter_p2, name_p1, name_p2,
			battle_text_p1, battle_text_p2;
	/**
	 * These are boxed Integers, so they are null until onResume assigns them and any code that
	 * runs earlier must not unbox them. current_player picks which player increment and decrement
	 * act on, and the mCurrent*Sound fields hold the sound ID that the next single-step tap will
	 * play.
	 */
	private Integer authority_p1, authority_p2, default_points_value,
			arrow_value, double_arrow_value, triple_arrow_value,
			current_player, mSoundDefeat, mSoundRestore,
			sound_index_p1, sound_index_p2,
			mCurrentDamageSound_p1, mCurrentRepairSound_p1, mCurrentDamageSound_p2, mCurrentRepairSound_p2,
			layout_orientation;
	/**
	 * Each of these holds a string key from the preferences that onResume matches in a switch
	 * statement.
	 */
	private String background_image, sfx_theme, player_icon_image;
	/**
	 * Base counter text size in pixels, chosen in onCreate from the portrait flag;
	 * changeAuthorityTextSize divides it down for longer numbers.
	 */
	private float textSize;
	private String DEFAULT_NAME;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs it, which is the
	 * main thread for an activity, so RptUpdater steps run on the UI thread and can update views
	 * directly.
	 */
	private Handler repeatUpdateHandler = new Handler();
	private Boolean  use_turbo_buttons, use_sfx, useDiceSound, fullscreen,
			flip_screen, portrait, show_battle_text;
	/**
	 * A long press sets one of these, and mStopRepeatTouchListener clears it on release;
	 * RptUpdater keeps rescheduling itself while either one is true.
	 */
	private boolean mAutoIncrement = false, mAutoDecrement = false;
	
	/**
	 * saved_values is a private file holding game state (points, names, version, reminder flag);
	 * settings is the default shared preferences, which every user option is read from.
	 */
	private SharedPreferences saved_values, settings;

	/**
	 * The first group of keys lives in saved_values and the APP_PREFERENCES_ group in settings;
	 * the last group also lives in saved_values and tracks one-time dialogs and the version.
	 */
	private static final String APP_SAVED_VALUES = "saved_values",
			APP_SAVED_VALUES_AUTHORITY_P1 = "saved_authority_p1",
			APP_SAVED_VALUES_AUTHORITY_P2 = "saved_authority_p2",
			APP_SAVED_VALUES_NAME1 = "name1",
			APP_SAVED_VALUES_NAME2 = "name2",
			
			APP_PREFERENCES_POINTS = "default_points_value",
			APP_PREFERENCES_SFX_THEME = "sfx_theme",
			APP_PREFERENCES_ARROW_VALUE = "arrow_value",
			APP_PREFERENCES_X5_ARROW_VALUE = "double_arrow_value",
			APP_PREFERENCES_X10_ARROW_VALUE = "triple_arrow_value",
			APP_PREFERENCES_BACKGROUND = "background_image",
			APP_PREFERENCES_NAMES = "show_names",
			APP_PREFERENCES_TURBO_BUTTONS = "use_turbo_buttons",
			APP_PREFERENCES_PLAYER_ICON = "player_icon",
			APP_PREFERENCES_DICE_SOUND = "use_dice_sound",
			APP_PREFERENCES_FULLSCREEN = "fullscreen",
			APP_PREFERENCES_BATTLE_TEXT = "show_battle_text",
			APP_PREFERENCES_FLIP_SCREEN = "flip_screen",
			
			CURRENT_RUN_KEY = "current_run",
			VERSION_KEY = "version_number",
			MENU_REMINDER_KEY = "menu_reminder_shown",
			SETTINGS_ACCESSED = "settings_accessed",
			WAIT_FOR_UPDATE_KEY = "wait_for_update";

	/**
	 * One fade-out per player; its end listener hides that player's battle text and zeroes the
	 * running total.
	 */
	private Animation animationFadeOut_p1, animationFadeOut_p2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The user options are opened before super.onCreate so the fullscreen choice is known
		// before any content is set.
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		if (settings.contains(APP_PREFERENCES_FULLSCREEN)) {
			fullscreen = settings.getBoolean(APP_PREFERENCES_FULLSCREEN,
					false);
		} else {
			fullscreen = false;
		}

		// The no-title and fullscreen window features only take effect when requested before
		// content is set, so this block must stay above setContentView.
		if (fullscreen) {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The dice sound option is read only here and onResume does not reread it, so a change
		// applies only when the activity is created again.
		if (settings.contains(APP_PREFERENCES_DICE_SOUND)) {
			useDiceSound = settings.getBoolean(APP_PREFERENCES_DICE_SOUND,
					true);
		} else {
			useDiceSound = true;
		}

		super.onCreate(savedInstanceState);

		// restore saved authority values
		saved_values = getSharedPreferences(APP_SAVED_VALUES,
				Context.MODE_PRIVATE);

		// The launching intent must carry extras. 'key' picks the layout: 1 gives
		// activity_two_players, and any other value gives the f2f layout and the f2f player 2
		// icons. getInt returns 0 when 'key' is absent, which selects the f2f layout. The optional
		// 'portrait' extra picks the orientation and the base text size.
		Bundle extras = getIntent().getExtras();
		layout_orientation = extras.getInt("key");

		if (extras.containsKey("portrait")) {
			portrait = extras.getBoolean("portrait");
		} else {
			portrait = false;
		}

		// This orientation is provisional, because lockOrientation in onResume sets it again,
		// possibly reversed by the flip-screen option. Portrait uses the four-player counter
		// dimension as its base size.
		if (portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			textSize = getResources().getDimension(
					R.dimen.text_size_counter_four_players);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			textSize = getResources().getDimension(
					R.dimen.text_size_counter_two_players);
		}

		if (layout_orientation == 1) {
			setContentView(R.layout.activity_two_players);
		} else {
			setContentView(R.layout.activity_two_players_f2f);
		}

		// On a device whose build name is "cappu", every size that changeAuthorityTextSize
		// computes is reduced by 4 px.
		if (Build.DEVICE.toLowerCase().equals("cappu")) {
			correctorCappu = 4;
		}
		
		// Drawer code
		DrawerTitles = getResources().getStringArray(
				R.array.two_players_drawer_array);

		DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		DrawerList = (ListView) findViewById(R.id.left_drawer);
		
		// Each player's running total builds up across taps only while the battle text is still
		// fading. When the fade ends, the text is hidden and the total reset, unless a long press
		// has set LongClick_p1 to keep both in place.
		animationFadeOut_p1 = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		animationFadeOut_p1.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	
	            if (!LongClick_p1) {
	            	LongClick_p1 = false;
	            	battle_text_p1.setVisibility(View.INVISIBLE);
	            	battle_text_value_p1 = 0;
	            }
	        }
	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }
	    });
		
		animationFadeOut_p2 = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		animationFadeOut_p2.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	
	            if (!LongClick_p2) {
	            	LongClick_p2 = false;
	            	battle_text_p2.setVisibility(View.INVISIBLE);
	            	battle_text_value_p2 = 0;
	            }
	        }
	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }
	    });

		// The header is added before the adapter and marked non-selectable. It takes position 0,
		// so the drawer titles reach selectItem starting at position 1.
		LayoutInflater inflater = getLayoutInflater();
		TextView drawer_header = (TextView) inflater.inflate(
				R.layout.drawer_header, DrawerList, false);
		DrawerList.addHeaderView(drawer_header, null, false);

		DrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_list_item, DrawerTitles));

		DrawerList
				.setOnItemClickListener(new DrawerItemClickListener());

		// The toggle links the action bar icon to the drawer; opening or closing the drawer
		// invalidates the options menu so it is rebuilt for the new state.
		DrawerToggle = new ActionBarDrawerToggle(this,
				DrawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}
		};

		DrawerLayout.setDrawerListener(DrawerToggle);
		
		dice_p1 = (ImageView) findViewById(R.id.dice_p1);
		// Tapping either shown die dismisses both dice and brings the counters back.
		dice_p1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDice();
			}
		});

		dice_p2 = (ImageView) findViewById(R.id.dice_p2);
		dice_p2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDice();
			}
		});

		battle_text_p1 = (TextView) findViewById(R.id.battle_text_p1);
		battle_text_p2 = (TextView) findViewById(R.id.battle_text_p2);
		
		// damage/heal one point buttons
		ImageView button_top_p1 = (ImageView) findViewById(R.id.button_top_p1);
		ImageView button_bottom_p1 = (ImageView) findViewById(R.id.button_bottom_p1);
		ImageView button_top_p2 = (ImageView) findViewById(R.id.button_top_p2);
		ImageView button_bottom_p2 = (ImageView) findViewById(R.id.button_bottom_p2);
		
		// damage/heal x5 and x10 buttons
		button_top_p1_x5 = (ImageView) findViewById(R.id.button_top_p1_x5);
		button_top_p1_x10 = (ImageView) findViewById(R.id.button_top_p1_x10);
		button_bottom_p1_x5 = (ImageView) findViewById(R.id.button_bottom_p1_x5);
		button_bottom_p1_x10 = (ImageView) findViewById(R.id.button_bottom_p1_x10);
		button_top_p2_x5 = (ImageView) findViewById(R.id.button_top_p2_x5);
		button_top_p2_x10 = (ImageView) findViewById(R.id.button_top_p2_x10);
		button_bottom_p2_x5 = (ImageView) findViewById(R.id.button_bottom_p2_x5);
		button_bottom_p2_x10 = (ImageView) findViewById(R.id.button_bottom_p2_x10);

		
		counter_p1 = (TextView) findViewById(R.id.counter_p1);
		counter_p2 = (TextView) findViewById(R.id.counter_p2);
		background = (ImageView) findViewById(R.id.fullscreen_content);
		player_icon_p1 = (ImageView) findViewById(R.id.shield_p1);
		player_icon_p2 = (ImageView) findViewById(R.id.shield_p2);
		// DEFAULT_NAME followed by "1" or "2" is the name shown when none is saved or an empty
		// name is entered.
		DEFAULT_NAME = getResources().getString(R.string.names_default);
		name_p1 = (TextView) findViewById(R.id.name_p1);
		// A second tap within DoubleClickListener's time window opens a dialog prefilled with the
		// current name; single taps do nothing.
		name_p1.setOnClickListener(new DoubleClickListener() {

			@Override
			public void onSingleClick(View v) {
				
			}

			@Override
			public void onDoubleClick(View v) {

				final EditText txtName = new EditText(two_players.this);
				txtName.setText(name_p1.getText());
				new AlertDialog.Builder(two_players.this)
						.setTitle(getResources().getString(R.string.names_title))
						.setView(txtName)
						.setPositiveButton(getResources().getString(R.string.names_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										String name = txtName
												.getText().toString();
										// An emptied field falls back to the default name so the
										// label is never blank. The name is stored with apply,
										// which writes in the background and keeps it across
										// restarts.
										if (name.isEmpty()) {
											name = DEFAULT_NAME + "1";
										}

										name_p1.setText(name);

										SharedPreferences.Editor editor = saved_values
												.edit();
										editor.putString(APP_SAVED_VALUES_NAME1,
												name);
										editor.apply();
									}
								})
						.setNegativeButton(getResources().getString(R.string.names_cancel),
								new DialogInterface.OnClickListener() {
			
			
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								}).show();
			
				
			}
		});
		
		name_p2 = (TextView) findViewById(R.id.name_p2);
		name_p2.setOnClickListener(new DoubleClickListener() {

			@Override
			public void onSingleClick(View v) {
				
			}

			@Override
			public void onDoubleClick(View v) {

				final EditText txtName = new EditText(two_players.this);
				txtName.setText(name_p2.getText());
				new AlertDialog.Builder(two_players.this)
						.setTitle(getResources().getString(R.string.names_title))
						.setView(txtName)
						.setPositiveButton(getResources().getString(R.string.names_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										String name = txtName
												.getText().toString();
										if (name.isEmpty()) {
											name = DEFAULT_NAME + "2";
										}

										name_p2.setText(name);

										SharedPreferences.Editor editor = saved_values
												.edit();
										editor.putString(APP_SAVED_VALUES_NAME2,
												name);
										editor.apply();
									}
								})
						.setNegativeButton(getResources().getString(R.string.names_cancel),
								new DialogInterface.OnClickListener() {
			
			
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								}).show();
			
				
			}
		});

		// A tap plays the repair sound chosen on the previous tap and then picks a random one for
		// the next tap. With sound off, index 0 is passed but never played, because addPoints
		// checks use_sfx before playing.
		button_top_p1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p1 = mCurrentRepairSound_p1;
					mCurrentRepairSound_p1 = mSoundRepair[new Random()
							.nextInt(mSoundRepair.length)];
				} else {
					sound_index_p1 = 0;
				}

				addPoints(arrow_value, mSoundPoolMain_p1,
						sound_index_p1, 1);
				// addPoints only changes the points and the battle text. Redrawing the counter and
				// resizing it for its new number of digits is left to the caller, as in every
				// button handler.
				counter_p1.setText(authority_p1.toString());
				changeAuthorityTextSize(authority_p1, counter_p1);
				
				// Restarting the fade on each tap keeps the running total on screen, and the total
				// is cleared only when one fade is allowed to finish.
				if (show_battle_text) {
					battle_text_p1.setVisibility(View.VISIBLE);
					LongClick_p1 = false;
					battle_text_p1.startAnimation(animationFadeOut_p1);
				}
			}
		});

		// This mirrors the repair tap with the damage sounds; subtractPoints also plays the defeat
		// sound when this tap brings the points to 0.
		button_bottom_p1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p1 = mCurrentDamageSound_p1;
					mCurrentDamageSound_p1 = mSoundDamage[new Random()
							.nextInt(mSoundDamage.length)];
				} else {
					sound_index_p1 = 0;
				}
				subtractPoints(arrow_value, mSoundPoolMain_p1,
						sound_index_p1, 1);
				counter_p1.setText(authority_p1.toString());
				changeAuthorityTextSize(authority_p1, counter_p1);
				
				if (show_battle_text) {
					battle_text_p1.setVisibility(View.VISIBLE);
					LongClick_p1 = false;
					battle_text_p1.startAnimation(animationFadeOut_p1);
				}
			}
		});

		// A long press records player 1 and its counter for increment, sets the repeat flag and
		// posts the first RptUpdater step at once. Clearing the animation holds the battle text on
		// screen for the whole press. Returning false leaves the long press unconsumed, so the
		// framework still delivers a normal click on release, which adds one more step.
		button_top_p1.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				current_player = 1;
				current_counter = counter_p1;
				mAutoIncrement = true;
				
				if (show_battle_text) {
					LongClick_p1 = true;
					battle_text_p1.clearAnimation();
					battle_text_p1.setVisibility(View.VISIBLE);
				}
				
				repeatUpdateHandler.post(new RptUpdater());
				return false;
			}

		});

		// This is the decrement counterpart; the touch listener clears mAutoDecrement when the
		// finger lifts.
		button_bottom_p1.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				current_player = 1;
				current_counter = counter_p1;
				mAutoDecrement = true;
				
				if (show_battle_text) {
					LongClick_p1 = true;
					battle_text_p1.clearAnimation();
					battle_text_p1.setVisibility(View.VISIBLE);
				}
				
				repeatUpdateHandler.post(new RptUpdater());
				return false;
			}

		});

		// A double tap resets player 1 alone to the current default points, plays the restore
		// sound if sound is on, hides the battle text and clears the running total.
		counter_p1.setOnClickListener(new DoubleClickListener() {

			@Override
			public void onSingleClick(View v) {
				
			}

			@Override
			public void onDoubleClick(View v) {
				
				authority_p1 = default_points_value;
				if (use_sfx) {
					mSoundPoolRestore_p1.play(mSoundRestore);
				}
				
				if (show_battle_text) {
					battle_text_p1.clearAnimation();
					battle_text_p1.setVisibility(View.INVISIBLE);
				}
				
				battle_text_value_p1 = 0;
				counter_p1.setText(authority_p1.toString());
				changeAuthorityTextSize(authority_p1, counter_p1);			
			}
		});

		// 5 points buttons p1
		button_top_p1_x5.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The x5 and x10 buttons pick a fresh random sound from their own ID array on each
				// tap and play it through their own pool. Their step sizes are double_arrow_value
				// and triple_arrow_value from the preferences.
				if (use_sfx) {
					sound_index_p1 = mSoundRepairx5[new Random().nextInt(mSoundRepairx5.length)];
				} else {
					sound_index_p1 = 0;
				}
				addPoints(double_arrow_value, mSoundPoolRepairx5_p1,
						sound_index_p1, 1);
				counter_p1.setText(authority_p1.toString());
				changeAuthorityTextSize(authority_p1, counter_p1);
				
				if (show_battle_text) {
					battle_text_p1.setVisibility(View.VISIBLE);
					LongClick_p1 = false;
					battle_text_p1.startAnimation(animationFadeOut_p1);
				}
			}
		});

		// 10 points buttons p1
		button_top_p1_x10.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p1 = mSoundRepairx10[new Random().nextInt(mSoundRepairx10.length)];
				} else {
					sound_index_p1 = 0;
				}
				addPoints(triple_arrow_value, mSoundPoolRepairx10_p1,
						sound_index_p1, 1);
				counter_p1.setText(authority_p1.toString());
				changeAuthorityTextSize(authority_p1, counter_p1);
				
				if (show_battle_text) {
					battle_text_p1.setVisibility(View.VISIBLE);
					LongClick_p1 = false;
					battle_text_p1.startAnimation(animationFadeOut_p1);
				}
			}
		});

		button_bottom_p1_x5.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p1 = mSoundDamagex5[new Random().nextInt(mSoundDamagex5.length)];
				} else {
					sound_index_p1 = 0;
				}

				subtractPoints(double_arrow_value,
						mSoundPoolDamagex5_p1, sound_index_p1, 1);
				counter_p1.setText(authority_p1.toString());
				changeAuthorityTextSize(authority_p1, counter_p1);
				
				if (show_battle_text) {
					battle_text_p1.setVisibility(View.VISIBLE);
					LongClick_p1 = false;
					battle_text_p1.startAnimation(animationFadeOut_p1);
				}
			}
		});

		button_bottom_p1_x10.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p1 = mSoundDamagex10[new Random().nextInt(mSoundDamagex10.length)];
				} else {
					sound_index_p1 = 0;
				}

				subtractPoints(triple_arrow_value,
						mSoundPoolDamagex10_p1, sound_index_p1, 1);
				counter_p1.setText(authority_p1.toString());
				changeAuthorityTextSize(authority_p1, counter_p1);
				
				if (show_battle_text) {
					battle_text_p1.setVisibility(View.VISIBLE);
					LongClick_p1 = false;
					battle_text_p1.startAnimation(animationFadeOut_p1);
				}
			}
		});

		// Player 2's handlers mirror player 1's with player number 2, the p2 pools, counter and
		// sound fields. The sound IDs they play come from the arrays filled by the p1 loads in
		// onResume.
		button_top_p2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p2 = mCurrentRepairSound_p2;
					mCurrentRepairSound_p2 = mSoundRepair[new Random().nextInt(mSoundRepair.length)];
				} else {
					sound_index_p2 = 0;
				}
				addPoints(arrow_value, mSoundPoolMain_p2,
						sound_index_p2, 2);
				counter_p2.setText(authority_p2.toString());
				changeAuthorityTextSize(authority_p2, counter_p2);
				
				if (show_battle_text) {
					battle_text_p2.setVisibility(View.VISIBLE);
					LongClick_p2 = false;
					battle_text_p2.startAnimation(animationFadeOut_p2);
				}
			}
		});

		button_bottom_p2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p2 = mCurrentDamageSound_p2;
					mCurrentDamageSound_p2 = mSoundDamage[new Random().nextInt(mSoundDamage.length)];
				} else {
					sound_index_p2 = 0;
				}
				subtractPoints(arrow_value, mSoundPoolMain_p2,
						sound_index_p2, 2);
				counter_p2.setText(authority_p2.toString());
				changeAuthorityTextSize(authority_p2, counter_p2);
				
				if (show_battle_text) {
					battle_text_p2.setVisibility(View.VISIBLE);
					LongClick_p2 = false;
					battle_text_p2.startAnimation(animationFadeOut_p2);
				}
			}
		});

		// current_counter, current_player and the repeat flags are shared by both players, so only
		// one repeating press is tracked at a time.
		button_top_p2.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				current_player = 2;
				current_counter = counter_p2;
				mAutoIncrement = true;
				
				if (show_battle_text) {
					LongClick_p2 = true;
					battle_text_p2.clearAnimation();
					battle_text_p2.setVisibility(View.VISIBLE);
				}
				
				repeatUpdateHandler.post(new RptUpdater());
				return false;
			}

		});

		button_bottom_p2.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				current_player = 2;
				current_counter = counter_p2;
				mAutoDecrement = true;
				
				if (show_battle_text) {
					LongClick_p2 = true;
					battle_text_p2.clearAnimation();
					battle_text_p2.setVisibility(View.VISIBLE);
				}
				
				repeatUpdateHandler.post(new RptUpdater());
				return false;
			}

		});

		counter_p2.setOnClickListener(new DoubleClickListener() {

			@Override
			public void onSingleClick(View v) {
				
			}

			@Override
			public void onDoubleClick(View v) {
				authority_p2 = default_points_value;
				if (use_sfx) {
					mSoundPoolRestore_p2.play(mSoundRestore);
				}
				
				if (show_battle_text) {
					battle_text_p2.clearAnimation();
					battle_text_p2.setVisibility(View.INVISIBLE);
				}
				
				battle_text_value_p2 = 0;
				counter_p2.setText(authority_p2.toString());
				changeAuthorityTextSize(authority_p2, counter_p2);
			}
		});

		// 5 points buttons p2
		button_top_p2_x5.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p2 = mSoundRepairx5[new Random().nextInt(mSoundRepairx5.length)];
				} else {
					sound_index_p2 = 0;
				}
				addPoints(double_arrow_value, mSoundPoolRepairx5_p2,
						sound_index_p2, 2);
				counter_p2.setText(authority_p2.toString());
				changeAuthorityTextSize(authority_p2, counter_p2);
				
				if (show_battle_text) {
					battle_text_p2.setVisibility(View.VISIBLE);
					LongClick_p2 = false;
					battle_text_p2.startAnimation(animationFadeOut_p2);
				}
			}
		});

		// 10 points buttons p2
		button_top_p2_x10.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p2 = mSoundRepairx10[new Random().nextInt(mSoundRepairx10.length)];
				} else {
					sound_index_p2 = 0;
				}
				addPoints(triple_arrow_value, mSoundPoolRepairx10_p2,
						sound_index_p2, 2);
				counter_p2.setText(authority_p2.toString());
				changeAuthorityTextSize(authority_p2, counter_p2);
				
				if (show_battle_text) {
					battle_text_p2.setVisibility(View.VISIBLE);
					LongClick_p2 = false;
					battle_text_p2.startAnimation(animationFadeOut_p2);
				}
			}
		});

		button_bottom_p2_x5.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p2 = mSoundDamagex5[new Random().nextInt(mSoundDamagex5.length)];
				} else {
					sound_index_p2 = 0;
				}

				subtractPoints(double_arrow_value,
						mSoundPoolDamagex5_p2, sound_index_p2, 2);
				counter_p2.setText(authority_p2.toString());
				changeAuthorityTextSize(authority_p2, counter_p2);
				
				if (show_battle_text) {
					battle_text_p2.setVisibility(View.VISIBLE);
					LongClick_p2 = false;
					battle_text_p2.startAnimation(animationFadeOut_p2);
				}
			}
		});

		button_bottom_p2_x10.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_sfx) {
					sound_index_p2 = mSoundDamagex10[new Random().nextInt(mSoundDamagex10.length)];
				} else {
					sound_index_p2 = 0;
				}

				subtractPoints(triple_arrow_value,
						mSoundPoolDamagex10_p2, sound_index_p2, 2);
				counter_p2.setText(authority_p2.toString());
				changeAuthorityTextSize(authority_p2, counter_p2);
				
				if (show_battle_text) {
					battle_text_p2.setVisibility(View.VISIBLE);
					LongClick_p2 = false;
					battle_text_p2.startAnimation(animationFadeOut_p2);
				}
			}
		});
		
		// Only the four single-step buttons start repeats, so only they need the listener that
		// stops them. The listener returns false, so their click and long-click handlers still
		// receive the touch.
		findViewById(R.id.button_bottom_p1).setOnTouchListener(mStopRepeatTouchListener);
		findViewById(R.id.button_bottom_p2).setOnTouchListener(mStopRepeatTouchListener);
		findViewById(R.id.button_top_p1).setOnTouchListener(mStopRepeatTouchListener);
		findViewById(R.id.button_top_p2).setOnTouchListener(mStopRepeatTouchListener);

		// Show pop-up on install and update
		int savedVersionNumber = saved_values
				.getInt(VERSION_KEY, 0);
		// If the package lookup fails, the version stays 0, which is not above the stored default
		// of 0, so no dialog appears.
		int currentVersionNumber = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			currentVersionNumber = pInfo.versionCode;

		} catch (Exception e) {
		}

		// A fresh install (no stored version, read as 0) or a higher versionCode shows the
		// what's-new dialog once. Storing the new version with commit, which writes synchronously,
		// stops it from appearing again. A pending WAIT_FOR_UPDATE_KEY flag is used up here, and
		// CURRENT_RUN_KEY is set to 1.
		if (currentVersionNumber > savedVersionNumber) {
			showWhatsNewDialog();
			SharedPreferences.Editor editor = saved_values.edit();

			Boolean waitForVersionUpdate = saved_values.getBoolean(WAIT_FOR_UPDATE_KEY, false);
			
			if (waitForVersionUpdate) {
				editor.putInt(CURRENT_RUN_KEY, 1);
				editor.putBoolean(WAIT_FOR_UPDATE_KEY, false);
			}
			editor.putInt(VERSION_KEY, currentVersionNumber);
			editor.commit();
		}
		
		Boolean menuReminderShown = saved_values
				.getBoolean(MENU_REMINDER_KEY, false);

		// The reminder appears on every creation until its OK button stores MENU_REMINDER_KEY.
		if (!menuReminderShown) {
			showMenuReminderDialog();
		}

		saved_values.getInt(SETTINGS_ACCESSED, 0);
}

	/**
	 * All options are reread here and not in onCreate, so returning from the preferences screen
	 * applies new values without recreating the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Point values are stored as strings. An empty string becomes 0, and a missing key falls
		// back to 50 for the default and 1, 5 and 10 for the steps.
		if (settings.contains(APP_PREFERENCES_POINTS)) {
			String defpoints = settings.getString(
					APP_PREFERENCES_POINTS, "50");

			if (defpoints.isEmpty()) {
				defpoints = "0";
			}
			default_points_value = Integer.parseInt(defpoints);
		} else {
			default_points_value = 50;
		}
		
		// single damage/repair buttons 
		if (settings.contains(APP_PREFERENCES_ARROW_VALUE)) {
			String arrow_points = settings.getString(
					APP_PREFERENCES_ARROW_VALUE, "1");
			if (arrow_points.isEmpty()) {
				arrow_points = "0";
			}
			arrow_value = Integer.parseInt(arrow_points);
		} else {
			arrow_value = 1;
		}

		if (settings.contains(APP_PREFERENCES_X5_ARROW_VALUE)) {
			String arrow_points = settings.getString(
					APP_PREFERENCES_X5_ARROW_VALUE, "5");
			if (arrow_points.isEmpty()) {
				arrow_points = "0";
			}
			double_arrow_value = Integer.parseInt(arrow_points);
		} else {
			double_arrow_value = 5;
		}
		
		if (settings.contains(APP_PREFERENCES_X10_ARROW_VALUE)) {
			String arrow_points = settings.getString(
					APP_PREFERENCES_X10_ARROW_VALUE, "10");
			if (arrow_points.isEmpty()) {
				arrow_points = "0";
			}
			triple_arrow_value = Integer.parseInt(arrow_points);
		} else {
			triple_arrow_value = 10;
		}

		// Stored points take priority over the default. When both slots hold -1, which onPause
		// writes when both players were at the default, both restart from the current default. For
		// example, if 50/50 was saved as -1/-1 and the default later changed to 40, both players
		// resume at 40.
		if (saved_values.contains(APP_SAVED_VALUES_AUTHORITY_P1)) {
			authority_p1 = saved_values
					.getInt(APP_SAVED_VALUES_AUTHORITY_P1, 0);
		} else {
			authority_p1 = default_points_value;
		}

		if (saved_values.contains(APP_SAVED_VALUES_AUTHORITY_P2)) {
			authority_p2 = saved_values
					.getInt(APP_SAVED_VALUES_AUTHORITY_P2, 0);
		} else {
			authority_p2 = default_points_value;
		}

		if (authority_p1 == -1 && authority_p2 == -1) {
			authority_p1 = default_points_value;
			authority_p2 = default_points_value;
		}
		counter_p1.setText(authority_p1.toString());
		counter_p2.setText(authority_p2.toString());

		if (settings.contains(APP_PREFERENCES_TURBO_BUTTONS)) {
			use_turbo_buttons = settings.getBoolean(
					APP_PREFERENCES_TURBO_BUTTONS, false);
		} else {
			use_turbo_buttons = false;
		}
		
		if (settings.contains(APP_PREFERENCES_BATTLE_TEXT)) {
			show_battle_text = settings.getBoolean(
					APP_PREFERENCES_BATTLE_TEXT, false);
		} else {
			show_battle_text = false;
		}
		
		// Names are shown only when enabled. Hidden labels use INVISIBLE, so they keep their space
		// in the layout.
		Boolean show_names;
		if (settings.contains(APP_PREFERENCES_NAMES)) {
			show_names = settings.getBoolean(APP_PREFERENCES_NAMES,
					false);
		} else {
			show_names = false;
		}

		if (show_names) {
			name_p1.setVisibility(View.VISIBLE);
			if (saved_values.contains(APP_SAVED_VALUES_NAME1)) {
				name_p1.setText(saved_values.getString(
						APP_SAVED_VALUES_NAME1, DEFAULT_NAME + "1"));
			} else {
				name_p1.setText(DEFAULT_NAME + "1");
			}
			name_p2.setVisibility(View.VISIBLE);
			if (saved_values.contains(APP_SAVED_VALUES_NAME2)) {
				name_p2.setText(saved_values.getString(
						APP_SAVED_VALUES_NAME2, DEFAULT_NAME + "2"));
			} else {
				name_p2.setText(DEFAULT_NAME + "2");
			}
		} else {
			name_p1.setVisibility(View.INVISIBLE);
			name_p2.setVisibility(View.INVISIBLE);
		}

		// Turbo buttons are hidden with INVISIBLE, so the layout does not shift when the option
		// changes.
		button_top_p1_x5.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
		button_top_p1_x10.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
		button_bottom_p1_x5.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
		button_bottom_p1_x10.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
		button_top_p2_x5.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
		button_top_p2_x10.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
		button_bottom_p2_x5.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);
		button_bottom_p2_x10.setVisibility(use_turbo_buttons ? View.VISIBLE : View.INVISIBLE);

		if (settings.contains(APP_PREFERENCES_BACKGROUND)) {
			background_image = settings.getString(
					APP_PREFERENCES_BACKGROUND, "space");
		} else {
			background_image = "space";
		}

		// Any background name not listed here falls through to abc_item_background_holo_dark.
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
		
		if (settings.contains(APP_PREFERENCES_PLAYER_ICON)) {
			player_icon_image = settings.getString(
					APP_PREFERENCES_PLAYER_ICON, "green_shield");
		} else {
			player_icon_image = "green_shield";
		}
		
		// The icons are made visible first, so only the "none" case has to hide them. Player 2
		// gets the _f2f drawable whenever layout_orientation is not 1.
		player_icon_p1.setVisibility(View.VISIBLE);
		player_icon_p2.setVisibility(View.VISIBLE);

		switch (player_icon_image) {
		case "gray_shield":
			player_icon_p1.setImageResource(R.drawable.grey_shield);
			if (layout_orientation == 1) {
				player_icon_p2.setImageResource(R.drawable.grey_shield);
			} else {
				player_icon_p2.setImageResource(R.drawable.grey_shield_f2f);
			}
			break;
		case "heart":
			player_icon_p1.setImageResource(R.drawable.heart);
			if (layout_orientation == 1) {
				player_icon_p2.setImageResource(R.drawable.heart);
			} else {
				player_icon_p2.setImageResource(R.drawable.heart_f2f);
			}
			break;
		// "none" still assigns the green shield images, so the views hold a drawable while they
		// are invisible.
		case "none":
			player_icon_p1.setVisibility(View.INVISIBLE);
			player_icon_p2.setVisibility(View.INVISIBLE);
			player_icon_p1.setImageResource(R.drawable.green_shield);
			if (layout_orientation == 1) {
				player_icon_p2.setImageResource(R.drawable.green_shield);
			} else {
				player_icon_p2
						.setImageResource(R.drawable.green_shield_f2f);
			}
			break;
		default:
			player_icon_p1.setImageResource(R.drawable.green_shield);
			if (layout_orientation == 1) {
				player_icon_p2.setImageResource(R.drawable.green_shield);
			} else {
				player_icon_p2
						.setImageResource(R.drawable.green_shield_f2f);
			}
		}
		
		// Each resume starts with both battle texts hidden and their totals at zero.
		battle_text_p1.setVisibility(View.INVISIBLE);
		battle_text_value_p1 = 0;
		
		battle_text_p2.setVisibility(View.INVISIBLE);
		battle_text_value_p2 = 0;
		
		// Without an icon behind them, the counters and battle texts switch to one text color with
		// a shadow. With an icon, they use another color, and the zero radius removes the shadow.
		if (player_icon_image.equals("none")) {
			counter_p1.setTextColor(Color.parseColor("#ffbdbdbd"));
			counter_p1.setShadowLayer(25,0,0,Color.parseColor("#ff202020"));
			
			battle_text_p1.setTextColor(Color.parseColor("#ffbdbdbd"));
			battle_text_p1.setShadowLayer(25,0,0,Color.parseColor("#ff202020"));
			
			counter_p2.setTextColor(Color.parseColor("#ffbdbdbd"));
			counter_p2.setShadowLayer(5,0,0,Color.parseColor("#000000"));
			
			battle_text_p2.setTextColor(Color.parseColor("#ffbdbdbd"));
			battle_text_p2.setShadowLayer(25,0,0,Color.parseColor("#ff202020"));
			
		} else {
			counter_p1.setTextColor(Color.parseColor("#ff202020"));
			counter_p1.setShadowLayer(0,0,0,0);
			
			battle_text_p1.setTextColor(Color.parseColor("#ff202020"));
			battle_text_p1.setShadowLayer(0,0,0,0);
			
			counter_p2.setTextColor(Color.parseColor("#ff202020"));
			counter_p2.setShadowLayer(0,0,0,0);
			
			battle_text_p2.setTextColor(Color.parseColor("#ff202020"));
			battle_text_p2.setShadowLayer(0,0,0,0);
		}
		// use_sfx becomes true only in the "space" branch below, which is also the only code that
		// fills the sound ID arrays. Every handler reads those arrays, the preselected sounds and
		// mSoundRestore only when use_sfx is true. This reset therefore keeps null or stale IDs
		// from being played after a theme change.
		use_sfx = false;
		
		// The sound pools are created again on every resume, so a changed theme takes effect after
		// returning from the preferences. The pools of an earlier resume are released first.
		if (mSoundPoolMain_p1 != null) {
			mSoundPoolMain_p1.release();
			mSoundPoolDamagex5_p1.release();
			mSoundPoolDamagex10_p1.release();
			mSoundPoolRepairx5_p1.release();
			mSoundPoolRepairx10_p1.release();
			mSoundPoolRestore_p1.release();
			mSoundPoolDefeat_p1.release();

			mSoundPoolMain_p2.release();
			mSoundPoolDamagex5_p2.release();
			mSoundPoolDamagex10_p2.release();
			mSoundPoolRepairx5_p2.release();
			mSoundPoolRepairx10_p2.release();
			mSoundPoolRestore_p2.release();
			mSoundPoolDefeat_p2.release();
		}
		// Each player has seven pools, one per sound group, all created again on each resume.
		mSoundPoolMain_p1 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolDamagex5_p1 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolDamagex10_p1 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolRepairx5_p1 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolRepairx10_p1 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolRestore_p1 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolDefeat_p1 = new SoundPoolHelper(1, two_players.this);
		
		mSoundPoolMain_p2 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolDamagex5_p2 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolDamagex10_p2 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolRepairx5_p2 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolRepairx10_p2 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolRestore_p2 = new SoundPoolHelper(1, two_players.this);
		mSoundPoolDefeat_p2 = new SoundPoolHelper(1, two_players.this);
		
		// When no theme key is stored, no sounds load and use_sfx stays false.
		if (settings.contains(APP_PREFERENCES_SFX_THEME)) {
			sfx_theme = settings.getString(APP_PREFERENCES_SFX_THEME,
					"none");
			
			
		
			
			// Only "space" loads sounds; "fantasy" and every other value leave sound effects off.
			switch (sfx_theme) {
			case "space":
				use_sfx = true;
				// damage sounds p1
				mSoundDamage = new int[3];
				// The IDs returned by the p1 loads are kept in the arrays. The p2 pools load the
				// same files in the same order without keeping their IDs, and player 2's handlers
				// play the p1 IDs through the p2 pools.
				mSoundDamage[0] = mSoundPoolMain_p1.load(two_players.this,
						R.raw.laser1, 1);
				mSoundDamage[1] = mSoundPoolMain_p1.load(two_players.this,
						R.raw.laser2, 1);
				mSoundDamage[2] = mSoundPoolMain_p1.load(two_players.this,
						R.raw.laser3, 1);
				
				// damage sounds p2
				mSoundPoolMain_p2.load(two_players.this,
						R.raw.laser1, 1);
				mSoundPoolMain_p2.load(two_players.this,
						R.raw.laser2, 1);
				mSoundPoolMain_p2.load(two_players.this,
						R.raw.laser3, 1);

				// repair sounds p1
				mSoundRepair = new int[3];
				mSoundRepair[0] = mSoundPoolMain_p1.load(two_players.this,
						R.raw.screw1, 1);
				mSoundRepair[1] = mSoundPoolMain_p1.load(two_players.this,
						R.raw.screw2, 1);
				mSoundRepair[2] = mSoundPoolMain_p1.load(two_players.this,
						R.raw.screw3, 1);
				
				// repair sounds p2
				mSoundPoolMain_p2.load(two_players.this,
						R.raw.screw1, 1);
				mSoundPoolMain_p2.load(two_players.this,
						R.raw.screw2, 1);
				mSoundPoolMain_p2.load(two_players.this,
						R.raw.screw3, 1);

				// Sounds for x5 buttons
				mSoundDamagex5 = new int[2];
				mSoundDamagex5[0] = mSoundPoolDamagex5_p1.load(two_players.this,
						R.raw.laserheavy1, 1);
				mSoundDamagex5[1] = mSoundPoolDamagex5_p1.load(two_players.this,
						R.raw.laserheavy2, 1);
				// Sounds for x5 buttons p2
				mSoundPoolDamagex5_p2.load(two_players.this,
						R.raw.laserheavy1, 1);
				mSoundPoolDamagex5_p2.load(two_players.this,
						R.raw.laserheavy2, 1);

				// Sounds for x10 buttons
				mSoundDamagex10 = new int[1];
				mSoundDamagex10[0] = mSoundPoolDamagex10_p1.load(two_players.this,
						R.raw.laserrepeater, 1);
				// Sounds for x10 buttons p2
				mSoundPoolDamagex10_p2.load(two_players.this,
						R.raw.laserrepeater, 1);
				
				// Sounds for +x5 buttons
				mSoundRepairx5 = new int[2];
				mSoundRepairx5[0] = mSoundPoolRepairx5_p1.load(two_players.this,
						R.raw.zap1, 1);
				mSoundRepairx5[1] = mSoundPoolRepairx5_p1.load(two_players.this,
						R.raw.zap2, 1);
				// Sounds for +x5 buttons p2
				mSoundPoolRepairx5_p2.load(two_players.this,
						R.raw.zap1, 1);
				mSoundPoolRepairx5_p2.load(two_players.this,
						R.raw.zap2, 1);

				// Sounds for +x10 buttons
				mSoundRepairx10 = new int[1];
				mSoundRepairx10[0] = mSoundPoolRepairx10_p1.load(two_players.this,
						R.raw.repairshield, 1);
				// Sounds for +x10 buttons p2
				mSoundPoolRepairx10_p2.load(two_players.this,
						R.raw.repairshield, 1);
				
				// restore sound for 0 button
				mSoundRestore = mSoundPoolRestore_p1.load(two_players.this,
						R.raw.space_restore, 1);
				mSoundPoolRestore_p2.load(two_players.this,
						R.raw.space_restore, 1);

				// "Defeat" sound
				mSoundDefeat = mSoundPoolDefeat_p1.load(two_players.this,
						R.raw.space_defeat, 1);
				// "Defeat" sound p2
				mSoundPoolDefeat_p2.load(two_players.this,
						R.raw.space_defeat, 1);

				
				// Each player gets a preselected damage and repair sound, so the first single-step
				// tap already has an ID to play.
				mCurrentDamageSound_p1 = mSoundDamage[new Random()
						.nextInt(mSoundDamage.length)];
				mCurrentRepairSound_p1 = mSoundRepair[new Random()
						.nextInt(mSoundRepair.length)];
		
				mCurrentDamageSound_p2 = mSoundDamage[new Random()
						.nextInt(mSoundDamage.length)];
				mCurrentRepairSound_p2 = mSoundRepair[new Random()
						.nextInt(mSoundRepair.length)];
				break;
			case "fantasy":
				use_sfx = false;
				break;
			default:
				use_sfx = false;
			}
		}

		// The sizes are computed after the points were restored above, so a restored large value
		// starts with its smaller text.
		changeAuthorityTextSize(authority_p1, counter_p1);
		changeAuthorityTextSize(authority_p2, counter_p2);

		// The orientation is applied on every resume, so a changed flip-screen option takes effect
		// on return.
		lockOrientation(two_players.this);
}
	
	/**
	 * Maps the flip option and the portrait extra to one of four fixed orientations: flip with
	 * portrait gives reverse portrait, flip with landscape gives reverse landscape, and without
	 * flip it is plain portrait or landscape. The flip option is reread on each call.
	 */
	private void lockOrientation(Activity activity) {
		if (settings.contains(APP_PREFERENCES_FLIP_SCREEN)) {
			flip_screen = settings.getBoolean(APP_PREFERENCES_FLIP_SCREEN,
					false);
		} else {
			flip_screen = false;
		}
		
		int currentOrientation;
		
		if (flip_screen && portrait) {
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else if (flip_screen && !portrait) {
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else if (!flip_screen && portrait) {
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

		activity.setRequestedOrientation(currentOrientation);			
	}

	/**
	 * Runs after the activity's own state restore, so the toggle's indicator can be synced with
	 * the drawer's actual open or closed state.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		DrawerToggle.syncState();
	}

	/**
	 * Runs on every pause, so the points carry across trips to the preferences or main screen and
	 * across later launches.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// saving current values
		SharedPreferences.Editor editor = saved_values.edit();
		
		// equals compares the boxed values; == on two Integer objects compares references, which
		// can differ for equal numbers outside the small cached range.
		if (authority_p1.equals(default_points_value) && authority_p2.equals(default_points_value)) {
			editor.putInt(APP_SAVED_VALUES_AUTHORITY_P1, -1); // if current run is default values
			editor.putInt(APP_SAVED_VALUES_AUTHORITY_P2, -1); // if current run is default values
		} else {
			editor.putInt(APP_SAVED_VALUES_AUTHORITY_P1, authority_p1); // current authority values of p1
			editor.putInt(APP_SAVED_VALUES_AUTHORITY_P2, authority_p2); // current authority values of p2
		}
		editor.apply();
	}

	/**
	 * After the default back handling finishes this activity, MainActivity is started with
	 * CLEAR_TOP, which removes any activities above an existing MainActivity instance in the task.
	 */
	public void onBackPressed() {
		super.onBackPressed();

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// Decrement current player, normal speed
	public void decrement() {
		// RptUpdater calls this while a bottom single-step button is held. It uses the arrow_value
		// step, replays the already chosen damage sound without picking a new one, and writes to
		// the current_counter set by the long press.
		if (current_player == 1) {
			if (use_sfx) {
				sound_index_p1 = mCurrentDamageSound_p1;
			} else {
				sound_index_p1 = 0;
			}
			subtractPoints(arrow_value, mSoundPoolMain_p1,
					sound_index_p1, current_player);
			current_counter.setText(authority_p1.toString());
			changeAuthorityTextSize(authority_p1, current_counter);
		} else {
			if (use_sfx) {
				sound_index_p2 = mCurrentDamageSound_p2;
			} else {
				sound_index_p2 = 0;
			}
			subtractPoints(arrow_value, mSoundPoolMain_p2,
					sound_index_p2, current_player);
			current_counter.setText(authority_p2.toString());
			changeAuthorityTextSize(authority_p2, current_counter);
		}
	}

	// Normal speed increment current player
	public void increment() {
		// This is the held-top-button counterpart. Like decrement, it keeps playing the same
		// preselected repair sound on every repeat.
		if (current_player == 1) {
			if (use_sfx) {
				sound_index_p1 = mCurrentRepairSound_p1;
			} else {
				sound_index_p1 = 0;
			}
			addPoints(arrow_value, mSoundPoolMain_p1,
					sound_index_p1, current_player);
			current_counter.setText(authority_p1.toString());
			changeAuthorityTextSize(authority_p1, current_counter);
		} else {
			if (use_sfx) {
				sound_index_p2 = mCurrentRepairSound_p2;
			} else {
				sound_index_p2 = 0;
			}
			addPoints(arrow_value, mSoundPoolMain_p2,
					sound_index_p2, current_player);
			current_counter.setText(authority_p2.toString());
			changeAuthorityTextSize(authority_p2, current_counter);
		}
	}

	// add points to specified player
	public void addPoints(int arrow_points_value,
			SoundPoolHelper sound_pool_to_play, int sound_to_play, int player) {
		
		// Raises the points by arrow_points_value but never above 999999, and adds only the amount
		// actually gained to the running total. For example, at 999990 with a step of 10, the
		// check 999990 < 999989 fails, so the total gains 9 and the points stop at 999999. At the
		// cap nothing changes and no sound plays.
		if (player == 1) {
			if (authority_p1 < 999999) {
				if (authority_p1 < 999999 - arrow_points_value) {
					authority_p1 = authority_p1 + arrow_points_value;
					battle_text_value_p1 += arrow_points_value;
				} else {
					battle_text_value_p1 += 999999 - authority_p1;
					authority_p1 = 999999;
				}
				
				if (use_sfx) {
					sound_pool_to_play.play(sound_to_play);
				}
				
				// Positive totals get an explicit "+"; negative ones already carry "-" from
				// toString, and a total that has returned to zero shows "0".
				if (battle_text_value_p1 > 0) {
					battle_text_p1.setText("+" + battle_text_value_p1.toString());
				} else {
					battle_text_p1.setText(battle_text_value_p1.toString());
				}
			}
		} else {
			if (authority_p2 < 999999) {
				if (authority_p2 < 999999 - arrow_points_value) {
					authority_p2 = authority_p2 + arrow_points_value;
					battle_text_value_p2 += arrow_points_value;
				} else {
					battle_text_value_p2 += 999999 - authority_p2;
					authority_p2 = 999999;
				}
				
				if (use_sfx) {
					sound_pool_to_play.play(sound_to_play);
				}
				
				if (battle_text_value_p2 > 0) {
					battle_text_p2.setText("+" + battle_text_value_p2.toString());
				} else {
					battle_text_p2.setText(battle_text_value_p2.toString());
				}
			}
		}
		// Any call dismisses the dice, even when the value was already capped and did not change.
		hideDice();
	}

	// subtract points from specified player
	public void subtractPoints(int arrow_points_value,
			SoundPoolHelper sound_pool_to_play, int sound_to_play, int player) {

		// Lowers the points by the step but never below 0; authority > step - 1 is the same as
		// authority >= step. For example, with 3 points and a step of 5, 3 > 4 fails, so the total
		// loses 3 and the points become 0. When sound is on, reaching 0 also plays the defeat
		// sound; at 0 already, nothing changes or plays.
		if (player == 1) {
			if (authority_p1 > 0) {
				if (authority_p1 > arrow_points_value - 1) {
					authority_p1 = authority_p1 - arrow_points_value;
					battle_text_value_p1 -= arrow_points_value;
				} else {
					battle_text_value_p1 -= authority_p1;
					authority_p1 = 0;
				}
				
				if (use_sfx) {
					sound_pool_to_play.play(sound_to_play);
				}
				
				if (use_sfx && authority_p1 == 0) {
					mSoundPoolDefeat_p1.play(mSoundDefeat);
				}
				
				if (battle_text_value_p1 > 0) {
					battle_text_p1.setText("+" + battle_text_value_p1.toString());
				} else {
					battle_text_p1.setText(battle_text_value_p1.toString());
				}
			}
		} else {
			if (authority_p2 > 0) {
				if (authority_p2 > arrow_points_value - 1) {
					authority_p2 = authority_p2 - arrow_points_value;
					battle_text_value_p2 -= arrow_points_value;
				} else {
					battle_text_value_p2 -= authority_p2;
					authority_p2 = 0;
				}
				
				if (use_sfx) {
					sound_pool_to_play.play(sound_to_play);
				}
				
				if (use_sfx && authority_p2 == 0) {
					mSoundPoolDefeat_p2.play(mSoundDefeat);
				}
				
				if (battle_text_value_p2 > 0) {
					battle_text_p2.setText("+" + battle_text_value_p2.toString());
				} else {
					battle_text_p2.setText(battle_text_value_p2.toString());
				}
			}
		}
		hideDice();
	}

	// Resize text
	public void changeAuthorityTextSize(int counter_value, TextView counter_text) {
		// Shrinks the counter text as digits are added. Up to 999 it uses textSize, from 1000 to
		// 9999 it uses textSize/1.4, from 10000 to 99999 textSize/1.65, and above 99999
		// textSize/2.15, each minus correctorCappu. For example, with a 100 px base, 12345 gets
		// about 60.6 px.
		if (counter_value > 99999) {
			counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(float) (textSize / 2.15 - correctorCappu));
		} else if (counter_value > 99999) {
			counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(float) (textSize / 1.9- correctorCappu));
		} else if (counter_value > 9999) {
			counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(float) (textSize / 1.65- correctorCappu));
		} else if (counter_value > 999) {
			counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(float) (textSize / 1.4- correctorCappu));
		} else {
			counter_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize- correctorCappu);
		}
	}

	// Handling menu items
	private void selectItem(int position) {
		// Positions count the non-selectable header as 0, so 1 is the first drawer title. Cases
		// that act in place clear start_activity, and the other cases build an intent that is
		// started at the end.
		Intent intent = null;
		Bundle extras = new Bundle();
		boolean start_activity = true;
		switch (position) {
		case 1:
			diceRoll();
			DrawerLayout.closeDrawers();
			start_activity = false;
			break;

		case 2:
			intent = new Intent(this, one_player.class);

			break;

		case 3:
			// Cases 3 and 4 relaunch this activity: case 3 switches 'key' between 1 and 2 and
			// keeps 'portrait', while case 4 keeps 'key' and flips 'portrait'. This instance is
			// not finished here.
			intent = new Intent(this, two_players.class);

			// rotate mode
			if (layout_orientation == 1) {
				extras.putInt("key", 2);
			} else {
				extras.putInt("key", 1);
			}

			extras.putBoolean("portrait", portrait);
			intent.putExtras(extras);
			break;

		case 4:
			intent = new Intent(this, two_players.class);
			extras.putInt("key", layout_orientation);
			extras.putBoolean("portrait", !portrait);
			intent.putExtras(extras);
			break;

		case 5:
			// The preferences screen gets players=2 plus the current layout and portrait extras.
			intent = new Intent(this, preferences.class);

			extras.putInt("players", 2);
			extras.putInt("key", layout_orientation);
			extras.putBoolean("portrait", portrait);
			intent.putExtras(extras);
			break;

		case 6:
			SupportHelper supportHelper = new SupportHelper(this);

			supportHelper.showProVersionDialog();
			start_activity = false;
			break;

		case 7:
			ShowHelp();
			start_activity = false;
			break;
		case 8:

			// MainActivity is reached with CLEAR_TOP and an EXIT extra set to true.
			intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			break;

		default:
			start_activity = false;
		}

		if (start_activity) {
			startActivity(intent);
		}
	}

	/**
	 * Passes drawer taps to selectItem with the raw list position, header included.
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Each run performs one step and schedules a new instance 100 ms later while a repeat flag is
	 * set. Once the touch listener clears both flags, the next run does nothing and the chain
	 * ends. Holding for one second gives the immediate step plus about ten more.
	 */
	class RptUpdater implements Runnable {

		private Integer REP_DELAY = 100;

		public void run() {
			if (mAutoIncrement) {
				// adding points
				increment();
				repeatUpdateHandler.postDelayed(new RptUpdater(),
						REP_DELAY);
			} else if (mAutoDecrement) {
				// subtracting points
				decrement();
				repeatUpdateHandler.postDelayed(new RptUpdater(),
						REP_DELAY);
			}
		}
	}

	/**
	 * Counts a click as a double click when it comes less than 300 ms after the previous one.
	 * lastClickTime is updated on every click, so a third quick click counts as another double.
	 * Taps at 0, 200 and 400 ms give one single and two doubles.
	 */
	public abstract class DoubleClickListener implements View.OnClickListener {
		long lastClickTime = 0;
		// the time window for double click
		private static final long DOUBLE_CLICK_TIME_DELTA = 300;

		@Override
		public void onClick(View v) {
			long clickTime = System.currentTimeMillis();
			if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {// timebetween two clicks if it is less than DOUBLE_CLICK_TIME_DELTA, then it must be a double click
				onDoubleClick(v);
			} else {

				onSingleClick(v);
			}
			lastClickTime = clickTime;
		}

		public abstract void onDoubleClick(View v);

		public abstract void onSingleClick(View v);
	};

	/**
	 * The dialog cannot be cancelled, so it closes only through its OK button.
	 */
	public void ShowHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

	/**
	 * onCreate shows this once after each install or versionCode increase.
	 */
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

	/**
	 * Only this OK button stores MENU_REMINDER_KEY, using a synchronous commit, and the dialog
	 * cannot be dismissed any other way. The reminder therefore stops appearing once it is
	 * acknowledged.
	 */
	private void showMenuReminderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_reminder_header)
				.setMessage(R.string.menu_reminder_text)
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = saved_values
								.edit();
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
	
	/**
	 * Sound IDs returned by the p1 pool loads, assigned only when the "space" theme loads.
	 */
	private int[] mSoundDamage, mSoundRepair;
	private int[] mSoundDamagex5, mSoundRepairx5;
	private int[] mSoundDamagex10;
	private int[] mSoundRepairx10;
	
	/**
	 * Each pool is created in onResume, released and replaced on the next resume, and released in
	 * onDestroy.
	 */
	private SoundPoolHelper mSoundPoolMain_p1;
	private SoundPoolHelper mSoundPoolDamagex5_p1;
	private SoundPoolHelper mSoundPoolDamagex10_p1, mSoundPoolRepairx5_p1;
	private SoundPoolHelper mSoundPoolRepairx10_p1, mSoundPoolRestore_p1, mSoundPoolDefeat_p1;
	
	private SoundPoolHelper mSoundPoolMain_p2;
	private SoundPoolHelper mSoundPoolDamagex5_p2;
	private SoundPoolHelper mSoundPoolDamagex10_p2, mSoundPoolRepairx5_p2;
	private SoundPoolHelper mSoundPoolRepairx10_p2, mSoundPoolRestore_p2, mSoundPoolDefeat_p2;

	/**
	 * Releases the pools created by the most recent onResume.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mSoundPoolMain_p1.release();
		mSoundPoolRestore_p1.release();
		mSoundPoolDefeat_p1.release();
		mSoundPoolDamagex5_p1.release();
		mSoundPoolDamagex10_p1.release();
		mSoundPoolRepairx5_p1.release();
		mSoundPoolRepairx10_p1.release();
		
		mSoundPoolMain_p2.release();
		mSoundPoolRestore_p2.release();
		mSoundPoolDefeat_p2.release();
		mSoundPoolDamagex5_p2.release();
		mSoundPoolDamagex10_p2.release();
		mSoundPoolRepairx5_p2.release();
		mSoundPoolRepairx10_p2.release();
	}
	
	/**
	 * With the dice sound enabled, a new MediaPlayer plays the roll sound and releases itself when
	 * it completes. Each player then gets an independent roll from a six-sided Dice, used as the
	 * die image resource. The die is shown in place of the counter until a die is tapped or points
	 * change.
	 */
	private void diceRoll() {
		if (useDiceSound) {
			MediaPlayer player = MediaPlayer
					.create(this, R.raw.diceroll);
			player.start();

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.release();
				}
			});
		}

		counter_p1.setVisibility(View.INVISIBLE);
		counter_p2.setVisibility(View.INVISIBLE);
		dice_p1.setImageResource(new Dice(this, 6).roll());
		dice_p1.setVisibility(View.VISIBLE);
		
		dice_p2.setImageResource(new Dice(this, 6).roll());
		dice_p2.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverses diceRoll; it has no visible effect when the dice are already hidden.
	 */
	private void hideDice() {
		dice_p1.setVisibility(View.INVISIBLE);
		dice_p2.setVisibility(View.INVISIBLE);
		counter_p1.setVisibility(View.VISIBLE);
		counter_p2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The counter of the player whose button is held; the long-press handlers set it, and
	 * increment and decrement read it.
	 */
	private TextView current_counter;
	/**
	 * Running totals shown in the battle texts. They build up until a fade-out finishes, the
	 * counter is reset by a double tap, or onResume runs.
	 */
	private Integer battle_text_value_p1 = 0, battle_text_value_p2  = 0;
	/**
	 * True while a long press holds the battle text; while it is set, the fade-out end listener
	 * leaves the text and the total alone.
	 */
	private Boolean LongClick_p1 = false, LongClick_p2 = false;
	/**
	 * Pixels subtracted from every counter text size: 4 on the "cappu" device, otherwise 0.
	 */
	private int correctorCappu = 0;

	// stops auto increment/decrement when the long-pressed button is released
	View.OnTouchListener mStopRepeatTouchListener = new  View.OnTouchListener() {
	    @Override   
	    public boolean onTouch(View view, MotionEvent motionEvent) {
	        // A release or cancel ends an auto-increment and starts the battle text fade for the
	        // player who held the button; the block below does the same for an auto-decrement.
	        if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement){
	        	mAutoIncrement = false;
				
				if (show_battle_text) {
					if (current_player == 1) {
						LongClick_p1 = false;
						battle_text_p1.startAnimation(animationFadeOut_p1);
					} else {
						LongClick_p2 = false;
						battle_text_p2.startAnimation(animationFadeOut_p2);
					}
				}
	        }
	        if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement){
	        	mAutoDecrement = false;
				
				if (show_battle_text) {
					if (current_player == 1) {
						LongClick_p1 = false;
						battle_text_p1.startAnimation(animationFadeOut_p1);
					} else {
						LongClick_p2 = false;
						battle_text_p2.startAnimation(animationFadeOut_p2);
					}
				}
			}
	        return false;
	       }
	    };
}
