/*
 * Reads a response whose "result" is a JSON array of articles and keeps only its first element as
 * the payload. The tag becomes RESULT_OK as soon as "ok" is true, so an empty array yields
 * RESULT_OK with a null result.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import com.google.gson.Gson;
import com.veltadex.android.guokrcollection.io.data.Article;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailParser implements JsonParserBase {

	@Override
	public ParserResult parseJson(JSONObject json) {
		ParserResult parserResult = new ParserResult();

		try {
			boolean isOk = json.getBoolean(JsonParserBase.TAG_OK);

			if (isOk) {
				parserResult.setResultTag(ParserResult.RESULT_OK);

				String resultStr = json.getString(JsonParserBase.TAG_RESULT);
				Gson gson = new Gson();
				// Gson errors are not JSONException, so a malformed array is not caught by this
				// method.
				Article[] articleList = gson.fromJson(resultStr,Article[].class);
				if (articleList.length > 0) {
					parserResult.setResult(articleList[0]);
				}

				return parserResult;

			} else {
				return parserResult; // RESULT_ERROR = 0;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// go ahead
		}

		// unkown error
		return parserResult;
	}

}
