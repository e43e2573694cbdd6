package com.zhy.http.okhttp.callback;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.ResponseBody;

/**
 * Stands in for okhttputils' (com.zhy.http.okhttp) FileCallBack: saves a response body as
 * destFileName in destFileDir and reports the share received (0 to 1) through inProgress.
 */
public abstract class FileCallBack {
    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void onResponse(File response, int id);

    public abstract void onError(Call call, Exception e, int id);

    public void inProgress(float progress, long total, int id) {
    }

    /** Writes the body to the file, posting inProgress to mainThread at each whole percent. */
    public File save(ResponseBody body, Handler mainThread) throws IOException {
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        final long total = body.contentLength();
        byte[] buffer = new byte[8192];
        long received = 0;
        int lastPercent = -1;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                received += n;
                final float progress = total > 0 ? received / (float) total : 0;
                // Unlike the library, which posts on every read, this posts only on a new whole
                // percent: for 10,000,000 bytes in full 8192-byte reads, reads 2 to 12 post
                // nothing.
                if ((int) (progress * 100) != lastPercent) {
                    lastPercent = (int) (progress * 100);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            inProgress(progress, total, 0);
                        }
                    });
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
