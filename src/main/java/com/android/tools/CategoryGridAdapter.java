/*
 * Lays out categories two per list row, left and right, and opens the category's book list when
 * either half is tapped. Each half's layout carries its CoverGroup in its tag, and onClick reads
 * the group back from there. The row count rounds up, so with an odd number of categories the last
 * row shows only its left half. Cover images come from the first entry of each group's covers,
 * when there is one.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellevia.reader.activity.XKBookListWithCategoryActivity;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryGridAdapter extends BaseAdapter implements OnClickListener {
	private Context context;
	private List<CoverGroup> categories;

	public CategoryGridAdapter(Context context) {
		this.context = context;
	}

	public void setCategories(List<CoverGroup> categories) {
		if (categories == null) {
			this.categories = new ArrayList<CoverGroup>();
		} else {
			this.categories = categories;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Half the categories, rounded up: 5 categories give 5/2 + 5%2 = 2 + 1 = 3 rows.
		return this.categories.size() / 2 + this.categories.size() % 2;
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
		CategoryViewHolder tag;
		if (null == convertView) {
			convertView = View.inflate(context, R.layout.xk_item_category, null);
			tag = new CategoryViewHolder();
			tag.leftImg = (ImageView) convertView
					.findViewById(R.id.category_item_left_img);
			tag.leftText = (TextView) convertView
					.findViewById(R.id.category_item_left_text);
			tag.rightImg = (ImageView) convertView
					.findViewById(R.id.category_item_right_img);
			tag.rightText = (TextView) convertView
					.findViewById(R.id.category_item_right_text);
			tag.leftLayout = (RelativeLayout) convertView
					.findViewById(R.id.category_item_left);
			tag.rightLayout = (RelativeLayout) convertView
					.findViewById(R.id.category_item_right);
			convertView.setTag(tag);
			// Both halves share this adapter as their listener; the tag set during binding tells
			// them apart.
			tag.leftLayout.setOnClickListener(this);
			tag.rightLayout.setOnClickListener(this);
		} else {
			tag = (CategoryViewHolder) convertView.getTag();
		}
		// Rows below size/2 have both halves filled. With 5 categories, rows 0 and 1 hold indices
		// 0–3, and row 2 falls to the else branch with only index 4.
		if (position < Integer.valueOf(this.categories.size()) / 2) {
			CoverGroup g = this.categories.get(position * 2);
			tag.leftText.setText(g.getName());
			// onClick reads this tag to get the group behind the tapped half.
			tag.leftLayout.setTag(g);
			if (g.getCovers() != null && g.getCovers().size() > 0) {
				// Both branches load the image; only the else branch records the new URL in the
				// view's tag.
				if (g.getCovers().get(0).equals(tag.leftImg.getTag())) {
					ImageLoader2.displayImage2(tag.leftImg, g.getCovers().get(0));
				} else {
					ImageLoader2.displayImage2(tag.leftImg, g.getCovers().get(0));
					tag.leftImg.setTag(g.getCovers().get(0));
				}
			}
			g = this.categories.get(position * 2 + 1);
			tag.rightText.setText(g.getName());
			tag.rightLayout.setTag(g);
			if (g.getCovers() != null && g.getCovers().size() > 0) {
				if (g.getCovers().get(0).equals(tag.rightImg.getTag())) {
					ImageLoader2.displayImage2(tag.rightImg, g.getCovers().get(0));
				} else {
					ImageLoader2.displayImage2(tag.rightImg, g.getCovers().get(0));
					tag.rightImg.setTag(g.getCovers().get(0));
				}
			}
			// Made visible again because a recycled view may have hidden it for an odd last row.
			tag.rightLayout.setVisibility(View.VISIBLE);
		} else {
			CoverGroup g = this.categories.get(position * 2);
			tag.leftText.setText(g.getName());
			tag.leftLayout.setTag(g);
			if (g.getCovers() != null && g.getCovers().size() > 0) {
				if (g.getCovers().get(0).equals(tag.leftImg.getTag())) {
					ImageLoader2.displayImage2(tag.leftImg, g.getCovers().get(0));
				} else {
					ImageLoader2.displayImage2(tag.leftImg, g.getCovers().get(0));
					tag.leftImg.setTag(g.getCovers().get(0));
				}
			}
			// The final row of an odd list has no right partner, so that half is hidden.
			tag.rightLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void onClick(View clickedView) {
		RelativeLayout r = (RelativeLayout) clickedView;
		CoverGroup g = (CoverGroup) r.getTag();

		Intent intent = new Intent(context, XKBookListWithCategoryActivity.class);
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.categoryName", g.getName());
		// The id is sent as a string, so getId() has to be non-null here.
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.categoryId", g.getId().toString());
		context.startActivity(intent);
	}

	static class CategoryViewHolder {
		private ImageView leftImg;
		private TextView leftText;
		private ImageView rightImg;
		private TextView rightText;
		private RelativeLayout leftLayout;
		private RelativeLayout rightLayout;
	}
}
