/*
 * Drives DownloadJobService through its static entry points, calling them by reflection with a
 * null receiver, against a local test server whose files and request log live in Downloads. A test
 * registers downloads with CreateDownload, then schedules and runs the job through
 * StartJobScheduler and GameStart.runScheduledJobs. It then checks the files written to the app's
 * files directory, the status, progress and error stored per index, and the callback lines
 * collected in GameStart.finishedDownloads. Those lists and the download table are static and
 * shared between tests, so launch empties the lists first and clear calls ClearData afterwards.
 */
package com.evnedex.backgrounddownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.server.Downloads;
import com.zalvovan.start.GameStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobServiceTest {
    /**
     * The launched activity's files directory, where targets and their ".partial" files are
     * written and read back.
     */
    private File dir;

    @Before
    public void launch() {
        dir = GameStart.launch().getFilesDir();
        // Both lists are static and outlive a test; left full, the counts checked below, such as
        // four requests for missing.bin, would include earlier traffic.
        GameStart.finishedDownloads.clear();
        Downloads.served.clear();
    }

    @After
    public void clear() throws Exception {
        // ClearData empties the download table, so the next test's first CreateDownload again
        // returns index 0, as the last test shows.
        unity("ClearData");
    }

    /** A static call as Unity's C# makes it through JNI, private methods included. */
    private static Object unity(String name, Object... args) throws Exception {
        // Takes the first declared method whose name and argument count match, so two overloads
        // with the same arity would be chosen by declaration order alone.
        for (Method method : DownloadJobService.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // Primitive arguments and results are boxed here, which is why results are
                // compared as objects, for example the Integer 1 or the Float 0f.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private int download(String path, String file) throws Exception {
        // The query string on the URL (cut, chunked, norange, size) picks the server's behaviour;
        // the result is the index CreateDownload assigned.
        return (int) unity("CreateDownload", GameStart.server.baseUrl() + path, new File(dir, file).getPath());
    }

    /** Schedules the job, runs it as Android does and waits for the given number of callbacks. */
    private void runJob(int callbacks) throws Exception {
        // A 1 means a job was scheduled; with no downloads registered the answer is 0, as
        // connectivityStatusAndClearData shows.
        assertEquals(1, unity("StartJobScheduler"));
        GameStart.runScheduledJobs();
        // Polls up to 200 times 50 ms, ten seconds in all, and stops early once enough callbacks
        // have come in.
        for (int i = 0; i < 200 && GameStart.finishedDownloads.size() < callbacks; i++) {
            Thread.sleep(50);
        }
        // This extra pause lets a surplus callback arrive, so the equality below catches
        // duplicates as well as missing ones.
        Thread.sleep(300); // no callback beyond those
        assertEquals(callbacks, GameStart.finishedDownloads.size());
    }

    private byte[] read(String file) throws Exception {
        return Files.readAllBytes(new File(dir, file).toPath());
    }

    @Test
    public void downloadsEachFileIntoPlaceAndReportsEachWithRemainingCount() throws Exception {
        String[] names = {"a.bin", "b.bin", "c.bin"};
        for (String name : names) {
            Downloads.files.put("/downloads/" + name, Downloads.generate(name, 40000));
            // Indices follow creation order, so a.bin, b.bin and c.bin get 0, 1 and 2.
            assertEquals(Arrays.asList(names).indexOf(name), download("/downloads/" + name, name));
        }
        unity("SetMultiCount", 2);
        // Before the job runs, each registered download reports waiting with zero progress.
        assertEquals(AsyncBackgroundDownload.kStatusWaiting, unity("GetDownloadStatus", 0));
        assertEquals(0f, unity("GetDownloadProgress", 0));

        runJob(3);
        for (int i = 0; i < names.length; i++) {
            assertArrayEquals(Downloads.files.get("/downloads/" + names[i]), read(names[i]));
            assertFalse(new File(dir, names[i] + ".partial").exists());
            assertEquals(AsyncBackgroundDownload.kStatusDone, unity("GetDownloadStatus", i));
            assertEquals(1f, unity("GetDownloadProgress", i));
            String callback = GameStart.finishedDownloads.get(i);
            // Callbacks are checked in arrival order: the i-th ends with the count still remaining
            // and error flag 0, so the three give "2 0", "1 0" and "0 0".
            assertTrue(callback, callback.endsWith(" " + (2 - i) + " 0"));
        }
    }

    @Test
    public void cutOffDownloadKeepsItsPartialFileAndResumesWithRange() throws Exception {
        Downloads.files.put("/downloads/big.bin", Downloads.generate("big", 50000));
        // cut=20000 makes the server stop after 20000 of the 50000 bytes, so the job has to finish
        // the file from its partial copy.
        download("/downloads/big.bin?cut=20000", "big.bin");
        runJob(1);
        assertArrayEquals(Downloads.files.get("/downloads/big.bin"), read("big.bin"));
        // Each log entry is the path plus the Range header: the first request had none ("null"),
        // and the second resumed at the 20000 bytes already kept.
        assertEquals(Arrays.asList("/downloads/big.bin null", "/downloads/big.bin bytes=20000-"), Downloads.served);
        // The callback ends with the file name, 0 remaining and error flag 0.
        assertTrue(GameStart.finishedDownloads.get(0).endsWith("big.bin 0 0"));

        // A partial file longer than the file is answered 416: it is dropped and the download restarts.
        unity("ClearData");
        // ClearData leaves Downloads.served alone, so the two earlier entries stay and the next
        // request lands at index 2.
        GameStart.finishedDownloads.clear();
        // 60000 zero bytes against a 50000-byte file makes the resume start past the end.
        Files.write(new File(dir, "big.bin.partial").toPath(), new byte[60000]);
        download("/downloads/big.bin", "big.bin");
        runJob(1);
        assertArrayEquals(Downloads.files.get("/downloads/big.bin"), read("big.bin"));
        // A file equal to the 50000 source bytes after the request from 60000 shows the oversized
        // partial was dropped and the download started again from zero.
        assertEquals("/downloads/big.bin bytes=60000-", Downloads.served.get(2));
    }

    @Test
    public void wholeFileArrivesWithoutContentLengthAndFromServerIgnoringRange() throws Exception {
        byte[] file = Downloads.generate("whole", 50000);
        Downloads.files.put("/downloads/whole.bin", file);
        // No Content-Length: the body is read to its end.
        download("/downloads/whole.bin?chunked", "chunked.bin");
        // A partial file is there, but the server ignores the Range and answers 200 with the whole file.
        Files.write(new File(dir, "whole.bin.partial").toPath(), Arrays.copyOf(file, 20000));
        // The partial file is matched by the target name whole.bin, not by the URL.
        download("/downloads/whole.bin?norange", "whole.bin");
        runJob(2);
        assertArrayEquals(file, read("chunked.bin"));
        // Progress still reaches 1 without a Content-Length to divide by.
        assertEquals(1f, unity("GetDownloadProgress", 0));
        // Checked with contains because the chunked download's request is in the same log, and the
        // two downloads may be served in either order.
        assertTrue(Downloads.served.toString(), Downloads.served.contains("/downloads/whole.bin bytes=20000-"));
        // Equal to the 50000 source bytes, not the 20000 kept plus 50000, so the 200 answer
        // replaced the partial rather than being appended to it.
        assertArrayEquals(file, read("whole.bin"));
        assertEquals(1f, unity("GetDownloadProgress", 1));
    }

    @Test
    public void failingUrlIsRetriedThenReportedFailedWithItsOwnErrorFlag() throws Exception {
        // missing.bin is never put in Downloads.files, so every request for it fails.
        download("/downloads/missing.bin", "missing.bin");
        download("/downloads/ok.bin?size=3000", "ok.bin");
        runJob(2);
        // Four requests in all reached the server for the failing path, while ok.bin still
        // completed.
        assertEquals(4, Downloads.served.stream().filter(s -> s.startsWith("/downloads/missing.bin")).count());
        assertEquals(AsyncBackgroundDownload.kStatusFailed, unity("GetDownloadStatus", 0));
        assertTrue((String) unity("GetDownloadError", 0), ((String) unity("GetDownloadError", 0)).contains("HttpError"));
        assertEquals(AsyncBackgroundDownload.kStatusDone, unity("GetDownloadStatus", 1));
        String calls = String.join(",", GameStart.finishedDownloads);
        // The two callbacks may come in either order, so each is matched on its own: a one-digit
        // remaining count, then flag 1 for the failure and 0 for the success.
        assertTrue(calls, calls.matches(".*missing.bin \\d 1.*") && calls.matches(".*ok.bin \\d 0.*"));
        // A failed download leaves no target file.
        assertFalse(new File(dir, "missing.bin").exists());

        // Index 2 is past the two downloads and -1 is below zero; both report failed, zero
        // progress and "index error".
        assertEquals(AsyncBackgroundDownload.kStatusFailed, unity("GetDownloadStatus", 2));
        assertEquals(AsyncBackgroundDownload.kStatusFailed, unity("GetDownloadStatus", -1));
        assertEquals(0f, unity("GetDownloadProgress", 2));
        assertEquals("index error", unity("GetDownloadError", 2));
    }

    @Test
    public void connectivityStatusAndClearData() throws Exception {
        assertEquals(DownloadJobService.TYPE_CONNECTED, unity("GetConnectivityStatus"));
        ConnectivityManager manager = UnityPlayer.currentActivity.getApplicationContext().getSystemService(ConnectivityManager.class);
        // With no active network info, the status drops to not connected.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(DownloadJobService.TYPE_NOT_CONNECTED, unity("GetConnectivityStatus"));
        Activity activity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = null;
        // Without a current activity the answer is also not connected; the activity is put back so
        // later calls, and clear(), have it again.
        assertEquals(DownloadJobService.TYPE_NOT_CONNECTED, unity("GetConnectivityStatus"));
        UnityPlayer.currentActivity = activity;

        download("/downloads/x.bin?size=10", "x.bin");
        // After ClearData index 0 reports failed, StartJobScheduler has nothing to schedule and
        // returns 0, and CreateDownload counts from 0 again.
        unity("ClearData");
        assertEquals(AsyncBackgroundDownload.kStatusFailed, unity("GetDownloadStatus", 0));
        assertEquals(0, unity("StartJobScheduler"));
        assertEquals(0, download("/downloads/x.bin?size=10", "x.bin"));
    }
}
