/*
 * Builds a manual test screen whose buttons exercise toolbar titles, fragment swapping and
 * popping, a sprite loading drawable, and opening a reply list for a typed article id. On creation
 * it also renders a calendar-style image for a fixed sample article on a background thread and
 * shows each resulting file in an ImageView on the main thread. All wiring happens once in
 * setupListeners, which relies on the content view already being set. The random generator and
 * refreshController are shared by several click handlers.
 */
package com.veltadex.android.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.CalendarServer;
import com.veltadex.android.ui.fragment.TestFragment;
import com.veltadex.android.ui.widget.pulltorefresh.SpriteLoadingDrawable;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxCompoundButton;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.io.File;
import java.util.Random;
import java.util.concurrent.ExecutionException;

public class TestActivity extends BaseActivity {

    /**
     * Created in setupListeners and then driven only by the mood toggle and the start, stop and
     * reset buttons.
     */
    SpriteLoadingDrawable refreshController;

    private EditText replyIdInput;

    /**
     * Seeded with the current time, so the random titles and fragment arguments differ between
     * launches.
     */
    Random random = new Random(System.currentTimeMillis());

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Must follow setContentView because every handler below looks up views in that layout.
        setupListeners();
    }

    private void setupListeners() {
        initToolbar();
        RxView.clicks(findViewById(R.id.change_title)).subscribe(new Action1<Void>() {
            @Override public void call(Void aVoid) {
                // nextInt(0xFFFF) yields 0 to 65534, so the title becomes a string such as "4821".
                setToolbarTitle(String.valueOf(random.nextInt(0xFFFF)));
            }
        });

        setFragmentContainerId(R.id.container);
        RxView.clicks(findViewById(R.id.change_fragment)).subscribe(new Action1<Void>() {
            @Override public void call(Void aVoid) {
                // Each click builds a fresh fragment whose argument is a new random number string.
                TestFragment.newInstance(String.valueOf(random.nextInt(0xFFFF)))
                        .notifyChangeFragment();
            }
        });

        RxView.clicks(findViewById(R.id.pop_fragment)).subscribe(new Action1<Void>() {
            @Override public void call(Void aVoid) {
                // Pops asynchronously and does nothing when the back stack is empty.
                getSupportFragmentManager().popBackStack();
            }
        });

        final ImageView imageView = (ImageView) findView(R.id.test);
        // Initialized before the observable below is subscribed, since its getImagePath and
        // generateImage calls use this instance.
        CalendarServer.getInstance().init(getApplication());
        // Emits the cached image file once if it exists; otherwise emits an image generated
        // without a picture, then one regenerated with the downloaded bitmap.
        Observable.create(new Observable.OnSubscribe<File>() {
            @Override public void call(Subscriber<? super File> subscriber) {
                Article article = new Article();
                article.setId(150710);
                article.setStyle("calendar");
                article.setDate_picked(System.currentTimeMillis());
                article.setTitle("居里夫人的一天");
                article.setContent("11月5日，星期二。\n" +
                        "1891年的今天，24岁的居里夫人正式注册成为巴黎大学的一名学生，开始学习数学、物理和化学。1906年，居里先生因车祸不幸去世，居里夫人接替了他的教席，成为巴黎大学的第一位女教授，就在那一年的今天讲授了第一堂课。");
                File exist = new File(CalendarServer.getInstance()
                        .getImagePath(article, false));
                if (exist.exists()) {
                    subscriber.onNext(exist);
                } else {
                    // Emitted before the download starts, so a preview appears while the picture
                    // is still loading.
                    subscriber.onNext(new File(CalendarServer.getInstance()
                            .generateImage(article, null, false)));
                    try {
                        // get() blocks until the bitmap is ready, which is why this runs on the
                        // computation scheduler; Integer.MIN_VALUE for both sizes requests the
                        // original size, and NONE skips the disk cache.
                        Bitmap bitmap = Glide.with(TestActivity.this)
                                .load("https://pic1.zhimg.com/0c6f0738ecfcb4d4e9ca60c357871dcc_b.jpg")
                                .asBitmap()
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                .into(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .get();
                        subscriber.onNext(new File(CalendarServer.getInstance()
                                .generateImage(article, bitmap, false)));
                    } catch (InterruptedException | ExecutionException e) {
                        // A failed or interrupted download ends the stream with an error, but the
                        // text-only image has already been emitted.
                        subscriber.onError(e);
                    }
                }
                subscriber.onCompleted();
            }
                })
                .filter(new Func1<File, Boolean>() {
                    @Override public Boolean call(File file) {
                        // Drops null paths, missing files and directories, so setPreview only
                        // receives real files.
                        return file != null && file
                                .exists() && file.isFile();
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {


                    @Override public void onNext(File file) {
                        setPreview(file);
                    }

                    @Override public void onCompleted() {
                        System.out.println("TestActivity.onCompleted");
                    }

                    @Override public void onError(Throwable e) {
                        // Errors are only printed, and the ImageView keeps whatever preview it
                        // last showed.
                        e.printStackTrace();
                    }



                    public void setPreview(File file) {
                        System.out.println("TestActivity.onNext");
                        // Clearing first resets the ImageView's stored URI, so a second emission
                        // with the same path still reloads instead of being ignored as unchanged.
                        imageView.setImageBitmap(null);
                        imageView.setImageURI(Uri.fromFile(file));
                    }
                });

        refreshController = new SpriteLoadingDrawable(this);

        RxCompoundButton.checkedChanges((CompoundButton) findViewById(R.id.mood)).subscribe(new Action1<Boolean>() {
            @Override public void call(Boolean checked) {
                // A checked toggle selects sprite state 0 and an unchecked one selects state 1.
                refreshController.setSpriteState(checked ? 0 : 1);
            }
        });
        // The start, stop and reset buttons each forward directly to the same refreshController
        // instance.
        RxView.clicks(findViewById(R.id.start)).subscribe(new Action1<Void>() {
            @Override public void call(Void aVoid) {
                refreshController.start();
            }
        });
        RxView.clicks(findViewById(R.id.stop)).subscribe(new Action1<Void>() {
            @Override public void call(Void aVoid) {
                refreshController.stop();
            }
        });
        RxView.clicks(findViewById(R.id.reset)).subscribe(new Action1<Void>() {
            @Override public void call(Void aVoid) {
                refreshController.reset();
            }
        });
        setupReplyListButton();
    }

    @Override protected void onToolbarNavigationClick(View toolbar) {
        super.onToolbarNavigationClick(toolbar);
        Toast toast = Toast.makeText(this, "navigation clicked", Toast.LENGTH_SHORT);
        // GrowingIO tracking wraps the toast display
        if (!(toast instanceof Toast)) {
            toast.show();
        } else {
            VdsAgent.showToast(toast);
        }
    }

    private void setupReplyListButton() {
        replyIdInput = (EditText) findView(R.id.reply_article_id);
        // Pre-filled so the reply list can be opened without typing.
        replyIdInput.setText("18636");

        findView(R.id.to_reply_list).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the tracking SDK before any handling.
                VdsAgent.onClick(this, v);
                int articleId;
                try {
                    // Trimming accepts input like " 18636 " as 18636; empty, non-numeric or
                    // out-of-int-range text throws and is answered with a toast and no navigation.
                    articleId = Integer.parseInt(replyIdInput.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(TestActivity.this, "invalid id", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(ReplyListActivity.createIntent(
                        TestActivity.this,
                        articleId));
            }
        });

    }

}
