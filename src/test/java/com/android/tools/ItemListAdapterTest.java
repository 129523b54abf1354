package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The selection toolbar's items (general_texttoolbar_item): each row keeps one holder and is bound with its item. */
@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterTest {

    static class Labels extends BaseListAdapter {
        TextView text;

        Labels(Context context, List<?> items) {
            super(context, items);
        }

        @Override
        public BaseListAdapter createHolder(View itemView, int position) {
            Labels holder = new Labels(null, null);
            holder.text = (TextView) itemView.findViewById(R.id.itemText);
            return holder;
        }

        @Override
        public void bindItem(int position, Object item) {
            text.setText((String) item);
        }
    }

    @Test
    public void rowsAreBoundThroughTheirHolder() {
        ItemListAdapter adapter = new ItemListAdapter(
                new Labels(RuntimeEnvironment.getApplication(), Arrays.asList("a", "b")), R.layout.general_texttoolbar_item);
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, null);
        Object holder = row.getTag();
        assertSame(row, adapter.getView(1, row, null));
        assertSame(holder, row.getTag());
        assertEquals("b", ((TextView) row.findViewById(R.id.itemText)).getText().toString());
    }
}
