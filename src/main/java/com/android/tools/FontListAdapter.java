/*
 * Lists downloadable fonts and drives each one's download through the system DownloadManager. A
 * download id and status are stored on each DownloadRecord and saved through DownloadRecordDao.
 * getView asks the DownloadManager for the live state on every bind and sets the row button to
 * download, waiting, percent or delete. A button tap starts or deletes a download based on the
 * saved status and then rebinds. A tap on the preview opens it full size in a dialog.
 */
package com.android.tools;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FontListAdapter extends BaseAdapter implements OnClickListener {
	private static final String TAG = FontListAdapter.class.getName();

	private Context context;
	private List<DownloadRecord> fonts;
	/**
	 * Shared by enqueueing, status queries and removal; the download id saved on each record is
	 * the link between them.
	 */
	private DownloadManager downloadManager;

	public FontListAdapter(Context context) {
		this.context = context;
		this.downloadManager = (DownloadManager) this.context
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Builds the path later used to delete the file. For name "Kai" and extension "ttf" it gives
	 * AppConfig.storageRoot + "/fonts/Kai.ttf".
	 */
	private String fontFilePath(DownloadRecord df) {
		StringBuilder sb = new StringBuilder();
		sb.append(AppConfig.storageRoot).append(File.separator)
				.append("fonts").append(File.separator).append(df.getName())
				.append(".").append(df.getExtension());
		return sb.toString();
	}

	/**
	 * Enqueues the font, then saves the new download id and file path on the record. Any exception
	 * in this sequence is caught and dropped.
	 */
	private void startDownload(DownloadRecord df) {
		try {
			Request request = new Request(Uri.parse(df.getUrl()));
			request.setAllowedNetworkTypes(Request.NETWORK_MOBILE
					| Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(false);
			request.setVisibleInDownloadsUi(false);
			request.setNotificationVisibility(8);
			// Delete in onClick uses the path from fontFilePath, not this destination, so both
			// must name the same file.
			request.setDestinationInExternalFilesDir(context, "fonts",
					df.getName() + "." + df.getExtension());
			// This later call is the one that stays in effect for the notification setting.
			request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
			long enqueue = downloadManager.enqueue(request);
			// The stored id lets later binds query this download's state.
			df.setDownloadId(Long.valueOf(enqueue));
			df.setFilePath(fontFilePath(df));
			DownloadRecordDao.getInstance(context).save(df);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the current state of the record's download and persists its status. If the query
	 * returns no row (the download was removed), the row offers "下载" again.
	 */
	private void updateProgress(DownloadRecord df, FontViewHolder tag) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(df.getDownloadId());
		Cursor cursor = downloadManager.query(query);
		if (cursor != null && cursor.moveToFirst()) {
			int status = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int columnReason = cursor
					.getColumnIndex(DownloadManager.COLUMN_REASON);
			int title = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
			int total = cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			int downloaded = cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			String tt = cursor.getString(title);
			int totalSize = cursor.getInt(total);
			int downloadedSize = cursor.getInt(downloaded);
			cursor.getInt(columnReason);
			cursor.close();
			StringBuilder sb = new StringBuilder();
			sb.append(tt).append("\n");
			sb.append("Downloaded ").append(downloadedSize).append(" / ")
					.append(totalSize);
			// The status is saved before the switch so onClick acts on the latest state the
			// DownloadManager reported.
			df.setStatus(status);
			DownloadRecordDao.getInstance(context).save(df);

			switch (status) {
			case DownloadManager.STATUS_PAUSED:
				// A paused download is removed, so a click on "下载" enqueues a new one, as onClick
				// restarts PAUSED records.
				downloadManager.remove(df.getDownloadId());
				tag.button.setText("下载");
				tag.button.setEnabled(true);
				tag.progress.setVisibility(View.GONE);
				return;
			case DownloadManager.STATUS_PENDING:
				tag.button.setText("等待中");
				tag.button.setEnabled(true);
				tag.progress.setVisibility(View.GONE);
				break;
			// Running downloads skip the button text here and fall through to the percentage
			// display.
			case DownloadManager.STATUS_RUNNING:
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				tag.button.setText("删除");
				tag.button.setEnabled(true);
				tag.progress.setVisibility(View.GONE);
				return;
			case DownloadManager.STATUS_FAILED:
				downloadManager.remove(df.getDownloadId());
				tag.button.setText("下载");
				tag.button.setEnabled(true);
				tag.progress.setVisibility(View.GONE);
				return;
			default:
				return;
			}
			// pending and running downloads end up showing their progress
			BigDecimal bd = new BigDecimal(
					((double) downloadedSize / totalSize) * 100).setScale(2,
					BigDecimal.ROUND_HALF_UP);
			tag.button.setText(bd.toString() + "%");
			// Disabled while the download is in progress, so the button can't trigger another
			// action.
			tag.button.setEnabled(false);
			tag.progress.setVisibility(View.GONE);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			tag.button.setText("下载");
			tag.button.setEnabled(true);
		}
	}

	/**
	 * A null list becomes an empty one, so getCount returns 0.
	 */
	public void setFonts(List<DownloadRecord> fonts) {
		if (fonts == null) {
			this.fonts = new ArrayList<DownloadRecord>();
		} else {
			this.fonts = fonts;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.fonts.size();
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
		FontViewHolder tag;

		if (null == convertView) {
			convertView = View.inflate(context, R.layout.item_font, null);
			tag = new FontViewHolder();
			tag.previewWrapper = convertView
					.findViewById(R.id.font_preview_wrapper);
			tag.preview = (ImageView) convertView
					.findViewById(R.id.font_preview);
			tag.name = (TextView) convertView.findViewById(R.id.name);
			tag.from = (TextView) convertView.findViewById(R.id.from);
			tag.size = (TextView) convertView.findViewById(R.id.size);
			tag.button = (TextView) convertView.findViewById(R.id.button);
			tag.progress = (ProgressBar) convertView
					.findViewById(R.id.progress);
			convertView.setTag(tag);

			// The button and the preview share one listener; onClick tells them apart by view id.
			tag.button.setOnClickListener(this);
			tag.previewWrapper.setOnClickListener(this);
		} else {
			tag = (FontViewHolder) convertView.getTag();
		}

		DownloadRecord df = fonts.get(position);
		tag.previewWrapper.setTag(df);
		tag.button.setTag(df);
		// A null or -1 id means no download has been enqueued, so there is nothing to query.
		if (df.getDownloadId() != null && df.getDownloadId() != -1) {
			updateProgress(df, tag);
		} else {
			tag.button.setText("下载");
			tag.button.setEnabled(true);
		}
		tag.name.setText(df.getName());
		tag.from.setText("来自互联网");
		tag.size.setText(FileSizeFormat.formatFileSize(df.getFileSize()));
		ImageLoader2.displayResolvedImage(tag.preview, df.getPreviewUrl());

		return convertView;
	}

	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.button:
			DownloadRecord df = (DownloadRecord) clickedView.getTag();
			// Status -1 means no download. PENDING and RUNNING match no case here, so the tap only
			// triggers a rebind.
			switch (df.getStatus()) {
			case -1:
			case DownloadManager.STATUS_PAUSED:
			case DownloadManager.STATUS_FAILED:
				startDownload(df);
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// Deleting removes the download entry and the file, then resets the status and id
				// so the row offers download again.
				downloadManager.remove(df.getDownloadId());
				File file = new File(df.getFilePath());
				if (file.exists()) {
					file.delete();
				}
				df.setStatus(-1);
				df.setDownloadId(null);
				DownloadRecordDao.getInstance(context).save(df);
				break;
			}
			// The rebind calls updateProgress, which shows the new state.
			notifyDataSetChanged();
			break;
		case R.id.font_preview_wrapper:
			DownloadRecord downloadRecord = (DownloadRecord) clickedView.getTag();
			// Shows the preview full size inside a progress dialog; touching the image or the area
			// outside it closes the dialog.
			final ProgressDialog dialog = DialogFactory.createProgressDialog(context);
			dialog.show();
			ImageView imageView = new ImageView(context);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(R.drawable.dialog_bg);

			dialog.setContentView(imageView);
			ImageLoader2.displayResolvedImage(imageView, downloadRecord.getPreviewUrl());
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			imageView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					dialog.dismiss();
					// Returns false, so the touch is not consumed after the dialog is dismissed.
					return false;
				}
			});
			break;
		}

	}

	static class FontViewHolder {
		private View previewWrapper;
		private ImageView preview;
		private TextView name;
		private TextView from;
		private TextView size;
		private TextView button;
		private ProgressBar progress;
	}
}
