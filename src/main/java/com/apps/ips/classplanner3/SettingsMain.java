/*
 * Builds the settings list in code: a toolbar with Up, one tappable row per settings screen, then
 * a header and three switches. Each row starts its screen with scale and deviceType, plus any
 * extra that only that screen reads. Each switch writes its show-notes key and "restart" to the
 * UserDB preferences at once, so leaving by Up needs no separate save step.
 */
package com.apps.ips.classplanner3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * The settings menu of ClassCalendar: one row per settings screen, and the switches that choose
 * which notes the calendar shows. Changing a switch sets "restart", so ClassCalendar redraws when
 * it starts again.
 */
public class SettingsMain extends AppCompatActivity {

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public float scale;
    public int fontSize;
    public String deviceType;
    public int padding;

    public LinearLayout list;
    public TypedValue rippleValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UserDB is the preference file where the show-notes keys and "restart" are stored.
        prefs = getSharedPreferences("UserDB", MODE_PRIVATE);
        // One editor is reused by every switch, and each change commits it.
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        fontSize = extras.getInt("fontSize");
        deviceType = extras.getString("deviceType");
        // The padding unit is five density-scaled pixels. For example, scale 3 gives 15 px, and
        // rows use multiples of it.
        padding = (int) (5 * scale);

        rippleValue = new TypedValue();
        // Resolves the theme's touch-feedback drawable. Its resource id becomes the background of
        // each row.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, rippleValue, true);

        LinearLayout backGround = new LinearLayout(this);
        backGround.setOrientation(LinearLayout.VERTICAL);
        backGround.setBackgroundColor(ContextCompat.getColor(this, R.color.bgcolor));

        ScreenToolbar.add(this, backGround, getString(R.string.menu_settings), true);

        ScrollView scrollView = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        backGround.addView(scrollView);

        // Rows appear in this order. Each row opens the screen class it names.
        addEntry(getString(R.string.app_settings), SettingsGeneral.class);
        addEntry(getString(R.string.menu_holidays), SettingsHolidays.class);
        addEntry(getString(R.string.standards), SettingsStandardsView.class);
        addEntry(getString(R.string.settings_main_notes_template), SettingsNotesTemplate.class);
        addEntry(getString(R.string.pdfHeader), SettingsPDFHeader.class);
        addEntry(getString(R.string.google_classroom_title), SettingsGoogleClassroom.class);
        addEntry(getString(R.string.subscription_settings), SettingsSubscription.class);

        TextView notesLabel = new TextView(this);
        notesLabel.setText(getString(R.string.settings_main_notes_shown).toUpperCase());
        notesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        notesLabel.setTextColor(ContextCompat.getColor(this, R.color.fontcolor2));
        notesLabel.setPadding(padding * 4, padding * 6, padding * 4, padding * 2);
        list.addView(notesLabel);

        // The switch labels are the note titles from the shared config, the same titles DataEntry
        // shows above its boxes.
        addSwitch(GlobalVar.sharedConfig.standardTitle, "showStandard");
        addSwitch(GlobalVar.sharedConfig.lessonNotesTitle, "showLesson");
        addSwitch(GlobalVar.sharedConfig.homeworkTitle, "showHomework");

        setContentView(backGround);
    }

    /**
     * A row that opens the given settings screen with the extras that screen reads.
     */
    public void addEntry(String title, final Class<?> screen) {
        TextView row = new TextView(this);
        row.setText(title);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        row.setTextColor(ContextCompat.getColor(this, R.color.fontcolor1));
        row.setBackgroundResource(rippleValue.resourceId);
        row.setPadding(padding * 4, padding * 3, padding * 4, padding * 3);
        row.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsMain.this, screen);
            // Every screen receives scale and deviceType. The checks below add the one extra that
            // only a particular screen reads.
            intent.putExtra("scale", scale);
            intent.putExtra("deviceType", deviceType);
            if (screen == SettingsStandardsView.class)
                intent.putExtra("standardsInt", 0);
            if (screen == SettingsPDFHeader.class)
                intent.putExtra("market", GlobalVar.getStore());
            if (screen == SettingsSubscription.class)
                intent.putExtra("fontSize", fontSize);
            startActivity(intent);
        });
        list.addView(row);
    }

    /**
     * A switch for one of ClassCalendar's show-notes preferences (all shown by default).
     */
    public void addSwitch(String title, final String prefKey) {
        SwitchMaterial noteSwitch = new SwitchMaterial(this);
        noteSwitch.setText(title);
        noteSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        noteSwitch.setTextColor(ContextCompat.getColor(this, R.color.fontcolor1));
        noteSwitch.setPadding(padding * 4, padding * 2, padding * 4, padding * 2);
        // A key that was never written counts as true, so every note kind is shown until its
        // switch is turned off.
        noteSwitch.setChecked(prefs.getBoolean(prefKey, true));
        // The listener is attached after setChecked, so setting the initial state does not mark a
        // restart. commit writes synchronously, so ClassCalendar finds "restart" set when it
        // resumes.
        noteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefsEditor.putBoolean(prefKey, isChecked);
            prefsEditor.putBoolean("restart", true);
            prefsEditor.commit();
        });
        list.addView(noteSwitch);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes the screen, because every switch change has already been committed.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
