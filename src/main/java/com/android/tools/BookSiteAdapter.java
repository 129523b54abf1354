/*
 * Lists the sites a book can be read from, showing each site's domain and last chapter name. The
 * BookInfo given at construction marks which site the book already uses, and that row is disabled.
 * Tapping another row starts ReadTextActivity with the chosen site and the book's ids, then
 * finishes the hosting screen, so the context passed in must be an Activity.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellevia.reader.activity.ReadTextActivity;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class BookSiteAdapter extends BaseAdapter implements View.OnClickListener{
	private Context context;
	private List<BookSite> sites;
	private BookInfo book;
	public BookSiteAdapter(Context context, BookInfo book){
		this.context = context;
		this.book = book;
	}
	
	public void setSites(List<BookSite> sites){
		if(sites==null){
			this.sites = new ArrayList<BookSite>();
		}else{
			this.sites = sites;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return sites.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder vh = null;
		if(convertView==null){
			convertView = View.inflate(context, R.layout.item_booksite, null);
			vh = new ViewHolder();
			vh.siteName = (TextView)convertView.findViewById(R.id.name);
			vh.lastChapter = (TextView)convertView.findViewById(R.id.last_chapter);
			convertView.setTag(vh);
			convertView.setOnClickListener(this);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		vh.position = position;
		BookSite site = sites.get(position);
		vh.siteName.setText(site.getDomain());
		vh.lastChapter.setText(site.getLastChapterName());
		
		// The check runs on every bind because rows are recycled: without the else branch, a
		// reused row could stay disabled for a different site. A book with no site id leaves every
		// row enabled.
		if(book.getSiteId()!=null && book.getSiteId()==site.getId()){
			convertView.setEnabled(false);
		}else{
			convertView.setEnabled(true);
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		ViewHolder vh = (ViewHolder)v.getTag();
		BookSite site = sites.get(vh.position);
		
		Intent intent = new Intent(context, ReadTextActivity.class);
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.booksite_id", site.getId());
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.booksite_title", site.getDomain());
		// The local book id is sent twice, under two different keys.
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", book.getLocalBookId());
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.bid", book.getLocalBookId());
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", book.getMappingId());
        // The new screen is started before the current one is finished, so the site picker does
        // not remain behind it.
        context.startActivity(intent);
        ((Activity)context).finish();
	}

	static class ViewHolder {
		private TextView siteName;
		private TextView lastChapter;
		private int position;
	}
	
}
