/*
 * Drives the account-info screen: it shows the logged-in user's avatar and nickname, changes the
 * avatar, opens password settings, logs out, and binds or unbinds third-party accounts and a phone
 * number. Each resume calls loadUserInfo, which reads the user from AuthManager, wires the click
 * handlers, and then fetches bind info that loadBindInfo turns into status rows. A new avatar is
 * picked from the camera or gallery, passed to the system crop activity through cropImage, and
 * uploaded when onActivityResult gets the crop result. The fields captureFile, pendingImageUri and
 * cropUri carry that flow across activity results and permission callbacks. BindSubscriber and
 * UnbindSubscriber update the shared bindInfo and its status views when a bind or unbind call
 * finishes.
 */
package com.veltadex.android.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.message.NoopMessage;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.ImageUtils;
import com.veltadex.android.core.util.PermissionUtils;
import com.veltadex.android.core.util.ToastUtil;
import com.veltadex.android.core.util.UriUtil;
import com.veltadex.android.model.BindInfo;
import com.veltadex.android.model.ThirdPartyAuth;
import com.veltadex.android.model.User;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.Uploader;
import com.veltadex.android.server.oauth.OAuthManager;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.activity.ImageBrowserActivity;
import com.veltadex.android.ui.dialog.BindPhoneDialog;
import com.veltadex.android.ui.dialog.SelectImageDialog;
import com.veltadex.android.ui.dialog.UnbindAccountDialog;
import com.veltadex.android.ui.dialog.UnbindPhoneDialog;
import com.veltadex.android.ui.view.helper.RoundedImageViewTarget;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import java.io.File;
import java.util.ArrayList;

public class UserInfoFragment extends BaseFragment {

    /**
     * Request codes for the three activities the avatar flow starts; they only need to differ so
     * onActivityResult can tell which step returned.
     */
    private static final int REQUEST_PICK_IMAGE             = 97;
    private static final int REQUEST_CAPTURE_IMAGE          = 710;
    private static final int REQUEST_CROP_IMAGE             = 1810;
    /**
     * Request code for the storage-permission prompt; its answer comes to
     * onRequestPermissionsResult, not onActivityResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION     = 20001;

    /**
     * Both are read from AuthManager in loadUserInfo and loadBindInfo; click handlers and the
     * subscribers read them later, so bindInfo is null until bind info has loaded once.
     */
    private User            user;
    private BindInfo        bindInfo;
    /**
     * Set only in loadBindInfo; BindSubscriber and UnbindSubscriber refresh these rows after a
     * call succeeds, so they stay null if bind info never loaded.
     */
    private TextView        wechatStatusView;
    private TextView        weiboStatusView;
    private TextView        qqStatusView;
    private TextView        doubanStatusView;
    private TextView        phoneStatusView;

    /**
     * Target file for the camera picture; it is created before the camera starts and read when
     * REQUEST_CAPTURE_IMAGE returns, so it is kept in the saved instance state.
     */
    private File                captureFile;
    /**
     * Gallery image waiting on the storage permission; onRequestPermissionsResult crops it once
     * permission is granted and then clears it.
     */
    private Uri                 pendingImageUri;
    /**
     * At first the local file the crop activity writes; once the upload succeeds the flatMap step
     * replaces it with the URL returned by the server, which onCompleted then uses.
     */
    private Uri                 cropUri;
    /**
     * Non-null after the first upload starts; an upload still in progress blocks a new avatar
     * pick, and onDestroy cancels it.
     */
    private Subscription        avatarUploadSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_info;
    }

    /**
     * Only the toolbar is set up here; the rest of the content is filled on each resume.
     */
    @Override
    protected void setupViews() {
        // 初始化标题栏
        initToolbar();
    }

    @Override
    public void onResume() {
        // Reloading on every resume means edits made in other screens, such as the nickname editor
        // or the password browser page, show up when the user comes back. It also wires the click
        // handlers again.
        super.onResume();

        // 加载用户相关信息
        loadUserInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera and crop activities run in front of this fragment, which may be recreated
        // before their results arrive; restoring these two fields lets onActivityResult still find
        // the capture file and the crop output.
        if (savedInstanceState != null) {
            String capturePath = savedInstanceState.getString("captureFile");
            if (capturePath != null)
                captureFile = new File(capturePath);
            cropUri = savedInstanceState.getParcelable("cropUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is saved as a string because File is not parcelable; a null cropUri is stored
        // as null and restored the same way.
        if (captureFile != null)
            outState.putString("captureFile", captureFile.getAbsolutePath());
        outState.putParcelable("cropUri", cropUri);
    }

    @Override
    public void onDestroy() {
        // Cancelling the upload stops its callbacks, which call findView and show messages, from
        // running after the fragment is gone.
        if (avatarUploadSubscription != null)
            avatarUploadSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Cancelled or failed results are ignored, leaving captureFile and cropUri as they were.
        // The three request codes differ, so at most one branch below runs.
        if (resultCode == Activity.RESULT_OK) {

            // 从相册选取图片
            if (requestCode == REQUEST_PICK_IMAGE)
                try {
                    // A gallery pick is turned into a file path so the crop intent can be built
                    // from a File.
                    cropImage(UriUtil.getFilePath(getContext(), data.getData()));
                } catch (SecurityException e) {
                    e.printStackTrace();
                    // A SecurityException here means the picked content could not be read yet, so
                    // the URI is kept for onRequestPermissionsResult. If requestPermission returns
                    // true, the crop is tried again right away.
                    pendingImageUri = data.getData();

                    // 未授权读取SD卡权限
                    if (PermissionUtils.requestPermission(getActivity(), this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION))
                        cropImage(UriUtil.getFilePath(getContext(), data.getData()));
                }

            // 拍照获取图片
            if (requestCode == REQUEST_CAPTURE_IMAGE)
                cropImage(captureFile.getAbsolutePath());

            // 裁剪图片并上传
            if (requestCode == REQUEST_CROP_IMAGE) {

                // The crop activity wrote its output to cropUri; if that cannot be turned into a
                // local path, the user gets the network-error message and nothing is uploaded.
                String filePath = UriUtil.getFilePath(getContext(), cropUri);
                if (filePath == null)
                    showShortMessageRes(R.string.error_network_error);
                else {
                    showShortMessageRes(R.string.info_avatar_uploading);
                    // Two steps run in order: the file is uploaded, then the profile is updated
                    // with the returned URL. Only the end of the chain, or an error, reaches the
                    // main thread, so no UI work is done in flatMap. The subscription is kept so a
                    // second upload is refused while this one runs.
                    avatarUploadSubscription = Uploader.getInstance().upload(new File(filePath))
                            .flatMap(new Func1<Uploader.UploadResult, Observable<?>>() {
                                @Override
                                public Observable<?> call(Uploader.UploadResult uploadResult) {

                                    JsonParser parser = new JsonParser();
                                    // The upload response is read as JSON and its "result" string
                                    // is taken as the avatar URL. If "result" is missing, get
                                    // returns null and getAsString throws, which ends in onError.
                                    JsonObject jsonObject = parser.parse(uploadResult.getResponse().toString()).getAsJsonObject();
                                    cropUri = Uri.parse(jsonObject.get("result").getAsString());

                                    // The first argument is null and the second is the new avatar
                                    // URL; the inner Observable's completion is what completes the
                                    // whole chain.
                                    return AuthManager.getInstance().updateProfile(null, cropUri.toString());
                                }})
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Object>() {
                                @Override
                                public void onCompleted() {

                                    // Runs only after updateProfile completes. All three avatar
                                    // sizes get the one uploaded URL, and saveUserInfo stores the
                                    // updated user.
                                    User.Avatar avatar = new User.Avatar();
                                    String url = cropUri.toString();
                                    avatar.setLarge(url);
                                    avatar.setNormal(url);
                                    avatar.setSmall(url);
                                    AuthManager.getInstance().getUser().setAvatar(avatar);
                                    AuthManager.getInstance().saveUserInfo();

                                    // 更新显示头像
                                    ImageView avatarView = (ImageView) findView(R.id.avatar);
                                    // The avatar view is reloaded from user.getAvatarLarge()
                                    // through the same rounded target that loadUserInfo uses, so
                                    // the style stays the same.
                                    Glide.with(UserInfoFragment.this)
                                            .load(user.getAvatarLarge()).asBitmap()
                                            .placeholder(R.drawable.default_menu_avatar)
                                            .into(new RoundedImageViewTarget(avatarView, R.dimen.avatar_size));
                                    showShortMessageRes(R.string.info_operation_succeed);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Upload failures, profile-update failures and
                                    // response-parsing errors all show the same network-error
                                    // message.
                                    e.printStackTrace();
                                    showShortMessageRes(R.string.error_network_error);
                                }

                                // Emitted items are ignored; success is handled only in
                                // onCompleted.
                                @Override
                                public void onNext(Object o) {

                                }
                            });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingImageUri != null)
                        cropImage(UriUtil.getFilePath(getActivity(), pendingImageUri));
                    // Cleared on grant so a later grant does not crop an old image. On denial it
                    // is left as it is.
                    pendingImageUri = null;
                } else {
                    // The toast tells the user that storage permission is needed to save the
                    // avatar file that has to be cropped.
                    ToastUtil.showToast("需要存储权限来保存需要裁剪的头像文件");
                }
                break;

            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * 初始化标题栏
     */
    private void initToolbar() {
        ((Toolbar) findView(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The toolbar's back arrow acts like the system back key.
                getActivity().onBackPressed();
            }
        });
        ((TextView) findView(R.id.toolbar_title)).setText("账号信息");
    }

    /**
     * 加载用户资料
     */
    private void loadUserInfo() {

        // When nobody is logged in only a prompt to log in is shown, and no views or listeners are
        // set up.
        if (!AuthManager.getInstance().isLoggedIn())
            showShortMessage("请先登录");
        else {

            // 获取用户信息
            user = AuthManager.getInstance().getUser();
            // A null user leaves the screen without data or listeners.
            if (user != null) {

                DebugLog.debug(this, "user info = " + user.toString());

                // 显示头像
                ImageView avatarView = (ImageView) findView(R.id.avatar);
                // The large avatar is loaded as a bitmap into a rounded target sized by
                // avatar_size, with the default menu avatar shown until it loads.
                Glide.with(this)
                        .load(user.getAvatarLarge()).asBitmap()
                        .placeholder(R.drawable.default_menu_avatar)
                        .into(new RoundedImageViewTarget(avatarView, R.dimen.avatar_size));
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Opens the image browser with a one-item list, starting at index 0, so a
                        // tap shows the full-size avatar.
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(user.getAvatarLarge());
                        Intent intent = new Intent(getContext(), ImageBrowserActivity.class);
                        intent.putExtra("key_image_urls", urls);
                        intent.putExtra("key_index", 0);
                        startActivity(intent);
                    }
                });

                // 修改头像
                findView(R.id.avatarContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // While an upload is still subscribed, a tap only shows the uploading
                        // message, so a second pick, crop and upload cannot start over the first
                        // one and its use of cropUri.
                        if (avatarUploadSubscription != null && !avatarUploadSubscription.isUnsubscribed()) {
                            showShortMessageRes(R.string.info_avatar_uploading);
                        } else {
                            SelectImageDialog dialog = new SelectImageDialog();
                            dialog.setListener(new SelectImageDialog.ImageSourceListener() {
                                @Override
                                public void onImageSourceSelected(int position) {
                                    Intent intent = new Intent();
                                    // Position 0 of SelectImageDialog is the camera and position 1
                                    // is the gallery; any other position does nothing.
                                    switch (position) {
                                        case 0: // Camera
                                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // Ensure that there's a camera activity to handle the intent
                                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                                // Create the File where the photo should go
                                                captureFile = ImageUtils.createImageFile(getContext());
                                                // Continue only if the File was successfully created
                                                if (captureFile != null) {
                                                    // The camera app writes to captureFile through a URI
                                                    // from UriUtil.getUriForFile, and the
                                                    // REQUEST_CAPTURE_IMAGE branch later reads that same
                                                    // file.
                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtil.getUriForFile(getActivity(), captureFile));
                                                    // From Android N on, the other app needs an explicit
                                                    // read grant on the URI handed to it.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    }
                                                    startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                                                }
                                            } else
                                                showShortMessageRes(R.string.error_no_resolved_activity);
                                            break;
                                        case 1: // Gallary
                                            // Restricting the picker to image types and local
                                            // content makes UriUtil.getFilePath more likely to
                                            // find a real file path.
                                            intent.setAction(Intent.ACTION_GET_CONTENT).setType("image/*");
                                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                            // Ensure that there's an activity to handle the intent.
                                            if (intent.resolveActivity(getContext().getPackageManager()) != null)
                                                startActivityForResult(intent, REQUEST_PICK_IMAGE);
                                            else
                                                showShortMessageRes(R.string.error_no_resolved_activity);
                                            break;
                                    }
                                }
                            });

                            // The class's simple name is used as the fragment tag. Showing the
                            // dialog through VdsAgent when it is a DialogFragment routes it
                            // through the analytics agent; otherwise it is shown directly.
                            FragmentManager fm = getChildFragmentManager();
                            String tag = SelectImageDialog.class.getSimpleName();
                            if (dialog instanceof DialogFragment) {
                                VdsAgent.showDialogFragment((DialogFragment) dialog, fm, tag);
                            } else {
                                dialog.show(fm, tag);
                            }
                        }
                    }
                });

                // 昵称
                ((TextView) findView(R.id.nickname)).setText(user.getNickname());
                findView(R.id.nicknameContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // The nickname edit screen is opened by calling notifyChangeFragment on a
                        // new EditNicknameFragment.
                        new EditNicknameFragment().notifyChangeFragment();
                    }
                });

                // 修改密码
                findView(R.id.passwordContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Null bind info means it has not loaded, so the network-error message is
                        // shown. A password can only be changed when an email or a phone is bound;
                        // with neither, the no-password message is shown.
                        if (bindInfo == null)
                            showShortMessageRes(R.string.error_network_error);
                        else if (!bindInfo.email && !bindInfo.phone)
                            showShortMessageRes(R.string.error_no_password_to_change);
                        else {
                            Intent intent = new Intent(getContext(), BrowserActivity.class);
                            String settingUrl = "https://account.example/settings/mobile_security/";
                            // The settings page comes from the debug host when
                            // ApiClient.useDebugHost is set, and from the production host
                            // otherwise.
                            if (ApiClient.useDebugHost)
                                settingUrl = "http://account.qa01.example:15000/settings/mobile_security/";
                            intent.putExtra("url", settingUrl);
                            intent.putExtra("allow_swipe_back", false);
                            intent.putExtra("exit_url", "about:blank");

                            // The access token and ukey are set as cookies on the settings URL
                            // before the browser opens, so the page can tell who the user is.
                            CookieManager.getInstance().setCookie(settingUrl, String.format("_32353_access_token=%s", AuthManager.getInstance().getAccessToken()));
                            CookieManager.getInstance().setCookie(settingUrl, String.format("_32353_ukey=%s", user.getUkey()));

                            // The cookies must be written out before the browser activity starts.
                            // flush does this from Lollipop on; earlier releases need
                            // CookieSyncManager, which must be created before getInstance.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                CookieManager.getInstance().flush();
                            else {
                                CookieSyncManager.createInstance(getContext());
                                CookieSyncManager.getInstance().sync();
                            }
                            startActivity(intent);
                        }
                    }
                });

                // 退出登录
                findView(R.id.logout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Logout clears the auth state, posts a NoopMessage on RxBus.DEFAULT for
                        // any subscribers, shows a message and closes the screen.
                        AuthManager.getInstance().reset();
                        RxBus.DEFAULT.post(new NoopMessage());
                        showShortMessageRes(R.string.info_logout);
                        getActivity().onBackPressed();
                    }
                });

                // 第三方帐号绑定状态
                bindInfo = AuthManager.getInstance().getBindInfo();
                ((bindInfo == null) ? AuthManager.getInstance().refreshBindInfo() : Observable.just(bindInfo))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            // The cached bind info is used when present, otherwise AuthManager
                            // refreshes it. Either way the emitted item is ignored, and
                            // loadBindInfo reads AuthManager again on completion or error.
                            @Override
                            public void onCompleted() {
                                loadBindInfo();
                            }

                            // On error loadBindInfo still runs; if AuthManager has no bind info it
                            // returns early and the bind rows stay without status or listeners.
                            @Override
                            public void onError(Throwable e) {
                                loadBindInfo();
                            }

                            @Override
                            public void onNext(Object o) {

                            }
                        });
            }
        }
    }

    /**
     * Binds the five status rows to the current bind info and gives each row a click handler that
     * either unbinds after confirmation or starts binding.
     */
    private void loadBindInfo() {

        bindInfo = AuthManager.getInstance().getBindInfo();
        // With no bind info, rows and views stay unset, and the subscribers would find null status
        // views.
        if (bindInfo == null)
            return;

        // The views are kept in fields because the subscribers update them after a call finishes.
        wechatStatusView = (TextView) findView(R.id.wechatStatus);
        weiboStatusView = (TextView) findView(R.id.weiboStatus);
        qqStatusView = (TextView) findView(R.id.qqStatus);
        doubanStatusView = (TextView) findView(R.id.doubanStatus);
        phoneStatusView = (TextView) findView(R.id.phoneStatus);

        // Each row starts from the stored flags: for example, wechat true and qq false gives "已绑定"
        // on the WeChat row and "绑定" with a plus icon on the QQ row.
        updateBindStatus(wechatStatusView, bindInfo.wechat);
        updateBindStatus(weiboStatusView, bindInfo.weibo);
        updateBindStatus(qqStatusView, bindInfo.qq);
        updateBindStatus(doubanStatusView, bindInfo.douban);
        updateBindStatus(phoneStatusView, bindInfo.phone);

        // 微博绑定
        findView(R.id.weiboContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // The row's flag is read at click time, so it follows any change made by the
                // subscribers. If bound, a confirm dialog runs first; if not, OAuth login runs and
                // its result is attached to the account.
                if (bindInfo.weibo)
                    // 如果已绑定
                    UnbindAccountDialog.newInstance("weibo").showForResult(getChildFragmentManager())
                            .flatMap(new Func1<Boolean, Observable<?>>() {
                                @Override
                                public Observable<?> call(Boolean positive) {
                                    // Declining gives Observable.empty(), which completes without
                                    // onNext, so UnbindSubscriber shows no message and changes
                                    // nothing.
                                    return (positive) ? AuthManager.getInstance().removeThirdPartyBinding("weibo") : Observable.empty();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new UnbindSubscriber("weibo"));
                else
                    // 未绑定则进行绑定
                    OAuthManager.getInstance(getContext()).loginSina(getActivity())
                            .flatMap(new Func1<ThirdPartyAuth, Observable<?>>() {
                                @Override
                                public Observable<?> call(ThirdPartyAuth thirdPartyAuth) {
                                    return AuthManager.getInstance().attachThirdPartyAuth("weibo", thirdPartyAuth);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BindSubscriber("weibo"));
            }
        });

        // 微信绑定
        findView(R.id.wechatContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // The wechat flag and row use the provider key "weixin" for the dialog, the server
                // calls and the subscribers, and the subscribers map that key back to the wechat
                // fields.
                if (bindInfo.wechat)
                    // 如果已绑定
                    UnbindAccountDialog.newInstance("weixin").showForResult(getChildFragmentManager())
                            .flatMap(new Func1<Boolean, Observable<?>>() {
                                @Override
                                public Observable<?> call(Boolean positive) {
                                    return (positive) ? AuthManager.getInstance().removeThirdPartyBinding("weixin") : Observable.empty();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new UnbindSubscriber("weixin"));
                else
                    // 未绑定则进行绑定
                    OAuthManager.getInstance(getContext()).loginWeixin(getActivity())
                            .flatMap(new Func1<ThirdPartyAuth, Observable<?>>() {
                                @Override
                                public Observable<?> call(ThirdPartyAuth thirdPartyAuth) {
                                    return AuthManager.getInstance().attachThirdPartyAuth("weixin", thirdPartyAuth);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BindSubscriber("weixin"));
            }
        });

        // QQ绑定
        findView(R.id.qqContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // Same flow as the rows above, with provider key "qq" and the QQ login.
                if (bindInfo.qq)
                    // 如果已绑定
                    UnbindAccountDialog.newInstance("qq").showForResult(getChildFragmentManager())
                            .flatMap(new Func1<Boolean, Observable<?>>() {
                                @Override
                                public Observable<?> call(Boolean positive) {
                                    return (positive) ? AuthManager.getInstance().removeThirdPartyBinding("qq") : Observable.empty();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new UnbindSubscriber("qq"));
                else
                    // 未绑定则进行绑定
                    OAuthManager.getInstance(getContext()).loginQq(getActivity())
                            .flatMap(new Func1<ThirdPartyAuth, Observable<?>>() {
                                @Override
                                public Observable<?> call(ThirdPartyAuth thirdPartyAuth) {
                                    return AuthManager.getInstance().attachThirdPartyAuth("qq", thirdPartyAuth);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BindSubscriber("qq"));
            }
        });

        // 豆瓣绑定
        findView(R.id.doubanContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // Same flow again, with provider key "douban".
                if (bindInfo.douban)
                    // 如果已绑定
                    UnbindAccountDialog.newInstance("douban").showForResult(getChildFragmentManager())
                            .flatMap(new Func1<Boolean, Observable<?>>() {
                                @Override
                                public Observable<?> call(Boolean positive) {
                                    return (positive) ? AuthManager.getInstance().removeThirdPartyBinding("douban") : Observable.empty();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new UnbindSubscriber("douban"));
                else
                    // 未绑定则进行绑定
                    OAuthManager.getInstance(getContext()).loginDouban(getActivity())
                            .flatMap(new Func1<ThirdPartyAuth, Observable<?>>() {
                                @Override
                                public Observable<?> call(ThirdPartyAuth thirdPartyAuth) {
                                    return AuthManager.getInstance().attachThirdPartyAuth("douban", thirdPartyAuth);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BindSubscriber("douban"));
            }
        });

        // 手机绑定
        findView(R.id.phoneContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // Phone uses its own dialogs and unbindPhone instead of the third-party calls, but
                // shares the subscribers under the key "phone".
                if (bindInfo.phone)
                    // 如果已绑定
                    UnbindPhoneDialog.newInstance().showForResult(getChildFragmentManager())
                            .flatMap(new Func1<Boolean, Observable<?>>() {
                                @Override
                                public Observable<?> call(Boolean positive) {
                                    // A declined confirmation completes empty, as for the other
                                    // rows.
                                    return (positive) ? AuthManager.getInstance().unbindPhone() : Observable.empty();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new UnbindSubscriber("phone"));
                else
                    // 未绑定则进行绑定
                    BindPhoneDialog.newInstance(!bindInfo.email)
                            .requestBinding(getChildFragmentManager())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BindSubscriber("phone"));
            }
        });
    }

    /**
     * For bound rows the text is "已绑定" in the secondary text color with no icon; for unbound rows
     * it is "绑定" in the accent color with a plus icon on the left.
     */
    private void updateBindStatus(TextView view, boolean isBound) {
        int colorId = isBound ? R.color.text_secondary : R.color.colorAccent;
        view.setText(isBound ? "已绑定" : "绑定");
        view.setTextColor(ContextCompat.getColor(getContext(), colorId));

        if (isBound)
            view.setCompoundDrawables(null, null, null, null);
        else {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_plus);
            // setCompoundDrawables uses the drawable's own bounds, so they are set to its
            // intrinsic size; without them the icon would have zero size and not show.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            view.setCompoundDrawables(drawable, null, null, null);
        }
    }

    private void cropImage(String absolutePath) {

        // croped image will save to "input image file name" + "-c"
        cropUri = Uri.fromFile(new File(absolutePath + "-c"));

        // Ensure that there's an activity to handle the intent.
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(UriUtil.getUriForFile(getActivity(), new File(absolutePath)), "image/*")
                .putExtra("crop", "true").putExtra("aspectX", 1).putExtra("aspectY", 1)
                .putExtra(MediaStore.EXTRA_OUTPUT, cropUri).putExtra("scale", true)
                .putExtra("noFaceDetection", true);
        // From Android N on, the crop app needs a read grant on the source URI from
        // UriUtil.getUriForFile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // If no app handles the crop action, a message is shown and no result will arrive, though
        // cropUri already holds the new path.
        if (intent.resolveActivity(getContext().getPackageManager()) != null)
            startActivityForResult(intent, REQUEST_CROP_IMAGE);
        else
            showShortMessageRes(R.string.error_no_resolved_activity);
    }

    /**
     * Handles the result of a bind call for one provider key. onNext marks the provider as bound;
     * errors become one of two messages.
     */
    private class BindSubscriber extends Subscriber<Object> {

        private String provider;

        public BindSubscriber(String provider) {
            this.provider = provider;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // For HTTP errors the error body is parsed as JSON into the app's Error model, and its
            // error code picks the message.
            if (e instanceof HttpException) {
                try {
                    String json = ((HttpException) e).response().errorBody().string();

                    com.veltadex.android.model.Error error = new Gson().fromJson(json, com.veltadex.android.model.Error.class);

                    // Codes "20106" and "20107" show the already-bound message, and any other code
                    // shows the network error. A null code, a null body or bad JSON throws inside
                    // the try and also ends in the network error.
                    switch (error.getError_code()) {
                        case "20106":
                        case "20107":
                            showShortMessageRes(R.string.error_already_bound);
                            break;

                        default:
                            showShortMessageRes(R.string.error_network_error);
                            break;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showShortMessageRes(R.string.error_network_error);
                }
            } else {
                // Errors that are not HTTP errors, such as a failed OAuth login or a connection
                // failure, show the network-error message.
                e.printStackTrace();
                showShortMessageRes(R.string.error_network_error);
            }
        }

        @Override
        public void onNext(Object aBoolean) {
            // The success message is shown before the row is updated. A provider key not listed
            // below gets the message only.
            showShortMessageRes(R.string.info_bind_succeed);

            // update bind info
            switch (provider) {
                // The local flag and the status row change together, so the next tap on the row
                // takes the unbind path without reloading bind info.
                case "weibo":
                    bindInfo.weibo = true;
                    updateBindStatus(weiboStatusView, true);
                    break;
                // The key "weixin" maps to the wechat flag and row.
                case "weixin":
                    bindInfo.wechat = true;
                    updateBindStatus(wechatStatusView, true);
                    break;
                case "qq":
                    bindInfo.qq = true;
                    updateBindStatus(qqStatusView, true);
                    break;
                case "douban":
                    bindInfo.douban = true;
                    updateBindStatus(doubanStatusView, true);
                    break;
                case "phone":
                    bindInfo.phone = true;
                    updateBindStatus(phoneStatusView, true);
                    break;
            }
        }
    }

    /**
     * The reverse of BindSubscriber: it reads unbind error codes and, on success, marks the
     * provider as not bound.
     */
    private class UnbindSubscriber extends Subscriber<Object> {

        private String provider;

        public UnbindSubscriber(String provider) {
            this.provider = provider;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof HttpException) {
                try {
                    String json = ((HttpException) e).response().errorBody().string();

                    com.veltadex.android.model.Error error = new Gson().fromJson(json, com.veltadex.android.model.Error.class);

                    // "290021" shows the only-account message and "290022" shows the
                    // already-unbound message; anything else, or a parse failure, shows the
                    // network error.
                    switch (error.getError_code()) {
                        case "290021":
                            showShortMessageRes(R.string.error_unbind_only_account);
                            break;

                        case "290022":
                            showShortMessageRes(R.string.error_already_unbind);
                            break;

                        default:
                            showShortMessageRes(R.string.error_network_error);
                            break;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showShortMessageRes(R.string.error_network_error);
                }
            } else {
                e.printStackTrace();
                showShortMessageRes(R.string.error_network_error);
            }
        }

        @Override
        public void onNext(Object aBoolean) {
            // Only reached when the user confirmed and the server call emitted an item; a declined
            // dialog completes empty and skips this.
            showShortMessageRes(R.string.info_unbind_succeed);

            // update bind info
            switch (provider) {
                case "weibo":
                    bindInfo.weibo = false;
                    updateBindStatus(weiboStatusView, false);
                    break;
                // As in BindSubscriber, "weixin" maps to the wechat fields; setting the flag to
                // false sends the next tap to the bind path.
                case "weixin":
                    bindInfo.wechat = false;
                    updateBindStatus(wechatStatusView, false);
                    break;
                case "qq":
                    bindInfo.qq = false;
                    updateBindStatus(qqStatusView, false);
                    break;
                case "douban":
                    bindInfo.douban = false;
                    updateBindStatus(doubanStatusView, false);
                    break;
                case "phone":
                    bindInfo.phone = false;
                    updateBindStatus(phoneStatusView, false);
                    break;
            }
        }
    }
}
