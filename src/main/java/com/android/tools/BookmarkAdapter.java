/*
 * Shows saved bookmarks as rows of chapter title and page text from item_bookmark, and returns the
 * tapped one to the screen that opened the list. getView records each row's position in its
 * ViewHolder tag. onClick reads it back to find the Bookmark, puts its chapter position and offset
 * into a result Intent and finishes the hosting Activity. Colors follow the static night-mode flag
 * in ReaderDataStore.ReaderSettings at bind time.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter implements View.OnClickListener{
	private Context context;
	private List<Bookmark> chapters;
	public BookmarkAdapter(Context context){
		this.context = context;
	}
	
	/**
	 * A null list is replaced with an empty one, so getCount never sees null after this call; the
	 * adapter must be given a list before it is shown.
	 */
	public void setChapters(List<Bookmark> chapters){
		if(chapters==null){
			this.chapters = new ArrayList<Bookmark>();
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
			convertView = View.inflate(context, R.layout.item_bookmark, null);
			vh = new ViewHolder();
			vh.chapterTitle = (TextView)convertView.findViewById(R.id.chapter_title);
			vh.pageContent = (TextView)convertView.findViewById(R.id.page_content);
			convertView.setTag(vh);
			convertView.setOnClickListener(this);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		
		Bookmark c = chapters.get(position);
		vh.position = position;
		vh.chapterTitle.setText(c.getChapterTitle());
		vh.pageContent.setText(c.getPageContent());

		// Both branches set the background and both text colors, so a recycled row never keeps the
		// other theme; a mode change shows only once rows are bound again, for example after
		// notifyDataSetChanged.
		if(ReaderDataStore.ReaderSettings.nightMode){
			convertView.setBackgroundResource(R.drawable.chapter_item_selector_night);
			vh.chapterTitle.setTextColor(context.getResources().getColor(R.color.read_toolbar_divider_night));
			vh.pageContent.setTextColor(context.getResources().getColor(R.color.read_toolbar_divider_night));
		}else{
			convertView.setBackgroundResource(R.drawable.chapter_item_selector);
			vh.chapterTitle.setTextColor(context.getResources().getColor(R.color.text_color_default));
			vh.pageContent.setTextColor(context.getResources().getColor(R.color.text_color_default));
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		ViewHolder vh = (ViewHolder)v.getTag();
		Bookmark c = chapters.get(vh.position);

		Intent intent = new Intent();
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", c.getPos());
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_offset", c.getOffset());
		Activity a = (Activity)context;
		a.setResult(Activity.RESULT_OK, intent);
		a.finish();
        // Called after finish so the closing screen slides out to the left.
        a.overridePendingTransition(0, R.anim.activity_translate_out_to_left);
	}

	static class ViewHolder {
		private TextView chapterTitle;
		private TextView pageContent;
		private int position;
	}
	
}
