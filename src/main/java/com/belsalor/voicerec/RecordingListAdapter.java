/*
 * Feeds activity.app.recordings to the player list, using a single row type with a ViewHolder kept
 * in each row's tag. Each binding shows the name, extension, date, size and duration, marks the
 * current file in red, and draws the selection from selectedPaths; unknown durations are read on a
 * worker thread. The adapter also listens to the row checkboxes: onClick updates selectedPaths and
 * calls playerFragment.refreshList, which rebinds every row.
 */
package com.belsalor.voicerec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordingListAdapter extends BaseAdapter implements OnClickListener {

    private MainActivity activity;
    private LayoutInflater inflater;

    public RecordingListAdapter(MainActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * When the index is out of range, returns an empty Recording whose path is an empty string
     * instead of throwing.
     */
    public Recording getRecording(int position) {
        Recording recording = null;
        try {
            recording = activity.app.recordings.get(position);
        } catch (Exception exc) {
            exc.printStackTrace();
            recording = new Recording();
        }
        return recording;
    }

    @Override
    public int getCount() {
        return activity.app.recordings.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecording(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes whenever the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Row views are looked up once per inflated row and reused when the ListView recycles that
     * row.
     */
    static class ViewHolder {
        LinearLayout itemBackground;
        LinearLayout menuLayout;
        TextView filenameView;
        TextView extensionView;
        TextView dateView;
        TextView durationView;
        TextView sizeView;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        try {
            boolean itemsSelected = activity.app.selectedPaths.size() > 0;
            // If the lookup below fails, the row is bound from this empty placeholder.
            Recording recording = new Recording();

            try {
                recording = activity.app.recordings.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.list_item, null);

                holder.itemBackground = (LinearLayout) view.findViewById(R.id.layListItemBG);
                holder.menuLayout = (LinearLayout) view.findViewById(R.id.layItemMenu);
                holder.filenameView = (TextView) view.findViewById(R.id.tvItemFilename);
                holder.extensionView = (TextView) view.findViewById(R.id.tvItemExt);
                holder.dateView = (TextView) view.findViewById(R.id.tvItemDate);
                holder.durationView = (TextView) view.findViewById(R.id.tvItemDuration);
                holder.sizeView = (TextView) view.findViewById(R.id.tvItemSize);
                holder.checkBox = (CheckBox) view.findViewById(R.id.cbItemCheck);
                // The adapter handles checkbox clicks; the path tag set further down tells onClick
                // which recording a box belongs to.
                holder.checkBox.setOnClickListener(this);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }


            holder.filenameView.setText(recording.getBaseName());

            // The file chosen through setCurrentFile is drawn in red.
            if (recording.path.equals(activity.app.currentFilePath)) {
                holder.filenameView.setTextColor(activity.app.colorOf(R.color.Red));
            } else {
                holder.filenameView.setTextColor(activity.app.colorOf(R.color.black_txt));
            }

            holder.extensionView.setText(recording.getExtension());
            holder.dateView.setText(recording.formatModifiedDate(activity.app));
            holder.sizeView.setText(recording.getSizeText());

            // The first row seen with a file over 10000 bytes sets ratingConditionMet and saves it.
            // After that the check never runs again.
            if (!activity.app.settings.ratingConditionMet && recording.sizeBytes > 10000L) {
                activity.app.settings.ratingConditionMet = true;
                activity.app.settings.saveBoolean("RatingConditionAppSpecific", activity.app.settings.ratingConditionMet);
            }

            boolean selected = activity.app.isSelected(recording.path);
            holder.checkBox.setChecked(selected);
            holder.checkBox.setTag(recording.path);

            if (selected) {
                holder.itemBackground.setBackgroundResource(R.drawable.selected_list_item_bg);
            } else {
                holder.itemBackground.setBackgroundResource(R.drawable.list_item_bg);
            }

            // The per-row menu is hidden while anything is selected. It is kept non-focusable
            // because a focusable child inside a row stops the ListView's item clicks from firing.
            holder.menuLayout.setVisibility(itemsSelected ? View.GONE : View.VISIBLE);
            holder.menuLayout.setFocusable(false);
            holder.menuLayout.setFocusableInTouchMode(false);
            holder.menuLayout.setClickable(true);

            // A final copy for the listener, so each row's menu acts on the recording most
            // recently bound to that row.
            final Recording clickedRecording = recording;
            holder.menuLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new RecordingActions(activity.app, activity).showActions(clickedRecording);
                }
            });

            // A negative duration means it is not known yet. It is read off the UI thread, and the
            // result is stored on the recording; the tag keeps a late result out of a recycled row.
            holder.durationView.setTag(recording.path);
            if (recording.durationMs < 0) {
                Recording.showDurationAsync(holder.durationView, recording.path, recording);
            } else {
                holder.durationView.setText(recording.getDurationText());
            }

            // state 3: a file is playing
            if (activity.clicksEnabled && activity.app.selectedPaths.size() <= 0 && activity.app.recordingState != 3) {
                // Rows animate on every binding, including rebinds from notifyDataSetChanged,
                // except while clicksEnabled is false, while anything is selected, or during
                // playback.
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.list_item_show);
                view.startAnimation(animation);
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            // On any error, a blank View is returned so the ListView still gets a row.
            view = new View(activity);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void onClick(View view) {
        String itemPath = (String) view.getTag();
        CheckBox checkBox = (CheckBox) view;
        boolean checked = checkBox.isChecked();
        if (checked) {
            activity.app.selectedPaths.add(itemPath);
        } else {
            activity.app.selectedPaths.remove(itemPath);
        }
        // refreshList rebinds the rows and starts or ends the action mode to match the new
        // selection.
        activity.playerFragment.refreshList();
    }

}
