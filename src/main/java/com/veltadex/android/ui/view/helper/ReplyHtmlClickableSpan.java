/*
 * Clickable text span that toggles a ReplyHtmlView between expanded and collapsed when tapped,
 * drawing its text in a fixed color with no underline.
 */
package com.veltadex.android.ui.view.helper;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.ui.view.ReplyHtmlView;

public class ReplyHtmlClickableSpan extends ClickableSpan {

  private ReplyHtmlView reply;

  public ReplyHtmlClickableSpan(ReplyHtmlView reply) {
    this.reply = reply;
  }

  @Override
  @Instrumented
  public void onClick(View widget) {
    // VdsAgent is told of the click first; with no ReplyHtmlView set, nothing else happens.
    VdsAgent.onClick(this, widget);
    if (reply != null) {
      reply.toggleExpanded();
    }
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setColor(Color.parseColor("#09AE5D"));
    ds.setUnderlineText(false);
  }

}
