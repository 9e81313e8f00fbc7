/*
 * Plays the splash video for the splash screen, muted and without looping. The image comes from
 * the host's SplashImageProvider, captured in onAttach, and SplashServer supplies the video file
 * for it. Resume, pause and destroy are forwarded to the video view. A playback error clears
 * unmatched files from SplashServer and asks the host to skip the splash, but only once. Tapping
 * the video opens the linked article in the same way as the image splash, and the skip button
 * hands off to SplashActivity.skipSplash.
 */
package com.veltadex.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.SplashImage;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.SplashServer;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.activity.SplashActivity;
import com.veltadex.android.ui.view.SplashVideoView;
import com.veltadex.android.ui.view.VideoView;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;

import java.util.HashMap;

public class SplashVideoFragment extends BaseFragment {

    public static SplashVideoFragment newInstance() {
        return new SplashVideoFragment();
    }

    public SplashVideoFragment() {
        // Empty
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_splash_video;
    }

    /**
     * Ensures a playback error hands off to skipSplash at most once.
     */
    private boolean skipped;

    /**
     * Assigned in setupVideo, so the lifecycle methods below check for null in case they run
     * before the views are set up.
     */
    private SplashVideoView videoView;
    private TextView skipButton;
    private TextView hintView;

    private SplashImage splashImage;

    private SplashServer.SplashImageProvider imageProvider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SplashServer.SplashImageProvider) {
            imageProvider = (SplashServer.SplashImageProvider) activity;
        }
    }

    @Override
    protected void setupViews() {
        // setupVideo must run first because it assigns splashImage, which bindVideoClick reads.
        setupVideo();

        bindVideoClick();
        setupSkipButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            // Resumes playback that onPause suspended.
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // Pauses for the time the fragment is not in the foreground, and onResume picks it up
            // again.
            videoView.pauseTemporarily();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            // Releases the player when the fragment is destroyed, so the video view is not used
            // after this.
            videoView.release();
        }
    }

    private void setupVideo() {
        videoView = findView(R.id.splash_video);

        splashImage = (imageProvider == null ? null : imageProvider.getSplashImage());

        Uri videoUri = Uri.fromFile(SplashServer.getInstance().getVideoFile(splashImage));
        videoView.openUri(videoUri);
        videoView.addListener(new VideoView.VideoListenerAdapter() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer, int videoWidth, int videoHeight, int duration) {
                // A zero volume on both channels mutes the video, and with looping off it plays
                // once.
                mediaPlayer.setVolume(0, 0);
                mediaPlayer.setLooping(false);
            }

            @Override
            public void onError(int what, int extra) {
                // Unmatched files are cleared on every error, while the skip below happens at most
                // once.
                SplashServer.getInstance().deleteUnmatchedFiles();
                // The skipped flag is set before skipSplash, so a repeated error is ignored.
                if (!skipped && getActivity() != null && getActivity() instanceof SplashActivity) {
                    skipped = true;
                    ((SplashActivity) getActivity()).skipSplash();
                }
            }
        });
    }

    private void bindVideoClick() {
        // Looks the view up again instead of using the field, which holds the same view.
        SplashVideoView videoView = findView(R.id.splash_video);

        final SplashImage image = splashImage;
        // The tap is bound only when an image exists and has a nonzero handpick id.
        if (image != null && image.getHandpick_id() != 0) {
            videoView.setOnClickListener(new View.OnClickListener() {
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

                        // This does the same as the image splash: it returns early when detached
                        // or given a null article, and sends "ad" articles to the browser and all
                        // others to the detail screen.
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

                            // setFlags overwrites all flags on the intent, and TaskStackBuilder
                            // adds the declared parent stack before the host is finished.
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

    private void setupSkipButton() {
        DebugLog.info("SplashTest", "init video skip button");
        skipButton = findView(R.id.skip_splash);
        // Unlike the image splash, visibility is not changed here, so the layout decides whether
        // the button shows.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                DebugLog.info("SplashTest", "click video skip button");
                // Only a SplashActivity host can skip; with any other host the tap is ignored.
                if (getActivity() != null && getActivity() instanceof SplashActivity) {
                    DebugLog.info("SplashTest", "click video skip button");
                    ((SplashActivity) getActivity()).skipSplash();
                }
            }
        });
    }
}
