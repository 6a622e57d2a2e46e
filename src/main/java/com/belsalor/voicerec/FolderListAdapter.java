/*
 * Supplies the rows of a folder list, reading names from activity.app.directoryNames on every
 * call, so the count, the items and the views follow that list's current contents. Each row shows
 * a back icon for the ".." entry and a folder icon for any other name, on alternating background
 * colors. Rows are reused through a holder kept in each view's tag.
 */
package com.belsalor.voicerec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderListAdapter extends BaseAdapter
{
	private MainActivity activity;
	private LayoutInflater inflater;

	public FolderListAdapter(MainActivity activity)
	{
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public String getFolderName(int position)
	{
		return activity.app.directoryNames.get(position);
	}

	@Override
	public int getCount()
	{
		return activity.app.directoryNames.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getFolderName(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so an id names a different folder once directoryNames changes.
		return position;
	}

	static class FolderViewHolder
	{
		TextView label;
		ImageView icon;
	}

	@Override
	public int getItemViewType(int position)
	{
		// A single view type matches getViewTypeCount, so every recycled view passed in already
		// carries a FolderViewHolder tag.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View returnView = null;

		try
		{
			FolderViewHolder holder;
			// Only a freshly inflated row runs findViewById; reused rows get their child views
			// back from the tag.
			if (convertView == null)
			{
				holder = new FolderViewHolder();
				convertView = inflater.inflate(R.layout.set_folder_dialog_item, null);
				holder.label = (TextView)convertView.findViewById(R.id.txt_SFDI);
				holder.icon = (ImageView)convertView.findViewById(R.id.img_SFDI);
				convertView.setTag(holder);
			}
			else
			{
				holder = (FolderViewHolder)convertView.getTag();
			}

			String folderName = activity.app.directoryNames.get(position);
			if (folderName.equals(".."))
				holder.icon.setImageResource(R.drawable.ic_back);
			else
				holder.icon.setImageResource(R.drawable.ic_folder);

			holder.label.setText(folderName);
			// Even positions get sfd_0 and odd ones sfd_1, so position 3 gets sfd_1.
			convertView.setBackgroundColor(activity.app.colorOf(((position % 2 == 0) ? R.color.sfd_0 : R.color.sfd_1)));

			returnView = convertView;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// On any failure the list still gets a non-null, empty row.
			returnView = new View(activity);
		}

		return returnView;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
}
