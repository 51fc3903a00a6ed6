/*
 * Shows one class's notes for one day in three editable boxes and writes them back to Firebase
 * Realtime Database. onCreate reads the extras, builds the toolbar and the three note fields,
 * hooks Back to saving, and finally starts loadNotes. Its single read fills the boxes, sets
 * entryKey and sets loaded. saveNotes runs from Back or Up and uses entryKey to update, create or
 * delete that day's entry. It does nothing until loaded is set. The toolbar's template item runs
 * showTemplates, which appends a chosen template to the lesson box.
 */
package com.apps.ips.classplanner3;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import app.schedule.ScheduleHelper;

/**
 * Edits the three notes of class classInt (index into GlobalVar.names) on the absolute day
 * loadDayInt: standard "s", lesson "n" and homework "hw" of the entry under
 * users/<uid>/data/<dataKey> whose dayInt is that day. The notes are kept as the calendar screens
 * read them: raw text whose HTML tags stay as typed and whose line breaks stay "\n" (the readers
 * turn "\n" into "<br>" and run Html.fromHtml). Leaving by Back or Up saves them.
 */
public class DataEntry extends AppCompatActivity {

    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * Display density passed in by the caller. Pixel sizes on this screen are multiples of it.
     */
    public float scale;
    public int spacing;
    /**
     * Absolute day number, used both for the subtitle and as the dayInt that the stored entries
     * are matched on.
     */
    public int loadDayInt;
    /**
     * Precondition: classInt must be a valid index into GlobalVar.names, since the title and the
     * database path both read that entry.
     */
    public int classInt;
    /**
     * Filled by loadNotes and read back by saveNotes and the template picker.
     */
    public EditText standardEdit, lessonEdit, homeworkEdit;
    // Push key of the day's entry; "" while the day has none.
    public String entryKey = "";
    // Nothing is saved before the entry has been read, so an early Back cannot clear stored notes.
    public boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        Bundle extras = getIntent().getExtras();
        // Precondition: the starting intent must carry these extras, since getExtras is used
        // without a check.
        scale = extras.getFloat("scale");
        loadDayInt = extras.getInt("loadDayInt");
        classInt = extras.getInt("classInt");

        // Spacing unit in pixels. For example, with scale 2 it is 10 px.
        spacing = (int) (5 * scale);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Screen width in dp. For example, 1080 px at scale 2.7 gives 400 dp, below 500, so the
        // notes column stays full width.
        int screenWidthDp = (int) (size.x / scale);

        LinearLayout wholeLayout = new LinearLayout(this);
        wholeLayout.setOrientation(LinearLayout.VERTICAL);
        wholeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        wholeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.cardText));
        toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.cardTextSecondary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(GlobalVar.names.get(classInt).className);
        getSupportActionBar().setSubtitle(new ScheduleHelper().formatDay(loadDayInt, "EEEE, d MMM yyyy"));

        ScreenToolbar.keepBelowStatusBar(toolbar);
        wholeLayout.addView(toolbar);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout notesLayout = new LinearLayout(this);
        notesLayout.setOrientation(LinearLayout.VERTICAL);
        notesLayout.setPadding(spacing * 2, spacing, spacing * 2, spacing * 2);
        // On screens wider than 500dp the column is capped at 400dp, as in the notes template screen.
        if (screenWidthDp > 500) {
            // At scale 2 the capped column is 800 px wide, and wholeLayout's horizontal centering
            // places it in the middle.
            scrollView.setLayoutParams(new LinearLayout.LayoutParams((int) (400 * scale), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        scrollView.addView(notesLayout);
        wholeLayout.addView(scrollView);

        // Titles set in the general settings; the calendar's defaults when none were loaded.
        String standardTitle = GlobalVar.sharedConfig.standardTitle;
        String lessonTitle = GlobalVar.sharedConfig.lessonNotesTitle;
        String homeworkTitle = GlobalVar.sharedConfig.homeworkTitle;
        standardEdit = addNoteField(notesLayout, standardTitle != null ? standardTitle : getString(R.string.shared_label_standard_note));
        lessonEdit = addNoteField(notesLayout, lessonTitle != null ? lessonTitle : getString(R.string.button_label_lesson_notes));
        homeworkEdit = addNoteField(notesLayout, homeworkTitle != null ? homeworkTitle : getString(R.string.cp1_label_homework));

        setContentView(wholeLayout);

        // Back saves before closing, the same as Up.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                saveNotes();
                finish();
            }
        });

        // Called last, because its callback writes into the three boxes, which must exist by then.
        loadNotes();
    }

    /** Adds a label and a multi-line box for one note, and returns the box. */
    public EditText addNoteField(LinearLayout parent, String title) {
        TextView label = new TextView(this);
        label.setText(title);
        label.setTextSize(16);
        label.setTextColor(ContextCompat.getColor(this, R.color.cardTextSecondary));
        label.setPadding(spacing, spacing * 3, spacing, spacing);
        parent.addView(label);

        EditText edit = new EditText(this);
        edit.setBackgroundColor(ContextCompat.getColor(this, R.color.cardBackground));
        edit.setTextColor(ContextCompat.getColor(this, R.color.cardText));
        edit.setGravity(Gravity.START | Gravity.TOP);
        edit.setPadding(spacing * 3, spacing * 3, spacing * 3, spacing * 3);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setSingleLine(false);
        edit.setMinLines(4);
        parent.addView(edit);
        return edit;
    }

    public DatabaseReference dataRef() {
        // The path is built from the signed-in user's id and the class's dataKey. loadNotes and
        // saveNotes must address the same node.
        return database.getReference("users/" + auth.getUid() + "/data/" + GlobalVar.names.get(classInt).dataKey);
    }

    /** Reads the entry whose dayInt is loadDayInt, as ClassCalendar's loader reads the week. */
    public void loadNotes() {
        // The query returns every entry under the class whose dayInt equals loadDayInt. If there
        // are several, each overwrites entryKey and the boxes it has notes for, so the last one
        // read wins.
        dataRef().orderByChild("dayInt").equalTo(loadDayInt).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot entry : snapshot.getChildren()) {
                    entryKey = entry.getKey();
                    if (entry.hasChild("s"))
                        standardEdit.setText(entry.child("s").getValue().toString());
                    if (entry.hasChild("n"))
                        lessonEdit.setText(entry.child("n").getValue().toString());
                    if (entry.hasChild("hw"))
                        homeworkEdit.setText(entry.child("hw").getValue().toString());
                }
                // loaded is set even when no entry matched, so saving can create a new one.
                // onCancelled leaves loaded false, and then nothing is ever saved.
                loaded = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Writes the three notes to the day's entry, pushing one with its dayInt when the day has
     * none. An empty note is removed, as ClassCalendar's paste does; an entry left with no notes
     * is removed whole.
     */
    public void saveNotes() {
        // Guards against an early Back or Up writing empty boxes over notes that have not been
        // read yet.
        if (!loaded)
            return;
        String standardNote = standardEdit.getText().toString();
        String lessonNote = lessonEdit.getText().toString();
        String homeworkNote = homeworkEdit.getText().toString();
        DatabaseReference dataRef = dataRef();

        // With all three boxes empty, an existing entry is removed and entryKey is reset, so a
        // later save would push a new entry.
        if (standardNote.isEmpty() && lessonNote.isEmpty() && homeworkNote.isEmpty()) {
            if (!entryKey.isEmpty()) {
                dataRef.child(entryKey).removeValue();
                entryKey = "";
            }
            return;
        }

        if (entryKey.isEmpty()) {
            // push creates the key locally. Writing dayInt with it lets the loadNotes query find
            // this entry next time.
            entryKey = dataRef.push().getKey();
            // Each note is written or removed on its own, so no field keeps a stale value. An
            // empty note is removed rather than stored as "", which matches how the day's entry is
            // left with only the notes that hold text.
            dataRef.child(entryKey + "/dayInt").setValue(loadDayInt);
        }

        if (standardNote.isEmpty())
            dataRef.child(entryKey + "/s").removeValue();
        else
            dataRef.child(entryKey + "/s").setValue(standardNote);

        if (lessonNote.isEmpty())
            dataRef.child(entryKey + "/n").removeValue();
        else
            dataRef.child(entryKey + "/n").setValue(lessonNote);

        if (homeworkNote.isEmpty())
            dataRef.child(entryKey + "/hw").removeValue();
        else
            dataRef.child(entryKey + "/hw").setValue(homeworkNote);
    }

    /**
     * Lists the templates saved by SettingsNotesTemplate; the chosen one's text goes into the
     * lesson note, after what the note already holds.
     */
    public void showTemplates() {
        database.getReference("users/" + auth.getUid() + "/settings/templates").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final List<String> titles = new ArrayList<>();
                final List<String> contents = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    if (child.hasChild("number") && child.hasChild("data")) {
                        // Only templates that have both a number and data are listed. A missing
                        // title counts as empty.
                        String title = child.hasChild("title") ? child.child("title").getValue().toString() : "";
                        // An untitled template is named by its slot, 1-5 as on the template screen.
                        if (title.isEmpty())
                            title = getString(R.string.settings_label_template) + " " + (Integer.parseInt(child.child("number").getValue().toString()) + 1);
                        titles.add(title);
                        contents.add(child.child("data").getValue().toString());
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DataEntry.this);
                builder.setTitle(getString(R.string.settings_label_template));
                // With no templates, the dialog shows a message and only the Cancel button.
                if (titles.isEmpty())
                    builder.setMessage(getString(R.string.data_entry_no_templates));
                else
                    builder.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String lessonNote = lessonEdit.getText().toString();
                            // The template text follows the current note after a line break. For
                            // example, "Intro" plus a template "Quiz" gives "Intro\nQuiz", and an
                            // empty note takes the template alone.
                            lessonEdit.setText(lessonNote.isEmpty() ? contents.get(which) : lessonNote + "\n" + contents.get(which));
                        }
                    });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the one that onOptionsItemSelected matches to open the template list.
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.settings_label_template))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow saves before closing, in the same way as the back button.
        if (item.getItemId() == android.R.id.home) {
            // Saves and closes. The call then still falls through to the id 1 check and the super
            // call.
            saveNotes();
            finish();
        }
        if (item.getItemId() == 1) {
            showTemplates();
        }
        return super.onOptionsItemSelected(item);
    }
}
