/*
 * Pairs a text label with an integer day value, both in public mutable fields.
 */
package app.schedule;

public class LabelCount {
    public String label;
    public int date;

    public LabelCount(String labelText, int day){
        label = labelText;
        date = day;
    }
}
