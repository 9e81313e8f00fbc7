/*
 * Extracts a single Lucky item, the first element of the response's "result" array, into a
 * ParserResult. The tag is set to RESULT_OK before "result" is read, so a non-array result or an
 * empty array ends with RESULT_OK and a null result. With "ok" false, the method returns
 * RESULT_ERROR with no result.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import com.google.gson.Gson;
import com.veltadex.android.guokrcollection.io.data.Lucky;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuckyParser implements JsonParserBase {

	@Override
	public ParserResult parseJson(JSONObject json) {
		ParserResult parserResult = new ParserResult();
		try {
			JSONArray jsonArray = null;
			Boolean isOk;
			isOk = json.getBoolean(JsonParserBase.TAG_OK);

			if (isOk) {
				parserResult.setResultTag(ParserResult.RESULT_OK);
				jsonArray = json.getJSONArray(JsonParserBase.TAG_RESULT);
				if(jsonArray.length() == 0){
					return parserResult;
				}
				else{
				// getString returns the array's JSON text, which Gson then maps to Lucky[].
				String resultStr = json.getString(JsonParserBase.TAG_RESULT);
				Gson gson = new Gson();
				Lucky[] articleList = gson.fromJson(resultStr,Lucky[].class);
				parserResult.setResult(articleList[0]);
				return parserResult;
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
			// go ahead
		}

		// unkown error
		return parserResult;
	}

}
