/*
 * Handles errors from RxJava subscriptions to Retrofit calls: for an HTTP error the error body is
 * parsed as JSON into an Error model, and two error codes are treated as a lost session. For those
 * it shows a toast, resets AuthManager and posts a message on RxBus.DEFAULT asking subscribers to
 * switch to the login screen. The Action1 form discards the outcome, while the static form returns
 * whether the error was handled.
 */
package com.veltadex.android.core.net;

import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.ui.activity.LoginActivity;

import retrofit2.adapter.rxjava.HttpException;
import rx.functions.Action1;

/**
 * A class that implements Action1 to catch errors or other exceptions.
 */
public class ApiErrorConsumer implements Action1<Throwable> {

	@Override
	public void call(Throwable throwable) {
		handleApiError(throwable);
	}

	/**
	 * Returns true only for an HttpException whose body carries error_code "200004" or "200014";
	 * any other throwable or code, an unreadable body or a failed parse returns false, since
	 * exceptions are swallowed.
	 */
	public static boolean handleApiError(Throwable throwable) {
		if (throwable instanceof HttpException) {
			HttpException he = (HttpException) throwable;
			try {
				String bodyError = he.response().errorBody().string();
				Gson gson = new Gson();
				com.veltadex.android.model.Error error = gson.fromJson(bodyError, com.veltadex.android.model.Error.class);
				if ("200004".equals(error.getError_code())) {
					Toast toast = Toast.makeText(VeltadexHandpick.context, R.string.error_illegal_access_token, Toast.LENGTH_SHORT);
					VdsAgent.showToast(toast);
					AuthManager.getInstance().reset();
					Message message = Message.obtain();
					// A receiver recognises the request by what equal to the CHANGE_ACTIVITY
					// ordinal and takes the Intent from obj; DEFAULT is a PublishSubject, so only
					// subscribers present at this moment see it.
					message.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
					message.obj = new Intent(VeltadexHandpick.context, LoginActivity.class);
					RxBus.DEFAULT.post(message);
					return true;
				}
				else if ("200014".equals(error.getError_code())) {
					Toast toast = Toast.makeText(VeltadexHandpick.context, R.string.error_not_logged_in, Toast.LENGTH_SHORT);
					VdsAgent.showToast(toast);
					AuthManager.getInstance().reset();
					Message message = Message.obtain();
					message.what = AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
					message.obj = new Intent(VeltadexHandpick.context, LoginActivity.class);
					RxBus.DEFAULT.post(message);
					return true;
				}
			} catch (Exception e2) {}
		}
		return false;
	}

}
