package com.apps.ips.classplanner3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.schedule.ScheduleSettings;
import schedule.ScheduleEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewClassScheduleTest {

    @Before
    public void setUp() {
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        GlobalVar.names.clear();

        // Math: Monday and Wednesday, one shared time.
        ScheduleEntry math = new ScheduleEntry("Math", "key1");
        math.meetsWeek1[1] = true;
        math.meetsWeek1[3] = true;
        math.sameTimeWeek1 = true;
        math.startTimeWeek1[7] = 870;
        math.endTimeWeek1[7] = 945;
        GlobalVar.names.add(math);

        // Art: Monday morning in week 1, Tuesday in week 2.
        ScheduleEntry art = new ScheduleEntry("Art", "key2");
        art.meetsWeek1[1] = true;
        art.startTimeWeek1[1] = 540;
        art.endTimeWeek1[1] = 600;
        art.meetsWeek2[2] = true;
        art.startTimeWeek2[2] = 690;
        art.endTimeWeek2[2] = 780;
        GlobalVar.names.add(art);
    }

    @Test
    public void listsClassesUnderTheirDaysAndWeekTwoOnlyInTwoWeekMode() {
        List<String> oneWeek = timetableTexts();
        assertEquals(Arrays.asList(
                "Monday", "Art", "9:00 - 10:00 AM", "Math", "2:30 - 3:45 PM",
                "Tuesday", "No classes",
                "Wednesday", "Math", "2:30 - 3:45 PM",
                "Thursday", "No classes",
                "Friday", "No classes"), oneWeek);
        assertFalse(oneWeek.contains("WEEK 2"));

        GlobalVar.sharedConfig.twoWeekSchedule = true;
        List<String> twoWeeks = timetableTexts();
        assertEquals(Arrays.asList(
                "WEEK 1",
                "Monday", "Art", "9:00 - 10:00 AM", "Math", "2:30 - 3:45 PM",
                "Tuesday", "No classes",
                "Wednesday", "Math", "2:30 - 3:45 PM",
                "Thursday", "No classes",
                "Friday", "No classes",
                "WEEK 2",
                "Monday", "No classes",
                "Tuesday", "Art", "11:30 AM - 1:00 PM",
                "Wednesday", "No classes",
                "Thursday", "No classes",
                "Friday", "No classes"), twoWeeks);
    }

    private List<String> timetableTexts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewClassSchedule.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("deviceType", "phone");
        ViewClassSchedule activity = Robolectric.buildActivity(ViewClassSchedule.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        collect(activity.timetable, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
