/*
 * Adds requests to the application's shared request queue, tagging them when a tag is given so
 * that cancelRequests can cancel every request with that tag.
 */
package com.android.tools;

import com.android.volley.Request;
import com.mellevia.reader.AppApplication;

public class RequestHelper {
	
	public static void addRequest(Request<?> request,Object tag) {
		if(tag!=null) request.setTag(tag);
		AppApplication.getInstance().getRequestQueue().add(request);
	}
	
	public static void cancelRequests(Object tag){
		AppApplication.getInstance().getRequestQueue().cancelAll(tag);
	}
}
