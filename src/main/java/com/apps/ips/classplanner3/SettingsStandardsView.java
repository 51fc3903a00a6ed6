/*
 * An Android screen for editing one of seven numbered standards. Each standard has a title and
 * ordered categories, and each category has a title and ordered items. Each view slot is built up
 * front in createViews, and loadStandard then reads the standard's node for the signed-in user
 * from the realtime database into the parallel arrays. refreshContent redraws the screen from
 * those arrays, so every edit, import, delete or reset updates the arrays and writes to the
 * database first, and then calls refreshContent. saveState writes the current standard to
 * SharedPreferences as pipe-delimited strings when the toggle switches standards and when Up is
 * pressed; exportPdf renders the same data as HTML to a PDF.
 */
package com.apps.ips.classplanner3;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Edits up to seven standards, each with up to maxCategories categories of up to maxItems items.
 * Data is read from and written to the user's node in the database, and mirrored to preferences
 * when another standard is chosen and on exit.
 */
public class SettingsStandardsView extends AppCompatActivity {


    /**
     * Holds the theme's selectableItemBackground resource id, which is applied as the ripple
     * background of every menu icon.
     */
    public TypedValue typedValue;

    /**
     * The GlobalVar instance is held here; its static isReady and isEnabled flags decide whether
     * exported PDFs carry a watermark.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * Multiplier from dp to pixels, read from the launching intent; screen widths in dp and all
     * padding are derived from it.
     */
    public float scale;
    /**
     * Screen size in pixels, plus the width in dp used to pick one of four layout bands (<450,
     * <600, <850 and wider).
     */
    public int screenWidth, screenHeight, dpWidth;

    /**
     * padUnit is 5 dp in pixels, standardIndex is the zero-based standard shown (0 to 6), and
     * categoryCount is the number of leading category slots in use.
     */
    public int padUnit, standardIndex, categoryCount;
    public int prefsMode = Activity.MODE_PRIVATE;

    public String standardTitle;

    public TextView titleView;
    public ImageView titleMenuIcon;

    public Toolbar toolbar;
    public LinearLayout bottomBar;
    public MaterialButtonToggleGroup standardToggle;

    /**
     * These bounds size the arrays declared below, and Java runs field initializers in textual
     * order, so they must stay declared above those arrays.
     */
    public int maxCategories = 20;
    public int maxItems = 30;
    public LinearLayout contentLayout;
    /**
     * Category titles, kept in their stored form where "#!" stands for a line break.
     */
    public String[] categoryTitles = new String[maxCategories];
    /**
     * itemTexts[i][j] is item j of category i; only the first itemCounts[i] entries of a row are
     * meaningful.
     */
    public String[][] itemTexts = new String[maxCategories][maxItems];
    /**
     * Number of items in each category, indexed by category position and read only for the first
     * categoryCount positions.
     */
    public int[] itemCounts = new int[maxItems];

    /**
     * Reusable views, one per category slot; refreshContent attaches only the first categoryCount
     * of them to contentLayout.
     */
    public LinearLayout[] categoryLayouts = new LinearLayout[maxCategories];
    public LinearLayout[] headerLayouts = new LinearLayout[maxCategories];
    public TextView[] categoryViews = new TextView[maxCategories];
    public ImageView[] categoryMenuIcons = new ImageView[maxCategories];
    /**
     * Item row views for every category and item slot, built once per onStart so that redraws only
     * reattach them instead of creating new ones.
     */
    public LinearLayout[][] itemLayouts = new LinearLayout[maxCategories][maxItems];
    public TextView[][] itemViews = new TextView[maxCategories][maxItems];
    public ImageView[][] itemMenuIcons = new ImageView[maxCategories][maxItems];

    /**
     * Database and auth handles; every database path used in this class is built under "users/"
     * plus the current auth uid.
     */
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * hasDocsApp is set by checkDocsApp, and the trial and subscriber flags decide whether
     * buildHtml adds the watermark.
     */
    public boolean hasDocsApp, isTrialUser, isSubscriber, isUnlocked;

    /**
     * Builds the toolbar, the toggle of seven standards, the title bar, the scrolling content area
     * and the add-category button. Category views and data are built and loaded later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation, so a change in these flags takes effect only when the activity
        // is created again.
        isTrialUser = GlobalVar.isReady();
        isSubscriber = GlobalVar.isEnabled();

        typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        // Preferences file that saveState mirrors the standards into.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        // The intent must carry extras, because getExtras is dereferenced directly; after
        // recreation, the saved standard index takes priority over the one in the intent.
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        // Restores the standard that was shown before recreation, because onSaveInstanceState
        // stores it under the same key.
        if (savedInstanceState != null) {
            standardIndex = savedInstanceState.getInt("standardsInt");
        } else {
            standardIndex = extras.getInt("standardsInt");
        }

        // With scale 2.625, padUnit is (int)13.125 = 13 pixels.
        padUnit = (int) (scale * 5);

        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, a width of 1080 px at scale 2.625 gives dpWidth (int)411.4 = 411, which
        // selects the narrowest band below.
        dpWidth = (int) (screenWidth/scale);


        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColour));


        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColour));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mainLayout.addView(toolbar);


        // Pushes the toolbar below the status bar by using the top inset of the system bars as its
        // top margin.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar,  (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // Log the insets for debugging
            Log.e("TAP4", "" + statusBarInsets.top);
            Log.e("TAP4", "" + navigationBarInsets.bottom);

            // Adjust the margins
            ViewGroup.MarginLayoutParams mlpToolbar = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Only the top inset is applied; the bottom inset is logged but not used for layout.
            mlpToolbar.topMargin = statusBarInsets.top;
            v.setLayoutParams(mlpToolbar);



            return WindowInsetsCompat.CONSUMED; // Consume the insets so they are not passed further down the hierarchy
        });


        // The row that holds the standard toggle, centred under the toolbar.
        LinearLayout standardLayout = new LinearLayout(this);
        standardLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // All seven buttons share one weight-1 params object with zero width, so they split the
        // row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.weight = 1;


        // Button ids 1 to 7 map to standardIndex 0 to 6 in the checked listener below.
        standardToggle = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);
        standardToggle.setGravity(Gravity.CENTER);

        MaterialButton btnStandard1 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnStandard1.setText("1");
        btnStandard1.setId(1);
        btnStandard1.setLayoutParams(params);

        MaterialButton btnStandard2 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnStandard2.setText("2");
        btnStandard2.setId(2);
        btnStandard2.setLayoutParams(params);

        MaterialButton btnStandard3 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnStandard3.setText("3");
        btnStandard3.setId(3);
        btnStandard3.setLayoutParams(params);

        MaterialButton btnStandard4 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnStandard4.setText("4");
        btnStandard4.setId(4);
        btnStandard4.setLayoutParams(params);

        MaterialButton btnStandard5 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnStandard5.setText("5");
        btnStandard5.setId(5);
        btnStandard5.setLayoutParams(params);

        MaterialButton btnStandard6 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnStandard6.setText("6");
        btnStandard6.setId(6);
        btnStandard6.setLayoutParams(params);

        MaterialButton btnStandard7 = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnStandard7.setText("7");
        btnStandard7.setId(7);
        btnStandard7.setLayoutParams(params);

        standardToggle.addView(btnStandard1);
        standardToggle.addView(btnStandard2);
        standardToggle.addView(btnStandard3);
        standardToggle.addView(btnStandard4);
        standardToggle.addView(btnStandard5);
        standardToggle.addView(btnStandard6);
        standardToggle.addView(btnStandard7);

        // Exactly one standard is selected at all times; selecting a checked button again cannot
        // clear it.
        standardToggle.setSingleSelection(true);
        standardToggle.setSelectionRequired(true);

        // Set the initial state: select the button of the standard being shown
        standardToggle.check(standardIndex + 1);

        // The listener is added after the initial check, so selecting the starting button does not
        // trigger saveState or a second load.
        standardToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // With single selection, the previously checked button also reports isChecked
                // false; only the newly checked one acts.
                if (isChecked) {
                    // The standard being left is mirrored to preferences before another is loaded.
                    saveState();
                    // Button with checkedId is selected
                    if(checkedId==1) { standardIndex=0; loadStandard(); }
                    // Each branch sets the index before loadStandard, because loadStandard builds
                    // its database path from standardIndex.
                    if(checkedId==2) { standardIndex=1; loadStandard(); }
                    if(checkedId==3) { standardIndex=2; loadStandard(); }
                    if(checkedId==4) { standardIndex=3; loadStandard(); }
                    if(checkedId==5) { standardIndex=4; loadStandard(); }
                    if(checkedId==6) { standardIndex=5; loadStandard(); }
                    if(checkedId==7) { standardIndex=6; loadStandard(); }
                }
            }
        });

        // The toggle row goes above the title bar and the scrolling content.
        standardLayout.addView(standardToggle);
        mainLayout.addView(standardLayout);


        // Categories are stacked vertically in contentLayout inside the scroll view;
        // refreshContent refills it.
        ScrollView sView = new ScrollView(this);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setClipToPadding(false);

        // Side padding widens with screen width; the narrowest band also adds 8 padUnits at the
        // bottom, leaving room above the floating add button.
        if(dpWidth <450) {
            contentLayout.setPadding(3*padUnit, padUnit, 3*padUnit, 8*padUnit);
        } else if(dpWidth <600) {
            contentLayout.setPadding(screenWidth/10, padUnit, screenWidth/10, padUnit);
        } else if(dpWidth <850) {
            contentLayout.setPadding(screenWidth/8, padUnit, screenWidth/8, padUnit);
        } else {
            contentLayout.setPadding(screenWidth/6, padUnit, screenWidth/6, padUnit);
        }

        sView.addView(contentLayout);

        // The title bar uses the same horizontal padding bands as the content, so the title lines
        // up with the category cards.
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        if(dpWidth <450) {
            topBar.setPadding(3*padUnit, padUnit, 3*padUnit, padUnit);
        } else if(dpWidth <600) {
            topBar.setPadding(screenWidth/10, padUnit, screenWidth/10, padUnit);
        } else if(dpWidth <850) {
            topBar.setPadding(screenWidth/8, padUnit, screenWidth/8, padUnit);
        } else {
            topBar.setPadding(screenWidth/6, padUnit, screenWidth/6, padUnit);
        }

        // These widths match the itemWidth plus 20 dp used for category titles in createViews. At
        // 1080 px and scale 2.625: 864 + 52 = 916 px.
        int titleWidth = 0;
        if(dpWidth <450) {
            titleWidth=(8*screenWidth/10)+(int)(20*scale);
        } else if(dpWidth <600) {
            titleWidth=((8*screenWidth/10)*8/10)+(int)(20*scale);
        } else if(dpWidth <850) {
            titleWidth=((3*screenWidth/4)*8/10)+(int)(20*scale);
        } else {
            titleWidth=((2*screenWidth/3)*8/10)+(int)(20*scale);
        }

        titleView = new TextView(this);
        titleView.setTextSize(17);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(ContextCompat.getColor(this, R.color.ClassplannerColour));
        titleView.setWidth(titleWidth);
        titleView.setSingleLine(true);

        // Opens the standard's menu, with options to edit the title, import categories and reset.
        titleMenuIcon = new ImageView(this);
        titleMenuIcon.setImageResource(R.drawable.menu2);
        titleMenuIcon.setPadding(padUnit,padUnit,padUnit,padUnit);
        titleMenuIcon.setBackgroundResource(typedValue.resourceId );
        titleMenuIcon.setColorFilter(ContextCompat.getColor(this, R.color.transparentColour), PorterDuff.Mode.MULTIPLY);
        // The icon is passed as the anchor, so the popup appears next to it.
        titleMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titlePopupOptions(titleMenuIcon);
            }
        });

        topBar.addView(titleView);
        topBar.addView(titleMenuIcon);

        mainLayout.addView(topBar);
        mainLayout.addView(sView);

        // Overlay bar pinned to the bottom end of the frame, holding the add-category button on
        // top of the content.
        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(GravityCompat.END|Gravity.BOTTOM);
        bottomBar.setClipChildren(false);
        bottomBar.setClipToPadding(false);
        // Wider screens get more inset from the right and bottom edges.
        if(dpWidth>720) {
            bottomBar.setPadding(padUnit, padUnit, 5*padUnit, 6*padUnit);
        } else {
            bottomBar.setPadding(padUnit, padUnit, 3*padUnit, 3*padUnit);
        }

        // Extended button that opens the new-category dialog for the next free slot.
        ExtendedFloatingActionButton addCategoryButton = new ExtendedFloatingActionButton(this);
        Drawable drawableAdd = getDrawable(R.drawable.bookmarkaddpurple);
        addCategoryButton.setText(getString(R.string.new_category));
        drawableAdd.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
        addCategoryButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.purple)));
        addCategoryButton.setTextColor(ContextCompat.getColor(this, R.color.black));
        addCategoryButton.setIcon(drawableAdd);
        // The next free slot is index categoryCount, so a new category is appended after the last
        // one.
        addCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at maxCategories, because the view and data arrays have no slot beyond it.
                if(categoryCount< maxCategories) {
                    showCategoryEditDialog(categoryCount, true);
                } else {
                    showMessage(getString(R.string.alert), getString(R.string.the_maximum) + " " + maxCategories + " " + getString(R.string.categories_are_allowed));
                }
            }
        });
        bottomBar.addView(addCategoryButton);

        // The frame layers bottomBar over mainLayout, so the button floats above the scrolling
        // list.
        FrameLayout fLayout = new FrameLayout(this);
        fLayout.addView(mainLayout);
        fLayout.addView(bottomBar);


        setContentView(fLayout);
    }



    /**
     * Tints the info action icon; it assumes standards_menu defines action_info.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Change color of icons here
        menu.findItem(R.id.action_info).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.timetableColour), PorterDuff.Mode.MULTIPLY);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the toolbar title each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        toolbar.setTitle(getString(R.string.standards));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.standards_menu, menu);
        return true;
    }

    /**
     * Up saves the current standard to preferences and then closes the screen; the PDF item starts
     * an export, and help opens a video in a viewer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // saveState runs before finish, so the preferences mirror the last standard shown.
            case android.R.id.home:
                saveState();
                finish();

                break;
            // The switch has no return in its cases, so every handled item still falls through to
            // the superclass result.
            case R.id.menuPDF:
                exportPdf(); break;
            case R.id.action_help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=_nIi5n1djyo")));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the chosen standard across recreation; onCreate reads this key before it reads the
     * intent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("standardsInt", standardIndex);

    }

    /**
     * Views are rebuilt and data reloaded on each start, so returning to the screen shows the
     * latest database contents.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Must come before loadStandard, because refreshContent uses the view arrays that
        // createViews fills.
        createViews();
        loadStandard();
    }


    /**
     * Creates the full grid of category and item views (maxCategories by maxItems), sized for the
     * current layout band. Each menu icon's click handler captures its own indices, so the views
     * never need rebinding.
     */
    public void createViews()
    {

        // itemWidth is the text width of an item, and the title width adds 20 dp; category text
        // then subtracts 40 dp from that to leave room for its menu icon.
        int titleWidth = 0;
        int itemWidth =0;
        if(dpWidth <450) {
            itemWidth=8*screenWidth/10;
            titleWidth=itemWidth+(int)(20*scale);
        } else if(dpWidth <600) {
            itemWidth=(8*screenWidth/10)*8/10;
            titleWidth=itemWidth+(int)(20*scale);
        } else if(dpWidth <850) {
            itemWidth=((3*screenWidth/4)*8/10);
            titleWidth=itemWidth+(int)(20*scale);
        } else {
            itemWidth=((2*screenWidth/3)*8/10);
            titleWidth=itemWidth+(int)(20*scale);
        }

        // Every slot is built, whether or not it is used, so refreshContent only has to attach
        // views.
        for(int i = 0; i< maxCategories; i++) {
            categoryLayouts[i] = new LinearLayout(this);
            categoryLayouts[i].setOrientation(LinearLayout.VERTICAL);
            categoryLayouts[i].setBackgroundResource( R.drawable.rounded_standards );
            categoryLayouts[i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.MULTIPLY);
            categoryLayouts[i].setPadding(2*padUnit,2*padUnit,2*padUnit,2*padUnit);
            // Elevation gives the category cards a shadow against the background.
            categoryLayouts[i].setElevation(5);

            headerLayouts[i] = new LinearLayout(this);
            headerLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            headerLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
            headerLayouts[i].setPadding(0,2*padUnit,0,0);
            headerLayouts[i].setElevation(5);

            categoryViews[i] = new TextView(this);
            categoryViews[i].setTextSize(17);
            categoryViews[i].setWidth(titleWidth-(int)(40*scale));
            categoryViews[i].setPadding(padUnit,2*padUnit,padUnit,2*padUnit);
            categoryViews[i].setTextColor(ContextCompat.getColor(this, R.color.ClassplannerColour));
            // An effectively final copy of i, needed for capture in the anonymous listener.
            int finalI2 = i;

            categoryMenuIcons[i] = new ImageView(this);
            categoryMenuIcons[i].setImageResource( R.drawable.menu2 );
            categoryMenuIcons[i].setPadding(padUnit, padUnit, padUnit, padUnit);
            categoryMenuIcons[i].setBackgroundResource(typedValue.resourceId );
            categoryMenuIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.transparentColour), PorterDuff.Mode.MULTIPLY);
            // Opens the category menu for this slot index; the index is fixed, so the menu acts on
            // whatever category currently sits in slot i.
            categoryMenuIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategoryMenu(categoryMenuIcons[finalI2], finalI2);
                }
            });

            headerLayouts[i].addView(categoryViews[i]);
            headerLayouts[i].addView(categoryMenuIcons[i]);

            // Builds each item row as a text view followed by its menu icon.
            for(int j = 0; j< maxItems; j++) {
                itemLayouts[i][j] = new LinearLayout(this);
                itemLayouts[i][j].setOrientation(LinearLayout.HORIZONTAL);
                itemLayouts[i][j].setGravity(Gravity.CENTER_VERTICAL);

                itemViews[i][j] = new TextView(this);
                itemViews[i][j].setTextSize(14);
                itemViews[i][j].setWidth(itemWidth);
                itemViews[i][j].setPadding(3*padUnit,2*padUnit,padUnit,2*padUnit);
                itemViews[i][j].setTextColor(ContextCompat.getColor(this, R.color.timetableColour));
                // Loop indices copied into effectively final locals for capture by the listener
                // below.
                int finalI = i;
                int finalJ = j;

                itemMenuIcons[i][j] = new ImageView(this);
                itemMenuIcons[i][j].setImageResource( R.drawable.menu2 );
                itemMenuIcons[i][j].setPadding(padUnit, padUnit, padUnit, padUnit);
                itemMenuIcons[i][j].setBackgroundResource(typedValue.resourceId );
                itemMenuIcons[i][j].setColorFilter(ContextCompat.getColor(this, R.color.transparentColour), PorterDuff.Mode.MULTIPLY);
                // Opens edit and remove actions for item j of category i.
                itemMenuIcons[i][j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenu(itemMenuIcons[finalI][finalJ], finalI, finalJ);
                    }
                });

                itemLayouts[i][j].addView(itemViews[i][j]);
                itemLayouts[i][j].addView(itemMenuIcons[i][j]);
            }


        }

    }

    /**
     * Reads the node of the current standard once and replaces all category data. The read is
     * asynchronous, so the screen is redrawn only when the callback arrives.
     */
    public void loadStandard()
    {

        // A single-value listener fires once and is not kept, so later database changes do not
        // redraw the screen by themselves.
        ValueEventListener standardListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Fresh arrays discard any leftover entries from the standard shown before.
                categoryTitles = new String[maxCategories];
                itemTexts = new String[maxCategories][maxItems];
                itemCounts = new int[maxItems];

                Log.e("CP3", "snapshot"+dataSnapshot.toString());

                // The node's children are the optional "sTitle" and "category0", "category1" and
                // so on. For example, sTitle plus three categories gives four children, and
                // categoryCount is 3.
                if(dataSnapshot.hasChild("sTitle")) {
                    Object sTitle = dataSnapshot.child("sTitle").getValue();
                    standardTitle = sTitle.toString();
                    // Assumes every child other than sTitle is a category; any other child would
                    // raise the count.
                    categoryCount = (int) (dataSnapshot.getChildrenCount() - 1);
                } else {
                    // Without a stored title, the default is the label followed by the one-based
                    // number, such as "Standard 3" for index 2.
                    standardTitle = getString(R.string.standard) + " " + (standardIndex + 1);
                    categoryCount = (int) dataSnapshot.getChildrenCount();
                }


                // Categories are read by position key, so a gap in the numbering leaves that slot
                // without a title.
                for (int i = 0; i< categoryCount; i++) {
                    DataSnapshot data = dataSnapshot.child("category" + i);
                    itemCounts[i] = 0;
                    // A category node without cTitle keeps a count of 0 and a null title.
                    if (data.hasChild("cTitle")) {
                        Object cTitle = data.child("cTitle").getValue();
                        categoryTitles[i] = cTitle.toString();
                        // Items are children "0", "1" and so on next to cTitle, so a node with
                        // cTitle and five items gives itemCounts 5.
                        itemCounts[i] = (int) (data.getChildrenCount() - 1);
                        for (int j = 0; j < itemCounts[i]; j++) {
                            // Items are looked up by their numeric key as a string; the keys must
                            // run contiguously from 0.
                            Object item = data.child(j+ "").getValue();
                            itemTexts[i][j] = item.toString();
                        }
                    }
                }

                // Runs on the main thread after the arrays are filled, so the views show the new
                // data.
                refreshContent();
            }

            // A cancelled read leaves the previous data and views in place.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Path: users/<uid>/standards/standard<index>.
        Query standardQuery = database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex);
        standardQuery.addListenerForSingleValueEvent(standardListener);
    }


    /**
     * Reattaches the prebuilt views to match categoryCount and itemCounts, turning the "#!"
     * markers into line breaks.
     */
    public void refreshContent()
    {

        // An empty stored title falls back to the numbered default; otherwise each "*!" is shown
        // as a comma.
        if(standardTitle.equals("")) {
            titleView.setText(getString(R.string.standard) + " "+(standardIndex+1));
        } else {
            titleView.setText(standardTitle.replace("*!",","));
        }

        // Removing and re-adding every view keeps the screen in step with deletions and reorders
        // without tracking single changes.
        contentLayout.removeAllViews();



        // Each card is a header followed by its item rows and then a blank spacer line.
        for (int i = 0; i< categoryCount; i++) {

            // The card's children are cleared first, because views reused from an earlier redraw
            // would otherwise be added twice.
            categoryLayouts[i].removeAllViews();


            categoryViews[i].setText(categoryTitles[i].replace("#!","\n"));

            categoryLayouts[i].addView(headerLayouts[i]);

            // Only the first itemCounts[i] rows are attached, so stale text in higher slots stays
            // hidden.
            for(int j = 0; j< itemCounts[i]; j++ ) {
                itemViews[i][j].setText(itemTexts[i][j].replace("#!","\n"));
                categoryLayouts[i].addView(itemLayouts[i][j]);
            }

            // A one-space text view used as a vertical gap between cards.
            TextView tempText = new TextView(this);
            tempText.setText(" ");


            contentLayout.addView(categoryLayouts[i]);
            contentLayout.addView(tempText);

        }


    }

    /**
     * Mirrors the current standard to preferences. Key "sc"+index holds " |title|cat0|cat1| " and
     * each key "ssc"+index+"-"+i holds " |item0|item1| " for category i.
     */
    public void saveState()
    {

        // Example: the title "Math" with categories "A" and "B" gives " |Math|A|B| ".
        String completeValue=" |" + standardTitle + "|";

        // Only positions below categoryCount are written; keys for higher positions are left as
        // they are.
        for (int i = 0; i< categoryCount; i++) {

            completeValue += categoryTitles[i] + "|";

            String categoryValue = " |";

            for(int j = 0; j< itemCounts[i]; j++ ) {
                categoryValue += itemTexts[i][j] + "|";
            }

            categoryValue += " ";

            // For standard 0, category 1 with items "x" and "y" gives key "ssc0-1" and value "
            // |x|y| ".
            prefsEditor.putString("ssc" + standardIndex + "-" + i, categoryValue);
        }


        // The trailing space matches the leading " |", so both ends of the stored string carry a
        // space.
        completeValue += " ";

        prefsEditor.putString("sc"+standardIndex, completeValue);
        // commit writes synchronously, so the data is stored before finish or before the next
        // standard loads.
        prefsEditor.commit();
    }

    /**
     * Shows a modal alert with only an OK button; it must be dismissed by that button.
     */
    public void showMessage(String title, String message ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(
                false).setNegativeButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }


    /**
     * Popup for the standard itself, with ids 0, 1 and 2 for edit title, import from clipboard and
     * reset.
     */
    public void titlePopupOptions(View iconAnchor) {

        // Ids are given explicitly so the listener can tell the options apart by number.
        PopupMenu popup = new PopupMenu(this, iconAnchor);
        popup.getMenu().add(0, 0, 0, getString(R.string.edit_title));
        popup.getMenu().add(0, 1, 0, getString(R.string.import_categories));
        popup.getMenu().add(0, 2, 0, getString(R.string.reset));


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each option is checked with its own if, and the listener returns true for any
                // id.
                if (item.getItemId() == 0) {
                    showTitleEditDialog();
                }
                // Imports one category from clipboard text: the first line is its title and each
                // later line is an item.
                if (item.getItemId() == 1) {
                    // The import appends at slot categoryCount, so the screen must have a free
                    // slot.
                    if(categoryCount<maxCategories) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService( CLIPBOARD_SERVICE );
                        // A clip of a URI or image has no text, so it imports nothing.
                        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt( 0 ).getText() != null) {
                            // Only the first clip item is read.
                            String importString = clipboard.getPrimaryClip().getItemAt( 0 ).getText().toString();
                            // Java drops trailing empty strings, so text of only newlines such as
                            // "\n\n" gives an empty array; "abc\n" gives one element.
                            String[] complete = importString.split( "\n" );

                            // Lines past the title and maxItems items are dropped; with maxItems
                            // 30 the cap is 31 lines.
                            int finalLine = complete.length;

                            // first line is the category title, the rest must fit into the item slots
                            if ( finalLine > maxItems + 1) {
                                finalLine = maxItems + 1;
                            }

                            // The title and items are collected here, then sent to the new
                            // category's node in one updateChildren call.
                            Map<String, Object> childUpdates = new HashMap<>();

                            // Zero lines means the clipboard held only line breaks, which triggers
                            // the alert below.
                            if(finalLine>=1) {
                                categoryTitles[categoryCount] = complete[0];
                                DatabaseReference newCategoryRef= database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex+"/category"+categoryCount);
                                childUpdates.put("/cTitle", categoryTitles[categoryCount]);

                                // Example: three lines give the title plus two items, with
                                // itemCounts 2 and keys "/0" and "/1".
                                if(finalLine>1) {
                                    itemCounts[categoryCount] = finalLine-1;
                                    for (int i=1; i<finalLine; i++) {
                                        itemTexts[categoryCount][i-1] = complete[i];
                                        childUpdates.put("/"+(i-1), itemTexts[categoryCount][i-1]);
                                    }
                                } else {
                                    itemCounts[categoryCount] = 0;
                                }

                                // Incremented only after the slot at the old count has been
                                // filled, so the new category takes index categoryCount.
                                categoryCount++;


                                // Paths are relative to category<categoryCount-1 before
                                // increment>, the slot that was just filled.
                                newCategoryRef.updateChildren(childUpdates);
                                refreshContent();
                            } else {
                                // Reached only when splitting produced no lines.
                                showMessage(getString(R.string.alert), getString(R.string.no_items_found));
                            }

                        }
                    } else {
                        // The category limit has been reached, so nothing is imported.
                        showMessage(getString(R.string.alert), getString(R.string.the_maximum) + " " + maxCategories + " " + getString(R.string.categories_are_allowed));
                    }
                }
                // Reset confirms before it deletes the whole standard.
                if (item.getItemId() == 2) {
                    showResetDialog();
                }

                return true;
            }
        });

        popup.show();
    }


    /**
     * Dialog for adding a category at slot index (newItem true) or renaming an existing one. On
     * save it writes only the cTitle child and then redraws.
     */
    public void showCategoryEditDialog(final int index, boolean newItem)
    {
        final EditText input = new EditText(this);
        String titleMessage;
        String btn;
        // A new category starts with an empty input; an edit preloads the stored title, "#!"
        // markers included.
        if(newItem) {
            titleMessage = getString(R.string.new_category);
            btn = getString(R.string.add);
        } else {
            // The stored form is shown raw, so "#!" markers appear as typed.
            input.setText(categoryTitles[index]);
            titleMessage = getString(R.string.edit_category);
            btn = getString(R.string.save);
        }


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setPadding(2*padUnit,padUnit,2*padUnit,padUnit);

        // Text input with sentence capitalisation; single-line mode is then turned off so the text
        // can wrap.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(false);

        layout.addView(input);

        alertDialogBuilder.setView(layout);

        // The dialog cannot be cancelled from outside; only Save or Cancel closes it.
        alertDialogBuilder.setTitle(titleMessage).setCancelable(false).setPositiveButton(btn,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                categoryTitles[index] = input.getText().toString();
                categoryViews[index].setText(categoryTitles[index]);

                // For a new category, index equals categoryCount before the increment, so this
                // zeroes its item count and claims the slot.
                if ( newItem ) {
                    itemCounts[categoryCount++] = 0;
                }

                // Path: users/<uid>/standards/standard<index>/category<index>/cTitle; existing
                // items of the category are untouched.
                DatabaseReference categoryRef = database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex+"/category"+index+"/cTitle");
                categoryRef.setValue(categoryTitles[index]);

                // Redraws so a new category gets its card attached.
                refreshContent();

                // Hides the keyboard, which the requestFocus below can leave open after the dialog
                // closes.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

        // Create is called before show so the window's soft input mode can be set.
        Dialog dialog = alertDialogBuilder.create();
        // Resize mode keeps the input visible above the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        dialog.show();

        // Focus goes to the input once the dialog is shown.
        input.requestFocus();
    }


    /**
     * Dialog for adding an item at position index2 of category index, or editing it. On save it
     * writes that one numbered child and then redraws.
     */
    public void showItemEditDialog(final int index, final int index2, boolean newItem)
    {
        final EditText input = new EditText(this);
        String titleMessage;
        String btn;
        // New items are appended, because callers pass itemCounts[index] as index2.
        if(newItem) {
            titleMessage = getString(R.string.new_item) + " " + categoryTitles[index];
            btn = getString(R.string.add);

        } else {
            input.setText(itemTexts[index][index2]);
            titleMessage = getString(R.string.edit_item);
            btn = getString(R.string.save);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setPadding(2*padUnit,padUnit,2*padUnit,padUnit);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(false);

        layout.addView(input);

        alertDialogBuilder.setView(layout);

        // Save stores the raw text in the array and in the view before the database write.
        alertDialogBuilder.setTitle(titleMessage).setCancelable(false).setPositiveButton(btn,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                itemTexts[index][index2] = input.getText().toString();
                itemViews[index][index2].setText(itemTexts[index][index2]);

                // Only a new item raises the count, which is what makes its appended row visible
                // in refreshContent.
                if ( newItem ) {
                    itemCounts[index]++;
                }

                // Path: .../category<index>/<index2>, the numeric key that loadStandard reads
                // back.
                DatabaseReference item = database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex+"/category"+index+"/"+index2);
                item.setValue(itemTexts[index][index2]);

                refreshContent();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

        Dialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        dialog.show();

        input.requestFocus();
    }


    /**
     * Edits the standard's title. The input shows each "*!" as a comma, and the saved text goes to
     * sTitle as typed.
     */
    public void showTitleEditDialog()
    {
        final EditText input = new EditText(this);
        // "*!" markers are shown as commas in the input, the same way refreshContent displays
        // them.
        input.setText(standardTitle.replace("*!",","));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setPadding(2*padUnit,padUnit,2*padUnit,padUnit);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(false);

        layout.addView(input);

        alertDialogBuilder.setView(layout);

        // Save updates the title view and the database; unlike the other dialogs it does not call
        // refreshContent.
        alertDialogBuilder.setTitle(getString(R.string.edit_title)).setCancelable(false).setPositiveButton(getString(R.string.save),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // This becomes the title that saveState writes to preferences.
                standardTitle = input.getText().toString();
                titleView.setText(standardTitle);

                // Path: .../standard<index>/sTitle. Its presence makes loadStandard subtract one
                // from the category count.
                DatabaseReference titleRef = database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex+"/sTitle");
                titleRef.setValue(standardTitle);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

        Dialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        dialog.show();

        input.requestFocus();
    }

    /**
     * Confirmation dialog that deletes the whole standard node and clears the local data.
     */
    public void showResetDialog()
    {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Only the positive button resets; the negative button just closes the dialog.
        alertDialogBuilder.setTitle(getString(R.string.alert)).setMessage(getString(R.string.reset_standards)).setCancelable(false).setPositiveButton(getString(R.string.reset),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

                // Deletes sTitle and every category of this standard in one call.
                DatabaseReference standardRef = database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex);
                standardRef.removeValue();

                // Zero categories makes refreshContent attach no cards.
                categoryCount = 0;
                standardTitle = getString(R.string.standard) + " " + (standardIndex+1);

                // New arrays replace the old ones, so no stale text remains in any slot.
                categoryTitles = new String[maxCategories];
                itemTexts = new String[maxCategories][maxItems];
                itemCounts = new int[maxItems];

                refreshContent();
            }
        })
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {


                    }
                });

        Dialog dialog = alertDialogBuilder.create();

        dialog.show();


    }

    /**
     * Popup for one category slot, with ids 0, 1 and 2 for edit, add item and delete.
     */
    public void showCategoryMenu(View iconAnchor, final int index)
    {

        PopupMenu popup = new PopupMenu(this, iconAnchor);
        popup.getMenu().add(0, 0, 0, getString(R.string.edit_category));
        popup.getMenu().add(0, 1, 0, getString(R.string.add_item));
        popup.getMenu().add(0, 2, 0, getString(R.string.delete));


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Renames the category in place.
                if (item.getItemId() == 0) {
                    showCategoryEditDialog(index, false);
                }
                // Adding an item appends it at position itemCounts[index].
                if (item.getItemId() == 1) {
                    // The limit matches the second dimension of the item arrays.
                    if(itemCounts[index]<maxItems) {
                        showItemEditDialog(index, itemCounts[index], true);
                    } else {
                        showMessage(getString(R.string.alert), getString(R.string.the_maximum) + " " + maxItems + " " + getString(R.string.items_are_allowed));
                    }
                }
                // Deletes the category at index by moving each later category down one place,
                // locally and in the database.
                if (item.getItemId() == 2) {
                    // The last node is removed first, because after the shift its content lives
                    // one slot lower.
                    DatabaseReference deleteCategoryRef = database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex+"/category"+(categoryCount-1));
                    deleteCategoryRef.removeValue();
                    // Example: with three categories, deleting index 0 removes category2, rewrites
                    // category0 from the old category1 and category1 from the old category2,
                    // leaving two.
                    for(int i=index; i<categoryCount-1; i++) {
                        Map<String, Object> childUpdates = new HashMap<>();
                        DatabaseReference overwriteCategoryRef = database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex+"/category"+i);
                        // The node is cleared before it is rewritten, so items beyond the shifted
                        // category's count do not survive under this node.
                        overwriteCategoryRef.removeValue();

                        // Reads slot i+1 before it is overwritten in a later pass, so the shift
                        // must run in ascending order.
                        categoryTitles[i] = categoryTitles[i+1];
                        childUpdates.put("/cTitle", categoryTitles[i]);
                        for(int j=0; j<itemCounts[i+1]; j++) {
                            itemTexts[i][j] = itemTexts[i+1][j];
                            childUpdates.put("/" + j, itemTexts[i][j]);
                        }
                        // Writes the moved title and items as children of the cleared node.
                        overwriteCategoryRef.updateChildren(childUpdates);
                        itemCounts[i] = itemCounts[i+1];
                    }
                    // Clears the freed last slot, so it holds no leftover text.
                    categoryTitles[categoryCount-1] = "";
                    for(int j=0; j<itemCounts[categoryCount-1]; j++) {
                        itemTexts[categoryCount-1][j] = "";
                    }
                    itemCounts[categoryCount-1] = 0;
                    // The count drops last, because the clearing above indexes with the old count.
                    categoryCount = categoryCount-1;



                    refreshContent();
                }

                return true;
            }
        });

        popup.show();
    }


    /**
     * Popup for one item, with ids 0 and 1 for edit and remove.
     */
    public void showItemMenu(View iconAnchor, final int index, final int index2)
    {

        PopupMenu popup = new PopupMenu(this, iconAnchor);
        popup.getMenu().add(0, 0, 0, getString(R.string.edit_item));
        popup.getMenu().add(0, 1, 0, getString(R.string.remove_item));


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    showItemEditDialog(index, index2, false);
                }
                // Removes item index2 by moving later items down one place and deleting the last
                // numbered child.
                if (item.getItemId() == 1) {
                    DatabaseReference itemRef = database.getReference("users/" + auth.getUid() + "/standards/standard"+standardIndex+"/category"+index);
                    Map<String, Object> childUpdates = new HashMap<>();
                    // In a Firebase updateChildren map, a null value deletes that child. Example:
                    // with four items, removing item 1 deletes "/3", then writes "/1" and "/2"
                    // from the old items 2 and 3.
                    childUpdates.put("/" + (itemCounts[index] - 1), null);
                    // The loop runs upward, so each slot is copied before it is overwritten.
                    for (int i = index2; i < itemCounts[index] - 1; i++) {
                        itemTexts[index][i] = itemTexts[index][i + 1];
                        childUpdates.put("/" + i, itemTexts[index][i]);
                    }
                    // The count is lowered before redraw, so the last row is detached.
                    itemCounts[index] = itemCounts[index] - 1;
                    // All moves and the deletion are sent together in one call on the category
                    // node.
                    itemRef.updateChildren(childUpdates);

                    refreshContent();
                }

                return true;
            }
        });

        popup.show();
    }


    /**
     * Renders the current standard as HTML in an off-screen WebView and turns it into a PDF once
     * the content has drawn. On success it opens the file in a PDF viewer.
     */
    public void exportPdf() {

        // Refreshes hasDocsApp before export, and again once the PDF is ready.
        checkDocsApp();

        // The WebView is never attached to a window, so its size is set by hand below.
        WebView webView = new WebView(this);
        webView.setPadding(2*padUnit,2*padUnit,2*padUnit,2*padUnit);
        // Gives the off-screen view a fixed 1000 by 1400 pixel frame to draw into.
        webView.layout(0, 0, 1000, 1400);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The HTML comes from buildHtml; a base URL is supplied so the document loads under a
        // fixed origin.
        webView.loadDataWithBaseURL("http://www.lessonplanner.example", buildHtml(), "text/html", "utf-8", null);

        // Fires on each new picture; the local scaled flag makes sure the zoom adjustment runs at
        // most once before the PDF is made.
        webView.setPictureListener(new WebView.PictureListener() {
            public boolean scaled = false;
            @Override
            public void onNewPicture(WebView view, Picture p) {
                // Acts only once loading is complete and the content has some height.
                if(view.getProgress()==100 && view.getContentHeight()>0) {
                    // Tall content is first scaled down, and its redraw raises a new picture that
                    // then takes the export branch.
                    if (view.getContentHeight() > 1000 && !scaled) {
                        // Example: a content height of 2000 gives (int)(140000/2000 - 1) = 69, an
                        // initial scale of 69 percent; a taller page gives a smaller scale.
                        int iScale = (int) ((double) 2 * 70000 / view.getContentHeight() - 1);
                        view.setInitialScale(iScale);
                        view.getSettings().setLoadWithOverviewMode(false);
                        view.getSettings().setUseWideViewPort(false);
                        view.invalidate();
                        scaled = true;
                    } else {

                        // The listener is removed, so later redraws do not start a second export.
                        view.setPictureListener(null);
                        // Characters that are not allowed in file names (\ / ? : " * > < |) become
                        // "-", so "Unit 1/2" is saved as "Unit 1-2.pdf".
                        String title = titleView.getText().toString().replaceAll("[\\\\/?:\"*><|]", "-");

                        // The PDF is saved under the app's external files directory at
                        // /PDF/<title>.pdf; the success callback rebuilds the same path.
                        PdfExporter.createPdf(SettingsStandardsView.this, webView, getExternalFilesDir(null), "/PDF/" + title + ".pdf", false, new PdfExporter.PdfCallback() {
                            @Override
                            public void onSuccess(String path) {

                                File file = new File(getExternalFilesDir(null) + "/PDF/" + title + ".pdf");
                                // The content URI comes from the app's FileProvider, whose
                                // authority is the package name plus ".provider".
                                Uri data = FileProvider.getUriForFile(SettingsStandardsView.this, getApplicationContext().getPackageName() + ".provider", file);

                                checkDocsApp();

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(data, "application/pdf");

                                // If the package checked by checkDocsApp is installed, the view
                                // intent is aimed at it; otherwise the system picks the viewer.
                                if(hasDocsApp) {
                                    intent.setPackage( "com.google.android.apps.docs" );
                                }

                                // Grants the receiving app read access to the content URI.
                                intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

                                startActivity( intent );
                            }

                            @Override
                            public void onFailure() {

                            }
                        });

                    }
                }
            }
        });
    }


    /**
     * Builds the HTML for the PDF: style sheet, optional watermark, the title as shown, and a
     * one-column table with a header row per category and a row per item.
     */
    public String buildHtml() {

        String html = "<html><head>" + getTableStyleCss() + "</head>";

        // The watermark is added only when the user is neither on trial nor a subscriber.
        if(!isTrialUser && !isSubscriber) {
            html +=  "<div class = \"watermark\"><I>" + getString(R.string.ENG) + "<I></div>";
        }

        // Uses the title as displayed, so "*!" markers already appear as commas.
        html += titleView.getText().toString() + "<br><br>";

        html += "<table width=\"100%\" border=\"0\" cellspacing = \"0\" cellpadding = \"4\">";
        for (int i = 0; i< categoryCount; i++) {

            // A blank spacer row goes before every category but the first.
            if(i>0) {
                html += "<tr><td>&nbsp</td></tr>";
            }


            // The header cell uses the roundLR class for rounded top corners, and "#!" markers
            // become HTML line breaks.
            html += "<tr><th class=\"roundLR\" BGCOLOR=\"#0F73C6\">"+categoryTitles[i].replace("#!","<br>")+"</th></tr>";

            for(int j = 0; j< itemCounts[i]; j++ ) {
                html += "<tr><td bgcolor = \"#EBEBEB\">"+ itemTexts[i][j].replace("#!","<br>")+"</td></tr>";
            }

        }
        html += "</table>";

        return html;
    }


    /**
     * Returns the style block placed in the HTML head; buildHtml uses its roundLR and watermark
     * classes.
     */
    public String getTableStyleCss() {
        StringBuilder sb = new StringBuilder();
        sb.append("<style>\n");
        sb.append(".zui-table {\n");
        sb.append("    border: solid 1px #DDEEEE;\n");
        sb.append("    border-collapse: collapse;\n");
        sb.append("    border-spacing: 0;\n");
        sb.append("    font: normal 13px Arial, sans-serif;\n");
        sb.append("}\n");
        sb.append(".zui-table thead th {\n");
        sb.append("    background-color: #DDEFEF;\n");
        sb.append("    color: #336B6B;\n");
        sb.append("    padding: 10px;\n");
        sb.append("    text-align: left;\n");
        sb.append("}\n");
        sb.append(".zui-table tbody td {\n");
        sb.append("    border: solid 1px #DDEEEE;\n");
        sb.append("    color: #333;\n");
        sb.append("    padding: 10px;\n");
        sb.append("    text-shadow: 1px 1px 1px #fff;\n");
        sb.append("}\n");
        sb.append(".zui-table-rounded {\n");
        sb.append("    border: none;\n");
        sb.append("}\n");
        sb.append(".zui-table-rounded thead th {\n");
        sb.append("    background-color: #0F73C6 !important;\n");
        sb.append("    border: none;\n");
        sb.append("    color: #FFFFFF\n");
        sb.append("}\n");
        sb.append(".zui-table-rounded thead th:first-child {\n");
        sb.append("    border-radius: 10px 0 0 0;\n");
        sb.append("}\n");
        sb.append(".zui-table-rounded thead th:last-child {\n");
        sb.append("    border-radius: 0 10px 0 0;\n");
        sb.append("}\n");
        sb.append(".zui-table-rounded tbody td {\n");
        sb.append("    border: none;\n");
        sb.append("    border-top: solid 1px #3C3C3C;\n");
        sb.append("    background-color: #EBEBEB !important;\n");
        sb.append("}\n");
        sb.append(".zui-table-rounded tbody tr:last-child td:first-child {\n");
        sb.append("    border-radius: 0 0 0 10px;\n");
        sb.append("}\n");
        sb.append(".zui-table-rounded tbody tr:last-child td:last-child {\n");
        sb.append("    border-radius: 0 0 10px 0;\n");
        sb.append("}\n");
        sb.append("td.orange {background-color: #ff9933;}\n");
        sb.append("th.roundRight {border-radius: 0 10px 0 0;\n");
        sb.append("    color: #FFFFFF}\n");
        sb.append("th.roundLeft {border-radius: 10px 0 0 0;\n");
        sb.append("color: #FFFFFF}\n");
        sb.append("th.roundLR {border-radius: 10px 10px 0 0;\n");
        sb.append("    color: #FFFFFF}\n");
        sb.append("td.roundBottomRight {border-radius: 0 0 10px 0}\n");
        sb.append("td.roundBottomLeft {border-radius: 0 0 0 10px}\n");
        // Fixed, faint, rotated text centred near the top of the page, for the watermark div.
        sb.append(".watermark {\n");

        sb.append("    position: fixed;\n");
        sb.append("    color: #929292;\n");
        sb.append("    opacity: 0.25;\n");
        sb.append("    font-size: 130;\n");
        sb.append("    width: 100%;\n");
        sb.append("    transform: rotate(-15deg);\n");
        sb.append("    top: 10%;    \n");
        sb.append("    text-align: center;\n");
        sb.append("    background-repeat: repeat-y;\n");
        sb.append("    z-index: 0;\n");

        sb.append("}");
        sb.append("</style>\n\n");

        return sb.toString();
    }

    /**
     * Sets hasDocsApp by asking the package manager for that package's application info, which
     * throws NameNotFoundException when it is not installed.
     */
    public void checkDocsApp() {
        PackageManager pm = getPackageManager();
        // Both flags are cleared first, so a package removed since the last check reads as absent.
        isUnlocked = false;
        hasDocsApp = false;
        try {
            // Reaching the next line means the lookup succeeded and the package is installed.
            pm.getApplicationInfo("com.google.android.apps.docs",0);
            hasDocsApp = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
