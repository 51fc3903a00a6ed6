/*
 * Drives the DataEntry activity under Robolectric against the in-memory Firebase fakes and checks
 * what it writes under DATA. Each test opens the activity through start() for class 0 on DAY, then
 * edits the three note fields or picks a saved template. It leaves by Back or Up and reads the
 * stored entry back through TestState.read. setUp and tearDown clear the database and
 * GlobalVar.names, so the single Math class with key k1 is the only class each test sees.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.USER;
import static com.apps.ips.classplanner3.TestState.put;
import static com.apps.ips.classplanner3.TestState.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.schedule.ScheduleSettings;
import schedule.ScheduleEntry;

@RunWith(RobolectricTestRunner.class)
public class DataEntryTest {
    // 4 Mar 2024.
    private static final int DAY = 1159;
    /**
     * The node that holds every dated entry of class k1; the tests never name an entry's child key
     * and always take the first child.
     */
    private static final String DATA = "users/localUser/data/k1";

    @Before
    public void setUp() {
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signInAnonymously();
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        GlobalVar.names.clear();
        // This is index 0 of names, which classInt 0 in start() selects; its key k1 is the last
        // part of DATA.
        GlobalVar.names.add(new ScheduleEntry("Math", "k1"));
    }

    @After
    public void tearDown() {
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signOut();
        GlobalVar.names.clear();
    }

    /**
     * Builds the activity with the same extras its callers pass and runs it through setup, then
     * idles so queued database reads have landed before a test looks at the edit fields.
     */
    private DataEntry start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataEntry.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("deviceType", "phone");
        intent.putExtra("loadDayInt", DAY);
        intent.putExtra("classInt", 0);
        DataEntry activity = Robolectric.buildActivity(DataEntry.class, intent).setup().get();
        AppStart.idle();
        return activity;
    }

    @Test
    public void notesAreSavedOnBackShownAgainAndRemovedWhenEmptied() {
        DataEntry activity = start();
        activity.standardEdit.setText("RL.3.1");
        activity.lessonEdit.setText("Read <b>chapter 2</b>\nDiscuss");
        activity.homeworkEdit.setText("Page 12");
        // Back must both save and finish, and the save is only read after idle has let the pending
        // database write run.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppStart.idle();
        assertTrue(activity.isFinishing());

        Map<?, ?> entries = (Map<?, ?>) read(DATA);
        assertEquals(1, entries.size());
        Map<?, ?> entry = (Map<?, ?>) entries.values().iterator().next();
        // Numbers come back from the database as Long, hence the cast of DAY so that equals
        // matches.
        assertEquals((long) DAY, entry.get("dayInt"));
        assertEquals("RL.3.1", entry.get("s"));
        // The markup and the line break are stored exactly as typed.
        assertEquals("Read <b>chapter 2</b>\nDiscuss", entry.get("n"));
        assertEquals("Page 12", entry.get("hw"));

        // Opened again for that day, the notes show; the emptied homework is removed.
        activity = start();
        assertEquals("RL.3.1", activity.standardEdit.getText().toString());
        assertEquals("Read <b>chapter 2</b>\nDiscuss", activity.lessonEdit.getText().toString());
        assertEquals("Page 12", activity.homeworkEdit.getText().toString());
        activity.homeworkEdit.setText("");
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppStart.idle();
        entries = (Map<?, ?>) read(DATA);
        assertEquals(1, entries.size());
        entry = (Map<?, ?>) entries.values().iterator().next();
        // Emptying one field deletes its key instead of storing an empty string, while the other
        // notes stay in the same entry.
        assertFalse(entry.containsKey("hw"));
        assertEquals("RL.3.1", entry.get("s"));

        // With every note emptied, the entry goes.
        activity = start();
        activity.standardEdit.setText("");
        activity.lessonEdit.setText("");
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppStart.idle();
        // Null means the whole class node is gone, not just its fields emptied.
        assertNull(read(DATA));
    }

    @Test
    public void savedTemplateFillsTheLessonNote() {
        put(USER + "settings/templates/template1/number", 1);
        put(USER + "settings/templates/template1/title", "Lab day");
        put(USER + "settings/templates/template1/data", "Goggles\nLab sheet");
        DataEntry activity = start();

        // Menu item 1 opens the list of saved templates, each row showing a template's title
        // field.
        shadowOf(activity).clickMenuItem(1);
        AppStart.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lab day", dialog.getListView().getAdapter().getItem(0));
        // Picking row 0 copies that template's data field, line break included, into the lesson
        // note.
        dialog.getListView().performItemClick(null, 0, 0);
        AppStart.idle();
        assertEquals("Goggles\nLab sheet", activity.lessonEdit.getText().toString());

        // Up saves as Back does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppStart.idle();
        Map<?, ?> entries = (Map<?, ?>) read(DATA);
        Map<?, ?> entry = (Map<?, ?>) entries.values().iterator().next();
        assertEquals("Goggles\nLab sheet", entry.get("n"));
        assertEquals((long) DAY, entry.get("dayInt"));
    }
}
