/*
 * Shows a share sheet and sends one piece of content to a chosen platform. The content comes
 * either from loadArticle, which copies Article fields into a new ShareData and turns on article
 * mode, or from setShareContent, which keeps the caller's object and turns article mode off. The
 * platform buttons go through shareToPlatform: it rewrites the text for the platform and mode,
 * writes the result back into shareContent, sends it with ShareBuilder, logs an analytics event
 * and dismisses. The other button sends a plain-text ACTION_SEND intent instead. The setters must
 * be called before a button is clicked.
 */
package com.veltadex.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DensityUtil;
import com.veltadex.android.core.util.DeviceUtil;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.Analytics;
import com.veltadex.sharelibrary.ShareBuilder;
import com.veltadex.sharelibrary.ShareData;
import com.umeng.socialize.Config;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;

public class ShareDialogFragment extends DialogFragment {

    public static final String TAG = "ShareDialogFragment";

    /**
     * When set, a Weibo share in non-article mode keeps its original text, and every non-Weibo
     * share has its title, text and link cleared, leaving only the media.
     */
    private boolean isTextOnly = false;

    /**
     * Article mode formats the text from share_template with the title and the link instead of
     * using the stored content.
     */
    private boolean isArticleMode = false;
    private ShareData shareContent;
    private String fromSource;
    private String style;

    /**
     * The Article fields go into a fresh ShareData. The style is also taken from the article, so a
     * later setStyle call overrides it.
     */
    public void loadArticle(Article article) {
        isArticleMode = true;
        style = article.getStyle();
        shareContent = new ShareData();
        shareContent.title = article.getTitle();
        shareContent.content = article.getSummary();
        shareContent.link = article.getLink();
        shareContent.imageUrl = article.getHeadline_img();
    }

    /**
     * The caller's object is kept by reference, so the rewrites in shareToPlatform change the
     * caller's own ShareData.
     */
    public void setShareContent(ShareData shareContent) {
        isArticleMode = false;
        this.shareContent = shareContent;
    }

    public void setTextOnly(boolean isTextOnly) {
        this.isTextOnly = isTextOnly;
    }

    /**
     * Calling this after setShareContent turns on template formatting for caller-supplied data.
     */
    public void setArticleMode(boolean isArticleMode) {
        this.isArticleMode = isArticleMode;
    }

    public void setFromSource(String fromSource) {
        this.fromSource = fromSource;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle bundle) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = layoutInflater.inflate(R.layout.fragment_share_dialog, viewGroup);
        bindShareButtons(view);
        return view;
    }

    private void bindShareButtons(View view) {
        view.findViewById(R.id.moments).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // If the check fails, the app name is formatted into share_error_app_not_installed
                // and shown as a toast; nothing is shared and the dialog stays open.
                if (!DeviceUtil.isWechatInstalled(getContext())) {
                    Toast toast = Toast.makeText(getContext(), String.format(getString(R.string.share_error_app_not_installed), getString(R.string.share_wechat)), Toast.LENGTH_SHORT);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                } else {
                    shareToPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
                }
            }
        });
        view.findViewById(R.id.wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (!DeviceUtil.isWechatInstalled(getContext())) {
                    Toast toast = Toast.makeText(getContext(), String.format(getString(R.string.share_error_app_not_installed), getString(R.string.share_wechat)), Toast.LENGTH_SHORT);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                } else {
                    shareToPlatform(SHARE_MEDIA.WEIXIN);
                }
            }
        });
        // Weibo and QQ are shared without an install check.
        view.findViewById(R.id.weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                shareToPlatform(SHARE_MEDIA.SINA);
            }
        });
        view.findViewById(R.id.qq).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                shareToPlatform(SHARE_MEDIA.QQ);
            }
        });
        view.findViewById(R.id.youdao).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (!DeviceUtil.isYoudaoInstalled(getContext())) {
                    Toast toast = Toast.makeText(getContext(), String.format(getString(R.string.share_error_app_not_installed), getString(R.string.share_youdao)), Toast.LENGTH_SHORT);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                } else {
                    shareToPlatform(SHARE_MEDIA.YNOTE);
                }
            }
        });
        view.findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                shareViaSystem();
            }
        });

        // Config.dialog is a static field, so each call replaces the progress dialog held there
        // with a new one tied to this fragment's context.
        Config.dialog = new ShareProgressDialog(getContext());
    }

    /**
     * Sends "title + link" through share_template in article mode, otherwise the raw content, and
     * dismisses only after startActivity returns. Null data just logs and leaves the dialog open.
     */
    private void shareViaSystem() {
        if (shareContent == null) {
            DebugLog.error(this, "share aborted: null share data!");
        } else {
            Intent sendIntent = new Intent()
                    .setAction(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_TEXT,
                            isArticleMode ?
                                    String.format(getString(R.string.share_template), shareContent.title, shareContent.link) :
                                    shareContent.content)
                    .setType("text/plain");
            startActivity(sendIntent);
            dismiss();
        }
    }

    private void shareToPlatform(SHARE_MEDIA platform) {
        if (shareContent == null) {
            DebugLog.error(this, "share aborted: null share data!");
            return;
        } else {
            String content = shareContent.content;

            // Worked cases: in article mode, WEIXIN gives "title\nlink", and SINA gives the
            // template followed by a space and the Weibo suffix. In non-article mode SINA gives
            // "title link" unless text-only. QQ and YNOTE keep the stored content in both modes.
            if (isArticleMode) {
                if (platform == SHARE_MEDIA.SINA)
                    content = String.format(getString(R.string.share_template), shareContent.title, shareContent.link) + " " + getString(R.string.share_template_weibo_suffix);
                else if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    content = shareContent.title + "\n" + shareContent.link;
                }
            } else {
                if (platform == SHARE_MEDIA.SINA) {
                    if (!isTextOnly) {
                        content = shareContent.title + " " + shareContent.link;
                    }
                }
            }

            // An empty or null result falls back to the title; for example, a non-article QQ share
            // with no content sends the title as its text.
            if (TextUtils.isEmpty(content)) {
                content = shareContent.title;
            }

            // The rewritten text replaces the stored content, so a second click builds on it. For
            // example, sharing to Weibo in non-article mode and then to QQ sends "title link" to
            // QQ.
            shareContent.content = content;

            shareContent.platform = platform;

            // The link is dropped for Weibo because it already sits in the text in article mode
            // and in non-text-only mode. The null also persists for any later share from this
            // dialog.
            if (platform == SHARE_MEDIA.SINA) {
                shareContent.link = null;
            }

            if (isTextOnly && shareContent.platform != SHARE_MEDIA.SINA) {
                shareContent.link = null;
                shareContent.content = null;
                shareContent.title = null;
            }

            ShareBuilder builder = ShareBuilder.create(getActivity())
                    .setPlatform(shareContent.platform)
                    .withTitle(shareContent.title)
                    .withText(shareContent.content)
                    .withTargetUrl(shareContent.link);
            // Explicit media wins; otherwise an image is built from imageUrl.
            if (shareContent.media != null) {
                builder = builder.withMedia(shareContent.media);
            } else {
                builder = builder.withMedia(new UMImage(getContext(), shareContent.imageUrl));
            }
            builder.share();

            // Each of the five platforms that reach here maps to a label; the event is logged only
            // when a label was found.
            String desc = null;
            if (platform == SHARE_MEDIA.WEIXIN) desc = "微信好友";
            if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) desc = "朋友圈";
            if (platform == SHARE_MEDIA.SINA) desc = "微博";
            if (platform == SHARE_MEDIA.QQ) desc = "QQ";
            if (platform == SHARE_MEDIA.YNOTE) desc = "有道";

            // 后台统计分享平台
            HashMap<String, String> params = new HashMap<>();
            // Null source or style values are left out of the params rather than sent as empty.
            if (fromSource != null) {
                params.put("from", fromSource);
            }
            if (style != null) {
                params.put("style", style);
            }
            if (desc != null) {
                params.put("to", desc);
                Analytics.getInstance().logEvent(getContext(), "article_share", params);
            }

            dismiss();
        }
    }

    /**
     * Builds the same spinner box as LoadingDialog: no title, a day or night background, and a 50
     * dp bar centred in a 150 dp square that the window wraps. As an inner class it keeps a
     * reference to the fragment that created it.
     */
    private class ShareProgressDialog extends Dialog {

        public ShareProgressDialog(Context context) {
            super(context);
        }

        protected ShareProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public ShareProgressDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // The title must be removed before setContentView, for the same reason as in
            // LoadingDialog.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (AppSettings.isNightModeOn()) {
                getWindow().setBackgroundDrawableResource(R.drawable.bg_base_dialog_night);
            } else {
                getWindow().setBackgroundDrawableResource(R.drawable.bg_base_dialog);
            }
            int milLoading = DensityUtil.dpToPx(getContext(), 50);
            int milContainer = DensityUtil.dpToPx(getContext(), 150);

            ProgressBar loadingBar = new ProgressBar(getContext());
            loadingBar.setIndeterminate(false);
            FrameLayout container = new FrameLayout(getContext());
            container.addView(loadingBar,
                    new FrameLayout.LayoutParams(milLoading, milLoading, Gravity.CENTER));
            setContentView(container, new ViewGroup.LayoutParams(milContainer, milContainer));
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

        }
    }
}
