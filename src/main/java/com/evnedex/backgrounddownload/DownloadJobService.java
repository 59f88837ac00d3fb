/*
 * Runs a queue of AsyncBackgroundDownload tasks inside a JobScheduler job for a Unity app. Tasks
 * live in static lists indexed by the number CreateDownload returns, and StartJobScheduler submits
 * job 1. When the job starts, onStartJob launches a DownloadRunner thread. Whenever a task changes
 * or finishes, it calls StartJobDownload, which starts up to maxMultiCount tasks, retries failed
 * ones, and reports one finished file at a time through Callback. The job is released once every
 * task is reported or the network stays down too long. onStopJob stops the runner and cancels
 * running tasks.
 */
package com.evnedex.backgrounddownload;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DownloadJobService extends JobService {
    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_CONNECTED = 1;

    /**
     * These two lists are kept parallel by index: CreateDownload appends to both, retries replace
     * entries in place, and ClearData empties both.
     */
    private static ArrayList<AsyncBackgroundDownload> downloads = new ArrayList<AsyncBackgroundDownload>();
    private static ArrayList<Integer> downloadsRetries = new ArrayList<Integer>();

    private static final String TAG = "BackDown";
    private static final boolean EnableDebugLog = false;

    public interface Callback {
        void FinishDownloadCallback(String fileName, int remainCount, int hasError);
    }

    private static Callback callback;
    /**
     * With no callback set, finished downloads are still marked as reported but nobody is told.
     */
    public static void SetFinishDownloadCallback(Callback cb) { callback = cb; }

    public static void RunCallback(String fileName, int remainCount, int hasError)
    {
        if (callback == null)
            return;

        callback.FinishDownloadCallback(fileName, remainCount, hasError);
    }


    public static int GetConnectivityStatus() {
        Context mContext = GetApplicationContext();
        // With no current Unity activity there is no context to ask, so the network counts as
        // down.
        if (mContext == null) return TYPE_NOT_CONNECTED;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                    return TYPE_CONNECTED;
                }
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    static Context GetApplicationContext()
    {
        if (UnityPlayer.currentActivity != null) {
            return UnityPlayer.currentActivity.getApplicationContext();
        }else{
            return null;
        }
    }

    static Activity GetMainActivity()
    {
        return UnityPlayer.currentActivity;
    }

    private static int CreateDownload(String url, String fileName)
    {
        // The returned index stays valid across retries, because a retry replaces the entry with
        // set rather than appending.
        int dl_index = downloads.size();

        AsyncBackgroundDownload downloader = AsyncBackgroundDownload.Create(url, fileName);
        downloads.add(downloader);
        downloadsRetries.add(0);

        return dl_index;
    }

    private static int GetDownloadStatus(int index)
    {
        // Out-of-range indexes and null entries read as failed.
        if (index < 0 || index >= downloads.size()) return AsyncBackgroundDownload.kStatusFailed;

        AsyncBackgroundDownload background_download_task = downloads.get(index);
        if (background_download_task == null) return AsyncBackgroundDownload.kStatusFailed;

        return background_download_task.GetDownloadStatus();
    }

    private static float GetDownloadProgress(int index)
    {
        if (index < 0 || index >= downloads.size()) return 0.0f;

        AsyncBackgroundDownload background_download_task = downloads.get(index);
        if (background_download_task == null) return 0.0f;

        return background_download_task.GetDownloadProgress();
    }

    private static String GetDownloadError(int index)
    {
        if (index < 0 || index >= downloads.size()) return "index error";

        AsyncBackgroundDownload background_download_task = downloads.get(index);
        if (background_download_task == null) return "index error";

        return background_download_task.GetDownloadError();
    }

    /**
     * Caps how many waiting or downloading tasks one scan counts before it stops.
     */
    static int maxMultiCount = 4;
    private static void SetMultiCount(int count)
    {
        maxMultiCount = count;
    }

    private static int StartJobScheduler()
    {
        // With nothing queued no job is scheduled, and 0 is returned, the same value JobScheduler
        // uses for a failed schedule.
        if (downloads.size() == 0) return 0;

        JobScheduler js = (JobScheduler)GetMainActivity().getSystemService( JOB_SCHEDULER_SERVICE );

        // The fixed id 1 means a new schedule call replaces any pending job of this service
        // instead of adding a second one.
        JobInfo ji = new JobInfo.Builder(1, new ComponentName(GetApplicationContext(), DownloadJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(100)
                .setBackoffCriteria(1, JobInfo.BACKOFF_POLICY_LINEAR)
                .setMinimumLatency(100)
                .build();

        int result = js.schedule(ji);
        return result;
    }

    /**
     * Starts true so the first runner loop scans at once.
     */
    static boolean isTaskModified = true;
    static DownloadRunner runner = null;
    /**
     * Polls every 100 ms until the job is finished or stopped, and rescans only when a task was
     * added, retried, reported or has just finished.
     */
    public class DownloadRunner extends Thread
    {
        /**
         * Both flags are volatile because StopRunnerThread writes and reads them from another
         * thread.
         */
        public volatile boolean isRunning = true;
        public volatile boolean isFinished = false;
        public void run() {
            // isRunning is cleared by StopRunnerThread, params once the job is finished;
            // isFinished tells StopRunnerThread the loop has exited.
            while (isRunning && params != null) {
                if (isTaskModified || AsyncBackgroundDownload.isTaskFinished) {
                    // The flags are cleared before the scan, so a task that finishes during the
                    // scan sets them again and causes one more pass.
                    isTaskModified = false;
                    AsyncBackgroundDownload.isTaskFinished = false;
                    StartJobDownload();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            isFinished = true;
        }
    }

    /**
     * Moves the scan start past the last failed task, so later tasks get their turn at the start
     * slots.
     */
    int loopStartIndex = 0;
    private JobParameters params;
    /**
     * Counts consecutive scans without a network. The runner keeps rescanning while this is 100 or
     * less. On the 102nd such scan, about ten seconds at 100 ms per poll, the job ends with an
     * error callback.
     */
    int networkErrorCount = 0;
    public void StartJobDownload()
    {
        if (GetConnectivityStatus() == TYPE_NOT_CONNECTED)
        {
            if (networkErrorCount > 100) {
                RunCallback("DownloadService. network not connected.", 0, 1);
                if (params != null) {
                    jobFinished(params, false);
                    params = null;
                }
                return;
            } else {
                isTaskModified = true;
                networkErrorCount += 1;
            }

            return;
        }
        networkErrorCount = 0;

        int startIndex = loopStartIndex;
        int runningCount = 0;
        int hasFinishedTaskCount = 0;
        String finishedFile = "";
        int hasError = 0;


        for (int i = 0; i < downloads.size(); i++)
        {
            // Wraps the scan around the list. Example: with 5 tasks and start 3, the order is 3,
            // 4, 0, 1, 2.
            int taskIndex = (i + startIndex) % downloads.size();

            AsyncBackgroundDownload task = downloads.get(taskIndex);

            if (task.GetDownloadStatus() == AsyncBackgroundDownload.kStatusFailed)
            {
                loopStartIndex = taskIndex+1;

                // Example: the first three failures each get a fresh task (count 0 to 3). The
                // fourth failure only raises the count to 4 and falls through, so the task is
                // reported as failed. After that, a count of 4 just lets it fall through again.
                Integer retry = downloadsRetries.get(taskIndex);
                if (retry < 3) {
                    retry += 1;

                    // An AsyncTask can execute only once, so a retry needs a new instance; it
                    // starts as waiting and is launched on a later scan.
                    AsyncBackgroundDownload downloader = AsyncBackgroundDownload.Create(task.downloadUri, task.destFileName);
                    downloads.set(taskIndex, downloader);
                    downloadsRetries.set(taskIndex, retry);

                    isTaskModified = true;

                    continue;
                }else
                if (retry == 3) {
                    retry += 1;
                    downloadsRetries.set(taskIndex, retry);
                }
            }

            // The status is read again for each check, and the worker thread can change it between
            // reads.
            if (task.GetDownloadStatus() == AsyncBackgroundDownload.kStatusDownloading)
            {
                runningCount += 1;
            }
            else if (task.GetDownloadStatus() == AsyncBackgroundDownload.kStatusWaiting)
            {
                // Waiting tasks count against the limit, because they are started here or were
                // already started but have not yet set downloading.
                runningCount += 1;

                if (task.getStatus() == AsyncTask.Status.PENDING) {
                    try {
                        // The thread pool lets several downloads run in parallel. A failure to
                        // start is ignored, and the task stays waiting.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                    }
                } else if (task.isCancelled()){
                    // A task that was cancelled before its background work ran never changes its
                    // own status, so it is marked failed here to enter the retry path.
                    task.SetAsFailedStatus();
                }
            }
            else if (task.GetDownloadStatus() == AsyncBackgroundDownload.kStatusDone || task.GetDownloadStatus() == AsyncBackgroundDownload.kStatusFailed)
            {
                // At most one finished file is reported per scan, with its own error flag; other
                // finished tasks stay unreported and are picked up on later scans.
                if (task.isCallbackCalled == false && hasFinishedTaskCount == 0){
                    task.isCallbackCalled = true;

                    finishedFile = task.destFileName;
                    hasFinishedTaskCount = 1;
                    if (task.GetDownloadStatus() == AsyncBackgroundDownload.kStatusFailed){
                        hasError = 1;
                    }
                }
            }

            // Example with maxMultiCount 4: the fourth active task is counted and the loop stops,
            // so later waiting tasks are not started in this scan.
            if (runningCount >= maxMultiCount)
                break;
        }//for

        if (hasFinishedTaskCount == 1)
        {
            // A report asks for another scan, for the finished tasks still unreported. The
            // remaining count is every task not yet reported, past the scan's limit too.
            isTaskModified = true;
            int remainCount = 0;
            for (AsyncBackgroundDownload t : downloads) {
                if (!t.isCallbackCalled) remainCount += 1;
            }
            RunCallback(finishedFile, remainCount, hasError == 1 ? 1 : 0);

            // The job is released only when a callback was made and every task is reported.
            if (remainCount == 0){
                if (params != null) {
                    jobFinished(params, false);
                    params = null;
                }
            }
        }
    }

    private void StopJobDownload()
    {
        // Tasks that were never executed are left as they are. The others are cancelled without
        // interrupting, and their read loop notices between reads and ends as failed.
        for( int i = 0; i < downloads.size(); i++)
        {
            AsyncBackgroundDownload task = downloads.get(i);
            if (task.GetDownloadStatus() == AsyncBackgroundDownload.kStatusWaiting || task.GetDownloadStatus() == AsyncBackgroundDownload.kStatusDownloading )
            {
                if (task.getStatus() != AsyncTask.Status.PENDING)
                {
                    task.cancel(false);
                }
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        isTaskModified = true;
        this.params = params;
        runner = new DownloadRunner();
        runner.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        StopRunnerThread();
        StopJobDownload();
        return true;
    }

    /**
     * Blocks the caller until the loop exits. The interrupt only cuts a sleep short, so a scan
     * already running finishes first.
     */
    static void StopRunnerThread()
    {
        if (runner != null) {
            runner.isRunning = false;
            runner.interrupt();
            while (runner.isFinished == false) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            runner = null;
        }
    }

    private static void ClearData(){
        // The runner is stopped first so no scan reads the lists while they are cleared. After
        // this, every index handed out earlier is invalid.
        StopRunnerThread();
        downloads.clear();
        downloadsRetries.clear();
    }
}
