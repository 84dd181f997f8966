// Engine stand-in: the record of every call the Java code makes into the engine's native core,
// which is not here. The Shadow* classes beside this file add to it; it runs no script and draws nothing.
package egret.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineRecord {

    public static final class Call {
        public final String cls;
        public final String method;
        public final Object[] args;

        Call(String cls, String method, Object[] args) {
            this.cls = cls;
            this.method = method;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[engine] ").append(cls).append('.').append(method).append('(');
            for (int i = 0; i < args.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(show(args[i]));
            }
            return sb.append(')').toString();
        }

        private static String show(Object a) {
            if (a instanceof String) return '"' + (String) a + '"';
            if (a instanceof byte[]) return "bytes\"" + new String((byte[]) a, StandardCharsets.UTF_8) + '"';
            if (a instanceof int[]) return Arrays.toString((int[]) a);
            if (a instanceof float[]) return Arrays.toString((float[]) a);
            if (a instanceof Object[]) return Arrays.deepToString((Object[]) a);
            return String.valueOf(a);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private EngineRecord() {
    }

    static void record(String cls, String method, Object... args) {
        Call call = new Call(cls, method, args);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
        System.out.println(call);
    }

    /** Every call so far, in order. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The calls of one method name, in order. */
    public static List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        for (Call c : calls()) {
            if (c.method.equals(method)) found.add(c);
        }
        return found;
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** Waits up to timeoutMs until the method has been called count times; returns its calls. */
    public static List<Call> await(String method, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (calls) {
            while (calls(method).size() < count && System.currentTimeMillis() < end) {
                calls.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return calls(method);
    }
}
