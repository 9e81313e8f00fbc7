package com.veltadex.android.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.FlowingBoardApi;
import com.veltadex.android.model.AppRecommendation;
import com.veltadex.android.model.FlowingBoard;
import com.veltadex.android.ui.adapter.HeaderFooterAdapter;
import com.veltadex.android.ui.card.AppRecommendHolder;
import com.veltadex.android.ui.card.CardItem;
import com.veltadex.android.ui.card.CardViewHolder;

import e.a.b.a_2;
import e.d.p;
import e.g_2;
import e.i.c_2;
import e.n;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the items of the first advertise flowing board as app recommendation rows.
 */
public class RecommendAppActivity extends BaseActivity {

    private HeaderFooterAdapter<AppRecommendation> adapter;
    private List<AppRecommendation> recommendations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_app);

        initToolbar();
        toolbarTitle.setTextAppearance(this, R.style.AppTheme_Toolbar_Narrow_Title);
        setToolbarTitle(getResources().getString(R.string.app_recommend_toolbar_title));

        // The adapter is built on this same list instance, so items added to it later appear after
        // notifyDataSetChanged. Replacing the list would cut it off from the adapter.
        recommendations = new ArrayList<>();

        RecyclerView appList = (RecyclerView) findView(R.id.app_list);
        appList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new HeaderFooterAdapter<>(this, recommendations);
        adapter.addProvider(new CardItem(-3, 0) {
            @Override
            public CardViewHolder createViewHolder(Context context, ViewGroup parent) {
                // attachToRoot is false because the RecyclerView attaches each row itself.
                return new AppRecommendHolder(
                        LayoutInflater.from(context).inflate(R.layout.item_recommend_app, parent, false));
            }
        });
        appList.setAdapter(adapter);

        loadRecommendations();
    }

    @Override
    protected void onToolbarNavigationClick(View navButtonView) {
        finish();
    }

    // -- Method to fetch data from network

    private void loadRecommendations() {
        ApiClient
                .getInstance()
                .getService(FlowingBoardApi.class)
                .getAdvertiseFlowingBoard()
                .d(c_2.e())
                .n(new p<List<FlowingBoard<AppRecommendation>>, g_2<AppRecommendation>>() {
                    @Override
                    public g_2<AppRecommendation> a(List<FlowingBoard<AppRecommendation>> flowingBoards) {
                        // Only the first board's items are used, and later boards are ignored. An
                        // empty board list returns null here instead of a sequence.
                        return (flowingBoards.size() > 0) ? g_2.d(flowingBoards.get(0).getItems()) : null;
                    }
                })
                .l(new p<AppRecommendation, Boolean>() {
                    @Override
                    public Boolean a(AppRecommendation recommendation) {
                        // Recommendations with a null app number are dropped before they reach the
                        // list.
                        return recommendation.getAppNum() != null;
                    }
                })
                .a(a_2.a())
                .b(new n<AppRecommendation>() {
                    @Override
                    public void m_() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void a(Throwable e) {
                        // Errors are only printed, so the list keeps whatever was already added.
                        e.printStackTrace();
                    }

                    @Override
                    public void a_(AppRecommendation recommendation) {
                        addRecommendation(recommendation);
                    }

                    private void addRecommendation(AppRecommendation recommendation) {
                        // Adding to the list does not redraw the rows. notifyDataSetChanged is
                        // called only from m_.
                        recommendations.add(recommendation);
                    }
                });
    }
}
