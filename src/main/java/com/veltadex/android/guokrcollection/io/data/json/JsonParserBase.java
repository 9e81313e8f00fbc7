/*
 * Contract for response parsers: each takes the parsed top-level JSONObject and reports its
 * outcome and payload through a ParserResult, using these shared top-level key names.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import org.json.JSONObject;

public interface JsonParserBase {

	// root
	public static final String TAG_OK = "ok";
	public static final String TAG_RESULT = "result";
	public static final String TAG_ERROR_CODE = "error_code";
	public static final String TAG_ERROR = "error";
	
	public ParserResult parseJson(JSONObject json);
}
