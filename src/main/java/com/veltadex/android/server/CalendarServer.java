/*
 * Draws an article as a calendar-card bitmap and saves it as a PNG. The card has a centred app
 * name between two hole images, a row with weekday, day-month and year in a loaded font, green
 * label bars, a centre-cropped cover image, the title and the content cut to 140 characters. The
 * shared instance must get init(Context) first, which sets the font, resources and output
 * directory. preloadImage fetches the first article image with Glide on an IO thread and hands it
 * to generateImage. A synchronized list of id-plus-night keys stops duplicate runs, and
 * createShareImage adds a QR-code strip below a day-mode card and caches it.
 */
package com.veltadex.android.server;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.Article;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class CalendarServer {

    /**
     * Width of every card bitmap; the inner card is centred in it with (720 - 660) / 2 = 30 pixels
     * on each side.
     */
    private static final int IMAGE_WIDTH = 720;

    private static final int CARD_INNER_WIDTH = 660;
    /**
     * Together with CARD_INNER_WIDTH this sets the 660:400 aspect ratio that the cover image is
     * cropped to.
     */
    private static final int CARD_IMAGE_HEIGHT = 400;

    private static final int CONTENT_PADDING = 40;
    private static final int TEXT_PADDING = 10;
    private static final int FOOTER_PADDING = 30;
    private static final int FOOTER_SPACING = 40;
    private static final int FOOTER_SPACING_SMALL = 40;

    private static final float DATE_TEXT_SIZE = 54;
    /**
     * Used both as the height of the green label bars and as the text size of their labels.
     */
    private static final float WEEKDAY_BAR_HEIGHT = 17.4f;
    private static final float HEADER_TEXT_SIZE = 24;
    private static final float TITLE_TEXT_SIZE = 32;
    private static final float BODY_TEXT_SIZE = 24;

    private static final int HEADER_OFFSET = 28;
    private static final int CONTENT_OFFSET_X = 28;

    private static final int LAYOUT_GAP = 20;

    private static final int TITLE_PADDING = 32;
    private static final int TITLE_TOP_MARGIN = 32;

    private static final int TEXT_INVERSE = 0xffffffff;

    private static final int BACKGROUND_COLOR = Color.parseColor("#fafafa");
    private static final int NIGHT_BACKGROUND_COLOR = Color.parseColor("#373E43");
    private static final int BORDER_COLOR = Color.parseColor("#b2bfc8");
    private static final int DIVIDER_WHITE = 0xffffffff;

    private static final int WEEKDAY_BAR_COLOR = Color.parseColor("#09ae5d");
    private static final int DATE_TEXT_COLOR = Color.parseColor("#323232");
    private static final int TITLE_COLOR = Color.parseColor("#333333");
    private static final int CONTENT_COLOR = Color.parseColor("#262626");
    private static final int WHITE = 0xffffffff;

    private static final int WHITE_BAR_TEXT = 0xffffffff;

    private static final int HOLE_SIZE = 30;
    private static final int HOLE_MARGIN = 30;

    private static final int HOLE_DRAWABLE = R.drawable.calendar_hole;
    private static final int HOLE_DRAWABLE_NIGHT = R.drawable.calendar_hole_night;
    /**
     * Horizontal gap between the app name and each hole image.
     */
    private static final int HOLE_OFFSET = 140;

    /**
     * Content longer than this many characters is cut, which limits the content layout height and
     * so the bitmap height.
     */
    private static final int CONTENT_MAX_LENGTH = 140;

    private static final int STROKE_WIDTH = 1;

    private static final String APP_NAME = "示例日历";
    private static final int APP_NAME_COLOR = Color.parseColor("#9c9c9c");

    private static final String LABEL_DAY = "DAY";
    private static final String LABEL_DATE = "DATE";
    private static final String LABEL_YEAR = "YEAR";

    /**
     * Set by init; checkInitialized throws while this is still false.
     */
    private boolean initialized = false;
    private String calendarDir;
    private Typeface typeface;
    private Resources resources;

    /**
     * Keys are the article id joined with "true" or "false" for the night flag. The list is
     * synchronized because entries are added on the caller's thread and removed in subscriber
     * callbacks on an RxJava IO thread.
     */
    private List<String> pendingIds = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The holder class creates the instance the first time this is called, and JVM class
     * initialisation makes that creation happen once.
     */
    public static CalendarServer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        public static final CalendarServer INSTANCE = new CalendarServer();
    }

    private CalendarServer() {
        // empty
    }

    /**
     * Must run before any drawing or preloading; calling it again just replaces the font,
     * resources and directory.
     */
    public void init(Context context) {
        // Create Typeface
        typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/LiquidCrystal-Bold.otf");
        resources = context.getResources();
        // Init Storage
        calendarDir = context.getFilesDir().getAbsolutePath() + File.separator + "calendars" + File.separator;
        File file = new File(calendarDir);
        if (!file.exists() || file.isFile()) {
            file.mkdirs();
        }
        initialized = true;
    }

    /**
     * Returns null when the article fails isValidArticle; a null bitmap draws a grey placeholder
     * instead of the cover image. Text layouts are measured first because their heights decide the
     * bitmap height.
     */
    private Bitmap drawCalendar(Article article, Bitmap bitmap, boolean inNight) {
        checkInitialized();
        if (!isValidArticle(article)) {
            DebugLog.warn(this, "given article isn't a valid calendar article");
            return null;
        }

        // 1. 初始化文字 Painter
        TextPaint textPainter = new TextPaint();
        textPainter.setAntiAlias(true);
        textPainter.setTextAlign(Paint.Align.LEFT);

        // 2. 初始化普通 Painter
        Paint regularPainter = new Paint();
        regularPainter.setAntiAlias(true);

        // 3. 初始化文字
        String title = article.getTitle();
        String content = article.getContent();
        // For example, 200 characters of content keep only the first 140.
        if (content.length() > CONTENT_MAX_LENGTH) {
            content = content.substring(0, CONTENT_MAX_LENGTH);
        }

        // Title Layout
        textPainter.setTextSize(TITLE_TEXT_SIZE);
        textPainter.setColor(inNight ? TEXT_INVERSE : TITLE_COLOR);
        // Lines wrap at 660 - 2 * 28 = 604 pixels. A StaticLayout draws with the TextPaint it was
        // built with, so size and colour are set again just before each layout is drawn.
        StaticLayout titleLayout = new StaticLayout(title, textPainter,
                CARD_INNER_WIDTH - 2 * CONTENT_OFFSET_X, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);

        // Content Layout
        textPainter.setTextSize(BODY_TEXT_SIZE);
        textPainter.setColor(inNight ? TEXT_INVERSE : CONTENT_COLOR);
        StaticLayout contentLayout = new StaticLayout(content, textPainter,
                CARD_INNER_WIDTH - 2 * CONTENT_OFFSET_X, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);

        // 4. 初始化 Bitmap
        int height = 0;
        height += titleLayout.getHeight(); // Title Height
        // The translations below put the title at y = 90 + 40 + 121.4 + 440 = 691.4 and the
        // content 20 pixels below the title. This constant must change along with those offsets.
        height += 713; // Header, Date and Image
        height += FOOTER_SPACING; // Margin
        height += contentLayout.getHeight(); // Content Height
        height += TITLE_TOP_MARGIN; // Footer Bottom Margin

        // RGB_565 keeps no alpha, which is enough because the whole bitmap is filled with the
        // background colour first.
        Bitmap result = Bitmap.createBitmap(IMAGE_WIDTH, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);

        // 5. 初始化起始 Y 坐标值
        int startY = 0;

        // 6. 绘制背景
        canvas.drawColor(inNight ? NIGHT_BACKGROUND_COLOR : BACKGROUND_COLOR);
        // 6.a 绘制边框
        Rect stroke = new Rect(0, 0, IMAGE_WIDTH, height);
        regularPainter.setColor(BORDER_COLOR);
        regularPainter.setStrokeWidth(STROKE_WIDTH);
        Paint.Style style = regularPainter.getStyle();
        regularPainter.setStyle(Paint.Style.STROKE);
        canvas.drawRect(stroke, regularPainter);
        regularPainter.setStyle(style);

        // 7. 绘制 App Name
        textPainter.setTextSize(HEADER_TEXT_SIZE);
        textPainter.setColor(APP_NAME_COLOR);
        // Despite its name this is the measured width of the app name; the name is centred at x =
        // (720 - width) / 2.
        int namePaddingLeft = (int) StaticLayout.getDesiredWidth(APP_NAME, textPainter);
        int nameStartX = (IMAGE_WIDTH - namePaddingLeft) / 2;
        startY += TITLE_PADDING;
        canvas.save();
        canvas.translate(nameStartX, startY);
        // The baseline is 24 - 10 / 3 = 21 pixels below y = 32, because the integer division drops
        // the fraction.
        canvas.drawText(APP_NAME, 0, (int) HEADER_TEXT_SIZE - TEXT_PADDING / 3, textPainter);
        canvas.restore();

        // 8. 绘制孔洞
        Bitmap holeBitmap = BitmapFactory.decodeResource(resources, inNight ? HOLE_DRAWABLE_NIGHT : HOLE_DRAWABLE);
        Rect holeSource = new Rect(0, 0, holeBitmap.getWidth(), holeBitmap.getHeight());
        Rect holeDestination = new Rect(0, 0, HOLE_SIZE, HOLE_SIZE);
        canvas.save();
        // 8.a Hole Left
        canvas.translate(nameStartX - HOLE_MARGIN - HOLE_OFFSET, HOLE_MARGIN);
        canvas.drawBitmap(holeBitmap, holeSource, holeDestination, regularPainter);
        // 8.b Hole Right
        canvas.translate(HOLE_MARGIN + 2 * HOLE_OFFSET + namePaddingLeft, 0);
        canvas.drawBitmap(holeBitmap, holeSource, holeDestination, regularPainter);
        canvas.restore();

        // 9. 填充内容
        canvas.translate((IMAGE_WIDTH - CARD_INNER_WIDTH) / 2, HOLE_MARGIN + 60);

        // 9.a 绘制边框
        Rect contentStroke = new Rect(0, 0, CARD_INNER_WIDTH, height - TITLE_TOP_MARGIN - FOOTER_PADDING - 60);
        regularPainter.setColor(BORDER_COLOR);
        regularPainter.setStrokeWidth(STROKE_WIDTH);
        Paint.Style contentStyle = regularPainter.getStyle();
        regularPainter.setStyle(Paint.Style.STROKE);
        canvas.drawRect(contentStroke, regularPainter);
        regularPainter.setStyle(contentStyle);

        // 9.b Date
        canvas.translate(0, FOOTER_SPACING);

        Calendar calendar = Calendar.getInstance();
        // date_picked is in seconds, so it is scaled to milliseconds; fields are then read in the
        // default time zone.
        calendar.setTimeInMillis(article.getDate_picked() * 1000);
        // English short names are used for the weekday and month, whatever the device locale.
        String weekDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
        String date = calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        String year = String.valueOf(calendar.get(Calendar.YEAR));

        Typeface backupTypeFace = textPainter.getTypeface();
        textPainter.setTypeface(typeface);

        textPainter.setTextSize(DATE_TEXT_SIZE);
        textPainter.setColor(inNight ? TEXT_INVERSE : DATE_TEXT_COLOR);
        int weekDayWidth = (int) StaticLayout.getDesiredWidth(weekDay, textPainter);
        int dateWidth = (int) StaticLayout.getDesiredWidth(date, textPainter);
        int yearWidth = (int) StaticLayout.getDesiredWidth(year, textPainter);

        // Spare width is split into four equal gaps, before, between and after the three texts.
        // For example, widths 100, 150 and 120 leave 290 pixels, so each gap is 72.
        int restWidth = CARD_INNER_WIDTH - weekDayWidth - dateWidth - yearWidth;
        int restInterval = restWidth / 4;
        canvas.save();
        // The weekday's vertical offset is reused for all three texts so they share one baseline.
        // They are drawn below the bars by bar height plus padding.
        int weekDayOffset = getTextCenterOffset(textPainter, weekDay);
        canvas.translate(restInterval, WEEKDAY_BAR_HEIGHT + TEXT_PADDING);
        canvas.drawText(weekDay, 0, DATE_TEXT_SIZE - weekDayOffset, textPainter);
        canvas.translate(weekDayWidth + restInterval, 0);
        canvas.drawText(date, 0, DATE_TEXT_SIZE - weekDayOffset, textPainter);
        canvas.translate(dateWidth + restInterval, 0);
        canvas.drawText(year, 0, DATE_TEXT_SIZE - weekDayOffset, textPainter);
        canvas.restore();

        // Restores the default font so the bar labels don't use the date font.
        textPainter.setTypeface(backupTypeFace);

        // 9.c Date Bar
        textPainter.setTextSize(WEEKDAY_BAR_HEIGHT);
        textPainter.setColor(WHITE_BAR_TEXT);
        // Label widths are used to centre each label over its bar.
        int textPaddingLeftDay = (int) StaticLayout.getDesiredWidth(LABEL_DAY, textPainter);
        int textPaddingLeftDate = (int) StaticLayout.getDesiredWidth(LABEL_DATE, textPainter);
        int textPaddingLeftYear = (int) StaticLayout.getDesiredWidth(LABEL_YEAR, textPainter);
        Paint.Style styleGround = regularPainter.getStyle();
        regularPainter.setStyle(Paint.Style.FILL);
        regularPainter.setColor(WEEKDAY_BAR_COLOR);

        int weekDayBarOffset = getTextCenterOffset(textPainter, LABEL_DAY);
        canvas.save();
        canvas.translate(restInterval, 0);
        // weekday bar
        canvas.drawRect(0, 0, weekDayWidth, WEEKDAY_BAR_HEIGHT, regularPainter);
        // Moving (w - label) / 2 centres the label. The next move of (w + label) / 2 + gap adds up
        // to w + gap, which reaches the start of the next bar.
        canvas.translate((weekDayWidth - textPaddingLeftDay) / 2.0f, 0);
        canvas.drawText(LABEL_DAY, 0, WEEKDAY_BAR_HEIGHT - weekDayBarOffset, textPainter);

        canvas.translate((weekDayWidth + textPaddingLeftDay) / 2.0f + restInterval, 0);
        canvas.drawRect(0, 0, dateWidth, WEEKDAY_BAR_HEIGHT, regularPainter);

        canvas.translate((dateWidth - textPaddingLeftDate) / 2.0f, 0);
        canvas.drawText(LABEL_DATE, 0, WEEKDAY_BAR_HEIGHT - weekDayBarOffset, textPainter);

        canvas.translate((dateWidth + textPaddingLeftDate) / 2.0f + restInterval, 0);
        canvas.drawRect(0, 0, yearWidth, WEEKDAY_BAR_HEIGHT, regularPainter);

        canvas.translate((yearWidth - textPaddingLeftYear) / 2.0f, 0);
        canvas.drawText(LABEL_YEAR, 0, WEEKDAY_BAR_HEIGHT - weekDayBarOffset, textPainter);

        regularPainter.setStyle(styleGround);
        canvas.restore();

        // 9.d 绘制图片
        canvas.translate(0, FOOTER_SPACING_SMALL + DATE_TEXT_SIZE + WEEKDAY_BAR_HEIGHT + TEXT_PADDING);

        if (bitmap == null) {
            Paint.Style bitmapStyle = regularPainter.getStyle();
            regularPainter.setStyle(Paint.Style.FILL);
            regularPainter.setColor(Color.parseColor("#EAEAEA"));
            canvas.drawRect(0, 0, CARD_INNER_WIDTH, CARD_IMAGE_HEIGHT, regularPainter);
            regularPainter.setStyle(bitmapStyle);
        } else {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            Rect bitmapSource = new Rect(0, 0, bitmapWidth, bitmapHeight);

            // Centre-crops the source to 660:400. A 1000x800 image gives destHeight 606, so rows
            // 97 to 703 are used. A 1000x500 image gives destHeight 606, which is over 500, so 825
            // columns starting at x = 87 are used instead.
            int destHeight = bitmapWidth * CARD_IMAGE_HEIGHT / CARD_INNER_WIDTH;
            if (destHeight <= bitmapHeight) {
                bitmapSource.top = (bitmapHeight - destHeight) / 2;
                bitmapSource.bottom = destHeight + bitmapSource.top;
            } else {
                int destWidth = bitmapHeight * CARD_INNER_WIDTH / CARD_IMAGE_HEIGHT;
                bitmapSource.left = (bitmapWidth - destWidth) / 2;
                bitmapSource.right = destWidth + bitmapSource.left;
            }
            Rect bitmapDestination = new Rect(0, 0, CARD_INNER_WIDTH, CARD_IMAGE_HEIGHT);
            regularPainter.setAntiAlias(true);
            regularPainter.setFilterBitmap(true);
            regularPainter.setDither(true);
            canvas.drawBitmap(bitmap, bitmapSource, bitmapDestination, regularPainter);
        }
        // Shifts right by 28 and down past the image and 40 pixels of padding to the title
        // position.
        canvas.translate(CONTENT_OFFSET_X, CONTENT_PADDING + CARD_IMAGE_HEIGHT);
        // Title
        textPainter.setTextSize(TITLE_TEXT_SIZE);
        textPainter.setColor(inNight ? TEXT_INVERSE : TITLE_COLOR);
        titleLayout.draw(canvas);
        int titleHeight = titleLayout.getHeight();

        // Moves past the measured title height plus a 20-pixel gap to the content.
        canvas.translate(0, titleHeight + LAYOUT_GAP);
        // Content
        textPainter.setTextSize(BODY_TEXT_SIZE);
        textPainter.setColor(inNight ? TEXT_INVERSE : CONTENT_COLOR);
        contentLayout.draw(canvas);

        return result;
    }

    /**
     * Returns the written path, or null if the article is invalid, compression reports failure or
     * the file cannot be written.
     */
    public String generateImage(Article article, Bitmap bitmap, boolean inNight) {
        Bitmap calendar = drawCalendar(article, bitmap, inNight);
        if (calendar != null) {
            String imagePath = getImagePath(article, inNight);
            try {
                FileOutputStream out = new FileOutputStream(imagePath);
                boolean success;
                try {
                    // PNG is lossless, so Android ignores the quality value of 80.
                    success = calendar.compress(Bitmap.CompressFormat.PNG, 80, out);
                } finally {
                    // The stream is closed even if compress throws.
                    out.close();
                }
                if (success) {
                    return imagePath;
                } else {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The path is the calendar directory plus the article id, with "-n" for the night variant and
     * no extension.
     */
    public String getImagePath(Article article, boolean inNight) {
        StringBuilder builder = new StringBuilder();
        builder.append(calendarDir)
                .append(article.getId());
        if (inNight) {
            builder.append("-n");
        }
        return builder.toString();
    }

    public boolean imageExists(Article article, boolean inNight) {
        String imagePath = getImagePath(article, inNight);
        File file = new File(imagePath);
        return file.exists();
    }

    /**
     * Returns at once and does the work in the background. Nothing happens if the same id and
     * night flag is pending or its file already exists.
     */
    public void preloadImage(final Context context, final Article article, final boolean inNight) {
        checkInitialized();
        if (isPending(article, inNight)) {
            return;
        }
        if (!imageExists(article, inNight)) {
            // For id 42 in night mode the key is "42true", the same format isPending builds.
            final String pendingId = article.getId() + String.valueOf(inNight);
            // Added before the background work starts, so a repeat call during the load sees it in
            // isPending.
            pendingIds.add(pendingId);
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    Bitmap bitmap = null;
                    try {
                        // Glide loads the first image at its original size, caching the source
                        // data on disk, and get() blocks the IO thread until it is ready.
                        bitmap = Glide.with(context).load(article.getImages().get(0))
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .get();
                        // The result is ignored; if nothing was written, a later call will try
                        // again because imageExists stays false.
                        CalendarServer.getInstance().generateImage(article, bitmap, inNight);
                        subscriber.onNext(null);
                    } catch (InterruptedException e) {
                        subscriber.onError(e);
                    } catch (ExecutionException e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            // Both terminal handlers remove the key so the article can be
                            // preloaded again.
                            pendingIds.remove(pendingId);
                        }

                        @Override
                        public void onError(Throwable e) {
                            pendingIds.remove(pendingId);
                            DebugLog.error(CalendarServer.this, e.getLocalizedMessage(), e);
                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });
        }
    }

    /**
     * Blocks while Glide loads the cover image, and always renders the day variant. A file already
     * cached under id + "share" is returned without redrawing.
     */
    public String createShareImage(Context context, Article article) {
        File file = new File(context.getCacheDir(), article.getId() + "share");
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        Bitmap bitmap;
        try {
            bitmap = drawCalendar(article, Glide.with(context).load(article.getImages().get(0))
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .get(), false);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        Bitmap qrcode = BitmapFactory.decodeResource(context.getResources(), R.drawable.qrcode);
        // Adds 110 pixels below the card for the QR code and caption.
        Bitmap combine = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + 110, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(combine);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(BACKGROUND_COLOR);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // Copies the card without scaling and leaves out its last row; the border drawn next
        // frames the whole combined image.
        Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight() - 1);
        canvas.drawBitmap(bitmap, source, source, paint);
        paint.setColor(BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, combine.getWidth(), combine.getHeight(), paint);

        Rect qrDes = new Rect();
        // The QR code is drawn at 100x100 with left = 28 + 30 = 58 and top = card height - 12, so
        // it ends 88 pixels below the card inside the 110-pixel strip.
        qrDes.left = CONTENT_OFFSET_X + 30;
        qrDes.top = bitmap.getHeight() - TITLE_TOP_MARGIN + 20;
        qrDes.right = qrDes.left + 100;
        qrDes.bottom = qrDes.top + 100;
        canvas.drawBitmap(qrcode, null, qrDes, paint);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        textPaint.setTextSize(22);
        textPaint.setColor(Color.parseColor("#b9b9b9"));
        // The caption wraps at 200 pixels with 1.5 line spacing and sits 10 pixels right of the QR
        // code and 20 below its top.
        StaticLayout tips = new StaticLayout("长按二维码\n下载好看的示例精选", textPaint, 200, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0f, false);
        canvas.translate(qrDes.left + qrDes.width() + 10, qrDes.top + 20);
        tips.draw(canvas);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The compress result is not checked; the path is returned whenever the stream
                // writes without an IOException.
                combine.compress(Bitmap.CompressFormat.PNG, 80, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isPending(Article article, boolean inNight) {
        String pendingId = article.getId() + String.valueOf(inNight);
        return pendingIds.contains(pendingId);
    }

    /**
     * Returns half the gap between the text size and the real glyph height. For size 54 and a
     * 40-pixel glyph box it gives 7, and callers subtract it from the text size to get the
     * baseline.
     */
    private int getTextCenterOffset(TextPaint textPainter, String text) {
        Rect rect = new Rect();
        textPainter.getTextBounds(text, 0, text.length(), rect);
        return (int) ((textPainter.getTextSize() - rect.height()) / 2);
    }

    /**
     * Needs a calendar article with a non-zero picked date and a non-null title and content;
     * drawCalendar returns null otherwise.
     */
    private boolean isValidArticle(Article article) {
        return article != null
                && article.isCalendarArticle()
                && (article.getDate_picked() != 0)
                && (article.getTitle() != null)
                && (article.getContent() != null);
    }

    /**
     * Called by drawCalendar and preloadImage, so a share image requested before init also fails
     * here.
     */
    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("CalendarServer hasn't been initialized yet. Call init(Context) first.");
        }
    }
}
