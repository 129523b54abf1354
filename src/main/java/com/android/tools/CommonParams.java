/*
 * Builds a new map of client and device fields for a request, reading ids and preferences from the
 * application instance. user_id and push_id are added only when available.
 */
package com.android.tools;

import android.net.ConnectivityManager;
import android.os.Build;

import com.mellevia.reader.AppApplication;

import java.util.HashMap;
import java.util.Map;

public class CommonParams {
	public static Map<String, String> buildCommonParams() {
		Map<String,String> params = new HashMap<String,String>();
		params.put("client_id", ApiUrls.appId);
		params.put("device_type","Android");
		params.put("uuid","android[com.xunkanxiaoshuo.mfxssc]"+DisplayUtils.getDeviceId2(AppApplication.getInstance()));
		params.put("device_info",Build.MODEL);
        params.put("device_version",Build.VERSION.RELEASE);
        params.put("open_udid",DisplayUtils.getDeviceUuid(AppApplication.getInstance()));
        params.put("gender",AppPrefs.getUserGender(AppApplication.getInstance()).toString());
        // net_status is "1" on Wi-Fi and "0" for any other network type.
        int net_status=0;
        if(DisplayUtils.getNetworkType(AppApplication.getInstance())== ConnectivityManager.TYPE_WIFI)
        	net_status=1;
        params.put("net_status",(net_status==0?0:1)+"");
        
        
        InviteUser user = AppPrefs.getUserInfo(AppApplication.getInstance());
		if(user!=null)
        params.put("user_id", user.getId().toString());
		// push_id is left out when the push id is empty.
		String jpushId = DisplayUtils.getJpushId(AppApplication.getInstance());
		if(!jpushId.isEmpty())
			params.put("push_id",jpushId);
		return params;
    }
}
