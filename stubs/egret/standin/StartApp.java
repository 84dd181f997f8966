// The start: stands in for a device launching the app. Runs WDESAndroidAS under Robolectric (the
// host's Android), stands in for the GL surface appearing, then feeds each stdin line to the app as
// a script message through PluginHelper's entry, as the engine's native core would.
package egret.standin;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.egret.java.WDESAndroidAS.WDESAndroidAS;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Not a test of the project: the JUnit runner is only how Robolectric's sandbox is entered. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            ActivityController<WDESAndroidAS> controller =
                    Robolectric.buildActivity(WDESAndroidAS.class).create().start().postCreate(null).resume().visible();
            settle();
            System.out.println("[view tree]");
            printTree(controller.get().getWindow().getDecorView(), "  ");
            // The GL surface never appears in the host: call the renderer's surface-created once on the GL thread.
            GL2JNIView.instance.queueEvent(new Runnable() {
                @Override
                public void run() {
                    GL2JNIView.instance.getRenderer().onSurfaceCreated(null, null);
                }
            });
            EngineRecord.await("nativeStartNewGame", 1, 10000);
            settle();

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("[script] " + line);
                PluginHelper.getInfoFromJS(line);
                settle();
            }

            controller.pause().stop().destroy();
            settle();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        /** Runs the main looper until no new engine call has come in for a short while. */
        private static void settle() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 5000;
            long quietSince = System.currentTimeMillis();
            int seen = EngineRecord.calls().size();
            while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 300) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                int now = EngineRecord.calls().size();
                if (now != seen) {
                    seen = now;
                    quietSince = System.currentTimeMillis();
                }
            }
        }

        private static void printTree(View v, String indent) {
            StringBuilder sb = new StringBuilder(indent).append(v.getClass().getName());
            if (v.getId() != View.NO_ID) {
                try {
                    sb.append(" id/").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (RuntimeException e) {
                    sb.append(" id=").append(v.getId());
                }
            }
            if (v instanceof TextView) sb.append(" text=\"").append(((TextView) v).getText()).append('"');
            if (v instanceof ProgressBar) sb.append(" progress=").append(((ProgressBar) v).getProgress());
            System.out.println(sb);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    printTree(g.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
