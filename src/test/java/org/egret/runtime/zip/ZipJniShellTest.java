/*
 * Tests the unzip call of the zip JniShell by building small archives with the zip helper. It
 * reads unzipCallback and unzipProgressCallback from EngineRecord. The test creates its own
 * EgretContext. It first shows that unzip does nothing without an executor, then checks a good
 * archive and one whose entry name contains "..". tearDown shuts down the executor and disposes of
 * the context.
 */
package org.egret.runtime.zip;

import static org.junit.Assert.*;

import egret.standin.EngineRecord;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.egret.egretframeworknative.EgretContext;
import org.egret.runtime.executor.TaskExecutor;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipJniShellTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    TaskExecutor executor = new TaskExecutor();

    @After
    public void tearDown() {
        executor.shutdown();
        EgretContext.shutdownExecutor();
        EgretContext.dispose();
    }

    // Extraction with progress and completion; ".." ends in 2201; no executor, no work.
    @Test
    public void unzipReportsToEngine() throws Exception {
        // The second entry name uses a backslash, and it is expected to come out as sub/b.txt.
        File zip = zip(tmp.newFile("ok.zip"), "a.txt", "hello", "sub\\b.txt", "world!");
        File dest = new File(tmp.getRoot(), "out");
        EngineRecord.clear();
        EgretContext.create();
        // With the executor set to null, the call must record no engine calls at all.
        EgretContext.putObject("executor", null);
        JniShell.unzip(7, zip.getPath(), dest.getPath());
        assertTrue(EngineRecord.calls().isEmpty());
        EgretContext.putObject("executor", executor);
        JniShell.unzip(7, zip.getPath(), dest.getPath());
        List<EngineRecord.Call> done = EngineRecord.await("unzipCallback", 1, 10000);
        assertEquals(List.of(7, 0, ""), Arrays.asList(done.get(0).args));
        assertEquals("hello", Files.readString(new File(dest, "a.txt").toPath()));
        assertEquals("world!", Files.readString(new File(dest, "sub/b.txt").toPath()));
        List<EngineRecord.Call> progress = EngineRecord.calls("unzipProgressCallback");
        // Progress is (id, bytes so far, total). "hello" gives 5, and adding "world!" gives 5 + 6
        // = 11.
        assertEquals(List.of(7, 5, 11), Arrays.asList(progress.get(0).args));
        assertEquals(List.of(7, 11, 11), Arrays.asList(progress.get(progress.size() - 1).args));

        JniShell.unzip(8, zip(tmp.newFile("bad.zip"), "x..y", "x").getPath(), dest.getPath());
        // The test waits for a second unzipCallback and takes index 1, because index 0 is the
        // result for id 7.
        EngineRecord.Call error = EngineRecord.await("unzipCallback", 2, 10000).get(1);
        assertEquals(List.of(8, 1), List.of(error.arg(0), error.arg(1)));
        assertTrue((String) error.arg(2), ((String) error.arg(2)).contains("2201"));
        assertFalse(new File(dest, "x..y").exists());
    }

    static File zip(File file, String... namesAndTexts) throws IOException {
        // The stream must be closed before unzip reads the file, because closing writes the
        // archive's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name and text pairs, so the index steps by 2.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return file;
    }
}
