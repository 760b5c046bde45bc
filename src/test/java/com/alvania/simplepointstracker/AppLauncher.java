/*
 * Drives the app's launcher activity under Robolectric with native graphics rendering, so the
 * output reflects the real first screen, the text on it and its open dialogs. The start test finds
 * the activity class through the launch intent and runs it through setup. It then prints the texts
 * that printTexts finds by walking the window's view tree, and renders the window and each open
 * dialog to PNG files through save.
 */
package com.alvania.simplepointstracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part only. It launches the app through the manifest's launcher
 * intent, prints what the screen shows and saves screenshots under target/screenshots. Not part
 * of the test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Only the class name is taken from the intent; asSubclass throws ClassCastException when
        // the launcher component is not an Activity.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        // Draining the main looper runs work posted during setup, such as dialogs shown from a
        // posted runnable, so the dialog list below already holds them.
        shadowOf(Looper.getMainLooper()).idle();

        File dir = new File("target/screenshots");
        // Creates any missing parent directories; an existing directory is left as it is and the
        // result is not checked.
        dir.mkdirs();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + start.getSimpleName() + " (title: " + activity.getTitle() + ")");
        printTexts(screen);
        System.out.println("Screenshot: " + save(screen, new File(dir, "screen.png")));

        int n = 0;
        // The shown-dialogs list can still hold dialogs that were dismissed, so those are skipped,
        // and n counts only the open ones, giving consecutive names such as dialog1.png and
        // dialog2.png.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            n++;
            // Every open dialog must be an AlertDialog, because any other Dialog subclass throws
            // ClassCastException at this cast.
            System.out.println("== Dialog " + n + ": " + shadowOf((AlertDialog) dialog).getTitle());
            System.out.println(shadowOf((AlertDialog) dialog).getMessage());
            View decor = dialog.getWindow().getDecorView();
            System.out.println("Screenshot: " + save(decor, new File(dir, "dialog" + n + ".png")));
        }
    }

    /**
     * Walks the tree depth first, parent before children, and drops a whole subtree once a view is
     * not shown or has no visible area on screen, so text inside hidden or clipped containers
     * never prints; empty texts are skipped too.
     */
    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String save(View view, File file) throws Exception {
        // A decor view that was never laid out, such as a dialog window here, reports width 0, so
        // it is measured within at most 640 by 940 pixels and laid out at the origin before a
        // bitmap of its size can be made.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(320 * 2, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(470 * 2, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; the stream closes even if
            // compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
