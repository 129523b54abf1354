/*
 * Manages a floating row of text actions shown near the host's current text selection. The
 * constructor inflates a GridView, adds it hidden to the bottom center of the given
 * RelativeLayout, fills it with one column per item and measures its height once. setToolbarShown
 * uses that height and the selection rectangle to set the bottom margin, placing the toolbar
 * below, inside or above the selection. Item clicks go to whatever listener is set through
 * setOnItemClickListener.
 */
package com.android.tools;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tools.ReaderDataStore.ReaderSettings;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.Arrays;
import java.util.List;

public class SelectPanelView {
	private PageFlipView host;
	private ItemListAdapter adapter;
	private RelativeLayout parentLayout;
	private GridView toolbarView;
	private Context context;
	/**
	 * Toolbar height measured once in setItems; used in every show to decide placement.
	 */
	private int measuredHeight;
	private String [] items;
	public SelectPanelView(Context ctx, RelativeLayout parent, PageFlipView v, String [] it) {
		context = ctx;
		host = v;
		items = it;
		parentLayout = parent;
		toolbarView = (GridView) View.inflate(ctx, R.layout.general_texttoolbar, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ctx.getResources().getDimensionPixelSize(R.dimen.general_toolbar_width),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The base bottom margin of 40 px is also the value that hiding restores.
		params.bottomMargin = 40;
		parentLayout.addView(toolbarView, params);
		toolbarView.setVisibility(View.GONE);
		setItems(items);
	}

	/**
	 * Measures a detached view with an unconstrained height so its height is known before it is
	 * laid out; a view with no params is measured as match-width, wrap-height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = (ViewGroup.LayoutParams) child
				.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	private void setItems(String [] it) {
		List<String> items = Arrays.asList(it);
		TextToolbarAdapter holderAdapter = new TextToolbarAdapter(context, items);
		adapter = new ItemListAdapter(holderAdapter, R.layout.general_texttoolbar_item);
		// One column per item keeps all actions on a single row.
		toolbarView.setNumColumns(it.length);
		toolbarView.setAdapter(adapter);
		measureView(toolbarView);
		measuredHeight = toolbarView.getMeasuredHeight();
	}

	void show() {
		setToolbarShown(true);
	}

	void hide() {
		toolbarView.setVisibility(View.GONE);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		toolbarView.setOnItemClickListener(l);
	}

	void setToolbarShown(boolean b) {
		if (b) {
			if (ReaderSettings.nightMode) {
				toolbarView.setBackgroundResource(R.drawable.core_indicator_bg);
			}
			else {
				toolbarView.setBackgroundResource(R.drawable.core_indicator_bg_day);
			}
			toolbarView.setVisibility(View.VISIBLE);
			RectF r = host.getSelectionRect();
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) toolbarView.getLayoutParams();
			// If the toolbar plus 40 px fits under the selection, its bottom margin puts its top
			// 10 px below the selection. Example: parent bottom 1800, selection bottom 1000 and
			// height 120 give margin 670, so the toolbar spans 1010 to 1130.
			if (r.bottom < parentLayout.getBottom() - measuredHeight - 40) {
				int bm = (int) (parentLayout.getBottom() - r.bottom - measuredHeight - 10.0F);
				p.bottomMargin = bm;
			}
			else {
				// A selection over three toolbar heights tall gets the toolbar centered vertically
				// inside it; a shorter one gets the toolbar 10 px above its top.
				if (r.height() > measuredHeight * 3) {
					float bm = parentLayout.getBottom() - r.bottom;
					p.bottomMargin = (int) ((r.height() - measuredHeight) / 2f + bm);
				} else {
					float bm;
					bm = parentLayout.getBottom() - r.top;
					p.bottomMargin = (int) (bm + 10.0F);
				}
			}
			toolbarView.setLayoutParams(p);
		}
		else {
			// The margin is reset so the next show starts from the same base layout.
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) toolbarView.getLayoutParams();
			p.bottomMargin = 40;
			toolbarView.setLayoutParams(p);
			toolbarView.setVisibility(View.GONE);
		}
	}

	class TextToolbarAdapter extends BaseListAdapter {
        private TextView textView;
		public TextToolbarAdapter() {
			super(null, null);
		}

		public TextToolbarAdapter(Context context, List<?> objs) {
			super(context, objs);
		}

		/**
		 * Returns a new adapter instance used as the view holder for itemView; bindItem is then
		 * called on that holder, since only it has textView set.
		 */
		@Override
		public BaseListAdapter createHolder(View itemView, int position) {

			TextToolbarAdapter holder = new TextToolbarAdapter();
            holder.textView = (TextView) itemView.findViewById(R.id.itemText);
			return holder;
		}

		@Override
		public void bindItem(int position, Object item) {
            if (ReaderSettings.nightMode) {
                textView.setTextColor(0xFFFF6418);
            }
            else {
                textView.setTextColor(0xFFFF6418);
            }
            textView.setText(((String)item));
		}
	}
}
