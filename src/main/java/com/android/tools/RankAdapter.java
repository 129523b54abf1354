/*
 * Shows book rankings in an ExpandableListView: each ranking is a group headed by its name. Its
 * children are a grid of the first four book covers, up to three text rows for the books after
 * them, and a row that leads to the full ranking. Child positions map to books by a fixed offset:
 * the grid covers books 0 to 3, and a text row at child position c shows book previewCount + c -
 * 1. getChildrenCount decides which of these rows exist, and getChildView builds each kind with
 * its own holder type. onClick tells the kinds apart by the tag on the tapped view and opens
 * either a book's detail screen or the ranking's full list.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellevia.reader.activity.BookDetailActivity;
import com.mellevia.reader.activity.BookListWithRankActivity;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class RankAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    private Context context;
    /**
     * Null until setRankGroups runs; getGroupCount returns 0 then, so no other lookup is made on
     * it.
     */
    private List<Ranking> rankGroups;
    private int[] rankMarkIcons = new int[]{R.mipmap.rank_mark_1, R.mipmap.rank_mark_2, R.mipmap.rank_mark_3, R.mipmap.rank_mark_4, R.mipmap.rank_mark_5, R.mipmap.rank_mark_6, R.mipmap.rank_mark_7};
    /**
     * Number of cover tiles in the grid row, and the size above which getChild trims the list it
     * returns for child 0.
     */
    private int maxPreviewCount = 4;
    /**
     * Index of the first book shown as a text row; with the value 4, books 0 to 3 sit in the grid
     * and text rows start at book 4.
     */
    private int previewCount = maxPreviewCount;

    public RankAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null argument becomes an empty list; a non-null list is kept as given, and
     * notifyDataSetChanged makes the list rebind.
     */
    public void setRankGroups(List<Ranking> rankGroups) {
        if (rankGroups == null) {
            this.rankGroups = new ArrayList<Ranking>();
        } else
            this.rankGroups = rankGroups;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object book;
        Ranking ranking = rankGroups.get(groupPosition);
        int size = ranking.getBooks().size();
        // Child 0 stands for the grid. For more than maxPreviewCount books it returns a subList
        // view of all books but the last, otherwise the whole list. Other children return the
        // single book at the same offset getChildView uses.
        if (childPosition == 0) {
            if (size > maxPreviewCount) {
                book = ranking.getBooks().subList(0, size - 1);
            } else
                book = ranking.getBooks();
        } else {
            book = ranking.getBooks().get(previewCount + childPosition - 1);
        }
        return book;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = null;
        Ranking ranking = rankGroups.get(groupPosition);
        // Child 0 is the cover grid, child 4 the row leading to the full ranking, and children 1
        // to 3 are text rows. getChildrenCount never reports more than 5 children, so no higher
        // position arrives here.
        if (childPosition == 0) {
            // Reuse requires a matching holder type in the tag, because the three child kinds
            // share one list and their recycled views come back mixed.
            view = convertView != null && convertView.getTag() instanceof RankGroupItemHolder ?
                    convertView : (View.inflate(context, R.layout.item_bookstore_rank_bookgrid, null));
            RankGroupItemHolder itemHolder = (RankGroupItemHolder) view.getTag();
            // Tile lookups and click listeners are set once per inflated grid. Each tile's Book is
            // set as that tile's tag further down, so onClick can read the book straight from the
            // tapped tile.
            if (itemHolder == null) {
                itemHolder = new RankGroupItemHolder();
                itemHolder.groupPosition = groupPosition;
                itemHolder.cover1 = (ImageView) view.findViewById(R.id.rank_group_item_img1);
                itemHolder.cover2 = (ImageView) view.findViewById(R.id.rank_group_item_img2);
                itemHolder.cover3 = (ImageView) view.findViewById(R.id.rank_group_item_img3);
                itemHolder.cover4 = (ImageView) view.findViewById(R.id.rank_group_item_img4);
                itemHolder.item1 = (RelativeLayout) view.findViewById(R.id.rank_group_item1);
                itemHolder.item2 = (RelativeLayout) view.findViewById(R.id.rank_group_item2);
                itemHolder.item3 = (RelativeLayout) view.findViewById(R.id.rank_group_item3);
                itemHolder.item4 = (RelativeLayout) view.findViewById(R.id.rank_group_item4);

                itemHolder.item1.setOnClickListener(this);
                itemHolder.item2.setOnClickListener(this);
                itemHolder.item3.setOnClickListener(this);
                itemHolder.item4.setOnClickListener(this);

                itemHolder.bottomLine = view.findViewById(R.id.bottom_line);

                view.setTag(itemHolder);
            }
            itemHolder.groupPosition = groupPosition;
            // The grid shows at most four books: with 2 books, tiles 1 and 2 are visible and 3 and
            // 4 are gone. With 0 books no case matches, so the tiles keep the visibility left from
            // the view's earlier binding.
            Integer bookCount = ranking.getBooks().size();
            if (bookCount >= 4) {
                bookCount = 4;
            }
            switch (bookCount) {
                case 1:
                    itemHolder.item1.setVisibility(View.VISIBLE);
                    itemHolder.item2.setVisibility(View.GONE);
                    itemHolder.item3.setVisibility(View.GONE);
                    itemHolder.item4.setVisibility(View.GONE);
                    break;
                case 2:
                    itemHolder.item1.setVisibility(View.VISIBLE);
                    itemHolder.item2.setVisibility(View.VISIBLE);
                    itemHolder.item3.setVisibility(View.GONE);
                    itemHolder.item4.setVisibility(View.GONE);
                    break;
                case 3:
                    itemHolder.item1.setVisibility(View.VISIBLE);
                    itemHolder.item2.setVisibility(View.VISIBLE);
                    itemHolder.item3.setVisibility(View.VISIBLE);
                    itemHolder.item4.setVisibility(View.GONE);
                    break;
                case 4:
                    itemHolder.item1.setVisibility(View.VISIBLE);
                    itemHolder.item2.setVisibility(View.VISIBLE);
                    itemHolder.item3.setVisibility(View.VISIBLE);
                    itemHolder.item4.setVisibility(View.VISIBLE);
                    break;
            }

            // Each visible tile gets its Book as tag and its cover loaded. The ImageView tag
            // remembers the cover URL last bound there, and getCover must not be null because
            // equals is called on it.
            for (Integer i = 0; i < bookCount; i++) {
                Book book = ranking.getBooks().get(i);
                switch (i) {
                    case 0:
                        itemHolder.item1.setTag(book);
                        if (book.getCover().equals(itemHolder.cover1.getTag()))
                            ImageLoader2.displayImage2(itemHolder.cover1, book.getCover()); // 加载图片
                        else {
                            ImageLoader2.displayImage2(itemHolder.cover1, book.getCover());
                            itemHolder.cover1.setTag(book.getCover());
                        }
                        break;
                    case 1:
                        itemHolder.item2.setTag(book);
                        if (book.getCover().equals(itemHolder.cover2.getTag()))
                            ImageLoader2.displayImage2(itemHolder.cover2, book.getCover()); // 加载图片
                        else {
                            ImageLoader2.displayImage2(itemHolder.cover2, book.getCover());
                            itemHolder.cover2.setTag(book.getCover());
                        }
                        break;
                    case 2:
                        itemHolder.item3.setTag(book);
                        if (book.getCover().equals(itemHolder.cover3.getTag()))
                            ImageLoader2.displayImage2(itemHolder.cover3, book.getCover()); // 加载图片
                        else {
                            ImageLoader2.displayImage2(itemHolder.cover3, book.getCover());
                            itemHolder.cover3.setTag(book.getCover());
                        }
                        break;
                    case 3:
                        itemHolder.item4.setTag(book);
                        if (book.getCover().equals(itemHolder.cover4.getTag()))
                            ImageLoader2.displayImage2(itemHolder.cover4, book.getCover()); // 加载图片
                        else {
                            ImageLoader2.displayImage2(itemHolder.cover4, book.getCover());
                            itemHolder.cover4.setTag(book.getCover());
                        }
                        break;


                }

            }
        } else if (childPosition == 4) {
            view = convertView != null && convertView.getTag() instanceof RankMoreHolder ? convertView : (View.inflate(context, R.layout.item_bookstore_rankmore, null));
            RankMoreHolder itemHolder = (RankMoreHolder) view.getTag();
            if (itemHolder == null) {
                itemHolder = new RankMoreHolder();
                itemHolder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(itemHolder);
                // The listener is attached with the holder, so taps on this row reach onClick as a
                // RankMoreHolder tag.
                view.setOnClickListener(this);
            }
            itemHolder.childPosition = childPosition;
            itemHolder.groupPosition = groupPosition;
            // The label is fixed text; onClick only needs the stored groupPosition to find the
            // ranking.
            itemHolder.name.setText("点击查看更多>>");
        } else {

            // Children 1 to 3 are single-book text rows with cover, title, author and intro.
            view = convertView != null && convertView.getTag() instanceof RankBookHolder ? convertView : (View.inflate(context, R.layout.item_book, null));
            RankBookHolder itemHolder = (RankBookHolder) view.getTag();
            if (itemHolder == null) {
                itemHolder = new RankBookHolder();
                itemHolder.author = (TextView) view.findViewById(R.id.author);
                itemHolder.title = (TextView) view.findViewById(R.id.title);
                itemHolder.shortIntro = (TextView) view.findViewById(R.id.shortIntro);
                itemHolder.cover = (ImageView) view.findViewById(R.id.cover);
                itemHolder.gdtIcon = (ImageView) view.findViewById(R.id.gdt_icon);
                view.setTag(itemHolder);
                view.setOnClickListener(this);
            }
            itemHolder.childPosition = childPosition;
            itemHolder.groupPosition = groupPosition;
            // Example: with previewCount 4, child 1 shows book 4 and child 3 shows book 6, the
            // three books right after the grid.
            Book book = rankGroups.get(groupPosition).getBooks().get(previewCount + childPosition - 1);
            itemHolder.title.setText(book.getName());
            itemHolder.author.setText(book.getAuthor());
            itemHolder.shortIntro.setText(book.getIntro());
            // The cover URL is kept as the ImageView tag after loading; getCover must not be null
            // here either.
            if (book.getCover().equals(itemHolder.cover.getTag()))
                ImageLoader2.displayImage2(itemHolder.cover, book.getCover());
            else {
                ImageLoader2.displayImage2(itemHolder.cover, book.getCover());
                itemHolder.cover.setTag(book.getCover());
            }


        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the books left after the grid to decide how many rows exist. With 10 books, 10 -
        // 4 = 6 is at least 3, so there are 5 children: the grid, three text rows and the
        // full-ranking row. With 6 books, 2 + 1 = 3 children: the grid and rows for books 4 and 5.
        // With 4 or fewer books the count clamps to 0 and only the grid remains.
        int size = rankGroups.get(groupPosition).getBooks().size() - previewCount;
        if (size < 0) {
            size = 0;
        }
        if (size >= 3) {
            size = 5;
        } else
            size = size + 1;
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return rankGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return rankGroups == null ? 0 : rankGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        RankGroupHolder itemHolder;

        // A recycled group view is cast to RankGroupHolder, which holds since every group view
        // returned here is built with one.
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_bookstore_rank_group, null);
            itemHolder = new RankGroupHolder();
            itemHolder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(itemHolder);
        } else {
            view = convertView;
            itemHolder = (RankGroupHolder) view.getTag();
        }
        itemHolder.groupPosition = groupPosition;
        Ranking ranking = rankGroups.get(groupPosition);
        itemHolder.name.setText(ranking.getRankingName());
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false keeps list selection off; taps arrive through the listeners set on rows
        // and tiles.
        return false;
    }

    public void onClick(View v) {
        // Three tag types reach here. A RankMoreHolder opens the ranking's full list by key and
        // name. A RankBookHolder from a text row, and a Book from a grid tile, both open that
        // book's detail screen.
        if (v.getTag() instanceof RankMoreHolder) {
            RankMoreHolder itemHolder = (RankMoreHolder) v.getTag();
            Intent intent = new Intent(context, BookListWithRankActivity.class);
            Ranking ranking = rankGroups.get(itemHolder.groupPosition);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.rankId", ranking.getRankingKey());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.rankName", ranking.getRankingName());
            context.startActivity(intent);
        } else if (v.getTag() instanceof RankBookHolder) {
            RankBookHolder itemHolder = (RankBookHolder) v.getTag();
            // The index repeats getChildView's mapping, childPosition + previewCount - 1, so the
            // two must change together or a tap would open a different book from the one shown.
            Book book = rankGroups.get(itemHolder.groupPosition).getBooks().get(itemHolder.childPosition + previewCount - 1);
            Intent intent = new Intent(context, BookDetailActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", book.getName());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", book.getMappingId());
            context.startActivity(intent);
        } else if (v.getTag() instanceof Book) {
            Book book = (Book) v.getTag();

            Intent intent = new Intent(context, BookDetailActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", book.getName());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", book.getMappingId());
            context.startActivity(intent);
        }

    }

    /**
     * Cached views and positions for one text row; positions are rewritten on every bind, since
     * the row may be recycled elsewhere.
     */
    static class RankBookHolder {
        private int childPosition;
        private int groupPosition;
        private TextView author;
        private TextView title;
        private TextView shortIntro;
        private ImageView cover;
        private ImageView gdtIcon;
    }

    /**
     * Tag of the full-ranking row; only groupPosition is read on click.
     */
    static class RankMoreHolder {

        private int childPosition;
        private int groupPosition;
        private TextView name;
    }

    static class RankGroupHolder {
        private int groupPosition;
        private TextView name;
    }

    /**
     * Cached tiles and covers for the four-book grid. The tiles themselves carry their Book as
     * tag, so this holder does not store the books.
     */
    static class RankGroupItemHolder {
        private int groupPosition;
        private RelativeLayout item1;
        private ImageView cover1;
        private RelativeLayout item2;
        private ImageView cover2;
        private RelativeLayout item3;
        private ImageView cover3;
        private RelativeLayout item4;
        private ImageView cover4;
        private View bottomLine;
    }
}
