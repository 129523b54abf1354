package com.android.tools;

import android.text.TextUtils;
import android.widget.ImageView;

import com.mellevia.reader.AppApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoader2 {

	public static String resolveImageUrl(String url) {
		String realUrl = null;
		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("/agent/")) {
				url = url.substring("/agent/".length());
				realUrl = ApiUrls.cacheImgUrl + "?url=" + url;
			} else if (url.startsWith("/")) {
				realUrl = "file://" + url;
			} else {
				realUrl = url;
			}

			// When forceImageCache is set, any result beginning with "http" is wrapped once more
			// as the image-cache URL plus "?url=" and that result.
			if (RemoteConfig.forceImageCache) {
				if (realUrl.startsWith("http")) {

					realUrl = ApiUrls.cacheImgUrl + "?url=" + realUrl;
				}
			}

		}
		return realUrl;
	}

	public static void displayImage2(ImageView imageView, String imageUrl) {
		imageUrl = resolveImageUrl(imageUrl);
		ImageLoader.getInstance().displayImage(imageUrl, imageView, AppApplication.getInstance().displayOptions);
	}

	public static void displayImageWithListener(ImageView imageView, String imageUrl, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(imageUrl, imageView, AppApplication.getInstance().plainDisplayOptions, listener);
	}

	public static void displayResolvedImage(ImageView imageView, String imageUrl) {
		imageUrl = resolveImageUrl(imageUrl);
		ImageLoader.getInstance().displayImage(imageUrl, imageView, AppApplication.getInstance().plainDisplayOptions);
	}

}
