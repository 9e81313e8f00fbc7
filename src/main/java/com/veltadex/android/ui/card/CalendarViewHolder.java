/*
 * Renders a picked article as a calendar page. Weekday, day-and-month and year labels come from
 * the article's picked date, followed by its first image, title and content. Each label has a hint
 * view set to the measured pixel width of the label's text, without the padding spaces. A bind
 * also asks CalendarServer to preload any missing image for both the current and the opposite
 * night-mode setting. A tap opens the detail page only once the image for the current mode exists;
 * until then a short toast is shown.
 */
package com.veltadex.android.ui.card;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.util.ImageUrlUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.CalendarServer;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 显示在日历中的文章列表单项布局。
 *
 */
public class CalendarViewHolder extends BaseArticleViewHolder {

    protected TextView day;
    protected TextView dayHint;
    protected TextView date;
    protected TextView dateHint;
    protected TextView year;
    protected TextView yearHint;
    protected ImageView calendarImage;
    protected ImageView hole1;
    protected ImageView hole2;
    protected TextView title;
    protected TextView summary;

    /**
     * One Calendar is reused for every bind; each bind sets its time again, so no date carries
     * over from an earlier article.
     */
    private Calendar calendar = Calendar.getInstance();

    public CalendarViewHolder(View itemView, int clickType) {
        super(itemView, clickType);
        day = findView(R.id.calendar_day);
        dayHint = findView(R.id.calendar_day_hint);
        date = findView(R.id.calendar_date);
        dateHint = findView(R.id.calendar_date_hint);
        year = findView(R.id.calendar_year);
        yearHint = findView(R.id.calendar_year_hint);
        calendarImage = findView(R.id.calendar_image);
        hole1 = findView(R.id.calendar_hole_1);
        hole2 = findView(R.id.calendar_hole_2);
        title = findView(R.id.calendar_title);
        summary = findView(R.id.calendar_summary);
    }

    @Override
    public int getViewType() {
        return HolderType.HOLDER_PLAIN;
    }

    @Override
    public void bind(Article article, int position) {
        super.bind(article, position);
        // All three date labels below are read from this calendar after it is set to the picked
        // date.
        calendar.setTimeInMillis(toMillis(this.article.getDate_picked()));
        // The hole drawables switch on isNightModeOn: the night variant is used when it is
        // true.
        if (AppSettings.isNightModeOn()) {
            hole1.setImageResource(R.drawable.calendar_hole_night);
            hole2.setImageResource(R.drawable.calendar_hole_night);
        } else {
            hole1.setImageResource(R.drawable.calendar_hole);
            hole2.setImageResource(R.drawable.calendar_hole);
        }

        // The weekday uses the English short form, such as "Mon", whatever the device locale. Its
        // width is measured without the surrounding spaces that are added to the label.
        String dayText = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
        float width = day.getPaint().measureText(dayText);
        dayHint.setWidth((int) width);
        day.setText(" " + dayText + " ");

        // The day is zero-padded to two digits and followed by the English short month name; day 5
        // of March gives "05 Mar".
        String dateText = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DATE)) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        width = date.getPaint().measureText(dateText);
        dateHint.setWidth((int) width);
        date.setText(" " + dateText + " ");

        // The year is printed as a plain number, with no grouping separator.
        String yearText = String.valueOf(calendar.get(Calendar.YEAR));
        width = year.getPaint().measureText(yearText);
        yearHint.setWidth((int) width);
        year.setText(" " + yearText + " ");

        List<String> images = this.article.getImages();
        // Only the first image is shown, loaded through ImageUrlUtil.resize; a null or empty list
        // loads nothing.
        if (images != null && images.size() > 0) {
            com.bumptech.glide.Glide.with(itemView.getContext()).load(ImageUrlUtil.resize(images.get(0))).asBitmap().into(calendarImage);
        }
        title.setText(this.article.getTitle());
        // The summary view shows the article's content field, not its summary.
        summary.setText(this.article.getContent());

        // Both the current-mode image and the opposite-mode image are requested, each only when
        // missing, so both exist whichever mode is active at tap time.
        if (!CalendarServer.getInstance().imageExists(this.article, AppSettings.isNightModeOn()))
            CalendarServer.getInstance().preloadImage(VeltadexHandpick.context, this.article, AppSettings.isNightModeOn());
        if (!CalendarServer.getInstance().imageExists(this.article, !AppSettings.isNightModeOn()))
            CalendarServer.getInstance().preloadImage(VeltadexHandpick.context, this.article, !AppSettings.isNightModeOn());
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.home_item_holder:
                // A tap needs the image for the current mode. Even when that image exists, the
                // page opens only if the article has at least one image; otherwise the tap does
                // nothing.
                if (CalendarServer.getInstance().imageExists(this.article, AppSettings.isNightModeOn())) {
                    if (this.article.getImages() != null && this.article.getImages().size() > 0) {
                        openDetail();
                    }
                } else {
                    // When the image is not there yet, a short "稍等" toast is shown through the
                    // instrumentation agent and no page opens.
                    Toast toast = Toast.makeText(itemView.getContext(), "稍等", Toast.LENGTH_SHORT);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                }
                break;
        }
    }

}
