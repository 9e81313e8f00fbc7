/*
 * Adds to the confirm dialog a way to show it through an RxJava Observable that emits the user's
 * choice. Subclasses supply their layout and content as for any confirm dialog, and callers
 * subscribe to showForResult instead of registering button listeners.
 */
package com.veltadex.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import rx.Observable;
import rx.Subscriber;

/**
 * 确认对话框，使用RxJava显示
 */

public abstract class ReactiveConfirmDialog extends BaseConfirmDialog {

    /**
     * Lazy: each subscription installs the positive and negative listeners and shows the dialog,
     * tagged with the runtime class name. Positive emits true and negative false; each dismisses
     * first and then completes the stream, so one choice yields one item.
     */
    public Observable<Boolean> showForResult(final FragmentManager fragmentManager) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                setPositiveListener(new OnDialogButtonListener() {
                    @Override
                    public void onButtonClick(DialogFragment fragment, Bundle args) {
                        dismiss();

                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                });

                setNegativeListener(new OnDialogButtonListener() {
                    @Override
                    public void onButtonClick(DialogFragment fragment, Bundle args) {
                        dismiss();

                        subscriber.onNext(false);
                        subscriber.onCompleted();
                    }
                });

                show(fragmentManager, getClass().getSimpleName());
            }
        });
    }

}
