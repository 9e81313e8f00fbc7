/*
 * Robolectric tests that drive the replies screen and the article page's reply section against the
 * stub server, with native graphics so text layouts and drawing are real. Each test opens a screen
 * through openArticle or openReplies, which block until loaded content shows. It then acts on that
 * screen through press, pressText, longPress and swipeUp, which build MotionEvents in window
 * coordinates and dispatch them to the root view. Work on io threads is awaited by waitUntil,
 * which sleeps and idles the main looper until a condition holds. Each result is checked twice: on
 * the views and toasts, and on the server's own state read back over HTTP by serverReplies or
 * getReceived.
 */
package com.veltadex.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltadex.android.R;
import com.veltadex.android.server.AuthManagerTest;
import com.veltadex.android.ui.view.ReplyEditor;
import com.veltadex.android.ui.view.ReplyHtmlView;
import com.veltadex.android.ui.view.helper.ReplyImageSpan;
import com.veltadex.android.ui.view.helper.ReplyQuoteSpan;
import com.veltadex.android.ui.view.helper.ReplyURLSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Replies against the stub server, touched as a finger touches them: the replies screen
 * (ReplyListActivity with ReplyEditor and ReplyHtmlView) for reading, posting behind the
 * phone-binding gate, liking and the long-press options; then the same from the article's page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplyListTest {

    /**
     * Before each test the rule resets the app's singletons and starts a fresh stub server, and
     * after it logs the user out and stops the server; its server field is the one the tests log
     * in against, bind phones with and read reports from.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void theArticlesRepliesShowPageByPageWithQuotesLinksPicturesAndAFoldedTail() throws Exception {
        // the reply counter on the article's page opens its replies
        ArticleDetailActivity article = openArticle(6);
        // Child 1 of the page's ReplyEditor is pressed as the reply counter; Robolectric only
        // records the started intent, so the replies screen is built from that intent by hand on
        // the next line.
        press(((ReplyEditor) article.findViewById(R.id.reply_editor)).getChildAt(1), 0);
        ReplyListActivity screen = Robolectric.buildActivity(ReplyListActivity.class,
                shadowOf(article).getNextStartedActivity()).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.reply_list);
        // The first page loads on io threads, so the list has no rows right after setup.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // The first page holds 20 replies, and the scrolling below relies on this count to tell
        // when a second page has been appended.
        assertEquals(20, list.getAdapter().getItemCount());

        // newest first: a long reply folded after ten lines, whose tail unfolds it
        ReplyHtmlView longReply = shownReply(list, "Step 1:");
        // The window is drawn once before the long reply is read, so that whatever the views do
        // while drawing has run before the folding is checked.
        draw(screen);
        // (?s) lets the dot cross line breaks: the folded text must run through Step 10 and end
        // with whitespace and the 全文 tail, so Steps 11 and 12 are not shown.
        assertTrue(longReply.getText().toString().matches("(?s).*Step 10: check every link.\\s+全文"));
        pressText(longReply, "全文");
        // After the tail is pressed, the whole text shows, now ending with Step 12, a blank line
        // and 收起.
        assertTrue(longReply.getText().toString().endsWith("Step 12: wipe off the oil.\n\n收起"));
        // assertSpan demands exactly one span of the class in each reply and compares the trimmed
        // text it covers; for the picture that text is the single object replacement character
        // U+FFFC.
        assertSpan(shownReply(list, "引用@Reader 的话: A guide"), ReplyQuoteSpan.class, "引用@Reader 的话: A guide");
        assertSpan(shownReply(list, "A guide:"), ReplyURLSpan.class, "the chain page");
        assertSpan(shownReply(list, "My roadside kit:"), ReplyImageSpan.class, "\uFFFC");

        // the next page comes when the list is scrolled to its end
        for (int i = 0; i < 10 && list.getAdapter().getItemCount() == 20; i++) {
            // Each pass swipes and then waits for the fling to settle; the loop ends as soon as
            // the count leaves 20, or after ten swipes.
            swipeUp(list);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
                }
            });
        }
        // The count is awaited apart from the loop, since the next page may still be loading when
        // the loop stops; 23 means the second page brought 3 replies.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 23;
            }
        });
        // shownReply starts again from the top and scrolls down, so it also reaches rows that came
        // with the second page.
        assertNotNull(shownReply(list, "Chain note 1."));
    }

    @Test
    public void anArticleWithoutRepliesShowsTheHintWhoseLinkFocusesTheEditor() throws Exception {
        // Article 7 has no replies, so openReplies returns once the empty hint is visible rather
        // than on a first row.
        ReplyListActivity screen = openReplies(7);
        TextView hint = (TextView) screen.findViewById(R.id.reply_empty_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("还木有人评论！快来抢沙发！", hint.getText().toString());

        // Only the words 抢沙发 are pressed, the part of the hint that moves focus to the editor's
        // text field.
        pressText(hint, "抢沙发");
        assertTrue(editText(screen).hasFocus());
    }

    @Test
    public void aReplyAndAQuotingReplyArePostedAfterThePhoneIsBound() throws Exception {
        // The user logs in first, since a logged-out send starts LoginActivity instead, as a later
        // test shows.
        AuthManagerTest.logIn(screens.server);
        final ReplyListActivity screen = openReplies(1);
        editText(screen).setText("Dark skies need dark towns.");
        // A hold of 0 ms makes the press a tap: down and up with only an idle of the main looper
        // between them.
        press(sendView(screen), 0);

        // a user without a phone binds one first; nothing is sent before
        assertNotNull(dialogView(screen, "BindPhoneDialog"));
        // The server still holds the article's three replies, so the typed reply waits behind the
        // phone-binding dialog.
        assertEquals(3, serverReplies(1).size());
        // Once the phone is bound, the pending reply is sent without another press of send.
        bindPhone(screens.server, screen, "13800000000");
        waitUntil(toastShown("发送成功"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.reply_list);
        // Four rows: the three replies plus the new one, which the list shows first.
        waitForRows(list, 4);
        assertEquals("Dark skies need dark towns.", replyText(list, 0));
        // The server keeps the posted text as HTML, wrapped in a paragraph with a trailing
        // newline; index 0 on the server is the newest reply, as on screen.
        assertEquals("<p>Dark skies need dark towns.</p>\n", serverReplies(1).get(0).get("html").getAsString());

        // a tapped reply is quoted by the next one, now sent at once
        press(list.getChildAt(1).findViewById(R.id.reply_content), 0);
        // Pressing a reply's content (row 1, the editor's reply) makes it the target: the editor's
        // hint turns to 回复@, the author and the start of that reply.
        assertTrue(editText(screen).getHint().toString().startsWith("回复@Editor Notquite:"));
        editText(screen).setText("Thanks!");
        // With the phone now bound, this send posts at once, without the dialog.
        press(sendView(screen), 0);
        waitForRows(list, 5);
        ReplyHtmlView quoting = (ReplyHtmlView) list.getChildAt(0).findViewById(R.id.reply_content);
        // The quote shows the quoted reply's text without its spaces, as the hint above does, and
        // the server's copy of the new reply begins with a blockquote.
        assertSpan(quoting, ReplyQuoteSpan.class, "引用@Editor 的话: Notquite:thelightisstretched,notlost.");
        assertTrue(quoting.getText().toString().endsWith("Thanks!"));
        assertTrue(serverReplies(1).get(0).get("html").getAsString().startsWith("<blockquote>引用@Editor"));
    }

    @Test
    public void sendDoesNothingWhileTheFieldIsEmptyAndALoggedOutUserIsSentToLogIn() throws Exception {
        // The rule logged the user out after the last test, so this test runs logged out.
        ReplyListActivity screen = openReplies(1);
        // With the field empty, send neither shows a toast nor starts a screen.
        press(sendView(screen), 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        editText(screen).setText("Who am I?");
        // With text typed, a logged-out send starts the login screen.
        press(sendView(screen), 0);
        waitUntil(screenStarted(screen));
        // screenStarted only peeks, so the intent is still queued here to be taken and checked.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Nothing reached the server: it still holds three replies.
        assertEquals(3, serverReplies(1).size());
    }

    @Test
    public void aReplyIsLikedOnceButNotAgainNorOnesOwn() throws Exception {
        AuthManagerTest.logIn(screens.server);
        ReplyListActivity screen = openReplies(1);
        // The rows follow the comment below: row 0 is the editor's reply, row 1 the reader's own,
        // row 2 one the reader has already liked.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.reply_list);
        // newest first: the editor's reply 5, the reader's own reply 4, the editor's reply 3 (liked)
        TextView likes = (TextView) list.getChildAt(0).findViewById(R.id.reply_like_count);
        // An unliked reply shows no count at all, not 0.
        assertEquals("", likes.getText().toString());
        press(likes, 0);
        waitUntil(toastShown("点赞成功"));
        // Row 0 is read afresh after the like, and the server confirms that exactly one like was
        // recorded.
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.reply_like_count)).getText().toString());
        assertEquals(1, serverReplies(1).get(0).get("likings_count").getAsInt());

        // A second like of the same reply, a like of one's own reply and a like of a reply already
        // liked are each refused with a toast, as the unchanged counts below show.
        press(list.getChildAt(0).findViewById(R.id.reply_like_count), 0);
        assertEquals("已经点过赞了", ShadowToast.getTextOfLatestToast());
        press(list.getChildAt(1).findViewById(R.id.reply_like_count), 0);
        assertEquals("不能给自己点赞", ShadowToast.getTextOfLatestToast());
        press(list.getChildAt(2).findViewById(R.id.reply_like_count), 0);
        assertEquals("已经点过赞了", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.reply_like_count)).getText().toString());
        assertEquals(1, serverReplies(1).get(0).get("likings_count").getAsInt());
    }

    @Test
    public void aLongPressCopiesDeletesOnesOwnAndReportsAnothersReply() throws Exception {
        AuthManagerTest.logIn(screens.server);
        ReplyListActivity screen = openReplies(1);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.reply_list);

        // another's reply: copy or report, no delete
        View options = longPress(screen, list.getChildAt(0));
        // For another's reply, the options dialog hides delete.
        assertEquals(View.GONE, options.findViewById(R.id.reply_option_delete).getVisibility());
        press(options.findViewById(R.id.reply_option_copy), 0);
        // The clipboard keeps the reply's text with its spaces, unlike the report dialog below,
        // which shows it without them.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Not quite: the light is stretched, not lost.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        press(longPress(screen, list.getChildAt(0)).findViewById(R.id.reply_option_report), 0);
        View report = dialogView(screen, "ReplyReportDialog");
        assertEquals("Notquite:thelightisstretched,notlost.", ((TextView) report.findViewById(R.id.reply_content)).getText().toString());
        // Confirming with no reason chosen only shows a toast; the report is sent once a reason is
        // picked.
        press(report.findViewById(R.id.dialog_positive_btn), 0);
        assertEquals("请选择举报理由", ShadowToast.getTextOfLatestToast());
        press(report.findViewById(R.id.report_reason_attack), 0);
        press(report.findViewById(R.id.dialog_positive_btn), 0);
        waitUntil(toastShown("举报成功"));
        // The first report the server received carries the reason's text and the reply's url,
        // which is matched against the newest reply on the server.
        JsonObject received = screens.server.getReceived("report").get(0);
        assertEquals("人身攻击", received.get("reason").getAsString());
        assertEquals(serverReplies(1).get(0).get("url").getAsString(), received.get("url").getAsString());

        // one's own reply: copy or delete, no report
        options = longPress(screen, list.getChildAt(1));
        // For one's own reply the options hide report instead.
        assertEquals(View.GONE, options.findViewById(R.id.reply_option_report).getVisibility());
        press(options.findViewById(R.id.reply_option_delete), 0);
        waitUntil(toastShown("删除成功"));
        // Two rows remain: the own reply was row 1, so the editor's older reply moves up into its
        // place, and the server holds two as well.
        waitForRows(list, 2);
        assertEquals("Darkness as a clock: lovely idea.", replyText(list, 1));
        assertEquals(2, serverReplies(1).size());
    }

    // the same from the article's page (ArticleDetailBaseFragment, its editor and hot replies)

    @Test
    public void aReplyIsPostedAndHotRepliesAreDeletedOrReportedFromTheArticlesPage() throws Exception {
        AuthManagerTest.logIn(screens.server);
        ArticleDetailActivity article = openArticle(1);

        // The page's text field is pressed first, as a user focuses it, before the text is set.
        press(editText(article), 0);
        editText(article).setText("A dark sky is a young sky.");
        press(sendView(article), 0);
        // The same phone gate applies on the article page; dialogView looks in the activity's
        // fragments and in their child fragments.
        assertNotNull(dialogView(article, "BindPhoneDialog"));
        bindPhone(screens.server, article, "13800000001");
        waitUntil(toastShown("发送成功"));
        assertEquals("<p>A dark sky is a young sky.</p>\n", serverReplies(1).get(0).get("html").getAsString());

        // the hot replies: the reader's own reply 4, then the editor's reply 3
        press(longPress(article, hotReply(article, 1)).findViewById(R.id.reply_option_report), 0);
        // Hot row 1 is the editor's reply 3; the server now lists the new reply, 5, 4 and 3, so
        // reply 3 sits at index 3.
        View report = dialogView(article, "ReplyReportDialog");
        press(report.findViewById(R.id.report_reason_ad), 0);
        press(report.findViewById(R.id.dialog_positive_btn), 0);
        waitUntil(toastShown("举报成功"));
        JsonObject received = screens.server.getReceived("report").get(0);
        assertEquals("垃圾广告", received.get("reason").getAsString());
        assertEquals(serverReplies(1).get(3).get("url").getAsString(), received.get("url").getAsString());

        // Hot row 0 is the reader's own reply 4.
        View own = hotReply(article, 0);
        assertEquals("So the sky gets darker the longer we wait?", ((TextView) own.findViewById(R.id.reply_content)).getText().toString());
        press(longPress(article, own).findViewById(R.id.reply_option_delete), 0);
        waitUntil(toastShown("删除成功"));
        // The deleted hot reply's row is hidden, so the same view can still be checked.
        assertEquals(View.GONE, own.getVisibility());
        List<JsonObject> replies = serverReplies(1);
        // Three replies remain, the new one, 5 and 3, and none has id 4.
        assertEquals(3, replies.size());
        for (JsonObject reply : replies) {
            assertNotEquals(4, reply.get("id").getAsInt());
        }
    }

    @Test
    public void aLikedHotReplyCountsOneMoreAndKeepsItsDate() throws Exception {
        AuthManagerTest.logIn(screens.server);
        // none liked yet: the newest replies stand in, the editor's quoting reply second
        View reply = hotReply(openArticle(6), 1);
        // The same row view is read after the like: its count becomes 1, its info line keeps the
        // date, and the server's second-newest reply for article 6 now has one like.
        press(reply.findViewById(R.id.reply_like_count), 0);
        waitUntil(toastShown("点赞成功"));
        assertEquals("1", ((TextView) reply.findViewById(R.id.reply_like_count)).getText().toString());
        assertEquals("2024.05.29", ((TextView) reply.findViewById(R.id.reply_info)).getText().toString());
        assertEquals(1, serverReplies(6).get(1).get("likings_count").getAsInt());
    }

    // the way there

    /**
     * The article's page, as the app opens an article by its id.
     */
    private static ArticleDetailActivity openArticle(int id) throws InterruptedException {
        final ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class,
                ArticleDetailActivity.createIntentForId(RuntimeEnvironment.getApplication(), id)).setup().get();
        // The hot replies holder turns visible only once the page and its replies have loaded; the
        // null check covers the time before the holder is in the page.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View replies = article.findViewById(R.id.hotCommentsHolder);
                return replies != null && replies.getVisibility() == View.VISIBLE;
            }
        });
        return article;
    }

    private static ReplyListActivity openReplies(int articleId) throws InterruptedException {
        final ReplyListActivity screen = Robolectric.buildActivity(ReplyListActivity.class,
                ReplyListActivity.createIntent(RuntimeEnvironment.getApplication(), articleId)).setup().get();
        // Ready when the list has a row or, for an article without replies, the empty hint shows;
        // otherwise waitUntil fails after its full wait.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) screen.findViewById(R.id.reply_list)).getChildCount() > 0
                        || screen.findViewById(R.id.reply_empty_hint).getVisibility() == View.VISIBLE;
            }
        });
        return screen;
    }

    // what the screen shows

    /**
     * The page's hot reply in the given row, scrolled up to the top of the page as the user does.
     */
    private static View hotReply(ArticleDetailActivity article, int row) {
        View page = article.findViewById(R.id.scrollView);
        View reply = ((ViewGroup) article.findViewById(R.id.hotCommentsHolder).findViewById(R.id.container)).getChildAt(row);
        int[] pageAt = new int[2];
        int[] replyAt = new int[2];
        page.getLocationInWindow(pageAt);
        reply.getLocationInWindow(replyAt);
        // The page scrolls by the reply's top less the page's top, both in window coordinates; a
        // reply at y 1400 in a page starting at 200 scrolls the page by 1200, which brings the row
        // to the top where a press at its middle reaches it.
        page.scrollBy(0, replyAt[1] - pageAt[1]);
        // The main looper is idled so the scroll is applied before the view is used.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static TextView editText(FragmentActivity screen) {
        // The editor's children are taken by position: 0 is the text field and 3 the send view,
        // while 1 is pressed as the reply counter above.
        return (TextView) ((ViewGroup) screen.findViewById(R.id.reply_editor)).getChildAt(0);
    }

    private static View sendView(FragmentActivity screen) {
        return ((ViewGroup) screen.findViewById(R.id.reply_editor)).getChildAt(3);
    }

    private static String replyText(RecyclerView list, int row) {
        // Rows are the list's attached children, so the row number counts from the first row on
        // screen, not from the adapter's first item.
        return ((TextView) list.getChildAt(row).findViewById(R.id.reply_content)).getText().toString();
    }

    /**
     * The reply shown in the list that starts with the text, scrolling the list down to it.
     */
    private static ReplyHtmlView shownReply(RecyclerView list, String start) {
        // Starting at position 0 makes the search cover the list from its top.
        list.scrollToPosition(0);
        // At most 50 scrolls of half a list height each; null if no reply matches by then.
        for (int scrolls = 0; scrolls < 50; scrolls++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                ReplyHtmlView reply = (ReplyHtmlView) list.getChildAt(i).findViewById(R.id.reply_content);
                // A reply view whose bottom is still 0 has not been laid out and is skipped.
                if (reply.getText().toString().startsWith(start) && reply.getBottom() > 0) {
                    return reply;
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        return null;
    }

    private static void assertSpan(TextView view, Class<?> type, String spanned) {
        Spanned text = (Spanned) view.getText();
        Object[] spans = text.getSpans(0, text.length(), type);
        assertEquals(1, spans.length);
        // Trimming drops the line breaks and spaces around the span's text before it is compared.
        assertEquals(spanned, text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString().trim());
    }

    /**
     * The window of the dialog shown under the tag, by the screen or one of its fragments.
     */
    private static View dialogView(FragmentActivity screen, String tag) {
        // Idling first lets a dialog committed by the last press be added to its fragment manager.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // When the activity's own manager lacks the tag, each fragment's child manager is
        // searched, and the first match is kept.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (dialog == null) {
                dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);
            }
        }
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static List<JsonObject> serverReplies(int articleId) throws IOException {
        List<JsonObject> replies = new ArrayList<>();
        // limit=100 asks for all of the article's replies in one page; the array under result
        // lists them newest first, as the tests index them.
        try (Reader reader = new InputStreamReader(new URL("http://" + StubServer.API_HOST
                + "/handpick/reply.json?limit=100&article_id=" + articleId).openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement reply : new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("result")) {
                replies.add((JsonObject) reply);
            }
        }
        return replies;
    }

    // a finger on the screen

    /**
     * A finger down on the middle of the view and up after the given time, through its window.
     */
    private static void press(View view, long millis) {
        // The press lands on the middle of the view.
        press(view, view.getWidth() / 2f, view.getHeight() / 2f, millis);
    }

    private static void press(View view, float x, float y, long millis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        x += at[0];
        // The view-local point is shifted by the view's window location, since the events go to
        // the root view; a 200 by 80 view at (40, 600) is pressed at (140, 640).
        y += at[1];
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper idles for the hold time between down and up, so the framework's
        // long-press timer fires for the 1000 ms hold that longPress uses.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // Up shares the down time of the first event, so both form one gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A press on the given words of a text.
     */
    private static void pressText(TextView view, String words) {
        // The +1 puts the point inside the first character of the words rather than on its edge
        // with the text before them; words not found give -1, so the offset becomes 0.
        int offset = view.getText().toString().indexOf(words) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // x is the character's horizontal position and y the middle of its line, both moved by the
        // padding into view coordinates.
        press(view, view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset),
                view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f, 0);
    }

    /**
     * A long press on the view; returns the options dialog it opens.
     */
    private static View longPress(FragmentActivity screen, View view) {
        // A 1000 ms hold turns the press into a long press.
        press(view, 1000);
        return dialogView(screen, "ReplyOptionsDialog");
    }

    private static void swipeUp(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // The finger starts at the middle, 90% down the view.
        float y = at[1] + view.getHeight() * 0.9f;
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves of 10% of the height each, 20 ms apart, and the lift 80% higher than the
        // start; for a 1000 px list the finger goes down at 900 and lifts at 100.
        for (int i = 1; i <= 8; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y - i * view.getHeight() * 0.1f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y - view.getHeight() * 0.8f, 0));
        // Two seconds of idling let the fling run out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Draws the window, as the screen does.
     */
    private static void draw(FragmentActivity screen) {
        View window = screen.getWindow().getDecorView();
        // The bitmap has the decor view's size, so the window must already be laid out with a
        // nonzero size.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waiting for the io threads

    public static void waitUntil(Callable<Boolean> condition) throws InterruptedException {
        try {
            // At most 200 checks 50 ms apart, about 10 s; a condition already true returns at
            // once.
            for (int i = 0; i < 200 && !condition.call(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One last check after the loop gives the assertion its result.
            assertTrue("waited in vain", condition.call());
        } catch (InterruptedException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            // Any other exception from the condition is wrapped, so callers only declare
            // InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    public static Callable<Boolean> toastShown(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast counts; an earlier toast with the text no longer matches
                // once another has been shown.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static Callable<Boolean> screenStarted(final FragmentActivity screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent queued for the test to take afterwards.
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        };
    }

    private static void waitForRows(final RecyclerView list, final int rows) throws InterruptedException {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must be exact, not merely reached.
                return list.getAdapter().getItemCount() == rows;
            }
        });
    }

    /**
     * Fills in and confirms the phone-binding dialog a send opens, as a user does: the captcha
     * read off its image, the code the server sent to the phone.
     */
    private static void bindPhone(final StubServer server, FragmentActivity screen, final String phone) throws InterruptedException {
        View dialog = dialogView(screen, "BindPhoneDialog");
        // The dialog's captcha image is served over the network, so its code is awaited.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.getCaptchaCodesServed().isEmpty();
            }
        });
        ((TextView) dialog.findViewById(R.id.phoneNumber)).setText(phone);
        // The newest captcha served is taken as the one the dialog shows.
        List<String> captchas = server.getCaptchaCodesServed();
        ((TextView) dialog.findViewById(R.id.captcha)).setText(captchas.get(captchas.size() - 1));
        press(dialog.findViewById(R.id.requestVerifyCode), 0);
        // Requesting the code makes the server hold one for this phone, which is awaited before it
        // is typed.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getVerifyCode(phone) != null;
            }
        });
        ((TextView) dialog.findViewById(R.id.verifyCode)).setText(server.getVerifyCode(phone));
        // asked for when no email is known to be bound
        ((TextView) dialog.findViewById(R.id.password)).setText("reader-pass");
        ((TextView) dialog.findViewById(R.id.passwordConfirm)).setText("reader-pass");
        // Confirming binds the phone.
        press(dialog.findViewById(R.id.confirm), 0);
    }
}
