/*
 * Streams one URL into a file on OkHttp's worker thread, resuming from a byte offset when asked.
 * download() enqueues the request. save() writes the response and reports progress. fail() turns
 * errors into onError. The lock guards paused and call, which download(), pause(), save() and
 * fail() share.
 */
package com.valrovan.sdk.oknet;

import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 断点续传下载：在后台线程把url写入文件，startPoint不为0时带Range头从该处接着写
 */
public class OkHttpDownloader {
    private static final String TAG = OkHttpDownloader.class.getSimpleName();

    public interface ProgressListener {
        /**
         * @param bytesRead 本次下载（从startPoint起）已写入的字节数
         * @param done      是否下载完成（文件已关闭）
         */
        void update(long bytesRead, boolean done);

        /**
         * 收到响应时回调本次响应体的长度
         */
        void onPreExecute(long contentLength);

        void onError(String message);
    }

    public static class ProgressDownloader {
        private final String url;
        private final File destination;
        private final ProgressListener listener;
        private final OkHttpClient client = new OkHttpClient();
        // 写文件、回调进度与暂停互斥：pause()返回后不再写入或回调
        private final Object lock = new Object();
        /**
         * Only the latest download()'s call is kept, so pause() can cancel only that one.
         */
        private Call call;
        private boolean paused;

        public ProgressDownloader(String url, File destination, ProgressListener listener) {
            this.url = url;
            this.destination = destination;
            this.listener = listener;
        }

        /**
         * 从startPoint处开始（0为重新下载）
         */
        public void download(final long startPoint) {
            Request.Builder builder = new Request.Builder().url(url);
            // 0 asks for the whole body; 1000 sends "bytes=1000-", everything from byte 1000 on.
            if (startPoint != 0) {
                builder.header("Range", "bytes=" + startPoint + "-");
            }
            final Call c;
            // Resetting paused and storing the call in one locked step means a later pause()
            // cancels this call, not an older one.
            synchronized (lock) {
                paused = false;
                c = call = client.newCall(builder.build());
            }
            c.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        save(response, startPoint);
                    } catch (IOException e) {
                        fail(e);
                    } finally {
                        // Released on every path, including save()'s early return after a pause.
                        response.close();
                    }
                }
            });
        }

        /**
         * 停止下载，已写入的部分保留在文件中
         */
        public void pause() {
            Call c;
            synchronized (lock) {
                // Set before cancel() so the IOException the cancel causes reaches fail() with
                // paused already true and is dropped.
                paused = true;
                c = call;
            }
            if (c != null) {
                c.cancel();
            }
        }

        private void save(Response response, long startPoint) throws IOException {
            // A resume must get 206; a 200 would carry the file from byte 0, and it is rejected
            // rather than written at startPoint.
            if (!response.isSuccessful() || (startPoint != 0 && response.code() != 206)) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            listener.onPreExecute(body.contentLength());
            InputStream in = body.byteStream();
            RandomAccessFile out = new RandomAccessFile(destination, "rw");
            try {
                // Truncating to startPoint drops bytes past it left by an earlier run; with 0 the
                // file is emptied.
                out.setLength(startPoint);
                out.seek(startPoint);
                byte[] buf = new byte[8192];
                long read = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    // One locked step per chunk: pause() waits at most for this chunk, and a
                    // paused run returns keeping the bytes already written.
                    synchronized (lock) {
                        if (paused) {
                            return;
                        }
                        out.write(buf, 0, n);
                        // Counts this response only: startPoint 1000 plus two 8192-byte chunks
                        // gives read 16384 and a 17384-byte file.
                        read += n;
                        listener.update(read, false);
                    }
                }
                // Rechecked so a pause after the last chunk still suppresses the done update; the
                // close in finally then has no effect.
                synchronized (lock) {
                    if (paused) {
                        return;
                    }
                    out.close();
                    listener.update(read, true);
                }
            } finally {
                out.close();
            }
        }

        /**
         * The log keeps the exception; the listener always gets the same fixed message.
         */
        private void fail(IOException e) {
            synchronized (lock) {
                if (paused) {
                    return;
                }
            }
            LogUtil.e(TAG, "download " + url + " failed: " + e);
            listener.onError(Constant.Message.HTTP_DOWNLOAD_ERROR);
        }
    }
}
