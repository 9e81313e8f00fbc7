/*
 * Shows the splash image for the splash screen and lets the user tap through to an article or
 * skip. The host activity, when it implements SplashServer.SplashImageProvider, is captured in
 * onAttach and asked for the image in setupViews. If SplashServer reports that image as cached and
 * pure mode is off, the cached file is decoded to screen size and the tap-through and skip button
 * are wired. Otherwise the bundled default image is shown with neither. A tap loads the article by
 * its handpick id, opens a browser for "ad" articles or the detail screen for others, finishes the
 * host and logs an analytics event.
 */
package com.veltadex.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.DeviceUtil;
import com.veltadex.android.core.util.ImageUtils;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.SplashImage;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.SplashServer;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.activity.SplashActivity;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;

import java.io.File;
import java.util.HashMap;

/**
 * 闪屏界面
 */
public class SplashFragment extends BaseFragment {

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    public SplashFragment() {
        // Empty
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_splash;
    }

    /**
     * Read from the provider in setupViews, and null when no provider is attached or the provider
     * returns null; the click binders copy it into a final local before use.
     */
    private SplashImage splashImage;

    /**
     * Stays null unless the host activity implements the provider interface, in which case
     * setupViews gets a null splashImage.
     */
    private SplashServer.SplashImageProvider imageProvider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The instanceof check lets a host that does not implement the interface attach without a
        // ClassCastException.
        if (activity instanceof SplashServer.SplashImageProvider) {
            imageProvider = (SplashServer.SplashImageProvider) activity;
        }
    }

    @Override
    protected void setupViews() {
        adjustSloganHeight();

        splashImage = (imageProvider == null ? null : imageProvider.getSplashImage());
        ImageView splashImageView = findView(R.id.splash);
        File splashFile = SplashServer.getInstance().getImageFile(splashImage);
        // Pure mode forces the default image even when a cached splash file exists.
        if (SplashServer.getInstance().hasImageCached(splashImage) && !AppSettings.isPureMode()) {
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // The file is decoded only in this branch, with the display size as the target bounds;
            // on a 1080x1920 display the call receives 1080 and 1920.
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(splashFile, displayMetrics.widthPixels, displayMetrics.heightPixels);
            splashImageView.setImageBitmap(bitmap);

            // The tap-through and skip button are bound only for a custom image, so the default
            // image is neither clickable nor skippable from here.
            bindSplashClick();
            setupSkipButton();
        } else {
            splashImageView.setImageResource(R.drawable.default_splash_image);
        }

    }

    /**
     * Binds the tap only when an image exists and its handpick id is nonzero. The final copy keeps
     * the listener tied to the image present at bind time.
     */
    private void bindSplashClick() {
        ImageView splashImageView = findView(R.id.splash);
        final SplashImage image = splashImage;
        if (image != null && image.getHandpick_id() != 0) {
            splashImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // first() takes the first emitted article and ends the stream; a source that
                    // completes empty makes first() signal an error, which onError only logs.
                    ArticleRepository.getInstance().loadArticle(image.getHandpick_id())
                            .first().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Article>() {
                        @Override
                        public void onNext(Article article) {
                            openArticle(article);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            DebugLog.info("SplashFragment", "load splash article failed: " + e);
                        }

                        // The article arrives asynchronously, so a fragment that has since
                        // detached (null activity) or a null article ends here without navigating.
                        public void openArticle(Article article) {
                            if (getActivity() == null || article == null) {
                                return;
                            }

                            // The host is flagged before it is finished further down.
                            if (getActivity() instanceof SplashActivity) {
                                ((SplashActivity) getActivity()).setShouldJumpToDetail(true);
                            }

                            Intent intent = new Intent();
                            // The match ignores case, so "AD" also opens the browser, while a null
                            // category goes to the detail screen. The browser intent carries the
                            // page source as its url, turns off swipe-back and attaches the
                            // article.
                            if ("ad".equalsIgnoreCase(article.getCategory())) {
                                intent.setClass(getActivity(), BrowserActivity.class);
                                intent.putExtra("url", article.getPage_source());
                                intent.putExtra("allow_swipe_back", false);
                                intent.putExtra("relative_article", article);
                            } else {
                                intent = ArticleDetailActivity.createIntentForArticle(getActivity(), article);
                            }

                            // setFlags replaces every flag already on the intent, including any
                            // set by createIntentForArticle.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The target's declared parent activities are placed under it, so
                            // going back lands on them rather than leaving the app, and then the
                            // splash host is finished.
                            TaskStackBuilder.create(getContext())
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities();
                            getActivity().finish();

                            // The event records the article id as a string together with its
                            // category.
                            HashMap<String, String> bundle = new HashMap<>();
                            bundle.put("article_id", String.valueOf(article.getId()));
                            bundle.put("category", article.getCategory());
                            Analytics.getInstance().logEvent(getContext(), "splash_enter_article", bundle);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the hint only when the image has a nonzero handpick id and non-empty display text.
     * Otherwise the hint's visibility is left as the layout sets it, and a failed load is dropped
     * without logging. The navigation matches bindSplashClick.
     */
    private void bindHintClick() {
        TextView hintView = findView(R.id.splash_hint);
        final SplashImage image = splashImage;
        if (image != null && image.getHandpick_id() != 0 && !TextUtils.isEmpty(image.getDisplay())) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(image.getDisplay());
            hintView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    ArticleRepository.getInstance().loadArticle(image.getHandpick_id())
                            .first().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Article>() {
                        @Override
                        public void onNext(Article article) {
                            openArticle(article);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        public void openArticle(Article article) {
                            if (getActivity() == null || article == null) {
                                return;
                            }

                            if (getActivity() instanceof SplashActivity) {
                                ((SplashActivity) getActivity()).setShouldJumpToDetail(true);
                            }

                            Intent intent = new Intent();
                            if ("ad".equalsIgnoreCase(article.getCategory())) {
                                intent.setClass(getActivity(), BrowserActivity.class);
                                intent.putExtra("url", article.getPage_source());
                                intent.putExtra("allow_swipe_back", false);
                                intent.putExtra("relative_article", article);
                            } else {
                                intent = ArticleDetailActivity.createIntentForArticle(getActivity(), article);
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            TaskStackBuilder.create(getContext())
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities();
                            getActivity().finish();

                            HashMap<String, String> bundle = new HashMap<>();
                            bundle.put("article_id", String.valueOf(article.getId()));
                            bundle.put("category", article.getCategory());
                            Analytics.getInstance().logEvent(getContext(), "splash_enter_article", bundle);
                        }
                    });
                }
            });
        }
    }

    /**
     * Sets the slogan shade to half the screen height; with a 1920-pixel screen, integer division
     * gives 960. Nothing changes when the view has no layout params.
     */
    private void adjustSloganHeight() {
        View sloganShade = findView(R.id.splash_slogan_shade);
        int screenHeight = DeviceUtil.getScreenHeight(getActivity());
        ViewGroup.LayoutParams layoutParams = sloganShade.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = screenHeight / 2;
        }
    }

    private void setupSkipButton() {
        DebugLog.info("SplashTest", "init skip button");
        TextView skipButton = findView(R.id.skip_splash);
        // The button becomes visible only here, so it appears only with a cached custom image.
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                DebugLog.info("SplashTest", "skip button onClick1");
                // Only a SplashActivity host can skip; with any other host, or once detached, the
                // tap does nothing.
                if (getActivity() != null && getActivity() instanceof SplashActivity) {
                    DebugLog.info("SplashTest", "skip button onClick2");
                    ((SplashActivity) getActivity()).skipSplash();
                }
            }
        });
    }
}
