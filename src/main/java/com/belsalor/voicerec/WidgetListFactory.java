/*
 * Supplies the app widget's list rows from the application's displayed recordings, and reloads
 * that list whenever the widget's data is invalidated. Each row holds a fill-in intent with the
 * recording's path under "WIDGET_ITEM_PATH", which the system merges into the widget's shared
 * click template. Ids are row positions and are not stable, so a reload that reorders recordings
 * rebinds every row.
 */
package com.belsalor.voicerec;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * The widget's rows: each displayed recording's name with its duration, or its date while the
 * duration is unknown. A tapped row opens the app on that file.
 */
public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {
    VoicerecApp app;

    public WidgetListFactory(Context context, Intent intent) {
        app = (VoicerecApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Count and rows both read displayedRecordings, so the reload must finish here before
        // either is asked for.
        app.reloadRecordings();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return app.displayedRecordings.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Recording recording = app.displayedRecordings.get(position);
        RemoteViews row = new RemoteViews(app.getPackageName(), R.layout.widget_list_item);
        row.setTextViewText(R.id.wliName, recording.getBaseName());
        // A negative durationMs marks a duration not read yet.
        row.setTextViewText(R.id.wliInfo, recording.durationMs >= 0 ? recording.getDurationText() : recording.formatModifiedDate(app));
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("WIDGET_ITEM_PATH", recording.path);
        row.setOnClickFillInIntent(R.id.wliRow, fillInIntent);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the system show its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
