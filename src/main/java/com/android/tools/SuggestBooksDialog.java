/*
 * Fetches books similar to a given book and, when any come back, shows up to three of them in a
 * grid inside an AlertDialog. setupSuggest must run first: it stores bookId, builds the shared
 * adapter that createSuggestView fills, and starts the request. The response handler decodes the
 * body with StringDecoder, parses a BookDetailList, keeps the whole list in suggestBooks for the
 * neutral button, and passes the first maxCount entries to showSuggestDialog. All state lives in
 * static fields, so one suggestion dialog is shared across callers.
 */
package com.android.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.mellevia.reader.activity.BookDetailActivity;
import com.mellevia.reader.activity.BookListActivity;
import com.mellevia.reader.data.model.BookByIdModel;
import com.xunkanxiaoshuo.mfxssc.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SuggestBooksDialog {

    private static final String TAG = SuggestBooksDialog.class.getName();


    /**
     * The dialog currently held; showSuggestDialog returns it unchanged while it is showing.
     */
    private static AlertDialog suggestDialog;
    /**
     * Replaced only by a non-empty response, so an empty reply keeps the previous list.
     */
    private static List<BookByIdModel> suggestBooks;
    private static int bookId;
    private static BookModelAdapter adapter;

    /**
     * Upper bound on grid entries: five results show three, two results show both.
     */
    private static int maxCount = 3;

    public static AlertDialog showSuggestDialog(final Context context, View view) {
        // A request finishing while the dialog is up leaves the visible dialog in place.
        if (suggestDialog != null && suggestDialog.isShowing())
            return suggestDialog;
        dismissSuggestDialog();
        try {
            if (context != null) {
                suggestDialog = DialogFactory.createAlertBuilder(context)
                        .setTitle("猜你喜欢")
                        .setCancelable(true)
                        .setView(view)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Forces the field mShowing on the dialog class's direct
                                    // superclass to true before dismissing; a reflection failure
                                    // is only printed and dismiss still runs.
                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("更多", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, BookListActivity.class);
                                intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", "大家还在看");
                                // Passes the full last response, not the three shown.
                                intent.putExtra("data", new ArrayList<>(suggestBooks));
                                context.startActivity(intent);
                            }
                        })
                        .create();
                suggestDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return suggestDialog;
    }

    public static void dismissSuggestDialog() {
        try {
            if (suggestDialog != null)
                suggestDialog.dismiss();
        } catch (Exception e) {
        }
        suggestDialog = null;
    }

    public static void setupSuggest(int bookId, Context context) {
        SuggestBooksDialog.bookId = bookId;
        // Request suggest books.
        // If not has suggest books, do nothing,
        // otherwise create suggest dialog and show

        int width = (int) ((DisplayUtils.getScreenWidth(context) - 100.0F * DisplayUtils.getDensity(context)) / 3.0F);
        // Each cell width reserves 100 dp and splits the rest three ways: a 1080 px screen at
        // density 3 gives (1080 - 300) / 3 = 260 px.
        adapter = new BookModelAdapter(context, width);

        requestSuggestBooks(bookId, context);
    }

    private static View createSuggestView(final Context context, List<BookByIdModel> books) {
        View view = View.inflate(context, R.layout.dlg_suggest_books, null);
        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is cast to BookByIdModel; only type 0 books open
                // BookDetailActivity, other types ignore the tap.
                BookByIdModel book = (BookByIdModel) parent.getItemAtPosition(position);
                if (book.getType() == 0) {
                    Intent intent = new Intent(context, BookDetailActivity.class);
                    intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", book.getTitle());
                    intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", book.getId());
                    context.startActivity(intent);
                }
            }
        });

        // Relies on the adapter built by setupSuggest.
        adapter.setBooks(books);
        gridView.setAdapter(adapter);
        return view;
    }

    private static void requestSuggestBooks(int bookId, final Context context) {
        // The book id is appended directly to the similarity endpoint, and the common parameters
        // gain apptype=xs.
        String url = ApiUrls.similarityBooksUrl + bookId;
        Map<String, String> params = CommonParams.buildCommonParams();
        params.put("apptype", "xs");
        GzipStringRequest request = new GzipStringRequest(
                Request.Method.GET,
                url,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            response = StringDecoder.decode(response);
                            JsonParser jsonParser = new JsonParser();
                            BookDetailList detailList = jsonParser.fromJson(response, BookDetailList.class);
                            // A null or empty detail list leaves the dialog unshown.
                            if (detailList.getDetail() != null && detailList.getDetail().size() > 0) {
                                suggestBooks = detailList.getDetail();
                                List<BookByIdModel> subList = detailList.getDetail();
                                if (detailList.getDetail().size() > maxCount) {
                                    // subList returns a view of the parsed list holding its first
                                    // maxCount entries.
                                    subList = detailList.getDetail().subList(0, maxCount);
                                }
                                View dialogView = createSuggestView(context, subList);
                                showSuggestDialog(context, dialogView);
                            }
                        } catch (Exception ex) {
                            // Decode or parse failures are printed and no dialog appears.
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network errors are ignored, so a failed request shows nothing.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, true);
        // Queued under this class's TAG.
        RequestHelper.addRequest(request, TAG);
    }
}
