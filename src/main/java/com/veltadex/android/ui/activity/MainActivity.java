/*
 * Hosts the app's main screen: a navigation drawer with four fixed rows (home, messages,
 * favorites, settings) that switches between one fragment per row, plus the account header, unread
 * badges, update flow and deep-link hand-off. A row tap goes through selectMenu, which either
 * sends a logged-out user to login or hides the current fragment and shows or creates the chosen
 * one in a single transaction. Badge counts arrive as StateMessage events on the default RxBus and
 * are written into the adapter. The update check runs once from onCreate as one Rx chain: check,
 * then dialog, then download, then signature check, then install. Subscriptions made in onCreate
 * are released in onDestroy; the deep-link subscription made in onStart is released in onStop.
 */
package com.veltadex.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.hotfix.HotfixManager;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.NoopMessage;
import com.veltadex.android.core.rx.message.RefreshMessage;
import com.veltadex.android.core.rx.message.StateMessage;
import com.veltadex.android.core.util.KeyboardUtils;
import com.veltadex.android.core.util.NetworkUtils;
import com.veltadex.android.core.util.PreferenceStore;
import com.veltadex.android.core.util.ToastUtil;
import com.veltadex.android.model.NoticeCount;
import com.veltadex.android.model.User;
import com.veltadex.android.server.AdManager;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.CalendarServer;
import com.veltadex.android.server.DeepLinkRouter;
import com.veltadex.android.server.FavoriteServer;
import com.veltadex.android.server.NotificationServer;
import com.veltadex.android.server.SplashServer;
import com.veltadex.android.ui.dialog.BaseConfirmDialog;
import com.veltadex.android.ui.dialog.NightModeGuideDialog;
import com.veltadex.android.ui.fragment.BaseFragment;
import com.veltadex.android.ui.fragment.FavoriteMainFragment;
import com.veltadex.android.ui.fragment.MainFragment;
import com.veltadex.android.ui.fragment.NotificationFragment;
import com.veltadex.android.ui.fragment.SettingFragment;
import com.veltadex.android.ui.skin.SkinThemeHelper;
import com.veltadex.android.ui.view.helper.RoundedImageViewTarget;
import com.veltadex.android.update.AppUpdateDialog;
import com.veltadex.android.update.UpdateChecker;
import com.veltadex.android.update.UpdateInfo;
import com.zxinsight.MLink;
import com.zxinsight.MagicWindowSDK;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {

    /**
     * Implemented by the home fragment, which createFragment also stores as categoryListener;
     * handleIntent uses it to pass a category from a view link to that fragment when it already
     * exists.
     */
    public interface CategoryListener {
        public void onCategorySelected(String categoryId);
    }

    private static final String CURRENT_MENU_INDEX_KEY = "current_menu_index";
    private ListView menuList;
    private MenuAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private ImageView avatarView;
    private TextView nicknameView;
    /**
     * Row currently shown, one of the MenuAdapter index constants; saved and restored through
     * CURRENT_MENU_INDEX_KEY so a recreated activity reopens the same row.
     */
    private int currentMenuIndex;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * on home always shows the toast.
     */
    private long lastBackPressTime;
    private Subscription badgeSubscription;
    private Subscription refreshSubscription;
    private Subscription intentSubscription;
    /**
     * Set by any NoopMessage on the bus and consumed in the next onStart.
     */
    private boolean needsRefresh;
    /**
     * Cleared in onCreate and set once the instance state has been saved.
     */
    private boolean stateSaved = false;
    /**
     * Last category query value from a view link; createFragment reads it when it builds the home
     * fragment, so a link that arrives before the home fragment exists still reaches it.
     */
    private String category = "";
    private CategoryListener categoryListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        applyWhiteTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupDrawer();
        // Runs before applyMenuSelection, so categoryListener is still null here; a link's
        // category is only stored in the field and is then passed to the new home fragment.
        handleIntent(getIntent());
        // A fresh start opens home (row 0); a recreated activity reopens the row saved by
        // onSaveInstanceState.
        int index = savedInstanceState == null ? 0 : savedInstanceState.getInt(CURRENT_MENU_INDEX_KEY, 0);
        applyMenuSelection(index);
        CalendarServer.getInstance().init(this);
        SplashServer.getInstance().preloadSplash();
        if (NetworkUtils.isWifiConnected(this) && AppSettings.isPreDownloadOn()) {
            ArticleRepository.getInstance().preloadArticles(getApplicationContext());
        }
        stateSaved = false;
        // Only starts the asynchronous check; any dialog, download or install happens later from
        // the Rx callbacks.
        checkAppUpdate();
        HotfixManager.getInstance().updatePatch();
        showNightModeGuide();
        // Both bus subscriptions live until onDestroy, so badge and refresh events are handled
        // even while the activity is stopped.
        bindBadgeEvents();
        bindRefreshEvent();
        AdManager.getInstance().reportAdShow("MainActivity.onCreate");
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    // API 23 and above use a dedicated theme
    private void applyWhiteTheme() {
        if (Build.VERSION.SDK_INT >= 23) {
            setTheme(R.style.AppTheme_NoActionBar_White23);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (needsRefresh) {
            // Favorites is left for home after a refresh event; any other row stays as it is.
            if (currentMenuIndex == MenuAdapter.MENU_FAVORITE_INDEX) {
                selectMenu(MenuAdapter.MENU_HOME_INDEX);
            }
            needsRefresh = false;
        }

        String from = getIntent().getStringExtra("from");
        // The extra stays on the activity's intent, so this branch runs on every onStart until
        // onNewIntent replaces the intent.
        if ("splash".equals(from)) {
            // Starts one queued deep-link intent now; bindIntentEvent starts any later one when a
            // RefreshMessage is posted.
            startPendingLinkIntent();
            bindIntentEvent();
            Uri uri = getIntent().getData();
            if (uri != null) {
                // A link URI is routed by the MagicWindow SDK; without one, checkYYB is called
                // instead.
                MagicWindowSDK.getMLink().router(uri);
            } else {
                MLink.getInstance(this).checkYYB();
            }
        } else {
            if (AuthManager.getInstance().isLoggedIn()) {
                refreshUserInfo();
            }

            // Non-splash starts refresh the bound-account info for a logged-in user and reload
            // articles from the database, both without using the result.
            restoreArticles();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Observable<User> userObservable;
        Observable<NoticeCount> noticeCountObservable;
        // refreshUser and getNoticeCount are called only for a logged-in user with a stored User.
        // Otherwise both values come from Observable.empty().
        if (!AuthManager.getInstance().isLoggedIn()) {
            userObservable = Observable.empty();
            noticeCountObservable = Observable.empty();
        } else {
            User user = AuthManager.getInstance().getUser();
            if (user != null) {
                userObservable = AuthManager.getInstance().refreshUser(user.getUkey());
                noticeCountObservable = AuthManager.getInstance().getNoticeCount();
            } else {
                userObservable = Observable.empty();
                noticeCountObservable = Observable.empty();
            }
        }

        // onCompleted also fires for the empty observable, so the header is redrawn on every
        // resume, logged in or not.
        addSubscription(userObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        refreshUserHeader();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(User user) {

                    }
                }));

        addSubscription(noticeCountObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NoticeCount>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(NoticeCount noticeCount) {
                        int count = noticeCount.getUnreadCount();
                        // Sends the count as a badge message; bindBadgeEvents passes it on to the
                        // adapter.
                        updateMenuBadge(count, count > 0);
                    }
                }));
        AdManager.getInstance().checkPendingFeedback("MainActivity.onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flushes article and favorite changes each time the screen leaves view, not only on
        // destroy.
        ArticleRepository.getInstance().saveModifiedArticles();
        FavoriteServer.getInstance().flushPending();
        // Paired with bindIntentEvent in onStart, so deep-link intents are only started while the
        // activity is visible.
        unbindIntentEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.getInstance().onAppStart(MainActivity.this);
        unbindBadgeEvents();
        unbindRefreshEvent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_MENU_INDEX_KEY, currentMenuIndex);
        stateSaved = true;
    }

    @Override
    protected void onToolbarNavigationClick(View v) {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, such as the "from" check in
        // onStart, see the new intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.veltadex.android.notification.OPEN".equals(intent.getAction())) {
            final String noticeType = intent.getStringExtra("notice_type");
            if ("notice".equals(noticeType)) {
                // Posting defers the switch until the current message is done; when called from
                // onCreate it runs after applyMenuSelection has shown home, so the initial
                // selection does not override it.
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        selectMenu(MenuAdapter.MENU_MESSAGE_INDEX);
                    }
                });
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                // getQueryParameter returns null when the parameter is absent, so category can
                // become null and is then passed to the next home fragment as is.
                category = uri.getQueryParameter("category");
                // The category is only forwarded when the home fragment has been created in this
                // activity; otherwise it waits in the field for createFragment.
                if (!TextUtils.isEmpty(category) && categoryListener != null) {
                    selectMenu(MenuAdapter.MENU_HOME_INDEX);
                    categoryListener.onCategorySelected(category);
                }
            }
        }
    }

    /**
     * Fixed four-row drawer list; the key, title and icon arrays are index-aligned with the
     * MENU_*_INDEX constants, so a new row needs an entry in every array, in unreadCounts and in
     * the count of 4 used in several methods.
     */
    private static class MenuAdapter extends BaseAdapter {

        public static final int MENU_HOME_INDEX = 0;
        public static final int MENU_MESSAGE_INDEX = 1;
        public static final int MENU_FAVORITE_INDEX = 2;
        public static final int MENU_SETTING_INDEX = 3;

        /**
         * Used as fragment tags, so each key must be unique to keep findFragmentByTag returning
         * the right fragment.
         */
        private String[] menuKeys = {
                "menu_home",
                "menu_message",
                "menu_favorite",
                "menu_setting",
        };

        private int[] titleResIds = {
                R.string.home_toolbar_title,
                R.string.message_toolbar_title,
                R.string.favorite_toolbar_title,
                R.string.setting_toolbar_title,
        };

        private int[] iconResIds = {
                R.drawable.ic_home,
                R.drawable.ic_message,
                R.drawable.ic_favor,
                R.drawable.ic_preference
        };

        /**
         * Display titles come from a string array resource; getView indexes it by row, so the
         * array must have at least four entries.
         */
        private String[] titles;
        /**
         * Per-row badge counts, kept at zero or above by setUnreadCount.
         */
        private int[] unreadCounts = {0, 0, 0, 0};

        public MenuAdapter(Context context) {
            titles = context.getResources().getStringArray(R.array.drawer_menu_item);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no data object; the list is driven only by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Every call inflates a new row and ignores the recycled view, which is acceptable for
            // four rows and is why the ViewHolder lint warning is suppressed.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_drawer_menu, viewGroup, false);
            ImageView icon = (ImageView) view.findViewById(R.id.drawer_icon);
            icon.setImageResource(iconResIds[i]);
            TextView title = (TextView) view.findViewById(R.id.drawer_title);
            title.setText(titles[i]);
            TextView msgCount = (TextView) view.findViewById(R.id.drawer_msg_count);
            if (unreadCounts[i] > 0) {
                // The badge is capped for display: a count of 150 shows as "99", a count of 0
                // hides the badge.
                int displayCount = Math.min(unreadCounts[i], 99);
                msgCount.setVisibility(View.VISIBLE);
                msgCount.setText(String.valueOf(displayCount));
            } else {
                msgCount.setVisibility(View.GONE);
            }
            return view;
        }

        public boolean hasUnread() {
            return unreadCounts[0] > 0 ||
                    unreadCounts[1] > 0 ||
                    unreadCounts[2] > 0 ||
                    unreadCounts[3] > 0;
        }

        /**
         * Indexes outside 0–3, such as the -1 sent by updateMenuBadge(null, ...), are ignored;
         * negative counts are stored as 0. Example: setUnreadCount(1, -3) stores 0 and hides the
         * message badge.
         */
        public void setUnreadCount(int index, int unreadCount) {
            if (index >= 0 && index < 4) {
                unreadCounts[index] = Math.max(0, unreadCount);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns "" for an out-of-range index, so such an index maps to an empty fragment tag.
         */
        public String getMenuKey(int index) {
            return index >= 0 && index < 4 ? menuKeys[index] : "";
        }

        /**
         * -1 marks an index outside the four rows.
         */
        public int getTitleResId(int index) {
            return index >= 0 && index < 4 ? titleResIds[index] : -1;
        }

    }

    private void setupDrawer() {
        avatarView = (ImageView) findView(R.id.menu_avatar);
        nicknameView = (TextView) findView(R.id.menu_nickname);
        // Runs before drawerLayout is assigned; this is fine because refreshUserHeader only
        // touches the avatar and nickname views.
        refreshUserHeader();
        drawerLayout = (DrawerLayout) findView(R.id.drawer_holder);
        menuList = (ListView) findView(R.id.menu_list);
        menuAdapter = new MenuAdapter(this);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Row position equals the MENU_*_INDEX constant, so the click position goes
                // straight to selectMenu.
                selectMenu(index);
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                KeyboardUtils.hideKeyboard(MainActivity.this, drawerLayout);
                // Redraws the header each time the drawer opens, picking up a login or logout that
                // happened elsewhere.
                refreshUserHeader();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Any drag or settle state change posts a count-less badge message.
                updateMenuBadge(null, false);
            }
        });
    }

    /**
     * Builds the initial state in one transaction: the chosen row's fragment is shown or created
     * and every other row's fragment is hidden if it exists. After recreation the FragmentManager
     * has restored tagged fragments, and this hides all but the saved row without creating any
     * others.
     */
    private void applyMenuSelection(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < menuAdapter.getCount(); ++i) {
            if (i == index) {
                showFragment(i, fragmentManager, ft);
            } else {
                hideFragment(i, fragmentManager, ft);
            }
        }
        ft.commit();
        currentMenuIndex = index;
        // Checks the row in the list so the drawer highlights it, including after a restore.
        menuList.setItemChecked(index, true);
    }

    private void refreshUserHeader() {
        // A new listener is set on every call, so the click target always follows the login state
        // at click time: user info when logged in, login otherwise.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AuthManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), UserInfoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        };
        avatarView.setOnClickListener(onClick);
        nicknameView.setOnClickListener(onClick);
        if (!AuthManager.getInstance().isLoggedIn()) {
            avatarView.setImageResource(R.drawable.default_menu_avatar);
            nicknameView.setText("请登录");
        } else {
            User user = AuthManager.getInstance().getUser();
            // Logged in but no stored user: the auth state is reset, and this call leaves the
            // header as it was; the next call shows the logged-out header.
            if (user == null) {
                AuthManager.getInstance().reset();
            } else {
                Glide.with(this)
                        .load(user.getAvatarLarge())
                        .asBitmap()
                        .placeholder(R.drawable.default_menu_avatar)
                        .into(new RoundedImageViewTarget(avatarView, R.dimen.avatar_menu_size));
                nicknameView.setText(user.getNickname());
            }
        }
    }

    private void selectMenu(int index) {
        // Tapping the row already shown only closes the drawer, so the fragment is neither
        // recreated nor re-shown.
        if (index == currentMenuIndex) {
            drawerLayout.closeDrawers();
            return;
        }

        // When login is required, currentMenuIndex is left unchanged, and the setItemChecked call
        // below moves the list highlight back from the tapped row to the row still shown.
        if (requiresLogin(index)) {
            ToastUtil.showToast("请先登录");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            replaceMenuFragment(index);
            currentMenuIndex = index;
        }
        menuList.setItemChecked(currentMenuIndex, true);
        drawerLayout.closeDrawers();
    }

    private void replaceMenuFragment(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Hides the outgoing fragment and shows the incoming one in the same transaction, so both
        // changes take effect together.
        if (currentMenuIndex != -1) {
            hideFragment(currentMenuIndex, fragmentManager, ft);
        }
        showFragment(index, fragmentManager, ft);
        ft.commit();
    }

    private void showFragment(int menuIndex, FragmentManager fragmentManager, FragmentTransaction ft) {
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag(menuIndex));
        // Creates the fragment the first time its row is opened; after that it is kept and only
        // toggled between hidden and shown.
        if (fragment == null || !fragment.isAdded()) {
            ft.add(R.id.frag_container, createFragment(menuIndex), fragmentTag(menuIndex));
        } else {
            // Re-applies the skin to an existing fragment's view tree before showing it, since it
            // may have been hidden when the skin last changed.
            SkinThemeHelper.refreshViewTree(fragment.getView());
            ft.show(fragment);
        }
    }

    private void hideFragment(int menuIndex, FragmentManager fragmentManager, FragmentTransaction ft) {
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag(menuIndex));
        // No-op for a row whose fragment has never been created.
        if (fragment != null) {
            ft.hide(fragment);
        }
    }

    private String fragmentTag(int index) {
        return menuAdapter.getMenuKey(index);
    }

    @Nullable
    private Fragment createFragment(int index) {
        BaseFragment fragment;
        switch (index) {
            case MenuAdapter.MENU_HOME_INDEX:
                fragment = MainFragment.newInstanceWithCategory(category);
                // The cast assumes newInstanceWithCategory returns the home fragment type; storing
                // it lets handleIntent forward later categories.
                categoryListener = (MainFragment)fragment;
                break;
            case MenuAdapter.MENU_MESSAGE_INDEX:
                fragment = NotificationFragment.newInstance(false);
                break;
            case MenuAdapter.MENU_FAVORITE_INDEX:
                fragment = FavoriteMainFragment.newInstance();
                break;
            case MenuAdapter.MENU_SETTING_INDEX:
                fragment = SettingFragment.newInstance();
                break;
            // Unreachable for the four rows, since selectMenu and applyMenuSelection only pass
            // 0–3.
            default:
                fragment = MainFragment.newInstance();
                break;
        }

        return fragment;
    }

    private boolean requiresLogin(int index) {
        // Only messages and favorites are gated; home and settings open for logged-out users.
        return !AuthManager.getInstance().isLoggedIn() && (index == MenuAdapter.MENU_MESSAGE_INDEX || index == MenuAdapter.MENU_FAVORITE_INDEX);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back handling order: close the open drawer, else return to home, else require a
                // double press to exit.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                    return true;
                } else if (currentMenuIndex != MenuAdapter.MENU_HOME_INDEX) {
                    selectMenu(MenuAdapter.MENU_HOME_INDEX);
                    return true;
                } else {
                    // a second back press within 800 ms leaves the app
                    long now = System.currentTimeMillis();
                    // Example: a press at 10,000 ms shows the toast and records it; a press at
                    // 10,700 ms (700 apart) falls through to the default handling; a press at
                    // 10,900 ms (900 apart) shows the toast again and resets the timer.
                    if (now - lastBackPressTime > 800) {
                        showShortToastRes(R.string.home_exit_confirm);
                        lastBackPressTime = now;
                        return true;
                    }
                }
                // Reached only for the second, fast press on home, which falls through to the
                // default back handling.
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkAppUpdate() {
        UpdateChecker.checkUpdate().flatMap(new Func1<UpdateInfo, Observable<UpdateInfo>>() {
            @Override
            public Observable<UpdateInfo> call(UpdateInfo updateInfo) {
                //如果最低能适用的版本大于当前版本，则force
                //如果当前版本大于线上版本，则不update
                //如果当前版本正好是最低能适用的版本，正常的update
                int currentVersionCode = Integer.parseInt(AppSettings.versionCode);
                // Worked example with least version 42 and latest 45: current 40 gets a forced
                // update, current 43 gets a normal update, current 45 or above ends the chain with
                // an IllegalStateException.
                if (currentVersionCode < updateInfo.getLeastVersion()) {
                    updateInfo.setForceUpdate(true);
                    return Observable.just(updateInfo);
                } else if (currentVersionCode < updateInfo.getVersion()) {
                    return Observable.just(updateInfo);
                } else {
                    return Observable.error(new IllegalStateException("检查更新结果：不用更新"));
                }
            }
        }).flatMap(new Func1<UpdateInfo, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(UpdateInfo updateInfo) {
                AppUpdateDialog dialog = AppUpdateDialog.newInstance(
                        String.valueOf(updateInfo.getVersionName()),
                        updateInfo.getDesc(),
                        updateInfo.isForceUpdate());
                // The chain waits for the dialog's result; a Boolean reports whether the user
                // accepted.
                return dialog.showForResult(getSupportFragmentManager());
            }
        }).flatMap(new Func1<Boolean, Observable<UpdateChecker.DownloadProgress>>() {
            @Override
            public Observable<UpdateChecker.DownloadProgress> call(Boolean confirmed) {
                if (confirmed) {
                    // Downloads the APK to the update file's path, requesting the needed
                    // permission through the helper, and emits progress as it goes.
                    return UpdateChecker.downloadWithPermission(MainActivity.this, UpdateChecker.getApkUrl(), UpdateChecker.getApkFile().getAbsolutePath());
                } else {
                    // Declining also ends the chain with an IllegalStateException, which onError
                    // treats as silent.
                    return Observable.error(new IllegalStateException("检查更新结果：以后再说"));
                }
            }
        }).sample(1000L, TimeUnit.MILLISECONDS).subscribe(new Subscriber<UpdateChecker.DownloadProgress>() {

            @Override
            public void onNext(UpdateChecker.DownloadProgress downloadProgress) {
                NotificationServer.showPackageUpdateNotification(MainActivity.this, "知行阅读正在更新", downloadProgress.downloadedBytes, downloadProgress.totalBytes);
            }

            @Override
            public void onCompleted() {
                NotificationServer.showPackageUpdateNotification(MainActivity.this, "下载完成", 100, 100);
                NotificationServer.cancelPackageUpdateNotification(MainActivity.this);
                // Installation starts only after the download completes and the file passes the
                // signature check in installApk.
                boolean installStarted = installApk(UpdateChecker.getApkFile());
                // Below API 21, the app's own process is ended once the installer activity has
                // been started.
                if (installStarted && Build.VERSION.SDK_INT < 21) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // IllegalStateException marks the no-update and declined outcomes, so only other
                // failures, such as download errors, show the error toast.
                if (!(e instanceof IllegalStateException)) {
                    ToastUtil.showToast("下载更新包出错，请检查网络或权限");
                }
                NotificationServer.cancelPackageUpdateNotification(MainActivity.this);
            }
        });
    }

    private boolean installApk(File apkFile) {
        // An APK that fails the package-name and signature check is never handed to the installer.
        if (!isSignedLikeThisApp(apkFile)) {
            Toast.makeText(this, "更新包校验失败", Toast.LENGTH_SHORT).show();
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24, a file URI given to another app throws, so the file is shared through the
        // FileProvider authority instead.
        if (Build.VERSION.SDK_INT >= 24) {
            Uri uri = FileProvider.getUriForFile(this, "com.veltadex.android.fileprovider", UpdateChecker.getApkFile());
            return installApkFromUri(uri);
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            if (canHandleIntent(intent)) {
                startActivity(intent);
                return true;
            } else {
                Toast.makeText(this, "未找软件包安装程序", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    private boolean installApkFromUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The URI grant flags let the installer read the content URI; below API 24 each activity
        // that resolves the intent is granted access to the URI instead.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // Checking first avoids the exception startActivity throws when no activity can handle the
        // intent.
        if (canHandleIntent(intent)) {
            startActivity(intent);
            return true;
        } else {
            Toast.makeText(this, "未找软件包安装程序", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private boolean isSignedLikeThisApp(File apkFile) {
        // A missing path or a directory counts as not matching.
        if (apkFile == null || !apkFile.isFile()) {
            return false;
        }
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Unparsable archives or missing signature data count as not matching; an APK with no
            // signatures is always rejected.
            if (archiveInfo == null || installedInfo == null
                    || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null) {
                return false;
            }
            // Matches only when the APK has this app's package name and its signature array equals
            // the installed one element by element, in the same order.
            return getPackageName().equals(archiveInfo.packageName)
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean canHandleIntent(Intent intent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        // True when at least one activity can take the intent.
        return activities != null && activities.size() > 0;
    }

    @Override
    public void applySkin() {
        super.applySkin();
        // Besides the base class's work, the skin is re-applied to the whole drawer hierarchy,
        // including the header and menu list.
        SkinThemeHelper.refreshViewTree(drawerLayout);
    }

    private void showNightModeGuide() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The guide appears once per install. The flag is cleared before the dialog is shown, and
        // only between 22:00 and 06:59 while night mode is off. At hour 6 it still
        // shows; at hour 7 it does not.
        if (PreferenceStore.getInstance().getBooleanOrDefault("night_mode_guide", true) &&
                !AppSettings.isNightModeOn() && (hour >= 22 || hour <= 6)) {
            // The flag is cleared before the dialog appears, so the guide is not shown again even
            // if the dialog is dismissed without a choice.
            PreferenceStore.getInstance().putBoolean("night_mode_guide", false);
            BaseConfirmDialog dialog = NightModeGuideDialog.newInstance()
                    .setPositiveListener(new BaseConfirmDialog.OnDialogButtonListener() {
                        @Override
                        public void onButtonClick(DialogFragment dialog, Bundle params) {
                            dialog.dismiss();
                            // The positive button takes the user to the settings row.
                            selectMenu(MenuAdapter.MENU_SETTING_INDEX);
                        }
                    })
                    .setNegativeListener(new BaseConfirmDialog.OnDialogButtonListener() {
                        @Override
                        public void onButtonClick(DialogFragment dialog, Bundle params) {
                            dialog.dismiss();
                        }
                    });
            FragmentManager manager = getSupportFragmentManager();
            dialog.show(manager, "nightModeGuideDialog");
        }
    }

    private void updateMenuBadge(Integer unread, boolean selected) {
        StateMessage statusMessage = new StateMessage();
        if (unread != null) {
            // The count goes in position and the -1 marker in status; bindBadgeEvents reads status
            // as the row index and position as the count.
            statusMessage.position = unread;
        } else {
            // No count: a row the badges ignore, so they keep theirs.
            statusMessage.status = -1;
        }
        statusMessage.selected = selected;
        RxBus.DEFAULT.post(statusMessage);
    }

    private void bindBadgeEvents() {
        // Every StateMessage on the bus updates the adapter on the main thread, whether this
        // activity posted it or another component did.
        badgeSubscription = RxBus.DEFAULT
                .observe(StateMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StateMessage>() {
                    @Override
                    public void call(StateMessage stateMessage) {
                        // status is used as the row index and position as the count; a message
                        // whose status is outside 0–3 changes nothing.
                        menuAdapter.setUnreadCount(stateMessage.status, stateMessage.position);
                    }
                });
    }

    private void unbindBadgeEvents() {
        if (badgeSubscription != null) {
            badgeSubscription.unsubscribe();
        }
    }

    private void bindRefreshEvent() {
        refreshSubscription = RxBus.DEFAULT
                .observe(NoopMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<NoopMessage>() {
                    @Override
                    public void call(NoopMessage message) {
                        // Only raises the flag; the row switch happens in the next onStart.
                        needsRefresh = true;
                    }
                });
    }

    private void unbindRefreshEvent() {
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    private void bindIntentEvent() {
        intentSubscription = RxBus.DEFAULT
                .observe(RefreshMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RefreshMessage>() {
                    @Override
                    public void call(RefreshMessage refreshMessage) {
                        // Each RefreshMessage starts the next queued deep-link intent, if any.
                        startPendingLinkIntent();
                    }
                });
    }

    private void unbindIntentEvent() {
        if (intentSubscription != null) {
            intentSubscription.unsubscribe();
        }
    }

    private void startPendingLinkIntent() {
        // pollIntent is called once per call, so at most one intent is started each time.
        Intent intent = DeepLinkRouter.getInstance().pollIntent();
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void refreshUserInfo() {
        // The observer ignores every result and swallows errors, so a failed refresh is silent and
        // does not reach RxJava's missing-error-handler path.
        AuthManager.getInstance().refreshBindInfo().subscribe(new Observer<Object>() {
            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    private void restoreArticles() {
        // Results and errors are discarded in the same way as in refreshUserInfo.
        ArticleRepository.getInstance().restoreFromDatabase().subscribe(new Observer<Void>() {
            @Override
            public void onNext(Void result) {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

}
