/*
 * Unit tests for ScheduleHelper's date and time rules, run under Robolectric so the helper gets a
 * real Context, real preferences and real system settings. setUp resets the shared GlobalVar state
 * and adds one class whose Monday times differ between the two weeks, so each test can tell
 * whether the week 1 slot, the week 2 slot or the shared slot was used. Days are counted as day
 * numbers anchored on MONDAY, and preferences go to the same UserDB file the helper reads.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.apps.ips.classplanner3.GlobalVar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import schedule.ScheduleEntry;

@RunWith(RobolectricTestRunner.class)
public class ScheduleHelperTest {
    // 4 Mar 2024 is a Monday: day 1095 + 64.
    private static final int MONDAY = 1159;

    private final ScheduleHelper helper = new ScheduleHelper();
    private Context context;
    private ScheduleEntry entry;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // GlobalVar's fields are static and shared, so every test replaces or clears them before
        // building its own state.
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        GlobalVar.names.clear();
        // Every week goes back to type 0, the first week.
        java.util.Arrays.fill(GlobalVar.weekTypes, 0);
        entry = new ScheduleEntry("Math", "key1");
        // Sunday-first indexes, so 1 is Monday and 3 is Wednesday. Only Monday gets times: 870 to
        // 945 (14:30 to 15:45) in week 1 and 600 to 660 (10:00 to 11:00) in week 2.
        entry.meetsWeek1[1] = true;
        entry.meetsWeek1[3] = true;
        entry.startTimeWeek1[1] = 870;
        entry.endTimeWeek1[1] = 945;
        entry.startTimeWeek2[1] = 600;
        entry.endTimeWeek2[1] = 660;
        GlobalVar.names.add(entry);
    }

    @Test
    public void applicationIsGlobalVarFromManifest() {
        // The manifest names GlobalVar as the application class, so its state is live in every
        // test.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalVar);
    }

    @Test
    public void formatTimeRangeFollowsClockAndNoon() {
        // Both ends fall after noon, so the expected text carries PM once, after the end time.
        assertEquals("2:30 - 3:45 PM", helper.formatTimeRange(context, 0, MONDAY));
        entry.startTimeWeek1[1] = 690;
        // 690 is 11:30, so start and end now lie on either side of noon and each shows its own
        // marker.
        assertEquals("11:30 AM - 3:45 PM", helper.formatTimeRange(context, 0, MONDAY));
        entry.endTimeWeek1[1] = -1;
        // An unset end time yields an empty string instead of a range.
        assertEquals("", helper.formatTimeRange(context, 0, MONDAY));
        entry.endTimeWeek1[1] = 945;
        // Setting the system clock preference to 24 hours switches the expected text to 24-hour
        // times with no AM or PM.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("11:30 - 15:45", helper.formatTimeRange(context, 0, MONDAY));
    }

    @Test
    public void timesComeFromTheWeekOfTheDayAndTheSharedSlot() {
        // With twoWeekSchedule off, the week 1 times apply.
        assertEquals(870, helper.getStartTime(0, MONDAY));
        assertEquals(945, helper.getEndTime(0, MONDAY));
        GlobalVar.sharedConfig.twoWeekSchedule = true;
        // Marks the week that contains MONDAY as type 1, after which its times come from the week
        // 2 arrays.
        GlobalVar.weekTypes[helper.getWeekIndex(helper.getDayCalendar(MONDAY))] = 1;
        assertEquals(600, helper.getStartTime(0, MONDAY));
        assertEquals(660, helper.getEndTime(0, MONDAY));
        // sameTimeWeek2 makes the shared slot 7 win over Monday's own 600 and 660.
        entry.sameTimeWeek2 = true;
        entry.startTimeWeek2[7] = 480;
        entry.endTimeWeek2[7] = 530;
        assertEquals(480, helper.getStartTime(0, MONDAY));
        assertEquals(530, helper.getEndTime(0, MONDAY));
        // The week after is an A week again.
        assertEquals(870, helper.getStartTime(0, MONDAY + 7));
    }

    @Test
    public void durationFallsBackTo44WithoutValidTimes() {
        // 75 is 945 - 870 in week 1, and 60 is 660 - 600 in week 2.
        assertEquals(75, helper.getDuration(0, 1, 0));
        assertEquals(60, helper.getDuration(0, 1, 1));
        // Tuesday has no times, and an end of 800 before the start of 870 is not a valid pair
        // either; both give 44.
        assertEquals(44, helper.getDuration(0, 2, 0));
        entry.endTimeWeek1[1] = 800;
        assertEquals(44, helper.getDuration(0, 1, 0));
    }

    @Test
    public void absoluteDayAndDayCalendarAgree() {
        // MONDAY maps to 4 March 2024 and back to the same number.
        Calendar cal = helper.getDayCalendar(MONDAY);
        assertEquals(2024, cal.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH));
        assertEquals(4, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(MONDAY, helper.getAbsoluteDay(cal));
        assertEquals(1826 + 365, helper.getAbsoluteDay(helper.getDayCalendar(1826 + 365)));
    }

    @Test
    public void weekIndexCountsWeeksFromSunday() {
        int monday = helper.getWeekIndex(helper.getDayCalendar(MONDAY));
        // Weeks start on Sunday: MONDAY - 1 (Sunday 3 March) and MONDAY + 5 (Saturday 9 March)
        // share Monday's index, and MONDAY + 6 (Sunday 10 March) is the next one.
        assertEquals(monday, helper.getWeekIndex(helper.getDayCalendar(MONDAY - 1)));
        assertEquals(monday, helper.getWeekIndex(helper.getDayCalendar(MONDAY + 5)));
        assertEquals(monday + 1, helper.getWeekIndex(helper.getDayCalendar(MONDAY + 6)));
        // Sunday 31 Dec 2023 (day 1095) starts week 1 of 2024: after the week before, before the week after.
        assertEquals(helper.getWeekIndex(helper.getDayCalendar(1088)) + 1, helper.getWeekIndex(helper.getDayCalendar(1095)));
        assertEquals(helper.getWeekIndex(helper.getDayCalendar(1102)) - 1, helper.getWeekIndex(helper.getDayCalendar(1095)));
    }

    @Test
    public void nextOpenDaySkipsHolidaysAndDaysTheClassDoesNotMeet() {
        // The class meets on Monday and Wednesday, so from Monday the next meeting is Wednesday,
        // MONDAY + 2.
        assertEquals(Integer.valueOf(MONDAY + 2), helper.findNextOpenDay(context, 0, MONDAY, "next"));
        // Stores that Wednesday as a holiday named Break in the comma-separated holidays
        // preference.
        context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putString("holidays", " , ," + (MONDAY + 2) + ",Break").commit();
        // With Wednesday a holiday, next goes on to the following Monday, and previous steps back
        // to the Wednesday before, MONDAY - 5.
        assertEquals(Integer.valueOf(MONDAY + 7), helper.findNextOpenDay(context, 0, MONDAY, "next"));
        assertEquals(Integer.valueOf(MONDAY - 5), helper.findNextOpenDay(context, 0, MONDAY, "previous"));
        // Days in 2026: Monday 9 March 2026 is day 1894.
        context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putString("holidays", " , ," + (MONDAY + 737) + ",Break").commit();
        // MONDAY + 737 is Wednesday 11 March 2026, so from Monday 9 March the next open day is
        // Monday 16 March, 1894 + 7.
        assertEquals(Integer.valueOf(MONDAY + 742), helper.findNextOpenDay(context, 0, MONDAY + 735, "next"));
    }

    @Test
    public void savedValueIsReadBack() {
        SharedPreferences.Editor editor = context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit();
        // saveValue only writes into the editor it is given, and the caller commits. A second save
        // through a fresh editor under another second key must not overwrite the first.
        helper.saveValue(context, 5, 2, "Fractions", "lesson", editor);
        editor.commit();
        editor = context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit();
        helper.saveValue(context, 5, 4, "Page 12", "lesson", editor);
        editor.commit();
        assertEquals("Fractions", helper.getStoredValue(context, 5, 2, "lesson"));
        assertEquals("Page 12", helper.getStoredValue(context, 5, 4, "lesson"));
        // A key that was never written reads back as an empty string.
        assertEquals("", helper.getStoredValue(context, 5, 2, "hw"));
    }
}
