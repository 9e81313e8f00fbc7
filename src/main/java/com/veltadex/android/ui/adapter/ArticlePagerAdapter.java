package com.veltadex.android.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.veltadex.android.model.Article;
import com.veltadex.android.ui.fragment.ArticleDetailFragment;
import com.veltadex.android.ui.fragment.CalendarDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One detail page per article: calendar articles get the calendar page, all others the article
 * page. The adapter keeps its own copy of the list; later pages are added at the end, without the
 * articles it holds already (the loaders' sources overlap: memory, database and server).
 */
public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    private List<Article> articles;

    public ArticlePagerAdapter(FragmentManager fm, List<Article> articles) {
        super(fm);
        this.articles = new ArrayList<>(articles);
    }

    @Override
    public Fragment getItem(int position) {
        Article article = articles.get(position);
        return article.isCalendarArticle() ?
                CalendarDetailFragment.newInstance(article) :
                ArticleDetailFragment.newInstance(article);
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    /**
     * A null list, which the detail page's loader emits when it has nothing to load, adds nothing.
     */
    public void addArticles(List<Article> articles) {
        if (articles != null) {
            for (Article article : articles) {
                if (!this.articles.contains(article)) {
                    this.articles.add(article);
                }
            }
            notifyDataSetChanged();
        }
    }

    public List<Article> getArticles() {
        return articles;
    }

}
