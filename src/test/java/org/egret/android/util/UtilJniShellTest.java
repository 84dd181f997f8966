/*
 * Exercises the JNI helper's static calls under Robolectric, checking what reaches the engine
 * through EngineRecord and what the string helpers return. Each test starts from a cleared record
 * and a fresh EgretContext. Teardown shuts down both executors and disposes the context, so later
 * tests see no leftover objects.
 */
package org.egret.android.util;

import static org.junit.Assert.*;

import android.content.Context;
import egret.standin.EngineRecord;
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.egret.egretframeworknative.EgretContext;
import org.egret.runtime.executor.TaskExecutor;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilJniShellTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Handed to the context as "executor" so the listing calls can run their work off the test
     * thread; it is shut down after each test.
     */
    TaskExecutor executor = new TaskExecutor();
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        EngineRecord.clear();
        EgretContext.create();
    }

    @After
    public void tearDown() {
        executor.shutdown();
        EgretContext.shutdownExecutor();
        EgretContext.dispose();
    }

    // APK entries under resDir, files under a folder, null without an app context.
    @Test
    public void listsReachTheEngine() throws Exception {
        // No "app_context" is stored yet, so this call answers at once with a null list.
        JniShell.listResource(21, "res");
        assertEquals(Arrays.asList(21, null), Arrays.asList(EngineRecord.calls("listCallback").get(0).args));

        File apk = tmp.newFile("app.apk"), dir = tmp.newFolder("update");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entries under res/ come back relative to it, with backslashes turned into slashes;
            // other/ and resx/ lack the full "res/" prefix and are left out.
            for (String name : new String[]{"res/a.png", "res\\sub\\b.txt", "other/c.txt", "resx/d"}) out.putNextEntry(new ZipEntry(name));
        }
        // Points the application at this zip so the APK listing reads these entries.
        app.getApplicationInfo().sourceDir = apk.getPath();
        new File(dir, "js").mkdirs();
        new File(dir, "js/main.js").createNewFile();
        new File(dir, "index.html").createNewFile();
        EgretContext.putObject("app_context", app);
        EgretContext.putObject("executor", executor);
        JniShell.listResource(22, "res");
        JniShell.listUpdate(23, dir.getPath());
        Map<Object, List<String>> lists = new HashMap<>();
        // Three callbacks in all: the null one for request 21 recorded above plus the two answers,
        // so the null one is skipped by the check below.
        for (EngineRecord.Call c : EngineRecord.await("listCallback", 3, 10000)) {
            if (c.arg(1) != null) lists.put(c.arg(0), new ArrayList<>(Arrays.asList((String[]) c.arg(1))));
        }
        // Directory listing order is not fixed, so only the update list is sorted; the APK list
        // keeps the zip's entry order.
        Collections.sort(lists.get(23));
        assertEquals(Map.of(22, List.of("a.png", "sub/b.txt"), 23, List.of("index.html", "js/main.js")), lists);
    }

    // XML as XmlNode JSON, md5 in lower-case hex, dpi and density from the display.
    @Test
    @Config(qualifiers = "xhdpi")
    public void xmlMd5AndDisplay() {
        // The xmlns declaration does not appear among the attributes, text is trimmed (" t "
        // becomes "t"), and nodeType is "1" for elements and "3" for text.
        assertEquals("{\"nodeType\":\"1\",\"attributes\":{\"id\":\"1\"},\"children\":[{\"nodeType\":\"1\",\"attributes\":{},"
                + "\"children\":[{\"nodeType\":\"3\",\"text\":\"t\"}],\"name\":\"r:i\",\"prefix\":\"r\",\"localName\":\"i\","
                + "\"namespace\":\"urn:r\"}],\"name\":\"root\",\"prefix\":\"\",\"localName\":\"root\",\"namespace\":\"\"}",
                JniShell.xmlStr2JsonStr("<root xmlns:r=\"urn:r\" id=\"1\"><r:i> t </r:i></root>"));
        assertNull(JniShell.xmlStr2JsonStr("<broken>"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", JniShell.md5("abc"));
        EgretContext.putObject("app_context", app);
        // The xhdpi qualifier gives 320 dpi, and the density check expects 2.0 for it.
        assertEquals(320, JniShell.getDisplayDpi());
        assertEquals(2.0f, JniShell.getDisplayDensityDpi(), 0.001f);
    }

    // XML values with quotes, backslashes and newlines stay valid JSON; text split by an entity stays one node.
    @Test
    public void xmlValuesEscapedAndTextKeptWhole() throws Exception {
        // The attribute holds q, a quote and a backslash; the text holds a newline, a quoted y and
        // a backslash, and both must parse back unchanged.
        JSONObject a = new JSONObject(JniShell.xmlStr2JsonStr("<a b='q\"\\'>x\n\"y\"\\</a>"));
        assertEquals("q\"\\", a.getJSONObject("attributes").getString("b"));
        assertEquals("x\n\"y\"\\", a.getJSONArray("children").getJSONObject(0).getString("text"));
        assertEquals("[{\"nodeType\":\"3\",\"text\":\"x & y\"}]",
                new JSONObject(JniShell.xmlStr2JsonStr("<a>x &amp; y</a>")).getJSONArray("children").toString());
    }
}
