/*
 * Parses a feedback response. When "ok" is true it maps "result" to a FeedBack; otherwise it
 * builds an ErrorInfo from the top-level "error_code" and "error" fields. The error path leaves
 * the tag at RESULT_ERROR, so callers tell the two cases apart by the tag before casting the
 * result.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import com.google.gson.Gson;
import com.veltadex.android.guokrcollection.io.data.ErrorInfo;
import com.veltadex.android.guokrcollection.io.data.FeedBack;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackParser implements JsonParserBase {

	@Override
	public ParserResult parseJson(JSONObject json) {
		ParserResult parserResult = new ParserResult();

		try {
			Boolean isOk;
			isOk = json.getBoolean(JsonParserBase.TAG_OK);

			if (isOk) {
				parserResult.setResultTag(ParserResult.RESULT_OK);
				String resultStr = json.getString(JsonParserBase.TAG_RESULT);
				Gson gson = new Gson();
				FeedBack feedBack = gson.fromJson(resultStr,FeedBack.class);
				parserResult.setResult(feedBack);
				return parserResult;

			}
			else{
				
				ErrorInfo errorInfo = new ErrorInfo();
				
				int errorCode = json.getInt(JsonParserBase.TAG_ERROR_CODE);
				errorInfo.setError_code(errorCode);
				String error = json.getString(JsonParserBase.TAG_ERROR);
				errorInfo.setError(error);
				
				// Set only after both error fields are read; if either is missing, the
				// JSONException leaves the result null.
				parserResult.setResult(errorInfo);
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// go ahead
		}

		// unkown error
		return parserResult;
	}

}
