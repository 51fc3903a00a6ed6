/*
 * Holds one class as a plain set of public fields that callers read and write directly. The
 * constructor fills only the name and key, and the field initialisers supply the rest: a grey
 * colour, visible, no standard (-1), no meeting days and every time slot unset.
 */
package schedule;

/**
 * One class of the planner, as ClassCalendar loads it from users/&lt;uid&gt;/classInfo/&lt;dataKey&gt;.
 * Weekday arrays are Sunday first; time arrays hold minutes since midnight, -1 for unset, and
 * index 7 (index 6 for the six-day arrays) holds the time shared by every day.
 */
public class ScheduleEntry {
    public String className;
    public String dataKey;
    public String colorHex = "9E9E9E";
    public long creationTime;
    public boolean visible = true;
    public int index;
    public int standardIndex = -1;
    public long startDate, endDate;
    public long semesterStart, semesterEnd;
    public boolean[] meetsWeek1 = new boolean[7];
    public boolean[] meetsWeek2 = new boolean[7];
    public boolean sameTimeWeek1, sameTimeWeek2, altSameTimes;
    public int[] startTimeWeek1 = unsetTimes(8);
    public int[] endTimeWeek1 = unsetTimes(8);
    public int[] startTimeWeek2 = unsetTimes(8);
    public int[] endTimeWeek2 = unsetTimes(8);
    public int[] altStartTimes = unsetTimes(7);
    public int[] altEndTimes = unsetTimes(7);

    public ScheduleEntry(String className, String dataKey) {
        this.className = className;
        this.dataKey = dataKey;
    }

    /**
     * Fills with -1 so a new entry reads as having no time rather than midnight, which a zero
     * would mean.
     */
    private static int[] unsetTimes(int size) {
        int[] times = new int[size];
        java.util.Arrays.fill(times, -1);
        return times;
    }
}
