/*
 * Process-wide holder of an Article list, reached through getInstance. getInstance uses the
 * holder-class idiom, so the single instance is built by the class loader on first access.
 * Articles passed to addToList are cloned before being stored, so the shared list never holds the
 * caller's objects.
 */
package com.veltadex.android.guokrcollection.io;

import com.veltadex.android.guokrcollection.io.data.Article;

import java.util.ArrayList;

public class DataCenter {

    private ArrayList<Article> mArticles = new ArrayList<>();

    private static final String TAG = DataCenter.class.getSimpleName();

    DataCenter() {

    }

    public static DataCenter getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the live list itself rather than a copy, so changes made by a caller alter the
     * shared state.
     */
    public ArrayList<Article> getArticles() {
        return mArticles;
    }

    private void addToListByDataBase(int fromPage,int page){

    }

    /**
     * Each element is cloned before it is added. Later edits to the caller's Articles therefore do
     * not reach mArticles, though each images array is still shared because clone copies it by
     * reference.
     */
    private void addToList(ArrayList<Article> articles){
        int size = articles.size();
        for (int i = 0; i < size; i++) {
            Article article = articles.get(i).clone();
            mArticles.add(article);
        }
    }

    private void setArticleVisited(int ID){

    }
    private Article getArticleFromList(){

        return null;
    }
    private static class InstanceHolder {
        public static DataCenter instance = new DataCenter();

        private InstanceHolder() {
        }
    }
}
