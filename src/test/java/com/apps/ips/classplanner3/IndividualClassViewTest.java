/*
 * Runs IndividualClassView, the month grid of one class, against the Firebase fakes with GlobalVar
 * filled as the calendar's loader would leave it. setUp builds three classes, one holiday, a trial
 * and four stored notes, and open() starts the view for a class index. Helpers find grid cells by
 * their zero-based day tag, drive each day's popup menu and read notes back through notesOf. The
 * tests cover drawing, month and class switching, and editing through DataEntry. They also cover
 * the trial prompt, moving notes by drag, shift and copy-paste, and the PDF reports, whose files
 * are read back with PdfTextExtractor.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.dialog;
import static com.apps.ips.classplanner3.TestState.findAll;
import static com.apps.ips.classplanner3.TestState.put;
import static com.apps.ips.classplanner3.TestState.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import app.schedule.LabelCount;
import app.schedule.ScheduleSettings;
import schedule.ScheduleEntry;

/**
 * The class month view, opened as ClassCalendar.openClassView opens it, after the calendar's
 * loader has filled GlobalVar. March 2024: Mon 4 = day 1159 (today), Wed 6 = 1161, Fri 8 = 1163
 * (holiday), Mon 11 = 1166, Wed 13 = 1168; Mon 1 Apr = 1187.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IndividualClassViewTest {
    /**
     * Root of the per-class note nodes; each child under DATA + key holds a dayInt and optional s,
     * n and hw fields.
     */
    private static final String DATA = "users/localUser/data/";
    /**
     * Math's class node, where the semester report dates are saved.
     */
    private static final String CLASS = "users/localUser/classInfo/k1/";

    /**
     * Kept so a test can stop the view while DataEntry runs and resume it afterward to see the
     * grid reload.
     */
    private ActivityController<IndividualClassView> controller;
    private IndividualClassView activity;

    @Before
    public void setUp() {
        TestState.reset();
        FirebaseAuth.getInstance().signInAnonymously();
        // GlobalVar as ClassCalendar's loader leaves it for this account: default settings, three
        // classes (Math Mon/Wed/Fri, Art Tue/Thu, Club no days), one holiday, 29 trial days.
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        GlobalVar.sharedConfig.standardTitle = "Standard";
        GlobalVar.sharedConfig.lessonNotesTitle = "Lesson Notes";
        GlobalVar.sharedConfig.homeworkTitle = "Homework";
        ScheduleEntry math = new ScheduleEntry("Math", "k1");
        // meetsWeek1 counts from Sunday at 0, so indices 1, 3 and 5 are Monday, Wednesday and
        // Friday.
        math.meetsWeek1[1] = math.meetsWeek1[3] = math.meetsWeek1[5] = true;
        math.colorHex = "3F51B5";
        ScheduleEntry art = new ScheduleEntry("Art", "k2");
        art.meetsWeek1[2] = art.meetsWeek1[4] = true;
        ScheduleEntry club = new ScheduleEntry("Club", "k3");
        for (ScheduleEntry entry : new ScheduleEntry[]{math, art, club}) {
            // index must match the position in names, since the view is opened by index through
            // classID.
            entry.index = GlobalVar.names.size();
            GlobalVar.names.add(entry);
        }
        // isHoliday and holidayNames are static arrays over every day number, so holidays set by
        // earlier tests are cleared first.
        for (int i = 0; i < GlobalVar.dayCount; i++) {
            GlobalVar.isHoliday[i] = false;
            GlobalVar.holidayNames[i] = "";
        }
        // The holiday goes both into the database and into GlobalVar, matching what the loader
        // leaves.
        put("users/localUser/holidays/1163", "PD Day");
        GlobalVar.isHoliday[1163] = true;
        GlobalVar.holidayNames[1163] = "PD Day";
        GlobalVar.labels.add(new LabelCount("PD Day", 1163));
        // Expiry 29.5 days ahead works out to count = (int) 29.5 = 29, so the trial is live.
        trial(System.currentTimeMillis() / 1000.0 + 29.5 * 86400);

        // e1 is today's full note, e2 holds only Wednesday's lesson, e3 falls on 1 April for the
        // month switch, and e4 is Art's note on Tuesday 2 April, day 1188.
        note("k1", "e1", 1159, "RL.3.1", "Fractions", "Page 12");
        note("k1", "e2", 1161, null, "Decimals", null);
        note("k1", "e3", 1187, null, "April quiz", null);
        note("k2", "e4", 1188, null, "Clay", null);
    }

    /** settings/expireDate (seconds) and GlobalVar.count as the calendar's settings loader sets them. */
    private static void trial(double expireDate) {
        put("users/localUser/settings/expireDate", expireDate);
        // count is whole days left: milliseconds to expiry divided by 86,400,000, truncated toward
        // zero by the cast, so it only turns negative once more than a day has passed.
        GlobalVar.count = (int) ((1000.0 * expireDate - System.currentTimeMillis()) / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Null fields are not written, so an entry holds only the notes given, as DataEntry leaves it
     * after a field is emptied.
     */
    private static void note(String classKey, String key, int day, String s, String n, String hw) {
        put(DATA + classKey + "/" + key + "/dayInt", day);
        if (s != null) put(DATA + classKey + "/" + key + "/s", s);
        if (n != null) put(DATA + classKey + "/" + key + "/n", n);
        if (hw != null) put(DATA + classKey + "/" + key + "/hw", hw);
    }

    /** Opens the view with the extras ClassCalendar.openClassView gives it. */
    private void open(int classIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualClassView.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("classID", classIndex);
        intent.putExtra("deviceType", "phone");
        // setup runs create through resume, and the idle after it lets the view's database reads
        // fill the grid.
        controller = Robolectric.buildActivity(IndividualClassView.class, intent).setup();
        activity = controller.get();
        AppStart.idle();
    }

    /** The stored notes of that day, "s|n|hw" without the missing ones. */
    private static String notesOf(String classKey, int day) {
        final List<String> found = new ArrayList<>();
        // This is a single read of the class node; found is filled inside the callback, so it is
        // complete only after the idle below.
        FirebaseDatabase.getInstance().getReference(DATA + classKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot entry : snapshot.getChildren()) {
                    // Parsing the string form matches dayInt whatever number type the database
                    // hands back.
                    if (Integer.parseInt(entry.child("dayInt").getValue().toString()) == day) {
                        // Fields are collected in s, n, hw order and missing ones skipped, so a
                        // lesson-only entry gives Decimals and no entry gives an empty string.
                        for (String field : new String[]{"s", "n", "hw"}) {
                            if (entry.hasChild(field)) found.add(entry.child(field).getValue().toString());
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppStart.idle();
        return String.join("|", found);
    }

    /** The grid cell of that day of the viewed month, or null when the grid has none. */
    private LinearLayout cell(int dayOfMonth) {
        // Cells are tagged with the zero-based day of the month: cell(13) finds tag 12, and
        // undrawn days such as weekends give null.
        return activity.calendarGrid.findViewWithTag(dayOfMonth - 1);
    }

    private static String text(View view) {
        String all = "";
        // Every text is followed by a space, so callers test with contains rather than equality.
        for (String text : texts(view)) all += text + " ";
        return all;
    }

    private View menuButton(int dayOfMonth) {
        // A cell's first child is its header row, where index 0 is the day number and index 2 the
        // ⋮ button.
        return ((ViewGroup) cell(dayOfMonth).getChildAt(0)).getChildAt(2);
    }

    /** Taps the ⋮ of that day and picks an item of its menu. */
    private void dayMenu(int dayOfMonth, int itemId) {
        menuButton(dayOfMonth).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Asserting the item first gives a clear failure when a day's menu lacks it, instead of
        // passing null to the listener.
        assertNotNull(popup.getMenu().findItem(itemId));
        // The listener is called directly rather than through the popup's own UI.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppStart.idle();
    }

    /** The text of the PDF named, after checking that the viewer was started on it through the FileProvider. */
    private String openedPdf(String name) throws Exception {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF must go out through the app's FileProvider authority with read permission
        // granted.
        assertEquals("com.apps.ips.classplanner3.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/PDF/" + name));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return pdfText(name);
    }

    private String pdfText(String name) throws Exception {
        PdfReader reader = new PdfReader(new File(activity.getExternalFilesDir(null), "PDF/" + name).getPath());
        String text = "";
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // Each page ends with a form feed so callers can split the text into pages; split
            // drops the trailing empty piece, so three pages give three parts.
            text += new PdfTextExtractor(reader).getTextFromPage(page) + "\f";
        }
        return text;
    }

    @Test
    public void monthGridShowsVisibleWeekdaysClassDaysHolidaysNotesAndToday() {
        open(0);
        assertEquals("Math", activity.classNameView.getText().toString());
        // Mon-Fri only: no cells for Saturday 2 and Sunday 3 March.
        assertNull(cell(2));
        assertNull(cell(3));
        // Today, Monday 4, is circled and shows its notes.
        TextView today = (TextView) ((ViewGroup) cell(4).getChildAt(0)).getChildAt(0);
        // A RoundedBitmapDrawable background is how the view circles today's number.
        assertTrue(today.getBackground() instanceof RoundedBitmapDrawable);
        assertTrue(text(cell(4)).contains("RL.3.1"));
        assertTrue(text(cell(4)).contains("Fractions"));
        // The holiday shows its name and no menu; Tuesday is no class day: no tap, no menu.
        assertTrue(text(cell(8)).contains("PD Day"));
        assertEquals(View.GONE, menuButton(8).getVisibility());
        // A day the class does not meet gets no click listener at all, not merely a disabled one.
        assertFalse(cell(5).hasOnClickListeners());
        assertEquals(View.GONE, menuButton(5).getVisibility());
        assertTrue(cell(13).hasOnClickListeners());
        assertEquals(View.VISIBLE, menuButton(13).getVisibility());
    }

    @Test
    public void monthRowAndClassNameSwitchTheGrid() {
        open(0);
        // The month button at index 15 moves the grid to April, as the menu title and the 1 April
        // note confirm.
        activity.monthButtons[15].performClick();
        AppStart.idle();
        assertTrue(text(cell(1)).contains("April quiz"));
        assertEquals("April PDF", activity.toolbar.getMenu().findItem(R.id.action_month_pdf).getTitle().toString());

        activity.classNameView.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of the class menu is Art, index 1 in names.
        assertEquals("Art", popup.getMenu().findItem(1).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        AppStart.idle();
        assertEquals("Art", activity.classNameView.getText().toString());
        // Art's grid stays on April and shows Clay on Tuesday 2 April, day 1188, while Math's 1
        // April note is gone.
        assertTrue(text(cell(2)).contains("Clay"));
        assertFalse(text(cell(1)).contains("April quiz"));
        // A later change to Math's notes leaves Art's grid alone.
        note("k1", "e5", 1189, null, "Math only", null);
        // Day 1189 is Wednesday 3 April; this write after the switch must not redraw Art's grid
        // with Math's notes.
        AppStart.idle();
        assertFalse(text(cell(1)).contains("April quiz"));
        assertFalse(text(cell(3)).contains("Math only"));
    }

    @Test
    public void tappingADayOpensDataEntryWhoseSavedNotesShowOnTheGrid() {
        open(0);
        cell(13).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataEntry.class.getName(), edit.getComponent().getClassName());
        // Cell 13 is Wednesday 13 March, day 1168, and classInt carries the class index that was
        // passed as classID.
        assertEquals(1168, edit.getIntExtra("loadDayInt", 0));
        assertEquals(0, edit.getIntExtra("classInt", -1));

        // Stopping the grid before DataEntry and restarting it after mirrors the device lifecycle,
        // so the new note has to come from the view's own reload on restart.
        controller.pause().stop();
        ActivityController<DataEntry> entry = Robolectric.buildActivity(DataEntry.class, edit).setup();
        AppStart.idle();
        entry.get().lessonEdit.setText("Quiz\nchapter 3");
        entry.get().getOnBackPressedDispatcher().onBackPressed();
        AppStart.idle();
        entry.pause().stop().destroy();
        controller.restart().start().resume();
        AppStart.idle();
        assertTrue(text(cell(13)).contains("Quiz\nchapter 3"));
    }

    @Test
    public void expiredTrialShowsTheSubscriptionPromptInsteadOfNotes() {
        trial(946713600.0);
        open(0);
        // With the trial over, even today's cell hides its menu.
        assertEquals(View.GONE, menuButton(4).getVisibility());
        cell(13).performClick();
        // Tapping a class day starts nothing and shows a dialog instead, whose positive button
        // leads to the subscription screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(SettingsSubscription.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notesDraggedOntoAnEmptyClassDayMoveThere() {
        open(0);
        LinearLayout source = cell(4);
        source.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The target gets only the STARTED and DROP events, with the source cell as the drag's
        // local state.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            cell(13).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(source).build());
        }
        AppStart.idle();
        // All three notes arrive on 13 March, day 1168, and today keeps none.
        assertEquals("RL.3.1|Fractions|Page 12", notesOf("k1", 1168));
        assertEquals("", notesOf("k1", 1159));
        assertTrue(text(cell(13)).contains("RL.3.1"));
    }

    @Test
    public void shiftMovesNotesOneClassDayLaterPastTheHoliday() {
        open(0);
        // Item 1 of the day menu shifts notes; each later note is pushed one class day on in turn.
        dayMenu(4, 1);
        assertEquals("", notesOf("k1", 1159));
        assertEquals("RL.3.1|Fractions|Page 12", notesOf("k1", 1161));
        // Friday 8 is a holiday: Wednesday's notes go on to Monday 11.
        assertEquals("Decimals", notesOf("k1", 1166));
        assertTrue(text(cell(11)).contains("Decimals"));
    }

    @Test
    public void shiftForAClassWithoutClassDaysEndsWithoutError() {
        // Club meets no day, so the shift has no class day to move to, and the test only needs the
        // view to stay open.
        note("k3", "e6", 1159, null, "Meeting", null);
        open(2);
        dayMenu(4, 1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void copiedNotesArePastedOnAnotherDayAndClearedFromTheFirst() {
        open(0);
        // Items 3, 4 and 5 copy from 4 March, paste on 13 March and clear 4 March; after the three
        // steps the notes are on day 1168 and gone from 1159.
        dayMenu(4, 3);
        dayMenu(13, 4);
        dayMenu(4, 5);
        assertEquals("RL.3.1|Fractions|Page 12", notesOf("k1", 1168));
        assertEquals("", notesOf("k1", 1159));
        assertTrue(text(cell(13)).contains("Page 12"));
        assertFalse(text(cell(4)).contains("RL.3.1"));
    }

    @Test
    public void tutorialOpensTheVideo() {
        open(0);
        shadowOf(activity).clickMenuItem(R.id.action_month_tutorial);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // Only the host is checked, not the path of the video.
        assertEquals("www.youtube.com", video.getData().getHost());
    }

    @Test
    public void weekAndMonthPdfsHoldTheChosenSectionsAndOpen() throws Exception {
        open(0);
        // Three passes, one per report menu item, each with its expected file name and one day
        // that must appear.
        int[] items = {R.id.action_this_week_pdf, R.id.action_next_week_pdf, R.id.action_month_pdf};
        // Week reports run Sunday to Saturday: this week is 3 to 9 March and next week 10 to 16
        // March.
        String[] names = {"Math (3 Mar - 9 Mar) Report.pdf", "Math (10 Mar - 16 Mar) Report.pdf", "Math (Mar-2024) Report.pdf"};
        String[] days = {"Mon, 4 Mar", "Mon, 11 Mar", "Fri, 29 Mar"};
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            List<CheckBox> boxes = findAll(dialog().getWindow().getDecorView(), CheckBox.class);
            // Standard, lesson notes, homework, page per day: leave out the homework.
            boxes.get(2).setChecked(false);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.idle();
            String text = openedPdf(names[i]);
            assertTrue(text, text.contains(days[i]));
            // Math does not meet on Tuesdays, and Page 12 exists only in the homework section left
            // out.
            assertFalse(text, text.contains("Tue,"));
            assertFalse(text, text.contains("Page 12"));
        }
        // The section choices are saved in the UserDB preferences, so homework stays off for later
        // reports.
        assertFalse(activity.getSharedPreferences("UserDB", 0).getBoolean("reportIncludeHomework", true));
        String month = pdfText("Math (Mar-2024) Report.pdf");
        // The month report carries today's standard, Wednesday's lesson and the holiday's name.
        assertTrue(month, month.contains("RL.3.1") && month.contains("Decimals") && month.contains("PD Day"));
    }

    @Test
    public void semesterReportDatesArePickedCheckedSavedAndPrinted() throws Exception {
        open(0);
        // A class without semester dates: both show 1 Jan 1970, and Create is refused.
        shadowOf(activity).clickMenuItem(R.id.action_semester_report);
        AlertDialog report = dialog();
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The refusal shows as a new dialog over the report dialog, and no viewer starts.
        assertTrue(dialog() != report && dialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.action_semester_report);
        report = dialog();
        activity.startDateView.performClick();
        // The date picker hands back UTC midnight in milliseconds, so the dates are built at UTC
        // here.
        TestState.pickDates(activity, LocalDate.of(2024, 3, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        activity.endDateView.performClick();
        TestState.pickDates(activity, LocalDate.of(2024, 3, 15).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        assertEquals("15 Mar 2024", activity.endDateView.getText().toString());
        // Day 1170 is Friday 15 March, the last day of the range; this note is added after the
        // dialog opened and must still be printed.
        note("k1", "e6", 1170, null, "Unit test\nreview", null);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        String text = openedPdf("Math (1 Mar - 15 Mar) Report.pdf");
        assertTrue(text, text.contains("Fri, 1 Mar") && text.contains("Mon, 4 Mar") && text.contains("Fri, 15 Mar"));
        // Checking for Unit test followed by a line break shows that multi-line notes keep their
        // breaks.
        assertTrue(text, text.contains("Page 12") && text.contains("Decimals") && text.contains("PD Day") && text.contains("Unit test\n"));
        // Monday 18 March lies past the end date and must be cut off.
        assertFalse(text, text.contains("Tue,") || text.contains("Mon, 18 Mar"));
        // Kept in seconds where the calendar's class loader reads them.
        assertEquals(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), TestState.read(CLASS + "semesterStart"));
        assertEquals(LocalDate.of(2024, 3, 15).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), TestState.read(CLASS + "semesterEnd"));
    }

    @Test
    public void pagePerDayPrintsEachClassDayOnItsOwnPageUnderTheHeader() throws Exception {
        // The header text is saved as a preference before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0).edit().putString("pdfHeaderText", "Room 12").commit();
        open(0);
        shadowOf(activity).clickMenuItem(R.id.action_this_week_pdf);
        // Check box 3 turns on page per day, and the other sections keep their defaults.
        findAll(dialog().getWindow().getDecorView(), CheckBox.class).get(3).setChecked(true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        String[] pages = openedPdf("Math (3 Mar - 9 Mar) Report.pdf").split("\f");
        String[] days = {"Mon, 4 Mar", "Wed, 6 Mar", "Fri, 8 Mar"};
        // Friday 8 March is a holiday yet still gets its own page, so three class days give three
        // pages.
        assertEquals(days.length, pages.length);
        for (int i = 0; i < days.length; i++) {
            // Splitting with limit -1 keeps empty ends, so a length of 2 means Room 12 appears
            // exactly once on each page.
            assertTrue(pages[i], pages[i].split("Room 12", -1).length == 2 && pages[i].contains(days[i]));
        }
    }
}
