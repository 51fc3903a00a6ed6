/*
 * Tests the single-day screen under Robolectric by going through the real calendar. Each test
 * seeds classes and notes with TestState, starts the signed-in calendar, clicks a weekday header
 * and builds IndividualDayView from the intent the calendar fired. Assertions read results back
 * from the card views, the stored data, started intents, saved preferences, the exported PDF and a
 * local ClassroomServer. setUp clears shared state and sets the titles every card label uses, and
 * tearDown stops the server that only the Classroom tests start.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.USER;
import static com.apps.ips.classplanner3.TestState.addClass;
import static com.apps.ips.classplanner3.TestState.dialog;
import static com.apps.ips.classplanner3.TestState.findAll;
import static com.apps.ips.classplanner3.TestState.message;
import static com.apps.ips.classplanner3.TestState.put;
import static com.apps.ips.classplanner3.TestState.read;
import static com.apps.ips.classplanner3.TestState.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.classroom.model.CourseWork;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import classroomserver.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class IndividualDayViewTest {
    /**
     * Seven comma-separated day flags with Sunday first: index 1 is Monday, matching header column
     * 1 in openDay. ALL_WEEK covers Monday to Friday only.
     */
    private static final String ALL_WEEK = "false,true,true,true,true,true,false";
    private static final String MONDAY = "false,true,false,false,false,false,false";
    private static final String TUESDAY = "false,false,true,false,false,false,false";
    private static final String NONE = "false,false,false,false,false,false,false";

    /**
     * The calendar is kept so openDay can read the intent its header click starts; day is rebuilt
     * from that intent on every openDay call.
     */
    private Activity calendar;
    private IndividualDayView day;

    @Before
    public void setUp() {
        TestState.reset();
        // The Classroom tasks' background work runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Seconds since the epoch: 10L * 86400 = 864000 seconds ahead of now, computed as a long.
        put(USER + "settings/expireDate", System.currentTimeMillis() / 1000 + 10L * 86400); // trial, 10 days left
        // These three titles are the labels the cards print above each kind of note, which is why
        // the expected card texts contain Goal, Plan and Homework.
        put(USER + "settings/standardTitle", "Goal");
        put(USER + "settings/lessonNotesTitle", "Plan");
        put(USER + "settings/homeworkTitle", "Homework");
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started the server.
        ClassroomServer.stop();
    }

    /** Notes of a class for a day, as DataEntry stores them. */
    private static void addNotes(String key, int dayInt, String s, String n, String hw) {
        // dayInt is written even when every note is null, so the entry always exists; the clear
        // test expects this lone key to be what remains.
        put(USER + "data/" + key + "/e" + dayInt + "/dayInt", dayInt);
        // Each note is stored only when non-null, so an absent note leaves no key at all rather
        // than an empty one.
        if (s != null) put(USER + "data/" + key + "/e" + dayInt + "/s", s);
        if (n != null) put(USER + "data/" + key + "/e" + dayInt + "/n", n);
        if (hw != null) put(USER + "data/" + key + "/e" + dayInt + "/hw", hw);
    }

    /** Starts the app, taps the calendar's header of the given column (0 = Sunday) and opens the day it starts. */
    private void openDay(int column) throws Exception {
        calendar = AppStart.startSignedIn().get();
        ((ClassCalendar) calendar).dayHeaderCells[column].performClick();
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        // The intent must target IndividualDayView and is then passed on unchanged, so the day
        // screen receives exactly the extras the calendar set.
        assertEquals(IndividualDayView.class.getName(), intent.getComponent().getClassName());
        day = Robolectric.buildActivity(IndividualDayView.class, intent).setup().get();
        // setup() runs create, start and resume; idling afterwards lets queued main-looper work
        // finish before any assertion reads the views.
        AppStart.idle();
    }

    /** The texts of each card, in screen order. */
    private List<List<String>> cards() {
        List<List<String>> cards = new ArrayList<>();
        // The container alternates cards with another child, so only even indexes are cards; for
        // example, children 0, 2 and 4 give three cards. The tap test's getChildAt(2) is the
        // second card for the same reason.
        for (int i = 0; i < day.dayContainer.getChildCount(); i += 2) {
            List<String> card = texts(day.dayContainer.getChildAt(i));
            // Whitespace-only texts are dropped so that empty labels do not show up in the
            // expected lists.
            card.removeIf(text -> text.trim().isEmpty());
            cards.add(card);
        }
        return cards;
    }

    /** Opens card position's ⋮ menu and picks the item with the given id. */
    private void cardMenu(int position, int itemId) {
        // menuButtons is indexed by card position, in the same order as cards().
        day.menuButtons[position].performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item looked up by id. The ids the tests use are
        // 0 copy, 1 paste, 2 announcement, 3 assignment, 4 question and 5 clear.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppStart.idle();
    }

    private static void pick(int which) {
        // Picks a row of the latest dialog by position, then idles so that the follow-up (the next
        // dialog or the Classroom post) has run before the caller asserts.
        dialog().getListView().performItemClick(null, which, 0);
        AppStart.idle();
    }

    @Test
    public void cardsShowTheDaysClassesInStartOrderWithTheirLabelledNotes() throws Exception {
        // Times are minutes after midnight: 600 to 660 shows as "10:00 - 11:00 AM".
        addClass("kMath", "Math", 1, ALL_WEEK, 600, 660);
        addClass("kArt", "Art", 2, MONDAY, 480, 540);
        addClass("kMusic", "Music", 3, TUESDAY, 720, 780);    // not on Monday, but has notes
        addClass("kGym", "Gym", 4, TUESDAY, 500, 560);        // not on Monday, no notes
        addClass("kChem", "Chem", 5, MONDAY, 500, 560);       // its date range ended in February
        // Epoch seconds. kChem's range ends before the opened day, so it is left out even though
        // it meets on Monday.
        put(USER + "classInfo/kChem/classStart", 1704067200); // 1 Jan 2024
        put(USER + "classInfo/kChem/classEnd", 1706659200);   // 31 Jan 2024
        addNotes("kMath", 1159, null, "Fractions", null);
        addNotes("kArt", 1159, "VA.1", null, "Sketch");
        addNotes("kMusic", 1159, null, "Scales", null);
        // Notes on the next dayInt must not appear, which shows that cards match the exact day.
        addNotes("kMath", 1160, null, "Tomorrow", null);

        openDay(1);

        assertEquals("Mon, 4 Mar", day.dateView.getText().toString());
        List<List<String>> cards = cards();
        // Three cards: Chem is dropped by its date range and Gym by having neither a Monday
        // meeting nor notes. The order follows the start minutes 480, 600 and 720, not the class
        // numbers 2, 1 and 3.
        assertEquals(3, cards.size());
        assertEquals(List.of("Art", "8:00 - 9:00 AM", "Goal", "VA.1", "Homework", "Sketch"), cards.get(0));
        // A label is printed only for a note that exists, so Math shows Plan but no Goal or
        // Homework.
        assertEquals(List.of("Math", "10:00 - 11:00 AM", "Plan", "Fractions"), cards.get(1));
        assertEquals(List.of("Music", "12:00 - 1:00 PM", "Plan", "Scales"), cards.get(2));
    }

    @Test
    public void nextAndPreviousSkipHiddenDaysAndFollowTheWeekType() throws Exception {
        put(USER + "settings/twoWeekSchedule", true);      // 4-8 Mar is week A, 11-15 Mar week B
        // Band meets on no day in week A and only on Monday in week B.
        addClass("kBand", "Band", 1, NONE, 600, 660);
        put(USER + "classInfo/kBand/daysMeetWeek2", MONDAY);
        put(USER + "classInfo/kBand/sameTimeWeek2", true);
        // There are eight entries where the day flags have seven. With sameTimeWeek2 set, the
        // expected "9:00 - 10:00 AM" shows that the final 540/600 pair applies, not the week A
        // times of 600/660.
        put(USER + "classInfo/kBand/startTimeWeek2", "-1,-1,-1,-1,-1,-1,-1,540");
        put(USER + "classInfo/kBand/endTimeWeek2", "-1,-1,-1,-1,-1,-1,-1,600");

        openDay(5);
        assertEquals("Fri, 8 Mar", day.dateView.getText().toString());
        assertEquals(0, cards().size());

        BottomNavigationView nav = day.findViewById(R.id.bottom_nav);
        // Going next from Friday lands on Monday of week B, skipping the weekend.
        nav.setSelectedItemId(R.id.navigation_next);
        AppStart.idle();
        assertEquals("Mon, 11 Mar", day.dateView.getText().toString());
        assertEquals(List.of(List.of("Band", "9:00 - 10:00 AM")), cards());

        // Going back crosses into week A again, where Band has no meeting, so the day is empty.
        nav.setSelectedItemId(R.id.navigation_previous);
        AppStart.idle();
        assertEquals("Fri, 8 Mar", day.dateView.getText().toString());
        assertEquals(0, cards().size());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void wideScreensStepWithTheArrowsBesideTheDate() throws Exception {
        openDay(1);
        // Under the wide qualifier the bottom navigation is hidden. The date row holds the
        // previous arrow at index 0, dateView at 1 and the next arrow at 2.
        assertEquals(View.GONE, day.findViewById(R.id.bottom_nav).getVisibility());
        ViewGroup dateRow = (ViewGroup) day.dateView.getParent();

        ((MaterialButton) dateRow.getChildAt(0)).performClick();
        AppStart.idle();
        // Previous from Monday gives the prior Friday, so the arrows also skip the weekend.
        assertEquals("Fri, 1 Mar", day.dateView.getText().toString());
        ((MaterialButton) dateRow.getChildAt(2)).performClick();
        AppStart.idle();
        assertEquals("Mon, 4 Mar", day.dateView.getText().toString());
    }

    @Test
    public void tappingACardOpensItsNotesUnlessTheTrialIsOver() throws Exception {
        addClass("kMath", "Math", 1, ALL_WEEK, 600, 660);
        addClass("kArt", "Art", 2, MONDAY, 480, 540);
        openDay(1);

        ((ViewGroup) day.dayContainer.getChildAt(2)).getChildAt(1).performClick(); // Math, second card
        Intent entry = shadowOf(day).getNextStartedActivity();
        assertEquals(DataEntry.class.getName(), entry.getComponent().getClassName());
        // loadDayInt carries the day being shown, the same dayInt the notes were stored under.
        assertEquals(1159, entry.getIntExtra("loadDayInt", 0));
        assertEquals(0, entry.getIntExtra("classInt", -1));
        // "phone" is sent because this test has no wide-screen qualifier.
        assertEquals("phone", entry.getStringExtra("deviceType"));

        // The trial runs out while the day is open: the calendar's settings listener updates the count.
        put(USER + "settings/expireDate", System.currentTimeMillis() / 1000 - 3L * 86400);
        AppStart.idle();
        ((ViewGroup) day.dayContainer.getChildAt(2)).getChildAt(1).performClick();
        // Once the trial has lapsed, the same tap starts nothing and shows the feature-unlocking
        // dialog instead.
        assertNull(shadowOf(day).getNextStartedActivity());
        assertEquals(day.getString(R.string.featureUnlocking),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cardMenuCopiesPastesAndClearsNotes() throws Exception {
        addClass("kMath", "Math", 1, ALL_WEEK, 600, 660);
        addClass("kArt", "Art", 2, MONDAY, 480, 540);
        addNotes("kMath", 1159, "NS.1", "Fractions", "Page 12");
        openDay(1);

        cardMenu(1, 0);                                    // copy Math's notes
        cardMenu(0, 1);                                    // paste them on Art
        Map<?, ?> artEntries = (Map<?, ?>) read(USER + "data/kArt");
        // The key of the pasted entry is not asserted, so the test takes the first child of Art's
        // data. Numbers read back from the store come out as Long, hence 1159L.
        Map<?, ?> pasted = (Map<?, ?>) artEntries.values().iterator().next();
        assertEquals(1159L, pasted.get("dayInt"));
        assertEquals("NS.1", pasted.get("s"));
        assertEquals("Fractions", pasted.get("n"));
        assertEquals("Page 12", pasted.get("hw"));
        // After pasting, the Art card shows all three labels in the order Goal, Plan, Homework.
        assertEquals(List.of("Art", "8:00 - 9:00 AM", "Goal", "NS.1", "Plan", "Fractions", "Homework", "Page 12"), cards().get(0));

        cardMenu(1, 5);                                    // clear Math's notes
        Map<?, ?> cleared = (Map<?, ?>) read(USER + "data/kMath/e1159");
        // Clearing removes the three notes but keeps the entry with its dayInt.
        assertEquals(Map.of("dayInt", 1159L), cleared);
        assertEquals(List.of("Math", "10:00 - 11:00 AM"), cards().get(1));
    }

    @Test
    public void reportOptionsAreSavedAndTheDayPdfIsWrittenAndOpened() throws Exception {
        addClass("kMath", "Math", 1, ALL_WEEK, 600, 660);
        addNotes("kMath", 1159, "NS.1", "Fractions", "Page 12");
        openDay(1);

        shadowOf(day).clickMenuItem(R.id.action_share);
        AlertDialog options = dialog();
        List<CheckBox> boxes = findAll(options.getWindow().getDecorView(), CheckBox.class);
        // The options dialog has four checkboxes; index 2 controls homework.
        assertEquals(4, boxes.size());
        boxes.get(2).setChecked(false);                   // no homework
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        // The getBoolean defaults are the opposite of the expected values, so each assertion fails
        // if the key was never written to UserDB.
        assertFalse(day.getSharedPreferences("UserDB", Context.MODE_PRIVATE).getBoolean("reportIncludeHomework", true));
        assertTrue(day.getSharedPreferences("UserDB", Context.MODE_PRIVATE).getBoolean("reportIncludeStandard", false));
        // The file name is the date text shown on screen followed by "_Report.pdf", in the PDF
        // folder of the external files dir.
        File pdf = new File(day.getExternalFilesDir(null), "PDF/Mon, 4 Mar_Report.pdf");
        String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
        assertTrue(text, text.contains("Math"));
        assertTrue(text, text.contains("Fractions"));
        assertFalse(text, text.contains("Page 12"));
        // The trial account puts the restricted-use text into the PDF.
        assertTrue(text, text.contains(day.getString(R.string.restrictedUse)));   // trial: watermark

        Intent view = shadowOf(day).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The PDF is opened through a content URI from the package's ".provider" authority, not a
        // file URI.
        assertEquals(day.getPackageName() + ".provider", view.getData().getAuthority());
    }

    // Google Classroom (issue 9): the account chosen in settings, courses on the replacement server.

    private void openDayWithClassroom() throws Exception {
        // As SettingsGoogleClassroom saves the chosen account.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putString("classRoomAccountName", "teacher@example.com").commit();
        addClass("kMath", "Math", 1, ALL_WEEK, 600, 660);
        // The lesson note uses "*!" and "#!" markers. The posts expected below show "*!" turning
        // into ", " and each "#!" into a line break.
        addNotes("kMath", 1159, "NS.1", "Lab*! goggles#!Bring a notebook#!Read p. 4", "Page 12");
        openDay(1);
    }

    @Test
    public void cardMenuPostsTheChosenNoteAsEachKindToTheChosenCourse() throws Exception {
        ClassroomServer.start();
        ClassroomServer.addCourse("Old", "ARCHIVED");
        String scienceId = ClassroomServer.addCourse("Science 7", "ACTIVE").getId();
        openDayWithClassroom();

        cardMenu(0, 2);                                    // announcement
        pick(1);                                           // the lesson note
        // The archived course is filtered out, leaving only Science 7 in the picker.
        assertEquals(1, dialog().getListView().getCount());
        pick(0);                                           // Science 7
        // The announcement body is the whole lesson note with its markers converted.
        assertEquals("Lab, goggles\nBring a notebook\nRead p. 4", ClassroomServer.getAnnouncements().get(0).getText());
        assertEquals(scienceId, ClassroomServer.getAnnouncements().get(0).getCourseId());

        cardMenu(0, 3);                                    // assignment
        pick(1);
        pick(0);
        cardMenu(0, 4);                                    // question
        pick(2);                                           // the homework
        pick(0);
        List<CourseWork> work = ClassroomServer.getCourseWork();
        assertEquals("Lab, goggles", work.get(0).getTitle());
        // As an assignment, the first line of the note becomes the title and each remaining line,
        // followed by a newline, becomes the description, which is why it ends with a newline.
        assertEquals("Bring a notebook\nRead p. 4\n", work.get(0).getDescription());
        assertEquals("ASSIGNMENT", work.get(0).getWorkType());
        assertEquals("PUBLISHED", work.get(0).getState());
        assertEquals("Page 12", work.get(1).getTitle());
        // The homework posted as a question becomes the title alone, with no description.
        assertNull(work.get(1).getDescription());
        assertEquals("SHORT_ANSWER_QUESTION", work.get(1).getWorkType());
        assertEquals(day.getString(R.string.newActiveCourseWork),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void courseListKeepsOnlyActiveCoursesOnBothPages() throws Exception {
        ClassroomServer.start();
        ClassroomServer.addCourse("Old", "ARCHIVED");
        for (int i = 1; i <= 30; i++) ClassroomServer.addCourse("Course " + i, "ACTIVE");
        // With pages of 30, the first page holds Old and Courses 1 to 29, and the second holds
        // Course 30, Old 2 and Course 31.
        ClassroomServer.addCourse("Old 2", "ARCHIVED");            // on the second page of 30
        ClassroomServer.addCourse("Course 31", "ACTIVE");
        openDayWithClassroom();

        cardMenu(0, 2);
        pick(1);
        AlertDialog picker = dialog();
        // 31 names in insertion order show that both pages were read and both archived courses
        // dropped.
        assertEquals(31, picker.getListView().getCount());
        for (int i = 0; i < 31; i++)
            assertEquals("Course " + (i + 1), picker.getListView().getItemAtPosition(i));
    }

    @Test
    public void classroomErrorsAreShown() throws Exception {
        ClassroomServer.start();
        openDayWithClassroom();

        cardMenu(0, 2);                                    // no courses
        pick(1);
        // With no courses on the server, the picker never opens and a noCoursesFound message is
        // shown.
        assertEquals(day.getString(R.string.noCoursesFound), message(dialog()));

        ClassroomServer.setAccessGranted(false);           // consent needed: Google's consent screen opens
        cardMenu(0, 3);
        pick(1);
        // When access is refused while listing courses, the consent screen is started for a result
        // rather than an error being shown.
        ShadowActivity.IntentForResult consent = shadowOf(day).getNextStartedActivityForResult();
        assertEquals(GoogleAccountCredential.ACTION_GRANT_ACCESS, consent.intent.getAction());
        assertEquals(1001, consent.requestCode);

        ClassroomServer.setAccessGranted(true);            // a post that fails shows its error, not success
        ClassroomServer.addCourse("Science 7", "ACTIVE");
        cardMenu(0, 2);
        pick(1);
        // Access is withdrawn between listing the courses and posting, so only the post fails.
        ClassroomServer.setAccessGranted(false);
        pick(0);
        assertTrue(message(dialog()), message(dialog()).contains("AuthIOException"));
        ClassroomServer.setAccessGranted(true);
        cardMenu(0, 4);
        pick(2);
        ClassroomServer.setAccessGranted(false);
        pick(0);
        assertTrue(message(dialog()), message(dialog()).contains("AuthIOException"));
        // No failed post leaves an announcement or course work on the server.
        assertTrue(ClassroomServer.getAnnouncements().isEmpty() && ClassroomServer.getCourseWork().isEmpty());
    }
}
