/*
 * Builds a read-only weekly timetable from the class list and settings held in GlobalVar. onCreate
 * takes scale and deviceType from the intent and lays out a toolbar over a scrolling column. It
 * then calls addWeek once, or twice under week headers when twoWeekSchedule is set. addWeek walks
 * the visible weekdays, keeps each visible class that meets that day in the given week, orders
 * them by start time and adds one row per class with a colour bar, a name and a time range.
 * getStartTime and getEndTime choose between a day's own slot and the shared one by the entry's
 * sameTime flag for that week.
 */
package com.apps.ips.classplanner3;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.schedule.ScheduleHelper;
import schedule.ScheduleEntry;

/**
 * The weekly timetable of the visible classes: for each visible weekday (Sunday first), the
 * classes meeting that day in order of start time, and a second week when the schedule has two.
 */
public class ViewClassSchedule extends AppCompatActivity {

    public float scale;
    public String deviceType;
    public int padding;

    public LinearLayout timetable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Both extras are required: with no extras bundle, or no deviceType, the reads here or the
        // equals check below throw, and a missing scale gives 0 and so zero padding everywhere.
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        // Padding follows the caller's scale rather than this screen's display metrics; a scale of
        // 2 gives 10 px.
        padding = (int) (5 * scale);

        Point size = new Point();
        // Display size in pixels, used only for the tablet side margins: a 1200 px wide screen
        // gets 120 px on each side.
        getWindowManager().getDefaultDisplay().getSize(size);

        LinearLayout backGround = new LinearLayout(this);
        backGround.setOrientation(LinearLayout.VERTICAL);
        backGround.setBackgroundColor(ContextCompat.getColor(this, R.color.bgcolor));

        ScreenToolbar.add(this, backGround, getString(R.string.menu_class_schedule), true);

        timetable = new LinearLayout(this);
        timetable.setOrientation(LinearLayout.VERTICAL);
        // Tablets keep a tenth of the width free on each side.
        if (deviceType.equals("ltablet") || deviceType.equals("mtablet")) {
            timetable.setPadding(size.x / 10, padding, size.x / 10, padding * 4);
        } else {
            timetable.setPadding(padding * 2, padding, padding * 2, padding * 4);
        }

        ScrollView scrollView = new ScrollView(this);
        // Only the timetable scrolls; the toolbar above it stays in place.
        scrollView.addView(timetable);
        backGround.addView(scrollView);

        // Reads the settings and class list held in GlobalVar, which must already be loaded when
        // this screen opens.
        if (GlobalVar.sharedConfig.twoWeekSchedule) {
            addWeekHeader(getString(R.string.class_schedule_week_one));
            addWeek(0);
            addWeekHeader(getString(R.string.class_schedule_week_two));
            addWeek(1);
        } else {
            addWeek(0);
        }

        setContentView(backGround);
    }

    /**
     * Appends to the timetable at its current end, so it has to be called just before the addWeek
     * call it labels.
     */
    public void addWeekHeader(String title) {
        TextView weekText = new TextView(this);
        weekText.setText(title.toUpperCase());
        weekText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        weekText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        weekText.setTextColor(ContextCompat.getColor(this, R.color.accent));
        weekText.setPadding(padding * 2, padding * 4, padding * 2, padding);
        timetable.addView(weekText);
    }

    /**
     * Adds each visible weekday of week 1 (weekNum 0) or week 2 (weekNum 1) with its classes.
     */
    public void addWeek(int weekNum) {
        // Day names in the default locale.
        String[] weekdayNames = DateFormatSymbols.getInstance().getWeekdays();

        // day runs from 0 (Sunday) to 6 and indexes visibleDays, the meeting arrays and the
        // per-day time slots alike.
        for (int day = 0; day < 7; day++) {
            if (!GlobalVar.sharedConfig.visibleDays[day])
                continue;

            TextView dayText = new TextView(this);
            // getWeekdays() is indexed by Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
            dayText.setText(weekdayNames[Calendar.SUNDAY + day]);
            dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            dayText.setTypeface(Typeface.DEFAULT_BOLD);
            dayText.setTextColor(ContextCompat.getColor(this, R.color.fontcolor1));
            dayText.setPadding(padding * 2, padding * 3, padding * 2, padding);
            timetable.addView(dayText);

            List<ScheduleEntry> dayClasses = new ArrayList<>();
            for (ScheduleEntry entry : GlobalVar.names) {
                // weekNum 0 reads the first week's days; any other value reads the second week's.
                boolean meets = weekNum == 0 ? entry.meetsWeek1[day] : entry.meetsWeek2[day];
                if (entry.visible && meets)
                    dayClasses.add(entry);
            }
            // Unset start times (-1) go last.
            final int weekday = day;
            // List.sort is stable, so classes with equal start times keep their GlobalVar.names
            // order; start times 540, -1 and 480 sort as 480, 540, then the unset one.
            dayClasses.sort((a, b) -> Integer.compare(sortTime(getStartTime(a, weekday, weekNum)),
                    sortTime(getStartTime(b, weekday, weekNum))));

            // Every visible day keeps its header; a day with no classes gets a placeholder line
            // under it.
            if (dayClasses.isEmpty()) {
                TextView noneText = new TextView(this);
                noneText.setText(getString(R.string.view_schedule_no_classes));
                noneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                noneText.setTextColor(ContextCompat.getColor(this, R.color.fontcolor2));
                noneText.setPadding(padding * 4, padding, padding * 2, padding);
                timetable.addView(noneText);
            }

            for (ScheduleEntry entry : dayClasses) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setBackgroundColor(ContextCompat.getColor(this, R.color.bgcolorcardbox2));
                // No left padding, so the colour bar sits flush with the row's left edge.
                row.setPadding(0, padding, padding * 2, padding);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.setMargins(padding * 2, padding / 2, padding * 2, padding / 2);
                row.setLayoutParams(rowParams);

                View colorBar = new View(this);
                // colorHex holds six hex digits without the #, as the default 9E9E9E does; a
                // malformed value makes parseColor throw.
                colorBar.setBackgroundColor(Color.parseColor("#" + entry.colorHex));
                // The bar is one padding unit wide and stretches to the row's height.
                row.addView(colorBar, new LinearLayout.LayoutParams(padding, ViewGroup.LayoutParams.MATCH_PARENT));

                TextView nameText = new TextView(this);
                nameText.setText(entry.className);
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                nameText.setTextColor(ContextCompat.getColor(this, R.color.fontcolor1));
                nameText.setPadding(padding * 2, 0, padding * 2, 0);
                // Zero width with weight 1 gives the name all the space the time text leaves,
                // which pushes the time to the right end.
                row.addView(nameText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView timeText = new TextView(this);
                // The times come from the same helpers used for sorting, so the shown time and the
                // order agree.
                timeText.setText(new ScheduleHelper().formatTimes(this, getStartTime(entry, day, weekNum), getEndTime(entry, day, weekNum)));
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                timeText.setTextColor(ContextCompat.getColor(this, R.color.fontcolor2));
                row.addView(timeText);

                timetable.addView(row);
            }
        }
    }

    /**
     * Maps the unset marker -1 to Integer.MAX_VALUE so it sorts after every real time; any other
     * value passes through unchanged.
     */
    public int sortTime(int time) {
        return time == -1 ? Integer.MAX_VALUE : time;
    }

    /**
     * As ScheduleHelper reads them: index 7 holds the time shared by every day.
     */
    public int getStartTime(ScheduleEntry entry, int weekday, int weekNum) {
        // weekNum 0 reads the first week's arrays and anything else the second's; with
        // sameTimeWeek1 set and startTimeWeek1[7] = 540, every weekday of week 1 returns 540
        // whatever its own slot holds.
        if (weekNum == 0)
            return entry.sameTimeWeek1 ? entry.startTimeWeek1[7] : entry.startTimeWeek1[weekday];
        else
            return entry.sameTimeWeek2 ? entry.startTimeWeek2[7] : entry.startTimeWeek2[weekday];
    }

    /**
     * Mirrors getStartTime for end times and tests the same flag, so start and end always come
     * from the same slot.
     */
    public int getEndTime(ScheduleEntry entry, int weekday, int weekNum) {
        if (weekNum == 0)
            return entry.sameTimeWeek1 ? entry.endTimeWeek1[7] : entry.endTimeWeek1[weekday];
        else
            return entry.sameTimeWeek2 ? entry.endTimeWeek2[7] : entry.endTimeWeek2[weekday];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the superclass still handles the item and
        // gives the result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
