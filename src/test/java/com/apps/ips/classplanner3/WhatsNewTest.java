package com.apps.ips.classplanner3;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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
        assertTrue(notes.length() > 0);
        assertTrue(shows(activity.getWindow().getDecorView(), notes));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
