/*
 * Renders a reply's HTML as styled, clickable text and shortens long replies behind a
 * tap-to-toggle label. bind clears the old state, restores the reply's saved expanded flag from
 * ReplyManager, and parses the HTML into two builders. One builder is displayed, with quote, link
 * and image spans swapped for the app's own span types. The other drops quotes and images and
 * backs the copy and quote text. While collapsed, onMeasure decides whether the text runs past the
 * line limit, and the first onDraw swaps in the truncated or full text through updateText.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.skin.SkinTextView;
import com.veltadex.android.ui.view.helper.ReplyHtmlClickableSpan;
import com.veltadex.android.ui.view.helper.ReplyImageSpan;
import com.veltadex.android.ui.view.helper.ReplyLinkMovementMethod;
import com.veltadex.android.ui.view.helper.ReplyQuoteSpan;
import com.veltadex.android.ui.view.helper.ReplyURLSpan;

import org.xml.sax.XMLReader;

public class ReplyHtmlView extends SkinTextView {

    /**
     * No-op listener for link clicks, image load requests and image clicks; callers can extend it
     * and override only the events they need.
     */
    public static class Callback implements
            ReplyURLSpan.UrlClickListener,
            ReplyImageSpan.ImageSpanListener {

        @Override
        public void onUrlClick(String url) {
            // Do nothing
        }

        @Override
        public void onLoadRequest(ReplyImageSpan span, String data) {
            // Do nothing
        }

        @Override
        public void onViewClick(View view, String source) {
            // Do nothing
        }
    }

    /**
     * Number of lines kept after the line holding quoteEnd before the text counts as truncated;
     * with no mention quote, counting starts from the top.
     */
    private static final int MAX_LINES = 10;

    /**
     * Text that the last quote block in the array must start with for processQuotes to delete it
     * from the displayed text.
     */
    private static final String FROM_PREFIX = "来自";

    private int replyId;
    private String plainText = "";

    /**
     * Offset in the displayed text where a mention quote ends, or -1 when there is none; each
     * mention found overwrites it.
     */
    private int quoteEnd = -1;

    /**
     * True from reset until the first draw; while it is true, onMeasure checks for truncation and
     * layout and drawing are skipped.
     */
    private boolean collapsed = true;
    /**
     * truncateLine is one past the last kept line; truncateOffset is the character offset at the
     * end of that line, where updateText cuts the text.
     */
    private int truncateLine = -1;
    private int truncateOffset = -1;

    private SpannableStringBuilder fullText;
    /**
     * expanded is the user's choice, stored per reply in ReplyManager; truncated is set by
     * onMeasure, and updateText adds a toggle label only when it is true.
     */
    private boolean expanded = false;
    private boolean truncated = false;

    private Callback callback;

    public ReplyHtmlView(Context context) {
        super(context);
        init();
    }

    public ReplyHtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReplyHtmlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReplyHtmlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // A link movement method is required for clickable spans (links, images and the toggle
        // label) to receive taps.
        setMovementMethod(ReplyLinkMovementMethod.getInstance());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, so getLayout and getLineCount below reflect the current
        // text.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (collapsed) {
            int line = -1;
            if (quoteEnd > -1) {
                line = getLayout().getLineForOffset(quoteEnd);
            }
            line += MAX_LINES;
            this.truncateLine = line + 1;
            if (this.truncateLine < getLineCount()) {
                this.truncated = true;
                this.truncateOffset = getLayout().getLineEnd(truncateLine - 1);
                // A truncated reply gets the fixed reply_text_height_max height, whatever its text
                // would need.
                setMeasuredDimension(width, getContext().getResources()
                        .getDimensionPixelSize(R.dimen.reply_text_height_max));
            } else {
                // Short text leaves collapsed mode here, so onDraw draws it normally and the text
                // is not rebuilt.
                this.collapsed = false;
                this.truncated = false;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout is skipped while collapsed, because the content is about to be replaced on the
        // first draw.
        if (!collapsed) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!collapsed) {
            super.onDraw(canvas);
        } else {
            // The first collapsed draw paints nothing; it ends collapsed mode and replaces the
            // text through updateText, so the following pass draws the final content.
            showFullText();
        }
    }

    /**
     * Flips expanded and rebuilds the text; a label is shown, and the state is stored, only when
     * the reply was found truncated.
     */
    public void toggleExpanded() {
        expanded = !expanded;
        updateText();
    }

    private void updateText() {
        if (truncated) {
            SpannableStringBuilder builder;
            if (!expanded) {
                // Collapsed form: the full text up to the end of the last kept line, followed by a
                // blank line and a two-character label.
                CharSequence sequence = fullText.subSequence(0, truncateOffset);
                builder = new SpannableStringBuilder(sequence);
                builder.append("\n\n全文");
            } else {
                builder = new SpannableStringBuilder(fullText);
                builder.append("\n\n收起");
            }
            ReplyHtmlClickableSpan clickable = new ReplyHtmlClickableSpan(ReplyHtmlView.this);
            int length = builder.length();
            // The span covers the last two characters, exactly the appended two-character label,
            // so only the label is clickable and not the text before it.
            builder.setSpan(clickable, length - 2, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            setText(builder);
            // Storing the flag per reply lets bind restore it when this view is reused for the
            // same reply.
            ReplyManager.getInstance().setReplyExpanded(replyId, expanded);
        } else {
            setText(fullText);
        }
    }

    private void showFullText() {
        collapsed = false;
        updateText();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A null item is ignored and the view keeps its previous content. reset must run before
     * expanded is read, because reset clears expanded.
     */
    public void bind(ReplyItem item) {
        if (item != null) {
            reset();
            replyId = item.getId();
            expanded = ReplyManager.getInstance().isReplyExpanded(replyId);
            // setHtml builds the link and image spans from the callback held now, so setCallback
            // has to be called before bind for those spans to get it.
            setHtml(item.getHtml());
        }
    }

    private void setHtml(String html) {
        if (html != null) {
            // Tags are passed to NewlineTagHandler, which adds line breaks for ol, li and closing
            // noscript.
            Spanned span = Html.fromHtml(html, null, new NewlineTagHandler());
            SpannableStringBuilder builder = new SpannableStringBuilder(span);
            // Two copies of the same parsed text: builder is styled for display, and utilBuilder
            // is stripped to plain text for copying and quoting.
            SpannableStringBuilder utilBuilder = new SpannableStringBuilder(span);
            processQuotes(builder, utilBuilder);
            styleLinks(builder, utilBuilder);
            styleImages(builder, utilBuilder);
            // Trailing newlines, including any added by the tag handler, are trimmed from both
            // copies so no blank lines are left at the end.
            while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
                builder.delete(builder.length() - 1, builder.length());
            }
            while (utilBuilder.length() > 0 && utilBuilder.charAt(utilBuilder.length() - 1) == '\n') {
                utilBuilder.delete(utilBuilder.length() - 1, utilBuilder.length());
            }
            // fullText is the source that updateText later cuts at truncateOffset or shows whole.
            this.fullText = builder;
            setText(builder);
            this.plainText = utilBuilder.toString();
        }
    }

    public void reset() {
        // Restoring the initial flags makes the next measure check truncation again for the new
        // content.
        fullText = new SpannableStringBuilder();
        plainText = "";
        truncated = false;
        collapsed = true;
        expanded = false;
        quoteEnd = -1;
        truncateLine = -1;
        truncateOffset = -1;
    }

    @NonNull
    public String getQuoteText() {
        // All whitespace is removed, then the result is shortened to 100 characters with an
        // ellipsis by StringUtil.
        String text = StringUtil.removeWhitespace(plainText);
        return StringUtil.truncateWithEllipsis(text, 100, true);
    }

    @NonNull
    public String getCopyText() {
        return this.plainText;
    }

    public void refreshHint() {
        setHint(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Maps the touch point to a character offset through the layout, using x and y as given, and
     * reports whether an image or URL span covers that offset.
     */
    public boolean isLinkAt(float x, float y) {
        CharSequence text = getText();
        if (!TextUtils.isEmpty(text) && (text instanceof Spannable)) {
            Spannable buffer = (Spannable) text;
            Layout layout = getLayout();
            int line = layout.getLineForVertical((int) y);
            int off = layout.getOffsetForHorizontal(line, x);
            ReplyImageSpan[] imageSpans = buffer.getSpans(off, off, ReplyImageSpan.class);
            ReplyURLSpan[] urlSpans = buffer.getSpans(off, off, ReplyURLSpan.class);
            return imageSpans.length != 0 || urlSpans.length != 0;
        }
        return false;
    }

    public boolean isQuoteMention(String content) {
        // True for text starting with the mention-quote prefix; null gives false.
        return content != null && content.startsWith("引用@");
    }

    private void processQuotes(SpannableStringBuilder builder, SpannableStringBuilder utilBuilder) {

        // Only the last span in the array can be deleted, and only when its trimmed text starts
        // with FROM_PREFIX. Every other quote is re-created as a ReplyQuoteSpan with the same
        // range and flags, and a mention quote also records quoteEnd.
        QuoteSpan[] quoteSpans = builder.getSpans(0, builder.length(), QuoteSpan.class);
        for (int i = 0; i < quoteSpans.length; i++) {
            QuoteSpan span = quoteSpans[i];
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            String quote = String.valueOf(builder.subSequence(start, end)).trim();
            if (i == quoteSpans.length - 1 && quote.startsWith(FROM_PREFIX)) {
                builder.removeSpan(span);
                builder.delete(start, end);
            } else {
                if (isQuoteMention(quote)) {
                    this.quoteEnd = end;
                }
                // Setup quote span
                builder.removeSpan(span);
                builder.setSpan(new ReplyQuoteSpan(this, start, end), start, end, flags);
            }
        }

        // In the plain copy, every quote block and its text are removed, so the copy and quote
        // text hold only the reply's own content; spans whose start is negative are skipped.
        quoteSpans = utilBuilder.getSpans(0, utilBuilder.length(), QuoteSpan.class);
        for (QuoteSpan span : quoteSpans) {
            int start = utilBuilder.getSpanStart(span);
            int end = utilBuilder.getSpanEnd(span);
            if (start >= 0 && start <= end) {
                utilBuilder.removeSpan(span);
                utilBuilder.delete(start, end);
            }
        }
    }

    private void styleLinks(SpannableStringBuilder builder, SpannableStringBuilder utilBuilder) {
        // Links whose text starts with @ lose their click handling and only get a gray color
        // chosen by night mode; all other links become ReplyURLSpans carrying the callback.
        URLSpan[] urlSpans = builder.getSpans(0, builder.length(), URLSpan.class);
        for (URLSpan span : urlSpans) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            if (start >= 0 && start <= end) {
                int flags = builder.getSpanFlags(span);
                builder.removeSpan(span);
                String text = String.valueOf(builder.subSequence(start, end));
                if (text.startsWith("@")) {
                    // Setting color
                    if (AppSettings.isNightModeOn()) {
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#B9B9B9")), start, end, flags);
                    } else {
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#464646")), start, end, flags);
                    }
                } else {
                    builder.setSpan(new ReplyURLSpan(span.getURL(), callback), start, end, flags);
                }
            }
        }
    }

    private void styleImages(SpannableStringBuilder builder, SpannableStringBuilder utilBuilder) {
        // Each image is re-created as a ReplyImageSpan with the same source, the callback and a
        // reference to this view, keeping its range and flags.
        ImageSpan[] imageSpans = builder.getSpans(0, builder.length(), ImageSpan.class);
        for (ImageSpan span : imageSpans) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            if (start >= 0 && start <= end) {
                int flags = builder.getSpanFlags(span);
                builder.removeSpan(span);
                ReplyImageSpan imageSpan = new ReplyImageSpan(span.getSource(), callback);
                imageSpan.setTextView(ReplyHtmlView.this);
                builder.setSpan(imageSpan, start, end, flags);
            }
        }

        // The plain copy deletes the characters that carried images, so images leave no
        // placeholder text behind.
        imageSpans = utilBuilder.getSpans(0, utilBuilder.length(), ImageSpan.class);
        for (ImageSpan span : imageSpans) {
            int start = utilBuilder.getSpanStart(span);
            int end = utilBuilder.getSpanEnd(span);
            if (start >= 0 && start <= end) {
                utilBuilder.removeSpan(span);
                utilBuilder.delete(start, end);
            }
        }
    }

    /**
     * Adds a newline when ol or li opens and two newlines when noscript closes; all other tags are
     * ignored here.
     */
    static class NewlineTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(
                boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (opening) {
                if (tag.equalsIgnoreCase("ol")) {
                    // Leading newline for ordered list
                    output.append("\n");
                }
                if (tag.equalsIgnoreCase("li")) {
                    output.append("\n");
                }
            }
            if (!opening) {
                if (tag.equalsIgnoreCase("noscript")) {
                    output.append("\n\n");
                }
            }
        }
    }
}
