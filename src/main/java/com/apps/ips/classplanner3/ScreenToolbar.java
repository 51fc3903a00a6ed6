/*
 * Builds and places the toolbar that several activities set as their support action bar. add
 * creates a titled toolbar, adds it to the parent layout and then calls keepBelowStatusBar.
 * DataEntry builds its own toolbar and calls only keepBelowStatusBar. keepBelowStatusBar sets the
 * toolbar's top margin from the system-bar inset each time insets reach it.
 */
package com.apps.ips.classplanner3;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * The toolbar of SignIn, SettingsMain, WhatsNew, ViewClassSchedule and DataEntry, set as the
 * action bar and kept below the status bar as the other screens keep theirs.
 */
final class ScreenToolbar {
    /**
     * Private constructor: only the static helpers are meant to be used.
     */
    private ScreenToolbar() {
    }

    /** Adds a plain toolbar titled title to parent, with Up when up is set. */
    static Toolbar add(AppCompatActivity activity, LinearLayout parent, String title, boolean up) {
        Toolbar toolbar = new Toolbar(activity);
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.fontcolor1));
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.bgcolor));
        activity.setSupportActionBar(toolbar);
        // The activity must already be an AppCompatActivity with a support action bar set just
        // above, or getSupportActionBar would have nothing to configure.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(up);
        activity.getSupportActionBar().setTitle(title);
        parent.addView(toolbar);
        keepBelowStatusBar(toolbar);
        return toolbar;
    }

    /** Pushes the toolbar down by the top inset reported for the window. */
    static void keepBelowStatusBar(Toolbar toolbar) {
        // The listener runs again on every inset change, for example on rotation, and each time it
        // replaces the top margin. Returning CONSUMED keeps children from applying the same inset
        // again. The cast needs the toolbar to sit in a parent whose layout params carry margins
        // by the time insets arrive, such as the LinearLayout both callers use.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
