/*
 * A process-wide singleton turns an incoming article payload into a launch Intent for the article
 * detail screen and queues it. It then posts a RefreshMessage on RxBus so that whoever reacts can
 * take the Intent with pollIntent. Fragments and intents wait in two separate thread-safe FIFO
 * queues. The poll methods return null when a queue is empty, so a consumer drains a queue by
 * polling until it gets null.
 */
package com.veltadex.android.server;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.RefreshMessage;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.fragment.BaseFragment;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DeepLinkRouter {
    /**
     * Unbounded LinkedBlockingQueue, so offer never rejects an element and poll never blocks; both
     * queues may be touched from any thread.
     */
    LinkedBlockingQueue<BaseFragment> pendingFragments = new LinkedBlockingQueue<>();
    LinkedBlockingQueue<Intent> pendingIntents = new LinkedBlockingQueue<>();

    /**
     * The holder class is initialised on first use, so the single instance is created lazily and
     * the JVM's class initialisation makes that thread-safe.
     */
    public static DeepLinkRouter getInstance() {
        return RouterHolder.INSTANCE;
    }

    private DeepLinkRouter() {
    }

    public void onPayload(Map payload) {
    }

    /**
     * handle the payload that navigates to article detail
     *
     * @param context context used to create the intent
     * @param payload the payload with article id & type
     */
    public void handleArticleLink(Context context, Map payload) {
        if (null == payload) return;
        // Both keys must be present, otherwise the payload is ignored without any Intent or
        // refresh event.
        if (!payload.containsKey(LinkKeys.KEY_ARTICLE_ID) || !payload.containsKey(LinkKeys.KEY_ARTICLE_TYPE)) return;

        int articleId;
        String aid = payload.get(LinkKeys.KEY_ARTICLE_ID).toString();
        String type = payload.get(LinkKeys.KEY_ARTICLE_TYPE).toString();
        // The type must be non-empty to pass this check, but only the id goes into the Intent.
        if (TextUtils.isEmpty(aid) || TextUtils.isEmpty(type)) return;

        try {
            // Parsing happens inside the try, so a non-numeric id such as "12a" is caught here and
            // nothing is queued or posted.
            articleId = Integer.parseInt(aid);

            Intent intent = new Intent();
            intent.setClass(context, ArticleDetailActivity.class);
            // CLEAR_TOP reuses an existing detail activity in the task instead of stacking
            // another, and NEW_TASK allows starting from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mode", ArticleDetailActivity.MODE_ARTICLE_ID);
            intent.putExtra("data", articleId);
            intent.putExtra("index", 0);

            // The Intent is queued before the refresh is posted, so a listener that polls in
            // response to the message already finds it.
            pendingIntents.offer(intent);
            RxBus.DEFAULT.post(new RefreshMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BaseFragment pollFragment() {
        return pendingFragments.poll();
    }

    public Intent pollIntent() {
        return pendingIntents.poll();
    }

    public interface LinkKeys {
        String KEY_ARTICLE_ID = "articleId";
        String KEY_ARTICLE_TYPE = "articleType";
    }

    private static class RouterHolder {
        public static final DeepLinkRouter INSTANCE = new DeepLinkRouter();
    }

}
