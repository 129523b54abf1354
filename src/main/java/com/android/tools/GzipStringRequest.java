/*
 * A Volley StringRequest that returns the response as text, unzipping it when the body starts with
 * the gzip header. Its constructors take a raw body, a params map, or both. Params go into the
 * query string for any method, and a non-empty body text replaces Volley's default body. Headers
 * come from a static map shared by all instances, and caching is off.
 */
package com.android.tools;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.ParseError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GzipStringRequest extends StringRequest {
	private static final String tag = GzipStringRequest.class.getName();
	/**
	 * Separate from GzipReaderRequest's map but shared across this class, so one gzip request adds
	 * Accept-Encoding for all later ones.
	 */
	private static Map<String, String> headers = new HashMap<String, String>();
	private String bodyText;
	private boolean gzip;
	private String url;
	private Map<String,String> params;
	static {
		headers.put("charset", "utf-8");
	}

	public GzipStringRequest(int method, String url, String body,
			Response.Listener<String> listener, Response.ErrorListener errorListener,boolean gzip) {
		// Leaves params null, so getUrl returns the plain URL and getBody uses the body text.
		super(method, url, listener, errorListener);
		bodyText = body;
		this.gzip=gzip;
		this.url=url;
		if(gzip)
			headers.put("Accept-Encoding", "gzip");
		setShouldCache(false);
	}
	
	public GzipStringRequest(int method, String url, Map<String,String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener,boolean gzip) {
		// bodyText stays null, so getBody falls back to Volley's default.
		super(method, url, listener, errorListener);
		this.params=params;
		this.gzip=gzip;
		this.url=url;
		if(gzip)
			headers.put("Accept-Encoding", "gzip");
		setShouldCache(false);
	}
	
	public GzipStringRequest(int method, String url, String text,Map<String,String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener,boolean gzip) {
		super(method, url, listener, errorListener);
		this.params=params;
		this.gzip=gzip;
		this.url=url;
		this.bodyText=text;
		if(gzip)
			headers.put("Accept-Encoding", "gzip");
		setShouldCache(false);
	}
	
	private int readUnsignedShort(byte[] buffer) {
		int byte0 = buffer[0];
		int byte1 = buffer[1];
		// Big-endian join of two bytes with the first byte unmasked: 0x1f, 0x8b gives 8075, while
		// a negative first byte gives a negative value.
		return (byte0 << 8) | (byte1 & 0xff) & 0xffff;

	}

	/**
	 * Each pair ends with '&'; for example, {page=2} gives "page=2&".
	 */
	private String encodeParams(Map<String, String> params) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				sb.append('&');
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	private String decodeBody(byte[] data) throws IOException {
		// gzip streams start with the bytes 0x1f 0x8b
		boolean isGzip = data.length > 1 && (readUnsignedShort(new byte[] { data[0], data[1] }) == 8075);
		StringBuilder sb = new StringBuilder();
		InputStream ins = new ByteArrayInputStream(data);
		ins = isGzip ? new GZIPInputStream(ins) : ins;
		// readLine drops line breaks, so a body "a\nb" comes back as "ab"; an empty body returns
		// "".
		BufferedReader reader = new BufferedReader(new InputStreamReader(ins),
				1000);
		for (String msg = reader.readLine(); msg != null; msg = reader
				.readLine()) {
			sb.append(msg);
		}
		ins.close();
		return sb.toString();
	}
	
	@Override
	public void deliverError(VolleyError arg0){
		// Unlike GzipReaderRequest, this runs the error listener before the dialog is dismissed.
		super.deliverError(arg0);
		try {
			LoadingDialogUtils.dismissLoadingDialog();
		} catch (Exception ex) {
		}
	}

	@Override
	protected void deliverResponse(String arg0) {
		super.deliverResponse(arg0);
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// Non-empty bodyText is sent as UTF-8 bytes. Otherwise super.getBody() builds the body,
		// which in Volley form-encodes getParams(), so params can appear in both the URL and the
		// body.
		if (!TextUtils.isEmpty(bodyText))
			try {
				return bodyText.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return super.getBody();
			}
		else
			return super.getBody();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
	public byte[] getPostBody() throws AuthFailureError {
		// Kept equal to getBody for Volley's older post-body call.
		return getBody();
	}

	@Override
	public String getUrl() {
        try {
            // Applies to every method, not just GET, whenever params is non-empty.
            if (getParams() != null && getParams().size() > 0) {
                return url + "?" + encodeParams(getParams());
            }
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
		return super.getUrl();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse resp) {
		try {
			return Response.success(decodeBody(resp.data),
					HttpHeaderParser.parseCacheHeaders(resp));
		} catch (IOException e) {
			e.printStackTrace();
			return Response.error(new ParseError());
		}
	}

}
