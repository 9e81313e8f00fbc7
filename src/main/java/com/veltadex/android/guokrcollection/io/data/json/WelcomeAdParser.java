/*
 * Chooses one welcome advertisement from the response's "result" array. Gson maps the array to
 * WelcomeAD[], and the first entry whose spec equals a fixed string becomes the result. With "ok"
 * false, the method falls through and returns RESULT_ERROR with no result.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import com.google.gson.Gson;
import com.veltadex.android.guokrcollection.io.data.WelcomeAD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeAdParser implements JsonParserBase {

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
				if(jsonArray==null){
					return parserResult;
				}
				else{
				String resultStr = json.getString(JsonParserBase.TAG_RESULT);
				Gson gson = new Gson();
				WelcomeAD[] welcomeAd = gson.fromJson(resultStr,WelcomeAD[].class);
				
				for (WelcomeAD welcomeAD : welcomeAd) {				
					// The break keeps the earliest match. With no match, the result stays null
					// although the tag is already RESULT_OK.
					if(welcomeAD.getSpec().equals("ad19201080")){
						parserResult.setResult(welcomeAD);
					
						break;
					}
				}	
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
