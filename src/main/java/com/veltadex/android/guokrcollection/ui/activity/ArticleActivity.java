/*
 * Shows one article in fl_article_container, chosen from the launching intent. A missing view_type
 * treats the intent as a Parse push and reads article_id from its JSON payload as type 2. Types 0
 * to 2 read the article_id extra, and type 3 shows a serialized Article directly. Back plays an
 * exit animation, and pause and resume report to Umeng analytics.
 */
package com.veltadex.android.guokrcollection.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.veltadex.android.guokrcollection.R;
import com.veltadex.android.guokrcollection.io.data.Article;
import com.veltadex.android.guokrcollection.ui.fragment.ArticleDetailFragment;
import com.veltadex.android.guokrcollection.ui.fragment.ArticleViewFragment;
import com.parse.ParseAnalytics;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 详情页面的Activity
 *
 */
public class ArticleActivity extends FragmentActivity {

	@Override
	public void onBackPressed() {
		// Called after super.onBackPressed so the animation applies to the transition that call
		// starts.
		super.onBackPressed();

		// 进退出动画
		overridePendingTransition(R.anim.push_out_right_in, R.anim.push_out_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_article);

		// -1 marks an intent without view_type, which is taken to be a push notification.
		int type = getIntent().getIntExtra("view_type", -1);
		int id = -1;
		if (type == -1) {
			ParseAnalytics.trackAppOpened(getIntent());
			// 获取消息里面推出的数据
			try {
				JSONObject jsonData = new JSONObject(getIntent().getExtras().getString("com.parse.Data"));

				Iterator<?> iterator = jsonData.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if ("article_id".equals(key)) {
						// The first article_id key found forces type 2; with no such key, or with
						// unparseable data, type and id stay -1 and nothing is shown.
						type = 2;
						id = jsonData.getInt(key);
						break;
					}
				}
			} catch (JSONException e) {
				// 数据无法解析时不打开文章
			}
		} else if(type == 0 || type == 1 || type == 2){
			// Types 0, 1 and 2 (a JPush notification) read the id from the intent.
			id = getIntent().getIntExtra("article_id", -1);
		}

		// Type 3 skips ArticleViewFragment below; if the bundle is absent, the container stays
		// empty.
		if(type == 3){
			Bundle bundle = getIntent().getBundleExtra("article");
			if(bundle != null){
				Article article = (Article) bundle.getSerializable("article");
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fl_article_container, new ArticleDetailFragment(article));
				transaction.commit();
			}
			
		}
		
		// Both values must be set: view_type 1 without an article_id, or an unknown type such as
		// 5, leaves id at -1 and shows nothing.
		if (type != -1 && id != -1 && type != 3) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fl_article_container, new ArticleViewFragment(type, id));
			// 使用commit()可能会导致报错： can not perform this action after onSaveInstanceState
			transaction.commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call below for Umeng analytics.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
