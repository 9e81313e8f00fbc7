/*
 * Maps a response's "result" object to one Reply; the factory routes both reply creation and reply
 * deletion here. With "ok" false, RESULT_ERROR stays with a null result; a missing "result" after
 * "ok" is true gives RESULT_OK with a null result.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import com.google.gson.Gson;
import com.veltadex.android.guokrcollection.io.data.Reply;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyParser implements JsonParserBase {

	@Override
	public ParserResult parseJson(JSONObject json) {
		ParserResult parserResult = new ParserResult();

		try {
			boolean isOk = json.getBoolean(JsonParserBase.TAG_OK);

			if (isOk) {
				parserResult.setResultTag(ParserResult.RESULT_OK);

				String resultStr = json.getString(JsonParserBase.TAG_RESULT);
				
				Reply reply;
				Gson gson = new Gson();
				if(resultStr!=null){
					reply = gson.fromJson(resultStr,Reply.class);
					parserResult.setResult(reply);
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
