/*
 * A short-lived service: on each start, it tells every home-screen widget id in widgetIdMap to
 * reload its list. When nothing is displayed, it also puts the no-recordings text into each
 * widget's empty view. A partial wake lock is taken when the work begins; the service stops itself
 * when done, and onDestroy releases the lock. With START_NOT_STICKY, it is not restarted if the
 * system kills it.
 */
package com.belsalor.voicerec;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.util.Iterator;

public class WidgetService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Non-null while this service holds its partial wake lock.
     */
    PowerManager.WakeLock wakeLock;
    VoicerecApp app;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            releaseWakeLock();
        } catch (Exception e) {
        }
    }

    /**
     * Any earlier lock is released first, so repeated start commands hold only one lock.
     */
    public void acquireWakeLock() {
        try {
            releaseWakeLock();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_PLAYER");
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            } else {
                try {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_PLAYER");
                    if (wakeLock.isHeld()) wakeLock.release();
                    wakeLock = null;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            acquireWakeLock();
            app = (VoicerecApp) getApplication();
            // Screen-on follows the ScreenOn setting.
            app.setKeepScreenOn(app.settings.screenOn);
            // If the map has no widget ids, nothing is updated and the service simply stops.
            Iterator<Integer> iterator = app.widgetIdMap.keySet().iterator();
            if (iterator.hasNext()) {
                AppWidgetManager manager = AppWidgetManager.getInstance(app);
                while (iterator.hasNext()) {
                    Integer appWidgetId = iterator.next();
                    // Makes each widget's list factory reload its data.
                    manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
                    // With no displayed recordings, the list has no rows to show, so the
                    // no-recordings text is pushed to the empty view of each widget. A partial update
                    // keeps the list's adapter, title and click intents that a full one would drop.
                    if (app.displayedRecordings.size() <= 0) {
                        RemoteViews remoteViews = new RemoteViews(app.getPackageName(), R.layout.widget_list);
                        remoteViews.setTextViewText(R.id.empty_view, getResources().getString(R.string.no_recordings));
                        manager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
                    }
                }
            }
            // Stopping here leads to onDestroy, which releases the wake lock.
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the lock is released at once and the service is still stopped.
            releaseWakeLock();
            try {
                stopSelf();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

}
