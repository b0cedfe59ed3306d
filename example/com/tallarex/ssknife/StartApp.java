/*
 * Walks the app from its launcher intent through every activity it opens, one screen per pass.
 * Each activity is built and brought to resumed by Robolectric, then the main looper is run in
 * short rounds so that work posted back from other threads gets handled. show prints the screen's
 * visible texts and renders its window, plus any dialog still showing, into a PNG. The next screen
 * is the next intent the app recorded as started, and the walk ends when there is none or it
 * leaves the app's package.
 */
package com.tallarex.ssknife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import stubserver.StubServers;

/**
 * Starts the app as the launcher would, with Robolectric as its host and the stand-in servers
 * running: each screen that the app opens is printed (its visible texts, dialogs included) and
 * drawn to target/screens/. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both servers start before the first activity is built, so requests made while it is set
        // up already find them listening.
        StubServers.startAdServer();
        StubServers.startUpdateServer();
        // The intent a launcher sends, aimed by class name at SplashActivity2 in the application's
        // own package.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity2.class.getName());
        // screen starts at 1 and goes into the printed heading and the picture's file name; a null
        // intent ends the loop.
        for (int screen = 1; intent != null; screen++) {
            // asSubclass throws ClassCastException if the named class is not an Activity, which
            // stops the run.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and making it visible, so
            // its views are laid out before being drawn.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // idle alone only runs what is queued at that moment; 50 rounds with a 20 ms sleep
            // each (about one second) give background threads time to post their results, which
            // the next idle then runs.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            show(activity, screen);
            // Takes and removes the oldest intent recorded as started, or null if there is none.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component, such as an implicit view intent, or one for another
            // package cannot be built as an activity of this app, so the walk stops there.
            if (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(activity.getPackageName()))) {
                System.out.println("The app hands on to another app: " + intent);
                intent = null;
            }
        }
    }

    private void show(Activity activity, int screen) throws Exception {
        System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        printTexts(decor);
        // The list holds every dialog shown so far in this test, including those from earlier
        // screens, so isShowing keeps only the ones still up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- Dialog");
                View window = dialog.getWindow().getDecorView();
                printTexts(window);
                canvas.save();
                // Centres the dialog over the screen; for a 1080x1920 decor and a 1080x600 dialog
                // the shift is (0, 660). save and restore undo the shift before the next dialog.
                canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // For example target/screens/1-SplashActivity2.png, relative to the working directory;
        // mkdirs creates the folder on the first screen.
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    /**
     * Depth-first over the view tree, printing each non-empty text in tree order. A view that is
     * not shown ends the walk for its whole subtree, since none of its children can be shown
     * either.
     */
    private void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
