/*
 * Runs the recording tab. onCreateView stores the tab's views on MainActivity fields, and
 * refreshControls fills them in: it shows the output format line and, depending on recordingState,
 * either the record button or the stop and pause buttons. When the tab becomes visible, it may
 * first switch from state 0 to state 1 and start ListenerService. It then refreshes the controls,
 * at once if the views exist or after a 500 ms delay if they do not.
 */
package com.belsalor.voicerec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RecorderFragment extends android.support.v4.app.Fragment {
    MainActivity activity;
    /**
     * Set once onCreateView has filled the activity's view fields. refreshControls needs those
     * views, so setUserVisibleHint checks this flag first.
     */
    boolean viewCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        activity.statusText = (TextView) view.findViewById(R.id.tvRemaining);
        activity.outputInfoText = (TextView) view.findViewById(R.id.tvOutputInfo);
        activity.waveformView = (ImageView) view.findViewById(R.id.ivWaveForm);

        activity.recordButton = (ImageButton) view.findViewById(R.id.btnRecord);
        activity.stopButton = (ImageButton) view.findViewById(R.id.btnStop);
        activity.pauseResumeButton = (ImageButton) view.findViewById(R.id.btnPauseResume);

        activity.pulseView = (ImageView) view.findViewById(R.id.ivShockWave);

        activity.hoursText = (TextView) view.findViewById(R.id.tvHours);
        activity.minutesText = (TextView) view.findViewById(R.id.tvMinutes);
        activity.secondsText = (TextView) view.findViewById(R.id.tvSeconds);

        viewCreated = true;
        refreshControls();

        return view;
    }

    /**
     * Clears any list selection and rebuilds the options menu, then redraws the controls from the
     * settings and recordingState.
     */
    public void refreshControls() {
        activity.clearSelection();
        activity.invalidateOptionsMenu();

        // The info line is a series of labels joined by single spaces: format, sample rate, the
        // bitrate (only when usesBitrate() is true), then stereo or mono.
        String outputInfo = activity.app.getStringRes(activity.app.settings.getRecordingFormatResId()) + " " + activity.app.getStringRes(activity.app.settings.getSampleRateResId());
        if (activity.app.settings.usesBitrate()) {
            outputInfo += " " + activity.app.getStringRes(activity.app.settings.getEncoderBitrateResId());
        }

        outputInfo += " " + activity.app.getStringRes(activity.app.settings.recordStereo ? R.string.stereo : R.string.mono);

        activity.statusText.setText(R.string.press_btn_to_rec);
        activity.outputInfoText.setText(outputInfo);

        // states 2 and 4: recording in progress
        if (activity.app.recordingState == 2 || activity.app.recordingState == 4) {
            activity.recordButton.setVisibility(View.GONE);
            activity.stopButton.setVisibility(View.VISIBLE);
            activity.pauseResumeButton.setVisibility(View.VISIBLE);
            activity.updatePauseButton();
        } else {
            activity.stopButton.setVisibility(View.GONE);
            activity.pauseResumeButton.setVisibility(View.GONE);
            activity.recordButton.setVisibility(View.VISIBLE);
        }

        activity.updateTimeDisplay();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) getActivity();
        activity.recorderFragment = this;
        activity.previousTab = activity.currentTab;
        activity.currentTab = 1;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && activity != null) {
            activity.previousTab = activity.currentTab;
            activity.currentTab = 1;

            // This runs only from state 0 with resumeMonitoring set. Clearing the flag keeps it from
            // running again on later tab switches.
            if (activity.app.recordingState == 0 && activity.app.resumeMonitoring) {
                activity.app.resumeMonitoring = false;
                activity.app.recordingState = 1;
                activity.startUiTimer();
                activity.startService(new Intent(activity, ListenerService.class));
            }

            if (viewCreated) {
                refreshControls();
            } else {
                // If the views are not built yet, the refresh is posted to this thread and runs
                // once after 500 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshControls();
                    }
                }, 500);
            }

            activity.maybeShowInterstitial();
        }

    }

}
