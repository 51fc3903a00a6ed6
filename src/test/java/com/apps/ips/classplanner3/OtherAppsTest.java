/*
 * Checks that the other-apps screen links each listed app to its store page. The activity is built
 * with the extras the calendar passes; then, for every card, the test finds the title text, climbs
 * to the nearest clickable ancestor, clicks it and compares the started VIEW intent's market URI
 * with the expected package.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.findText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void eachCardOpensItsAppInTheStore() {
        // The extras ClassCalendar's "other apps" menu item gives.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherApps.class);
        intent.putExtra("deviceType", "phone");
        intent.putExtra("scale", 2f);
        OtherApps activity = Robolectric.buildActivity(OtherApps.class, intent).setup().get();

        // Each pair is a title string resource and the package suffix that follows "com.apps.ips."
        // in the expected URI.
        Object[][] cards = {
                {R.string.teacher_aide_pro, "teacheraidepro4"},
                {R.string.rubric_scorer_pro, "rubricscorer3"},
                {R.string.random_student_pro, "randomstudent3"},
                {R.string.teacher_notes_pro, "teachernotes3"},
                {R.string.daily_task_tracker, "dailytasktracker3"},
        };
        for (Object[] card : cards) {
            // Titles are matched with two leading spaces, as the screen shows them.
            View title = findText(activity.getWindow().getDecorView(), "  " + activity.getString((Integer) card[0]));
            View clickable = title;
            // The title text itself is not clickable, so the loop climbs parents until it reaches
            // the view that handles the click.
            while (!clickable.isClickable())
                clickable = (View) clickable.getParent();
            clickable.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("market://details?id=com.apps.ips." + card[1], started.getData().toString());
        }
    }
}
