/*
 * Fills in a toolbar included in a fragment's layout, wires its drawer toggle to MainActivity, and
 * shows or hides a notification indicator when StateMessage events arrive on RxBus. The toolbar
 * must be bound before messages can change the indicator, since messages that arrive earlier find
 * no view and are ignored. subscribe and unsubscribe are meant to be called as a pair.
 */
package com.veltadex.android.ui.view.helper;

import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.StateMessage;
import com.veltadex.android.ui.activity.MainActivity;

import rx.Subscription;

public class ToolbarHelper {

  private Subscription subscription;

  private View notificationIndicator;

  public void setToolbarTitle(final Fragment fragment, @IdRes int rInclude, String title) {
    // Does nothing until the fragment has a view, so calls made before its view is created have no
    // effect.
    if (fragment.getView() != null) {
      bindToolbar(fragment, fragment.getView(), rInclude, title);
    }
  }

  public void bindToolbar(final Fragment fragment, View v, @IdRes int rInclude, String title) {
    if (v != null) {
      View include = v.findViewById(rInclude);
      ((TextView)include.findViewById(R.id.home_toolbar_title)).setText(title);
      // The toggle gets a listener only when the host is MainActivity; the activity is fetched
      // again at click time.
      if (fragment.getActivity() != null && fragment.getActivity() instanceof MainActivity) {
        include.findViewById(R.id.home_toolbar_drawer_toggle).setOnClickListener(new View.OnClickListener() {
          @Override
          @Instrumented
          public void onClick(View v) {
            VdsAgent.onClick(this, v);
            ((MainActivity)fragment.getActivity()).toggleDrawer();
          }
        });
      }
      // Looked up in the whole fragment view, not only inside the included toolbar.
      notificationIndicator = v.findViewById(R.id.notification_indicator);
    }
  }

  public void subscribe() {
    // Only the latest subscription is kept, so unsubscribe should run before subscribing again.
    subscription = RxBus.DEFAULT.observe(StateMessage.class)
        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new rx.functions.Action1<StateMessage>() {
          @Override
          public void call(StateMessage stateMessage) {
            if (notificationIndicator != null) {
              // A selected message shows the indicator; any other hides it with GONE, so it takes
              // no space.
              if (stateMessage.selected) {
                notificationIndicator.setVisibility(View.VISIBLE);
              } else {
                notificationIndicator.setVisibility(View.GONE);
              }
            }
          }
        });
  }

  public void unsubscribe() {
    // Does nothing when subscribe was never called or the subscription has already ended.
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
  }

}
