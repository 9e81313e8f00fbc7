/*
 * Handles push broadcasts and reacts only to a tap on a notification. On a tap it opens
 * ArticleActivity with the push extras, a view type of 2 and the article id taken from the push's
 * JSON payload.
 */
package com.veltadex.android.guokrcollection.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

import com.veltadex.android.guokrcollection.ui.activity.ArticleActivity;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Other push actions fall through, so the receiver does nothing for them.
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户点击打开了通知");

            Intent i = new Intent(context, ArticleActivity.class);
            i.putExtras(bundle);
            i.putExtra("view_type", 2);
            // The pushed article's id comes in the extras' JSON under "article_id".
            try {
                // If the extra is absent, the empty-string default cannot be parsed. That, or a
                // missing "article_id" key, throws JSONException, so article_id is left unset but
                // the activity is still started.
                i.putExtra("article_id", new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA, "")).getInt("article_id"));
            } catch (JSONException e) {
                // 数据无法解析时不打开文章
            }
            // NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP
            // removes any activities stacked above an existing ArticleActivity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
		}
	}
}
