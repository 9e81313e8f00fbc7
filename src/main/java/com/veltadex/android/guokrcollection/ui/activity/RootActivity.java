/*
 * Builds the main screen: a sliding layout with NavigationFragment behind and ArticleListFragment
 * in front, and the list receives an Article when the intent carries one. It then sizes the
 * SlidingMenu from dimension resources and initialises DeviceControl. Next it stores a random UUID
 * and the device IMEI in Preferences the first time each is missing, logs both and calls
 * AppStarter.start. Pause and resume report to Umeng analytics.
 */
package com.veltadex.android.guokrcollection.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.veltadex.android.guokrcollection.R;
import com.veltadex.android.guokrcollection.io.data.Article;
import com.veltadex.android.guokrcollection.io.device.DeviceControl;
import com.veltadex.android.guokrcollection.ui.fragment.ArticleListFragment;
import com.veltadex.android.guokrcollection.ui.fragment.NavigationFragment;
import com.veltadex.android.guokrcollection.ui.fragment.AppStarter;
import com.veltadex.android.guokrcollection.util.DebugLogger;
import com.veltadex.android.guokrcollection.util.Preferences;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

public class RootActivity extends SlidingFragmentActivity{

    private static final String TAG = RootActivity.class.getSimpleName();

    /**
     * Preference keys; renaming one makes existing installs find the value missing and store a
     * fresh one.
     */
    private String uuidKey = "UUIDKEY";
    private String imeiKey = "IMEIKEY";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_root);
        
        // 初始SlidingMenu
        setBehindContentView(getLayoutInflater().inflate(R.layout.layout_navigation, null));
        
        // Sets a static flag on the Umeng social Log class, and the flag stays set for the rest of
        // the process.
        Log.LOG = true;
        // 构建Fragment
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        NavigationFragment navigationFragment = new NavigationFragment();
        
        ArticleListFragment articleListFragment;
        // A missing bundle or a null Article falls back to the no-argument list fragment.
        Bundle fromPush = getIntent().getBundleExtra("article");        
        if(fromPush != null) {        	
        	Article article = (Article) fromPush.getSerializable("article");
        	if(article != null){
        		articleListFragment = new ArticleListFragment(1, article);
        	}else{
        		articleListFragment = new ArticleListFragment();
        	}
        }else{
        	articleListFragment = new ArticleListFragment();
        }
        transaction.replace(R.id.fl_navigation, navigationFragment);
        transaction.replace(R.id.fl_main, articleListFragment);
        // The transaction commits asynchronously, so setSelection runs before the fragment is
        // attached.
        navigationFragment.setSelection(0);
        transaction.commit();
        
        /* 设置侧滑菜单的属性 */
        SlidingMenu menu = getSlidingMenu();
        menu.b(1);
        // getDimension returns pixels as a float and the cast truncates, e.g. 240.75 becomes 240.
        int menuWidth = (int) menu.getResources().getDimension(R.dimen.menu_width);
        menu.d(menuWidth);
        menu.c(R.drawable.bg_shadow);
        int shadowWidth = (int) menu.getContext().getResources().getDimension(R.dimen.shadow_width);
        menu.a(shadowWidth);
        menu.a(0.35F);
        
        DeviceControl.getInstance().initDevice(this);
    	// Generated once; later launches find the key and keep the first UUID.
    	if(Preferences.getInstance().getString(uuidKey, null) == null){ 
    		Preferences.getInstance().putString(uuidKey, java.util.UUID.randomUUID().toString());
    	}
    	// Only the first IMEI read is stored; later launches keep it even if the device value
    	// changes.
    	if(Preferences.getInstance().getString(imeiKey, null) == null){
    		Preferences.getInstance().putString(imeiKey, DeviceControl.getInstance().getDevice().IMEI);
    	}
    	
    	DebugLogger.debug(TAG, "IMEI" + Preferences.getInstance().getString(imeiKey));
    	DebugLogger.debug(TAG, "UUID" + Preferences.getInstance().getString(uuidKey));

    	// Receives the application context, which outlives this activity.
    	AppStarter.start(getApplicationContext());
    }
    
   
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
}
