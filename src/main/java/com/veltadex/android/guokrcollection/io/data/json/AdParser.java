/*
 * Turns an API response object into a ParserResult that holds a List of Ad objects. The top-level
 * "ok" flag decides the tag. When it is true, the tag is set to RESULT_OK before "result" is read,
 * so a missing "result" leaves an OK tag with a null result. Once "result" is read, Gson maps each
 * array element, and the list is attached even when element parsing fails part way through.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.veltadex.android.guokrcollection.io.data.Ad;
import com.veltadex.android.core.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdParser implements JsonParserBase {

	@Override
	public ParserResult parseJson(JSONObject json) {
		ParserResult parserResult = new ParserResult();

		try {
			boolean isOk = json.getBoolean(JsonParserBase.TAG_OK);

			if (isOk) {
				parserResult.setResultTag(ParserResult.RESULT_OK);

				String resultStr = json.getString(JsonParserBase.TAG_RESULT);
				Gson gson = new Gson();
				DebugLog.debug("sssss "," resultStr "+resultStr);
				JsonParser parse = new JsonParser();
				List<Ad> newAds = new ArrayList<Ad>();
				try {

					// A non-array result or a bad element is caught below; ads added before the
					// failure stay in the list.
					JsonArray jarray = parse.parse(resultStr).getAsJsonArray();

					for (JsonElement obj : jarray) {

						Ad ad = gson.fromJson(obj, Ad.class);

						
						newAds.add(ad);

					}

				} catch (Exception e) {

					e.printStackTrace();

				}

				parserResult.setResult(newAds);
				

				return parserResult;

			} else {
				// With "ok" false, the tag keeps ParserResult's default RESULT_ERROR and the
				// result stays null.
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
