/*
 * A Volley request that hands the success listener an InputStreamReader over the raw body,
 * unzipping it when the body starts with the gzip header. GET requests carry their params in the
 * query string. Headers come from a static map shared by every instance, and caching is turned
 * off. Errors always dismiss the loading dialog, and successes dismiss it only when reportFinished
 * is false.
 */
package com.android.tools;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.ParseError;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GzipReaderRequest extends Request {

	@SuppressWarnings("unused")
	private static final String tag=GzipReaderRequest.class.getName();
	private Response.Listener<InputStreamReader> successListener;
	private Map<String,String> params;
	private boolean gzip;
	private boolean reportFinished;
	/**
	 * Shared by all instances: once any request is built with gzip true, Accept-Encoding: gzip
	 * stays in the map for every later request of this class.
	 */
	private static Map<String,String> headers=new HashMap<String,String>();
	private String url;
	static {
		headers.put("charset", "utf-8");
	}

	public GzipReaderRequest(int method, String url, Map<String,String> params,Response.Listener<InputStreamReader> successListener,
			Response.ErrorListener errorListener,boolean gzip,boolean reportFinished) {
		super(method, url, errorListener);
		this.successListener=successListener;
		this.params=params;
		this.reportFinished=reportFinished;
		this.gzip=gzip;
		this.url=url;
		if(gzip)
			headers.put("Accept-Encoding", "gzip");
		setShouldCache(false);
	}
	
	private int readUnsignedShort(byte[] buffer){
		// Joins two bytes big-endian, with only the second byte masked, so 0x1f, 0x8b gives 7936 +
		// 139 = 8075.
		int byte0=buffer[0];
		int byte1=buffer[1];
		return (byte0<<8)|(byte1&0xff)&0xffff;
		
	}

	@SuppressWarnings("unused")
	private InputStreamReader openReader(byte[] buffer)throws IOException
	{
		InputStreamReader reader;
		// An empty body yields a reader with no characters.
		if(buffer==null||buffer.length==0)
			reader=new InputStreamReader(new ByteArrayInputStream(buffer));
		else{
			// gzip streams start with the bytes 0x1f 0x8b
			boolean isGzip=buffer.length>1&&(readUnsignedShort(new byte[]{buffer[0],buffer[1]})==8075);
			ByteArrayInputStream bais=new ByteArrayInputStream(buffer);
			// Non-gzip bodies are read as they are, and the reader uses the platform default
			// charset.
			InputStream is=(isGzip)?new GZIPInputStream(bais):bais;

			reader=new InputStreamReader(is);
		}
		return reader;
		
	}
	
	/**
	 * Every pair ends with '&', so {a=1} encodes as "a=1&"; with a HashMap the pair order is
	 * unspecified.
	 */
	private String encodeParams(Map<String,String> params){
		try{
			StringBuilder sb=new StringBuilder();
			for(Map.Entry<String,String> entry:params.entrySet()){
				sb.append(URLEncoder.encode(entry.getKey(),"UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
				sb.append('&');
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	protected void deliverReader(InputStreamReader reader) {
		successListener.onResponse(reader);
		// When reportFinished is true the dialog is not dismissed here; exceptions from dismissing
		// are ignored.
		if (!reportFinished) {
			try {
				LoadingDialogUtils.dismissLoadingDialog();
			} catch (Exception ex) {
			}
		}
	}
	
	@Override
    //intercept onErrorResponse.
	public void deliverError(VolleyError arg0){
		// Errors always dismiss the dialog before the error listener runs.
		try {
			LoadingDialogUtils.dismissLoadingDialog();
		} catch (Exception ex) {
		}
		super.deliverError(arg0);
	}
	
	@Override
	protected void deliverResponse(Object arg0) {
		deliverReader((InputStreamReader)arg0);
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
    public String getUrl() {
        try {
            if (getMethod() == Request.Method.GET) {
                // Only a GET with at least one param gets a query string; otherwise the URL given
                // to the constructor is used.
                if (getParams() != null && getParams().size() > 0) {
                    return url + "?" + encodeParams(getParams());
                }
            }
        } catch (AuthFailureError e) {
			e.printStackTrace();
        }
        return super.getUrl();
    }
	
	@Override
	protected Response<InputStreamReader> parseNetworkResponse(NetworkResponse resp) {
		try {
			// The reader wraps resp.data in memory; an IOException while opening the gzip stream
			// becomes a ParseError.
			return Response.success(openReader(resp.data), HttpHeaderParser.parseCacheHeaders(resp));
		} catch (IOException e) {
			e.printStackTrace();
			return Response.error(new ParseError());
		}
	}
	
	
	
}
