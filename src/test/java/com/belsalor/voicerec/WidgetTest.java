/*
 * Drives the app's home-screen list widget without a real launcher. place creates the widget and
 * sends the activity to the background, host inflates the RemoteViews last sent for that id,
 * factory starts WidgetListService with the list's own adapter intent, and row inflates one row.
 * Every test calls place first, since it sets widgets, which host reads.
 */
package com.belsalor.voicerec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Rule
    public AppRule rule = new AppRule();
    ShadowAppWidgetManager widgets;

    // The user places a widget on the home screen, where the app is not in front.
    int place() {
        rule.start();
        widgets = shadowOf(AppWidgetManager.getInstance(rule.app));
        int id = widgets.createWidget(WidgetListProvider.class, R.layout.widget_list);
        rule.controller.pause().stop();
        rule.idle(100);
        return id;
    }

    // The widget as the launcher builds it from the views the app sent last.
    View host(int id) {
        // widgetInfos is private to the shadow, so both it and each entry's lastRemoteViews are
        // read by reflection.
        Object info = ((Map) ReflectionHelpers.getField(widgets, "widgetInfos")).get(id);
        // Applying into a fresh AppWidgetHostView inflates the layout and runs its actions, such
        // as click intents and the list adapter, as a launcher would.
        return ((RemoteViews) ReflectionHelpers.getField(info, "lastRemoteViews")).apply(rule.app, new AppWidgetHostView(rule.app));
    }

    ListView list(View host) {
        return host.findViewById(R.id.listViewWidget);
    }

    // The factory Android binds for the widget's list.
    RemoteViewsFactory factory(View host) {
        // The list's remote adapter keeps the Intent given to setRemoteAdapter, and reusing it
        // binds the service exactly as the widget asked.
        Intent intent = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(list(host), "mRemoteAdapter"), "getRemoteViewsServiceIntent");
        RemoteViewsFactory factory = Robolectric.buildService(WidgetListService.class, intent).create().get().onGetViewFactory(intent);
        // Android calls onCreate and then onDataSetChanged before it asks for rows, so the factory
        // is driven in the same order.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    View row(RemoteViewsFactory factory, int i, ListView list) {
        RemoteViews row = factory.getViewAt(i);
        // addFlags is not public on RemoteViews, so it is called by reflection before the row is
        // applied with the list as its parent.
        ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
        return row.apply(rule.app, list);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void placingRegistersTheWidgetAndBindsItsList() {
        int id = place();
        assertTrue(rule.app.widgetIdMap.containsKey(id));
        View host = host(id);
        assertEquals("Voice Recorder", text(host, R.id.wlTitle));
        assertEquals(0, factory(host).getCount());
        // The logo's click intent was set when the views were applied, and getNextStartedActivity
        // reads the intent it started.
        host.findViewById(R.id.wlLogo).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(rule.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsShowTheFolderRecordings() throws Exception {
        int id = place();
        File b = rule.addRecording("b.wav", 10000, 1536, 2000000);
        rule.addRecording("c.3gp", 1000, 512, 1000000);
        View host = host(id);
        RemoteViewsFactory factory = factory(host);
        // b was added first yet is row 1, so the rows do not follow add order. The name drops the
        // extension, and the info line shows the modified time in dateFormat.
        assertEquals(2, factory.getCount());
        View row = row(factory, 1, list(host));
        assertEquals("b", text(row, R.id.wliName));
        assertEquals(rule.app.dateFormat.format(b.lastModified()), text(row, R.id.wliInfo));
    }

    @Test
    public void tappedRowOpensTheAppAndPlaysIt() throws Exception {
        int id = place();
        // files[i] is expected at row i: c.3gp at row 0 and b.wav at row 1.
        File[] files = {rule.addRecording("c.3gp", 5000, 512, 1000000), rule.addRecording("b.wav", 10000, 1536, 2000000)};
        View host = host(id);
        ListView list = list(host);
        // The second row is tapped while the first plays.
        for (int i = 0; i < 2; i++) {
            // A tap sends the list's template with the row's fill-in intent.
            Object response = row(factory(host), i, list).getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"));
            ((PendingIntent) list.getTag()).send(rule.app, 0, (Intent) ReflectionHelpers.getField(response, "mFillIntent"));
            // newIntent hands the intent that the template started to the existing activity, as
            // when an app in the background is reopened.
            rule.controller.restart().newIntent(shadowOf(rule.app).getNextStartedActivity()).resume();
            rule.idle(1500);
            assertEquals(3, rule.app.recordingState);
            assertEquals(files[i].getPath(), rule.app.currentFilePath);
            assertEquals(DataSource.toDataSource(files[i].getPath()), shadowOf(rule.app.player.mediaPlayer).getDataSource());
            assertTrue(rule.app.playbackPosition > 0);
            rule.controller.pause().stop();
        }
    }

    @Test
    public void titleTapDuringARecordingOnlyOpensTheApp() throws Exception {
        int id = place();
        rule.app.settings.recordingFormat = 1;
        rule.app.settings.save();
        rule.controller.restart().resume();
        rule.tap(rule.activity.recordButton);
        rule.controller.pause().stop();
        rule.idle(1600);
        // After this tap, recordingState must still be 2, which is how the test shows that the
        // title only reopened the app.
        host(id).findViewById(R.id.wlTitle).performClick();
        rule.controller.restart().newIntent(shadowOf(rule.app).getNextStartedActivity()).resume();
        rule.idle(600);
        assertEquals(2, rule.app.recordingState);
    }

    @Test
    public void removingTheWidgetDropsItsId() {
        int id = place();
        // The delete broadcast goes straight to the provider that the shadow made for this widget,
        // carrying the single id.
        widgets.getAppWidgetProviderFor(id).onReceive(rule.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(rule.app.widgetIdMap.containsKey(id));
    }
}
