/*
 * Builds a general-settings screen in code: a toolbar over a scrollable card with rows for the
 * schedule type, the visible weekdays and three section titles, each opening an AlertDialog. The
 * dialogs read the shared GlobalVar.sharedConfig object and, when OK is pressed, write the new
 * values both into that object and to the Firebase Realtime Database under users/<uid>/settings,
 * then refresh the matching label. onCreate builds the labels, the shortWeekdays table and the
 * spacing unit that the dialogs rely on. onStart, which the lifecycle calls after it, fills the
 * visible-days label and rechecks the premium entitlement through RevenueCat. selectMorePopup
 * reorders rows in the parallel 20-slot class arrays by swapping a row with a neighbour.
 */
package com.apps.ips.classplanner3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import java.text.DateFormatSymbols;

public class SettingsGeneral extends AppCompatActivity {
    /**
     * Pixels per dp, taken from the launching Intent; every size below is a dp value multiplied by
     * it.
     */
    public float scale;
    public String deviceType;
    public int screenWidth;
    public int screenHeight;
    public int screenWidthDp;
    /**
     * Text size in sp; rows use baseTextSize + 2 (16) and dialog labels baseTextSize + 4 (18).
     */
    public int baseTextSize;
    /**
     * Basic padding unit in pixels; the layout paddings and row heights are small multiples of it.
     */
    public int spacing;
    public String store;
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int prefsMode = MODE_PRIVATE;
    /**
     * Filled in onCreate with the theme's selectable-item background, so clickable rows show touch
     * feedback.
     */
    public TypedValue selectableBackground;
    public String[] weekdayNames = new String[7];
    /**
     * Abbreviated day names with index 0 for Sunday through index 6 for Saturday, the same
     * indexing the visible-days dialog uses for sharedConfig.visibleDays.
     */
    public String[] shortWeekdays = new String[7];

    public GlobalVar globals = GlobalVar.getInstance();
    /**
     * Both flags start from GlobalVar in onCreate and again in onStart; isPremium can then be
     * overwritten by the RevenueCat callback.
     */
    public boolean isTrial = false;
    public boolean isPremium = false;

    // View references
    public TextView scheduleTypeView;
    public TextView visibleDaysView;
    public TextView titlesView;
    // Current selection in the schedule type dialog
    public boolean twoWeeks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTrial = GlobalVar.isReady();
        isPremium = GlobalVar.isEnabled();
        store = GlobalVar.getStore();
        // prefsMode is Context.MODE_PRIVATE, so the "UserDB" file is private to this app.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        selectableBackground = new TypedValue();
        // resolveRefs is true, so resourceId holds a drawable resource id that
        // setBackgroundResource can use directly.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        // getShortWeekdays is indexed by the Calendar constants, with SUNDAY at 1 and SATURDAY at
        // 7 and element 0 unused, so the copy shifts each entry down by one: tempWeekdays[1]
        // becomes shortWeekdays[0] and tempWeekdays[7] becomes shortWeekdays[6].
        String[] tempWeekdays = symbols.getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            shortWeekdays[i] = tempWeekdays[i + 1];
        }
        // The launching Intent has to carry extras with "scale" and "deviceType"; getExtras
        // returns null otherwise, and the next line would then throw a NullPointerException.
        Bundle bundle = getIntent().getExtras();
        scale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");
        baseTextSize = 14;
        // Five dp in pixels, truncated; at scale 2.0 spacing is 10 px, and at scale 2.75 it is
        // (int) 13.75 = 13 px.
        spacing = (int) (5 * scale);
        Point tempPoint = new Point();
        getWindowManager().getDefaultDisplay().getSize(tempPoint);
        screenWidth = tempPoint.x;
        screenHeight = tempPoint.y;
        // Screen width converted back to dp, e.g. 1080 px at scale 3.0 gives 360.
        screenWidthDp = (int) (screenWidth / scale);
        LinearLayout rootContainer = new LinearLayout(this);
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        rootContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        rootContainer.addView(toolbar);
        // Move the toolbar down by the top system inset
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets navInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Log.e("TAP4", "" + inset.top);
            Log.e("TAP4", "" + navInset.bottom);
            // The toolbar sits in a LinearLayout, so its layout params are margin params. Setting
            // topMargin to the system-bar top inset pushes it below the status bar; for example,
            // an inset of 72 px gives a 72 px margin.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = inset.top;
            v.setLayoutParams(mlp);
            // Returning CONSUMED marks the insets as handled by this listener instead of passing
            // them on unchanged.
            return WindowInsetsCompat.CONSUMED;
        });
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        // Fixed card width of 400 dp, e.g. 1200 px at scale 3.0; the height wraps the three
        // sections inside it.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams((int) (400 * scale), LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(cardParams);
        container.setBackgroundResource(R.drawable.btn_round_clear);
        // MULTIPLY tints the rounded background drawable with colorPrimaryDark2 instead of
        // replacing it.
        container.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark2), PorterDuff.Mode.MULTIPLY);
        DateFormatSymbols dfsDefault = new DateFormatSymbols();
        weekdayNames = dfsDefault.getWeekdays();
        LinearLayout visibleDaysContainer = new LinearLayout(this);
        visibleDaysContainer.setOrientation(LinearLayout.VERTICAL);
        visibleDaysContainer.setPadding(spacing, spacing, spacing, spacing);
        TextView visibleDaysLabel = new TextView(this);
        visibleDaysLabel.setText(getString(R.string.schedule_days).toUpperCase());
        visibleDaysLabel.setPadding(spacing, spacing * 2, spacing, 0);
        visibleDaysLabel.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        visibleDaysLabel.setTextSize(16.0f);
        // This label gets no text here; onStart fills it through updateVisibleDaysText, and the
        // days dialog refreshes it after each OK.
        visibleDaysView = new TextView(this);
        visibleDaysView.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
        visibleDaysView.setPadding(spacing * 3, spacing, spacing, spacing);
        visibleDaysView.setTextSize(baseTextSize + 2);
        // Uses the theme background resolved above, so the whole row shows touch feedback when
        // tapped.
        visibleDaysView.setBackgroundResource(selectableBackground.resourceId);
        visibleDaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDaysDialog();
            }
        });
        visibleDaysContainer.addView(visibleDaysLabel);
        visibleDaysContainer.addView(visibleDaysView);
        LinearLayout mainThemeContainer = new LinearLayout(this);
        mainThemeContainer.setOrientation(LinearLayout.VERTICAL);
        mainThemeContainer.setPadding(spacing, spacing, spacing, spacing);
        TextView mainThemeTitle = new TextView(this);
        mainThemeTitle.setText(getString(R.string.main_theme));
        mainThemeTitle.setPadding(spacing, spacing * 2, spacing, 0);
        mainThemeTitle.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        mainThemeTitle.setTextSize(baseTextSize + 4);
        mainThemeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mainThemeContainer.addView(mainThemeTitle);
        LinearLayout scheduleTypeContainer = new LinearLayout(this);
        scheduleTypeContainer.setOrientation(LinearLayout.VERTICAL);
        scheduleTypeContainer.setPadding(spacing, spacing, spacing, spacing);
        TextView scheduleTypeLabel = new TextView(this);
        scheduleTypeLabel.setText(getString(R.string.schedule_type).toUpperCase());
        scheduleTypeLabel.setTextSize(16.0f);
        scheduleTypeLabel.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        scheduleTypeLabel.setPadding(spacing, spacing * 2, spacing * 2, spacing);
        scheduleTypeView = new TextView(this);
        scheduleTypeView.setTextSize(18.0f);
        scheduleTypeView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary2));
        scheduleTypeView.setPadding(spacing * 2, spacing * 2, spacing * 2, spacing);
        scheduleTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScheduleDialog();
            }
        });
        // Shows the schedule type saved in the shared config when the screen opens; the schedule
        // dialog's OK handler sets the same text again after a change.
        if (GlobalVar.sharedConfig.twoWeekSchedule) {
            scheduleTypeView.setText(getString(R.string.two_weeks));
        } else {
            scheduleTypeView.setText(getString(R.string.week));
        }
        scheduleTypeContainer.addView(scheduleTypeLabel);
        scheduleTypeContainer.addView(scheduleTypeView);
        LinearLayout scheduleTitlesContainer = new LinearLayout(this);
        scheduleTitlesContainer.setOrientation(LinearLayout.VERTICAL);
        scheduleTitlesContainer.setPadding(spacing, spacing, spacing, spacing);
        TextView scheduleTitlesLabel = new TextView(this);
        scheduleTitlesLabel.setText(getString(R.string.titles).toUpperCase());
        scheduleTitlesLabel.setPadding(spacing, spacing * 2, spacing, 0);
        scheduleTitlesLabel.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        scheduleTitlesLabel.setTextSize(16.0f);
        titlesView = new TextView(this);
        titlesView.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
        titlesView.setPadding(spacing * 3, spacing, spacing, spacing);
        titlesView.setTextSize(baseTextSize + 2);
        titlesView.setBackgroundResource(selectableBackground.resourceId);
        titlesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTitlesDialog();
            }
        });
        // The three titles are shown one per line, in the same order as the three fields of the
        // titles dialog.
        titlesView.setText(GlobalVar.sharedConfig.standardTitle + "\n" + GlobalVar.sharedConfig.lessonNotesTitle + "\n" + GlobalVar.sharedConfig.homeworkTitle);
        scheduleTitlesContainer.addView(scheduleTitlesLabel);
        scheduleTitlesContainer.addView(titlesView);
        LinearLayout appSettingsContainer = new LinearLayout(this);
        appSettingsContainer.setOrientation(LinearLayout.VERTICAL);
        appSettingsContainer.setPadding(spacing, spacing, spacing, spacing);
        TextView appSettingsLabel = new TextView(this);
        appSettingsLabel.setText(getString(R.string.app_settings).toUpperCase());
        appSettingsLabel.setPadding(spacing, spacing * 2, spacing, 0);
        appSettingsLabel.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        appSettingsLabel.setTextSize(16.0f);

        TextView appLocaleLabel = new TextView(this);
        appLocaleLabel.setText(getString(R.string.app_language));
        appLocaleLabel.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
        appLocaleLabel.setPadding(spacing * 3, spacing, spacing, spacing);
        appLocaleLabel.setTextSize(baseTextSize + 2);
        appLocaleLabel.setBackgroundResource(selectableBackground.resourceId);
        appLocaleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.fromParts("package", "com.apps.ips.classplanner3", null);
                Intent intent = new Intent("com.android.settings.ACTION_APP_LOCALE_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        appSettingsContainer.addView(appSettingsLabel);
        appSettingsContainer.addView(appLocaleLabel);
        // The card shows the schedule type, the visible days and the titles, in that order.
        container.addView(scheduleTypeContainer);
        container.addView(visibleDaysContainer);
        container.addView(scheduleTitlesContainer);
        ScrollView scrollView = new ScrollView(this);
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollParams);
        // fillViewport stretches the content to at least the ScrollView's height, so a short card
        // still lays out against the full screen.
        scrollView.setFillViewport(true);
        LinearLayout scrollContainer = new LinearLayout(this);
        scrollContainer.setOrientation(LinearLayout.VERTICAL);
        scrollContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // With clipping off, the extra bottom padding of three spacing units leaves room under the
        // card at the end of a scroll.
        scrollContainer.setClipToPadding(false);
        scrollContainer.setPadding(spacing, spacing, spacing, spacing * 3);
        scrollContainer.addView(container);
        scrollView.addView(scrollContainer);
        rootContainer.addView(scrollView);
        setContentView(rootContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu inflated from menu_settings_general be shown.
        getMenuInflater().inflate(R.menu.menu_settings_general, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen and returns to the activity that opened it.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // The flags are read again on every start, so a change made on another screen shows up
        // when the user comes back.
        super.onStart();
        isTrial = GlobalVar.isReady();
        isPremium = GlobalVar.isEnabled();
        // The customer-info request is asynchronous: isPremium is first set from GlobalVar, then
        // replaced when onReceived runs. onError leaves it unchanged.
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onError(PurchasesError purchasesError) {
            }

            @Override
            public void onReceived(CustomerInfo customerInfo) {
                // A missing "Premium" entitlement and an inactive one both give false; only an
                // entitlement that is both present and active gives true.
                if (customerInfo.getEntitlements().get("Premium") != null) {
                    if (customerInfo.getEntitlements().get("Premium").isActive()) {
                        isPremium = true;
                    } else {
                        isPremium = false;
                    }
                } else {
                    isPremium = false;
                }
            }
        });
        // Runs on every start, so the visible-days label is filled the first time the screen
        // appears and stays in step with sharedConfig after returning.
        updateVisibleDaysText();
    }

    /**
     * Parallel 20-slot arrays used by selectMorePopup. classOrder holds indices into
     * GlobalVar.names, and classChecked holds the checked state for the same row.
     */
    public TextView[] classLabels = new TextView[20];
    /**
     * showDaysDialog declares its own local checkBoxes array of 7, which hides this field inside
     * that method, so the days dialog never reads or writes these 20 slots.
     */
    public CheckBox[] checkBoxes = new CheckBox[20];
    public int[] classOrder = new int[20];
    public boolean[] classChecked = new boolean[20];

    /**
     * Shows one checkbox row per weekday, prefilled from sharedConfig.visibleDays. OK saves the
     * selection only if at least one day is checked, and Cancel discards it. The dialog's views
     * are local, so each call builds a fresh dialog.
     */
    public void showDaysDialog() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(spacing * 2, spacing * 2, spacing * 2, spacing);
        ll.setGravity(Gravity.CENTER);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(ll);
        LinearLayout.LayoutParams btnParams;
        CheckBox[] checkBoxes = new CheckBox[7];
        TextView[] labels = new TextView[7];
        LinearLayout[] dayLL = new LinearLayout[7];

        for (int i = 0; i < 7; i++) {
            dayLL[i] = new LinearLayout(this);
            // Each day row fills the dialog width and is 8 spacing units tall, i.e. 40 dp.
            btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spacing * 8);
            dayLL[i].setLayoutParams(btnParams);

            checkBoxes[i] = new CheckBox(this);
            labels[i] = new TextView(this);
            labels[i].setTextSize(baseTextSize + 4);
            labels[i].setText(shortWeekdays[i]);
            dayLL[i].addView(checkBoxes[i]);
            dayLL[i].addView(labels[i]);
            ll.addView(dayLL[i]);
        }

        // Row i is prefilled from visibleDays[i], and row i's label is shortWeekdays[i], so index
        // 0 is Sunday.
        for (int i = 0; i < 7; i++) {
            if (GlobalVar.sharedConfig.visibleDays[i]) {
                checkBoxes[i].setChecked(true);
            } else {
                checkBoxes[i].setChecked(false);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(scroll);
        builder.setTitle(getString(R.string.visible_days)).setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The first pass ORs every checkbox into isChecked. If none is checked,
                        // the second loop's guard stops it before its first step, so visibleDays
                        // keeps its old values and the else branch below shows the "min_one"
                        // message.
                        boolean isChecked = false;
                        for (int i = 0; i < 7; i++) isChecked |= checkBoxes[i].isChecked();
                        // When at least one box is checked, every one of the 7 slots is
                        // overwritten with its checkbox state.
                        for (int i = 0; i < 7 && isChecked; i++) {
                            if (checkBoxes[i].isChecked()) {
                                GlobalVar.sharedConfig.visibleDays[i] = true;
                                isChecked = true;
                            } else {
                                GlobalVar.sharedConfig.visibleDays[i] = false;
                            }
                        }
                        if (isChecked) {
                            // Stores the flags as one comma-separated string, each value followed
                            // by a comma; Monday to Friday visible gives
                            // "false,true,true,true,true,true,false,".
                            String visDays = "";
                            for (int j = 0; j < 7; j++) {
                                visDays += GlobalVar.sharedConfig.visibleDays[j] + ",";
                            }
                            // The Firebase write is not awaited: the local config has already
                            // changed, and the label refresh runs right after the call.
                            database.getReference("users/" + auth.getUid() + "/settings/visibleDays").setValue(visDays);
                            updateVisibleDaysText();
                        } else {
                            showMessage(getString(R.string.min_one));
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showScheduleDialog() {
        // The pending choice starts from the saved value, so pressing OK without tapping a row
        // writes back the current setting.
        twoWeeks = GlobalVar.sharedConfig.twoWeekSchedule;
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2);
        ll.setGravity(Gravity.CENTER);

        TextView oneWeekName = new TextView(this);
        TextView oneWeekSub = new TextView(this);
        LinearLayout twoWeeksLayout = new LinearLayout(this);
        TextView twoWeeksName = new TextView(this);
        TextView twoWeeksSub = new TextView(this);
        LinearLayout oneWeek = new LinearLayout(this);

        oneWeek.setOrientation(LinearLayout.VERTICAL);
        // Tapping the one-week row highlights it with the tinted rounded background and white
        // text, clears the other row, and records the choice in twoWeeks only; nothing is saved
        // until OK.
        oneWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oneWeek.setBackgroundResource(R.drawable.btn_round_square);
                oneWeek.getBackground().setColorFilter(ContextCompat.getColor(SettingsGeneral.this, R.color.colorPrimary2), PorterDuff.Mode.MULTIPLY);
                oneWeekName.setTextColor(Color.WHITE);
                oneWeekSub.setTextColor(Color.WHITE);
                // A fully transparent color (alpha 0) removes the other row's highlight.
                twoWeeksLayout.setBackgroundColor(0x00000000);
                twoWeeksName.setTextColor(ContextCompat.getColor(SettingsGeneral.this, R.color.textPrimary));
                twoWeeksSub.setTextColor(ContextCompat.getColor(SettingsGeneral.this, R.color.textPrimary));
                twoWeeks = false;
            }
        });
        oneWeekName.setText(getString(R.string.week));
        oneWeekName.setPadding(spacing * 2, spacing * 2, spacing * 2, 0);
        oneWeekName.setTextSize(18);
        oneWeekName.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        oneWeekSub.setText(getString(R.string.one_week_repeat));
        oneWeekSub.setPadding(spacing * 3, 0, 0, spacing * 2);
        oneWeekSub.setTypeface(null, Typeface.ITALIC);
        oneWeekSub.setTextSize(16);
        oneWeekSub.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        oneWeek.addView(oneWeekName);
        oneWeek.addView(oneWeekSub);
        ll.addView(oneWeek);

        twoWeeksLayout.setOrientation(LinearLayout.VERTICAL);
        // Mirror of the one-week handler: highlights the two-week row, clears the one-week row and
        // sets twoWeeks to true.
        twoWeeksLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oneWeek.setBackgroundColor(0x00000000);
                oneWeekName.setTextColor(ContextCompat.getColor(SettingsGeneral.this, R.color.textPrimary));
                oneWeekSub.setTextColor(ContextCompat.getColor(SettingsGeneral.this, R.color.textPrimary));
                twoWeeksLayout.setBackgroundResource(R.drawable.btn_round_square);
                twoWeeksLayout.getBackground().setColorFilter(ContextCompat.getColor(SettingsGeneral.this, R.color.colorPrimary2), PorterDuff.Mode.MULTIPLY);
                twoWeeksName.setTextColor(Color.WHITE);
                twoWeeksSub.setTextColor(Color.WHITE);
                twoWeeks = true;
            }
        });
        twoWeeksName.setText(getString(R.string.two_weeks));
        twoWeeksName.setPadding(spacing * 2, spacing * 2, spacing * 2, 0);
        twoWeeksName.setTextSize(18);
        twoWeeksName.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        twoWeeksSub.setPadding(spacing * 3, 0, 0, spacing * 2);
        twoWeeksSub.setText(getString(R.string.two_week_repeat));
        twoWeeksSub.setTypeface(null, Typeface.ITALIC);
        twoWeeksSub.setTextSize(16);
        twoWeeksSub.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        twoWeeksLayout.addView(twoWeeksName);
        twoWeeksLayout.addView(twoWeeksSub);
        ll.addView(twoWeeksLayout);

        // Highlights the row that matches the saved setting before any tap, using the same styling
        // as the click handlers.
        if (GlobalVar.sharedConfig.twoWeekSchedule) {
            twoWeeksLayout.setBackgroundResource(R.drawable.btn_round_square);
            twoWeeksLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary2), PorterDuff.Mode.MULTIPLY);
            twoWeeksName.setTextColor(Color.WHITE);
            twoWeeksSub.setTextColor(Color.WHITE);
        } else {
            oneWeek.setBackgroundResource(R.drawable.btn_round_square);
            oneWeek.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary2), PorterDuff.Mode.MULTIPLY);
            oneWeekName.setTextColor(Color.WHITE);
            oneWeekSub.setTextColor(Color.WHITE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(ll);
        builder.setTitle(getString(R.string.schedule_type_title)).setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK copies the pending choice into the shared config; Cancel leaves
                        // both the config and the database as they were, since twoWeeks is seeded
                        // again on the next open.
                        GlobalVar.sharedConfig.twoWeekSchedule = twoWeeks;

                        // Saves the flag as a boolean under the user's settings node, then updates
                        // the label on the main screen to match.
                        database.getReference("users/" + auth.getUid() + "/settings/twoWeekSchedule").setValue(GlobalVar.sharedConfig.twoWeekSchedule);

                        if (GlobalVar.sharedConfig.twoWeekSchedule) {
                            scheduleTypeView.setText(getString(R.string.two_weeks));
                        } else {
                            scheduleTypeView.setText(getString(R.string.week));
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lets the user edit the three section titles in single-line fields prefilled from
     * sharedConfig. OK saves all three, including any left empty, to the database and the shared
     * config.
     */
    public void showTitlesDialog() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(spacing * 5, spacing, spacing * 5, spacing);

        final EditText standardEntry = new EditText(this);
        standardEntry.setText(GlobalVar.sharedConfig.standardTitle);
        // Single-line fields keep each title free of line breaks, so titlesView's three lines stay
        // one title each.
        standardEntry.setSingleLine(true);
        final EditText lessonNotesEntry = new EditText(this);
        lessonNotesEntry.setText(GlobalVar.sharedConfig.lessonNotesTitle);
        lessonNotesEntry.setSingleLine(true);
        final EditText homeworkEntry = new EditText(this);
        homeworkEntry.setText(GlobalVar.sharedConfig.homeworkTitle);
        homeworkEntry.setSingleLine(true);

        ll.addView(standardEntry);
        ll.addView(lessonNotesEntry);
        ll.addView(homeworkEntry);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(ll);
        builder.setTitle(getString(R.string.change_titles)).setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Each title is written as its own child of users/<uid>/settings, so the
                        // three values are stored separately.
                        DatabaseReference reference = database.getReference("users/" + auth.getUid() + "/settings");
                        reference.child("standardTitle").setValue(standardEntry.getText().toString());
                        reference.child("lessonNotesTitle").setValue(lessonNotesEntry.getText().toString());
                        reference.child("homeworkTitle").setValue(homeworkEntry.getText().toString());

                        // The shared config takes the same text that was sent to the database, and
                        // the summary label is rebuilt from it in the same order as in onCreate.
                        GlobalVar.sharedConfig.standardTitle = standardEntry.getText().toString();
                        GlobalVar.sharedConfig.lessonNotesTitle = lessonNotesEntry.getText().toString();
                        GlobalVar.sharedConfig.homeworkTitle = homeworkEntry.getText().toString();
                        titlesView.setText(GlobalVar.sharedConfig.standardTitle + "\n" + GlobalVar.sharedConfig.lessonNotesTitle + "\n" + GlobalVar.sharedConfig.homeworkTitle);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists the short name of each visible day in index order, with ", " after each one; in an
     * English locale, Monday and Tuesday visible give "Mon, Tue, ". With no day visible the label
     * is set to an empty string.
     */
    public void updateVisibleDaysText() {
        String days = "";
        for (int i = 0; i < 7; i++) {
            if (GlobalVar.sharedConfig.visibleDays[i]) {
                days += shortWeekdays[i] + ", ";
            }
        }
        visibleDaysView.setText(days);
    }

    /**
     * Long toast, used for the days dialog's warning that at least one day must stay selected.
     */
    private void showMessage(String message) {
        Toast.makeText(SettingsGeneral.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a move-up or move-down popup for the class row whose index is stored in the view's
     * tag; the chosen move swaps that row with its neighbour in the arrays and on screen.
     */
    public void selectMorePopup(final View v) {
        // The tag must hold an Integer row index from 0 to 19; the cast unboxes it, and any other
        // tag type throws a ClassCastException.
        int i = (int) v.getTag();
        PopupMenu popup = new PopupMenu(this, v);
        // Row 0 only gets "down" (item id 1) and row 19 only gets "up" (item id 0), so i - 1 and i
        // + 1 below stay within the 20 slots. For tag 5, "up" swaps rows 5 and 4 and "down" swaps
        // rows 5 and 6.
        if (i == 0) {
            popup.getMenu().add(0, 1, 0, getString(R.string.move_daily_down));
        } else if (i == 19) {
            popup.getMenu().add(0, 0, 0, getString(R.string.move_daily_up));
        } else {
            popup.getMenu().add(0, 0, 0, getString(R.string.move_daily_up));
            popup.getMenu().add(0, 1, 0, getString(R.string.move_daily_down));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item id 0 swaps row i with the row above it, and id 1 swaps it with the row
                // below. classOrder and classChecked are swapped together, so a checkbox state stays
                // with its entry in GlobalVar.names.
                if (item.getItemId() == 0) {
                    int temp = classOrder[i];
                    classOrder[i] = classOrder[i - 1];
                    classOrder[i - 1] = temp;

                    boolean tempChecked = classChecked[i];
                    classChecked[i] = classChecked[i - 1];
                    classChecked[i - 1] = tempChecked;

                    // Both swapped rows are redrawn from GlobalVar.names through the new
                    // classOrder values, and their checkboxes take the swapped checked states.
                    classLabels[i].setText(GlobalVar.names.get(classOrder[i]).className);
                    classLabels[i - 1].setText(GlobalVar.names.get(classOrder[i - 1]).className);
                    checkBoxes[i].setChecked(classChecked[i]);
                    checkBoxes[i - 1].setChecked(classChecked[i - 1]);

                }
                if (item.getItemId() == 1) {
                    int temp = classOrder[i];
                    classOrder[i] = classOrder[i + 1];
                    classOrder[i + 1] = temp;

                    boolean tempChecked = classChecked[i];
                    classChecked[i] = classChecked[i + 1];
                    classChecked[i + 1] = tempChecked;

                    classLabels[i].setText(GlobalVar.names.get(classOrder[i]).className);
                    classLabels[i + 1].setText(GlobalVar.names.get(classOrder[i + 1]).className);
                    checkBoxes[i].setChecked(classChecked[i]);
                    checkBoxes[i + 1].setChecked(classChecked[i + 1]);

                }
                return true;
            }
        });
        popup.show();
    }

}
