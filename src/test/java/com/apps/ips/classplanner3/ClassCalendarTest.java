/*
 * Exercises the week grid of ClassCalendar through the user's stored data only. Each test seeds
 * values under TestState.USER with put and addClass, starts the app signed in through
 * AppStart.startSignedIn and idles the main looper. It then checks the grid's public view arrays,
 * the stored values or the intent the calendar started. The arrays are indexed [slot][weekday]
 * with Sunday at 0, and the tests expect the grid to open on the week of MONDAY. Class times are
 * minutes since midnight, dates are day numbers, and free, trial, expired and paying users take
 * different paths.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.USER;
import static com.apps.ips.classplanner3.TestState.addClass;
import static com.apps.ips.classplanner3.TestState.find;
import static com.apps.ips.classplanner3.TestState.findAll;
import static com.apps.ips.classplanner3.TestState.message;
import static com.apps.ips.classplanner3.TestState.put;
import static com.apps.ips.classplanner3.TestState.read;
import static com.apps.ips.classplanner3.TestState.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClassCalendarTest {
    // Monday 4 March 2024 is day 1159; Wednesday 6 March (1161) is a holiday.
    private static final int MONDAY = 1159;
    /**
     * Wall-clock seconds when the class loads; trial expiry dates are set relative to it.
     */
    private static final long NOW_S = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        TestState.reset();
        // A firstRunInt of 2 is the state after the first run and any update, so start() opens
        // neither the tutorial nor WhatsNew; the first-run test clears it.
        prefs().edit().putInt("firstRunInt", 2).commit();
    }

    private static SharedPreferences prefs() {
        // The preferences file the app reads; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0);
    }

    /**
     * The month is zero-based and the time is local midnight, so seconds(2024, 0, 1) is 1 January
     * 2024.
     */
    private static long seconds(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTimeInMillis() / 1000;
    }

    /** Ten trial days left, Monday to Friday shown, Math (dated, Mon/Wed 9:00-9:50) and Art (Mon 8:00-8:45). */
    private static void seedWeek() {
        // An hour beyond ten days, which the tests expect to show as 10 days left.
        put(USER + "settings/expireDate", NOW_S + 10 * 86400 + 3600);
        put(USER + "settings/visibleDays", "false,true,true,true,true,true,false");
        put(USER + "settings/classOrderByTime", true);
        put(USER + "settings/lessonSizeByTime", true);
        put(USER + "settings/standardTitle", "Objective");
        addClass("a", "Math", 1, "false,true,false,true,false,false,false", 540, 590);
        put(USER + "classInfo/a/classStart", seconds(2024, 0, 1));
        put(USER + "classInfo/a/classEnd", seconds(2024, 5, 30));
        addClass("b", "Art", 2, "false,true,false,false,false,false,false", 480, 525);
        // Old ran from 1 September 2023 to 31 January 2024, so it ended before the shown week and
        // must not appear.
        addClass("c", "Old", 3, "false,true,false,false,false,false,false", 600, 650);
        put(USER + "classInfo/c/classStart", seconds(2023, 8, 1));
        put(USER + "classInfo/c/classEnd", seconds(2024, 0, 31));
        // Day 1161 is the Wednesday of the shown week.
        put(USER + "holidays/1161", "Spring day");
        // One note for Math on MONDAY: s is the standard, n the notes and hw the homework, shown
        // in that order with one per line.
        put(USER + "data/a/e1/dayInt", MONDAY);
        put(USER + "data/a/e1/s", "RL.1");
        put(USER + "data/a/e1/n", "Fractions");
        put(USER + "data/a/e1/hw", "Page 3");
    }

    private static ClassCalendar start() throws Exception {
        // The launcher is expected to be ClassCalendar; the extra idle runs work it posted after
        // coming back from SignIn.
        ClassCalendar calendar = (ClassCalendar) AppStart.startSignedIn().get();
        AppStart.idle();
        return calendar;
    }

    /** Titles of the class cells in a day column, top to bottom. */
    private static List<String> column(ClassCalendar cal, int day) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cal.dayColumns[day].getChildCount(); i++) {
            // Walks the column's children in order and keeps only those that are one of the 20
            // class cells of that day, skipping spacers and anything else, then reads the matching
            // title.
            for (int j = 0; j < 20; j++)
                if (cal.dayColumns[day].getChildAt(i) == cal.classCells[j][day])
                    titles.add(cal.cellTitleTexts[j][day].getText().toString());
        }
        return titles;
    }

    private static void clickPopupItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item of that id, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        AppStart.idle();
    }

    private static Intent started(ClassCalendar cal, Class<?> screen) {
        Intent intent = shadowOf(cal).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Every screen checked this way must carry the calendar's density as its scale extra.
        assertEquals(cal.density, intent.getFloatExtra("scale", 0f), 0f);
        return intent;
    }

    @Test
    public void weekGridShowsTheLoadedWeek() throws Exception {
        seedWeek();
        // With the standard hidden, the detail text drops the RL.1 line.
        prefs().edit().putBoolean("showStandard", false).commit();
        // New starts on 1 April 2024, after the shown week, so like Old it stays off the grid.
        addClass("d", "New", 4, "false,true,false,false,false,false,false", 700, 750);
        put(USER + "classInfo/d/classStart", seconds(2024, 3, 1));
        put(USER + "classInfo/d/classEnd", seconds(2024, 5, 30));
        ClassCalendar cal = start();

        // Ten trial days left, from the expiry seeded above.
        assertEquals(10, GlobalVar.count);
        assertEquals(5, cal.dayHeaderLayout.getChildCount());
        // Weekday arrays keep Sunday at index 0 even when it is hidden, so index 1 is Monday 4
        // March, while the header layout holds only the five shown days.
        assertEquals("4", cal.dayNumberViews[1].getText().toString());
        assertEquals(Color.WHITE, cal.dayNumberViews[1].getCurrentTextColor());
        assertFalse(Color.WHITE == cal.dayNumberViews[2].getCurrentTextColor());
        // Ordered by time, sized by lesson length, the gap between them kept; the ended and the not yet started class are gone.
        assertEquals(List.of("Art", "Math"), column(cal, 1));
        // Cell height is minutes × density × 3.5: Art from 480 to 525 is 45, Math from 540 to 590
        // is 50, and the gap from 525 to 540 is 15, which at density 1 give 157, 175 and 52 px.
        assertEquals((int) (45 * cal.density * 3.5), cal.classCells[0][1].getLayoutParams().height);
        assertEquals((int) (50 * cal.density * 3.5), cal.classCells[1][1].getLayoutParams().height);
        assertEquals((int) (15 * cal.density * 3.5), cal.cellSpacers[1][1].getLayoutParams().height);
        // Math is slot 1 on Monday because the classes are ordered by start time.
        assertEquals("Fractions\nPage 3", cal.cellDetailTexts[1][1].getText().toString());
        // The holiday replaces Wednesday's classes.
        assertEquals(List.of(cal.getString(R.string.cal_label_holiday)), column(cal, 3));
        // The holiday cell's detail line carries the holiday's name.
        assertEquals("Spring day", cal.cellDetailTexts[0][3].getText().toString());

        // Columns stay under their headers, an empty Tuesday too, and the two scroll together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(cal.dayHeaderCells[3].getLeft(), cal.dayColumns[3].getLeft());
        // Scrolling the class grid moves the day headers by the same amount.
        cal.bottomScrollView.scrollTo(300, 0);
        assertEquals(300, cal.topScrollView.getScrollX());
    }

    @Test
    public void weekNavigationLoadsEachWeeksNotes() throws Exception {
        seedWeek();
        // A second Math note a week later, with only notes set.
        put(USER + "data/a/e2/dayInt", MONDAY + 7);
        put(USER + "data/a/e2/n", "Decimals");
        ClassCalendar cal = start();
        View nav = cal.findViewById(R.id.bottomNavBar);

        nav.findViewById(R.id.action_next_week).performClick();
        AppStart.idle();
        // The next week starts on Monday 11 March.
        assertEquals("11", cal.dayNumberViews[1].getText().toString());
        // There is no standard line when it is empty, but notes and homework are always joined by
        // a newline, so a lone note ends in one.
        assertEquals("Decimals\n", cal.cellDetailTexts[1][1].getText().toString());

        nav.findViewById(R.id.action_prev_week).performClick();
        nav.findViewById(R.id.action_prev_week).performClick();
        AppStart.idle();
        // Two weeks back from 11 March is the week of 26 February, which runs into March, so the
        // label names both months.
        assertEquals("26", cal.dayNumberViews[1].getText().toString());
        assertEquals("Feb/Mar 2024", cal.monthLabel.getText().toString());

        // Going to the current week brings back 4 March and its full note, standard included,
        // since showStandard is not turned off here.
        nav.findViewById(R.id.action_go_to_current_week).performClick();
        AppStart.idle();
        assertEquals("4", cal.dayNumberViews[1].getText().toString());
        assertEquals("RL.1\nFractions\nPage 3", cal.cellDetailTexts[1][1].getText().toString());

        // The month button's date picker: picking Wednesday 20 March shows 17-23 March.
        cal.monthLabel.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The picker is shown as a fragment tagged date; the short idle above lets that
        // transaction complete.
        DialogFragment picker = (DialogFragment) cal.getSupportFragmentManager().findFragmentByTag("date");
        View pickerView = picker.getDialog().getWindow().getDecorView();
        // MaterialDatePicker keys its days by UTC midnight in milliseconds, so 20 March 2024 is
        // built in UTC with every other field cleared.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, 2, 20);
        // Finds the day among every GridView in the picker and clicks its view; getChildAt counts
        // only visible children, so the first visible position is subtracted.
        for (View view : findAll(pickerView, View.class))
            for (int p = 0; view instanceof GridView && p < ((GridView) view).getAdapter().getCount(); p++)
                if (Long.valueOf(utc.getTimeInMillis()).equals(((GridView) view).getAdapter().getItem(p)))
                    ((GridView) view).performItemClick(((GridView) view).getChildAt(p - ((GridView) view).getFirstVisiblePosition()), p, p);
        pickerView.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        AppStart.idle();
        // 20 March falls in the week that starts on Sunday 17 March, so Monday shows 18.
        assertEquals("18", cal.dayNumberViews[1].getText().toString());
    }

    @Test
    public void weekWithoutClassesShowsItsHolidaysAndMonth() throws Exception {
        // MONDAY + 9 is Wednesday 13 March, in the week after, and no classes exist at all.
        put(USER + "holidays/" + (MONDAY + 9), "Spring day");
        ClassCalendar cal = start();
        View nav = cal.findViewById(R.id.bottomNavBar);

        nav.findViewById(R.id.action_next_week).performClick();
        AppStart.idle();
        // A holiday shows even in a column that would otherwise be empty.
        assertEquals(List.of(cal.getString(R.string.cal_label_holiday)), column(cal, 3));
        nav.findViewById(R.id.action_prev_week).performClick();
        nav.findViewById(R.id.action_prev_week).performClick();
        AppStart.idle();
        assertEquals("Feb/Mar 2024", cal.monthLabel.getText().toString());
    }

    @Test
    public void settingThisWeeksTypeSwitchesTheScheduleAndAlternatesLaterWeeks() throws Exception {
        // Math meets on Monday only in week 1 and Art on Monday only in week 2, so the Monday
        // column tells which week type is shown.
        put(USER + "settings/twoWeekSchedule", true);
        addClass("a", "Math", 1, "false,true,false,false,false,false,false", 540, 590);
        addClass("b", "Art", 2, "false,false,false,false,false,false,false", 480, 525);
        put(USER + "classInfo/b/daysMeetWeek2", "false,true,false,false,false,false,false");
        ClassCalendar cal = start();
        // With no stored type, the current week shows as week 1.
        assertEquals(cal.getString(R.string.cal_setting_week) + " 1", cal.weekTypeLabel.getText().toString());
        assertEquals(List.of("Math"), column(cal, 1));

        cal.weekTypeLabel.performClick();
        // Item id 1 chooses week 2.
        clickPopupItem(1);

        assertEquals(cal.getString(R.string.cal_setting_week) + " 2", cal.weekTypeLabel.getText().toString());
        assertEquals(List.of("Art"), column(cal, 1));
        // Position currentWeekIndex + 1 of the stored list holds this week's type, 1 for week 2,
        // and the next two weeks alternate 0 and 1.
        String[] stored = read(USER + "settings/twoWeekIntString").toString().split(",");
        assertEquals("1", stored[cal.currentWeekIndex + 1]);
        assertEquals("0", stored[cal.currentWeekIndex + 2]);
        assertEquals("1", stored[cal.currentWeekIndex + 3]);
    }

    @Test
    public void sixDayScheduleShowsSundayClasses() throws Exception {
        // Sunday gets a column and classes only when sixDaySchedule is set and Sunday is visible.
        put(USER + "settings/sixDaySchedule", true);
        put(USER + "settings/visibleDays", "true,true,true,true,true,true,true");
        addClass("a", "Math", 1, "true,false,false,false,false,false,false", 540, 590);
        ClassCalendar cal = start();

        // All seven days now have headers, and Sunday, column 0, holds Math.
        assertEquals(7, cal.dayHeaderLayout.getChildCount());
        assertEquals(List.of("Math"), column(cal, 0));
    }

    @Test
    public void layoutDialogAndSettingsGear() throws Exception {
        seedWeek();
        ClassCalendar cal = start();
        // The bar that holds the week-type label also holds the settings gear at index 1 and the
        // layout button at index 2.
        ViewGroup bar = (ViewGroup) cal.weekTypeLabel.getParent();

        bar.getChildAt(2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Neither ordered nor sized by time: Art (45 min) and Math (50 min) are as tall as a lesson without times.
        for (CheckBox box : findAll(dialog.getWindow().getDecorView(), CheckBox.class))
            box.setChecked(false);
        // The option with view id 3, which the test expects to store the large lesson size.
        dialog.findViewById(3).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        // Both unchecked boxes are written back to the user's settings, and the size choice goes
        // to local preferences.
        assertEquals(false, read(USER + "settings/classOrderByTime"));
        assertEquals(false, read(USER + "settings/lessonSizeByTime"));
        assertEquals("large", prefs().getString("lessonSize", ""));
        // Without time sizing no spacer is added, so Monday holds just the two cells.
        assertEquals(2, cal.dayColumns[1].getChildCount());
        // Every cell is 44 minutes tall, times density times 4.5 for the large size: 198 px at
        // density 1.
        assertEquals((int) (44 * cal.density * 4.5), cal.classCells[0][1].getLayoutParams().height);
        assertEquals((int) (44 * cal.density * 4.5), cal.classCells[1][1].getLayoutParams().height);

        bar.getChildAt(1).performClick();
        // The default test qualifiers count as a phone.
        assertEquals("phone", started(cal, SettingsGeneral.class).getStringExtra("deviceType"));
    }

    @Test
    public void addMenuSavesAClassWithTheNextColourUpToTheFreeLimitAndOpensHolidays() throws Exception {
        // One stored class, so a free user may still add a second.
        addClass("a", "Math", 1, "false,true,false,false,false,false,false", 540, 590);
        ClassCalendar cal = start();

        cal.addClassFab.performClick();
        // Item 0 adds a class; item 1 opens holidays.
        clickPopupItem(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Chem");
        AppStart.idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the click runs: the new entry is read before the classes listener rebuilds the list.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        // The colour as six uppercase hex digits without alpha, the form colorHex keeps; the
        // second class is given deep orange.
        String hex = String.format("%06X", 0xFFFFFF & ContextCompat.getColor(cal, R.color.p_color_deep_orange));
        assertEquals(hex, GlobalVar.names.get(1).colorHex);
        // classId is the new class's position in the list, 1 after Math.
        assertEquals(1, started(cal, ClassInfo.class).getIntExtra("classId", -1));
        AppStart.idle();
        // The stored copy must carry the same colour; the lookup goes by name because the stored
        // key is not known here.
        Map<?, ?> classes = (Map<?, ?>) read(USER + "classInfo");
        for (Object entry : classes.values())
            if ("Chem".equals(((Map<?, ?>) entry).get("className")))
                assertEquals(hex, ((Map<?, ?>) entry).get("classColorHex"));

        // A free user with two classes is offered the subscription instead.
        cal.addClassFab.performClick();
        // The same menu item now shows the free-limit message instead of the name dialog.
        clickPopupItem(0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cal.getString(R.string.add_msg_error_only_2_classes_free), message(dialog));
        // Accepting that message opens the subscription screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        started(cal, SettingsSubscription.class);

        cal.addClassFab.performClick();
        clickPopupItem(1);
        started(cal, SettingsHolidays.class);
    }

    @Test
    public void payingUserMayAddAThirdClass() throws Exception {
        // Premium is active, so the two-class limit does not apply.
        Purchases.setEntitlementActiveForTest("Premium", true);
        addClass("a", "Math", 1, "false,true,false,false,false,false,false", 540, 590);
        addClass("b", "Art", 2, "false,true,false,false,false,false,false", 480, 525);
        ClassCalendar cal = start();

        cal.addClassFab.performClick();
        clickPopupItem(0);
        // The name dialog opens instead of the limit message.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class));
    }

    @Test
    public void tappingCellsOpensNotesOrHolidaysAndLongPressShowsTheNotes() throws Exception {
        seedWeek();
        ClassCalendar cal = start();

        // Tapping Math's cell on Monday opens note entry for that day and for class 0.
        cal.classCells[1][1].performClick();
        Intent entry = started(cal, DataEntry.class);
        assertEquals(MONDAY, entry.getIntExtra("loadDayInt", 0));
        assertEquals(0, entry.getIntExtra("classInt", -1));

        // On a holiday, the detail text leads to the holiday settings instead.
        cal.cellDetailTexts[0][3].performClick();
        started(cal, SettingsHolidays.class);

        // A long press shows the note with the standard title as its label, then the standard, the
        // notes label after a blank line, the notes and the homework.
        cal.cellDetailTexts[1][1].performLongClick();
        List<String> notes = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(notes.toString(), notes.containsAll(List.of("Objective", "RL.1", "\n" + cal.getString(R.string.button_label_lesson_notes), "Fractions", "Page 3")));
    }

    @Test
    public void expiredTrialAsksToSubscribeInsteadOfOpeningNotes() throws Exception {
        seedWeek();
        // An expiry the app is expected to treat as already past.
        put(USER + "settings/expireDate", 946713600L);
        ClassCalendar cal = start();

        // An expired trial leaves count below zero.
        assertTrue(GlobalVar.count < 0);
        // The edit icon is hidden but still takes its space in the layout.
        assertEquals(View.INVISIBLE, cal.editIcons[1][1].getVisibility());
        Menu menu = ((Toolbar) cal.findViewById(R.id.toolbar_mainMenu)).getMenu();
        assertEquals(cal.getString(R.string.cal_label_daily_notes_expired), menu.findItem(R.id.action_days_left).getTitle().toString());
        cal.classCells[1][1].performClick();
        // No screen opens; a dialog asks the user to subscribe instead.
        assertNull(shadowOf(cal).getNextStartedActivity());
        assertEquals(cal.getString(R.string.premium_add_msg_free_notes_expired), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void cellMenuOpensTheClassAndCopiesPastesAndClearsNotes() throws Exception {
        seedWeek();
        ClassCalendar cal = start();

        // Edit-menu item 0 opens ClassInfo with classId, and item 1 opens IndividualClassView with
        // classID; the extra names differ in case.
        cal.editIcons[1][1].performClick();
        clickPopupItem(0);
        assertEquals(0, started(cal, ClassInfo.class).getIntExtra("classId", -1));
        cal.editIcons[1][1].performClick();
        clickPopupItem(1);
        assertEquals(0, started(cal, IndividualClassView.class).getIntExtra("classID", -1));

        // Item 4 copies Math's Monday note, and item 5 on Art's cell, slot 0, pastes it.
        cal.editIcons[1][1].performClick();
        clickPopupItem(4);
        cal.editIcons[0][1].performClick();
        clickPopupItem(5);
        // Art had no notes, so the first entry under data/b is the pasted one.
        Map<?, ?> pasted = (Map<?, ?>) ((Map<?, ?>) read(USER + "data/b")).values().iterator().next();
        // Stored numbers come back as Long, hence the cast.
        assertEquals((long) MONDAY, pasted.get("dayInt"));
        assertEquals("RL.1", pasted.get("s"));
        assertEquals("Fractions", pasted.get("n"));
        assertEquals("Page 3", pasted.get("hw"));
        assertEquals("RL.1\nFractions\nPage 3", cal.cellDetailTexts[0][1].getText().toString());

        cal.editIcons[1][1].performClick();
        // Item 6 clears the note.
        clickPopupItem(6);
        // Clearing keeps the entry with its dayInt and drops every text field.
        assertEquals(Map.of("dayInt", (long) MONDAY), read(USER + "data/a/e1"));
        assertEquals("", cal.cellDetailTexts[1][1].getText().toString());
    }

    @Test
    public void tappingADayHeaderOpensThatDay() throws Exception {
        ClassCalendar cal = start();

        cal.dayHeaderCells[3].performClick();
        Intent day = started(cal, IndividualDayView.class);
        // Header cell 3 is Wednesday, so dayID is MONDAY + 2.
        assertEquals(MONDAY + 2, day.getIntExtra("dayID", 0));
        assertEquals(3, day.getIntExtra("dayOfWeek", 0));
        // timeInMs carries weekDates[0] rather than a time of the tapped day.
        assertEquals(cal.weekDates[0].getTimeInMillis(), day.getLongExtra("timeInMs", 0));
    }

    @Test
    public void toolbarMenuEntriesOpenTheirScreens() throws Exception {
        seedWeek();
        ClassCalendar cal = start();
        Menu menu = ((Toolbar) cal.findViewById(R.id.toolbar_mainMenu)).getMenu();
        // The days-left entry shows the trial count, and the rate entry is hidden for a trial
        // user.
        assertEquals("10 days", menu.findItem(R.id.action_days_left).getTitle().toString());
        assertFalse(menu.findItem(R.id.action_rate).isVisible());

        shadowOf(cal).clickMenuItem(R.id.action_days_left);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The days-left dialog's positive button opens the subscription screen, which must also
        // receive the calendar's fontSize.
        assertEquals(cal.fontSize, started(cal, SettingsSubscription.class).getIntExtra("fontSize", 0));
        shadowOf(cal).clickMenuItem(R.id.action_settings);
        started(cal, SettingsMain.class);
        shadowOf(cal).clickMenuItem(R.id.action_other_apps);
        started(cal, OtherApps.class);
        shadowOf(cal).clickMenuItem(R.id.action_whats_new);
        // WhatsNew is checked without started() because it takes no scale extra.
        assertEquals(WhatsNew.class.getName(), shadowOf(cal).getNextStartedActivity().getComponent().getClassName());
        shadowOf(cal).clickMenuItem(R.id.action_youtube);
        // The video and forms entries hand off to ACTION_VIEW intents outside the app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(cal).getNextStartedActivity().getAction());
        shadowOf(cal).clickMenuItem(R.id.action_drop_down_forms);
        assertEquals(Intent.ACTION_VIEW, shadowOf(cal).getNextStartedActivity().getAction());
        shadowOf(cal).clickMenuItem(R.id.action_tutorial);
        assertTrue(cal.tutorialShowing);
    }

    @Test
    public void shareOpensTheWeeklyPdfWithTheFreeWatermark() throws Exception {
        seedWeek();
        ClassCalendar cal = start();

        // Share writes the weekly summary PDF and asks a viewer to open it.
        shadowOf(cal).clickMenuItem(R.id.action_share);
        AppStart.idle();
        Intent view = shadowOf(cal).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The file is offered through the package's .provider authority, with read permission
        // granted.
        assertEquals(cal.getPackageName() + ".provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is read back from PDF under the app's external files directory, and the text of
        // its first page is checked.
        PdfReader reader = new PdfReader(cal.getExternalFilesDir(null) + "/PDF/Weekly_Summary.pdf");
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // Without the entitlement, the page carries the free-version text.
        assertTrue(text, text.contains(cal.getString(R.string.cal_label_free_version)));
        assertTrue(text, text.contains("Math") && text.contains("Fractions") && text.contains("Spring day"));

        // In one-week mode a week whose stored type is 2 still lists the week 1 classes, as the grid does.
        cal.findViewById(R.id.bottomNavBar).findViewById(R.id.action_next_week).performClick();
        AppStart.idle();
        assertEquals(1, GlobalVar.weekTypes[cal.currentWeekIndex]);
        shadowOf(cal).clickMenuItem(R.id.action_share);
        AppStart.idle();
        text = new PdfTextExtractor(new PdfReader(cal.getExternalFilesDir(null) + "/PDF/Weekly_Summary.pdf")).getTextFromPage(1);
        assertTrue(text, text.contains("Math") && text.contains("Art"));
    }

    @Test
    public void eachClassHasItsOwnOpenAndInfoEntries() throws Exception {
        // Twenty classes with no days and no times; each one fills one of the toolbar's per-class
        // entries.
        for (int i = 0; i < 20; i++)
            addClass("k" + (100 + i), "C" + i, i, "false,false,false,false,false,false,false", -1, -1);
        ClassCalendar cal = start();
        Menu menu = ((Toolbar) cal.findViewById(R.id.toolbar_mainMenu)).getMenu();

        for (int i = 0; i < 20; i++) {
            for (String kind : new String[]{"open", "info"}) {
                // The ids are looked up by name, action_open_class_i and action_info_class_i.
                int id = cal.getResources().getIdentifier("action_" + kind + "_class_" + i, "id", cal.getPackageName());
                assertTrue(kind + i, menu.findItem(id).isVisible());
                assertEquals("C" + i, menu.findItem(id).getTitle().toString());
                shadowOf(cal).clickMenuItem(id);
                Intent intent = shadowOf(cal).getNextStartedActivity();
                // The open entry sends the index as classID, and the info entry sends it as
                // classId.
                assertEquals(kind + i, i, kind.equals("open") ? intent.getIntExtra("classID", -1) : intent.getIntExtra("classId", -1));
            }
        }
    }

    /**
     * A large-screen configuration, yet the grid still shows five days.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void firstRunOnATabletShowsTheTutorialAndAnUpgradeOpensWhatsNew() throws Exception {
        // No firstRunInt at all counts as the first run, which shows the tutorial and then stores
        // 2.
        prefs().edit().clear().commit();
        ClassCalendar cal = start();
        assertTrue(cal.tutorialShowing);
        assertEquals(5, cal.dayHeaderLayout.getChildCount());
        assertEquals(2, prefs().getInt("firstRunInt", 0));

        TestState.reset();
        // A firstRunInt of 1 marks an upgrade: WhatsNew opens, and the old lessonTemplateText is
        // copied into lTemplateData0.
        prefs().edit().putInt("firstRunInt", 1).putString("lessonTemplateText", "Warm-up").commit();
        cal = start();
        assertEquals(WhatsNew.class.getName(), shadowOf(cal).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Warm-up", prefs().getString("lTemplateData0", ""));
        assertEquals(2, prefs().getInt("firstRunInt", 0));
    }

    @Test
    public void payingUserIsAskedForAReviewAfterSixtyDays() throws Exception {
        Purchases.setEntitlementActiveForTest("Premium", true);
        // The last prompt was 61 days ago, past the sixty-day gap.
        prefs().edit().putLong("lastReviewPromptMS", System.currentTimeMillis() - 61L * 86400000).commit();
        ClassCalendar calendar = start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.a_message_rating_request_body), message(dialog));
        // Drops the intents queued during start so that the next one is the one the dialog starts.
        shadowOf(calendar).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Accepting records the prompt time as now, within a second.
        assertTrue(prefs().getLong("lastReviewPromptMS", 0) >= System.currentTimeMillis() - 1000);
        assertEquals("market://details?id=com.apps.ips.classplanner3", shadowOf(calendar).getNextStartedActivity().getDataString());
    }
}
