/*
 * Binds one reply into an avatar, a nickname, rich content, a floor-and-date line and a like
 * counter. The constructor reads the screen width and a density-scaled image cap once. The content
 * view's callback uses those two values to load inline images with Glide. The same callback opens
 * tapped links in BrowserActivity and tapped images in ImageBrowserActivity.
 */
package com.veltadex.android.ui.card;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.util.ImageUrlUtil;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.activity.ImageBrowserActivity;
import com.veltadex.android.ui.view.ReplyHtmlView;
import com.veltadex.android.ui.view.helper.ReplyImageSpan;
import com.veltadex.android.ui.view.helper.RoundedImageViewTarget;
import com.veltadex.android.ui.view.helper.ScaledBitmapTarget;

import java.util.ArrayList;
import java.util.Locale;

public class ReplyViewHolder extends CardViewHolder<ReplyItem> {

  /**
   * Cap for inline reply images in dp; at a density of 3.0 it becomes 900 px.
   */
  public static final int MAX_IMAGE_WIDTH_DP = 300;

  public ImageView avatarView;
  public TextView nicknameView;
  public ReplyHtmlView contentView;
  public TextView infoView;
  public TextView likeCountView;

  private int screenWidth;
  private int maxImageWidth;

  public ReplyViewHolder(View itemView) {
    super(itemView);
    DisplayMetrics displayMetrics = VeltadexHandpick.context.getResources().getDisplayMetrics();
    screenWidth = displayMetrics.widthPixels;
    maxImageWidth = (int) (displayMetrics.density * MAX_IMAGE_WIDTH_DP);
    avatarView = (ImageView) findView(R.id.reply_avatar);
    nicknameView = (TextView) findView(R.id.reply_nickname);
    contentView = (ReplyHtmlView) findView(R.id.reply_content);
    infoView = (TextView) findView(R.id.reply_info);
    likeCountView = (TextView) findView(R.id.reply_like_count);
    // The callback is set once per holder and serves every reply later bound to it.
    contentView.setCallback(new ReplyHtmlView.Callback() {
      @Override
      public void onUrlClick(String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
      }

      @Override
      public void onLoadRequest(final ReplyImageSpan imageSpan, String path) {
        // The requested URL and ScaledBitmapTarget get the same screen width and cap, so the
        // fetched size and the drawn size follow one bound.
        String url = ImageUrlUtil.applyImageResize(
            path, 2, screenWidth, maxImageWidth
        );
        Glide.with(context)
            .load(url)
            .asBitmap()
            .into(new ScaledBitmapTarget(context, imageSpan, screenWidth, maxImageWidth));
      }

      @Override
      public void onViewClick(View v, String imageUrl) {
        Intent intent = new Intent(context, ImageBrowserActivity.class);
        // The image browser gets a one-item list with index 0, so it opens on the tapped image.
        ArrayList<String> list = new ArrayList<>();
        list.add(imageUrl);
        intent.putStringArrayListExtra("key_image_urls", list);
        intent.putExtra("key_index", 0);
        context.startActivity(intent);
      }
    });
  }

  @Override
  public void bind(ReplyItem model, int position) {
    Glide.with(context)
        .load(model.getAuthor().getAvatar().getNormal())
        .asBitmap()
        .into(new RoundedImageViewTarget(avatarView, R.dimen.reply_item_avatar));
    nicknameView.setText(model.getAuthor().getNickname());
    contentView.bind(model);
    // Replies of type ask, in any letter case, hide the like counter, though it is still filled
    // below.
    if ("ask".equalsIgnoreCase(model.getType())) {
      likeCountView.setVisibility(View.GONE);
    } else {
      likeCountView.setVisibility(View.VISIBLE);
    }
    Drawable drawable = null;
    // Liked replies use the accent colour in both day and night mode.
    if (model.isHasLiked()) {
      drawable = context.getResources().getDrawable(R.drawable.ic_article_liked);
      likeCountView.setTextColor(context.getResources().getColor(R.color.colorAccent_static));
    } else {
      // When not liked, the icon and colour follow AppSettings.isNightModeOn(): on picks
      // the night resources, off the normal ones.
      if (AppSettings.isNightModeOn()) {
        drawable = context.getResources().getDrawable(R.drawable.ic_article_like_night);
        likeCountView.setTextColor(context.getResources().getColor(R.color.text_hint_night));
      } else {
        drawable = context.getResources().getDrawable(R.drawable.ic_article_like);
        likeCountView.setTextColor(context.getResources().getColor(R.color.text_hint));
      }
    }
    likeCountView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    int likingsCount = model.getLikingsCount();
    // The shown count is capped at 999, so 1500 displays 999; zero or less displays empty text.
    if (likingsCount > 0) {
      int count = Math.min(likingsCount, 999);
      likeCountView.setText(String.valueOf(count));
    } else {
      likeCountView.setText("");
    }
    // The floor number is the adapter position plus one, so the first row shows 1, followed by the
    // display date.
    String info = String.format(
        Locale.getDefault(), "%d楼 %s",
        ReplyViewHolder.this.getAdapterPosition() + 1,
        model.getDateCreatedDisplay()
    );
    infoView.setText(info);
  }

  /**
   * Both text getters delegate to the content view, which holds the reply bound last.
   */
  public String getCopyText() {
    return contentView.getCopyText();
  }

  public String getQuoteText() {
    return contentView.getQuoteText();
  }
}
