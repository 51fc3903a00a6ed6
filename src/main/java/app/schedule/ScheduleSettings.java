package app.schedule;

public class ScheduleSettings{

    public String name;
    public boolean hidden, sundayFirst, highlighted, compact, notify;
    public boolean[] days = new boolean[7];
    public String room;
    public String teacher;
    public String notes;
    public String startLabel;
    public String endLabel;
    public String textSize;

    /**
     * Every field gets a default so that no string is null; days enables indices 1 to 5.
     */
    public ScheduleSettings(String classname){                  //default values

        this.name = classname;
        hidden = false;
        sundayFirst = false;
        highlighted = false;
        compact = false;
        notify = false;
        days[0] = false;
        days[1] = true;
        days[2] = true;
        days[3] = true;
        days[4] = true;
        days[5] = true;
        days[6] = false;
        room = "";
        teacher = "";
        notes = "";
        startLabel = "";
        endLabel = "";
        textSize = "medium";
    }
}
