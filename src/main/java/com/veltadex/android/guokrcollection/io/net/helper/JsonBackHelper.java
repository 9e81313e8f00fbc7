/*
 * Receives the success and error callbacks of one Volley request and forwards them to a
 * DataBackListener, tagged with the key given at construction. Parsed replies go through the
 * parser chosen by that key, and transport failures become onNetError messages.
 */
package com.veltadex.android.guokrcollection.io.net.helper;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.veltadex.android.guokrcollection.io.data.json.JsonParserFactory;
import com.veltadex.android.guokrcollection.io.data.json.ParserResult;
import com.veltadex.android.guokrcollection.io.net.DataBackListener;

import org.json.JSONObject;

/**
 * 接受并分发数据请求返回的结果
 *
 */
public class JsonBackHelper implements ErrorListener, Listener<JSONObject>{
	//数据标记
	private String key;
	//数据监听器
	private DataBackListener listener;
	
	/**
	 * @param key 请求标记
	 * @param listener 监听器
	 */
	public JsonBackHelper(String key, DataBackListener listener){
		this.key = key;
		this.listener = listener;
	}

	/**
	 * 网络请求出错监听
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		String errMsg = error.getMessage();
		// No networkResponse means no HTTP reply came back, so a fixed message is sent; otherwise
		// the status is prefixed, e.g. 404 becomes "404 : " plus the error text.
		if(error.networkResponse == null){
			listener.onNetError("网络错误，请检查网络连接");
		}else{
			int statusCode = error.networkResponse.statusCode;
			errMsg = statusCode + " : " + errMsg;
			listener.onNetError(errMsg);
		}
	}

	/**
	 * 获取返回数据监听
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(JSONObject json) {
		ParserResult result = JsonParserFactory.getInstance().getParser(key).parseJson(json);
		// The parser's tag decides the route: 0 counts as a failed request and anything else as
		// data, and both carry the parsed result.
		if(result.getResultTag() == 0){
			if(listener != null){
				listener.onRequestError(key, result.getResult());
			}
		}else{
			if(listener != null){
				listener.onDataBack(key, result.getResult());
			}
		}
	}
	
}
