/*
 * Shows one fixed string resource of notes in a scrolling text view under a toolbar, and closes
 * when the toolbar's up arrow is tapped. Unlike the screens that take a scale extra, it takes its
 * padding from the display density, so it needs no extras.
 */
package com.apps.ips.classplanner3;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Shows the notes of this version. ClassCalendar opens it from its menu and once after an update.
 */
public class WhatsNew extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Five dp in pixels, which is 10 at density 2 and gives the text 40 px side margins.
        int padding = (int) (5 * getResources().getDisplayMetrics().density);

        LinearLayout backGround = new LinearLayout(this);
        backGround.setOrientation(LinearLayout.VERTICAL);
        backGround.setBackgroundColor(ContextCompat.getColor(this, R.color.bgcolor));

        ScreenToolbar.add(this, backGround, getString(R.string.menu_whats_new), true);

        TextView notesText = new TextView(this);
        notesText.setText(getString(R.string.whats_new_notes));
        notesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        notesText.setTextColor(ContextCompat.getColor(this, R.color.fontcolor1));
        notesText.setPadding(padding * 4, padding * 2, padding * 4, padding * 4);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(notesText);
        backGround.addView(scrollView);

        setContentView(backGround);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
