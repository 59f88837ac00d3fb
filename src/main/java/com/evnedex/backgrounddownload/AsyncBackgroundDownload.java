/*
 * Downloads one URL into the file "<destination>.partial" on an AsyncTask worker thread, then
 * renames it to the destination once the body is complete. If a partial file is already there, the
 * download resumes from its current length with an HTTP Range request. The status field moves from
 * waiting to downloading and ends as done or failed. Other threads poll the byte counters through
 * GetDownloadProgress. When a run ends, either way, the shared static isTaskFinished flag is
 * raised so a polling thread knows to rescan.
 */
package com.evnedex.backgrounddownload;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncBackgroundDownload extends AsyncTask<Void, Void, Void> {
    public String downloadUri;
    public String destFileName;

    public boolean isCallbackCalled = false;
    public boolean isCancelled = false;
    /**
     * One of the four kStatus constants below, written by the worker thread and read by whoever
     * polls GetDownloadStatus.
     */
    int status = kStatusWaiting;

    static final int kStatusWaiting = 0;
    static final int kStatusDownloading = 1;
    static final int kStatusDone = 2;
    static final int kStatusFailed = 3;

    private static final String TAG="BackDown";
    private static final boolean EnableDebugLog = false;

    /**
     * Both counts include bytes already in the partial file, so progress on a resumed download
     * starts above zero.
     */
    long totalBytes;
    long downloadBytes;
    /**
     * Milliseconds, used both for connecting and for each read.
     */
    static final int DEFAULT_TIMEOUT = 30000;
    /**
     * Shared by every instance, so it only says that some task ended, not which one.
     */
    public static boolean isTaskFinished = false;
    private String error;

    public static AsyncBackgroundDownload Create(String uri, String fileName)
    {
        return new AsyncBackgroundDownload(uri, fileName);
    }
    private AsyncBackgroundDownload(String uri, String fileName)
    {
        this.downloadUri = uri;
        this.destFileName = fileName;
        this.status = kStatusWaiting;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (this.downloadUri == null || this.destFileName == null){
            status = kStatusFailed;
            return null;
        }

        boolean doesCompletedSuccessfully = false;
        status = kStatusDownloading;
        String tmpFile = this.destFileName + ".partial";
        // Set to true only when the AsyncTask cancellation is seen during this run.
        this.isCancelled = false;

        HttpURLConnection conn = null;
        RandomAccessFile fileAccess=null;
        try {
            fileAccess = new RandomAccessFile(tmpFile, "rw");
            // Seeking to the current length makes every later write append to what earlier
            // attempts left, and downloadBytes starts from that count.
            long fileOffset = fileAccess.length();
            fileAccess.seek(fileOffset);
            this.downloadBytes = fileOffset;

            URL url = new URL(this.downloadUri);
            conn = (HttpURLConnection) url.openConnection();
            // resume a previously interrupted download from the end of the partial file
            if (fileOffset > 0) {
                conn.setRequestProperty("Range", "bytes="+String.valueOf(fileOffset)+"-");
            }
            conn.setUseCaches(false);
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            InputStream istream;

            // getResponseCode below is what actually sends the request, so a cancellation is
            // caught before any network traffic.
            if (this.isCancelled()) {
                this.isCancelled = true;
                throw new Exception("Job stopped while downloading.");
            }
            int respcode = conn.getResponseCode();
            if (respcode == 200 || respcode == 201 || respcode == 206) {
                // Only a 206 answers the Range; any other success carries the whole file, which
                // then replaces the partial bytes from offset 0.
                if (respcode != 206) {
                    fileOffset = 0;
                    // Truncating also moves the file pointer back to 0, so the full body is
                    // written from the start.
                    fileAccess.setLength(0);
                }
                // getContentLength() gives only the bytes still to come (-1 if unknown), so the
                // total adds the offset: 10000 on disk plus 5000 remaining gives 15000. An unknown
                // length leaves the total at 0 until the end of the body sets it.
                long resolvedSize = conn.getContentLength();

                this.downloadBytes = fileOffset;
                this.totalBytes = resolvedSize < 0 ? 0 : this.downloadBytes + resolvedSize;

                // With a zero length nothing is read, and the partial file is renamed as it is.
                if (resolvedSize != 0) {
                    istream = conn.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int bytes = istream.read(buffer);
                        if (bytes == -1) {
                            break;
                        }
                        if (this.isCancelled()) {
                            this.isCancelled = true;
                            throw new Exception("Job stopped while downloading.");
                        }
                        fileAccess.write(buffer, 0, bytes);
                        this.downloadBytes += bytes;
                    }
                    // A connection that ends before the announced length is a cut-off download;
                    // without a length, the end of the body is the end of the file.
                    if (resolvedSize < 0) {
                        this.totalBytes = this.downloadBytes;
                    } else if (this.downloadBytes < this.totalBytes) {
                        throw new Exception("Connection closed before the end of the file.");
                    }
                }

                fileAccess.close();
                conn.disconnect();

                File partFile = new File(tmpFile);
                File finalFile = new File(this.destFileName);
                // The old destination is removed so the rename has room; if the rename still
                // fails, the exception leaves the status failed and keeps the partial file.
                if (finalFile.exists()) {
                    finalFile.delete();
                }
                if (!partFile.renameTo(finalFile)) {
                    throw new Exception("rename failed.");
                }
                doesCompletedSuccessfully = true;
            } else if (respcode == 416) {
                fileAccess.close();
                conn.disconnect();

                File partFile = new File(tmpFile);
                if (partFile.exists()) {
                    partFile.delete();
                }
                throw new Exception("HttpError. Msg="+conn.getResponseMessage());
            } else {
                fileAccess.close();
                conn.disconnect();
                throw new Exception("HttpError. Msg="+conn.getResponseMessage());
            }

        } catch (Exception e) {
            // Kept as text for GetDownloadError; it stays null on success.
            this.error = e.toString();
        }
        // This cleanup is needed for paths that threw before the explicit close and disconnect
        // above. Repeating them after those calls is harmless.
        try {
            if (conn != null) {
                conn.disconnect();
            }
            if (fileAccess != null) {
                fileAccess.close();
            }
        } catch (IOException e) {
        }

        if (doesCompletedSuccessfully) {
            this.status = kStatusDone;
        } else {
            this.status = kStatusFailed;
        }

        // Set only after status is final, so a scan woken by it sees done or failed.
        AsyncBackgroundDownload.isTaskFinished = true;
        return null;
    }

    public float GetDownloadProgress()
    {
        // Total is 0 before a response arrives or while the length is unknown, so this returns 0
        // rather than dividing by zero. Example: 7500 of 15000 gives 0.5.
        if (this.totalBytes == 0) return 0.0f;

        return (float)(this.downloadBytes/(double)this.totalBytes);
    }
    public int GetDownloadStatus()
    {
        return this.status;
    }
    public  void SetAsDownloadingStatus()
    {
        this.status = kStatusDownloading;
    }
    public  void SetAsFailedStatus() { this.status = kStatusFailed; }
    public String GetDownloadError()
    {
        return this.error;
    }
}
