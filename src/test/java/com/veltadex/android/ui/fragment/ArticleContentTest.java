/*
 * Opens articles from the home list or from a source's list and checks what the detail page shows
 * beyond the article text: hot replies, related articles, the source line, calendar and picture
 * pages, video and outside links. Each test starts the app from the launcher, taps a card and
 * waits with pageLoaded or settle. It then either reads the shown page's views or calls the page's
 * JavaScript bridge and WebViewClient directly, as the web page would. Started screens are read as
 * intents from the shadow; where the next screen matters, it is built from that intent and brought
 * to the front.
 */
package com.veltadex.android.ui.fragment;

import static com.veltadex.android.ui.activity.ArticlePages.card;
import static com.veltadex.android.ui.activity.ArticlePages.nextStarted;
import static com.veltadex.android.ui.activity.ArticlePages.pager;
import static com.veltadex.android.ui.activity.ArticlePages.swipeToNext;
import static com.veltadex.android.ui.activity.ArticlePages.webView;
import static com.veltadex.android.ui.activity.ArticlePages.pageLoaded;
import static com.veltadex.android.ui.activity.ArticlePages.pageUrl;
import static com.veltadex.android.ui.activity.ArticlePages.settle;
import static com.veltadex.android.ui.activity.ArticlePages.shownPage;
import static com.veltadex.android.ui.activity.ArticlePages.shownUrl;
import static com.veltadex.android.ui.activity.ArticlePages.startDetail;
import static com.veltadex.android.ui.activity.ArticlePages.tap;
import static com.veltadex.android.ui.activity.ArticlePages.toFront;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.android.R;
import com.veltadex.android.core.util.JdUtil;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.core.util.TaobaoLauncher;
import com.veltadex.android.model.SourceData;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.ArticlePages;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.activity.HtmlVideoActivity;
import com.veltadex.android.ui.activity.ImageBrowserActivity;
import com.veltadex.android.ui.activity.MainActivity;
import com.veltadex.android.ui.activity.ReplyListActivity;
import com.veltadex.android.ui.activity.Screens;
import com.veltadex.android.ui.activity.SourceDetailActivity;
import com.veltadex.android.ui.activity.StartApp;
import com.veltadex.android.ui.dialog.ImageOptionsDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * What the article page shows around the article and where its parts lead, against the stub
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleContentTest {

    /**
     * Screens runs as a rule around each test, as in the other activity tests.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void hotRepliesAndRelatedArticlesShowUnderTheArticleAndOpen() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "Why the night sky is dark")));
        // pageLoaded waits until the article's page has loaded, so the holders read below carry
        // server data.
        pageLoaded(detail);
        ArticleDetailBaseFragment page = shownPage(detail);

        // the liked replies, most liked first; all of them a tap away
        View hotReplies = page.getView().findViewById(R.id.hotCommentsHolder);
        // The expected order puts the reply with more likes first.
        assertEquals(Arrays.asList("So the sky gets darker the longer we wait?", "Darkness as a clock: lovely idea."),
                texts((ViewGroup) hotReplies.findViewById(R.id.container), R.id.reply_content));
        // The "view all" link opens ReplyListActivity for this article, whose pick_id is 1.
        Intent replies = tap(detail, hotReplies.findViewById(R.id.viewAllComments));
        assertEquals(ReplyListActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals(1, replies.getIntExtra("pick_id", 0));

        // the three most liked articles, as the home list orders them
        ViewGroup related = (ViewGroup) page.getView().findViewById(R.id.recommendHolder).findViewById(R.id.container);
        // Related cards may be plain or calendar cards, so both title ids are read; the expected
        // list starts with the open article itself.
        assertEquals(Arrays.asList("Why the night sky is dark", "A sourdough starter in seven days", "How bees agree on a new home"),
                texts(related, R.id.article_title, R.id.calendar_title));
        // The third related card is the bees article, whose page address is pageUrl(4).
        ArticleDetailActivity relatedDetail = startDetail(tap(detail, related.getChildAt(2)));
        assertEquals(pageUrl(4), shownUrl(relatedDetail));
    }

    @Test
    public void sourceLineOpensTheSourcesArticlesAndACalendarAmongThemIsDatedFromItsArticle() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "Fixing a bicycle chain on the road")));
        pageLoaded(detail);
        View sourceLine = shownPage(detail).getView().findViewById(R.id.sourceHolder);
        assertEquals("Hometown Daily", ((TextView) sourceLine.findViewById(R.id.title)).getText().toString());

        Intent sourcePage = tap(detail, sourceLine.findViewById(R.id.relativeLayout));
        // The intent hands the whole SourceData object to the source screen as a serializable
        // extra.
        assertEquals("Hometown Daily", ((SourceData) sourcePage.getSerializableExtra("source")).getTitle());

        // among the source's articles, a calendar
        Activity source = toFront(Robolectric.buildActivity(SourceDetailActivity.class, sourcePage).setup().get());
        settle(1000);
        ArticleDetailActivity calendar = startDetail(openCalendar(source, card(source, R.id.recyclerView, "A sourdough starter in seven days")));
        // An article opened from a calendar card is shown by CalendarDetailFragment.
        assertTrue(shownPage(calendar) instanceof CalendarDetailFragment);
        // the calendar's share names its day
        Calendar date = Calendar.getInstance();
        // The share text must end with a space and this fixed instant written as year, month and
        // day in the default time zone, each followed by 年, 月 or 日; Calendar.MONTH counts from
        // zero, hence the plus one.
        date.setTimeInMillis(1717113600000L);
        String shared = tap(calendar, ArticleActionsTest.share(calendar).findViewById(R.id.other)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith(" " + date.get(Calendar.YEAR) + "年" + (date.get(Calendar.MONTH) + 1) + "月" + date.get(Calendar.DAY_OF_MONTH) + "日"));
    }

    @Test
    public void calendarArticleShowsItsCalendarAndATapOpensTheDrawnCalendarImage() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(openCalendar(main, card(main, R.id.article_list, "A sourdough starter in seven days")));
        ArticleDetailBaseFragment page = shownPage(detail);
        // Opened from the home list as well, a calendar card gives a calendar page whose
        // favor_full image has a drawable.
        assertTrue(page instanceof CalendarDetailFragment);
        assertTrue(((ImageView) page.getView().findViewById(R.id.favor_full)).getDrawable() != null);
        View calendarCard = page.getView().findViewById(R.id.calendarHolder);
        assertEquals("A sourdough starter in seven days", ((TextView) calendarCard.findViewById(R.id.calendar_title)).getText().toString());

        // Tapping the calendar card starts the image browser with exactly one address: a local
        // file, drawn from the calendar, that must not be empty.
        Intent image = tap(detail, calendarCard);
        List<String> urls = image.getStringArrayListExtra("key_image_urls");
        assertEquals(1, urls.size());
        assertTrue(new File(urls.get(0)).length() > 0);
        ImageBrowserActivity browser = toFront(Robolectric.buildActivity(ImageBrowserActivity.class, image).setup().get());
        ImageView shown = ArticlePages.shownView(browser.getWindow().getDecorView(), R.id.imageView);
        // The browser's picture may arrive late, so the test polls up to 40 times, 100 ms apart,
        // for its drawable.
        for (int i = 0; i < 40 && shown.getDrawable() == null; i++) {
            settle(100);
        }
        assertTrue(shown.getDrawable() != null);
    }

    @Test
    public void pictureOpensTheImageBrowserAtItWhereALongPressSavesIt() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "Paper maps in a digital age")));
        pageLoaded(detail);
        // the page's second picture is tapped
        bridge(detail).onImageClick("2");
        Intent pictures = nextStarted(detail);
        assertEquals(Arrays.asList("http://img.example/images/map-1.png", "http://img.example/images/map-2.png", "http://img.example/images/map-3.png"),
                pictures.getStringArrayListExtra("key_image_urls"));

        ImageBrowserActivity browser = toFront(Robolectric.buildActivity(ImageBrowserActivity.class, pictures).setup().get());
        ViewPager pager = pager(browser);
        // Pager items count from zero, so the second picture is item 1; one swipe shows the third.
        assertEquals(1, pager.getCurrentItem());
        swipeToNext(pager);
        assertEquals(2, pager.getCurrentItem());

        // a long press on the picture, once it shows, offers to save it
        ImageView picture = ArticlePages.shownView(browser.getWindow().getDecorView(), R.id.imageView);
        for (int i = 0; i < 40 && picture.getDrawable() == null; i++) {
            settle(100);
        }
        // Down and up are 1000 ms apart, with a second of settling between them, so the press
        // counts as a long one.
        long down = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle(1000);
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        ImageOptionsDialog options = null;
        // The options dialog is found by scanning the browser's fragments for an
        // ImageOptionsDialog.
        for (Fragment fragment : browser.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageOptionsDialog) {
                options = (ImageOptionsDialog) fragment;
            }
        }
        options.getDialog().findViewById(R.id.save).performClick();
        // The save is not done at once; the loop waits up to 4 seconds for its toast.
        for (int i = 0; i < 40 && !"图片已保存".equals(ShadowToast.getTextOfLatestToast()); i++) {
            settle(100);
        }
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
        // The file is named by the md5 of the third picture's address, the one shown when pressed,
        // under veltadex in the public Pictures directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "veltadex/" + StringUtil.md5("http://img.example/images/map-3.png") + ".png");
        assertTrue(saved.length() > 0);
    }

    @Test
    public void videoOpensThePlayerOnWifiAtOnceElseAfterTheDataPrompt() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "Morning routines of long sleepers")));
        pageLoaded(detail);
        // on mobile data the user confirms first
        bridge(detail).onVideoClick();
        settle(200);
        DialogFragment prompt = (DialogFragment) shownPage(detail).getChildFragmentManager().findFragmentByTag("dataUsageDialog");
        // Confirming opens HtmlVideoActivity with the article's video address in key_url.
        Intent video = tap(detail, prompt.getDialog().findViewById(R.id.dialog_positive_btn));
        assertEquals(HtmlVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://img.example/videos/8.mp4", video.getStringExtra("key_url"));

        ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network becomes a connected Wi-Fi network; the same bridge call then
        // starts the player at once, with no prompt and no settle.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        bridge(detail).onVideoClick();
        assertEquals(HtmlVideoActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
    }

    @Test
    public void outsideLinksOpenTheBrowserOrTheShopsApps() throws Exception {
        MainActivity main = StartApp.startFromLauncher();
        ArticleDetailActivity detail = startDetail(tap(main, card(main, R.id.article_list, "How bees agree on a new home")));
        pageLoaded(detail);
        WebView webView = webView(shownPage(detail));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true means the page handles the link itself; an ordinary address opens
        // BrowserActivity with the link in the "url" extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/bees"));
        Intent browser = nextStarted(detail);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.example.org/bees", browser.getStringExtra("url"));

        // with the shops' apps installed, their links go to them
        install(TaobaoLauncher.TAOBAO_PACKAGE);
        install(JdUtil.JD_PACKAGE);
        client.shouldOverrideUrlLoading(webView, "https://item.taobao.com/item.htm?id=7");
        // A taobao item link is handed over with the taobao scheme and the rest of the address
        // unchanged.
        assertEquals("taobao://item.taobao.com/item.htm?id=7", nextStarted(detail).getDataString());
        client.shouldOverrideUrlLoading(webView, "https://item.jd.com/7.html");
        Intent jd = nextStarted(detail);
        // A jd link keeps its https address but is addressed to the JD app's package.
        assertEquals(JdUtil.JD_PACKAGE, jd.getPackage());
        assertEquals("https://item.jd.com/7.html", jd.getDataString());
    }

    /**
     * Taps the calendar's card until it opens: it waits ("稍等") for its calendar image first.
     */
    private static Intent openCalendar(Activity list, View card) throws InterruptedException {
        Intent calendarPage = null;
        toFront(list);
        // The list screen is put in front first; each round taps, settles 250 ms and checks for a
        // started screen, up to 40 rounds, and null comes back if the calendar never opens.
        for (int i = 0; i < 40 && calendarPage == null; i++) {
            card.performClick();
            settle(250);
            calendarPage = shadowOf(list).getNextStartedActivity();
        }
        return calendarPage;
    }

    private static ArticleDetailBaseFragment.WebBridge bridge(ArticleDetailActivity detail) {
        // The bridge is the object registered on the shown page's WebView under the name
        // VeltadexBridge, read through the shadow.
        return (ArticleDetailBaseFragment.WebBridge) shadowOf(webView(shownPage(detail))).getJavascriptInterface("VeltadexBridge");
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * For each row, every id found yields one trimmed text: a row with none of the ids adds
     * nothing, and a row with several adds them in id order.
     */
    private static List<String> texts(ViewGroup rows, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : ids) {
                TextView text = (TextView) rows.getChildAt(i).findViewById(id);
                if (text != null) {
                    texts.add(text.getText().toString().trim());
                }
            }
        }
        return texts;
    }
}
