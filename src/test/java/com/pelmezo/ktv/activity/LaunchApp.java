/*
 * Builds a launcher intent for WelActivity, runs it through Robolectric's lifecycle and lets two
 * seconds of main-looper time pass. It then prints the activity's class, the alert dialog if one
 * is showing, and each visible non-empty TextView. Finally it draws the window the user would see
 * into a PNG. A showing dialog replaces the activity's decor view as the screenshot source, but
 * the activity's own texts are still printed first.
 */
package com.pelmezo.ktv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches WelActivity as Android's launcher would, lets it run, prints the screen it reaches and saves
 * target/start.png. Not a test of plain `mvn test`; run it with `mvn test -Dtest=LaunchApp`.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppTestSupport.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.pelmezo.ktv.activity", WelActivity.class.getName());
        // setup() runs create, start, post-create, resume and visible in that order, so the
        // returned activity has its views attached and laid out.
        Activity activity = Robolectric.buildActivity(WelActivity.class, launcher).setup().get();
        // Advances the main looper's clock by two seconds, running every delayed message that
        // falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("activity: " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        // Only the newest alert dialog is checked; if it is showing, its window is what the user
        // sees, so it becomes the screenshot source.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            screen = dialog.getWindow().getDecorView();
        }
        printTexts(activity.getWindow().getDecorView());
        // A reference comparison: the dialog's texts are printed only when a dialog took over the
        // screen, so the activity's texts are never printed twice.
        if (screen != activity.getWindow().getDecorView()) {
            printTexts(screen);
        }
        // Each side is clamped to at least 1 pixel because createBitmap rejects a zero size; an
        // unmeasured 0x0 view gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory, and the target
        // folder must already exist there.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE both stop the walk here, so text inside a hidden container is skipped
        // along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        // Depth-first in child order, so lines come out in the order the layout stacks its views.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
