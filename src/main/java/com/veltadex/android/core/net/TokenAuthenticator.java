/*
 * Lets OkHttp recover from an authentication challenge by refreshing the token through AuthManager
 * and retrying. authenticate runs the refresh call synchronously; on success it stores the new
 * AuthInfo and rebuilds the failed request with the new token. On specific refresh failures it
 * resets the session and may retry an article read without any token. Returning null tells OkHttp
 * to give up and hand the original response to the caller.
 */
package com.veltadex.android.core.net;

import android.text.TextUtils;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import com.google.gson.Gson;
import com.veltadex.android.core.util.ToastUtil;
import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.server.AuthManager;

import retrofit2.Call;

import java.io.IOException;
import java.util.List;

public class TokenAuthenticator implements Authenticator {


    public static final String ACCESS_TOKEN_PARAM = "access_token";
    
    public static final String AUTHORIZATION_HEADER = "Authorization";
    

	@Override
	public Request authenticate(Route route, Response response) throws IOException {
		// A null call means no refresh can be made, and the method falls through to null.
		final Call<AuthInfo> call = AuthManager.getInstance().buildRefreshRequest();
		if (call != null) {
			// execute() blocks the OkHttp thread handling the failed response until the refresh
			// returns.
			retrofit2.Response<AuthInfo> locResp = call.execute();
			if (locResp.isSuccessful()) {
				AuthInfo authInfo = locResp.body();
				// A successful refresh with an empty body also ends in null.
				if (authInfo != null) {
					AuthManager.getInstance().updateAuthInfo(authInfo);
					return addAccessToken(response.request(), authInfo.getAccessToken());
				}
			}
			else if(locResp.code() == 502) {
				String bodyJson = null;
				try {
					bodyJson = locResp.errorBody().string();
					Gson gson = new Gson(); 
					com.veltadex.android.model.Error error = gson.fromJson(bodyJson, com.veltadex.android.model.Error.class);
	                // Only error code 290024 on a 502 ends the session; other 502 bodies, and
	                // parse failures caught below, give null.
	                if ("290024".equals(error.getError_code())) {
						ToastUtil.showToast("登录信息失效，请重新登录~");
	                    AuthManager.getInstance().reset();
	                    return addAccessTokenToArticle(response.request());
	                }
            	} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(locResp.code() == 401 || locResp.code() == 400) {
				ToastUtil.showToast("登录信息失效，请重新登录~");
                AuthManager.getInstance().reset();
                return addAccessTokenToArticle(response.request());
			}
		}
		return null;
	}
	
	
    /**
     * Replaces the token only where the request already carried one: a non-empty access_token
     * query parameter, e.g. ?id=3&access_token=old becomes ?id=3&access_token=new, and a non-empty
     * Authorization header, set to the bare token. A request with neither is rebuilt unchanged.
     */
    private Request addAccessToken(Request request, String accessToken) {
        Request.Builder builder = request.newBuilder();
        if (!TextUtils.isEmpty(request.url().queryParameter(ACCESS_TOKEN_PARAM))) {
            builder.url(
                    request.url().newBuilder()
                            .removeAllQueryParameters("access_token")
                            .addQueryParameter("access_token", accessToken)
                            .build());
        }
        if (!TextUtils.isEmpty(request.header(AUTHORIZATION_HEADER))) {
    		builder.removeHeader(AUTHORIZATION_HEADER).addHeader(AUTHORIZATION_HEADER, accessToken);
        }
        Request newRequest = builder.build();
        return newRequest;
    }
    

    // Retries article GET requests without the access token once the session is gone.
    private Request addAccessTokenToArticle(Request request) {
        // Only GET requests whose path has an article.json segment and whose retrieve_type isn't
        // by_ukey_reply qualify, e.g. GET /v2/article.json?access_token=x&retrieve_type=hot is
        // retried as /v2/article.json?retrieve_type=hot. The Authorization header stays as it was,
        // and every other request gets null, so OkHttp stops.
        if ("GET".equals(request.method())) {
            HttpUrl httpUrl = request.url();
            Request.Builder builder = request.newBuilder();
            List<String> paths = httpUrl.pathSegments();
            String retrieveType = httpUrl.queryParameter("retrieve_type");
            if (paths.contains("article.json") && !"by_ukey_reply".equals(retrieveType)) {
                builder.url(httpUrl.newBuilder()
                        .removeAllQueryParameters("access_token")
                        .build());
            } else {
                return null;
            }
            return builder.build();
        } else {
            return null;
        }
    }

	
}
