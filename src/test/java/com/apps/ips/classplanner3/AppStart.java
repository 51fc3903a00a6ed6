/*
 * Shared start-up routine for the Robolectric tests. startSignedIn resolves the launcher activity
 * through the package manager instead of naming a class, builds it, and follows SignIn only when
 * the calendar actually started it, so the same routine serves a user who is already signed in.
 * The controllers' lifecycle calls follow Android's order: the calendar is paused and stopped
 * while SignIn is active, then restarted so its onStart runs again. idle drains the main looper
 * after each step so posted work runs before the next check, and screenshot draws the decor view
 * into a PNG.
 */
package com.apps.ips.classplanner3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of the start: Robolectric creates the application from the manifest, and this
 * launches the launcher activity, goes through SignIn with one tap, returns to the calendar and
 * saves a screenshot of each screen in target/screens. Started with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestState.reset();
        startSignedIn();
    }

    /** Starts the app from its launcher, signs in on SignIn and returns the calendar's controller. */
    static ActivityController<? extends Activity> startSignedIn() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and visible.
        ActivityController<? extends Activity> calendar = Robolectric.buildActivity(launcher, launch).setup();
        idle();
        System.out.println("Started " + launcher.getSimpleName() + " from the launcher");
        screenshot(calendar.get(), "1-" + launcher.getSimpleName());

        // Pops the first intent the calendar started, or null if it started none; a start with a
        // signed-in user skips the SignIn branch.
        Intent next = shadowOf(calendar.get()).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(SignIn.class.getName())) {
            // The calendar leaves the foreground as it would when SignIn covers it.
            calendar.pause().stop();
            ActivityController<SignIn> signIn = Robolectric.buildActivity(SignIn.class, next).setup();
            System.out.println("Signed out: SignIn opened");
            screenshot(signIn.get(), "2-SignIn");
            // SignIn builds a single Button, and clicking it signs in and finishes the screen.
            TestState.find(signIn.get().getWindow().getDecorView(), Button.class).performClick();
            idle();
            System.out.println("Tapped sign in; SignIn finished: " + signIn.get().isFinishing());
            // Finishing only marks the activity, so the controller must still take it through
            // pause, stop and destroy.
            signIn.pause().stop().destroy();
            // restart and start run the calendar's onStart again, and this time it finds the
            // signed-in user.
            calendar.restart().start().resume();
            idle();
            System.out.println("Back on " + launcher.getSimpleName());
            screenshot(calendar.get(), "3-" + launcher.getSimpleName());
        }
        return calendar;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, because createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens under the working directory; an existing directory is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + file);
    }
}
