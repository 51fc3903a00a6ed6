/*
 * Lets the user edit five numbered note templates, each a title plus body text with simple HTML
 * tags, stored per user in the Firebase Realtime Database under users/<uid>/settings/templates. On
 * a fresh start loadTemplates reads every stored slot once into the titles and contents arrays and
 * then shows slot templateIndex. After a configuration change, the arrays and the slot come from
 * the saved Bundle instead. Switching slots with the toggle, pressing back or tapping the home
 * arrow first runs saveTemplate on the slot being left. The body box shows raw tagged text while
 * focused and rendered text otherwise, and currentData holds the raw form between the two.
 */
package com.apps.ips.classplanner3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Builds its whole layout in code; the fields below are shared by the listeners created in
 * onCreate and by the save and show methods.
 */
public class SettingsNotesTemplate extends AppCompatActivity {

    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * Pixels per dp, as passed in the launching intent; every size in the layout is a dp count
     * multiplied by it.
     */
    public float scale;
    public String deviceType;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int privateMode = Context.MODE_PRIVATE;
    public GlobalVar globals = GlobalVar.getInstance();
    public int screenWidth, screenHeight, screenWidthDp;
    public EditText titleEdit, dataEdit;
    /**
     * Raw body text of the visible slot, tags included; it holds the real content whenever
     * dataEdit shows rendered text.
     */
    public String currentData = "";
    /**
     * Base gap in pixels, 5 dp; with scale 2.0 it is 10.
     */
    public int spacing;
    public MaterialButtonToggleGroup templateToggle;
    /**
     * Zero-based slot shown in the editors; the toggle button ids run 1 to 5, so a button id is
     * this index plus one.
     */
    public int templateIndex = 0;
    /**
     * Per-slot titles and raw bodies, indexed by templateIndex.
     */
    public String[] titles = new String[5];
    public String[] contents = new String[5];
    public boolean globalFlagA, globalFlagB;
    // Set once the templates are read or restored; until then the blank fields are not saved.
    public boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalFlagA = GlobalVar.isReady();
        globalFlagB = GlobalVar.isEnabled();
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        // Restored before the layout is built, so the later showTemplate call in the restore
        // branch displays the slot that was open.
        if (savedInstanceState != null) {
            templateIndex = savedInstanceState.getInt("templateInt");
        }

        spacing = (int)(5 * scale);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        screenWidthDp = (int)(screenWidth/scale);

        // Filled with empty strings first, so slots absent from the database show as blank.
        for (int x = 0; x < 5; x++) {
            titles[x] = "";
            contents[x] = "";
        }

        if (savedInstanceState != null) {
            for (int x = 0; x < 5; x++) {
                titles[x] = savedInstanceState.getString("title" + x);
                contents[x] = savedInstanceState.getString("data" + x);
            }
        }

        LinearLayout wholeLayout = new LinearLayout(this);
        wholeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        wholeLayout.setOrientation(LinearLayout.VERTICAL);
        wholeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_dark));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_dark));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Pushes the toolbar down by the top inset reported for the window.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4", systemBars.top+"");
            Log.e("TAP4", insets.getInsets((WindowInsetsCompat.Type.navigationBars())).bottom+"");
            // The toolbar sits in a LinearLayout, so its layout params are margin params and the
            // cast holds; returning CONSUMED marks every inset as used.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        wholeLayout.addView(toolbar);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(spacing*2, spacing, spacing*2, spacing);
        // A 1200 px wide screen at scale 2.0 is 600 dp, which is over 500, so the form becomes a
        // 400 dp (800 px) column instead of filling the width.
        if (screenWidthDp > 500) {
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams((int)(400 * scale), ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(columnParams);
        }

        TextView templateText = new TextView(this);
        templateText.setGravity(Gravity.CENTER_HORIZONTAL);
        templateText.setText(getString(R.string.settings_notes_template_text));
        templateText.setTextSize(16);
        templateText.setTextColor(ContextCompat.getColor(this, R.color.gray_light));
        templateText.setPadding(spacing*2, spacing, spacing*2, spacing*2);
        linearLayout.addView(templateText);

        LinearLayout templateSelectorLayout = new LinearLayout(this);
        templateSelectorLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Width 0 with weight 1 gives the five buttons equal shares of the row.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonParams.gravity = Gravity.CENTER;
        buttonParams.weight = 1;

        templateToggle = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);
        templateToggle.setGravity(Gravity.CENTER);
        MaterialButton button1 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        button1.setText(""+1);
        button1.setId(1);
        button1.setLayoutParams(buttonParams);

        MaterialButton button2 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        button2.setText(""+2);
        button2.setId(2);
        button2.setLayoutParams(buttonParams);

        MaterialButton button3 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        button3.setText(""+3);
        button3.setId(3);
        button3.setLayoutParams(buttonParams);

        MaterialButton button4 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        button4.setText(""+4);
        button4.setId(4);
        button4.setLayoutParams(buttonParams);

        MaterialButton button5 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        button5.setText(""+5);
        button5.setId(5);
        button5.setLayoutParams(buttonParams);

        templateToggle.addView(button1);
        templateToggle.addView(button2);
        templateToggle.addView(button3);
        templateToggle.addView(button4);
        templateToggle.addView(button5);

        // Single selection with selection required means one slot is always chosen, and tapping
        // the checked button does not clear it.
        templateToggle.setSingleSelection(true);
        templateToggle.setSelectionRequired(true);
        // Checked before the listener is attached, so this initial selection does not run
        // saveTemplate.
        templateToggle.check(1);
        templateToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Only the checked call acts; an uncheck call for the previous button is ignored.
                // saveTemplate must run while templateIndex still names the slot being left: going
                // from button 1 to button 3 saves slot 0, sets the index to 2, then shows slot 2.
                if (isChecked) {
                    if (checkedId == 1) {
                        saveTemplate();
                        templateIndex = 0;
                        showTemplate();
                    }
                    if (checkedId == 2) {
                        saveTemplate();
                        templateIndex = 1;
                        showTemplate();
                    }
                    if (checkedId == 3) {
                        saveTemplate();
                        templateIndex = 2;
                        showTemplate();
                    }
                    if (checkedId == 4) {
                        saveTemplate();
                        templateIndex = 3;
                        showTemplate();
                    }
                    if (checkedId == 5) {
                        saveTemplate();
                        templateIndex = 4;
                        showTemplate();
                    }
                }
            }
        });

        linearLayout.addView(templateToggle);

        linearLayout.addView(templateSelectorLayout);

        LinearLayout lineLayout2 = new LinearLayout(this);
        lineLayout2.setPadding(spacing*2, spacing, spacing*2, spacing);
        lineLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout formatLayout = new LinearLayout(this);
        formatLayout.setOrientation(LinearLayout.HORIZONTAL);
        formatLayout.setGravity(Gravity.CENTER);
        formatLayout.setPadding(spacing,spacing,spacing,spacing*2);

        TextView bButton = new TextView(this);
        bButton.setText("B");
        bButton.setTextSize(18);
        bButton.setTextColor(Color.WHITE);
        bButton.setGravity(Gravity.CENTER);
        bButton.setBackgroundResource(R.drawable.round_rect_border);
        bButton.getBackground().setColorFilter(Color.rgb(150,150,150), PorterDuff.Mode.MULTIPLY);
        bButton.setTypeface(null, Typeface.BOLD);
        bButton.setWidth(6 * spacing);
        bButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags are inserted only while the body box is focused, since only then does it
                // hold raw text whose positions match the stored content.
                if (dataEdit.hasFocus()) {
                    int start = dataEdit.getSelectionStart();
                    int finish = dataEdit.getSelectionEnd();
                    // The selection start can lie after the end when text was selected backwards,
                    // so the two are swapped first.
                    if (start > finish) {
                        int temp = start;
                        start = finish;
                        finish = temp;
                    }
                    // With nothing selected nothing happens; otherwise the selection is wrapped in
                    // tags, so selecting abc in xabcx gives x<B>abc</B>x.
                    if (start != finish) {
                        String subString = dataEdit.getText().toString().substring(start, finish);
                        Editable etext = dataEdit.getText();
                        etext.replace(start, finish, "<B>" + subString + "</B>");
                        dataEdit.setText(etext);
                    }
                }
            }
        });
        formatLayout.addView(bButton);

        TextView iButton = new TextView(this);
        iButton.setText("I");
        iButton.setTextSize(18);
        iButton.setTextColor(Color.WHITE);
        iButton.setGravity(Gravity.CENTER);
        iButton.setBackgroundResource(R.drawable.round_rect_border);
        iButton.getBackground().setColorFilter(Color.rgb(150,150,150), PorterDuff.Mode.MULTIPLY);
        iButton.setTypeface(null, Typeface.ITALIC);
        iButton.setWidth(6 * spacing);
        iButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataEdit.hasFocus()) {
                    int start = dataEdit.getSelectionStart();
                    int finish = dataEdit.getSelectionEnd();
                    if (start > finish) {
                        int temp = start;
                        start = finish;
                        finish = temp;
                    }
                    if (start != finish) {
                        String subString = dataEdit.getText().toString().substring(start, finish);
                        Editable etext = dataEdit.getText();
                        etext.replace(start, finish, "<I>" + subString + "</I>");
                        dataEdit.setText(etext);
                    }
                }
            }
        });
        formatLayout.addView(iButton);

        TextView uButton = new TextView(this);
        uButton.setText("U");
        uButton.setTextSize(18);
        uButton.setTextColor(Color.WHITE);
        uButton.setGravity(Gravity.CENTER);
        uButton.setBackgroundResource(R.drawable.round_rect_border);
        uButton.getBackground().setColorFilter(Color.rgb(150,150,150), PorterDuff.Mode.MULTIPLY);
        uButton.setWidth(6 * spacing);
        uButton.setPaintFlags(uButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        uButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the bold button, but the selection is wrapped in U tags.
                if (dataEdit.hasFocus()) {
                    int start = dataEdit.getSelectionStart();
                    int finish = dataEdit.getSelectionEnd();
                    if (start > finish) {
                        int temp = start;
                        start = finish;
                        finish = temp;
                    }
                    if (start != finish) {
                        String subString = dataEdit.getText().toString().substring(start, finish);
                        Editable etext = dataEdit.getText();
                        etext.replace(start, finish, "<U>" + subString + "</U>");
                        dataEdit.setText(etext);
                    }
                }
            }
        });
        formatLayout.addView(uButton);


        // Minimum width of both editors, 200 dp.
        int editWidth = (int)(200 * scale);
        titleEdit = new EditText(this);
        titleEdit.setWidth(editWidth);
        titleEdit.setPadding(spacing*3,spacing*3,spacing*3,spacing*3);
        titleEdit.setHint(getString(R.string.settings_notes_template_hint1));
        titleEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        titleEdit.setSingleLine(true);
        linearLayout.addView(titleEdit);

        linearLayout.addView(formatLayout);

        dataEdit = new EditText(this);
        dataEdit.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_medium));
        dataEdit.setWidth(editWidth);
        dataEdit.setGravity(Gravity.START | Gravity.TOP);
        dataEdit.setPadding(spacing*3,spacing*3,spacing*3,spacing*3);
        dataEdit.setHint(getString(R.string.settings_notes_template_hint2));
        dataEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        dataEdit.setSingleLine(false);

        // This listener keeps dataEdit and currentData in step: gaining focus puts the raw
        // currentData in the box, and losing focus captures the raw edit into currentData before
        // rendering it.
        dataEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    //shows the raw text with its html tags while editing
                    dataEdit.setText(currentData);
                }
                else {
                    currentData = dataEdit.getText().toString();
                    // Html.fromHtml treats newlines as plain whitespace, so they become <br> to
                    // keep line breaks in the rendered view, while currentData keeps the original
                    // newlines.
                    dataEdit.setText(Html.fromHtml(currentData.replace("\n", "<br>")));
                }

            }
        });
        linearLayout.addView(dataEdit);

        wholeLayout.addView(linearLayout);
        setContentView(wholeLayout);

        // A fresh start reads the database, which sets loaded and shows the slot when it answers;
        // a restored start already has the arrays from the Bundle, so it marks them loaded and
        // shows the slot at once.
        if (savedInstanceState == null) {
            loadTemplates();
        }
        else {
            loaded = true;
            showTemplate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_homepage, menu);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("templateInt", templateIndex);

        // The open slot is taken from the editors, since the arrays hold it only as of the last
        // save; its body comes raw from the box while focused and from currentData otherwise, the
        // same split saveTemplate uses.
        for (int x = 0; x < 5; x++) {
            if (x == templateIndex) {
                outState.putString("title" + x, titleEdit.getText().toString());
                if (dataEdit.hasFocus()) {
                    outState.putString("data" + x, dataEdit.getText().toString());
                }
                else {
                    outState.putString("data" + x, currentData);
                }
            }
            else {
                outState.putString("title" + x, titles[x]);
                outState.putString("data" + x, contents[x]);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //sets a fixed height for the multi-line text box
        ViewGroup.LayoutParams params = dataEdit.getLayoutParams();
        // 250 dp, for example 500 px at scale 2.0.
        params.height = 50 * spacing;
        dataEdit.setLayoutParams(params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Saves the open slot before closing; super still runs afterwards.
            saveTemplate();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void loadTemplates() {
        // Reads every stored template once. Each child's number field picks the slot, so it must
        // be 0 to 4 to fit the arrays, and a child without it is skipped; title and data are
        // copied only when present, otherwise the empty default stays.
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        if (child.hasChild("number")) {
                            int number = Integer.parseInt(child.child("number").getValue().toString());

                            if (child.hasChild("title")) {
                                String s = child.child("title").getValue().toString();
                                titles[number] = s;
                            }
                            if (child.hasChild("data")) {
                                String s = child.child("data").getValue().toString();
                                contents[number] = s;
                            }
                        }
                    }
                }
                // loaded is set even when nothing is stored, so later saves go through; an empty
                // result just shows blank fields for the slot.
                loaded = true;
                showTemplate();
            }

            // If the read is cancelled, loaded stays false, showTemplate is not called, and
            // saveTemplate only updates the arrays.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // auth.getUid() is the signed-in user's id, so each user reads and writes a separate
        // template list.
        DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/settings/templates");
        ref.addListenerForSingleValueEvent(listener);
    }

    /**
     * Copies the visible title and content into the current slot, then writes that slot to the
     * database once the templates are loaded. The content is raw while focused and comes from
     * currentData otherwise.
     */
    public void saveTemplate() {
        String tempTitle = titleEdit.getText().toString();
        titles[templateIndex] = tempTitle;
        String tempContent = "";
        if (dataEdit.hasFocus()) {
            //while focused the EditText holds the raw text with its html tags, so use that data
            tempContent = dataEdit.getText().toString();
        }
        else {
            //otherwise the EditText shows the rendered text, so use the
            //currentData field which keeps the tags
            tempContent = currentData;
        }
        contents[templateIndex] = tempContent;
        if (!loaded) return;

        // Each slot is its own child templateN, where N is the zero-based index, matching the
        // number field that loadTemplates reads back.
        DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/settings/templates/template" + templateIndex);
        // The slot node is deleted when the title and the text now in the box are both empty, so
        // blank slots are not stored; otherwise the three fields are written as separate children.
        if (tempTitle.isEmpty() && dataEdit.getText().toString().isEmpty()) {
            ref.removeValue();
        }
        else {
            ref.child("number").setValue(templateIndex);
            ref.child("title").setValue(tempTitle);
            ref.child("data").setValue(tempContent);
        }
    }

    /**
     * Fills the editors from slot templateIndex and resets currentData to its raw body, so a
     * following saveTemplate while unfocused reads this slot and not the previous one. The box
     * gets raw text when focused and rendered text otherwise, the same split the focus listener
     * keeps.
     */
    public void showTemplate() {
        titleEdit.setText(titles[templateIndex]);
        currentData = contents[templateIndex];
        if (dataEdit.hasFocus()) {
            dataEdit.setText(contents[templateIndex]);
        }
        else {
            dataEdit.setText(Html.fromHtml(contents[templateIndex].replace("\n", "<br>")));
        }
    }

    @Override
    public void onBackPressed() {
        // Back saves the same way the home arrow does, then closes without calling super.
        saveTemplate();
        finish();
    }
}
