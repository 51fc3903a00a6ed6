/*
 * Maps day numbers to calendar dates and, for a class and a day, reads its start and end minutes
 * from the shared GlobalVar tables. When two-week scheduling is on, getWeekIndex turns the date
 * into a slot of globals.weekTypes, and that slot chooses between the week 1 and week 2 arrays.
 * Minute values are formatted as a time range in the device's 12- or 24-hour style, and lesson
 * lengths are derived from them. Per-day text for each class is kept in the "UserDB" preferences
 * as one comma-joined string per key: saveValue writes it and getStoredValue reads it.
 * findNextOpenDay steps from a day to a nearby day on which the class meets and no holiday falls.
 */
package app.schedule;

import android.content.Context;
import android.content.SharedPreferences;

import com.apps.ips.classplanner3.GlobalVar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day numbers used throughout count from 31 Dec 2020 as day 0; day 1 is 1 Jan 2021.
 */
public class ScheduleHelper {
    /** Minutes that getDuration gives a lesson without usable times. */
    public static final int UNTIMED_DURATION = 44;

    /**
     * Access mode passed to each getSharedPreferences call in this class.
     */
    public int mode = Context.MODE_PRIVATE;

    /**
     * Each method that reads preferences reassigns this, so it holds the instance opened by the
     * latest such call.
     */
    public SharedPreferences prefs;

    /**
     * Shared singleton whose sharedConfig, names and weekTypes every time and day lookup here
     * reads.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    public int dayCount;

    public ScheduleHelper() {
        // Size of the days-off table in findNextOpenDay: one entry per day slot, so every day up
        // to the end of 2026 fits.
        dayCount = GlobalVar.dayCount;
    }

    /**
     * Both times come from the same date and week choice, so if either one is -1 the result is the
     * empty string from formatTimes.
     */
    public String formatTimeRange(Context c, int classIndex, int day) {
        return formatTimes(c, getStartTime(classIndex, day), getEndTime(classIndex, day));
    }

    /**
     * st and end are minutes after midnight, and -1 means the time is unset. Example: 870 formats
     * as 14:30 or 2:30 PM.
     */
    public String formatTimes(Context c, int st, int end) {
        if (st == -1 || end == -1) {
            return "";
        } else {
            int startHour = (int) st / 60;
            int startMinute = st % 60;
            int endHour = (int) end / 60;
            int endMinute = end % 60;

            // Get Start and End Calendar
            Calendar calendarStart = Calendar.getInstance();
            // Only the hour and minute are replaced; the date and seconds stay at the current
            // time, and the patterns below never show them.
            calendarStart.set(Calendar.HOUR_OF_DAY, startHour);
            calendarStart.set(Calendar.MINUTE, startMinute);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.set(Calendar.HOUR_OF_DAY, endHour);
            calendarEnd.set(Calendar.MINUTE, endMinute);

            // H:mm (14:30)
            SimpleDateFormat formatter = new SimpleDateFormat("H:mm", Locale.getDefault());

            // h:mm (2:30)
            SimpleDateFormat formatterNoPm = new SimpleDateFormat("h:mm", Locale.getDefault());
            // h:mm a (2:30 PM)
            SimpleDateFormat formatterPm = new SimpleDateFormat("h:mm a", Locale.getDefault());


            // Check if Time is 24-Hour
            if (is24HourFormat(c)) {
                return formatter.format(new Date(calendarStart.getTimeInMillis())) + " - " + formatter.format(new Date(calendarEnd.getTimeInMillis()));
            } else {
                // Check if Both Times Are Before or After Noon
                if (st < 720 && end < 720 || st >= 720 && end >= 720) {
                    // 720 is noon in minutes. Example: 600 and 650 give "10:00 - 10:50 AM", with
                    // the marker only on the end time.
                    return formatterNoPm.format(new Date(calendarStart.getTimeInMillis())) + " - " + formatterPm.format(new Date(calendarEnd.getTimeInMillis()));
                } else {
                    // The range crosses noon, so both times carry their marker. Example: 690 and
                    // 750 give "11:30 AM - 12:30 PM".
                    return formatterPm.format(new Date(calendarStart.getTimeInMillis())) + " - " + formatterPm.format(new Date(calendarEnd.getTimeInMillis()));
                }

            }
        }
    }

    /**
     * set only replaces the year, month and date, so the result keeps the current time of day; a
     * negative day lands before the base date.
     */
    public Calendar getDayCalendar(int day) {
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(2020, Calendar.DECEMBER, 31);

        // toDisplay is the same object as firstDay, so add changes that one calendar in place.
        Calendar toDisplay = firstDay;
        toDisplay.add(Calendar.DATE, day);

        return toDisplay;
    }

    /**
     * Weekday is 0 for Sunday to 6 for Saturday; index 7 holds the single time used when the week's
     * sameTime flag is set.
     */
    public int getEndTime(int classIndex, int day) {
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(2020, Calendar.DECEMBER, 31);

        Calendar toDisplay = firstDay;
        toDisplay.add(Calendar.DATE, day);

        // DAY_OF_WEEK runs from 1 on Sunday to 7 on Saturday, hence the minus one.
        int weekday = toDisplay.get(Calendar.DAY_OF_WEEK) - 1;

        int weekNum = 0;

        if (globals.sharedConfig.twoWeekSchedule) {
            // A nonzero slot for this week switches to the week 2 arrays.
            weekNum = globals.weekTypes[getWeekIndex(toDisplay)];
        }

        // weekNum stays 0 when two-week scheduling is off, so only the week 1 arrays are read
        // then.
        if (weekNum == 0) {
            if (globals.names.get(classIndex).sameTimeWeek1) {
                return globals.names.get(classIndex).endTimeWeek1[7];
            } else {
                return globals.names.get(classIndex).endTimeWeek1[weekday];
            }
        } else {
            if (globals.names.get(classIndex).sameTimeWeek2) {
                return globals.names.get(classIndex).endTimeWeek2[7];
            } else {
                return globals.names.get(classIndex).endTimeWeek2[weekday];

            }
        }
    }

    /**
     * weekday and weekNum come from the caller, not from a date. With sixDaySchedule on, the alt
     * arrays are read, slot 6 holds their shared time, and weekNum is ignored.
     */
    public int getDuration(int classIndex, int weekday, int weekNum) {
        int st = -1;
        int end = -1;
        if (globals.sharedConfig.sixDaySchedule) {
            if (globals.names.get(classIndex).altSameTimes) {
                st = globals.names.get(classIndex).altStartTimes[6];
                end = globals.names.get(classIndex).altEndTimes[6];
            } else {
                st = globals.names.get(classIndex).altStartTimes[weekday];
                end = globals.names.get(classIndex).altEndTimes[weekday];
            }
        } else {
            if (weekNum == 0) {
                if (globals.names.get(classIndex).sameTimeWeek1) {
                    st = globals.names.get(classIndex).startTimeWeek1[7];
                    end = globals.names.get(classIndex).endTimeWeek1[7];
                } else {
                    st = globals.names.get(classIndex).startTimeWeek1[weekday];
                    end = globals.names.get(classIndex).endTimeWeek1[weekday];
                }
            } else {
                if (globals.names.get(classIndex).sameTimeWeek2) {
                    st = globals.names.get(classIndex).startTimeWeek2[7];
                    end = globals.names.get(classIndex).endTimeWeek2[7];
                } else {
                    st = globals.names.get(classIndex).startTimeWeek2[weekday];
                    end = globals.names.get(classIndex).endTimeWeek2[weekday];
                }
            }
        }

        // Example: 540 to 590 gives 50. A missing time, or 600 to 600, gives UNTIMED_DURATION.
        if (st == -1 || end == -1 || st >= end) {
            return UNTIMED_DURATION;
        } else {
            return end - st;
        }
    }

    /**
     * Chooses the weekday and week exactly as getEndTime does but reads the start arrays, so
     * formatTimeRange pairs two times from the same slot.
     */
    public int getStartTime(int classIndex, int day) {
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(2020, Calendar.DECEMBER, 31);

        Calendar toDisplay = firstDay;
        toDisplay.add(Calendar.DATE, day);

        int weekday = toDisplay.get(Calendar.DAY_OF_WEEK) - 1;
        int weekNum = 0;

        if (globals.sharedConfig.twoWeekSchedule) {

            weekNum = globals.weekTypes[getWeekIndex(toDisplay)];
        }

        if (weekNum == 0) {
            if (globals.names.get(classIndex).sameTimeWeek1) {
                return globals.names.get(classIndex).startTimeWeek1[7];
            } else {
                return globals.names.get(classIndex).startTimeWeek1[weekday];
            }
        } else {
            if (globals.names.get(classIndex).sameTimeWeek2) {
                return globals.names.get(classIndex).startTimeWeek2[7];
            } else {
                return globals.names.get(classIndex).startTimeWeek2[weekday];
            }
        }
    }

    /**
     * Stored strings begin with a blank entry written by saveValue, so a class's field sits at index
     * classIndex + 1. A missing key yields "".
     */
    public String getStoredValue(Context c, Integer day, Integer classIndex, String type) {

        prefs = c.getSharedPreferences("UserDB", mode);

        String prefix;
        // An unknown type falls back to "s" here, while saveValue sends one to "hw".
        switch (type) {
            case "lesson":
                prefix = "d";
                break;
            case "hw":
                prefix = "hw";
                break;
            case "standard":
                prefix = "s";
                break;
            default:
                prefix = "s";
        }
        // The key is the prefix followed by the day number, for example "hw12" for homework on day
        // 12.
        String preference = prefs.getString(prefix + day, "");

        if (preference.equals(""))
            return "";
        else {
            String[] parts = preference.split(",");

            // Example: for " ,Read,,Quiz," classIndex 0 gives "Read", 1 gives "", and 2 gives
            // "Quiz".
            return parts[classIndex + 1];
        }
    }

    /**
     * Epoch milliseconds for the day, at the current time of day, in the same way as
     * getDayCalendar.
     */
    public Long getDayMillis(Integer num) {
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(2020, Calendar.DECEMBER, 31);

        firstDay.add(Calendar.DAY_OF_MONTH, num);

        return firstDay.getTimeInMillis();
    }

    /**
     * s is a SimpleDateFormat pattern in the default locale. For example "EEE d MMM" with day 1
     * gives "Fri 1 Jan" in English.
     */
    public String formatDay(Integer num, String s) {
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(2020, Calendar.DECEMBER, 31);

        firstDay.add(Calendar.DAY_OF_MONTH, num);

        return new SimpleDateFormat(s, Locale.getDefault()).format(firstDay.getTime());
    }

    /**
     * Turns a 2021 to 2026 date back into a day number: the day of the year plus all the days of
     * earlier years since 2021. Because 2024 has 366 days, the 2025 offset is 1461. Example: 1 Mar
     * 2024 is day of year 61 and gives 1156. 2021 and any year outside the range get no offset.
     */
    public int getAbsoluteDay(Calendar cal) {
        int absDay = cal.get(Calendar.DAY_OF_YEAR);
        if (cal.get(Calendar.YEAR) == 2026) {
            absDay += 1826;
        } else if (cal.get(Calendar.YEAR) == 2025) {
            absDay += 1461;
        } else if (cal.get(Calendar.YEAR) == 2024) {
            absDay += 365 * 3;
        } else if (cal.get(Calendar.YEAR) == 2023) {
            absDay += 365 * 2;
        } else if (cal.get(Calendar.YEAR) == 2022) {
            absDay += 365;
        }

        return absDay;
    }

    /**
     * Moves up to seven days from day, forward when type is "next" and backward for any other
     * type. It returns the first day that passes the checks below, or, if none does, the day seven
     * steps away.
     */
    public Integer findNextOpenDay(Context c, int classIndex, int day, String type) {

        prefs = c.getSharedPreferences("UserDB", mode);

        // The table is indexed by day number, so every day reached while stepping must lie between
        // 0 and dayCount - 1.
        boolean[] daysOff = new boolean[dayCount];
        for (int i = 0; i < dayCount; i++) {
            daysOff[i] = false;
        }
        // Get Holidays/Days off
        String preference = prefs.getString("holidays", " , ");
        String[] parts = preference.split(",");
        // Two leading entries come first, then pairs whose first member is a day number. The
        // default " , " splits into two entries, which gives zero holidays; six entries give two
        // holidays, read from indices 2 and 4.
        int holidayCount = (parts.length - 2) / 2;

        // Mark each holiday as a day off
        for (int j = 0; j < holidayCount; j++) {
            int dayNum = Integer.parseInt(parts[2 + j * 2]);
            // Negative day numbers are skipped.
            if (dayNum >= 0) {
                daysOff[dayNum] = true;
            }
        }


        Calendar displayed = Calendar.getInstance();
        displayed.set(2020, Calendar.DECEMBER, 31);
        // Starts at the date of the given day; each loop step moves it one day, in step with day.
        displayed.add(Calendar.DAY_OF_MONTH, day);

        // Get the next day to use
        Calendar toDisplay = displayed;
        for (int i = 0; i < 7; i++) {

            if (type.equals("next")) {
                day++;
                toDisplay.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                day--;
                toDisplay.add(Calendar.DAY_OF_MONTH, -1);
            }
            int weekday = toDisplay.get(Calendar.DAY_OF_WEEK) - 1;

            // A day counts only if it is not off, its weekday is enabled, and the class meets
            // that weekday in the current week 1 or week 2.
            if (!daysOff[day] && globals.sharedConfig.visibleDays[weekday]) {
                int weekNum = 0;
                if (globals.sharedConfig.twoWeekSchedule) {
                    weekNum = globals.weekTypes[getWeekIndex(toDisplay)];

                    // Here only a week type of 1 selects meetsWeek2, while getStartTime and
                    // getEndTime switch to week 2 for any nonzero type.
                    if (weekNum == 1) {
                        if (globals.names.get(classIndex).meetsWeek2[weekday]) {
                            return day;
                        }
                    } else {
                        if (globals.names.get(classIndex).meetsWeek1[weekday]) {
                            return day;
                        }
                    }
                } else {
                    if (globals.names.get(classIndex).meetsWeek1[weekday]) {
                        return day;
                    }
                }

            }
        }

        // Reached only after seven failed steps, so day now lies seven days from where it started.
        return day;
    }

    /**
     * Gives a running week number: WEEK_OF_YEAR of the week's Sunday, plus 52 for each year after
     * 2021 through 2026. The result indexes globals.weekTypes.
     */
    public int getWeekIndex(Calendar cal) {
        Calendar startWeek = Calendar.getInstance();
        startWeek.setTimeInMillis(cal.getTimeInMillis());
        // DAY_OF_WEEK is 1 on Sunday, so this moves the copy back to that week's Sunday and leaves
        // cal unchanged.
        startWeek.add(Calendar.DAY_OF_MONTH, -startWeek.get(Calendar.DAY_OF_WEEK) + 1);

        int weekNum = startWeek.get(Calendar.WEEK_OF_YEAR);
        // Week 1 is counted in the year of its Saturday, so a late-December week that holds
        // 1 January is week 1 of the next year.
        if (weekNum == 1) {
            // Example: Sunday 27 Dec 2020, when its week reports WEEK_OF_YEAR 1, moves to Saturday
            // 2 Jan 2021, so the year 2021 adds no offset.
            startWeek.add(Calendar.DAY_OF_MONTH, 6);
        }
        if (startWeek.get(Calendar.YEAR) == 2026) {
            // Example: week 10 of 2024 gives 10 + 156 = 166.
            weekNum += 52 * 5;
        } else if (startWeek.get(Calendar.YEAR) == 2025) {
            weekNum += 52 * 4;
        } else if (startWeek.get(Calendar.YEAR) == 2024) {
            weekNum += 52 * 3;
        } else if (startWeek.get(Calendar.YEAR) == 2023) {
            weekNum += 52 * 2;
        }
        if (startWeek.get(Calendar.YEAR) == 2022) {
            weekNum += 52;
        }

        return weekNum;
    }

    /**
     * Reads the device's 12- or 24-hour setting through Android's DateFormat.
     */
    public boolean is24HourFormat(Context c) {
        return android.text.format.DateFormat.is24HourFormat(c);
    }

    /**
     * Replaces one class's field in the day's 20-field string for the type and keeps the other
     * fields. It only puts the result into editor, so the caller must apply or commit it.
     */
    public void saveValue(Context c, int day, int classIndex, String value, String type, SharedPreferences.Editor editor) {
        prefs = c.getSharedPreferences("UserDB", mode);

        int infoCount = 20;
        String mainStr = " ,";

        String prefix;

        if (type.equals("standard")) {
            prefix = "s";
        } else if (type.equals("lesson")) {
            prefix = "d";
        } else {
            prefix = "hw";
        }

        // "new" marks a missing key and leads to a fresh blank array below.
        String preference = prefs.getString(prefix + day, "new");

        String[] parts;
        // Stored values are preceded by a blank entry, new arrays are not
        int offset = 0;

        if (!preference.equals("new")) {
            parts = preference.split(",");
            // Index classIndex + 1 skips the leading blank, the same index that getStoredValue
            // reads.
            parts[classIndex + 1] = value;
            offset = 1;
        } else {
            parts = new String[infoCount];
            for (int i = 0; i < infoCount; i++) {
                parts[i] = "";
            }
            // Example: classIndex 2 with "Quiz" on a new key is written as " ,,,Quiz," followed by
            // seventeen more commas and a trailing space.
            parts[classIndex] = value;
        }
        for (int i = 0; i < infoCount; i++) {
            mainStr += parts[i + offset] + ",";
        }

        // The trailing space stops split from dropping trailing empty fields on the next read.
        // This method reads the stored string, not pending editor changes, so a second call for
        // the same key before the editor is applied starts from the old string, and its put
        // replaces the first.
        editor.putString(prefix + day, mainStr + " ");
    }
}
