/*
 * Robolectric tests for the screen that shows one class's details: its name, colour, standard,
 * date range and one or two weeks of meeting times. Each test seeds the fake database through
 * TestState, starts the app signed in, and opens ClassInfo from the calendar's own intent. It then
 * drives views, dialogs and menus, and checks both the stored values and what the calendar reads
 * back after it reloads. The calendar controller is kept in a static field so reloadCalendar can
 * resume the same activity after ClassInfo saves. Time zone and Premium state are set per test,
 * and setUp resets them.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.USER;
import static com.apps.ips.classplanner3.TestState.confirm;
import static com.apps.ips.classplanner3.TestState.dialog;
import static com.apps.ips.classplanner3.TestState.find;
import static com.apps.ips.classplanner3.TestState.message;
import static com.apps.ips.classplanner3.TestState.pickDates;
import static com.apps.ips.classplanner3.TestState.put;
import static com.apps.ips.classplanner3.TestState.read;
import static com.apps.ips.classplanner3.TestState.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.TimeZone;

import schedule.ScheduleEntry;

@RunWith(RobolectricTestRunner.class)
public class ClassInfoTest {
    // 4 Mar 2024 09:00, the test clock, in seconds.
    static final long NOW = 1709542800L;

    /**
     * Set by openClassInfo and reused by reloadCalendar, so reloadCalendar only works after
     * openClassInfo in the same test; openClassInfo replaces it with a new app start.
     */
    static ActivityController<? extends Activity> calendar;

    @Before
    public void setUp() {
        // Clears the fake database and shared state left by an earlier test, so each seed starts
        // from empty.
        TestState.reset();
        // Premium is off by default, and tests that need it turn it on after this runs; without
        // it, state from one test would carry into the next.
        Purchases.setEntitlementActiveForTest("Premium", false);
    }

    /**
     * The database as the app leaves it: Math (two weeks of times, standard 2, a date range, notes)
     * and Art (nothing but a name and colour), two-week mode, a trial expiring at expireDate.
     */
    static void seed(long expireDate) {
        // Tests pass NOW plus or minus whole days of 86400 seconds, so the trial is either still
        // running or already over.
        put(USER + "settings/expireDate", expireDate);
        put(USER + "settings/twoWeekSchedule", true);
        put(USER + "standards/standard0/sTitle", "Reading");
        put(USER + "standards/standard1/sTitle", "Writing");
        put(USER + "classInfo/k1/className", "Math");
        put(USER + "classInfo/k1/classColorHex", "3366CC");
        put(USER + "classInfo/k1/creationTime", 100L);
        // Index 1 picks standard1, which is why Math's standard shows as Writing.
        put(USER + "classInfo/k1/standardInt", 1);
        put(USER + "classInfo/k1/classStart", 1709251200L);
        put(USER + "classInfo/k1/classEnd", 1719705600L);
        // Seven flags starting with Sunday: index 1 and index 3 are true, which the first test
        // shows as Mon and Wed.
        put(USER + "classInfo/k1/daysMeetWeek1", "false,true,false,true,false,false,false");
        put(USER + "classInfo/k1/sameTimeWeek1", false);
        // Eight values in minutes with -1 for unused days; 540 and 600 give the 9:00 - 10:00 AM
        // and 10:00 - 11:00 AM rows.
        put(USER + "classInfo/k1/startTimeWeek1", "-1,540,-1,600,-1,-1,-1,-1");
        put(USER + "classInfo/k1/endTimeWeek1", "-1,600,-1,660,-1,-1,-1,-1");
        put(USER + "classInfo/k1/daysMeetWeek2", "false,false,true,false,false,false,false");
        // With sameTimeWeek2 true, only the eighth entry holds the times, so 780 to 840 minutes
        // shows Tuesday as 1:00 - 2:00 PM.
        put(USER + "classInfo/k1/sameTimeWeek2", true);
        put(USER + "classInfo/k1/startTimeWeek2", "-1,-1,-1,-1,-1,-1,-1,780");
        put(USER + "classInfo/k1/endTimeWeek2", "-1,-1,-1,-1,-1,-1,-1,840");
        put(USER + "classInfo/k2/className", "Art");
        put(USER + "classInfo/k2/classColorHex", "CC3333");
        put(USER + "classInfo/k2/creationTime", 200L);
        // A note stored under Math's key, so the delete tests can check that data/k1 is removed.
        put(USER + "data/k1/n1/dayInt", 1159);
        put(USER + "data/k1/n1/n", "Fractions");
    }

    /** Starts the app, lets the calendar load the database and opens ClassInfo as the calendar does. */
    static ActivityController<ClassInfo> openClassInfo(int classIndex) throws Exception {
        // The loop below drains activities started during launch, so the next
        // getNextStartedActivity returns only the intent from openClassInfo.
        calendar = AppStart.startSignedIn();
        ClassCalendar cal = (ClassCalendar) calendar.get();
        while (shadowOf(cal).getNextStartedActivity() != null) ;
        cal.openClassInfo(classIndex);
        Intent intent = shadowOf(cal).getNextStartedActivity();
        // Pausing and stopping the calendar puts it into the background, as when ClassInfo covers
        // it; reloadCalendar later restarts it from this state.
        calendar.pause().stop();
        ActivityController<ClassInfo> info = Robolectric.buildActivity(ClassInfo.class, intent).setup();
        // Runs queued main-thread work so the database reads have filled the views before the test
        // checks them.
        AppStart.idle();
        return info;
    }

    /** The calendar comes back and loads the database again, as after leaving ClassInfo. */
    static void reloadCalendar() {
        // Restarting runs the calendar's load again, so GlobalVar.names shows what ClassInfo wrote
        // and not the copy loaded at launch.
        calendar.restart().start().resume();
        AppStart.idle();
    }

    static String title(Dialog dialog) {
        // Reads the title view of an androidx AppCompat alert dialog, so it only works on dialogs
        // built with that class.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void showsTheClassAsTheCalendarLoadedItWithBothWeeks() throws Exception {
        seed(NOW + 10 * 86400);
        ClassInfo info = openClassInfo(0).get();

        assertEquals("Math", info.titleText.getText().toString());
        assertEquals("Writing", info.standardText.getText().toString());
        // 1709251200 and 1719705600 seconds are UTC midnights, and the default zone shows them as
        // these days.
        assertEquals("1 Mar 2024 - 30 Jun 2024", info.dateText.getText().toString());
        assertEquals(View.VISIBLE, info.clearDatesButton.getVisibility());
        // texts lists the layout's text views in order: a week header, then a day and its time
        // range for each day the class meets.
        assertEquals(Arrays.asList("Week 1", "Mon", "9:00 - 10:00 AM", "Wed", "10:00 - 11:00 AM"), texts(info.scheduleLayout));
        assertEquals(Arrays.asList("Week 2", "Tue", "1:00 - 2:00 PM"), texts(info.scheduleLayout2));
    }

    @Test
    public void onReturnAfterTheTwoWeekSettingWasTurnedOffShowsOnlyWeekOne() throws Exception {
        seed(NOW + 10 * 86400);
        ActivityController<ClassInfo> info = openClassInfo(0);
        info.pause().stop();
        // As SettingsGeneral leaves it when two-week mode is switched off there.
        GlobalVar.sharedConfig.twoWeekSchedule = false;
        info.restart().start().resume();
        AppStart.idle();
        assertEquals(Arrays.asList("Mon", "9:00 - 10:00 AM", "Wed", "10:00 - 11:00 AM"), texts(info.get().scheduleLayout));
        // In one-week mode the week header is dropped and the second week's layout is removed from
        // the view tree, not just hidden.
        assertNull(info.get().scheduleLayout2.getParent());
    }

    @Test
    public void nameColourAndStandardAreSavedAsTheCalendarReadsThem() throws Exception {
        seed(NOW + 10 * 86400);
        ClassInfo info = openClassInfo(0).get();

        info.editNameButton.performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Algebra");
        // confirm presses the positive button of the open dialog, and the new name shows at once.
        confirm();
        assertEquals("Algebra", info.titleText.getText().toString());

        // In the colour picker, a touch at the top right of the square takes full saturation and
        // brightness of the class's hue (220 degrees for 3366CC).
        info.colorLayout.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        square.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // On a 200 by 200 square, x 200 is the right edge, which gives full saturation, and y 0 is
        // the top, which gives full brightness. At hue 220, red is 0, green is 1 - (220 - 180) /
        // 60 = 1/3, or 0x55, and blue is full, giving 0055FF.
        touch(square, 200, 0);
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        info.standardText.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu position 1 holds standard0, so menu positions run one past the standard indices;
        // choosing it stores standardInt 0 below.
        assertEquals("Reading", popup.getMenu().getItem(1).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("Reading", info.standardText.getText().toString());

        // All three edits must already be in the database without any explicit save step, and the
        // calendar must read them after reloading.
        assertEquals("Algebra", read(USER + "classInfo/k1/className"));
        assertEquals("0055FF", read(USER + "classInfo/k1/classColorHex"));
        assertEquals(0L, read(USER + "classInfo/k1/standardInt"));
        reloadCalendar();
        ScheduleEntry math = GlobalVar.names.get(0);
        assertEquals("Algebra", math.className);
        assertEquals("0055FF", math.colorHex);
        assertEquals(0, math.standardIndex);
    }

    @Test
    public void dateRangeIsSetInSecondsAndCleared() throws Exception {
        seed(NOW + 10 * 86400);
        ClassInfo info = openClassInfo(1).get();
        assertEquals("No dates set", info.dateText.getText().toString());

        // 4 to 8 March 2024, UTC midnights as the picker gives them.
        info.dateText.performClick();
        // The picker gives milliseconds; the screen stores seconds, 1709510400000 / 1000 =
        // 1709510400, and the calendar turns them back into milliseconds when it loads.
        pickDates(info, 1709510400000L, 1709856000000L);
        assertEquals("4 Mar 2024 - 8 Mar 2024", info.dateText.getText().toString());
        assertEquals(1709510400L, read(USER + "classInfo/k2/classStart"));
        assertEquals(1709856000L, read(USER + "classInfo/k2/classEnd"));
        reloadCalendar();
        assertEquals(1709510400000L, GlobalVar.names.get(1).startDate);
        assertEquals(1709856000000L, GlobalVar.names.get(1).endDate);

        info.clearDatesButton.performClick();
        AppStart.idle();
        assertEquals("No dates set", info.dateText.getText().toString());
        // Clearing removes both keys rather than writing a placeholder value, and it hides the
        // clear button again.
        assertNull(read(USER + "classInfo/k2/classStart"));
        assertNull(read(USER + "classInfo/k2/classEnd"));
        assertEquals(View.GONE, info.clearDatesButton.getVisibility());
    }

    /** Runs body with the device's time zone set to id, then sets it back. */
    static void inZone(String id, ThrowingRunnable body) throws Throwable {
        // Both the java.util and the ICU default zones are set, because date code may read either
        // of them.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(id));
        try {
            body.run();
        } finally {
            TimeZone.setDefault(zone);
            android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(zone.getID()));
        }
    }

    @Test
    public void reopenedDateRangeKeepsItsDaysEastOfUtc() throws Throwable {
        inZone("Australia/Brisbane", () -> {
            seed(NOW + 10 * 86400);
            // 1 Mar to 30 Jun 2024, local midnights at UTC+10, as the picker saved them.
            put(USER + "classInfo/k1/classStart", 1709251200L - 36000);
            put(USER + "classInfo/k1/classEnd", 1719705600L - 36000);
            ClassInfo info = openClassInfo(0).get();
            assertEquals("1 Mar 2024 - 30 Jun 2024", info.dateText.getText().toString());

            info.dateText.performClick();
            // Confirming the picker with the range it opened on must save the same start again; if
            // the start were treated as UTC, it would move back one day each time.
            pickDates(info);
            assertEquals("1 Mar 2024 - 30 Jun 2024", info.dateText.getText().toString());
            assertEquals(1709251200L - 36000, read(USER + "classInfo/k1/classStart"));
        });
    }

    @Test
    public void datesPickedInAnotherDaylightSavingPeriodKeepTheirDays() throws Throwable {
        // Sydney is at UTC+11 on the test date and at UTC+10 in July.
        inZone("Australia/Sydney", () -> {
            seed(NOW + 10 * 86400);
            ClassInfo info = openClassInfo(1).get();
            info.dateText.performClick();
            // 1 Jul UTC midnight is picked while Sydney is at UTC+11, but the stored start is
            // local midnight for July at UTC+10, 1719792000 - 36000 seconds.
            pickDates(info, 1719792000000L, 1720137600000L);
            assertEquals("1 Jul 2024 - 5 Jul 2024", info.dateText.getText().toString());
            assertEquals(1719792000L - 36000, read(USER + "classInfo/k2/classStart"));
        });
    }

    /**
     * The wide screen qualifier is needed so the layout has side tabs; Premium then lets the tabs
     * switch classes.
     */
    @Config(qualifiers = "w1000dp-h700dp")
    @Test
    public void sideTabsSwitchClassWithPremium() throws Exception {
        Purchases.setEntitlementActiveForTest("Premium", true);
        seed(NOW + 10 * 86400);
        ClassInfo info = openClassInfo(0).get();
        assertEquals("Art", info.classTabs[1].getText().toString());
        assertTrue(info.classTabs[1].getParent() != null);

        info.classTabs[1].performClick();
        assertEquals("Art", info.titleText.getText().toString());
        // Art has no meeting times, so its first schedule layout holds only the week header.
        assertEquals(Arrays.asList("Week 1"), texts(info.scheduleLayout));
        // Only the selected tab is bold.
        assertTrue(bold(info.classTabs[1]));
        assertFalse(bold(info.classTabs[0]));
    }

    @Test
    public void bottomBarStepsThroughClassesWithPremiumAndStopsAtTheEnds() throws Exception {
        Purchases.setEntitlementActiveForTest("Premium", true);
        seed(NOW + 10 * 86400);
        ClassInfo info = openClassInfo(0).get();
        View bar = info.findViewById(R.id.bottomNav);
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.findViewById(R.id.prevClass).performClick();
        // Going back from the first class, or forward from the last, leaves the class in place and
        // shows a message dialog instead.
        assertEquals("This is the first class.", message(ShadowDialog.getLatestDialog()));
        bar.findViewById(R.id.nextClass).performClick();
        assertEquals("Art", info.titleText.getText().toString());
        bar.findViewById(R.id.nextClass).performClick();
        assertEquals("This is the last class.", message(ShadowDialog.getLatestDialog()));
        bar.findViewById(R.id.prevClass).performClick();
        assertEquals("Math", info.titleText.getText().toString());
    }

    @Test
    public void buttonsAndMenuOpenTheirScreensWithTheirExtras() throws Exception {
        seed(NOW + 10 * 86400);
        ClassInfo info = openClassInfo(1).get();

        info.editScheduleButton.performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        assertEquals(EditClassSchedule.class.getName(), edit.getComponent().getClassName());
        // classID is the class index passed to openClassInfo, and scale and deviceType are handed
        // on unchanged from ClassInfo.
        assertEquals(1, edit.getIntExtra("classID", -1));
        assertEquals(info.scale, edit.getFloatExtra("scale", 0f), 0f);
        assertEquals(info.deviceType, edit.getStringExtra("deviceType"));

        // The standards pencil sits beside the "Standard" label above the standard's title.
        ((ViewGroup) ((ViewGroup) info.standardText.getParent()).getChildAt(0)).getChildAt(1).performClick();
        Intent standards = shadowOf(info).getNextStartedActivity();
        assertEquals(SettingsStandardsView.class.getName(), standards.getComponent().getClassName());
        // Art has no standardInt stored, and the extra is 0.
        assertEquals(0, standards.getIntExtra("standardsInt", -1));

        ((ViewGroup) info.dateText.getParent()).getChildAt(0).performClick();
        assertEquals("Class dates", title(ShadowDialog.getLatestDialog()));

        shadowOf(info).clickMenuItem(R.id.settings);
        assertEquals(SettingsGeneral.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        shadowOf(info).clickMenuItem(R.id.calendar);
        assertEquals(ViewClassSchedule.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        shadowOf(info).clickMenuItem(android.R.id.home);
        // The toolbar's home item finishes ClassInfo instead of starting another activity.
        assertTrue(info.isFinishing());
    }

    @Test
    public void afterTheTrialEditingOffersTheSubscriptionAndClassSwitchingIsClosed() throws Exception {
        seed(NOW - 2 * 86400);
        ClassInfo info = openClassInfo(0).get();
        // Once the trial is over and Premium is off, the bottom bar for changing class is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.bottomNav).getVisibility());

        info.scheduleLayout.performClick();
        // Tapping the schedule opens no screen at first; it shows a dialog, and only confirming it
        // starts the subscription screen with font size 16.
        assertNull(shadowOf(info).getNextStartedActivity());
        confirm();
        Intent subscription = shadowOf(info).getNextStartedActivity();
        assertEquals(SettingsSubscription.class.getName(), subscription.getComponent().getClassName());
        assertEquals(16, subscription.getIntExtra("fontSize", 0));
    }

    @Test
    public void deletingNotesKeepsTheClassAndDeletingTheClassRemovesBoth() throws Exception {
        seed(NOW + 10 * 86400);
        ClassInfo info = openClassInfo(0).get();
        shadowOf(info).clickMenuItem(R.id.deleteData);
        confirm();
        // Deleting notes removes every note under the class key but keeps the class itself, and
        // the screen closes.
        assertNull(read(USER + "data/k1"));
        assertEquals("Math", read(USER + "classInfo/k1/className"));
        assertTrue(info.isFinishing());

        // The app is started again because the screen above has finished; the note is written
        // again because the first delete removed it.
        info = openClassInfo(0).get();
        put(USER + "data/k1/n1/dayInt", 1159);
        shadowOf(info).clickMenuItem(R.id.deleteClass);
        confirm();
        assertNull(read(USER + "data/k1"));
        assertNull(read(USER + "classInfo/k1"));
        assertTrue(info.isFinishing());
        reloadCalendar();
        // After the calendar reloads, Art moves to index 0, so the indexes of the classes that
        // remain shift down by one.
        assertEquals(1, GlobalVar.names.size());
        assertEquals("Art", GlobalVar.names.get(0).className);
    }

    static void touch(View view, float x, float y) {
        // Down and up share one timestamp, so the view sees a tap at a single point, with no
        // movement between the two events.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static boolean bold(TextView text) {
        // Counts a tab as bold whether it was drawn with fake bold or with a bold typeface.
        return text.getPaint().isFakeBoldText() || text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }
}
