/*
 * URL span that sends clicks to an optional listener instead of URLSpan's default handling, and
 * draws its text without underline in a default or caller-chosen color.
 */
package com.veltadex.android.ui.view.helper;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ReplyURLSpan extends URLSpan {

  private static final int DEFAULT_COLOR = Color.parseColor("#FF09AE5D");

  private UrlClickListener listener;

  private int color;

  /**
   * With no listener, a click only reaches VdsAgent and does nothing else.
   */
  public ReplyURLSpan(String url) {
    super(url);
    color = DEFAULT_COLOR;
  }

  public ReplyURLSpan(String url, UrlClickListener l) {
    super(url);
    color = DEFAULT_COLOR;
    listener = l;
  }

  /**
   * color must be a resolved ARGB value, not a resource id.
   */
  public ReplyURLSpan(String url, @ColorInt int color, UrlClickListener l) {
    super(url);
    this.color = color;
    listener = l;
  }

  @Override
  @Instrumented
  public void onClick(View widget) {
    VdsAgent.onClick(this, widget);
    // super.onClick is not called, so the URL is never opened here; the listener decides what
    // happens.
    if (listener != null) {
      listener.onUrlClick(getURL());
    }
  }

  @Override
  public void updateDrawState(@NonNull TextPaint ds) {
    ds.setColor(color);
    ds.setUnderlineText(false);
  }

  public interface UrlClickListener {
    void onUrlClick(String url);
  }

}
