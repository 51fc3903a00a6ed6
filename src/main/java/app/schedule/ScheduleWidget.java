package app.schedule;

import android.appwidget.AppWidgetProvider;

/**
 * Implementation of App Widget functionality.
 */
public abstract class ScheduleWidget extends AppWidgetProvider {

}
