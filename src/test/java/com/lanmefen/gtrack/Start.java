/*
 * Drives the app as a device would, through one field, activity, which always holds the activity
 * opened last. start opens the launcher activity and lets settle follow each start of one of the
 * app's own activities for a fixed time. It can then fill in and submit the login form, and settle
 * again. show reads and draws whichever activity is current at the end. The responder is stopped
 * in finally, so port 80 is freed even when a step throws.
 */
package com.lanmefen.gtrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import responder.Responder;

/**
 * The app's start, with Robolectric as its host: run by `mvn test -Dtest=Start` (-Duser=... and
 * -Dpassword=... to log in). It starts the responder stand-in, launches the manifest's launcher
 * activity and each activity that the app then starts, prints what the screen shows and saves it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * open replaces this on each start, so after settle it holds the screen the app ended on.
     */
    private Activity activity;

    @Test
    public void start() throws Exception {
        // The responder starts before the app does, so the app's first requests find it listening.
        Responder responder = new Responder().start();
        try {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            // The launch intent names the manifest's launcher activity in its component, which
            // open turns into a class.
            open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName));
            settle();
            String user = System.getProperty("user");
            // Without -Duser the login step is skipped, and the first screen the app settles on is
            // shown.
            if (user != null) {
                ((EditText) activity.findViewById(R.id.login_editText1)).setText(user);
                ((EditText) activity.findViewById(R.id.login_editText2)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.login_button).performClick();
                settle();
            }
            show();
        } finally {
            responder.stop();
        }
    }

    /** Creates the activity that an intent names, as Android does. */
    private void open(Intent intent) throws ClassNotFoundException {
        // setup takes the activity through create, start and resume, as a launch does; asSubclass
        // throws if the named class is not an Activity.
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper for three seconds, opening each activity of the app that is started. */
    private void settle() throws Exception {
        // The window is a fixed three seconds and does not end when the app goes idle, so a start
        // that comes later is missed.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // idle runs the tasks queued on the main thread, including those that other threads
            // posted back to it.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Intents without a component (for example a mailto link) or aimed at another package
            // are dropped. getNextStartedActivity removes the intent from the queue, so it is
            // opened only once, and the next pass watches the new activity.
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) open(started);
            // The short sleep gives background threads time to post their results between idle
            // passes.
            Thread.sleep(10);
        }
    }

    private void show() throws Exception {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is shown only when it is still showing and has a standard message view; that
        // view is assumed to be a TextView.
        View message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        if (message != null) System.out.println("Dialog: " + ((TextView) message).getText());

        // The bitmap takes the decor view's size; Bitmap.createBitmap throws when the width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (message != null) {
            View window = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the screen: on a 320-pixel-wide screen, a
            // 280-pixel-wide dialog is shifted right by (320 - 280) / 2 = 20.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void print(View view) {
        // isShown is false for a view inside any hidden parent, so the whole hidden subtree is
        // skipped.
        if (!view.isShown()) return;
        // ends an animation (the form's fade-in) as the frames of a device would
        view.clearAnimation();
        if (view instanceof WebView) System.out.println("WebView: " + ((WebView) view).getUrl());
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // A password field prints one star per character, so "demo123" becomes "*******".
            boolean password = (field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            System.out.println("Field [" + field.getHint() + "]: " + (password ? field.getText().toString().replaceAll(".", "*") : field.getText()));
        } else if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, depth first, after their parent, so the output
            // follows the layout from top to bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
