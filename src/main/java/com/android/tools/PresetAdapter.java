/*
 * Builds each row in code, a 40 dp thumbnail above a 12 sp name, and binds it to one
 * BrightnessPreset. The thumbnail is found by the preset's image name among the mipmap resources.
 * A tap hands the preset to ReaderSettingsHelper.setBackground and then rebinds every row, so the
 * highlight follows ReaderDataStore.ReaderSettings.readBgImage.
 */
package com.android.tools;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Reading backgrounds of the brightness dialog: a thumbnail and name per preset, the stored day
 * background marked. A tap stores the preset's background and colours and repaints the page.
 */
public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.Holder> {
	private Context context;
	private List<BrightnessPreset> presets;
	private PageFlipView pageView;

	public PresetAdapter(Context context, List<BrightnessPreset> presets, PageFlipView pageView) {
		this.context = context;
		this.presets = presets;
		this.pageView = pageView;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Sizes are given in dp and turned into pixels by density. At density 2.0 the thumbnail is
		// 80 px square with 4 px padding, and the item gets 12 px side padding.
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout item = new LinearLayout(context);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setGravity(Gravity.CENTER_HORIZONTAL);
		item.setPadding((int) (6 * density), 0, (int) (6 * density), 0);
		ImageView thumb = new ImageView(context);
		thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		thumb.setPadding((int) (2 * density), (int) (2 * density), (int) (2 * density), (int) (2 * density));
		item.addView(thumb, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
		TextView name = new TextView(context);
		name.setTextSize(12);
		name.setGravity(Gravity.CENTER);
		item.addView(name);
		return new Holder(item, thumb, name);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		final BrightnessPreset preset = presets.get(position);
		// getIdentifier returns 0 when no mipmap resource has that name.
		int resId = context.getResources().getIdentifier(preset.getBgImage(), "mipmap", context.getPackageName());
		holder.thumb.setImageResource(resId);
		holder.name.setText(preset.getName());
		// The selection is judged by comparing image names with the stored setting, not by
		// position, so two presets with the same image are both marked.
		boolean selected = preset.getBgImage().equals(ReaderDataStore.ReaderSettings.readBgImage);
		holder.thumb.setBackgroundColor(selected ? 0xFFFF6418 : 0x00000000);
		holder.name.setTextColor(selected ? 0xFFFF6418 : 0xFF5A5A5A);
		// The listener is set on every bind, so a recycled row always acts on the preset it now
		// shows.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReaderSettingsHelper.setBackground(preset.getBgImage(), preset.getTextColor(), preset.getTitleColor(), false, pageView);
				// Every row is rebound because the previously selected position is not tracked.
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		return presets == null ? 0 : presets.size();
	}

	static class Holder extends RecyclerView.ViewHolder {
		private ImageView thumb;
		private TextView name;

		Holder(View itemView, ImageView thumb, TextView name) {
			super(itemView);
			this.thumb = thumb;
			this.name = name;
		}
	}
}
