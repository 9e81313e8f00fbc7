/*
 * Shows a vertical list of recommended apps fetched from the network. onCreate sets up the
 * toolbar, an empty list and a header/footer adapter that draws each row with AppRecommendHolder,
 * then starts the request. The request runs on an IO thread and takes the items of the first board
 * returned. It drops items without an app number and appends the rest, on the main thread, to the
 * same list object given to the adapter. The subscription is kept so onDestroy can cancel it.
 */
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

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Observable;
import rx.schedulers.Schedulers;
import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.List;

public class RecommendAppActivity extends BaseActivity {

    private HeaderFooterAdapter<AppRecommendation> adapter;
    private List<AppRecommendation> recommendations;
    /**
     * Held only so onDestroy can unsubscribe; it is assigned by loadRecommendations.
     */
    private Subscription subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_app);

        initToolbar();
        toolbarTitle.setTextAppearance(this, R.style.AppTheme_Toolbar_Narrow_Title);
        setToolbarTitle(getResources().getString(R.string.app_recommend_toolbar_title));

        // Created before the adapter, because this list object is handed to the adapter and is the
        // one onNext later appends to.
        recommendations = new ArrayList<>();

        RecyclerView appList = (RecyclerView) findView(R.id.app_list);
        appList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new HeaderFooterAdapter<>(this, recommendations);
        // Registers the row provider that inflates item_recommend_app into an AppRecommendHolder
        // for each recommendation.
        adapter.addProvider(new CardItem(-3, 0) {
            @Override
            public CardViewHolder createViewHolder(Context context, ViewGroup parent) {
                return new AppRecommendHolder(
                        LayoutInflater.from(context).inflate(R.layout.item_recommend_app, parent, false));
            }
        });
        appList.setAdapter(adapter);

        // Called last, so the list and adapter already exist when results start arriving.
        loadRecommendations();
    }

    @Override
    protected void onToolbarNavigationClick(View navButtonView) {
        // The toolbar's navigation button just closes the screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels a request still in flight, so no callback touches the list or adapter after the
        // activity is destroyed; the null check covers a subscription that was never assigned.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    // -- Method to fetch data from network

    private void loadRecommendations() {
        subscription = ApiClient
                .getInstance()
                .getService(FlowingBoardApi.class)
                .getAdvertiseFlowingBoard()
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<FlowingBoard<AppRecommendation>>, Observable<AppRecommendation>>() {
                    @Override
                    public Observable<AppRecommendation> call(List<FlowingBoard<AppRecommendation>> flowingBoards) {
                        return (flowingBoards.size() > 0) ? Observable.from(flowingBoards.get(0).getItems()) : null;
                    }
                })
                .filter(new Func1<AppRecommendation, Boolean>() {
                    @Override
                    public Boolean call(AppRecommendation recommendation) {
                        return recommendation.getAppNum() != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AppRecommendation>() {
                    @Override
                    public void onCompleted() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are printed, and rows already added are shown.
                        e.printStackTrace();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNext(AppRecommendation recommendation) {
                        addRecommendation(recommendation);
                    }

                    private void addRecommendation(AppRecommendation recommendation) {
                        // Adding to the list does not redraw the rows. notifyDataSetChanged is
                        // called only from onCompleted.
                        recommendations.add(recommendation);
                    }
                });
    }
}
