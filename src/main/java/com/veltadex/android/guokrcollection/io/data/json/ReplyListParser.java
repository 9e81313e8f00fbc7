/*
 * Builds a ReplyList from a comment-list response. Gson reads the replies from the "result" array,
 * while limit, offset and total are read from the top-level object beside it. The tag is set to
 * RESULT_OK first, so if any of those fields is missing, the JSONException leaves RESULT_OK with a
 * null result.
 */
package com.veltadex.android.guokrcollection.io.data.json;

import com.google.gson.Gson;
import com.veltadex.android.guokrcollection.io.data.Reply;
import com.veltadex.android.guokrcollection.io.data.ReplyList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyListParser implements JsonParserBase {

	@Override
	public ParserResult parseJson(JSONObject json) {
		ParserResult parserResult = new ParserResult();

		try {
			boolean isOk = json.getBoolean(JsonParserBase.TAG_OK);

			if (isOk) {
				parserResult.setResultTag(ParserResult.RESULT_OK);

				String resultStr = json.getString(JsonParserBase.TAG_RESULT);
				ReplyList replyList = new ReplyList();
				Gson gson = new Gson();
				replyList.setLimit(json.getInt("limit"));
				replyList.setResult(gson.fromJson(resultStr, Reply[].class));
				replyList.setOffset(json.getInt("offset"));
				replyList.setTotal(json.getInt("total"));

				parserResult.setResult(replyList);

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
