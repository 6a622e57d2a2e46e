/*
 * Binds the app's settings object to a preference screen. onCreatePreferences loads the XML into
 * the "SaAppSettings" file, then setupPreferences runs initPreference on each item, which
 * registers this fragment as the change listener, seeds the default from app.settings and
 * refreshes the summary. onPreferenceChange copies each new value into app.settings, refreshes the
 * summaries that depend on it and saves. When the tab becomes visible, the items are enabled or
 * disabled according to the recording state. The About items show the version and free memory, and
 * open the contact mail, more apps and remove ads actions.
 */
package com.belsalor.voicerec;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
{
	VoicerecApp app;
	MainActivity activity;

	/**
	 * Needs the screen already loaded from XML, since every item here comes from findPreference;
	 * it runs again whenever onPreferenceChange rebuilds the screen. Stop on call is forced off
	 * and stored before its item is initialized, so initPreference seeds false.
	 */
	void setupPreferences()
	{
		if (!app.checkPhonePermission())
		{
			//disable 'Stop on call' option and save settings
			app.settings.stopOnCall = false;
			app.settings.putBoolean("StopOnCall", app.settings.stopOnCall);
		}

		initPreference(findPreference("AudioSource"));
		initPreference(findPreference("RecordingFormat"));
		initPreference(findPreference("SampleRate"));
		initPreference(findPreference("EncoderBitate"));
		initPreference(findPreference("AskForFilename"));
		initPreference(findPreference("RecordStereo"));
		initPreference(findPreference("StopLowMem"));
		initPreference(findPreference("RecOnStart"));
		initPreference(findPreference("StopOnCall"));
		initPreference(findPreference("ScreenOn"));
		initPreference(findPreference("AddToLib"));
		initPreference(findPreference("LedNotf"));

		Preference prefRecsFolder = findPreference("RecordingsFolder");
		initPreference(prefRecsFolder);
		prefRecsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The folder dialog opens only when app.storageAvailable is set. Otherwise only a
				// toast appears.
				if (app.storageAvailable)
				{
					RecordingActions ra = new RecordingActions(app, activity);
					ra.showFolderDialog();
				}
				else
				{
					app.showToast(R.string.storage_not_available);
				}
				return false;
			}
		});

		initPreference(findPreference("VersionName"));
		initPreference(findPreference("AvailableMemory"));

		Preference contactUs = findPreference("ContactUs");
		contactUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Builds a mail intent with the app name as subject and shows a chooser; if no app
				// can handle it, the exception is swallowed and nothing happens.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.voicerec_app_name));
				try
				{
					startActivity(Intent.createChooser(intent, getString(R.string.contact_us)));
				}
				catch (android.content.ActivityNotFoundException ex)
				{
				}
				return false;
			}
		});

		Preference moreApps = findPreference("MoreApps");
		// When more apps is disabled the item is removed from the About category; otherwise a
		// click calls app.showMoreApps.
		if (!app.isMoreAppsEnabled())
		{
			PreferenceCategory cat = (PreferenceCategory)findPreference("SettsAboutCategory");
			cat.removePreference(moreApps); //remove "More Apps" item from About category
		}
		else
		{
			moreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					app.showMoreApps();
					return false;
				}
			});
		}

		Preference removeAds = findPreference("RemoveAds");
		// A removeAdsStatus value of exactly 1 hides the Remove Ads item. Any other value keeps it
		// clickable.
		if (app.settings.removeAdsStatus == 1)
		{
			PreferenceCategory cat = (PreferenceCategory)findPreference("GeneralCategory");
			cat.removePreference(removeAds); //remove "Remove Ads" item from category
		}
		else
		{
			removeAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					activity.purchaseRemoveAds();
					return false;
				}
			});
		}
	}

	/**
	 * Only values 0 and 1 set a summary; any other language value leaves the previous summary in
	 * place.
	 */
	void updateLanguageSummary()
	{
		Preference prefLang = findPreference("Language");

		if (app.settings.language == 0)
			prefLang.setSummary(getResources().getString(R.string.default_));
		else if (app.settings.language == 1)
			prefLang.setSummary(getResources().getString(R.string.english));
	}

	void updateVersionSummary()
	{
		// Any failure to read the package info is only logged, and the version summary stays as it
		// was.
		try
		{
			Preference prefVer = findPreference("VersionName");
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			prefVer.setSummary(getResources().getString(R.string.version) + " " + pInfo.versionName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	void updateMemorySummary()
	{
		try
		{
			// Runs first so that totalSpace and freeSpace are refreshed before they are read.
			app.updateStatistics();

			Preference prefAvMem = findPreference("AvailableMemory");
			long ts = app.totalSpace;
			long fs = app.freeSpace;
			// Replaces #1 with free space, #2 with total space and #3 with the percentage,
			// computed in double and then truncated: 2 GB free of 8 GB gives 25.0, shown as "25%",
			// and 33.9 would show as 33.
			String info = app.getStringRes(R.string.available_memory_info).replaceFirst("#1", VoicerecApp.formatSize(fs)).replaceFirst("#2", VoicerecApp.formatSize(ts)).replaceFirst("#3", (int)((fs * 100.0) / ts) + "%");
			prefAvMem.setSummary(info);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Must run after setPreferencesEnabled(true), which turns Stop on call back on; with the voice
	 * call source this disables it again.
	 */
	public void updateStopOnCallSummary()
	{
		Preference prefSoc = findPreference("StopOnCall");
		// The voice call source gets the not-available text, and every other source gets the normal
		// summary.
		if (app.settings.audioSource == MediaRecorder.AudioSource.VOICE_CALL)
		{
			prefSoc.setSummary(R.string.stop_on_call_not_available);
			prefSoc.setEnabled(false);
		}
		else
		{
			prefSoc.setSummary(R.string.stop_on_call_summary);
			prefSoc.setEnabled(true);
		}
	}

	/**
	 * Also refreshes the memory summary together with the folder path.
	 */
	public void updateRecordingsFolderSummary()
	{
		Preference prefRecsFolder = findPreference("RecordingsFolder");
		prefRecsFolder.setSummary(app.settings.recordingsDir);
		updateMemorySummary();
	}

	public void updateAudioSourceSummary()
	{
		Preference prefSource = findPreference("AudioSource");
		prefSource.setSummary(app.getStringRes(app.settings.getAudioSourceResId()));
	}

	/**
	 * Registers itself on the activity so the activity can call the update methods, and records
	 * the previous tab before marking tab 3 as current.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		activity = (MainActivity)getActivity();
		activity.settingsFragment = this;
		activity.previousTab = activity.currentTab;
		activity.currentTab = 3;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		activity = (MainActivity)getActivity();
		app = (VoicerecApp)activity.getApplication();

		// The file name and mode are set before the XML is loaded, so the items read and write
		// that private file.
		getPreferenceManager().setSharedPreferencesName("SaAppSettings");
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

		addPreferencesFromResource(R.xml.settings);
		setupPreferences();
		// A tab shown at once (Settings from Recorder) was made visible before its preferences existed.
		setUserVisibleHint(getUserVisibleHint());
	}

	/**
	 * Covers the listed items only; MoreApps and RemoveAds are never touched. Language is
	 * re-initialized instead, so it stays usable while recording.
	 */
	void setPreferencesEnabled(boolean enabled)
	{
		findPreference("AudioSource").setEnabled(enabled);
		findPreference("RecordingFormat").setEnabled(enabled);
		findPreference("SampleRate").setEnabled(enabled);
		findPreference("EncoderBitate").setEnabled(enabled);
		findPreference("AskForFilename").setEnabled(enabled);
		findPreference("RecordStereo").setEnabled(enabled);
		findPreference("StopLowMem").setEnabled(enabled);
		findPreference("RecOnStart").setEnabled(enabled);
		findPreference("StopOnCall").setEnabled(enabled);
		findPreference("ScreenOn").setEnabled(enabled);
		findPreference("AddToLib").setEnabled(enabled);
		findPreference("LedNotf").setEnabled(enabled);
		findPreference("RecordingsFolder").setEnabled(enabled);
		initPreference(findPreference("Language")); //language preference is not disabled
		findPreference("VersionName").setEnabled(enabled);
		findPreference("AvailableMemory").setEnabled(enabled);
		findPreference("ContactUs").setEnabled(enabled);
	}

	/**
	 * Dispatches on the key: list values are parsed from their string form through
	 * app.valueParser, and switch values are cast straight to Boolean. Returning true accepts the
	 * change.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		String key = preference.getKey();

		if (key.equals("AudioSource"))
		{
			app.settings.audioSource = app.valueParser.parse(newValue.toString(), 1);
			updateAudioSourceSummary();
			updateStopOnCallSummary();
		}
		else if (key.equals("RecordingFormat"))
		{
			app.settings.recordingFormat = app.valueParser.parse(newValue.toString(), 2);
			updateRecordingFormatSummary();

			// Any format other than 1 brings up the pause toast; format 1 instead disables the
			// bitrate item through updateEncoderBitrateSummary.
			if (app.settings.recordingFormat != 1)
			{
				app.showToast(R.string.pause_disabled_info);
			}
		}
		else if (key.equals("SampleRate"))
		{
			app.settings.sampleRate = app.valueParser.parse(newValue.toString(), 2);
			updateSampleRateSummary();
		}
		else if (key.equals("EncoderBitate"))
		{
			app.settings.encoderBitrate = app.valueParser.parse(newValue.toString(), 4);
			updateEncoderBitrateSummary();
		}
		else if (key.equals("AskForFilename"))
		{
			app.settings.askForFilename = (Boolean)newValue;
		}
		else if (key.equals("RecordStereo"))
		{
			app.settings.recordStereo = (Boolean)newValue;
		}
		else if (key.equals("StopLowMem"))
		{
			app.settings.stopLowMem = (Boolean)newValue;
		}
		else if (key.equals("RecOnStart"))
		{
			app.settings.recOnStart = (Boolean)newValue;
		}
		else if (key.equals("StopOnCall"))
		{
			app.settings.stopOnCall = (Boolean)newValue;
			// Turning the option on without phone permission forces it off and stores that, then
			// rebuilds the screen from XML so the switch shows the stored value, and only then
			// asks for permission. The early return skips the general save and the language
			// handling below.
			if (app.settings.stopOnCall && !app.checkPhonePermission())
			{
				app.settings.stopOnCall = false;
				app.settings.putBoolean("StopOnCall", app.settings.stopOnCall);
				setPreferenceScreen(null);
				addPreferencesFromResource(R.xml.settings);
				setupPreferences();

				activity.requestPhoneStatePermission();

				return true;
			}
		}
		else if (key.equals("ScreenOn"))
		{
			app.settings.screenOn = (Boolean)newValue;
		}
		else if (key.equals("AddToLib"))
		{
			app.settings.addToLibrary = (Boolean)newValue;
		}
		else if (key.equals("LedNotf"))
		{
			app.settings.ledNotification = (Boolean)newValue;
		}
		else if (key.equals("RecordingsFolder"))
		{
			updateRecordingsFolderSummary();
		}
		else if (key.equals("Language"))
		{
			app.settings.language = app.valueParser.parse(newValue.toString());
			updateLanguageSummary();
		}

		// Runs for every key, including RecordingsFolder, which only refreshes its summary.
		app.settings.save();

		// A language change restarts the activity with its own intent, after the widget service is
		// started and app.skipRecordOnStart is set.
		if (key.equals("Language"))
		{
			app.startWidgetService();
			app.skipRecordOnStart = true;

			// The activity's own intent is captured before finish so the restart reopens the same
			// entry point.
			Intent intent = activity.getIntent();
			activity.finish();
			startActivity(intent);
		}

		return true;
	}

	public void updateRecordingFormatSummary()
	{
		Preference prefFormat = findPreference("RecordingFormat");
		prefFormat.setSummary(app.getStringRes(app.settings.getRecordingFormatResId()));
		updateEncoderBitrateSummary();
	}

	public void updateSampleRateSummary()
	{
		Preference prefSR = findPreference("SampleRate");
		prefSR.setSummary(app.getStringRes(app.settings.getSampleRateResId()));
	}

	/**
	 * Format 1 has no bitrate setting, so the item is disabled with an explanatory summary; every
	 * other format shows the stored bitrate and enables the item.
	 */
	public void updateEncoderBitrateSummary()
	{
		Preference prefBR = findPreference("EncoderBitate");
		if (app.settings.recordingFormat != 1)
		{
			prefBR.setSummary(app.getStringRes(app.settings.getEncoderBitrateResId()));
			prefBR.setEnabled(true);
		}
		else
		{
			prefBR.setSummary(app.getStringRes(R.string.encoder_bitrate_not_available));
			prefBR.setEnabled(false);
		}
	}

	/**
	 * Expects a non-null preference with a key. Every preference passed in gets this fragment as
	 * its listener; unknown keys get nothing more, and the switch keys only get a default, with no
	 * summary.
	 */
	void initPreference(Preference preference)
	{
		String key = preference.getKey();

		preference.setOnPreferenceChangeListener(this);

		if (key.equals("AudioSource"))
		{
			preference.setDefaultValue(app.settings.audioSource);
			updateAudioSourceSummary();
		}
		else if (key.equals("RecordingFormat"))
		{
			preference.setDefaultValue(app.settings.recordingFormat);
			updateRecordingFormatSummary();
		}
		else if (key.equals("Language"))
		{
			preference.setDefaultValue(app.settings.language);
			updateLanguageSummary();
		}
		else if (key.equals("SampleRate"))
		{
			preference.setDefaultValue(app.settings.sampleRate);
			updateSampleRateSummary();
		}
		else if (key.equals("EncoderBitate"))
		{
			preference.setDefaultValue(app.settings.encoderBitrate);
			updateEncoderBitrateSummary();
		}
		else if (key.equals("AskForFilename"))
		{
			preference.setDefaultValue(app.settings.askForFilename);
		}
		else if (key.equals("RecordStereo"))
		{
			preference.setDefaultValue(app.settings.recordStereo);
		}
		else if (key.equals("StopLowMem"))
		{
			preference.setDefaultValue(app.settings.stopLowMem);
		}
		else if (key.equals("RecOnStart"))
		{
			preference.setDefaultValue(app.settings.recOnStart);
		}
		else if (key.equals("StopOnCall"))
		{
			preference.setDefaultValue(app.settings.stopOnCall);
		}
		else if (key.equals("ScreenOn"))
		{
			preference.setDefaultValue(app.settings.screenOn);
		}
		else if (key.equals("AddToLib"))
		{
			preference.setDefaultValue(app.settings.addToLibrary);
		}
		else if (key.equals("LedNotf"))
		{
			preference.setDefaultValue(app.settings.ledNotification);
		}
		else if (key.equals("RecordingsFolder"))
		{
			preference.setDefaultValue(app.settings.recordingsDir);
			updateRecordingsFolderSummary();
		}
		else if (key.equals("VersionName"))
		{
			updateVersionSummary();
		}
		else if (key.equals("AvailableMemory"))
		{
			updateMemorySummary();
		}
	}

	@Override
	public void setUserVisibleHint(boolean visible)
	{
		super.setUserVisibleHint(visible);

		// The activity check skips calls made before onAttach or onCreatePreferences has set the
		// field.
		if (visible && activity != null)
		{
			activity.previousTab = activity.currentTab;
			activity.currentTab = 3;
			activity.clearSelection();
			activity.invalidateOptionsMenu();

			//settings are not available while recording (states 2 and 4)
			if (activity.app.recordingState != 2 && activity.app.recordingState != 4)
			{
				// Enabling everything comes first so the two updates after it can disable the
				// bitrate and stop on call items when the current format or source rules them out.
				setPreferencesEnabled(true);
				updateEncoderBitrateSummary();
				updateStopOnCallSummary();
			}
			else
			{
				app.showToast(R.string.setts_not_avail_when_rec);
				setPreferencesEnabled(false);
			}
		}
	}
}
