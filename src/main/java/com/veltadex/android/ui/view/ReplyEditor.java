/*
 * A reply composer bar: a custom view group holding an edit field plus either a send button or
 * reply and like counters. It switches between a collapsed idle mode and an expanded editing mode
 * as the edit field gains or loses focus. setReplyTarget sets a quoted prefix and a hint, and
 * keeps unsent drafts per target id in ReplyManager. getSpannedText joins that quote with the
 * typed text and links web URLs, and HtmlConverter turns the result into HTML. Draft saving under
 * pickId needs setPickId to be called before the first setReplyTarget.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.IntDef;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.QuoteSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.util.KeyboardUtils;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.skin.SkinViewGroup;

import java.util.Locale;

/**
 * All drawing uses the fields below; measuring, layout and drawing read mode, showActions and
 * lineColor, which the mode methods change.
 */
public class ReplyEditor extends SkinViewGroup {

  /**
   * Only these two values pass the ModeDef check on setMode; applyMode ignores any other value.
   */
  public static final int MODE_IDLE = 1;
  public static final int MODE_EDITING = 2;

  private static final int textSizeSp = 14;
  private static final int barHeightDp = 40;
  private static final int colorBlack = Color.parseColor("#000000");
  private static final int colorWhite = Color.parseColor("#FFFFFF");
  private static final int colorGreen = Color.parseColor("#09AE5D");
  private static final int colorHintLight = Color.parseColor("#B2B2B2");
  private static final int colorHintDark = Color.parseColor("#7A7A7A");
  private static final int colorLineLight = Color.parseColor("#CBD3D8");
  private static final int colorLineDark = Color.parseColor("#6E6E6E");
  private static final int colorIconLight = Color.parseColor("#BCC2C4");
  private static final int colorIconDark = Color.parseColor("#727577");
  private static final String replyFormat = "回复@%s %s";
  private static final String quoteFormat = "引用@%s 的话: %s";
  private static final String sendLabel = "发送";
  /**
   * Enforced through the LengthFilter set in createEditText, so typing or pasting past this many
   * characters is cut off.
   */
  private static final int maxTextLength = 999;
  /**
   * Applies only while editing; in idle mode the field is forced back to a single line.
   */
  private static final int maxEditLines = 4;

  private ActionListener callback;

  private ReplyEditText editText;
  private TextView replyCountView;
  private TextView likeCountView;
  private TextView sendView;

  /**
   * Color of the underline drawn under the edit field: green while editing, the icon gray while
   * idle.
   */
  private int lineColor = colorIconLight;
  /**
   * Pixel sizes, filled by readDimensions from dp values times the display density.
   */
  private int horizontalMargin, paddingTop, paddingLeft, paddingBottom, paddingRight;
  private int drawablePadding, barHeight, sendGap, actionGap;

  private float topLineWidth, bottomLineWidth, bottomLineOffset;
  private Paint paint;
  /**
   * The initial value matches the idle layout set up in init, because setMode does nothing when
   * the mode is unchanged.
   */
  private int mode = MODE_IDLE;
  /**
   * Read from the XML attribute; when true, idle mode shows the reply and like counters instead of
   * the send button.
   */
  private boolean showActions = false;
  /**
   * Fallback draft key for text typed before any reply target was set.
   */
  private int pickId;
  private ReplyItem replyItem;
  /**
   * Quote prefix built by setReplyTarget and prepended in getSpannedText; null when there is no
   * target.
   */
  private Spannable quoteText;


  public ReplyEditor(Context context) {
    super(context);
    init(context, null);
  }


  public ReplyEditor(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }


  public ReplyEditor(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }


  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ReplyEditor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }


  /**
   * Attributes and dimensions are read first because the create methods use the paddings and
   * drawablePadding, and the visibility block below uses showActions.
   */
  private void init(Context context, AttributeSet attrs) {
    readAttributes(context, attrs);
    readDimensions(context);
    createEditText(context);
    createReplyCountView(context);
    createLikeCountView(context);
    createSendView(context);

    setClickable(true);
    setFocusable(true);
    setFocusableInTouchMode(true);

    paint = new Paint();
    paint.setAntiAlias(true);
    lineColor = isNightMode() ? colorIconDark : colorIconLight;

    // Repeats collapseEditor's visibility rules, since the mode already starts idle and setMode
    // would not apply them.
    if (!showActions) {
      sendView.setVisibility(VISIBLE);
      replyCountView.setVisibility(GONE);
      likeCountView.setVisibility(GONE);
    } else {
      sendView.setVisibility(GONE);
      replyCountView.setVisibility(VISIBLE);
      likeCountView.setVisibility(VISIBLE);
    }
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    // Children are measured and the height computed only for an exact width; otherwise
    // super.onMeasure uses the incoming specs unchanged.
    if (widthMode == MeasureSpec.EXACTLY) {
      int remainingWidth = widthSize;
      // An unspecified width lets each counter take its natural width.
      int spec = MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.UNSPECIFIED);
      replyCountView.measure(spec, heightMeasureSpec);
      int replyWidth = replyCountView.getMeasuredWidth();
      likeCountView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.UNSPECIFIED),
          heightMeasureSpec);
      int likeWidth = likeCountView.getMeasuredWidth();
      float sendLabelWidth = sendView.getPaint().measureText(sendLabel);
      // At density 2 with a 56 px label: 56 + 22 + 22 = 100 px reserved for the send button.
      int sendWidth = (int) (sendLabelWidth) + sendGap + horizontalMargin;
      sendView.measure(
          MeasureSpec.makeMeasureSpec(sendWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));

      int editWidth;
      // Editing or no counters: the field gets the width minus its left margin and the send width,
      // for example 1080 - 22 - 100 = 958. With counters in idle mode it also leaves room for both
      // margins, the gap, and both counter widths.
      if (mode == MODE_EDITING) {
        editWidth = widthSize - horizontalMargin - sendWidth;
      } else {
        if (showActions) {
          editWidth = widthSize - horizontalMargin - sendGap - replyWidth - actionGap - likeWidth -
              horizontalMargin;
        } else {
          editWidth = widthSize - horizontalMargin - sendWidth;
        }
      }

      editText.measure(
          MeasureSpec.makeMeasureSpec(editWidth, MeasureSpec.EXACTLY),
          heightMeasureSpec
      );

      // The editor grows with its content but never gets lower than the bar.
      heightSize = Math.max(editText.getMeasuredHeight() + 18, barHeight);
      // Exact height, so super.onMeasure records it. At density 2 the bar is 80 px, so a 70 px
      // field gives 88 and a 50 px field gives 80.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }


  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The edit field sits at the top after the left margin; counters and the send button are
    // aligned to the bottom band of barHeight, so they stay on the last line as the field grows.
    int h = getMeasuredHeight();
    editText.layout(horizontalMargin, 0, horizontalMargin + editText.getMeasuredWidth(),
        editText.getMeasuredHeight());
    int left = horizontalMargin + editText.getMeasuredWidth() + sendGap;
    // Centers the counters inside that band. A bar of 80 and a counter height of 40 give 20,
    // placing them from h - 60 to h - 20. The like counter uses the same offset.
    int verticalOffset = (barHeight - replyCountView.getMeasuredHeight()) / 2;
    if (replyCountView.getVisibility() == View.VISIBLE) {
      replyCountView.layout(left, h - replyCountView.getMeasuredHeight() - verticalOffset,
          left + replyCountView.getMeasuredWidth(), h - verticalOffset);
    }
    if (likeCountView.getVisibility() == View.VISIBLE) {
      likeCountView.layout(left + replyCountView.getMeasuredWidth() + actionGap,
          h - likeCountView.getMeasuredHeight() - verticalOffset,
          left + replyCountView.getMeasuredWidth() + actionGap + likeCountView.getMeasuredWidth(),
          h - verticalOffset);
    }
    if (sendView.getVisibility() == View.VISIBLE) {
      // The send button fills the bottom barHeight pixels right after the edit field.
      sendView.layout(horizontalMargin + editText.getMeasuredWidth(), h - barHeight,
          horizontalMargin + editText.getMeasuredWidth() + sendView.getMeasuredWidth(), h);
    }
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // A full-width top divider, then the mode-colored underline under the edit field only, raised
    // bottomLineOffset from the bottom edge.
    paint.setColor(isNightMode() ? colorLineDark : colorLineLight);
    paint.setStrokeWidth(topLineWidth);
    canvas.drawLine(0, 0, getMeasuredWidth(), 0, paint);
    paint.setColor(lineColor);
    paint.setStrokeWidth(bottomLineWidth);
    canvas.drawLine(horizontalMargin, getMeasuredHeight() - bottomLineOffset,
        horizontalMargin + editText.getMeasuredWidth(), getMeasuredHeight() - bottomLineOffset,
        paint);
  }


  private void readAttributes(Context context, AttributeSet attrs) {
    if (attrs == null) return;
    // Index 0 is read as showActions and defaults to false.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.replyEditor);
    showActions = typedArray.getBoolean(0, false);
    typedArray.recycle();
  }


  private void readDimensions(Context context) {
    // Each size is truncated to whole pixels; at density 3, 11.1 dp becomes 33.3 and then 33 px.
    float scale = context.getResources().getDisplayMetrics().density;
    horizontalMargin = (int) (11.1f * scale);
    barHeight = (int) (barHeightDp * scale);
    drawablePadding = (int) (3.0f * scale);
    sendGap = (int) (11.1f * scale);
    actionGap = (int) (7.1f * scale);
    paddingLeft = (int) (3.0f * scale);
    paddingTop = (int) (7.0f * scale);
    paddingRight = (int) (3.0f * scale);
    paddingBottom = (int) (6.0f * scale);
    topLineWidth = 0.7f * scale;
    bottomLineWidth = 0.7f * scale;
    bottomLineOffset = 9.0f * scale;
  }


  private void createEditText(Context context) {
    editText = new ReplyEditText(context);
    editText.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    // Removing the background leaves the drawn underline as the only border.
    editText.setBackgroundDrawable(null);
    InputFilter[] filterArray = new InputFilter[1];
    filterArray[0] = new InputFilter.LengthFilter(maxTextLength);
    editText.setTextColor(isNightMode() ? colorWhite : colorBlack);
    editText.setFilters(filterArray);
    editText.setTextSize(textSizeSp);
    editText.setHintTextColor(isNightMode() ? colorHintDark : colorHintLight);
    editText.setHint("写评论…");
    // Starts as a single line; expandEditor lifts this while editing.
    editText.setSingleLine(true);
    editText.addTextChangedListener(textWatcher);
    editText.setOnFocusChangeListener(focusListener);
    editText.setListener(editListener);
    addView(editText);
  }


  private void createReplyCountView(Context context) {
    replyCountView = new TextView(context);
    replyCountView.setTextSize(12);
    replyCountView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    Drawable drawable;
    // The reply icon follows night mode only once, at creation; the like icon is replaced later by
    // setCounts.
    if (AppSettings.isNightModeOn()) {
      drawable = context.getResources().getDrawable(R.drawable.ic_reply_night);
    } else {
      drawable = context.getResources().getDrawable(R.drawable.ic_reply);
    }
    replyCountView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    replyCountView.setCompoundDrawablePadding(drawablePadding);
    replyCountView.setTextColor(isNightMode() ? colorHintDark : colorHintLight);
    replyCountView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    replyCountView.setOnClickListener(new OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (callback != null) {
          callback.onReplyClick();
        }
      }
    });
    addView(replyCountView);
  }


  private void createLikeCountView(Context context) {
    likeCountView = new TextView(context);
    likeCountView.setTextSize(12);
    likeCountView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_article_like);
    likeCountView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    likeCountView.setCompoundDrawablePadding(drawablePadding);
    likeCountView.setTextColor(isNightMode() ? colorHintDark : colorHintLight);
    likeCountView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    likeCountView.setOnClickListener(new OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (callback != null) {
          callback.onLikeClick();
        }
      }
    });
    addView(likeCountView);
  }


  private void createSendView(Context context) {
    sendView = new TextView(context);
    sendView.setText(sendLabel);
    sendView.setTextSize(textSizeSp);
    sendView.setGravity(Gravity.CENTER);
    sendView.setTextColor(isNightMode() ? colorHintDark : colorHintLight);
    sendView.setOnClickListener(new OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (callback != null) {
          callback.onSendClick();
        }
      }
    });
    // Must come after setOnClickListener, which makes the view clickable; the text watcher enables
    // it once non-blank text exists.
    sendView.setClickable(false);
    addView(sendView);
  }


  /**
   * Clears the target, quote and text; clearing the text runs the watcher, which disables send,
   * and then the bar collapses.
   */
  public void reset() {
    KeyboardUtils.hideKeyboard(editText);
    replyItem = null;
    quoteText = null;
    editText.setHint("写评论…");
    editText.setText("");
    setMode(MODE_IDLE);
  }


  public void setPickId(int pickId) {
    this.pickId = pickId;
  }


  public void setCallback(ActionListener callback) {
    this.callback = callback;
  }


  /**
   * Applies the mode only on a real change, so repeated focus events do not redo the visibility
   * and redraw.
   */
  public void setMode(@ModeDef int mode) {
    if (this.mode != mode) {
      this.mode = mode;
      applyMode();
    }
  }


  public void focusEditor() {
    // The keyboard is forced open only when the field actually took focus.
    if (editText.requestFocus()) {
      KeyboardUtils.forceShowKeyboard(editText);
    }
  }


  public void unfocusEditor() {
    if (editText.hasFocus()) {
      editText.clearFocus();
      KeyboardUtils.forceHideKeyboard(editText);
    }
  }


  /**
   * Counts go through formatCount. The liked state uses the liked icon and green text; otherwise
   * icon and text color follow night mode, read through the app-wide context.
   */
  public void setCounts(int replies, int likes, boolean isLiked) {
    replyCountView.setText(formatCount(replies));
    likeCountView.setText(formatCount(likes));
    if (isLiked) {
      Drawable likeDrawable = getResources().getDrawable(R.drawable.ic_article_liked);
      likeCountView.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
      likeCountView.setTextColor(colorGreen);
    } else {

      Drawable likeDrawable;
      if (AppSettings.isNightModeOn()) {
        likeDrawable = VeltadexHandpick.context.getResources().getDrawable(R.drawable.ic_article_like_night);
        likeCountView.setTextColor(VeltadexHandpick.context.getResources().getColor(R.color.text_hint_night));
      } else {
        likeDrawable = VeltadexHandpick.context.getResources().getDrawable(R.drawable.ic_article_like);
        likeCountView.setTextColor(VeltadexHandpick.context.getResources().getColor(R.color.text_hint));

      }
      likeCountView.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
    }
  }


  public Editable getText() {
    return this.editText.getText();
  }


  public String getHtmlText() {
    return HtmlConverter.toHtml(getSpannedText());
  }


  /**
   * A copy is linkified so URL spans never land in the live edit field. With a quote set, the
   * result is quote followed by typed text.
   */
  public Spannable getSpannedText() {
    SpannableStringBuilder text = new SpannableStringBuilder(editText.getText());
    Linkify.addLinks(text, Linkify.WEB_URLS);
    return quoteText != null ? new SpannableStringBuilder(TextUtils.concat(quoteText, text)) : text;
  }


  /**
   * A null reply is ignored, and null quoted text becomes empty.
   */
  public void setReplyTarget(ReplyItem reply, String text) {
    if (reply == null) return;
    if (text == null) {
      text = "";
    }

    // Keep what was typed for the previous target before switching to another one.
    int lastId = replyItem == null ? 0 : replyItem.getId();
    if (lastId != reply.getId()) {
      String typedText = getText().toString();
      if (!TextUtils.isEmpty(typedText)) {
        // With no previous target, the draft is saved under pickId; a key of 0 or less saves
        // nothing.
        if (lastId == 0) {
          lastId = pickId;
        }
        if (lastId > 0) {
          ReplyManager.getInstance().setReplyText(lastId, typedText);
        }
      }
    }

    int id = reply.getId();
    // The new target's draft is fetched before clearing; it is restored at the end.
    String lastText = ReplyManager.getInstance().getReplyText(id);
    // Text is cleared only when the target changes, so picking the same reply again keeps what was
    // typed.
    if (replyItem == null || replyItem.getId() != reply.getId()) {
      if (editText.getText().length() > 0) {
        editText.setText("");
      }
    }

    replyItem = reply;
    String author = "";
    if (reply.getAuthor() != null) {
      author = reply.getAuthor().getNickname();
    }
    quoteText = new SpannableStringBuilder(
        String.format(
            Locale.getDefault(),
            quoteFormat,
            author,
            text
        )
    );
    QuoteSpan quoteSpan = new QuoteSpan();
    // The quote span runs from 0 to length - 1 and is marked inclusive at both ends.
    quoteText.setSpan(quoteSpan, 0, quoteText.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

    String replyText = String.format(Locale.getDefault(), replyFormat, author, text);
    float textWidth = editText.getPaint().measureText(replyText);
    // Before the first measure this is 0 or less, and the full hint is used.
    int maxWidth = getMeasuredWidth() - paddingLeft - paddingRight;
    if (textWidth > maxWidth && maxWidth > 0) {
      int averageLength = replyText.length();
      // Scales the character count by the fitting share and keeps 6 characters of margin. A
      // 40-character hint 800 px wide with 400 px free gives round(40 × 0.5) - 6 = 14.
      int ellipsisLength = Math.round(averageLength * (maxWidth / textWidth)) - 6;
      String ellipsizedReply = StringUtil
          .truncateWithEllipsis(replyText, ellipsisLength, true);
      editText.setHint(ellipsizedReply);
    } else {
      editText.setHint(replyText);
    }

    // The cursor goes to the end of a restored draft.
    if (!TextUtils.isEmpty(lastText)) {
      editText.setText(lastText);
      editText.setSelection(editText.length());
    }
    // Taking focus fires focusListener, which switches to editing mode.
    focusEditor();
  }


  private android.text.TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
      // Trimming keeps whitespace-only input from enabling send.
      if (editable.toString().trim().length() > 0) {
        enableSend();
      } else {
        disableSend();
      }
    }
  };


  private ReplyEditText.ReplyListener editListener = new ReplyEditText.ReplyListener() {
    @Override
    public void onFocusGained() {
    }

    @Override
    public void onBackPressed() {
      // Back pressed inside the field collapses the bar.
      setMode(MODE_IDLE);
    }
  };


  private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Focus alone drives the mode: losing it collapses and gaining it expands.
      if (!hasFocus) {
        setMode(MODE_IDLE);
      } else {
        setMode(MODE_EDITING);
      }
    }
  };


  private void applyMode() {
    switch (mode) {
      default:
        break;
      case MODE_IDLE:
        collapseEditor();
        break;
      case MODE_EDITING:
        expandEditor();
        break;
    }
  }


  private void expandEditor() {
    // Expanding shows the green underline, allows up to maxEditLines lines, and shows send in
    // place of the counters; invalidate redraws the underline.
    lineColor = colorGreen;
    editText.setSingleLine(false);
    editText.setMaxLines(maxEditLines);
    sendView.setVisibility(VISIBLE);
    replyCountView.setVisibility(GONE);
    likeCountView.setVisibility(GONE);
    invalidate();
  }


  private void collapseEditor() {
    lineColor = isNightMode() ? colorIconDark : colorIconLight;
    // clearFocus fires focusListener, but setMode(MODE_IDLE) is then a no-op because the mode is
    // already idle.
    editText.setSingleLine();
    editText.setEllipsize(TextUtils.TruncateAt.END);
    editText.clearFocus();
    if (showActions) {
      sendView.setVisibility(GONE);
      replyCountView.setVisibility(VISIBLE);
      likeCountView.setVisibility(VISIBLE);
    } else {
      sendView.setVisibility(VISIBLE);
      replyCountView.setVisibility(GONE);
      likeCountView.setVisibility(GONE);
    }
    invalidate();
  }


  private void enableSend() {
    sendView.setTextColor(colorGreen);
    // Clickable only while there is non-blank text, so onSendClick never fires for empty input.
    sendView.setClickable(true);
  }


  private void disableSend() {
    sendView.setTextColor(isNightMode() ? colorHintDark : colorHintLight);
    sendView.setClickable(false);
  }


  /**
   * Negatives return as they are. Values under 10 get two tabs and values under 100 get one, which
   * widens short numbers. Values from 100 to 999 stay as they are, and larger ones become "999": 7
   * becomes "7\t\t", and 1500 becomes "999".
   */
  public String formatCount(int count) {
    String formattedCount = String.valueOf(count);
    if (count < 0) return formattedCount;
    if (count < 10) {
      formattedCount += "\t\t";
    } else if (count < 100) {
      formattedCount += "\t";
    } else if (count > 999) {
      formattedCount = "999";
    }
    return formattedCount;
  }


  private boolean isNightMode() {
    return AppSettings.isNightModeOn();
  }


  /**
   * Restricts setMode arguments to the two mode constants at lint time.
   */
  @IntDef({MODE_IDLE, MODE_EDITING})
  public @interface ModeDef {
  }


  /**
   * Each click handler checks for a null callback, so clicks before setCallback do nothing.
   */
  public interface ActionListener {
    void onReplyClick();

    void onLikeClick();

    void onSendClick();
  }


  /**
   * Converts in three nested passes: quote runs become blockquote elements, lines become
   * paragraphs outside quotes, and URL spans become links with escaped text.
   */
  public static class HtmlConverter {

    public static String toHtml(Spanned text) {
      StringBuilder out = new StringBuilder();
      withinQuote(out, text);
      return out.toString();
    }


    private static void withinQuote(StringBuilder out, Spanned text) {
      int next;
      for (int i = 0; i < text.length(); i = next) {
        // Moves to the next quote-span boundary, then one character further, clamped to the
        // length. A quote ending at 29 in 30 characters gives 30.
        next = text.nextSpanTransition(i, text.length(), QuoteSpan.class);
        next = next + 1 > text.length() ? text.length() : next + 1;
        // Opens one blockquote for each quote span overlapping the run; a non-null tag marks the
        // run as quoted.
        QuoteSpan[] quotes = text.getSpans(i, next, QuoteSpan.class);
        String tag = null;
        for (QuoteSpan quote : quotes) {
          out.append("<blockquote>");
          if (tag == null) {
            tag = "blockquote";
          }
        }
        withinBlockquote(out, text, i, next, tag);
        for (QuoteSpan quote : quotes) {
          out.append("</blockquote>\n");
        }
      }
    }


    // Text outside a quote is wrapped in paragraphs; quoted text is written without them.
    private static void withinBlockquote(StringBuilder out, Spanned text, int start, int end,
                                         String tag) {
      for (int i = start; i < end; ) {
        // Cuts at the next newline or at the run's end. The following run of newlines is counted
        // so it can be left out of the paragraph text.
        int next = TextUtils.indexOf(text, '\n', i, end);
        if (next < 0) {
          next = end;
        }

        int nl = 0;
        while (next < end && text.charAt(next) == '\n') {
          nl++;
          next++;
        }
        // Paragraph tags only outside quotes; each newline run closes one paragraph.
        boolean processQuotes = !"blockquote".equals(tag);
        if (processQuotes) {
          out.append("<p>");
        }
        withinParagraph(out, text, i, next - nl);
        if (processQuotes) {
          out.append("</p>\n");
        }
        i = next;
      }
    }


    private static void withinParagraph(StringBuilder out, Spanned text, int start, int end) {
      int next;
      for (int i = start; i < end; i = next) {
        // Splits at URL span boundaries. Each piece is HTML-escaped and wrapped in one anchor per
        // URL span covering it, with the href escaped as well.
        next = text.nextSpanTransition(i, end, URLSpan.class);
        URLSpan[] urls = text.getSpans(i, next, URLSpan.class);
        for (URLSpan url : urls) {
          out.append("<a href=\"").append(TextUtils.htmlEncode(url.getURL())).append("\">");
        }
        out.append(TextUtils.htmlEncode(text.subSequence(i, next).toString()));
        for (URLSpan url : urls) {
          out.append("</a>");
        }
      }
    }
  }
}
