/*
 * Binds an app recommendation to a list card: name, summary and an icon loaded with Glide. Tapping
 * the card opens the recommendation's URL with an ACTION_VIEW intent.
 */
package com.veltadex.android.ui.card;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.model.AppRecommendation;

public class AppRecommendHolder extends CardViewHolder<AppRecommendation> {

    private ImageView iconView;
    private TextView nameView;
    private TextView describeView;
    private AppRecommendation appRecommendation;

    public AppRecommendHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.app_icon);
        nameView = (TextView) itemView.findViewById(R.id.app_name);
        describeView = (TextView) itemView.findViewById(R.id.app_describe);
    }

    @Override
    public void bind(final AppRecommendation appRecommendation, int position) {
        nameView.setText(appRecommendation.getAppName());
        describeView.setText(appRecommendation.getAppSummary());
        // Glide loads the icon URL asynchronously into iconView, using the item view's context.
        Glide.with(itemView.getContext()).load(appRecommendation.getAppIcon()).into(iconView);
        // Each bind replaces the click listener. A recycled card therefore always opens the URL of
        // the recommendation it was last bound to, which the anonymous class captures as the final
        // parameter.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The URL string is parsed on every tap rather than at bind time. The system picks
                // whatever activity handles ACTION_VIEW for that URI.
                Uri uri = Uri.parse(appRecommendation.getAppUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                itemView.getContext().startActivity(intent);
            }
        });
    }

}
