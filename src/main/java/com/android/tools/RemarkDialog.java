/*
 * Builds the reader's remark popups as positioned Dialog windows over a PageFlipView.
 * showRemarkPopup looks up a remark by id and fills a panel with its comment, date, five color
 * choices and a delete button. It measures the panel and places it above or below the marked line,
 * with an arrow pointing at it. Color taps go through applyColorChoice, which updates the remark,
 * the host and the shared default color. showEditDialog is a full-width editor that writes the
 * comment back, showRemarkTip is a read-only bubble sized from the text, and each change to a
 * remark is followed by host.notifyPageChanged so the page redraws.
 */
package com.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tools.ReaderDataStore.ReaderSettings;
import com.android.tools.ReadRecord.Remark;
import com.mellevia.readcore.views.CoverTextView;
import com.xunkanxiaoshuo.mfxssc.R;

import org.apache.commons.lang3.StringUtils;

/**
 * 划线对话框
 */
public class RemarkDialog {
    /**
     * The open comment editor, or null once it has been dismissed; the field lets the save handler
     * dismiss the same dialog that showEditDialog created.
     */
    private Dialog editDialog = null;
    private Context context;
	/**
	 * Source of remark data and geometry (findItem, getLineRect) and the target of every edit,
	 * delete and color change.
	 */
	private PageFlipView host;
	/**
	 * Bounds used to clamp popup positions; window coordinates are computed against this layout's
	 * width, height, bottom and right.
	 */
	private RelativeLayout parentLayout;
	
	/**
	 * The host must already be attached to a RelativeLayout parent, because the cast on its parent
	 * fails otherwise and every placement below depends on that layout.
	 */
	public RemarkDialog(PageFlipView host, Context context) {
		this.host = host;
		this.context = context;
		parentLayout = (RelativeLayout)host.getParent();
	}
	
	/**
	 * 显示划线注释对话框
	 * @param id
	 */
	public void showRemarkPopup(final long id) {
	    // An unknown id silently shows nothing.
	    final Remark remark = host.findItem(id);
		if (remark == null)
		    return;

		// getLineRect fills pan with two x positions: pan[0] is used as the arrow target when the
		// popup sits above the line, and pan[1] when it sits below.
		int[] pan = new int[2];
		final Rect rect = host.getLineRect(id, pan);
        // An empty rectangle means the line is not laid out on the current page, so there is
        // nothing to point at.
        if (rect.isEmpty())
            return;

        final Dialog dialog = new Dialog(context, 3);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View parent = inflater.inflate(R.layout.remark_edit_layout, null);
        final ImageView topArrow = (ImageView) parent.findViewById(R.id.remark_top_arrow_iv);
        topArrow.bringToFront();
        final ImageView bottomArrow =(ImageView) parent.findViewById(R.id.remark_bottom_arrow_iv);
        final LinearLayout mainPanel = (LinearLayout)parent.findViewById(R.id.remark_panel_ll);
        final CoverTextView remarkContent = (CoverTextView) parent.findViewById(R.id.remark_content_tv);
        remarkContent.setHeadDrawable(context.getResources().getDrawable(R.drawable.core_remark_edit));
        // A blank comment shows a tap prompt instead, but the prompt is never passed to the
        // editor: the click handler reads remark.iComment.
        if (StringUtils.isEmpty(remark.iComment)) {
            remarkContent.setText("点击输入备注...");
        } else {
            remarkContent.setText(remark.iComment);
        }
        final TextView dateText = (TextView) parent.findViewById(R.id.remark_date_tv);
        // A remark that has never been saved shows the current time. A stored time keeps its first
        // 16 characters, the length of the "%Y-%m-%d %H:%M" form used here.
        if (StringUtils.isEmpty(remark.iUpdateTime)) {
            Time t = new Time();
            t.setToNow();
            dateText.setText(t.format("%Y-%m-%d %H:%M"));
        } else {
            dateText.setText(remark.iUpdateTime.substring(0, 16));
        }
        final RadioGroup colorSelect = (RadioGroup) parent.findViewById(R.id.remark_color_select_rg);
        // Only the look changes with night mode; layout and behaviour are the same in both
        // branches.
        if (ReaderDataStore.ReaderSettings.nightMode) {
            topArrow.setImageResource(R.drawable.core_remark_up_arrow_night);
            bottomArrow.setImageResource(R.drawable.core_remark_down_arrow_night);
            mainPanel.setBackgroundResource(R.drawable.core_indicator_bg);
            remarkContent.setTextColor(0xFF7C7C7C);
            dateText.setTextColor(0xFF5A5A5A);
            colorSelect.findViewById(R.id.remark_color_one_rb).setBackgroundResource(R.drawable.remarkcolor_one_selector_night);
            colorSelect.findViewById(R.id.remark_color_two_rb).setBackgroundResource(R.drawable.remarkcolor_two_selector_night);
            colorSelect.findViewById(R.id.remark_color_three_rb).setBackgroundResource(R.drawable.remarkcolor_three_selector_night);
            colorSelect.findViewById(R.id.remark_color_four_rb).setBackgroundResource(R.drawable.remarkcolor_four_selector_night);
            colorSelect.findViewById(R.id.remark_color_five_rb).setBackgroundResource(R.drawable.remarkcolor_five_selector_night);
        } else {
            topArrow.setImageResource(R.drawable.core_remark_up_arrow);
            bottomArrow.setImageResource(R.drawable.core_remark_down_arrow);
            mainPanel.setBackgroundResource(R.drawable.core_indicator_bg_day);
            remarkContent.setTextColor(0xFF5A5A5A);
            dateText.setTextColor(0xFF7C7C7C);
            colorSelect.findViewById(R.id.remark_color_one_rb).setBackgroundResource(R.drawable.remarkcolor_one_selector);
            colorSelect.findViewById(R.id.remark_color_two_rb).setBackgroundResource(R.drawable.remarkcolor_two_selector);
            colorSelect.findViewById(R.id.remark_color_three_rb).setBackgroundResource(R.drawable.remarkcolor_three_selector);
            colorSelect.findViewById(R.id.remark_color_four_rb).setBackgroundResource(R.drawable.remarkcolor_four_selector);
            colorSelect.findViewById(R.id.remark_color_five_rb).setBackgroundResource(R.drawable.remarkcolor_five_selector);
        }

        remarkContent.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The editor opens before the popup is dismissed, and dismissing the popup then
                // runs the saveConfig listener set at the end of this method.
                showEditDialog(id, remark.iComment) ;
                dialog.dismiss();
            }
        });

        ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(1).setSelected(true);

        ((TextView) ((ViewGroup)colorSelect.getChildAt(ReaderSettings.defaultRemarkColor)).getChildAt(0)).setText("默认");
        // The radio group's children are indexed by color number; in each child, view 0 is the
        // label and view 1 is the selectable mark. The current color gets the "set as default"
        // label unless it already is the default.
        if (remark.iColor != ReaderSettings.defaultRemarkColor) {
            ((TextView)((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(0)).setText("设为默认");
        }

        // Each of the five rows passes its fixed index 0 to 4, which must match its position in
        // the radio group, because applyColorChoice indexes children by that number.
        colorSelect.findViewById(R.id.remark_color_one_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyColorChoice(0, id, remark, colorSelect);
            }
        });
        colorSelect.findViewById(R.id.remark_color_two_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyColorChoice(1, id, remark, colorSelect);
            }
        });
        colorSelect.findViewById(R.id.remark_color_three_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyColorChoice(2, id, remark, colorSelect);
            }
        });
        colorSelect.findViewById(R.id.remark_color_four_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyColorChoice(3, id, remark, colorSelect);
            }
        });
        colorSelect.findViewById(R.id.remark_color_five_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyColorChoice(4, id, remark, colorSelect);
            }
        });

        ImageView delImg = (ImageView) parent.findViewById(R.id.remark_del_iv);
        delImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is dismissed only after the host has redrawn without the deleted
                // remark.
                host.deleteRemark(id);
                host.notifyPageChanged();
                dialog.dismiss();
            }
        });

        // A view inflated with a null root has no layout params, so a match-width, wrap-height
        // fallback is used for measuring.
        ViewGroup.LayoutParams p = parent.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The panel is measured before it is shown so its natural height is known, because that
        // height decides whether the popup fits above or below the line.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        parent.measure(childWidthSpec, childHeightSpec);//测量view用
        int contentHeight = parent.getMeasuredHeight();

        // The configured width is capped at the parent width so the window never overflows a
        // narrow screen.
        int width = context.getResources().getDimensionPixelSize(R.dimen.remark_edit_width);
        if (width > parentLayout.getWidth()) {
            width = parentLayout.getWidth();
        }
        dialog.setContentView(parent);
        dialog.setCanceledOnTouchOutside(true);
        Window dlgWindow = dialog.getWindow();//得到当前window
        WindowManager.LayoutParams attr = dlgWindow.getAttributes();//得到当前window的属性
        attr.width = width;
        attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // LEFT|TOP gravity makes attr.x and attr.y absolute offsets from the window's top-left,
        // matching the coordinates of rect.
        attr.gravity = Gravity.LEFT|Gravity.TOP;
        // The arrow image's intrinsic width is halved below so the arrow's center, not its left
        // edge, lands on arrowX.
        int arrowWidth = context.getResources().getDrawable(R.drawable.core_remark_down_arrow).getIntrinsicWidth();

        int arrowX;
        RelativeLayout.LayoutParams reLayoutParams;
        // Placement prefers above the line when more than 30dp remains above the panel, otherwise
        // below when the panel plus 30dp fits under the line. If neither fits, it falls back to
        // straddling the line's middle with the bottom arrow, clamped to y 0. Example: rect.top
        // 900 and contentHeight 400 leave 500 px above, so if that exceeds 30dp, y becomes 500.
        if (rect.top - contentHeight > DensityUtil.dipToPx(context, 30)) {
            arrowX = pan[0];
            topArrow.setVisibility(View.GONE);
            attr.y = rect.top - contentHeight;
            reLayoutParams = (RelativeLayout.LayoutParams)bottomArrow.getLayoutParams();
        } else if (parentLayout.getBottom() - rect.bottom >
                DensityUtil.dipToPx(context, 30) + contentHeight) {
            arrowX = pan[1];
            bottomArrow.setVisibility(View.GONE);
            // The 10dp offset leaves a gap between the line and the top arrow.
            attr.y = rect.bottom + DensityUtil.dipToPx(context, 10);
            reLayoutParams = (RelativeLayout.LayoutParams)topArrow.getLayoutParams();
        } else {
            arrowX = rect.centerX();
            topArrow.setVisibility(View.GONE);
            attr.y = (rect.bottom + rect.top) / 2 - contentHeight;
            if (attr.y < 0) {
                attr.y = 0;
            }
            reLayoutParams = (RelativeLayout.LayoutParams)bottomArrow.getLayoutParams();
        }

        // In landscape the popup is centered on the arrow when that keeps it inside both edges.
        if (parentLayout.getWidth() > parentLayout.getHeight() && arrowX >= width/2 && arrowX <= parentLayout.getWidth()-width/2) {
            //横屏时优先居中显示
            attr.x = arrowX - width/2;
        } else {
            // Otherwise the popup starts centered in the parent and moves sideways only if the
            // arrow would come within gap of either edge. Example: parent 1080, width 800 and gap
            // 90 give x 140; an arrowX of 100 is below 230, so x becomes 10. It is clamped to 0 on
            // the left and to getRight minus width on the right.
            int gap = DensityUtil.dipToPx(context, 30);
            attr.x = (parentLayout.getWidth() - width)/2;
            if (arrowX < attr.x + gap) {
                attr.x = arrowX - gap;
                if (attr.x < 0) {
                    attr.x = 0;
                }
            } else if (arrowX > attr.x + width - gap) {
                attr.x = arrowX - width + gap;
                if (attr.x + width > parentLayout.getRight()) {
                    attr.x = parentLayout.getRight() - width;
                }
            }
        }

        // Converts the arrow's parent x into a margin inside the dialog. With arrowX 100, x 10 and
        // an arrow 20 wide, the margin is 80.
        reLayoutParams.leftMargin = arrowX - attr.x - (arrowWidth/2);

        dlgWindow.setAttributes(attr);
        dialog.show();
        // Saving the config on dismiss persists a default color changed through applyColorChoice
        // while the popup was open.
        dialog.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ReaderDataStore.saveConfig();
            }
        });
	}

    /**
     * Handles a tap on color colorIndex in five cases. Tapping the current color when it is
     * already the default does nothing. Tapping the current color when it is not the default makes
     * it the default without touching the remark. Every other tap moves the remark to colorIndex,
     * moves the selection mark, stores the color in the host and redraws. The labels show
     * "default" on the default row and "set as default" on the remark's row when that row differs
     * from the default.
     */
    private void applyColorChoice(int colorIndex, long remarkId, Remark remark, RadioGroup colorSelect) {
        if (colorIndex == remark.iColor && remark.iColor == ReaderSettings.defaultRemarkColor) {
            return;
        }
        if (colorIndex == remark.iColor && remark.iColor != ReaderSettings.defaultRemarkColor) {
            ((TextView)((ViewGroup) colorSelect.getChildAt(ReaderSettings.defaultRemarkColor)).getChildAt(0)).setText("");
            ((TextView) ((ViewGroup) colorSelect.getChildAt(colorIndex)).getChildAt(0)).setText("默认");
            // Only the shared setting changes here; it is written to storage by the popup's
            // dismiss listener.
            ReaderSettings.defaultRemarkColor = remark.iColor;
        } else if (colorIndex != remark.iColor && remark.iColor == ReaderSettings.defaultRemarkColor) {
            ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(1).setSelected(false);
            // The old row's label is left alone because it is still the default row.
            remark.iColor = colorIndex;
            ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(1).setSelected(true);
            ((TextView) ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(0)).setText("设为默认");
            host.setRemarkColor(remarkId, remark.iColor);
            host.notifyPageChanged();
        } else if (colorIndex != remark.iColor && colorIndex == ReaderSettings.defaultRemarkColor) {
            ((TextView) ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(0)).setText("");
            ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(1).setSelected(false);
            // The new row already shows the default label, so only the old row's label is cleared.
            remark.iColor = colorIndex;
            ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(1).setSelected(true);
            host.setRemarkColor(remarkId, remark.iColor);
            host.notifyPageChanged();
        } else {
            ((TextView) ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(0)).setText("");
            ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(1).setSelected(false);
            // Neither the old nor the new color is the default, so the label moves from the old
            // row to the new one.
            remark.iColor = colorIndex;
            ((TextView) ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(0)).setText("设为默认");
            ((ViewGroup) colorSelect.getChildAt(remark.iColor)).getChildAt(1).setSelected(true);
            host.setRemarkColor(remarkId, remark.iColor);
            host.notifyPageChanged();
        }
    }

    /**
     * Opens the comment editor of a remark just added (the reader's "备注" item).
     */
    public void updateRemarkComment(long remarkId, String remark) {
        // The id and the current comment text go straight to the editor, which does all the
        // saving.
        showEditDialog(remarkId, remark);
    }

    /**
     * 显示线条备注编辑对话框
     * @param remarkId
     * @param remark
     */
    public void showEditDialog(final long remarkId, String remark) {
        // Each call builds a new dialog and overwrites editDialog; its dismiss listener later
        // resets the field to null.
        editDialog = new Dialog(context, 3);
        editDialog.setContentView(R.layout.remark_edit_context_layout);
        editDialog.setCanceledOnTouchOutside(true);

        final View mainPanel = editDialog.findViewById(R.id.remark_content_panel);
        final EditText remarkEdit = (EditText) editDialog.findViewById(R.id.remark_content);
        // A null or empty comment leaves the field blank so the layout's hint shows.
        if(StringUtils.isNotEmpty(remark))
            remarkEdit.setText(remark);
        TextView btnSave = (TextView) editDialog.findViewById(R.id.save_tv);
        Window dialogWin = editDialog.getWindow();
        if (ReaderSettings.nightMode) {
            dialogWin.getDecorView().setBackgroundResource(R.drawable.core_read_titlebg_night);
            mainPanel.setBackgroundResource(R.drawable.core_edit_bg_night);
            remarkEdit.setTextColor(context.getResources().getColor(R.color.custom_edit_text_color_night));
            remarkEdit.setHintTextColor(context.getResources().getColor(R.color.custom_edit_text_hint_color_night));
            btnSave.setTextColor(Color.parseColor("#FF5A8EAD"));
        } else {
            dialogWin.getDecorView().setBackgroundResource(R.drawable.core_read_titlebg);
            mainPanel.setBackgroundResource(R.drawable.core_edit_bg);
            remarkEdit.setTextColor(context.getResources().getColor(R.color.custom_edit_text_color));
            remarkEdit.setHintTextColor(context.getResources().getColor(R.color.custom_edit_text_hint_color));
            btnSave.setTextColor(context.getResources().getColor(R.color.custom_edit_text_color));
        }
        WindowManager.LayoutParams attr = dialogWin.getAttributes();//得到当前window的属性
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A full-width window pinned to the top with SOFT_INPUT_STATE_VISIBLE keeps the text field
        // clear of the keyboard, which is asked to show as soon as the editor opens.
        attr.gravity = Gravity.TOP;
        attr.x = 0;
        attr.y = 0;
        attr.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        dialogWin.setAttributes(attr);
        dialogWin.setWindowAnimations(R.anim.scalefrom_up_anim);//添加动画
        editDialog.show();
        editDialog.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                editDialog = null;
            }
        });

        // Cancelling does nothing beyond closing, so an unsaved edit is discarded.
        editDialog.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        // 保存
        btnSave.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String remarkText = remarkEdit.getText().toString();
                // Blank text is stored as an empty string, which clears an existing comment.
                if (StringUtils.isEmpty(remarkText))
                    remarkText = "";//可以从 点击编辑处 进入再为空
                host.setRemarkComment(remarkId, remarkText);
                host.notifyPageChanged();
                // Dismissing runs the listener that nulls editDialog, so this must be the last use
                // of the field in this handler.
                editDialog.dismiss();
            }
        });
    }

    public void showRemarkTip(ChartModel.ChartItem item) {
        // The tip shows only the comment of the remark the chart item refers to; a missing remark
        // shows nothing.
        Remark remark = host.findItem(item.remarkId);
        if (remark == null)
            return;

        final Dialog dialog = new Dialog(context, 3);
        LayoutInflater inflater = LayoutInflater.from(context);
        View parent = inflater.inflate(R.layout.remark_tip_layout, null);
        ImageView topArrow = (ImageView) parent.findViewById(R.id.remarktip_top_arrow_iv);
        topArrow.bringToFront();
        ImageView bottomArrow = (ImageView) parent.findViewById(R.id.remarktip_bottom_arrow_iv);
        TextView remarkTip = (TextView) parent.findViewById(R.id.remarktip_content_tv);
        if (ReaderSettings.nightMode) {
            parent.findViewById(R.id.remarktip_panel).setBackgroundResource(R.drawable.core_pop_window_bg_default1);
            topArrow.setImageResource(R.drawable.core_pop_window_top_pointer_bg_default1);
            bottomArrow.setImageResource(R.drawable.core_pop_window_bottom_pointer_bg_default1);
        } else {
            parent.findViewById(R.id.remarktip_panel).setBackgroundResource(R.drawable.core_pop_window_bg_default);
            topArrow.setImageResource(R.drawable.core_pop_window_top_pointer_bg_default);
            bottomArrow.setImageResource(R.drawable.core_pop_window_bottom_pointer_bg_default);
        }
        parent.findViewById(R.id.remarktip_panel).setPadding(0, 0, 0, 0);
        remarkTip.setText(remark.iComment);

        TextPaint paint = remarkTip.getPaint();
        int heightZoom = 18;
        // gap is the horizontal and vertical padding used when estimating the bubble size from the
        // text.
        int gap = DensityUtil.dipToPx(context, heightZoom);
        int textWidth = (int)paint.measureText(remark.iComment);
        int width = host.getResources().getDimensionPixelSize(R.dimen.remark_edit_width);
        if (width > parentLayout.getWidth()) {
            width = parentLayout.getWidth();
        }

        int row = 1;
        // Text that fits on one line shrinks the bubble to the text width plus padding. Longer
        // text keeps the full width and estimates lines by division, capped at 10. Example: inner
        // width 692 and text width 1500 give row 3; text width 300 gives width 300 + 2*gap and row
        // 1.
        if (textWidth < width - gap*2) {
            width = textWidth + gap * 2;
        } else {
            row = textWidth/(width-gap*2) + 1;
        }
        if (row > 10) {//最多10行
            row = 10;
        }
        int arrowWidth = context.getResources().getDrawable(R.drawable.core_pop_window_top_pointer_bg_default).getIntrinsicWidth();
        float interval = DensityUtil.dipToPx(context, 6);
        // The estimated height is the number of rows times (text size plus 6dp line spacing), plus
        // top and bottom padding.
        int height = (int) (row * (paint.getTextSize() + interval) + gap * 2);

        dialog.setContentView(parent);
        dialog.setCanceledOnTouchOutside(true);
        Window dlgWindow = dialog.getWindow();//得到当前window
        WindowManager.LayoutParams attr = dlgWindow.getAttributes();//得到当前window的属性
        Rect rect = item.bounds;
        RelativeLayout.LayoutParams reLayoutParams;
        // The first two cases match showRemarkPopup without the 10dp gap. If neither side has
        // room, the bubble goes to the larger side and its height is cut to fit that space, so the
        // tip may clip long text.
        if (rect.top - height > DensityUtil.dipToPx(context, 30)) {
            topArrow.setVisibility(View.GONE);
            attr.y = rect.top - height;
            reLayoutParams = (RelativeLayout.LayoutParams) bottomArrow.getLayoutParams();
        } else if (parentLayout.getBottom() - rect.bottom > DensityUtil.dipToPx(context, 30) + height) {
            bottomArrow.setVisibility(View.GONE);
            attr.y = rect.bottom;
            reLayoutParams = (RelativeLayout.LayoutParams) topArrow.getLayoutParams();
        } else if (rect.top > parentLayout.getBottom() - rect.bottom) {//上部空间较大点
            topArrow.setVisibility(View.GONE);
            if (rect.top < height) {
                height = rect.top;
            }
            attr.y = rect.top - height;
            reLayoutParams = (RelativeLayout.LayoutParams) bottomArrow.getLayoutParams();
        } else {//下部空间较大点
            bottomArrow.setVisibility(View.GONE);
            if (parentLayout.getBottom() - rect.bottom < height) {
                height = parentLayout.getBottom() - rect.bottom;
            }
            attr.y = rect.bottom;
            reLayoutParams = (RelativeLayout.LayoutParams) topArrow.getLayoutParams();
        }

        int arrowX = rect.centerX();
        // The bubble is centered on the arrow when it is narrow (under two thirds of the parent
        // width) or the screen is landscape, provided it stays inside both edges; otherwise the
        // edge-clamped placement from showRemarkPopup is used.
        if ((1.5f * width < parentLayout.getWidth()
                    || parentLayout.getWidth() > parentLayout.getHeight())
                && arrowX >= width / 2
                && arrowX <= parentLayout.getWidth() - width / 2) {
            //对话框较窄或横屏时，以箭头为中心显示
            attr.x = arrowX - width/2;
        } else {
            int buff = DensityUtil.dipToPx(context, 30);
            attr.x = (parentLayout.getWidth() - width) / 2;
            if (arrowX < attr.x + buff) {
                attr.x = arrowX - buff;
                if (attr.x < 0) {
                    attr.x = 0;
                }
            } else if (arrowX > attr.x + width - buff) {
                attr.x = arrowX - width + buff;
                if (attr.x + width > parentLayout.getRight()) {
                    attr.x = parentLayout.getRight() - width;
                }
            }
        }

        // This uses the day arrow's width in both modes to center the arrow on rect.centerX().
        reLayoutParams.leftMargin = arrowX - attr.x - (arrowWidth/2);
        attr.width = width;
        attr.height = height;
        attr.gravity = Gravity.LEFT | Gravity.TOP;

        dlgWindow.setAttributes(attr);
        dialog.show();
        dialog.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

}
