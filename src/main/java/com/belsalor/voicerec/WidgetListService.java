/*
 * Reloads the app's recordings each time a widget list asks for its factory, then returns a
 * WidgetListFactory built from that intent.
 */
package com.belsalor.voicerec;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        ((VoicerecApp) getApplication()).reloadRecordings();
        return new WidgetListFactory(this.getApplicationContext(), intent);
    }
}
