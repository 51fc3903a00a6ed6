/*
 * Exercises EditClassSchedule as ClassInfo launches it. A test opens ClassInfo for a seeded class,
 * taps its schedule button, stops ClassInfo and builds the editor from the intent ClassInfo
 * started. Day boxes and time slots are set through the Material time picker, and leaving by Back
 * or Up must write the week strings under classInfo/<key>. returnToClassInfo then brings ClassInfo
 * back to check its schedule text, and ClassInfoTest.reloadCalendar shows the same values reaching
 * GlobalVar.names.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.ClassInfoTest.NOW;
import static com.apps.ips.classplanner3.TestState.USER;
import static com.apps.ips.classplanner3.TestState.read;
import static com.apps.ips.classplanner3.TestState.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import schedule.ScheduleEntry;

// Native graphics: the time picker's shapes take minutes under the legacy Path shadow.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class EditClassScheduleTest {

    /**
     * Kept as a controller so ClassInfo can be stopped while the editor runs and restarted
     * afterward, as on a device.
     */
    private ActivityController<ClassInfo> classInfo;
    private EditClassSchedule activity;

    @Before
    public void setUp() {
        TestState.reset();
    }

    /** Opens the editor from ClassInfo's schedule pencil for the class at classIndex. */
    private void start(int classIndex) throws Exception {
        ClassInfoTest.seed(NOW + 10 * 86400);
        classInfo = ClassInfoTest.openClassInfo(classIndex);
        classInfo.get().editScheduleButton.performClick();
        classInfo.pause().stop();
        // The editor gets exactly the intent ClassInfo started, so the class it edits is chosen by
        // ClassInfo, not by the test.
        activity = Robolectric.buildActivity(EditClassSchedule.class, shadowOf(classInfo.get()).getNextStartedActivity()).setup().get();
        AppStart.idle();
    }

    /** Taps a time slot and sets hour:minute in the time picker. */
    private void setTime(View slot, int hour, int minute) {
        slot.performClick();
        AppStart.idle();
        // Start and end slots both open the picker under the fragment tag starttime, so one helper
        // serves both.
        MaterialTimePicker picker = (MaterialTimePicker) activity.getSupportFragmentManager().findFragmentByTag("starttime");
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.requireView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        AppStart.idle();
    }

    /** ClassInfo comes back in front, then the calendar loads the database again. */
    private void returnToClassInfo() {
        classInfo.restart().start().resume();
        AppStart.idle();
    }

    @Test
    public void meetingDayAndTimesSavedOnBackShowInClassInfoAndTheCalendar() throws Exception {
        start(1);
        // Index 2 of the week-one boxes is Tuesday, counting from Sunday at 0, as the saved
        // daysMeetWeek1 string and the Tue row in ClassInfo show.
        activity.dayCheckBoxes1[2].performClick();
        assertEquals(View.VISIBLE, activity.startTimeViews1[2].getVisibility());
        setTime(activity.startTimeViews1[2], 8, 15);
        setTime(activity.endTimeViews1[2], 9, 0);
        assertEquals("8:15 AM", activity.startTimeViews1[2].getText().toString());

        // Back is sent as a raw down and up key pair rather than through the back dispatcher.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppStart.idle();
        assertTrue(activity.isFinishing());
        assertEquals("false,false,true,false,false,false,false", read(USER + "classInfo/k2/daysMeetWeek1"));
        assertEquals(false, read(USER + "classInfo/k2/sameTimeWeek1"));
        // Times are minutes after midnight with -1 for none: 8:15 is 8 × 60 + 15 = 495 and 9:00 is
        // 540, while the eighth entry is the shared slot and stays -1 with the switch off.
        assertEquals("-1,-1,495,-1,-1,-1,-1,-1", read(USER + "classInfo/k2/startTimeWeek1"));
        assertEquals("-1,-1,540,-1,-1,-1,-1,-1", read(USER + "classInfo/k2/endTimeWeek1"));

        returnToClassInfo();
        // A start and end in the same half of the day share one AM suffix.
        assertEquals(Arrays.asList("Week 1", "Tue", "8:15 - 9:00 AM"), texts(classInfo.get().scheduleLayout));
        ClassInfoTest.reloadCalendar();
        ScheduleEntry art = GlobalVar.names.get(1);
        assertTrue(art.meetsWeek1[2]);
        assertEquals(495, art.startTimeWeek1[2]);
        assertEquals(540, art.endTimeWeek1[2]);
    }

    @Test
    public void sameTimeEveryDayAndAClearedTimeAreSavedOnUp() throws Exception {
        start(0);
        activity.sameTimeSwitch1.performClick();
        assertEquals(View.GONE, activity.startTimeViews1[1].getVisibility());
        assertEquals(View.VISIBLE, activity.sameTimeStart1.getVisibility());
        setTime(activity.sameTimeStart1, 8, 0);
        setTime(activity.sameTimeEnd1, 8, 45);

        // A long press on week two's shared end, confirmed, clears it.
        activity.sameTimeEnd2.performLongClick();
        TestState.confirm();
        assertEquals("End", activity.sameTimeEnd2.getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppStart.idle();
        assertTrue(activity.isFinishing());
        assertEquals(true, read(USER + "classInfo/k1/sameTimeWeek1"));
        // Index 7 holds the shared pair picked above, 8:00 as 480 and 8:45 as 525, while Monday
        // and Wednesday keep their own stored values.
        assertEquals("-1,540,-1,600,-1,-1,-1,480", read(USER + "classInfo/k1/startTimeWeek1"));
        assertEquals("-1,600,-1,660,-1,-1,-1,525", read(USER + "classInfo/k1/endTimeWeek1"));
        assertEquals("-1,-1,-1,-1,-1,-1,-1,-1", read(USER + "classInfo/k1/endTimeWeek2"));

        returnToClassInfo();
        // With sameTimeWeek1 true, ClassInfo lists Monday and Wednesday under the shared 8:00 -
        // 8:45 instead of their own stored times.
        assertEquals(Arrays.asList("Week 1", "Mon", "8:00 - 8:45 AM", "Wed", "8:00 - 8:45 AM"), texts(classInfo.get().scheduleLayout));
        // Week two's Tuesday has lost its end time and is listed with no time line.
        assertEquals(Arrays.asList("Week 2", "Tue"), texts(classInfo.get().scheduleLayout2));
        ClassInfoTest.reloadCalendar();
        assertTrue(GlobalVar.names.get(0).sameTimeWeek1);
        assertEquals(-1, GlobalVar.names.get(0).endTimeWeek2[7]);
    }
}
