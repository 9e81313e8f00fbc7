/*
 * Shows a pager of articles that can be dragged down to dismiss, with the article source chosen by
 * the launch intent's mode extra. The static factories build those intents. onCreate and
 * onNewIntent both end in loadArticlesFromIntent, which picks an Observable per mode, replaces the
 * article list on each emission and rebuilds the pager through setupPager. setupPager keeps
 * currentIndex in step with the visible page and marks each shown article read. For the home,
 * category and favourites modes it appends more pages once the user nears the end. mode,
 * currentIndex and articles are shared by these steps, and the swipe-back layout and pager must be
 * found before the first load runs.
 */
package com.veltadex.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.DeviceUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.FavoriteServer;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.adapter.ArticlePagerAdapter;
import com.veltadex.android.ui.widget.SwipeBackLayout;
import com.veltadex.sharelibrary.ShareBuilder;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArticleDetailActivity extends BaseActivity {
  /**
   * Mode values select the article source in loadArticlesFromIntent; the ID list, single article,
   * shared article and article ID modes also never trigger load-more in setupPager.
   */
  public static final int MODE_HOME        = 0;
  public static final int MODE_LOCAL       = 1;
  public static final int MODE_ID_LIST     = 2;
  public static final int MODE_ARTICLE    = 3;
  public static final int MODE_ARTICLE_SHARED   = 4;
  public static final int MODE_CATEGORY    = 5;
  public static final int MODE_ARTICLE_ID   = 6;

  /**
   * Extra keys; depending on the mode, EXTRA_DATA holds an Integer list, an int or a serialized
   * Article, so it must be read with the getter that matches the mode.
   */
  public static final String EXTRA_MODE   = "mode";
  public static final String EXTRA_DATA   = "data";
  public static final String EXTRA_INDEX  = "index";
  public static final String EXTRA_CATEGORY = "category";
  
  /**
   * Optional view id set by createIntentForArticleAnchor and passed on through getAnchorViewId.
   */
  public static final String EXTRA_ANCHOR_ID = "anchor_id";
  /**
   * Sentinel meaning no anchor was requested. getAnchorViewId() hands out a real anchor only once and
   * then returns this value.
   */
  public static final int NO_ANCHOR = Integer.MIN_VALUE;

  /**
   * Single-article intent by id; index 0 is set because loadArticlesFromIntent loads nothing when
   * EXTRA_INDEX is missing.
   */
  public static Intent createIntentForId(Context context, int id) {
    Intent intent = new Intent(context, ArticleDetailActivity.class);
    intent.putExtra(ArticleDetailActivity.EXTRA_MODE, ArticleDetailActivity.MODE_ARTICLE_ID);
    intent.putExtra(ArticleDetailActivity.EXTRA_DATA, id);
    intent.putExtra(ArticleDetailActivity.EXTRA_INDEX, 0);
    return intent;
  }

  /**
   * index is the starting page within ids; the loaded pages are sorted back into the order of ids,
   * so index points at the same entry.
   */
  public static Intent createIntentForIds(Context context, ArrayList<Integer> ids, int index) {
    Intent intent = new Intent(context, ArticleDetailActivity.class);
    intent.putExtra(ArticleDetailActivity.EXTRA_INDEX, index);
    intent.putExtra(ArticleDetailActivity.EXTRA_MODE, ArticleDetailActivity.MODE_ID_LIST);
    intent.putExtra(ArticleDetailActivity.EXTRA_DATA, ids);
    return intent;
  }

  public static Intent createIntentForArticle(Context context, Article article) {
    Intent intent = new Intent(context, ArticleDetailActivity.class);
    intent.putExtra(ArticleDetailActivity.EXTRA_MODE, ArticleDetailActivity.MODE_ARTICLE);
    intent.putExtra(ArticleDetailActivity.EXTRA_DATA, article);
    intent.putExtra(ArticleDetailActivity.EXTRA_INDEX, 0);
    return intent;
  }
  
  /**
   * Same as createIntentForArticle plus an anchor id that getAnchorViewId hands out once.
   */
  public static Intent createIntentForArticleAnchor(Context context, Article article, @IdRes int anchorId) {
    Intent intent = new Intent(context, ArticleDetailActivity.class);
    intent.putExtra(ArticleDetailActivity.EXTRA_MODE, ArticleDetailActivity.MODE_ARTICLE);
    intent.putExtra(ArticleDetailActivity.EXTRA_DATA, article);
    intent.putExtra(ArticleDetailActivity.EXTRA_INDEX, 0);
    intent.putExtra(ArticleDetailActivity.EXTRA_ANCHOR_ID, anchorId);
    return intent;
  }

  private ColorDrawable translucentBackground;

  private SwipeBackLayout swipeBackLayout;
  private ViewPager       viewPager;
  private ArticlePagerAdapter pagerAdapter;

  /**
   * Shared load state: mode and currentIndex come from the intent, articles mirrors the pager's
   * list, and loading stops a second load-more from starting while one runs.
   */
  private int mode = MODE_HOME;
  private List<Article> articles = new ArrayList<>();
  private int currentIndex = 0;
  private boolean loadMoreEnabled = true;
  private boolean loading = false;
  private int anchorId = NO_ANCHOR;
  /**
   * Subscription of the initial load, cancelled before each reload and in onDestroy so a list from
   * an earlier load cannot overwrite the current one.
   */
  private Subscription subscription;
  /**
   * Kept so setupPager can remove the previous listener and only one stays attached to the pager.
   */
  private ViewPager.OnPageChangeListener pageChangeListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_article_detail);
    // Orientation is left unspecified only on API level 26; every other level is locked to
    // portrait.
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setupSwipeBack();
    // Paired with the decrement in onDestroy, so the application-wide counter tracks how many
    // instances of this activity exist.
    app.mArticleDetailActivityCount++;
  }

  @Override
  @Instrumented
  protected void onNewIntent(Intent intent) {
    VdsAgent.onNewIntent(this, intent);
    super.onNewIntent(intent);
    // The new intent must be stored before reloading, because loadArticlesFromIntent() reads all its
    // extras from getIntent().
    setIntent(intent);
    loadArticlesFromIntent();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is forwarded to ShareBuilder with its request and result codes unchanged.
    ShareBuilder.onActivityResult(this, requestCode, resultCode, data);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // No enter animation for the screen underneath; this activity leaves with the slide-out-bottom
    // animation.
    overridePendingTransition(0, R.anim.slide_out_bottom);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Runs on every stop, not only on finish: pending favourite changes are flushed and
    // ReplyManager is cleared each time.
    FavoriteServer.getInstance().flushPending();
    ReplyManager.getInstance().clearAll();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (subscription != null) {
      subscription.unsubscribe();
    }
    app.mArticleDetailActivityCount--;
  }

  private void setupSwipeBack() {
    View rootView = findView(R.id.rootView);
    // The background is kept in a field so onSwiping can change its alpha during a drag.
    translucentBackground = new ColorDrawable(ContextCompat.getColor(this, R.color.translucent_activity_background));
    rootView.setBackgroundDrawable(translucentBackground);
    swipeBackLayout = (SwipeBackLayout) findView(R.id.swipeBack);
    swipeBackLayout.setEnableFlingBack(false);
    swipeBackLayout.setEnablePullToBack(true);
    swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
    // The finish threshold is a quarter of the screen height, for example 480 px on a screen 1920
    // px tall.
    swipeBackLayout.setFinishAnchor(DeviceUtil.getScreenHeight(this) / 4);
    swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.SwipeBackListener() {
      @Override
      public void onSwiping(float percentFinish, float percentScroll) {
        // percentScroll is a 0–1 fraction, so the background fades as the drag grows. A
        // value of 0.4 gives alpha (1 − 0.4) × 255 = 153.
        translucentBackground.setAlpha((int) ((1 - percentScroll) * 255));
      }

      @Override
      public void onSwipeBack(SwipeBackLayout swipeBackLayout) {
        // pagerAdapter is null until the first list arrives. currentIndex moves to the next page
        // unless it is already on the last one, and the pager jumps there without animation.
        if (pagerAdapter != null) {
          if (currentIndex < pagerAdapter.getCount() - 1) {
            currentIndex++;
          }
          viewPager.setCurrentItem(currentIndex, false);
        }
      }
    });
    viewPager = (ViewPager) findView(R.id.viewPager);
    // Starts the first load; setupPager later uses viewPager and swipeBackLayout, which are both
    // assigned above.
    loadArticlesFromIntent();
  }

  private void loadArticlesFromIntent() {
    if (getIntent() == null) {
      return;
    }
    mode = getIntent().getIntExtra(EXTRA_MODE, MODE_HOME);
    // A missing EXTRA_INDEX yields -1 and nothing is loaded; each factory above sets it.
    currentIndex = getIntent().getIntExtra(EXTRA_INDEX, -1);
    if (currentIndex == -1) {
      return;
    }
    anchorId = getIntent().getIntExtra(EXTRA_ANCHOR_ID, NO_ANCHOR);
    // Starts empty, so an unknown mode completes without onNext and the pager is never built.
    Observable<List<Article>> observable = Observable.empty();
    if (mode == MODE_ID_LIST) {
      final ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra(EXTRA_DATA);
      // flatMap may emit the articles in any order, so toSortedList below restores the order of
      // ids.
      observable = Observable.from(ids).flatMap(new Func1<Integer, Observable<Article>>() {
        @Override
        public Observable<Article> call(final Integer integer) {
          //on error, return a placeholder "ad" article with the same id instead
          return ArticleRepository.getInstance().loadArticle(integer)
              .first()
              .onErrorReturn(new Func1<Throwable, Article>() {
                @Override
                public Article call(Throwable throwable) {
                  // The placeholder keeps the requested id so the sort can still rank it.
                  Article article = new Article();
                  article.setId(integer);
                  article.setCategory("ad");
                  article.setLink_v2("http://www.article-host.example/wtf");
                  article.setPage_source("http://www.article-host.example/wtf");
                  return article;
                }
              });
        }
      }).toSortedList(new Func2<Article, Article, Integer>() {
        @Override
        public Integer call(Article left, Article right) {
          // Ranks each article by its position in ids: for ids [7, 3, 9], article 9 still sorts
          // last even if it arrives first. Duplicate ids share the rank of their first occurrence.
          return Integer.valueOf(ids.indexOf(left.getId()))
              .compareTo(Integer.valueOf(ids.indexOf(right.getId())));
        }
      });
    }
    if (mode == MODE_ARTICLE) {
      observable = justArticles(Collections.singletonList((Article) getIntent().getSerializableExtra(EXTRA_DATA)));
    }
    if (mode == MODE_HOME) {
      // Each emitted home list passes through filterAds before it reaches the pager.
      observable = ArticleRepository.getInstance()
        .observeSectionArticles(ArticleRepository.SectionType.HOME.name())
        .flatMap(new Func1<List<Article>, Observable<List<Article>>>() {
          @Override
          public Observable<List<Article>> call(List<Article> articles) {
            return filterAds(articles);
          }
        });
    }
    if (mode == MODE_LOCAL) {
      observable = justArticles(FavoriteServer.getInstance().getFavorites());
    }
    if (mode == MODE_ARTICLE_SHARED) {
      observable = justArticles(Collections.singletonList((Article) getIntent().getSerializableExtra(EXTRA_DATA)));
    }
    if (mode == MODE_CATEGORY) {
      final String category = getIntent().getStringExtra(EXTRA_CATEGORY);
      try { // category不合法时改用getCached的结果
        observable = ArticleRepository.getInstance()
          .observeSectionArticles(category)
          .flatMap(new Func1<List<Article>, Observable<List<Article>>>() {
              @Override
              public Observable<List<Article>> call(List<Article> articles) {
                return filterAds(articles);
              }
          });
      } catch (IllegalArgumentException e) {
        List<Article> cached = ArticleRepository.getInstance().getCached(category);
        observable = justArticles(cached);
      }
    }
    if (mode == MODE_ARTICLE_ID) {
      // A missing id is requested as -1; the loaded article is wrapped in a one-item list.
      final int articleId = getIntent().getIntExtra(EXTRA_DATA, -1);
      observable = ArticleRepository.getInstance().loadArticle(articleId)
              .map(new Func1<Article, List<Article>>() {
                @Override
                public List<Article> call(Article article) {
                  return Collections.singletonList(article);
                }
              });
    }
    // setupPager() runs only from a delivered list; an error is told as a network error.
    if (subscription != null) {
      subscription.unsubscribe();
    }
    subscription = observable
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Subscriber<List<Article>>() {
        @Override
        public void onNext(List<Article> articles) {
          onArticlesLoaded(articles);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable throwable) {
          showShortToastRes(R.string.error_network_error);
        }

        // Each emission replaces the whole list in place and rebuilds the pager from scratch.
        private void onArticlesLoaded(List<Article> list) {
          ArticleDetailActivity.this.articles.clear();
          ArticleDetailActivity.this.articles.addAll(list);
          setupPager();
        }
      });
  }

  /**
   * Skips the sentinel -1; any other currentIndex must be a valid index into articles.
   */
  private void markCurrentRead() {
    if (currentIndex == -1) {
      return;
    }
    final Article current = articles.get(currentIndex);
    ArticleRepository.getInstance().markRead(current);
  }

  private void setupPager() {
    if (currentIndex == -1) {
      return;
    }
    // For home and category, the index from the intent may not match the freshly loaded list, so
    // it is re-derived from the position of the EXTRA_DATA article. List.indexOf gives -1 when
    // that article is absent.
    if (mode == MODE_HOME || mode == MODE_CATEGORY) {
      Article article = (Article) getIntent().getSerializableExtra(EXTRA_DATA);
      int target = articles.indexOf(article);
      if (currentIndex != target) {
        DebugLog.warn(this, "index invalid, expect " + currentIndex + ", real " + target);
        DebugLog.warn(this, "will try to update carousels data to fix this");
        currentIndex = target;
      }
    }
    // A new adapter is built for every delivered list and replaces the old one.
    pagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager(), articles);
    viewPager.setAdapter(pagerAdapter);
    // This jump happens before the listener below is attached.
    viewPager.setCurrentItem(currentIndex);
    if (pageChangeListener != null) {
      viewPager.removeOnPageChangeListener(pageChangeListener);
    }
    pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
        // Load-more fires only when scrolling settles, no load is running, and the mode is home,
        // category or favourites.
        if (state == ViewPager.SCROLL_STATE_IDLE && loadMoreEnabled && !loading &&
            mode != MODE_ID_LIST &&
            mode != MODE_ARTICLE &&
            mode != MODE_ARTICLE_SHARED &&
            mode != MODE_ARTICLE_ID) {
          // Distance from the last page: with 20 pages, item 16 gives |16 − 20 + 1| = 3 and starts
          // a load, while item 15 gives 4 and does not.
          if (Math.abs(viewPager.getCurrentItem() - pagerAdapter.getCount() + 1) <= 3) {
            Observable<List<Article>> loader = Observable.just((List<Article>) null);
            // When articles are already shown, the current count is passed to refreshHomeAround or
            // fetchSectionAround; when none are, home or the section is refreshed from the start.
            if (articles.size() > 0) {
              if (mode == MODE_HOME) {
                loader = ArticleRepository.getInstance()
                    .refreshHomeAround(articles.size())
                    .flatMap(new Func1<List<Article>, Observable<List<Article>>>() {
                      @Override
                      public Observable<List<Article>> call(List<Article> articles) {
                        return filterAds(articles);
                      }
                    });
              }
              if (mode == MODE_CATEGORY) {
                loader = ArticleRepository.getInstance()
                    .fetchSectionAround(articles.size(), getIntent().getStringExtra(EXTRA_CATEGORY))
                    .flatMap(new Func1<List<Article>, Observable<List<Article>>>() {
                      @Override
                      public Observable<List<Article>> call(List<Article> articles) {
                        return filterAds(articles);
                      }
                    });
              }
            } else {
              if (mode == MODE_HOME) {
                loader = ArticleRepository.getInstance()
                    .refreshHome()
                  .flatMap(new Func1<List<Article>, Observable<List<Article>>>() {
                        @Override
                        public Observable<List<Article>> call(List<Article> articles) {
                          return filterAds(articles);
                        }
                      });
              }
              if (mode == MODE_CATEGORY) {
                loader = ArticleRepository.getInstance()
                    .refreshSection(getIntent().getStringExtra(EXTRA_CATEGORY))
                  .flatMap(new Func1<List<Article>, Observable<List<Article>>>() {
                        @Override
                        public Observable<List<Article>> call(List<Article> articles) {
                          return filterAds(articles);
                        }
                      });
              }
            }
            // Favourites use fetchFavorites(false) while the list is empty and loadMoreFavorites
            // afterwards.
            if (mode == MODE_LOCAL) {
              loader = articles.size() == 0 ?
                  FavoriteServer.getInstance().fetchFavorites(false) :
                  FavoriteServer.getInstance().loadMoreFavorites();
            }
            loader.observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<List<Article>>() {
                  @Override
                  public void call(List<Article> articles) {
                  }
                })
                .subscribe(new Action1<List<Article>>() {
                  @Override
                  public void call(List<Article> articles) {
                    // New pages are appended through the adapter, then articles is pointed at the
                    // adapter's list so markCurrentRead indexes the same list the pager shows.
                    pagerAdapter.addArticles(articles);
                    ArticleDetailActivity.this.articles = pagerAdapter.getArticles();
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    // loading is reset on error as well as on completion, so a failed load does
                    // not block later ones.
                    loading = false;
                  }
                }, new Action0() {
                  @Override
                  public void call() {
                    loading = false;
                  }
                });
            loading = true;
          }
        }
      }

      @Override
      public void onPageSelected(int position) {
        // currentIndex must change before markCurrentRead, which reads it.
        ArticleDetailActivity.this.currentIndex = position;
        markCurrentRead();
        Analytics.getInstance().logEvent(ArticleDetailActivity.this, "article_slide_article");

        // pull-to-back is disabled on the last page
        if (position == (pagerAdapter.getCount() - 1)) {
          swipeBackLayout.setEnablePullToBack(false);
        } else {
          swipeBackLayout.setEnablePullToBack(true);
        }
      }
    };
    viewPager.addOnPageChangeListener(pageChangeListener);
    markCurrentRead();
    // The placeholder container is hidden once real pages exist.
    findView(R.id.fakeContainer).setVisibility(View.GONE);

    // Applies the last-page rule to the initial page, which onPageSelected never sees because the
    // listener was attached after the first setCurrentItem.
    if (currentIndex == pagerAdapter.getCount() - 1) {
      swipeBackLayout.setEnablePullToBack(false);
    } else {
      swipeBackLayout.setEnablePullToBack(true);
    }
  }

  /**
   * Drops articles whose category is exactly "ad"; a null category is kept. Home and category
   * lists go through this filter, but ID-list placeholders do not.
   */
  private Observable<List<Article>> filterAds(List<Article> articles) {
    return Observable.from(articles)
            .filter(new Func1<Article, Boolean>() {
              @Override
              public Boolean call(Article article) {
                return !"ad".equals(article.getCategory());
              }
            })
            .toList();
  }

  /**
   * Wraps a list that is already available as an Observable with one emission.
   */
  private Observable<List<Article>> justArticles(List<Article> articles) {
    return Observable.just(articles);
  }

  /**
   * Does nothing if called before setupSwipeBack has assigned the layout.
   */
  public void setNestedScrollChild(View view) {
    if (swipeBackLayout != null) {
      swipeBackLayout.setScrollChild(view);
    }
  }
  
  /**
   * Returns the anchor only once: with anchorId 42 the first call gives 42 and later calls give
   * NO_ANCHOR, until loadArticlesFromIntent reads the extra again.
   */
  public int getAnchorViewId() {
    int _anchorId = anchorId;
    if (anchorId != NO_ANCHOR) {
      anchorId = NO_ANCHOR;
    }
    return _anchorId;
  }
}
