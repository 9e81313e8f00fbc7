/*
 * Maps a response's "result" array to a List of Article objects inside a ParserResult. When "ok"
 * is true, the tag is set to RESULT_OK first; then Gson converts each array element and appends
 * it.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.veltadex.android.guokrcollection.io.data.Article;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListParser implements JsonParserBase {

	@Override
	public ParserResult parseJson(JSONObject json) {
		ParserResult parserResult = new ParserResult();

		try {
			boolean isOk = json.getBoolean(JsonParserBase.TAG_OK);

			if (isOk) {
				parserResult.setResultTag(ParserResult.RESULT_OK);

				String resultStr = json.getString(JsonParserBase.TAG_RESULT);
				Gson gson = new Gson();
				JsonParser parse = new JsonParser();
				List<Article> newArticles = new ArrayList<Article>();
				try {

					// A non-array result or a bad element is caught below. Articles added before
					// the failure stay in the list, and an empty list is still attached.
					JsonArray jarray = parse.parse(resultStr).getAsJsonArray();

					for (JsonElement obj : jarray) {

						Article _article = gson.fromJson(obj, Article.class);

						
						newArticles.add(_article);

					}

				} catch (Exception e) {

					e.printStackTrace();

				}

				parserResult.setResult(newArticles);
				

				return parserResult;

			} else {
				// With "ok" false, the tag stays at the default RESULT_ERROR and the result stays
				// null.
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
