package com.belsalor.voicerec;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class WidgetListProvider extends AppWidgetProvider {

    /**
     * Applies the locale before reading the title string so the widget matches the app language.
     */
    private RemoteViews buildWidgetViews(Context context, int appWidgetId)
    {
        VoicerecApp app = (VoicerecApp)context.getApplicationContext();
        app.applyLocale(app.settings.language == 1);
        int layoutId = R.layout.widget_list;
        RemoteViews wvs = new RemoteViews(app.getPackageName(), layoutId);
        wvs.setTextViewText(R.id.wlTitle, app.getResources().getString(R.string.voicerec_app_name));

        // intent to launch the widget list service:
        Intent svc = new Intent(app, WidgetListService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // give each widget's service intent distinct data
        Uri svcData = Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME));
        // Intent extras are not compared when matching intents. Without distinct data, all widgets
        // would bind to the same list factory.
        svc.setData(svcData);

        // attach the data adapter to the list remote view:
        wvs.setRemoteAdapter(R.id.listViewWidget, svc);
        // set the "empty view" which is diplayed when the list is empty:
        wvs.setEmptyView(R.id.listViewWidget, R.id.empty_view);

        // intent to launch the app when the title or logo is clicked:
        Intent selectIntent = new Intent(app, MainActivity.class);
        selectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        selectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // pending intent to launch the app
        PendingIntent pendSelectIntent = PendingIntent.getActivity(app, 5, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // attach the pending intent to the title and logo views:
        wvs.setOnClickPendingIntent(R.id.wlLogo, pendSelectIntent);
        wvs.setOnClickPendingIntent(R.id.wlTitle, pendSelectIntent);

        // intent to launch the app from the list items
        Intent viewIntent = new Intent(context, MainActivity.class);
        // List item clicks merge their own fill-in intent into this template.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 4, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        wvs.setPendingIntentTemplate(R.id.listViewWidget, viewPendingIntent);

        return wvs;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        VoicerecApp app = (VoicerecApp) context.getApplicationContext();
        // Drops the removed ids before restarting the service so it stops serving them.
        app.updateWidgetIds(null, appWidgetIds);
        app.startWidgetService();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        VoicerecApp app = (VoicerecApp) context.getApplicationContext();
        // Ids are registered before the views are built and the service is started.
        app.updateWidgetIds(appWidgetIds, null);

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews views = buildWidgetViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        app.startWidgetService();
    }
}
