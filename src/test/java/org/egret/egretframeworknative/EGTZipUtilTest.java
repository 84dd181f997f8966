/*
 * Checks EGTZipUtil's extraction against zips built on the fly, whose entries each hold their own
 * name as content. The static unzipFile path is followed through the engine calls it records, and
 * the instance path through its progress listener.
 */
package org.egret.egretframeworknative;

import static org.junit.Assert.*;

import egret.standin.EngineRecord;
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EGTZipUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // Each entry and the result reach the engine; an entry outside the folder stops it.
    @Test
    public void unzipFileReportsStepsAndResult() throws Exception {
        File dest = tmp.newFolder("out");
        assertEquals(List.of("a.txt", "d/b.txt", true), unzip(dest, "ok.zip", "a.txt", "d/b.txt"));
        assertTrue(new File(dest, "d/b.txt").exists());
        // The step for the escaping entry is still reported, then the result is false. Nothing is
        // written outside dest, and the later z.txt is never extracted.
        assertEquals(List.of("a.txt", "../out.txt", false), unzip(dest, "evil.zip", "a.txt", "../out.txt", "z.txt"));
        assertFalse(new File(tmp.getRoot(), "out.txt").exists());
        assertFalse(new File(dest, "z.txt").exists());
    }

    @Test
    public void unzipReportsProgressAsTotalThenCompleted() throws Exception {
        List<String> seen = new ArrayList<>();
        EGTZipUtil util = new EGTZipUtil();
        util.setListener(new EGTZipUtil.UnzipListener() {
            public void onProgress(long total, long complete) { seen.add(total + "/" + complete); }
            public void onStep(String fileName, String step) {}
            public void onResult(String fileName, boolean result, boolean finished) {}
        });
        util.unzip(zip("p.zip", "a.txt", "bb.txt").getPath(), tmp.newFolder("p").getPath());
        // Sizes equal name lengths: a.txt is 5 bytes and bb.txt 6, so the total is 11, and
        // progress reads 5 after the first entry and 11 after the second.
        assertEquals(List.of("11/5", "11/11"), seen);
    }

    private File zip(String zipName, String... names) throws Exception {
        File zip = tmp.newFile(zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        return zip;
    }

    /** The entry steps the engine got, then the finish state of the first result. */
    private List<Object> unzip(File dest, String zipName, String... names) throws Exception {
        File zip = zip(zipName, names);
        EngineRecord.clear();
        EGTZipUtil.unzipFile(zip.getPath(), dest.getPath());
        // unzipFile finishes off the test thread, so the result is awaited for up to ten seconds.
        EngineRecord.Call result = EngineRecord.await("nativeNotifyUnzipResult", 1, 10000).get(0);
        // The second argument is true for both the good and the escaping zip; the third is the one
        // the callers compare.
        assertEquals(List.of(zip.getPath(), true), List.of(result.arg(0), result.arg(1)));
        List<Object> seen = new ArrayList<>();
        // Argument 1 of each step call is the entry name.
        for (EngineRecord.Call c : EngineRecord.calls("nativeNotifyUnzipStep")) seen.add(c.arg(1));
        seen.add(result.arg(2));
        return seen;
    }
}
