/*
 * Downloads each URL only once at a time: getProxyUrl starts the OkHttp call, the bytes go to a
 * .download file that is renamed on success or deleted on error, and progress and the clearing of
 * the loading mark are posted to the main thread.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stands in for AndroidVideoCache's (com.danikula.videocache) HttpProxyCacheServer without a local
 * proxy: the first getProxyUrl of a URL starts downloading it with OkHttp into the app's cache
 * folder and answers the URL itself; once the file is complete it answers the file's URI. The
 * listeners of a URL hear its progress on the main thread; call it from the main thread.
 */
public class HttpProxyCacheServer {
    private static final OkHttpClient client = new OkHttpClient();

    private final File cacheDir;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<String, List<CacheListener>> listeners = new HashMap<>();
    private final Set<String> loading = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public void registerCacheListener(CacheListener listener, String url) {
        if (!listeners.containsKey(url)) {
            listeners.put(url, new ArrayList<CacheListener>());
        }
        listeners.get(url).add(listener);
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /** The real server closes its socket and threads here; the stand-in has none and drops its listeners. */
    public void shutdown() {
        listeners.clear();
    }

    public String getProxyUrl(String url) {
        // The file name comes from the URL's hashCode and length, unlike the library's default,
        // which names the file by an MD5 of the URL.
        File file = new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (file.exists()) {
            notifyProgress(file, url, 100);
            return Uri.fromFile(file).toString();
        }
        if (loading.add(url)) {
            download(url, file);
        }
        return url;
    }

    private void download(final String url, final File file) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(url);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File part = new File(file.getPath() + ".download");
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    cacheDir.mkdirs();
                    long total = response.body().contentLength();
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        long received = 0;
                        int lastPercent = 0;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            received += n;
                            int percent = total > 0 ? (int) (received * 100 / total) : 0;
                            if (percent != lastPercent && percent < 100) {
                                lastPercent = percent;
                                notifyProgress(part, url, percent);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot keep " + file);
                    }
                    notifyProgress(file, url, 100);
                } catch (IOException e) {
                    part.delete();
                } finally {
                    response.close();
                    done(url);
                }
            }
        });
    }

    private void done(final String url) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                loading.remove(url);
            }
        });
    }

    private void notifyProgress(final File file, final String url, final int percents) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                List<CacheListener> list = listeners.get(url);
                if (list != null) {
                    for (CacheListener listener : new ArrayList<>(list)) {
                        listener.onCacheAvailable(file, url, percents);
                    }
                }
            }
        });
    }
}
