/*
 * Mirrors four AppSettings flags in switches, shows the article cache size with a clean button,
 * and opens the feedback and about screens. Views are looked up in onViewCreated rather than
 * setupViews, and setupListeners then wires every control. A switch change stores its flag and
 * logs an analytics event only when turned on. Night mode also re-skins this view tree and the
 * MainActivity. The cache size is computed on the io scheduler, and the clean button stays
 * unclickable until it arrives.
 */
package com.veltadex.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.ui.activity.AboutActivity;
import com.veltadex.android.ui.activity.FeedbackActivity;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.skin.SkinThemeHelper;
import com.veltadex.android.ui.view.helper.ToolbarHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.Subscriber;

public class SettingFragment extends BaseFragment {

    private SwitchCompat nightModeSwitch, offlineSwitch, largeFontSwitch, replyNotificationSwitch;
    private View cleanCacheView;
    private TextView cacheSizeText;
    private ImageView cleaningImage;
    private ToolbarHelper toolbarHelper = new ToolbarHelper();

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void setupViews() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbarHelper.setToolbarTitle(this, R.id.home_toolbar, "设置");
        // Paired with unsubscribe in onDestroy.
        toolbarHelper.subscribe();
        nightModeSwitch = findView(R.id.night_mode_switch);
        offlineSwitch = findView(R.id.offline_switch);
        largeFontSwitch = findView(R.id.large_font_switch);
        replyNotificationSwitch = findView(R.id.reply_notification_switch);
        cleanCacheView = findView(R.id.clean_cache);
        cacheSizeText = findView(R.id.cache_size);
        cleaningImage = findView(R.id.cleaning_img);
        // Must follow the findView calls above, since every listener and initial toggle uses these
        // fields.
        setupListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toolbarHelper.unsubscribe();
    }

    private void setupListeners() {

        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                VdsAgent.onCheckedChanged(this, compoundButton, isOn);
                AppSettings.setNightModeOn(isOn);
                // Runs after the flag is stored, for both on and off.
                refreshSkin();
                if (isOn) {
                    Analytics.getInstance().logEvent(getContext(), "setting_night_mode_on");
                }
            }
        });
        // toggled after the listener is set, so the listener runs too
        if (AppSettings.isNightModeOn()) {
            // toggle flips the current state, so this shows checked only if the switch starts
            // unchecked in the layout. With night mode stored as on, it also re-skins and logs
            // setting_night_mode_on when the screen opens.
            nightModeSwitch.toggle();
        }

        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                VdsAgent.onCheckedChanged(this, compoundButton, isOn);
                AppSettings.setPreDownloadOn(isOn);
                if (isOn) {
                    Analytics.getInstance().logEvent(getContext(), "setting_download_on");
                }
            }
        });
        // toggled after the listener is set, so the listener runs too
        if (AppSettings.isPreDownloadOn()) {
            // Same pattern: with pre-download stored as on, the listener writes the same value
            // back and logs setting_download_on.
            offlineSwitch.toggle();
        }

        largeFontSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                VdsAgent.onCheckedChanged(this, compoundButton, isOn);
                AppSettings.setLargeFontOn(isOn);
                if (isOn) {
                    Analytics.getInstance().logEvent(getContext(), "setting_font_on");
                }
            }
        });
        // toggled after the listener is set, so the listener runs too
        if (AppSettings.isLargeFontOn()) {
            largeFontSwitch.toggle();
        }

        replyNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                VdsAgent.onCheckedChanged(this, compoundButton, isOn);
                AppSettings.setReplyNotificationOn(isOn);
                if (isOn) {
                    Analytics.getInstance().logEvent(getContext(), "setting_reply_notify_on");
                }
            }
        });
        // toggled after the listener is set, so the listener runs too
        if (AppSettings.isReplyNotificationOn()) {
            replyNotificationSwitch.toggle();
        }

        // Shows a placeholder and blocks the clean button until the size is known, so a late size
        // result cannot overwrite the text a clean leaves.
        cacheSizeText.setText(R.string.setting_cache_calculating);
        cleanCacheView.setClickable(false);
        ArticleRepository.getCacheSize(getContext())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long cacheSize) {
                        // formatFileSize turns the byte count into a short readable size for the
                        // current locale.
                        cacheSizeText.setText(Formatter.formatFileSize(getContext(), cacheSize));
                        cleanCacheView.setClickable(true);
                    }
                });

        cleanCacheView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The doOnSubscribe callback swaps the size text for a rotating image. Completion restores
                // the text as "0KB" and stops the animation.
                ArticleRepository.clearArticles(getActivity(), false)
                        .doOnSubscribe(new Action0() {
                            @Override
                            public void call() {
                                cleaningImage.setVisibility(View.VISIBLE);
                                cacheSizeText.setVisibility(View.INVISIBLE);

                                Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.loading_rotate);
                                cleaningImage.startAnimation(loadingAnimation);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {
                                // Shows a fixed "0KB" rather than querying the size again.
                                cacheSizeText.setText("0KB");
                                cacheSizeText.setVisibility(View.VISIBLE);
                                cleaningImage.setVisibility(View.INVISIBLE);
                                cleaningImage.clearAnimation();
                                // The fragment may have detached by the time clearing completes;
                                // getActivity() is then null and no toast is shown.
                                if (getActivity() != null) {
                                    Toast toast = Toast.makeText(getActivity(),getActivity().getString(R.string.setting_cache_clean_complete),Toast.LENGTH_SHORT);
                                    if (!(toast instanceof Toast)) {
                                        toast.show();
                                    } else {
                                        VdsAgent.showToast(toast);
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(Void aVoid) {
                            }
                        });
            }
        });

        findView(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });

        findView(R.id.about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    private void refreshSkin() {
        // Re-skins this fragment's views first, then the host. The cast requires the host to be a
        // MainActivity whenever getActivity() is not null.
        SkinThemeHelper.refreshViewTree(rootView);
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null)
            activity.applySkin();
    }
}
