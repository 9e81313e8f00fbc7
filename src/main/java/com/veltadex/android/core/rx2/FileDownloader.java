/*
 * Streams an HTTP resource into a local file as an RxJava 1 Observable that emits the finished
 * File once and then completes. Both download overloads run the same steps on the io scheduler
 * each time they are subscribed: prepare the target path, connect, reject status codes of 400 and
 * above with a NetworkErrorException, copy the body in 8 KB chunks, then emit. The finally blocks
 * and the private closeQuietly helper release the streams and the connection on every exit,
 * including the early return for an error status.
 */
package com.veltadex.android.core.rx2;

import android.accounts.NetworkErrorException;

import com.veltadex.android.core.util.DebugLog;

import rx.Observable;
import rx.Subscriber;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileDownloader {

    public static final String LOG_TAG = "RxHttp";

    /**
     * Builds a File from targetPath and otherwise runs the same steps as the File overload;
     * nothing happens until subscription, and each subscriber starts its own download.
     */
    public static Observable<File> download(final String url, final String targetPath) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {

                HttpURLConnection httpConnection = null;
                BufferedOutputStream outputStream = null;
                BufferedInputStream in = null;
                try {

                    File outputFile = new File(targetPath);
                    // mkdirs creates the missing parent folders but also makes the target itself a
                    // directory; the exists check then deletes that empty directory, or an older
                    // file at the path, so FileOutputStream can create a fresh file there.
                    outputFile.mkdirs();
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    URL downloadUrl = new URL(url);
                    httpConnection = (HttpURLConnection) downloadUrl.openConnection();
                    httpConnection.connect();
                    // Any 4xx or 5xx reply ends the stream with an error carrying the code and
                    // message; the return still passes through finally, so the connection is
                    // disconnected.
                    if (httpConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        subscriber.onError(new NetworkErrorException("Server returns with code " + httpConnection.getResponseCode()
                                + " " + httpConnection.getResponseMessage()));
                        return;
                    }

                    outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                    in = new BufferedInputStream(httpConnection.getInputStream());

                    DebugLog.info(LOG_TAG, "start downloading file from " + url);

                    int byteCount;
                    byte[] data = new byte[8*1024];
                    do {
                        // read returns -1 only at end of stream, so every chunk of zero or more
                        // bytes is written and the loop stops on -1.
                        byteCount = in.read(data, 0, data.length);
                        if (byteCount >= 0) {
                            outputStream.write(data, 0, byteCount);
                        }
                    } while (byteCount >= 0);

                    // Closing here makes the file complete before onNext hands it out; the finally
                    // block closes both streams again, and closeQuietly ignores any IOException
                    // from that second close.
                    in.close();

                    outputStream.flush();
                    outputStream.close();

                    subscriber.onNext(outputFile);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    closeQuietly(in);
                    closeQuietly(outputStream);
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Same flow as the String overload, but the caller's own File object is what gets written and
     * emitted.
     */
    public static Observable<File> download(final String url, final File outputFile) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {

                HttpURLConnection httpConnection = null;
                BufferedOutputStream outputStream = null;
                BufferedInputStream in = null;
                try {

                    outputFile.mkdirs();
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    URL downloadUrl = new URL(url);
                    httpConnection = (HttpURLConnection) downloadUrl.openConnection();
                    httpConnection.connect();
                    if (httpConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        subscriber.onError(new NetworkErrorException("Server returns with code " + httpConnection.getResponseCode()
                                + " " + httpConnection.getResponseMessage()));
                        return;
                    }

                    outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                    in = new BufferedInputStream(httpConnection.getInputStream());

                    DebugLog.info(LOG_TAG, "start downloading file from " + url);

                    int byteCount;
                    byte[] data = new byte[8*1024];
                    do {
                        byteCount = in.read(data, 0, data.length);
                        if (byteCount >= 0) {
                            outputStream.write(data, 0, byteCount);
                        }
                    } while (byteCount >= 0);

                    in.close();

                    outputStream.flush();
                    outputStream.close();

                    subscriber.onNext(outputFile);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    closeQuietly(in);
                    closeQuietly(outputStream);
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Skips null, and swallows only IOException, so cleanup in finally cannot replace a result or
     * error already sent to the subscriber.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
