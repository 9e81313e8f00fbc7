/*
 * Shows a date header row built from the article's fixed picked date, printed as year, month and
 * day with Chinese unit characters. Its vertical padding depends on the row's position and the
 * click type.
 */
package com.veltadex.android.ui.card;

import android.view.View;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.model.Article;

import java.util.Calendar;
import java.util.Locale;

public class DateHeaderViewHolder extends BaseArticleViewHolder {

    protected TextView dateText;
    protected int padding;

    public DateHeaderViewHolder(View itemView, int clickType) {
        super(itemView, clickType);
        // The view is found with findViewById directly, so the result is cast explicitly.
        dateText = (TextView) itemView.findViewById(R.id.date_text);
        // The padding is read once from the dimension resource as whole pixels and reused on every
        // bind.
        padding = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.home_date_divider_padding_v);
    }

    @Override
    public int getViewType() {
        return HolderType.HOLDER_TEXT;
    }

    @Override
    public void bind(Article article, int position) {
        super.bind(article, position);
        // Top padding goes only on the first header: position 1 for ITEM_DETAIL, otherwise
        // position 0. All other headers get bottom padding only.
        if (clickType == ClickType.ITEM_DETAIL && position == 1){
            dateText.setPadding(0, padding, 0, padding);
        } else if (position == 0){
            dateText.setPadding(0, padding, 0, padding);
        } else {
            dateText.setPadding(0, 0, 0, padding);
        }

        Calendar c = Calendar.getInstance();
        // Calendar months count from 0, so 1 is added below; month index 2 prints as 3.
        c.setTimeInMillis(this.article.getFixedDatePicked());
        String date = String.format(Locale.getDefault(),
                "%d年%d月%d日", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        dateText.setText(date);
    }

}
