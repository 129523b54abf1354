/*
 * Feeds an ExpandableListView with message threads as groups and their message lines as children.
 * Each child is a BookMessage drawn in a large or a mini layout, chosen by its show mode.
 * setMessageGroups installs the data and refreshes the list. The list then calls getGroupView and
 * getChildView, which bind recycled rows through holder objects kept in each view's tag. The
 * adapter is also the click listener of every child row: onClick reads the holder back from the
 * tag and opens the message reader for the message bound to that row.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevia.reader.activity.XKMessageReaderActivity;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Null until setMessageGroups runs; getGroupCount reports 0 in that case, so the list asks for
     * no groups or children before data arrives.
     */
    private List<MessageThread> messageGroups;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null argument becomes an empty list so the get calls below never meet null. A non-null
     * list is stored as given, not copied, and notifyDataSetChanged makes the list view rebind its
     * rows.
     */
    public void setMessageGroups(List<MessageThread> messageGroups) {
        if (messageGroups == null) {
            this.messageGroups = new ArrayList<MessageThread>();
        } else
            this.messageGroups = messageGroups;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MessageThread messageThread = messageGroups.get(groupPosition);
        return messageThread.getMessageLines().size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = null;
        // Each message line is cast to BookMessage, so every element of getMessageLines must be
        // one.
        BookMessage bookMessage = (BookMessage) messageGroups.get(groupPosition).getMessageLines().get(childPosition);
        // Show mode 1 picks the large layout; any other value picks the mini layout.
        if (bookMessage.getShowMode().intValue() == 1) {
            // A recycled view is reused only when its tag holds the same holder type, so a mini
            // row is never rebound as a large one; otherwise a fresh layout is inflated, which has
            // no tag yet.
            view = convertView != null && convertView.getTag() instanceof LargeMessageHolder ? convertView : (View.inflate(context, R.layout.item_messageline_large, null));
            LargeMessageHolder itemHolder = (LargeMessageHolder) view.getTag();
            // A null tag marks a freshly inflated view: its subviews are looked up once, cached in
            // the holder, and the adapter is set as its click listener, so a recycled view keeps
            // both.
            if (itemHolder == null) {
                itemHolder = new LargeMessageHolder();
                itemHolder.intro = (TextView) view.findViewById(R.id.message_intro);
                itemHolder.cover = (ImageView) view.findViewById(R.id.cover);
                itemHolder.bottomLine = view.findViewById(R.id.bottom_line);
                view.setTag(itemHolder);
                view.setOnClickListener(this);
            }
            itemHolder.childPosition = childPosition;
            itemHolder.groupPosition = groupPosition;
            // The holder keeps the message currently bound so onClick can open it without going
            // back to the data list.
            itemHolder.message = bookMessage;
            itemHolder.intro.setText(bookMessage.getIntro());
            // Both branches load the cover; the ImageView tag only records the cover URL last
            // bound to it. getCover must not return null, since equals is called on it.
            if (bookMessage.getCover().equals(itemHolder.cover.getTag()))
                ImageLoader2.displayImage2(itemHolder.cover, bookMessage.getCover()); // 加载图片
            else {
                ImageLoader2.displayImage2(itemHolder.cover, bookMessage.getCover());
                itemHolder.cover.setTag(bookMessage.getCover());
            }
        } else {
            // Same flow as the large branch, with the mini layout and MiniMessageHolder.
            view = convertView != null && convertView.getTag() instanceof MiniMessageHolder ? convertView : (View.inflate(context, R.layout.item_messageline_mini, null));
            MiniMessageHolder itemHolder = (MiniMessageHolder) view.getTag();
            if (itemHolder == null) {
                itemHolder = new MiniMessageHolder();
                itemHolder.intro = (TextView) view.findViewById(R.id.message_intro);
                itemHolder.cover = (ImageView) view.findViewById(R.id.cover);
                itemHolder.bottomLine = view.findViewById(R.id.bottom_line);
                view.setTag(itemHolder);
                view.setOnClickListener(this);
            }

            itemHolder.childPosition = childPosition;
            itemHolder.groupPosition = groupPosition;
            itemHolder.message = bookMessage;
            itemHolder.intro.setText(bookMessage.getIntro());
            if (bookMessage.getCover().equals(itemHolder.cover.getTag()))
                ImageLoader2.displayImage2(itemHolder.cover, bookMessage.getCover()); // 加载图片
            else {
                ImageLoader2.displayImage2(itemHolder.cover, bookMessage.getCover());
                itemHolder.cover.setTag(bookMessage.getCover());
            }
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per message line; an empty thread expands to no rows.
        MessageThread messageThread = messageGroups.get(groupPosition);
        return messageThread.getMessageLines().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object object = messageGroups.get(groupPosition);
        return object;
    }

    @Override
    public int getGroupCount() {
        return messageGroups == null ? 0 : messageGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        MessageGroupHolder itemHolder;

        // A recycled group view is cast straight to MessageGroupHolder, which holds because every
        // group view this adapter returns is built with one in its tag.
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_bookstore_rank_group, null);
            itemHolder = new MessageGroupHolder();
            itemHolder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(itemHolder);
        } else {
            view = convertView;
            itemHolder = (MessageGroupHolder) view.getTag();
        }
        itemHolder.groupPosition = groupPosition;
        MessageThread messageThread = messageGroups.get(groupPosition);
        itemHolder.name.setText(messageThread.getName());

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false keeps list selection off; child taps reach onClick through the listener
        // set on each row view instead.
        return false;
    }

    public void onClick(View v) {
        BookMessage bookMessage;

        // Only child rows get this listener, and their tags are either LargeMessageHolder or
        // MiniMessageHolder, so anything that is not large is handled as mini.
        if (v.getTag() instanceof LargeMessageHolder) {
            LargeMessageHolder largeMessageHolder = (LargeMessageHolder) v.getTag();
            bookMessage = largeMessageHolder.message;
            Intent intent = new Intent(context, XKMessageReaderActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.message_chapter_index", bookMessage.getChapterIndex());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", bookMessage.getBook().getName());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", bookMessage.getBook().getId());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", bookMessage.getBook().getMappingId());
            // Besides the separate chapter and book extras, the whole message is passed as JSON
            // text, so the reader screen receives every field of it.
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.message_line_item_str", new JsonParser().toJson(bookMessage));
            context.startActivity(intent);
        } else {
            MiniMessageHolder miniMessageHolder = (MiniMessageHolder) v.getTag();
            bookMessage = miniMessageHolder.message;
            Intent intent = new Intent(context, XKMessageReaderActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.message_chapter_index", bookMessage.getChapterIndex());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", bookMessage.getBook().getName());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", bookMessage.getBook().getId());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", bookMessage.getBook().getMappingId());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.message_line_item_str", new JsonParser().toJson(bookMessage));
            context.startActivity(intent);
        }

    }

    /**
     * Cached subviews and the bound message for one large-mode row, stored as that row's tag.
     */
    static class LargeMessageHolder {
        private Integer childPosition;
        private Integer groupPosition;
        private BookMessage message;
        private TextView intro;
        private ImageView cover;
        private View bottomLine;

    }

    /**
     * Same contents as LargeMessageHolder for a mini-mode row; the separate type lets getChildView
     * tell the two layouts apart when recycling.
     */
    static class MiniMessageHolder {
        private Integer childPosition;
        private Integer groupPosition;
        private BookMessage message;
        private TextView intro;
        private ImageView cover;
        private View bottomLine;

    }

    /**
     * Cached name view for a thread's header row.
     */
    static class MessageGroupHolder {
        private int groupPosition;
        private TextView name;
    }
}
