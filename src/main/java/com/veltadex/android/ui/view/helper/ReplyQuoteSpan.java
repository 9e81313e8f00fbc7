/*
 * Styles quoted reply text with a gray tone chosen from night mode, and draws a colored vertical
 * bar in the leading margin of each quoted line. Only color changes, so text size and metrics stay
 * as they are. The strip width comes from a dimension resource, and the gap is five dp converted
 * to pixels; together they set the indent of every line the span covers.
 */
package com.veltadex.android.ui.view.helper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DensityUtil;

public class ReplyQuoteSpan extends MetricAffectingSpan implements LeadingMarginSpan {

  private static final int DEFAULT_STRIP_WIDTH = 3;

  private static final int DEFAULT_STRIP_GAP = 5;

  private static final int LIGHT_QUOTE_COLOR = 0xFF9C9C9C;

  private static final int DARK_QUOTE_COLOR = 0xFF7A7A7A;

  private static final int QUOTE_BAR_COLOR = 0x4D09AE5D;

  private final int stripWidth;

  private final int gapWidth;

  private final int textColor;

  private final int barColor;

  private int quoteLevel;

  private int quoteMargin;

  private int lineSpace;

  private TextView textView;

  public ReplyQuoteSpan(@NonNull TextView textView, int quoteLevel, int quoteMargin) {
    // Night mode is read once here, so an existing span keeps its color after the mode changes.
    this.textColor = AppSettings.isNightModeOn() ? DARK_QUOTE_COLOR : LIGHT_QUOTE_COLOR;

    this.textView = textView;
    this.quoteLevel = quoteLevel;
    this.quoteMargin = quoteMargin;

    this.stripWidth = textView.getResources().getDimensionPixelSize(R.dimen.reply_quote_strip_width);
    this.gapWidth = DensityUtil.dpToPx(textView.getContext(), DEFAULT_STRIP_GAP);

    this.barColor = QUOTE_BAR_COLOR;

    this.lineSpace = textView.getResources().getDimensionPixelSize(R.dimen.reply_quote_text_line_space_extra_fix);
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    tp.setColor(textColor);
  }

  /**
   * Left empty so that the span leaves text measurement unchanged.
   */
  @Override
  public void updateMeasureState(TextPaint tp) {
  }

  @Override
  public int getLeadingMargin(boolean first) {
    // First and later lines get the same indent; for example, a 6 px strip and a 5 dp gap at
    // density 2 give 6 + 10 = 16 px.
    return stripWidth + gapWidth;
  }

  @Override
  public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                int top, int baseline, int bottom,
                                CharSequence text, int start, int end,
                                boolean first, Layout layout) {
    // The paint is shared with text drawing, so its style and color are saved here and restored
    // after the bar is drawn.
    Style style = p.getStyle();
    int color = p.getColor();

    p.setStyle(Style.FILL);
    p.setColor(barColor);

    // dir is +1 for left-to-right and -1 for right-to-left layouts, so the bar grows from x toward
    // the text in either direction.
    c.drawRect(x, top, x + dir * stripWidth, bottom, p);

    p.setStyle(style);
    p.setColor(color);
  }

}
