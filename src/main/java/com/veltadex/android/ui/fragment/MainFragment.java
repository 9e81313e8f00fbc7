/*
 * Builds the home screen: a category tab strip over a ViewPager whose first page is always "home",
 * with server categories inserted right after it once they load. setupViews reads the optional
 * category argument, wires the toolbar buttons, builds the tabs, and then starts the category and
 * search-hint requests. The categories list is shared with CategoryPagerAdapter, which builds a
 * HomeFragment or a CategoryPageFragment per position. The adapter tracks the current page, keeps
 * the article lists of destroyed pages, and tells CategoryPage fragments whether they are active
 * and loaded. A message bar can also slide in and hide itself after a delay.
 */
package com.veltadex.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.FlowingBoardApi;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.CustomCategory;
import com.veltadex.android.model.SearchHint;
import com.veltadex.android.server.AdManager;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.SearchActivity;
import com.veltadex.android.ui.adapter.DynamicFragmentPagerAdapter;
import com.veltadex.android.ui.view.ExtTabLayout;
import com.veltadex.android.ui.view.MainCategoryTabContainer;
import com.veltadex.android.ui.view.MessageBar;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends BaseFragment implements MainActivity.CategoryListener {

    public static final String EXTRA_CATEGORY_NAME = "category";
    /**
     * Empty means show the home page; otherwise it holds a category key matched against the
     * categories list.
     */
    private String category = "";
    private ExtTabLayout tabLayout;
    private ViewPager viewPager;

    private CategoryPagerAdapter pagerAdapter;

    /**
     * Looked up lazily on the first showMessageBar call, together with the height that
     * hideMessageBar uses to slide it up.
     */
    private View messageBar;
    private int messageBarHeight;
    /**
     * Kept as one instance so showMessageBar can remove an earlier pending hide before posting a
     * new one.
     */
    private final Runnable hideMessageBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideMessageBar();
        }
    };

    // 第一个总是"home".
    private List<String> categories = new ArrayList<>();
    /**
     * Maps server category keys to titles, used by getPageTitle when ArticleRepository returns
     * only the key.
     */
    private HashMap<String, String> categoryTitles = new HashMap<>();

    public static MainFragment newInstance() {
        // With no arguments, category stays empty and the pager opens on home.
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    public static MainFragment newInstanceWithCategory(String category) {
        Bundle args = new Bundle();
        args.putString(EXTRA_CATEGORY_NAME, category);

        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void setupViews() {

        if (getArguments() != null) {
            // A missing key falls back to "", which onCategorySelected treats as home.
            category = getArguments().getString(EXTRA_CATEGORY_NAME, "");
        }

        initMenuListeners();
        // initTabs must run before loadCategories, because showCategories inserts only once
        // pagerAdapter exists. initTabs also applies the argument category while the list holds
        // only "home", so a server category key shows page 0 until the categories load.
        initTabs();
        initLogoListener();
        loadCategories();
        loadSearchHints();
    }

    private void initMenuListeners() {
        findView(R.id.main_menu_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The drawer toggle needs the host to be a MainActivity, and it does nothing while
                // the fragment is detached.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).toggleDrawer();
                }
            }
        });

        // 点击SearchBox跳转
        findView(R.id.main_menu_search).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initTabs() {

        tabLayout = findView(R.id.main_category_tab);
        viewPager = findView(R.id.main_child_pager);

        // Resets the list to just "home", so getCount is 1 until loadCategories inserts more.
        categories = createDefaultCategories();
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The tab layout is bound only after the pager has its adapter, so the first tab exists
        // from the start.
        tabLayout.setViewPager(viewPager);
        MainCategoryTabContainer tabContainer = findView(R.id.main_category_tab_container);
        // The tab container receives the tab layout's scroll-state changes.
        tabLayout.setScrollStateListener(tabContainer);
        // 设置展示栏目
        onCategorySelected(category);
    }

    private void initLogoListener() {
        findView(R.id.main_toolbar_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Only CategoryPage fragments get the scroll request, and it passes
                // CategorySelectListener.CODE as the position argument.
                Fragment fragment = pagerAdapter.getCurrentFragment();
                if (fragment instanceof CategoryPage) {
                    ((CategoryPage) fragment).setScrollPosition(CategorySelectListener.CODE);
                }
            }
        });
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // 同步更新fragment状态
        if (pagerAdapter != null) {
            // Before setupViews the adapter is null and this is skipped; after that, the current
            // page hears it is active exactly when this fragment is not hidden.
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment instanceof CategoryPage) {
                ((CategoryPage) fragment).updateState(!hidden, pagerAdapter.isCurrentPageLoaded(), pagerAdapter.getCurrentArticles());
            }
        }
    }


    /**********************************************************************************************/
    // 响应子栏目选中事件
    /**********************************************************************************************/

    /**
     * 设置当前展示栏目
     */
    @Override
    public void onCategorySelected(String category) {
        // Calls before initTabs, when viewPager is null, are ignored; MainActivity may also call
        // this as a CategoryListener.
        if (viewPager != null) {
            if (TextUtils.isEmpty(category)) {
                viewPager.setCurrentItem(0);
            } else {
                // Unknown keys fall back to page 0, e.g. with categories ["home", "a", "b"], "b"
                // selects 2 and "x" selects 0.
                int index = categories.indexOf(category);
                viewPager.setCurrentItem(index != -1 ? index : 0);
            }
        }
    }


    public void showMessageBar(MessageBar.MessageType messageType, int icon, String message) {

        // The view and its height are fetched once and reused by later calls and by
        // hideMessageBar.
        if (messageBar == null) {
            messageBar = findView(R.id.message_bar);
            messageBarHeight = getResources().getDimensionPixelSize(R.dimen.home_message_bar_height);
        }
        messageBar.setVisibility(View.VISIBLE);

        TextView text = (TextView) messageBar.findViewById(R.id.message_bar_text);
        ImageView iconView = (ImageView) messageBar.findViewById(R.id.message_bar_icon);

        // Message types other than INFO and ALERT keep whatever colours the bar had before.
        switch (messageType) {
            case INFO :
                // The _night colour variants are chosen whenever
                // AppSettings.isNightModeOn() is true.
                messageBar.setBackgroundColor(getResources().getColor(AppSettings.isNightModeOn() ? R.color.message_bar_info_bg_night : R.color.message_bar_info_bg));
                text.setTextColor(getResources().getColor(AppSettings.isNightModeOn() ? R.color.message_bar_info_text_night : R.color.message_bar_info_text));
                break;
            case ALERT :
                messageBar.setBackgroundColor(getResources().getColor(AppSettings.isNightModeOn() ? R.color.message_bar_alert_bg_night : R.color.message_bar_alert_bg));
                text.setTextColor(getResources().getColor(AppSettings.isNightModeOn() ? R.color.message_bar_alert_text_night : R.color.message_bar_alert_text));
                break;
        }

        text.setText(message);

        // A negative icon id hides the icon, e.g. -1 shows text only; 0 or more is set as an image
        // resource.
        if (icon >= 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Slides in over 200 ms, and a hide is posted 1500 ms later. Each call removes any
        // earlier posted hide before posting its own.
        messageBar.clearAnimation();
        messageBar.animate().translationY(0).setDuration(200).start();

        messageBar.removeCallbacks(hideMessageBarRunnable);
        messageBar.postDelayed(hideMessageBarRunnable, 1500);
    }

    private void hideMessageBar() {
        // Does nothing if the bar was never shown, and otherwise slides it up by its own height
        // over 200 ms.
        if (messageBar != null) {
            messageBar.clearAnimation();
            messageBar.animate().translationY(-messageBarHeight).setDuration(200).start();
        }
    }




    /*****************************************************************************************/
    // 维护子栏目ViewPager适配器
    /*****************************************************************************************/


    /**
     * 初始栏目只有首页“主推”
     */
    private List<String> createDefaultCategories() {
        List<String> result = new ArrayList<>();
        // Position 0 is reserved for "home": createFragment and getItemPosition both rely on it.
        result.add("home");
        return result;
    }


    /**
     * 从网络加载搜索框关键词
     */
    private void loadSearchHints() {
        // Request errors are ignored, so the search box keeps its layout text.
        ApiClient.getInstance().getService(FlowingBoardApi.class).getSearchHints()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<SearchHint>>() {
                    @Override
                    public void onNext(List<SearchHint> searchHints) {
                        showSearchHint(searchHints);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }


                    public void showSearchHint(List<SearchHint> searchHints) {
                        // 显示第一条搜索“热搜词”
                        if (searchHints.size() > 0) {
                            // Only the first hint is used; an empty hint leaves the text alone,
                            // and one longer than 7 characters is cut, e.g. 10 characters become
                            // the first 7 plus "...".
                            String hint = searchHints.get(0).hint;
                            if (hint.length() == 0) {
                                return;
                            }
                            if (hint.length() > 7) {
                                hint = hint.substring(0, 7) + "...";
                            }
                            TextView tv = (TextView) findView(R.id.main_menu_search_text);
                            tv.setText(hint);
                        }
                    }
                });
    }


    private void loadCategories() {
        // Because subscribeOn follows map with no earlier observeOn, the request and the sort both
        // run on the io scheduler.
        ApiClient.getInstance()
                .getService(FlowingBoardApi.class)
                .getCustomCategories()
                .map(new Func1<List<CustomCategory>, List<CustomCategory>>() {
                    @Override
                    public List<CustomCategory> call(List<CustomCategory> customCategories) {
                        // Sorts the server list in place with AdManager.CategoryComparator, and
                        // that order decides the tab order.
                        Collections.sort(customCategories, new AdManager.CategoryComparator());
                        return customCategories;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<CustomCategory>>() {
                    @Override
                    public void onNext(List<CustomCategory> categories) {
                        showCategories(categories);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    public void showCategories(List<CustomCategory> customCategories) {
                        // Categories are registered with ArticleRepository even when the pager is
                        // not ready and no tabs are added.
                        ArticleRepository.registerCategories(customCategories);
                        if (pagerAdapter != null) {
                            int inserted = 0;
                            // Walking backwards and always inserting at index 1 keeps the sorted
                            // order: [A, B, C] gives [home, C], then [home, B, C], then [home, A,
                            // B, C]. Entries without a title or a key are skipped.
                            for (int i = customCategories.size() - 1; i >= 0; i--) {
                                CustomCategory category = customCategories.get(i);
                                if (!TextUtils.isEmpty(category.getTitle()) && !TextUtils.isEmpty(category.getKey())) {
                                    categories.add(1, category.getKey());
                                    categoryTitles.put(category.getKey(), category.getTitle());
                                    inserted++;
                                }
                            }
                            if (inserted > 0) {
                                // The adapter is given the start index and the count of the new
                                // pages, then the tabs are rebound so the strip shows the new
                                // titles.
                                pagerAdapter.invalidateRange(1, inserted);
                                tabLayout.setViewPager(viewPager);
                                // The argument category is applied again because its key can only
                                // be found after insertion; before this it had fallen back to page
                                // 0.
                                onCategorySelected(category);
                            }
                        }
                    }
                });
    }


    /**
     * 选择具体栏目
     */
    public interface CategorySelectListener {
        /**
         * Passed by the logo click to the current page's setScrollPosition.
         */
        int CODE = 28752;
    }



    /*****************************************************************************************/
    // PageViewAdapeter
    /********************************************************************************************/


    public class CategoryPagerAdapter extends DynamicFragmentPagerAdapter {

        /**
         * Null, and currentPosition -1, until the pager first calls setPrimaryItem.
         */
        private Fragment currentFragment;
        private int currentPosition = -1;
        private int previousPosition = -1;

        /**
         * Keyed by pager position: destroyItem stores a page's articles and its not-loaded state
         * here, and they are handed back when that position becomes current again.
         */
        private SparseArray<List<Article>> pageItems = new SparseArray<>();
        private SparseBooleanArray pageLoaded = new SparseBooleanArray();

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 is always a HomeFragment; any other position gets a CategoryPageFragment
            // for the key at that index, with its position passed along.
            return position == 0 ?
                    HomeFragment.newInstance() :
                    CategoryPageFragment.newInstance(categories.get(position), false, position);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // After categories are inserted at index 1, an existing page is found again by its
            // key's new index, and home always stays at 0.
            if (object instanceof HomeFragment) {
                return 0;
            } else if (object instanceof CategoryPageFragment) {
                String category = ((CategoryPageFragment) object).getCategory();
                return categories.indexOf(category);
            } else {
                return super.getItemPosition(object);
            }
        }


        @Override
        public CharSequence getPageTitle(int position) {
            String category = categories.get(position);

            // ArticleRepository's title is used first; when it equals the key itself, the server
            // title stored in categoryTitles replaces it if one exists.
            String name = ArticleRepository.getCategoryTitle(category);
            if (category.equals(name) && categoryTitles.containsKey(category)) {
                name =  categoryTitles.get(categories.get(position));
            }

            return name;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The destroyed page's articles are saved under its position, and the position is
            // marked not loaded, so a page rebuilt there later gets those articles with loaded
            // false.
            if (object instanceof CategoryPage) {
                pageItems.put(position, ((CategoryPage) object).getArticles());
            }
            pageLoaded.put (position, false);
            super.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this repeatedly for the same page, and the state updates run only
            // when the position actually changes.
            if (this.currentPosition != position) {
                // 更新相应position的状态.
                pageLoaded.put(this.currentPosition, false);

                if (currentFragment != null && currentFragment instanceof CategoryPage) {
                    ((CategoryPage) currentFragment).updateState(false, isCurrentPageLoaded(), pageItems.get(this.currentPosition));
                }
                previousPosition = this.currentPosition;
                this.currentPosition = position;
                // The new page's loaded flag defaults to true unless destroyItem or an earlier
                // page change marked its position false.
                currentFragment = (Fragment) object;

                if (currentFragment instanceof CategoryPage) {
                    ((CategoryPage) currentFragment).updateState(true, isCurrentPageLoaded(), pageItems.get(position));
                }

                // analytics
                if (position != 0) {
                    Map<String, String> map = new HashMap<>();
                    map.put("category", getPageTitle(position).toString());
                    Analytics.getInstance().logEvent(VeltadexHandpick.context, "home_enter_category", map);
                }

                if (position == 0) {
                    AdManager.getInstance().reportAdShow("CategoryPager.setPrimaryItem0");
                }
            }
        }


        // 返回当前Fragment, 不要判断Fragment类型.
        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public boolean isCurrentPageLoaded() {
            // Positions never marked default to true, so a page that has never been destroyed or
            // left counts as loaded.
            return pageLoaded.get(currentPosition, true);
        }

        public List<Article> getCurrentArticles() {
            return pageItems.get(currentPosition);
        }

    }



    /**
     * The contract between the adapter and its page fragments: pages receive their active and
     * loaded state with cached articles, and give back their articles when destroyed.
     */
    public interface  CategoryPage {
        void updateState(boolean active, boolean loaded, List<Article> articles);
        List<Article> getArticles();
        void setScrollPosition(int position);
    }





}
