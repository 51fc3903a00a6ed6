/*
 * Builds, entirely in code, a scrolling screen of five cards, each showing an icon, title and
 * description and opening another app's listing in the store named by GlobalVar. onCreate reads
 * the store name and display metrics and builds each card's views into parallel arrays indexed 0
 * to 4. It then wires a click listener per index that maps the store name to a market or amzn URI,
 * fills in icons and text, and places the cards in one column or two depending on screen width. A
 * toolbar with an up arrow sits above the scroll view, and choosing the arrow finishes the
 * activity.
 */
package com.apps.ips.classplanner3;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class OtherApps extends AppCompatActivity {

    /**
     * Read once in onCreate; the click listeners switch on it when tapped, so it must be "Google"
     * or "Amazon" for a listing to open.
     */
    public String storeName;
    public float density;
    public String deviceType;
    public int screenWidth;
    public int screenHeight;
    public int dpWidth;
    public int padding;
    public GlobalVar appGlobals = GlobalVar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get "Google" or "Amazon"
        storeName = appGlobals.getStore();
        // Resolves the theme's borderless ripple so that each card's clickable row can use it as
        // its background and show touch feedback.
        TypedValue outValue = new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

        // getExtras returns null when the intent carries no extras, and the next use of bundle
        // would then throw, so callers must start this activity with extras; a missing deviceType
        // key only yields null.
        Bundle bundle = getIntent().getExtras();
        density = this.getResources().getDisplayMetrics().density;
        deviceType = bundle.getString("deviceType");
        // density converts dp to pixels: on a 2.0-density screen this padding is 10 px.
        padding = (int)(5 * density);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Width in dp decides card width and the column layout below; for example 1080 px / 2.625
        // = 411.4, truncated to 411 dp, which gives 340 dp cards in one column.
        dpWidth = (int)(screenWidth / density);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setScrollbarFadingEnabled(false);

        LinearLayout layout_main = new LinearLayout(this);
        LinearLayout rootView = new LinearLayout(this);

        layout_main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout_main.setOrientation(LinearLayout.VERTICAL);
        layout_main.setGravity(Gravity.CENTER_HORIZONTAL);

        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.explore_apps));
        rootView.addView(toolbar);

        // move the toolbar below the top inset
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the top system-bar inset moves the toolbar; the bottom navigation-bar inset is
            // logged but not used for layout.
            Log.e("TAP4",  barInsets.top + "");
            Log.e("TAP4", insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + "");
            // The cast holds because addView gave the toolbar LinearLayout.LayoutParams, which
            // extend MarginLayoutParams, and the listener is set after that addView.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = barInsets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        rootView.addView(scrollView);

        scrollView.addView(layout_main);

        // The arrays have six slots, but the loop below fills, and the rest of onCreate uses, only
        // indexes 0 to 4; slot 5 stays null.
        LinearLayout[] layout_cards = new LinearLayout[6];
        LinearLayout[] layout_clickables = new LinearLayout[6];
        LinearLayout[] layout_titles = new LinearLayout[6];
        TextView[] tv_titles = new TextView[6];
        TextView[] tv_descriptions = new TextView[6];
        ImageView[] iv_icons = new ImageView[6];
        TextView[] tv_blanks = new TextView[6];

        int padding10 = (int)(10 * density);
        // Cards are 340 dp wide, or 400 dp when the screen is wider than 500 dp; at density 2.0
        // that is 680 or 800 px.
        int cardWidth = (int)(340 * density);
        LinearLayout.LayoutParams layout_params;

        if (dpWidth > 500)
            cardWidth = (int)(400 * density);

        // Each pass builds one card: the rounded card holds a clickable row with the icon on the
        // left and a vertical column of title over description. A separate one-space TextView is
        // also made here as a spacer that is placed above the card later.
        for(int i = 0; i < 5; i++)
        {
            layout_cards[i] = new LinearLayout(this);
            layout_cards[i].setBackgroundResource(R.drawable.btn_round_white);
            // MULTIPLY blends the white rounded drawable with the toolbar_buttons color, tinting
            // the whole card that color.
            layout_cards[i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.toolbar_buttons), PorterDuff.Mode.MULTIPLY);
            layout_cards[i].setGravity(Gravity.CENTER_VERTICAL);
            layout_params = new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout_cards[i].setLayoutParams(layout_params);
            // setElevation takes pixels, so this shadow depth does not scale with density.
            layout_cards[i].setElevation(5);

            layout_clickables[i] = new LinearLayout(this);
            layout_clickables[i].setOrientation(LinearLayout.HORIZONTAL);
            layout_clickables[i].setGravity(Gravity.CENTER_VERTICAL);
            layout_clickables[i].setLayoutParams(new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The clickable row, not the card, gets the click listener and the ripple background,
            // and it spans the full cardWidth so the whole card responds to touch.
            layout_clickables[i].setClickable(true);
            layout_clickables[i].setBackgroundResource(outValue.resourceId);

            layout_titles[i] = new LinearLayout(this);
            layout_titles[i].setOrientation(LinearLayout.VERTICAL);
            layout_titles[i].setGravity(Gravity.CENTER_VERTICAL);

            tv_blanks[i] = new TextView(this);
            tv_blanks[i].setText(" ");
            tv_blanks[i].setTextSize(14);


            tv_titles[i] = new TextView(this);
            tv_titles[i].setTextSize(20);
            tv_titles[i].setTextColor(ContextCompat.getColor(this, R.color.toolbar_button_font));

            tv_descriptions[i] = new TextView(this);
            tv_descriptions[i].setTextSize(16);
            tv_descriptions[i].setTextColor(ContextCompat.getColor(this, R.color.toolbar_button_star_font));
            tv_descriptions[i].setPadding(padding10, padding10, padding10, padding10);

            iv_icons[i] = new ImageView(this);
            iv_icons[i].setPadding(padding10, padding10, padding10, padding10);

            layout_clickables[i].addView(iv_icons[i]);
            layout_clickables[i].addView(layout_titles[i]);
            layout_titles[i].addView(tv_titles[i]);
            layout_titles[i].addView(tv_descriptions[i]);

            layout_cards[i].addView(layout_clickables[i]);
        }

        layout_clickables[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                switch(storeName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.teacheraidepro4");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.teacheraidepro4");
                        break;
                    default:
                        uri = Uri.parse("");
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }
        });

        layout_clickables[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri;
                switch(storeName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.rubricscorer3");
                        break;
                    case "Amazon":
                        // On Amazon this listing uses a different package id than on Google.
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.rubricscorer2");
                        break;
                    default:
                        uri = Uri.parse("");
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }
        });

        layout_clickables[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                switch(storeName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.randomstudent3");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.randomstudent3");
                        break;
                    default:
                        uri = Uri.parse("");
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }
        });

        layout_clickables[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                switch(storeName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.teachernotes3");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.teachernotes3");
                        break;
                    default:
                        uri = Uri.parse("");
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }
        });

        layout_clickables[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                switch(storeName) {
                    case "Google":
                        uri = Uri.parse("market://details?id=com.apps.ips.dailytasktracker3");
                        break;
                    case "Amazon":
                        uri = Uri.parse("amzn://apps/android?p=com.apps.ips.dailytasktracker3");
                        break;
                    default:
                        uri = Uri.parse("");
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW,uri));
            }
        });


        // Titles get two leading spaces to set them off from the icon; descriptions rely on their
        // own 10 dp padding instead.
        iv_icons[0].setImageResource(R.drawable.ic_apps_tas);
        tv_titles[0].setText("  " + getString(R.string.teacher_aide_pro));
        tv_descriptions[0].setText(getString(R.string.intro_teacher_aide));

        iv_icons[1].setImageResource(R.drawable.ic_apps_rubric);
        tv_titles[1].setText("  " + getString(R.string.rubric_scorer_pro));
        tv_descriptions[1].setText(getString(R.string.intro_rubric_scorer));

        iv_icons[2].setImageResource(R.drawable.ic_apps_random);
        tv_titles[2].setText("  " + getString(R.string.random_student_pro));
        tv_descriptions[2].setText(getString(R.string.intro_random_student));

        iv_icons[3].setImageResource(R.drawable.ic_apps_notes);
        tv_titles[3].setText("  " + getString(R.string.teacher_notes_pro));
        tv_descriptions[3].setText(getString(R.string.intro_teacher_notes));

        iv_icons[4].setImageResource(R.drawable.ic_apps_daily_task);
        tv_titles[4].setText("  " + getString(R.string.daily_task_tracker));
        tv_descriptions[4].setText(getString(R.string.intro_daily_task));

        // gap is 10 dp in pixels and spaces the two columns from each other and from their edges.
        int gap = (int)(10 * density);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        left.setPadding(gap, gap, gap, gap);
        // Each column takes half the screen width in pixels, e.g. 540 px of a 1080 px screen, and
        // clipToPadding false lets card shadows draw into the padding.
        left.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
        left.setClipToPadding(false);

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.CENTER_HORIZONTAL);
        // The right column gets double left padding, widening the space between the columns, and
        // double bottom padding below its last card.
        right.setPadding(gap * 2, gap, gap, gap * 2);
        right.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
        right.setClipToPadding(false);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.HORIZONTAL);
        main.setGravity(Gravity.CENTER_HORIZONTAL);
        main.setPadding(padding, padding, padding, padding);
        main.addView(left);
        main.addView(right);

        // Above 900dp there are two columns: cards 0 and 1 on the left, cards 2 to 4 on the right.
        // Spacer 0 sits above both columns and every other card follows its own spacer. Narrower
        // screens stack all five cards, each preceded by its spacer.
        if(dpWidth > 900)
        {
            layout_main.addView(tv_blanks[0]);
            left.addView(layout_cards[0]);
            left.addView(tv_blanks[1]);
            left.addView(layout_cards[1]);
            right.addView(tv_blanks[2]);
            right.addView(layout_cards[2]);
            right.addView(tv_blanks[3]);
            right.addView(layout_cards[3]);
            right.addView(tv_blanks[4]);
            right.addView(layout_cards[4]);
            // left, right and main are built on every screen but attached only in this branch, so
            // narrower screens never show them.
            layout_main.addView(main);
        }
        else
        {
            layout_main.addView(tv_blanks[0]);
            layout_main.addView(layout_cards[0]);
            layout_main.addView(tv_blanks[1]);
            layout_main.addView(layout_cards[1]);
            layout_main.addView(tv_blanks[2]);
            layout_main.addView(layout_cards[2]);
            layout_main.addView(tv_blanks[3]);
            layout_main.addView(layout_cards[3]);
            layout_main.addView(tv_blanks[4]);
            layout_main.addView(layout_cards[4]);
        }

        // rootView, holding the toolbar above the scroll view, becomes the whole screen; all cards
        // were added before this point.
        setContentView(rootView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated menu in the toolbar.
        getMenuInflater().inflate(R.menu.menu_other_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // android.R.id.home is the up arrow enabled by setDisplayHomeAsUpEnabled in onCreate;
            // tapping it closes this screen and returns to the activity below it in the back
            // stack.
            case android.R.id.home:
                OtherApps.this.finish();
                break;
        }
        // The superclass result is returned for every item, including home after finish has been
        // called.
        return super.onOptionsItemSelected(item);
    }
}
