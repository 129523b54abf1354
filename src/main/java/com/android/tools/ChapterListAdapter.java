/*
 * Shows a book's chapters and lets the reader jump to one. The index given at construction marks
 * the current chapter, which is drawn larger and disabled. Rows also show a cached marker and
 * follow the night-mode flag in ReaderDataStore.ReaderSettings. Tapping a row sends the chapter's
 * position and offset back as the Activity result and closes the list, so the context must be the
 * hosting Activity.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class ChapterListAdapter extends BaseAdapter implements View.OnClickListener{
	private Context context;
	private List<ChapterInfo> chapters;
	/**
	 * Matched against each ChapterInfo's getIndex() rather than against the row position.
	 */
	private int currentIndex;
	public ChapterListAdapter(Context context, int currentIndex){
		this.context = context;
		this.currentIndex = currentIndex;
	}
	
	public void setChapters(List<ChapterInfo> chapters){
		if(chapters==null){
			this.chapters = new ArrayList<ChapterInfo>();
		}else{
			this.chapters = chapters;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if(convertView==null){
			convertView = View.inflate(context, R.layout.item_chapter, null);
			vh = new ViewHolder();
			vh.chapterTitle = (TextView)convertView.findViewById(R.id.chapter_title);
			vh.cached = (TextView)convertView.findViewById(R.id.cached);
			convertView.setTag(vh);
			convertView.setOnClickListener(this);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		
		ChapterInfo c = chapters.get(position);
		vh.position = position;
		vh.chapterTitle.setText(c.getTitle());

		// Each bind sets size and enabled state in both branches, because a recycled row may come
		// from the current chapter. The current one gets 18sp and is disabled; every other row
		// gets 16sp and is enabled.
		if(c.getIndex()==currentIndex){
			vh.chapterTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			convertView.setEnabled(false);
		}else{
			vh.chapterTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			convertView.setEnabled(true);
		}
		
		if(ReaderDataStore.ReaderSettings.nightMode){
			convertView.setBackgroundResource(R.drawable.chapter_item_selector_night);
			vh.chapterTitle.setTextColor(context.getResources().getColor(R.color.read_toolbar_divider_night));
		}else{
			convertView.setBackgroundResource(R.drawable.chapter_item_selector);
			vh.chapterTitle.setTextColor(context.getResources().getColor(R.color.text_color_default));
		}
		
		// Only a value of exactly 1 shows the cached marker; any other value hides it.
		if(c.getCached()==1){
			vh.cached.setVisibility(View.VISIBLE);
		}else{
			vh.cached.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		ViewHolder vh = (ViewHolder)v.getTag();
		ChapterInfo c = chapters.get(vh.position);

		Intent intent = new Intent();
		// The keys match those BookmarkAdapter returns for a bookmark.
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", c.getPos());
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_offset", c.getOffset());
		Activity a = (Activity)context;
		a.setResult(Activity.RESULT_OK, intent);
		a.finish();
        // Runs after finish so the closing list uses the slide-out-to-left animation.
        a.overridePendingTransition(0, R.anim.activity_translate_out_to_left);
	}

	static class ViewHolder {
		private TextView chapterTitle;
		private TextView cached;
		private int position;
	}
	
}
