/*
 * Displays one image, whose URL comes from the fragment arguments, in a zoomable view and saves it
 * on request. setupViews loads the URL with Glide and, once the drawable is set, setupPhotoView
 * attaches zoom handling, a tap that triggers back navigation and a long press that opens an
 * options dialog. Choosing the first option downloads the original file on the io scheduler and
 * copies it into the public Pictures directory under a hashed name, with the detected image type
 * as extension. The result is reported by a toast on the main thread.
 */
package com.veltadex.android.ui.fragment;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.growingio.android.sdk.agent.VdsAgent;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.FileUtil;
import com.veltadex.android.core.util.ImageUtils;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.ui.dialog.ImageOptionsDialog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * {@link ImageBrowserFragment} shows a single image in a zoomable photo view; a tap closes it and
 * a long press offers to save it.
 */
public class ImageBrowserFragment extends BaseFragment {
    /**
     * Key for passing an image url.
     */
    public static final String EXTRA_IMAGE_URL = "key_image_url";

    public static ImageBrowserFragment newInstance(String url) {
        // The URL travels in the arguments Bundle, so a re-created fragment still receives it.
        ImageBrowserFragment fragment = new ImageBrowserFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_IMAGE_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    private String imageUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image_browser;
    }

    @Override
    protected void setupViews() {
        if (getArguments() != null) {
            // Without arguments imageUrl stays null, and a missing key gives an empty string. Both
            // cases skip loading below.
            imageUrl = getArguments().getString(EXTRA_IMAGE_URL, "");
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView imageView = (ImageView) findView(R.id.imageView);

            // SOURCE keeps the original downloaded data in Glide's disk cache rather than only
            // resized results.
            Glide.with(this)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new GlideDrawableImageViewTarget(imageView) {
                        @Override
                        protected void setResource(GlideDrawable resource) {
                            // The zoom attacher is set up only after the drawable is in place, on
                            // the target's own view field.
                            super.setResource(resource);
                            setupPhotoView(view);
                        }
                    });
        }
    }

    private String buildFileName(String url) {
        // Names the saved file after the MD5 of the URL, so saving the same URL again targets the
        // same file. If md5 returns null, URL-safe Base64 of the URL bytes is used instead.
        String name = StringUtil.md5(url);
        return name == null ? Base64.encodeToString(url.getBytes(), Base64.URL_SAFE) : name;
    }

    private void setupPhotoView(ImageView imageView) {
        PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
        attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    public void onOutsidePhotoTap() {

                    }

                    @Override
                    public void onPhotoTap(View view, float v, float v2) {
                        // A tap on the photo leaves the browser through the activity's back
                        // handling.
                        getActivity().onBackPressed();
                    }
                });

        attacher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ImageOptionsDialog dialog = new ImageOptionsDialog();
                dialog.setOptionListener(new ImageOptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        // Only option 0 is handled; other choices do nothing.
                        if (which == 0) {    // Save image
                            addSubscription(Observable.create(new Observable.OnSubscribe<File>() {
                                        @Override
                                        public void call(Subscriber<? super File> subscriber) {
                                            try {
                                                // Integer.MIN_VALUE for both sizes requests the
                                                // original size. get() blocks until the download
                                                // finishes, which is why this runs on the io
                                                // scheduler.
                                                Future<File> futureTarget = Glide.with(ImageBrowserFragment.this)
                                                        .load(imageUrl)
                                                        .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
                                                File image = futureTarget.get();
                                                // The file goes into a "veltadex" folder inside the
                                                // public Pictures directory. The mkdirs result is
                                                // not checked.
                                                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                                        File.separator + "veltadex");
                                                directory.mkdirs();
                                                // The extension is the lower-cased name of the image
                                                // type detected from the downloaded file.
                                                File output = new File(directory, buildFileName(imageUrl) + "." + ImageUtils.getImageType(image).name().toLowerCase());
                                                // copyFile is tried up to four times. Failures with
                                                // retryCount 0, 1 and 2 loop again, and the fourth
                                                // failure emits an IOException and returns without
                                                // onNext.
                                                int retryCount = 0;
                                                while (!FileUtil.copyFile(image, output)) {
                                                    if (retryCount++ < 3) {
                                                        continue;
                                                    } else {
                                                        DebugLog.warn("FileSaver", "copy file failed 3 times, abort action");
                                                        subscriber.onError(new IOException("copy file failed"));
                                                        return;
                                                    }
                                                }
                                                // output is emitted only when a copy succeeded;
                                                // scanSavedFile still checks that the file exists.
                                                subscriber.onNext(output);
                                                subscriber.onCompleted();
                                            } catch (InterruptedException | ExecutionException e) {
                                                // Download failures from the future end the stream
                                                // with that error, which the subscriber reports with
                                                // a failure toast.
                                                subscriber.onError(e);
                                            }
                                        }
                                    })
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Subscriber<File>() {
                                                @Override
                                                public void onError(Throwable e) {
                                                    // Failures are logged, and a short failure toast is
                                                    // shown on the app context.
                                                    DebugLog.warn("FileSaver", "save image failed: " + e);
                                                    Toast toast = Toast.makeText(app, "图片保存失败", Toast.LENGTH_SHORT);
                                                    VdsAgent.showToast(toast);
                                                }

                                                @Override
                                                public void onNext(File file) {
                                                    // Registers the saved file with the media scanner so
                                                    // it is added to the device's media store.
                                                    scanSavedFile(file);
                                                }

                                                @Override
                                                public void onCompleted() {
                                                    // Completion follows a successful save, so the saved
                                                    // toast is shown here.
                                                    Toast toast = Toast.makeText(app, "图片已保存", Toast.LENGTH_SHORT);
                                                    if (!(toast instanceof Toast)) {
                                                        toast.show();
                                                    } else {
                                                        VdsAgent.showToast(toast);
                                                    }
                                                }

                                                private void scanSavedFile(File file) {
                                                    if (file.exists()) {
                                                        MediaScannerConnection.scanFile(app,
                                                                new String[]{file.getAbsolutePath()}, null, null);
                                                    }
                                                }
                                            })
                            );
                        }
                    }
                });

                FragmentManager fragmentManager = getFragmentManager();
                if (!(dialog instanceof DialogFragment)) {
                    dialog.show(fragmentManager, null);
                } else {
                    VdsAgent.showDialogFragment((DialogFragment) dialog, fragmentManager, null);
                }
                // Returning true consumes the long press.
                return true;
            }
        });
    }
}
