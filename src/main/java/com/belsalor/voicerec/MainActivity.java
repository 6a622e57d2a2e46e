/*
 * Hosts the recorder, player and settings pages in a three-tab pager and turns button taps, launch
 * intents and permission results into changes of the shared app object's recordingState. From
 * those changes it starts the matching recorder, player or listener service. The states used here
 * are 0 idle, 1 monitoring with ListenerService, 2 recording, 4 recording paused and 3 playing.
 * While the activity is visible, a 100 ms timer reads that state and the app's amplitude history
 * to redraw the waveform, pulse the level view and refresh the clock, player progress and buttons.
 * Many actions run from animation-end listeners or 500 ms delayed posts, so their effects land
 * after the tap returns. Permission, write-settings and billing results come back through activity
 * callbacks and are told apart by request code.
 */
package com.belsalor.voicerec;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.splendapps.shared.AppPrompts;
import com.splendapps.shared.PermissionCallback;
import com.splendapps.shared.billing.BillingActivity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BillingActivity, whose billingApp and billingSettings fields loadLicenseKey fills before
 * initBilling is called, and whose onBillingStatusChanged hook is overridden near the end.
 */
public class MainActivity extends BillingActivity {

    TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Supplies the fixed fragment for each page, plus the title and the active and inactive icons
     * for each position that the tab listener asks for.
     */
    MainPagerAdapter pagerAdapter;
    ImageButton recordButton, stopButton, pauseResumeButton;
    ImageView waveformView, pulseView;
    TextView statusText;
    TextView positionText, remainingText, outputInfoText;
    TextView hoursText, minutesText, secondsText;
    RelativeLayout noRecordingsPanel, playerPanel;
    ImageButton playButton, pausePlayButton, prevButton, nextButton;
    SeekBar volumeSeekBar, progressSeekBar;
    ListView recordingsList;
    RecordingListAdapter recordingsAdapter;
    TextView playerStatusText;
    /**
     * This field and uiTimerTask are null when no UI timer runs; startUiTimer creates them only as
     * a pair and stopUiTimer nulls both.
     */
    Timer uiTimer;
    UiUpdateTask uiTimerTask;
    /**
     * Built once in onCreate; the record paint is a copy of the listen paint with only its colour
     * changed.
     */
    Paint recordWavePaint, listenWavePaint;
    AdView adView;
    public VoicerecApp app;
    InterstitialAd interstitialAd;
    /**
     * Each fragment is created once with the activity, and getItem returns these same instances
     * for positions 0 to 2; the permission callbacks and clearSelection work on these fields.
     */
    RecorderFragment recorderFragment = new RecorderFragment();
    PlayerFragment playerFragment = new PlayerFragment();
    SettingsFragment settingsFragment = new SettingsFragment();
    Toolbar toolbar;
    ActionBar actionBar;
    /**
     * Counts tabs from 1, one above the pager position: onCreate maps 1, 2 and 3 to titles 0, 1
     * and 2, and record-on-start treats 1 as the recorder page.
     */
    public int currentTab = 1;
    /**
     * Read together with currentTab by maybeShowInterstitial to spot a move from a later tab back
     * to an earlier one.
     */
    public int previousTab = 0;
    /**
     * Scale of the last pulse, kept so the next even tick can tell whether both the old and the
     * new level were low.
     */
    float pulseScale = 0.0f;
    /**
     * Counts UI timer ticks while monitoring, recording, paused or playing; even ticks add jitter
     * to the pulse and refresh the record buttons, so those happen every 200 ms.
     */
    public int pulseTick = 0;
    /**
     * Time of the last accepted record or stop tap, read by canClick for a one-second debounce.
     */
    long lastClickTime = 0;
    boolean clicksEnabled = true;
    /**
     * Playing path seen on the previous tick; a change triggers a list refresh and a scroll to the
     * new item.
     */
    String lastPlayingPath = "";
    /**
     * recordingState seen on the previous player refresh; a move out of state 3 queues an
     * interstitial.
     */
    int lastPlayerState = 0;
    public PhonePermissionCallback phonePermissionCallback = new PhonePermissionCallback();
    public StoragePermissionCallback storagePermissionCallback = new StoragePermissionCallback();

    /**
     * Receives the outcome of request code 10, the microphone and storage request.
     */
    class StoragePermissionCallback implements PermissionCallback {
        @Override
        public void onGranted() {
            // Storage is set up first; then the activity restarts with its own intent, so onCreate
            // runs again with the permissions in place and reloads the recordings.
            app.initStorage();

            Intent currentIntent = getIntent();
            finish();
            startActivity(currentIntent);
        }

        @Override
        public void onDenied() {
            app.showToast(R.string.perms_main_rejected_msg);
        }
    }

    /**
     * The outcome of request code 11 sets stopOnCall to true or false. Both paths save it under
     * StopOnCall before rebuilding the settings screen.
     */
    class PhonePermissionCallback implements PermissionCallback {
        @Override
        public void onGranted() {
            app.settings.stopOnCall = true;
            app.settings.save("StopOnCall", app.settings.stopOnCall);
            if (settingsFragment != null) {
                // The screen is cleared and inflated again from R.xml.settings after the save, and
                // setupPreferences then runs on the new screen.
                settingsFragment.setPreferenceScreen(null);
                settingsFragment.addPreferencesFromResource(R.xml.settings);
                settingsFragment.setupPreferences();
            }
        }

        @Override
        public void onDenied() {
            app.showToast(R.string.perm_phone_state_rejected_msg);
            app.settings.stopOnCall = false;
            app.settings.save("StopOnCall", app.settings.stopOnCall);
            if (settingsFragment != null) {
                settingsFragment.setPreferenceScreen(null);
                settingsFragment.addPreferencesFromResource(R.xml.settings);
                settingsFragment.setupPreferences();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCodeValue, String[] permissions, int[] grantResults) {
        // Codes 10 and 11 are the ones passed by requestRecordPermissions and
        // requestPhoneStatePermission; any other code goes to BillingActivity.
        switch (requestCodeValue) {
            case 10:
                // An empty result array means the request was cancelled and counts as a denial.
                // Only the first entry is checked.
                // For request 10 that is RECORD_AUDIO, the first of the three permissions asked
                // for.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    storagePermissionCallback.onDenied();
                    break;
                } else {
                    storagePermissionCallback.onGranted();
                    break;
                }
            case 11:
                // Same rule as for code 10, here applied to the single READ_PHONE_STATE entry.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    phonePermissionCallback.onDenied();
                    break;
                } else {
                    phonePermissionCallback.onGranted();
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCodeValue, permissions, grantResults);
                break;
        }
    }

    public void requestRecordPermissions() {
        // Asks for the microphone and both storage permissions together under code 10, handing the
        // app helper the title, rationale text and the callback to report to.
        this.app.requestPermissions(new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, this.getString(R.string.voicerec_app_name), this.getString(R.string.perms_main_rationale_msg), storagePermissionCallback, this, 10);
    }

    public void requestPhoneStatePermission() {
        this.app.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, this.getString(R.string.voicerec_app_name), this.getString(R.string.perm_phone_state_rationale_msg), phonePermissionCallback, this, 11);
    }

    /**
     * Sets the selected file as ringtone once system-settings write access exists. On Android 6.0
     * and later without access, it opens the system screen for this package under request code 108
     * and returns, and onActivityResult retries.
     */
    public void ensureWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                app.showToast(R.string.perm_write_setts_rationale_msg);
                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), 108);
                return;
            }
        }

        RecordingActions recordingActions = new RecordingActions(app, this);
        recordingActions.setAsRingtone(app.selectedFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only code 108 is acted on. canWrite is read again because the user can come back
            // from the system screen without granting.
            if (requestCode == 108) {
                if (Settings.System.canWrite(this)) {
                    RecordingActions recordingActions = new RecordingActions(app, this);
                    recordingActions.setAsRingtone(app.selectedFile);
                } else {
                    app.showToast(R.string.perm_write_setts_rejected_msg);
                }
            }
        }
    }

    /**
     * Skips an empty list; otherwise it scrolls to the index the app reports for currentFilePath.
     */
    void scrollToPlayingItem() {
        if (app.recordings.size() > 0)
            recordingsList.smoothScrollToPosition(app.indexOfRecording(app.currentFilePath));
    }

    /**
     * Order matters here: the app object is fetched first because every later step reads its
     * settings, and the locale is applied before setContentView so the inflated layout uses it.
     * The recordings are loaded and a current file is chosen before handleLaunchIntent may replace
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (VoicerecApp) getApplication();
        app.setKeepScreenOn(app.settings.screenOn);
        app.attachActivity(this);
        app.applyLocale(app.settings.language == 1);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Each tab gets its own inflated icon-only view. Tab 0 starts with its active icon and
        // tabs 1 and 2 with inactive ones, which matches the pager opening on its first page.
        View v1 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ImageView customTabImageView1 = (ImageView) v1.findViewById(R.id.ivCustomTab);
        customTabImageView1.setImageResource(pagerAdapter.getTabIconRes(0));

        View v2 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ImageView customTabImageView2 = (ImageView) v2.findViewById(R.id.ivCustomTab);
        customTabImageView2.setImageResource(pagerAdapter.getTabIconInactiveRes(1));

        View v3 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ImageView customTabImageView3 = (ImageView) v3.findViewById(R.id.ivCustomTab);
        customTabImageView3.setImageResource(pagerAdapter.getTabIconInactiveRes(2));

        tabLayout.getTabAt(0).setCustomView(v1);
        tabLayout.getTabAt(1).setCustomView(v2);
        tabLayout.getTabAt(2).setCustomView(v3);

        // Selecting a tab sets the action-bar title, moves the pager and swaps in the active icon;
        // unselecting restores the inactive icon. All helpers here take the 0-based tab position.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                actionBar.setTitle(pagerAdapter.getTabTitle(tab.getPosition()));
                viewPager.setCurrentItem(tab.getPosition());

                ImageView customTabImageView = (ImageView) tab.getCustomView().findViewById(R.id.ivCustomTab);
                customTabImageView.setImageResource(pagerAdapter.getTabIconRes(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ImageView customTabImageView = (ImageView) tab.getCustomView().findViewById(R.id.ivCustomTab);
                customTabImageView.setImageResource(pagerAdapter.getTabIconInactiveRes(tab.getPosition()));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // currentTab is 1-based, so case 1 sets the title of pager position 0.
        switch (currentTab) {
            case 1:
                actionBar.setTitle(pagerAdapter.getTabTitle(0));
                break;
            case 2:
                actionBar.setTitle(pagerAdapter.getTabTitle(1));
                break;
            case 3:
                actionBar.setTitle(pagerAdapter.getTabTitle(2));
                break;
        }

        // The waveform bitmap is as wide as the screen and 100 * pixelsPerSample high; the bucket
        // size comes from the app's computeBucketSize.
        app.pixelsPerSample = app.computeBucketSize(1);
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        app.waveformWidth = screenSize.x;

        // One-pixel stroked lines. The record paint below copies all of these settings and changes
        // only the colour, so a style change here applies to both.
        listenWavePaint = new Paint();
        listenWavePaint.setAntiAlias(true);
        listenWavePaint.setHinting(Paint.HINTING_ON);
        listenWavePaint.setDither(true);
        listenWavePaint.setStrokeWidth(1);
        listenWavePaint.setColor(app.colorOf(R.color.waveform_lis));
        listenWavePaint.setStyle(Paint.Style.STROKE);
        listenWavePaint.setStrokeJoin(Paint.Join.BEVEL);

        recordWavePaint = new Paint(listenWavePaint);
        recordWavePaint.setColor(app.colorOf(R.color.waveform_rec));

        // Runs before the launch intent is read, since handleLaunchIntent may set a different
        // current file and the player code reads this list.
        app.reloadRecordings();
        app.ensureCurrentFile();
        handleLaunchIntent(this.getIntent());

        // With fullscreenRecording on, the window is kept on, turns the screen on and shows over
        // the lock screen.
        if (app.settings.fullscreenRecording) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        adView = (AdView) findViewById(R.id.avMain);
        app.initBanner(adView);
        checkLicense();

        // For free builds with more-apps enabled, the remove-ads offer shows at most once per 60
        // days and never in the first 24 hours after first launch. The 24-hour limit, 86,400,000
        // ms, fits in an int, while 60 days is 5,184,000,000 ms and needs the long literal.
        if (app.isMoreAppsEnabled() && app.isFreeVersion()) {
            if (System.currentTimeMillis() > app.settings.firstLaunchTime + 1000 * 60 * 60 * 24) {
                // Launched more than 24 hours ago.

                if (System.currentTimeMillis() - app.settings.lastAdRequestMillis > 1000L * 60 * 60 * 24 * 60) {
                    // More than 60 days since the last remove-ads offer.

                    app.settings.lastAdRequestMillis = System.currentTimeMillis();
                    // Saved when the offer is scheduled, not when it shows, so the 60-day wait
                    // starts even if the activity is gone before the 1-second post runs.
                    app.settings.save("MonetizerRemoveAdsLastRequestMillis", app.settings.lastAdRequestMillis);

                    final MainActivity activity = this;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RecordingActions recordingActions = new RecordingActions(app, activity);
                            recordingActions.showRemoveAdsOffer();
                        }
                    }, 1000);
                }
            }
        }

        // Asks on every launch that lacks the permissions; a grant restarts the activity through
        // StoragePermissionCallback.
        if (!app.checkRecordPermissions()) requestRecordPermissions();

        // Created here and shown later by maybeShowInterstitial and showInterstitialDelayed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_id_interstitial));
        app.initInterstitial(interstitialAd, app.settings);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * Reads the launch extras and picks a page. A non-empty WIDGET_ITEM_PATH, SHOW_PLAYER or
     * WIDGET_LIST_ITEM_MORE_CLICKED leads to the player page, and SHOW_RECORDER leads to the
     * recorder page only when none of those is set. The current file is set at once, but the page
     * change and any action are posted to the pager 500 ms later. A missing path becomes an empty
     * string, so only its length decides autoplay.
     */
    void handleLaunchIntent(Intent intent) {
        String widgetItemPath = intent.getStringExtra("WIDGET_ITEM_PATH");
        if (widgetItemPath == null)
            widgetItemPath = "";

        boolean showPlayerExtra = intent.getBooleanExtra("SHOW_PLAYER", false);
        boolean showRecorderExtra = intent.getBooleanExtra("SHOW_RECORDER", false);
        boolean moreClickedExtra = intent.getBooleanExtra("WIDGET_LIST_ITEM_MORE_CLICKED", false);
        boolean pathExtra = widgetItemPath.length() > 0;

        if (showPlayerExtra || moreClickedExtra || pathExtra) {
            if (pathExtra) {
                app.setCurrentFile(widgetItemPath);
            }

            final Intent finalIntent = intent;
            // Autoplay happens only for an explicit path; SHOW_PLAYER alone just opens the page.
            final boolean finalAutoPlay = pathExtra;
            viewPager.postDelayed(new Runnable() {
                public void run() {
                    // Pager position 1 is the player page.
                    viewPager.setCurrentItem(1);

                    if (finalIntent.getBooleanExtra("STOP_ACTION", false)) {
                        // Setting skipRecordOnStart makes the delayed record-on-start check in
                        // onResume skip this launch, so a notification action never also starts a
                        // new recording.
                        app.skipRecordOnStart = true;
                        // onClickPause calls app.playOrPause and then forces state 0.
                        onClickPause(null);
                        app.updateNotifications();
                    } else if (finalAutoPlay && app.recordingState == 3)
                        // While another file plays, the tapped one takes its place, as with Next.
                        playItem(app.indexOfCurrentFile());
                    else if (finalAutoPlay)
                        onClickPlay(null);
                }
            }, 500);
        } else {
            if (showRecorderExtra) {
                final Intent finalIntent = intent;
                viewPager.postDelayed(new Runnable() {
                    public void run() {

                        // Pager position 0 is the recorder page.
                        viewPager.setCurrentItem(0);

                        // STOP_ACTION is checked before PAUSE_RESUME_ACTION, so an intent carrying
                        // both only stops.
                        if (finalIntent.getBooleanExtra("STOP_ACTION", false)) {
                            app.skipRecordOnStart = true;
                            onClickStop(null);
                            app.updateNotifications();
                        } else if (finalIntent.getBooleanExtra("PAUSE_RESUME_ACTION", false)) {
                            // Set here for the same reason as in the player branch above.
                            app.skipRecordOnStart = true;
                            onClickPauseResume(null);
                            app.updateNotifications();
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Fires on the Timer thread every 100 ms and moves all of its work onto the UI thread. States
     * 1, 2 and 4 redraw the waveform and the pulse, and state 3 refreshes the player and follows
     * the playing file. Any other state refreshes both button sets and returns without counting
     * the tick. Exceptions are caught on each tick, so a failing tick is printed and the next one
     * still runs.
     */
    public class UiUpdateTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // lowSpaceStop is a one-shot flag: it is cleared before the error and the
                        // stop, so the next tick does not repeat them.
                        if (app.lowSpaceStop) {
                            app.lowSpaceStop = false;
                            app.showError(app.getStringRes(R.string.not_enough_memory) + " (" + VoicerecApp.formatSize(app.freeSpace) + ")");
                            onClickStop(null);
                        }

                        if (app.recordingState == 1 ||
                                app.recordingState == 2 ||
                                app.recordingState == 4) {

                            if (waveformView != null)
                                waveformView.setImageBitmap(createWaveformBitmap());

                            if (pulseView != null) {
                                // An amplitude of 90 or more gives full scale; for example, 45
                                // gives 0.5.
                                float tmpScale = app.currentAmplitude / 90.0f;
                                if (tmpScale > 1) tmpScale = 1;

                                // On even ticks a low level is lifted. If both this scale and the
                                // last one are under 0.4, it becomes 0.4, and anything under 0.5
                                // gets 0 to 0.145 added in steps of 0.005. For example, amplitude
                                // 18 gives 0.2, which is raised to 0.4 and ends between 0.4 and
                                // 0.545.
                                if (pulseTick % 2 == 0) {
                                    if (tmpScale < 0.4 && pulseScale < 0.4) tmpScale = 0.4f;
                                    if (tmpScale < 0.5) {
                                        Random random = new Random(System.currentTimeMillis());
                                        tmpScale = tmpScale + (0.005f * random.nextInt(30));
                                    }
                                }

                                pulseScale = tmpScale;
                                // Scales around the view centre from and to the same factor, so
                                // the view holds that size while the animation runs and is hidden
                                // when it ends.
                                ScaleAnimation scale = new ScaleAnimation(tmpScale, tmpScale, tmpScale, tmpScale, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                scale.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationStart(Animation animation) {
                                        pulseView.setVisibility(View.VISIBLE);
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    public void onAnimationEnd(Animation animation) {
                                        pulseView.setVisibility(View.GONE);
                                    }
                                });
                                scale.setDuration(800);
                                pulseView.startAnimation(scale);
                            }

                            // The record buttons and clock refresh on even ticks only, that is
                            // every 200 ms.
                            if (pulseTick % 2 == 0)
                                updateRecordButtons();
                        } else if (app.recordingState == 3) {
                            // In playback the list is refreshed and scrolled only when
                            // currentFilePath differs from the path seen on the previous tick.
                            updatePlayerButtons();
                            if (!lastPlayingPath.equals(app.currentFilePath)) {
                                recordingsAdapter.notifyDataSetChanged();
                                recordingsList.smoothScrollToPosition(app.indexOfCurrentFile());
                            }
                            lastPlayingPath = app.currentFilePath;
                        } else {
                            updatePlayerButtons();
                            updateRecordButtons();
                            // Returns before pulseTick++, so ticks in other states do not advance
                            // the counter.
                            return;
                        }

                        pulseTick++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Draws amplitudeHistory into a new screen-wide bitmap, one vertical bar per entry. Entries
     * taken while recording use the record colour and the rest use the listen colour. The UI timer
     * sets the result on waveformView on each tick in states 1, 2 and 4, so a new bitmap is made
     * every 100 ms then. Any exception during creation or drawing is printed, and the bitmap of an
     * empty BitmapDrawable is returned instead.
     */
    public Bitmap createWaveformBitmap() {
        Bitmap result;

        try {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            result = Bitmap.createBitmap(app.waveformWidth, 100 * app.pixelsPerSample, conf);
            Canvas canvas = new Canvas(result);
            int centerY = result.getHeight() / 2;
            int sample, level, recorded, maxShrink, heightA, heightB, offsetX;

            // The loop runs from the newest entry down to index 0, and each entry starts at column
            // index * pixelsPerSample. The bitmap is one screen wide, so an entry whose column
            // falls past the right edge is clipped by the canvas and not drawn.
            for (int dataIndex = app.amplitudeHistory.size() - 1; dataIndex >= 0; dataIndex--) {
                sample = app.amplitudeHistory.get(dataIndex);
                // Values of 1000 and above mark samples taken while recording.
                if (sample >= 1000) {
                    level = sample % 1000;
                    recorded = 1;
                } else {
                    level = sample;
                    recorded = 0;
                }

                // Each sample keeps only its last three digits, so 1080 and 80 draw the same bar
                // and differ only in paint. The bar height is (value - 50) * 2 scaled by
                // pixelsPerSample and centred on centerY. With pixelsPerSample 1 the bitmap is
                // 100 pixels high and centerY is 50, so a value of 80 gives height 60, drawn from
                // y 20 to y 80. Any value of 50 or below is drawn as a 1-pixel bar.
                heightB = (level - 50) * 2;
                if (heightB <= 0) heightB = 1;
                // heightA is the top, and heightB is then reused as the bottom. With
                // pixelsPerSample 2 the bitmap is 200 high and centerY is 100, so a value of 80
                // gives a bar 60 units tall, scaled to 120 pixels, spanning 40 to 160.
                heightA = centerY - (heightB * app.pixelsPerSample) / 2;
                heightB = heightA + heightB * app.pixelsPerSample;

                offsetX = dataIndex * app.pixelsPerSample;
                // With wider buckets the bar is drawn as three adjacent one-pixel columns. Each
                // one is pulled in at both ends by up to pixelsPerSample * 2 pixels, chosen from
                // the value, so the bar edges look ragged. The shrink adds up over the three
                // passes because heightA and heightB are reassigned each time. With
                // pixelsPerSample 2, each pass takes 4 - (value + i) % 5 from both ends.
                if (app.pixelsPerSample > 1) {
                    maxShrink = app.pixelsPerSample * 2;
                    for (int i = 0; i < 3; i++) {
                        // Worked for sample 80 at pixelsPerSample 2: the passes pull in by 4, 3
                        // and 2, drawing 44 to 156, 47 to 153 and 49 to 151. The modulo takes the
                        // raw sample, including its 1000 offset.
                        heightA = heightA + maxShrink - (sample + i) % (maxShrink + 1);
                        heightB = heightB - maxShrink + (sample + i) % (maxShrink + 1);

                        if (recorded == 1)
                            canvas.drawLine(offsetX + i, heightA, offsetX + i, heightB, recordWavePaint);
                        else
                            canvas.drawLine(offsetX + i, heightA, offsetX + i, heightB, listenWavePaint);
                    }
                } else {
                    if (recorded == 1)
                        canvas.drawLine(offsetX, heightA, offsetX, heightB, recordWavePaint);
                    else
                        canvas.drawLine(offsetX, heightA, offsetX, heightB, listenWavePaint);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new BitmapDrawable().getBitmap();
        }

        return result;
    }

    /**
     * With pausing enabled, the icon follows the state: the normal icon while recording, the
     * alternate icon while paused, or the normal icon again while a phone call is active. Other
     * states leave the icon as it is, and with pausing disabled the off icon is shown.
     */
    public void updatePauseButton() {
        if (app.settings.pauseEnabled == 1) {
            if (app.recordingState == 2)
                pauseResumeButton.setImageResource(R.drawable.btn_pause_resume);
            else if (app.recordingState == 4) {
                if (!app.phoneCallActive)
                    pauseResumeButton.setImageResource(R.drawable.btn_pause_resume_odd);
                else
                    pauseResumeButton.setImageResource(R.drawable.btn_pause_resume);
            }
        } else
            pauseResumeButton.setImageResource(R.drawable.btn_pause_resume_off);
    }

    /**
     * Shows elapsed recording time as hours plus two-digit minutes and seconds. While paused, the
     * frozen pausedRecordingTime replaces the live time. Outside states 2 and 4 it shows zero.
     * Within them it returns early, leaving the display unchanged, if the start or sample time is
     * still 0.
     */
    public void updateTimeDisplay() {
        long recTime = app.getRecordingTime();

        if (app.recordingState == 4)
            recTime = app.pausedRecordingTime;

        if (app.recordingState != 2 &&
                app.recordingState != 4)
            recTime = 0;
        else if (app.recordingStartTime == 0 || app.lastSampleTime == 0)
            return;

        // For 3,725,000 ms, 3725 s gives hour 1, minute 2 and second 5, shown as 1, 02 and 05.
        // Hours wrap at 24, so 25 hours shows as 1.
        long timeInS = recTime / 1000;
        long second = timeInS % 60;
        long minute = (timeInS / 60) % 60;
        long hour = (timeInS / 3600) % 24;

        hoursText.setText("" + hour);
        minutesText.setText("" + (minute < 10 ? "0" : "") + minute);
        secondsText.setText("" + (second < 10 ? "0" : "") + second);

        // Statistics are refreshed first so the sizes are current. The size line is written only
        // while actively recording, and the recorded size is added only once it passes 1000.
        app.updateStatistics();
        if (app.recordingState == 2) {
            if (app.recordedSize > 1000L) {
                statusText.setText(app.getStringRes(R.string.recorded) + ": "
                        + VoicerecApp.formatSize(app.recordedSize) + " "
                        + app.getStringRes(R.string.free) + ": "
                        + VoicerecApp.formatSize(app.freeSpace));
            } else {
                statusText.setText(app.getStringRes(R.string.free) + ": "
                        + VoicerecApp.formatSize(app.freeSpace));
            }
        }

        updatePauseButton();
    }

    /**
     * States 2 and 4 show stop and pause-resume with the clock; every other state shows the record
     * button and its prompt.
     */
    public void updateRecordButtons() {
        try {
            if (app.recordingState == 2 ||
                    app.recordingState == 4) {
                recordButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                pauseResumeButton.setVisibility(View.VISIBLE);
                updateTimeDisplay();
            } else {
                recordButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                pauseResumeButton.setVisibility(View.GONE);

                statusText.setText(R.string.press_btn_to_rec);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Progress is an integer percent: position 30,000 of duration 120,000 gives 25. A duration of
     * 0 or less shows 0:00 twice and zero progress instead, so the division never runs with a zero
     * duration.
     */
    public void updatePlayerButtons() {
        try {
            if (app.recordingState == 3) {
                playButton.setVisibility(View.GONE);
                pausePlayButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                pausePlayButton.setVisibility(View.GONE);
            }

            if (app.currentDuration > 0) {
                positionText.setText(Recording.formatDuration(app.playbackPosition));
                remainingText.setText("-" + Recording.formatDuration(app.currentDuration - app.playbackPosition));
                progressSeekBar.setMax(100);
                progressSeekBar.setProgress(100 * app.playbackPosition / app.currentDuration);
            } else {
                positionText.setText("0:00");
                remainingText.setText("0:00");
                progressSeekBar.setMax(100);
                progressSeekBar.setProgress(0);
            }

            // A change from playing to any other state between two refreshes queues an
            // interstitial; the state is remembered after the check.
            if (lastPlayerState == 3 && app.recordingState != 3)
                showInterstitialDelayed();
            lastPlayerState = app.recordingState;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears clicksEnabled and sets it back 1 second later through a Handler on the calling
     * thread's looper.
     */
    public void blockClicksBriefly() {
        clicksEnabled = false;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clicksEnabled = true;
            }
        }, 1000);
    }

    public void onClickStopMonitoring(View view) {
        app.stopMonitoring();
    }

    public void onClickSwipeLeft(View view) {
        viewPager.setCurrentItem(0);
    }

    public void onClickSwipeRight(View view) {
        viewPager.setCurrentItem(2);
    }

    /**
     * Makes the recording at index current, resets the position to 0 and scrolls the list to it.
     * The new file starts playing only if the state is already 3; otherwise it is only selected. A
     * bad index throws from get, and the catch prints it before anything changes.
     */
    void playItem(int index) {
        try {
            app.playbackPosition = 0;
            Recording recording = app.recordings.get(index);
            app.setCurrentFile(recording.path);
            recordingsAdapter.notifyDataSetChanged();
            updatePlayerButtons();
            recordingsList.smoothScrollToPosition(index);
            if (app.recordingState == 3)
                app.player.playFile(recording.path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts when the press animation ends. The next index wraps from the last item to 0; with an
     * empty list the index becomes 0 and the get inside playItem fails within its catch.
     */
    public void onClickNext(View view) {
        blockClicksBriefly();

        final Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        myAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                int index = app.indexOfCurrentFile() + 1;

                if (index > app.recordings.size() - 1) index = 0;

                playItem(index);
            }
        });
        nextButton.startAnimation(myAnim);
    }

    /**
     * Calls app.playOrPause and then forces state 0, so the UI timer treats the player as stopped.
     * The player-page STOP_ACTION and onClickRecord also use it to end playback.
     */
    public void onClickPause(View view) {
        try {
            blockClicksBriefly();

            playButton.setVisibility(View.VISIBLE);
            pausePlayButton.setVisibility(View.GONE);

            app.playOrPause();

            app.recordingState = 0;

            recordingsAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles between states 2 and 4 when the press animation ends, and other states are left
     * alone. With pausing disabled it instead shows a toast and a snackbar whose action opens the
     * settings page.
     */
    public void onClickPauseResume(View view) {
        final Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        myAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                try {
                    if (app.settings.pauseEnabled == 1) {
                        if (app.recordingState == 2) {
                            app.recordingState = 4;
                            app.showToast(R.string.recording_paused);
                            // pausedRecordingTime freezes the value that updateTimeDisplay shows
                            // while paused.
                            app.pauseStartTime = System.currentTimeMillis();
                            app.pausedRecordingTime = app.getRecordingTime();
                        } else if (app.recordingState == 4) {
                            app.recordingState = 2;
                            app.showToast(R.string.recording_resumed);
                            // The pause length is added to totalPausedTime: a pause at 10,000 ms
                            // resumed at 25,000 ms adds 15,000.
                            app.totalPausedTime += System.currentTimeMillis() - app.pauseStartTime;
                            app.pauseStartTime = 0;
                            app.pausedRecordingTime = 0;
                        }
                    } else {
                        app.showToast(R.string.pause_disabled_info_2);

                        Snackbar.make(findViewById(R.id.layCoordinator), R.string.change_settings, Snackbar.LENGTH_LONG)
                                .setAction(R.string.settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewPager.setCurrentItem(2);
                                    }
                                })
                                .show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        pauseResumeButton.startAnimation(myAnim);
    }

    /**
     * Refused while recording or paused. Otherwise the state is set to 3 before PlayerService
     * starts, and a position equal to the duration is reset.
     */
    public void onClickPlay(View view) {
        blockClicksBriefly();

        if (app.recordingState == 2
                || app.recordingState == 4) {
            app.showToast(R.string.stop_rec_before_play);
        } else {
            playButton.setVisibility(View.GONE);
            pausePlayButton.setVisibility(View.VISIBLE);
            app.recordingState = 3;

            if (app.currentDuration == app.playbackPosition)
                app.playbackPosition = 0; // start from beginning if at end
            startService(new Intent(this, PlayerService.class));

            recordingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If playing and more than 1 second in, the current file restarts in place. Under 1 second it
     * moves to the previous item, wrapping from 0 to the last. A position of exactly 1000 ms, or
     * any longer position while not playing, reselects the current item through playItem, which
     * sets the position back to 0.
     */
    public void onClickPrev(View view) {
        blockClicksBriefly();

        final Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        myAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (app.recordingState == 3
                        && app.playbackPosition > 1 * 1000) {
                    // More than 1 second elapsed
                    app.playbackPosition = 0;
                    app.player.seekTo(0);
                    progressSeekBar.setProgress(0);
                } else {
                    int index = app.indexOfCurrentFile();
                    if (app.playbackPosition < 1 * 1000) {
                        // Less than 1 second played -> go to previous item.
                        index = app.indexOfCurrentFile() - 1;
                        if (index < 0)
                            index = app.recordings.size() - 1;
                    }
                    playItem(index);
                }
            }
        });
        prevButton.startAnimation(myAnim);
    }

    /**
     * True when more than 1000 ms have passed since the last accepted record or stop; those two
     * methods set lastClickTime only when they act.
     */
    boolean canClick() {
        return (System.currentTimeMillis() - lastClickTime > 1000);
    }

    /**
     * Without the record permissions it only requests them. Otherwise, once the press animation
     * ends and the debounce allows, it checks free space against minFreeSpace, ends monitoring or
     * playback and clears all timing fields. It then sets state 2, swaps the buttons and starts
     * RecorderService 500 ms later.
     */
    public void onClickRecord(View view) {
        try {
            if (!app.checkRecordPermissions()) {
                requestRecordPermissions();
                return;
            }

            final Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
            final MainActivity activity = this;
            myAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    if (canClick()) {
                        // Read now: the space may have fallen since it was last read.
                        app.updateStatistics();
                        if (app.freeSpace < app.settings.minFreeSpace) {
                            app.showError(app.getStringRes(R.string.not_enough_memory) + " (" + VoicerecApp.formatSize(app.freeSpace) + ")");
                        } else {
                            if (app.recordingState == 1)
                                app.stopMonitoring();
                            else if (app.recordingState == 3)
                                onClickPause(null);

                            // The clock restarts from zero; updateTimeDisplay waits while
                            // recordingStartTime or lastSampleTime is still 0.
                            app.recordingStartTime = 0;
                            app.lastSampleTime = 0;
                            app.pauseStartTime = 0;
                            app.totalPausedTime = 0;
                            app.pausedRecordingTime = 0;
                            app.recordingState = 2;
                            if (recordButton != null && stopButton != null && pauseResumeButton != null) {
                                recordButton.setVisibility(View.GONE);
                                stopButton.setVisibility(View.VISIBLE);
                                pauseResumeButton.setVisibility(View.VISIBLE);
                            }

                            lastClickTime = System.currentTimeMillis();
                            // Called again after the state check above, so monitoring is stopped
                            // whatever the earlier state was.
                            app.stopMonitoring();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startService(new Intent(activity, RecorderService.class));
                                }
                            }, 500);
                        }
                    }
                }
            });
            recordButton.startAnimation(myAnim);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Once the press animation ends and the debounce allows, it clears the timing fields, stops
     * the recording and swaps the buttons back. 500 ms later it either makes the newest recording
     * current, scans it and opens the player page, or, with askForFilename set, shows the
     * new-recording dialog.
     */
    public void onClickStop(View view) {
        try {
            final Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
            final MainActivity activity = this;
            myAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (canClick()) {
                        lastClickTime = System.currentTimeMillis();
                        app.recordingStartTime = 0;
                        app.lastSampleTime = 0;
                        app.pauseStartTime = 0;
                        app.totalPausedTime = 0;
                        app.pausedRecordingTime = 0;
                        // The state becomes 1, so the clock is cleared, and the listener service
                        // is restarted for monitoring.
                        app.recordingState = 1;
                        updateTimeDisplay();
                        app.stopRecording();
                        startService(new Intent(activity, ListenerService.class));

                        stopButton.setVisibility(View.GONE);
                        pauseResumeButton.setVisibility(View.GONE);
                        recordButton.setVisibility(View.VISIBLE);

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty latest file still opens the player page, only
                                // without changing the current file.
                                if (!app.settings.askForFilename) {
                                    String latestFile = app.findLatestRecording();
                                    if (latestFile != null && latestFile.length() > 0) {
                                        app.setCurrentFile(latestFile);
                                        app.scanIfEnabled(latestFile);
                                    }
                                    viewPager.setCurrentItem(1, true);
                                } else {
                                    RecordingActions recordingActions = new RecordingActions(app, activity);
                                    recordingActions.showNewRecordingDialog();
                                }
                            }
                        }, 500);
                    }
                }
            });
            stopButton.startAnimation(myAnim);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing while a timer or task exists, so repeated resumes never stack timers. The first
     * tick runs at once.
     */
    public void startUiTimer() {
        if (uiTimer == null && uiTimerTask == null) {
            uiTimer = new Timer();
            uiTimerTask = new UiUpdateTask();
            uiTimer.schedule(uiTimerTask, 0, 100);
        }
    }

    /**
     * Cancels and purges, then nulls both fields so startUiTimer can create a fresh pair; with
     * nothing running it only sets them to null.
     */
    public void stopUiTimer() {
        if (uiTimerTask != null)
            uiTimerTask.cancel();
        uiTimerTask = null;
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer.purge();
        }
        uiTimer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.activityVisible = true;

        if (app.checkRecordPermissions()) {
            if (app.recordingState == 0) {
                app.recordingState = 1;
                startUiTimer();
                startService(new Intent(this, ListenerService.class));
            } else if (app.recordingState == 2 ||
                    app.recordingState == 4)
                startUiTimer();
            else if (app.recordingState == 3)
                startUiTimer();

            final Handler handler = new Handler();
            // Record-on-start runs 500 ms after resume, and only when nothing is recording, paused
            // or playing and no launch intent has just acted. skipRecordOnStart is cleared
            // after every check.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (app.settings.recOnStart)
                        if (app.recordingState != 3 &&
                                app.recordingState != 2 &&
                                app.recordingState != 4 &&
                                !app.skipRecordOnStart) {
                            // currentTab 1 is the recorder page; any other tab moves the pager to
                            // position 0 before recording starts.
                            if (currentTab != 1)
                                viewPager.setCurrentItem(0);

                            onClickRecord(null);
                            app.showToast(R.string.record_on_start_toast);
                        }
                    app.skipRecordOnStart = false;
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.activityVisible = false;
        stopUiTimer();
        if (app.recordingState == 1)
            app.recordingState = 0;
        app.startWidgetService();
    }

    void setMenuItemsVisible(Menu menu, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (viewPager.getCurrentItem() == 1 && app.recordings.size() > 0)
            setMenuItemsVisible(menu, true);
        else
            setMenuItemsVisible(menu, false);

        MenuItem menuItem = menu.findItem(R.id.action_more_apps);
        menuItem.setVisible(app.isMoreAppsEnabled());

        menuItem = menu.findItem(R.id.action_remove_ads);
        // Remove-ads shows only while removeAdsStatus is 0.
        menuItem.setVisible(app.settings.removeAdsStatus == 0);

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onMoreAppsMenuItem(MenuItem item) {
        try {
            app.showMoreApps();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onRemoveAdsMenuItem(MenuItem item) {
        try {
            purchaseRemoveAds();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onClickSort(MenuItem item) {
        RecordingActions recordingActions = new RecordingActions(app, this);
        recordingActions.showSortDialog();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            AppPrompts prompts = new AppPrompts();
            prompts.handleBack(this, app, app.settings, app.settings.recordingsDir);
        } else
            handled = super.dispatchKeyEvent(event);

        return handled;
    }

    /**
     * Refreshes the player list only when something was selected; any exception here is ignored.
     */
    public void clearSelection() {
        try {
            if (app.selectedPaths.size() > 0) {
                app.selectedPaths.clear();
                playerFragment.refreshList();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the license key and hands the app and its settings to the billing fields declared by
     * BillingActivity.
     */
    public void loadLicenseKey() {
        app.licenseKey = "YOUR_LICENSE_PUBLIC_KEY";
        billingApp = app;
        billingSettings = app.settings;
    }

    /**
     * Runs billing setup when ads are not marked removed, or when the last check lies within the
     * past 15 minutes, 900,000 ms. lastLicenseCheck is set to now before setup.
     */
    public void checkLicense() {
        try {
            if (app.settings.removeAdsStatus != 1 ||
                    app.lastLicenseCheck >= System.currentTimeMillis() - (15 * 60 * 1000)) {
                app.lastLicenseCheck = System.currentTimeMillis();
                loadLicenseKey();
                initBilling();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBillingStatusChanged() {
        try {
            if (billingSettings.removeAdsStatus == 1) adView.setVisibility(View.GONE);
            invalidateOptionsMenu();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns at once in states 2 and 3. Otherwise, on a move back from tab 3 to 2 or 1, or from 2
     * to 1, an AppPrompts prompt comes first, and the interstitial shows only if showPromptIfDue
     * returns false.
     */
    public void maybeShowInterstitial() {
        if (app.recordingState == 2 ||
                app.recordingState == 3) return;

        if ((previousTab == 3 && (currentTab == 2 || currentTab == 1)) || (previousTab == 2 && currentTab == 1)) {
            AppPrompts prompts = new AppPrompts();
            if (!prompts.showPromptIfDue(this, app, app.settings, app.settings.recordingsDir))
                app.showInterstitial(interstitialAd, app.settings);
        }
    }

    /**
     * Same state guard, checked only when called; the ad is requested 500 ms later without
     * checking the state again.
     */
    public void showInterstitialDelayed() {
        if (app.recordingState == 2 ||
                app.recordingState == 3) return;
        else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    app.showInterstitial(interstitialAd, app.settings);
                }
            }, 500);
        }
    }

    /**
     * Maps pager positions 0, 1 and 2 to the recorder, player and settings fragments. getPageTitle
     * returns null, so the tabs show only the icon views set in onCreate, and getTabTitle feeds
     * the action bar instead.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result;

            switch (position) {
                case 0:
                    result = recorderFragment;
                    break;
                case 1:
                    result = playerFragment;
                    break;
                case 2:
                    result = settingsFragment;
                    break;
                default:
                    // Positions out of range fall back to the recorder fragment; getCount of 3
                    // keeps the pager from asking for them.
                    result = recorderFragment;
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        public String getTabTitle(int position) {
            // An unknown position gives an empty title here and resource id 0 in both icon
            // helpers.
            String result = "";
            switch (position) {
                case 0:
                    result = getString(R.string.recorder);
                    break;
                case 1:
                    result = getString(R.string.player);
                    break;
                case 2:
                    result = getString(R.string.settings);
                    break;
            }
            return result;
        }

        public int getTabIconRes(int position) {
            int result = 0;
            switch (position) {
                case 0:
                    result = R.drawable.ic_tab_rec;
                    break;
                case 1:
                    result = R.drawable.ic_tab_pla;
                    break;
                case 2:
                    result = R.drawable.ic_tab_set;
                    break;
            }
            return result;
        }

        public int getTabIconInactiveRes(int position) {
            int result = 0;
            switch (position) {
                case 0:
                    result = R.drawable.ic_tab_rec_trans;
                    break;
                case 1:
                    result = R.drawable.ic_tab_pla_trans;
                    break;
                case 2:
                    result = R.drawable.ic_tab_set_trans;
                    break;
            }
            return result;
        }
    }
}
