/*
 * Debug screen whose buttons open other screens with sample data and whose radio group switches
 * the API backend held in static fields of ApiClient. The radio group is first set from
 * ApiClient.useDebugHost and ApiClient.debugEnvIndex. A subscription then writes each new
 * selection back to those fields and calls rebuild on the shared ApiClient instance. The other
 * buttons open the test, search, image browser and mention-detail screens, show the phone-binding
 * dialog, or show a toast.
 */
package com.veltadex.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.model.Notification;
import com.veltadex.android.ui.dialog.BindPhoneDialog;
import com.veltadex.android.ui.fragment.NotificationDetailActivity;
import com.jakewharton.rxbinding.widget.RxRadioGroup;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;

import java.util.ArrayList;

public class DebugActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_debug);

        bindClickListeners();
    }

    /**
     * Called once from onCreate after setContentView, because every findView lookup here needs the
     * inflated layout. Each listener reports the click to VdsAgent before acting.
     */
    private void bindClickListeners() {
        findView(R.id.testActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startActivity(new Intent(DebugActivity.this, TestActivity.class));
            }
        });

        findView(R.id.imageBrowser).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                Intent intent = new Intent(DebugActivity.this, ImageBrowserActivity.class);

                ArrayList<String> imageUrls = new ArrayList<>();
                imageUrls.add("http://ww4.sinaimg.cn/mw600/6cca1403jw1f59uqpyf5jj20bo0hn3z6.jpg");
                imageUrls.add("http://ww3.sinaimg.cn/large/6cca1403jw1f59snjp7daj20gh0ca40a.jpg");
                imageUrls.add("http://ww2.sinaimg.cn/mw690/b8af84b9jw1f59bze4cdyg20bg05x4qq.gif");

                intent.putStringArrayListExtra(ImageBrowserActivity.EXTRA_IMAGE_URLS, imageUrls);
                // Index 1 makes the browser start on the second of the three sample images instead
                // of the first.
                intent.putExtra(ImageBrowserActivity.EXTRA_INDEX, 1);

                startActivity(intent);
            }
        });

        // The selection mirrors ApiClient's static state before the subscription below is
        // attached. useDebugHost false checks normal; otherwise debugEnvIndex 0 checks qa01 and 1
        // checks qa05, and any other index leaves no button checked.
        RadioGroup apiEnvironment = (RadioGroup) findView(R.id.apiEnvironment);

        if (!ApiClient.useDebugHost) {
            apiEnvironment.check(R.id.normal);
        } else {
            if (ApiClient.debugEnvIndex == 0) {
                apiEnvironment.check(R.id.qa01);
            }

            if (ApiClient.debugEnvIndex == 1) {
                apiEnvironment.check(R.id.qa05);
            }
        }

        // Switches the API environment whenever another radio button is checked
        addSubscription(RxRadioGroup.checkedChanges(apiEnvironment)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Integer checkedId) {
                        // RxRadioGroup.checkedChanges also emits the current checked id when
                        // subscribed, so this runs once right away with the pre-checked id.
                        // Choosing qa05, for example, sets useDebugHost true and debugEnvIndex 1.
                        // An id other than the three buttons also sets useDebugHost true but keeps
                        // the old index.
                        if (checkedId == R.id.normal) {
                            ApiClient.useDebugHost = false;
                        } else {
                            ApiClient.useDebugHost = true;
                            if (checkedId == R.id.qa01) {
                                ApiClient.debugEnvIndex = 0;
                            }
                            if (checkedId == R.id.qa05) {
                                ApiClient.debugEnvIndex = 1;
                            }
                        }
                        // Runs after the fields are written, on every branch including normal.
                        ApiClient.getInstance().rebuild();
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                }));

        findView(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(DebugActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        findView(R.id.comment).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Builds a mention Notification locally, with sample content and a reply URL and
                // no server call, then opens its detail screen through createMentionedIntent with
                // the application context.
                Notification n = new Notification();
                n.setContent("测试用户在回复《果壳第三方Android客户端——松果》时提到了你");
                n.setUrl("http://www.qa05.example:15000/post/reply/7130193/");
                startActivity(NotificationDetailActivity.createMentionedIntent(getApplicationContext(), n));
            }
        });

        findView(R.id.bindPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A new dialog is created on each click and requestBinding is given the support
                // fragment manager. Its Boolean result, completion and errors are only printed to
                // standard output on the main thread.
                BindPhoneDialog bindPhoneDialog = new BindPhoneDialog();
                bindPhoneDialog.requestBinding(getSupportFragmentManager())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Boolean>() {
                            @Override
                            public void onCompleted() {
                                System.out.println("DebugActivity.onCompleted");
                            }

                            @Override
                            public void onError(Throwable e) {
                                System.out.println("DebugActivity.onError");
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(Boolean aBoolean) {
                                System.out.println("DebugActivity.onNext");
                                System.out.println("aBoolean = [" + aBoolean + "]");
                            }
                        });
            }
        });

        findView(R.id.showInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                showShortToast("WROOOOOOOOOOOONG!!!!!!!!!!!!!");
            }
        });
    }

}
