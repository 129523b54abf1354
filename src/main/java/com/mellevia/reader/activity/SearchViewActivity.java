/*
 * Runs the search input screen. Each edit to the search box updates a clear icon and fetches
 * keyword suggestions into a list; the keyboard's search action or the search button opens
 * SearchBookByKeywordActivity with the typed keyword. The TextWatcher calls searchSuggestions on
 * every change. The touch listener empties the box when its right edge is tapped, and that
 * emptying flows back through the TextWatcher, which hides the icon and resets the list. Every
 * suggestion request is added under one tag, which is also passed to cancelRequests on each
 * change.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.ApiUrls;
import com.android.tools.CommonParams;
import com.android.tools.GzipStringRequest;
import com.android.tools.JsonParser;
import com.android.tools.RequestHelper;
import com.android.tools.SearchSuggestAdapter;
import com.android.tools.StringDecoder;
import com.google.gson.reflect.TypeToken;
import com.android.tools.ToastUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchViewActivity extends BaseActivity implements TextView.OnEditorActionListener{

    private Context context;
    private EditText searchEdit;
    private View searchButton;
    private ListView listView;
    private SearchSuggestAdapter adapter;
    private final String tag = SearchViewActivity.class.getName();

    private Drawable searchIcon;
    private Drawable clearIcon;

    private TextWatcher textWatcher = new TextWatcher() {
        // Records which drawable set is applied, so setCompoundDrawables runs only when the box
        // switches between empty and non-empty, not on every keystroke.
        private boolean clearIconHidden = true;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            if(TextUtils.isEmpty(editable)){
                if(!clearIconHidden){
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null,
                            null, null);
                    clearIconHidden = true;
                }
                // An empty box passes null, which searchSuggestions handles like an empty string:
                // it clears the list instead of sending a request.
                searchSuggestions(null);
            }
            else {
                if(clearIconHidden){
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null,
                            clearIcon, null);
                    clearIconHidden = false;
                }
                searchSuggestions(editable.toString());
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_UP:
                    // Only a finger lifted within 50 pixels of the box's right edge, where the
                    // clear icon sits, clears the text; on a 600 px wide box that means x above
                    // 550. The non-empty check lets taps there on an empty box behave normally.
                    if((int)event.getX() > view.getWidth() - 50 && !TextUtils.isEmpty(searchEdit.getText())){

                        //Clear search box content
                        searchEdit.setText("");

                        //Forward the touch with the input type switched off, so no soft keyboard pops up
                        int inputType = searchEdit.getInputType();
                        searchEdit.setInputType(InputType.TYPE_NULL);
                        searchEdit.onTouchEvent(event);
                        searchEdit.setInputType(inputType);

                        // Returning true consumes the lift, so the EditText's own touch handling
                        // does not run again after the forwarded call.
                        return true;
                    }
                    break;
            }
            return false;
        }
    };

    private void initViews() {
        //Init search icons
        searchIcon = getResources().getDrawable(R.mipmap.icon_search);
        clearIcon = getResources().getDrawable(R.mipmap.icon_search_clear);


        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnTouchListener(touchListener);
        searchEdit.setOnEditorActionListener(this);
        searchButton = findViewById(R.id.search_btn);
        listView = (ListView) findViewById(R.id.listview);
        // The empty view is attached to the list and then hidden; searchSuggestions makes it
        // visible once a keyword is typed.
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new SearchSuggestAdapter(context);
        adapter.setKeywords(new ArrayList<String>());
        listView.setAdapter(adapter);
        findViewById(R.id.empty)
                .setVisibility(View.GONE);
    }

    private void searchSuggestions(final String keyword) {

        // cancelRequests gets the same tag that each suggestion request is added under, and it
        // runs on every text change, including an emptied box.
        RequestHelper.cancelRequests(tag);
        if(keyword != null && keyword.length() != 0){
            listView.setBackgroundResource(R.color.rank_list_bg);
            findViewById(R.id.empty)
                    .setVisibility(View.VISIBLE);

            Map<String, String> paramsMap = CommonParams.buildCommonParams();
            paramsMap.put("q", keyword);
            paramsMap.put("type", "0");
            RequestHelper.addRequest(new GzipStringRequest(Request.Method.GET, ApiUrls.bookSuggestUrl, paramsMap, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    List<String> data = null;
                    try {
                        // The reply body passes through StringDecoder before being parsed as a
                        // JSON array of strings.
                        result = StringDecoder.decode(result);
                        JsonParser jsonParser = new JsonParser();
                        data = jsonParser.fromJson(result, new TypeToken<List<String>>() {}.getType());
                        // An empty array leaves the previous suggestions showing; only a non-empty
                        // one replaces them.
                        if (data.size() > 0) {
                            adapter.setKeywords(data);
                        }
                    } catch (Exception e) {
                        // Any decode or parse failure, or a null list, sets the keywords to null.
                        adapter.setKeywords(null);
                    }

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }, true), tag);
        }
        else {

            // Resets the list to empty, restores the translucent background and hides the empty
            // view, undoing what the non-empty branch set.
            adapter.setKeywords(new ArrayList<String>());
            listView.setBackgroundResource(R.color.translucent);
            findViewById(R.id.empty)
                    .setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_view);
        context = this;
        initViews();
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the IME search action with non-empty text opens the results screen. It passes
        // book_search true so that screen records the keyword as a recent search.
        if(i == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(textView.getText().toString())){
            ToastUtil.hideKeyboard(this, textView);
            Intent intent = new Intent(context, SearchBookByKeywordActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.book_keyword", textView.getText().toString());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.book_search",true);
            context.startActivity(intent);
        }
        // Returning false leaves the event unconsumed, so the default editor-action handling also
        // runs.
        return false;
    }

    /**
     * Click handler that launches the results screen the same way as the keyboard action; an empty
     * box shows a toast instead.
     */
    public void onSearchClick(View view) {
        if(!TextUtils.isEmpty(searchEdit.getText().toString())){
            ToastUtil.hideKeyboard(this, view);
            Intent intent = new Intent(context, SearchBookByKeywordActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.book_keyword", searchEdit.getText().toString());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.book_search",true);
            context.startActivity(intent);
        }
        else{
            ToastUtil.showToast(this, "搜索关键词不能为空！");
        }
    }

}
