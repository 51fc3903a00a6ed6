/*
 * Checks the timetable screen reached from ClassInfo's calendar menu item. It shows the visible
 * classes grouped by weekday and ordered by start time, with a second week only while the two-week
 * schedule is on. The classes come from ClassInfoTest.seed and are adjusted here through the
 * database before the screens open.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.ClassInfoTest.NOW;
import static com.apps.ips.classplanner3.TestState.USER;
import static com.apps.ips.classplanner3.TestState.put;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewClassScheduleTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    /** Opens the timetable from ClassInfo's calendar item, with the classes the calendar loaded. */
    private List<String> timetableTexts() throws Exception {
        // Each call builds new activities, so a database change made between calls shows in the
        // second timetable.
        ClassInfo info = ClassInfoTest.openClassInfo(0).get();
        shadowOf(info).clickMenuItem(R.id.calendar);
        // The timetable is built from the intent ClassInfo started, because Robolectric only
        // records it.
        ViewClassSchedule activity = Robolectric.buildActivity(ViewClassSchedule.class, shadowOf(info).getNextStartedActivity()).setup().get();
        return TestState.texts(activity.timetable);
    }

    @Test
    public void listsTheVisibleClassesByDayAndStartTimeAndWeekTwoOnlyInTwoWeekMode() throws Exception {
        ClassInfoTest.seed(NOW + 10 * 86400);
        // Art meets Monday before Math; Music meets Monday too but is hidden.
        put(USER + "classInfo/k2/daysMeetWeek1", "false,true,false,false,false,false,false");
        // Times are minutes after midnight: 480 is 8:00 and 530 is 8:50, so Art shows as 8:00 -
        // 8:50 AM, ahead of Math at 9:00.
        put(USER + "classInfo/k2/startTimeWeek1", "-1,480,-1,-1,-1,-1,-1,-1");
        put(USER + "classInfo/k2/endTimeWeek1", "-1,530,-1,-1,-1,-1,-1,-1");
        put(USER + "classInfo/k3/className", "Music");
        put(USER + "classInfo/k3/creationTime", 300L);
        // Hidden, so Music is left out even though it meets on Monday.
        put(USER + "classInfo/k3/visible", false);
        put(USER + "classInfo/k3/daysMeetWeek1", "false,true,false,false,false,false,false");
        // Only Monday to Friday appear, and a day without classes shows "No classes".
        assertEquals(Arrays.asList(
                "WEEK 1",
                "Monday", "Art", "8:00 - 8:50 AM", "Math", "9:00 - 10:00 AM",
                "Tuesday", "No classes",
                "Wednesday", "Math", "10:00 - 11:00 AM",
                "Thursday", "No classes",
                "Friday", "No classes",
                "WEEK 2",
                "Monday", "No classes",
                "Tuesday", "Math", "1:00 - 2:00 PM",
                "Wednesday", "No classes",
                "Thursday", "No classes",
                "Friday", "No classes"), timetableTexts());

        // With the two-week schedule off, the WEEK headers and week 2 disappear and week 1 is
        // shown alone.
        put(USER + "settings/twoWeekSchedule", false);
        assertEquals(Arrays.asList(
                "Monday", "Art", "8:00 - 8:50 AM", "Math", "9:00 - 10:00 AM",
                "Tuesday", "No classes",
                "Wednesday", "Math", "10:00 - 11:00 AM",
                "Thursday", "No classes",
                "Friday", "No classes"), timetableTexts());
    }
}
