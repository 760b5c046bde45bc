/*
 * Chains the app's feedback dialogs: the support question leads to the pro-version offer on yes,
 * and the pro offer leads to the rate request on no. All state lives in the saved_values file that
 * MainActivity also uses. The pro offer moves current_run past the target, and a "no" answer sets
 * wait_for_update, which MainActivity uses to restart the run count after the next version change.
 * Each dialog can't be cancelled, so only its buttons close it.
 */
package com.alvania.simplepointstracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class SupportHelper {
    private Activity activity;
    /**
     * Opened from the activity's private saved_values file, the same file MainActivity reads its
     * counters from.
     */
    private SharedPreferences saved_values;

    private static final String CURRENT_RUN_KEY = "current_run";
    private static final Integer TARGET_RUN = 10;
    private static final String WAIT_FOR_UPDATE_KEY = "wait_for_update";
    private static final String APP_SAVED_VALUES = "saved_values";
    /**
     * Only this class reads support_shown. It selects the header and text variant for later
     * showings.
     */
    private static final String SUPPORT_SHOWN = "support_shown";

    public SupportHelper (Activity context) {
        this.activity = context;
        this.saved_values = this.activity.getSharedPreferences(APP_SAVED_VALUES, Context.MODE_PRIVATE);
   }

    public void showSupportDialog() {
        // The editor is final so the "no" button listener can reuse it after this method has
        // returned.
        final SharedPreferences.Editor editor = this.saved_values.edit();
        int mainHeader = R.string.do_you_like_header;
        int mainText = R.string.do_you_like_text;
        Boolean supportShown = saved_values.getBoolean(SUPPORT_SHOWN, false);
        // The first call shows the plain do-you-like strings and records that it was shown. Every
        // later call, such as the one after an update resets the counter, shows the update
        // variant.
        if (supportShown) {
            mainHeader = R.string.do_you_like_update_header;
            mainText = R.string.do_you_like_update_text;
        }
        else {
            //it is the first time this dialog is shown - set support_shown flag to true
            editor.putBoolean(SUPPORT_SHOWN, true);
            editor.commit();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(mainHeader)
                .setMessage(mainText)
                .setCancelable(false)
                .setPositiveButton(R.string.do_you_like_yes, new DialogInterface.OnClickListener()  {
                    public void onClick(DialogInterface dialog, int id) {
                        // "Yes" moves on to the pro-version offer, which also pushes the run
                        // counter past the target.
                        showProVersionDialog();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.do_you_like_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "No" only sets wait_for_update. The counter was already set to 11 by
                        // MainActivity, so the question returns only after a version change resets
                        // it.
                        editor.putBoolean(WAIT_FOR_UPDATE_KEY, true);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void showProVersionDialog() {
        final SharedPreferences.Editor editor = this.saved_values.edit();
        editor.putInt(CURRENT_RUN_KEY, (TARGET_RUN+1)); //run counter past the target, so the support dialog is not shown again
        editor.commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.pro_version_header)
                .setMessage(R.string.pro_version_text)
                .setCancelable(false)
                .setPositiveButton(R.string.pro_version_yes, new DialogInterface.OnClickListener()  {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=local.drive.simplepointstrackerplus"));
                        SupportHelper.this.activity.startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.pro_version_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "No" on the pro offer falls through to the rate request, which can also
                        // set wait_for_update.
                        showRateDialog();
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.rate_header)
                .setMessage(R.string.rate_text)
                .setCancelable(false)
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener()  {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appName="local.drive.simplepointstracker";//your application package name i.e play store application url
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id="+appName));
                        SupportHelper.this.activity.startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A fresh editor is used because this listener can't reach the final
                        // editor local to showProVersionDialog. The flag has the same effect as
                        // "no" in showSupportDialog.
                        SharedPreferences.Editor editor = SupportHelper.this.saved_values.edit();
                        editor.putBoolean(WAIT_FOR_UPDATE_KEY, true);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
