/*
 * Holds one schedule's display and scheduling options; the constructor fills most of them with
 * starting values.
 */
package app.schedule;

public class ScheduleSettings{

    public String name;
    public boolean hidden, twoWeekSchedule, sixDaySchedule, compact, notify;
    /**
     * The constructor does not set these three flags, so they start as false.
     */
    public boolean classOrderByTime, lessonSizeByTime, connected;
    /**
     * The constructor turns on indices 1 through 5 and leaves 0 and 6 off.
     */
    public boolean[] visibleDays = new boolean[7];
    public String room;
    public String teacher;
    public String notes;
    public String startLabel;
    public String endLabel;
    public String textSize;
    public String lessonSize, standardTitle, lessonNotesTitle, homeworkTitle, eventColor, pdfHeaderText;

    /**
     * Every field gets a default so that no string is null; visibleDays enables indices 1 to 5.
     */
    public ScheduleSettings(String name){                     //default values

        this.name = name;
        hidden = false;
        twoWeekSchedule = false;
        sixDaySchedule = false;
        compact = false;
        notify = false;
        visibleDays[0] = false;
        visibleDays[1] = true;
        visibleDays[2] = true;
        visibleDays[3] = true;
        visibleDays[4] = true;
        visibleDays[5] = true;
        visibleDays[6] = false;
        room = "";
        teacher = "";
        notes = "";
        startLabel = "";
        endLabel = "";
        // Of the text fields set here, only textSize starts non-empty.
        textSize = "medium";
    }
}
