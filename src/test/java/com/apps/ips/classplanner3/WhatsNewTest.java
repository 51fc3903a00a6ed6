/*
 * Checks that the What's New screen shows its release-notes string in a visible TextView.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.findAll;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void showsTheVersionNotes() {
        WhatsNew activity = Robolectric.buildActivity(WhatsNew.class).setup().get();
        String notes = activity.getString(R.string.whats_new_notes);
        // A non-empty notes string keeps the check below from passing on an empty TextView.
        assertTrue(notes.length() > 0);
        assertTrue(shows(activity.getWindow().getDecorView(), notes));
    }

    private static boolean shows(View view, String text) {
        for (TextView textView : findAll(view, TextView.class))
            if (textView.getText().toString().equals(text) && textView.isShown())
                return true;
        return false;
    }
}
