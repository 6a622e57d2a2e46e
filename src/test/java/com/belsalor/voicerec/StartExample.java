/*
 * Renders the app's three tabs after a first launch into PNG files. It mounts external storage and
 * registers block counts for it, so the app sees storage with free space. It starts MainActivity
 * from the launcher intent, grants the requested permissions and calls the result callback, then
 * builds the activity that the first one started. Each tab is drawn from the window's decor view
 * into a bitmap; native graphics mode and the fixed screen qualifier give real pixels at a set
 * size.
 */
package com.belsalor.voicerec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as a user taps the launcher icon: the app asks for its permissions, the user grants
 * them, the app restarts and each tab is saved as a picture under target/screens. Run by
 * `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 600000, 600000);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling runs work posted during setup, so the permission request exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The user grants what the app asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        for (int i = 0; i < granted.length; i++)
            granted[i] = PackageManager.PERMISSION_GRANTED;
        // The callback gets PERMISSION_GRANTED for every entry, matching the grants made just
        // above.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // The restarted activity is built from the intent the first activity started after the
        // grant.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        String[] names = {"recorder", "player", "settings"};
        for (int tab = 0; tab < 3; tab++) {
            activity.viewPager.setCurrentItem(tab);
            // Two seconds of looper time let the page change and any posted loading finish before
            // drawing.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the class qualifier fixes at
            // 360 × 640 dp at xhdpi.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(new File(dir, names[tab] + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Saved " + new File(dir, names[tab] + ".png").getAbsolutePath());
        }
    }
}
