package com.dorletec.boss;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the server stand-in on the proxy port, and waiting on the main looper. */
final class TestHost {
    static final File LOG = new File("target/stub-server.log");
    private static final int PORT = Integer.parseInt(System.getProperty("stub.port", "8765"));

    private TestHost() {
    }

    /** Starts stubs/server unless it already answers on the port the JVM proxies to. */
    static synchronized void startServer() throws Exception {
        if (answers()) {
            return;
        }
        final Process server = new ProcessBuilder("java", "stubs/server/StubServer.java", "" + PORT)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Where the server log ends now, for {@link #logSince}. */
    static long logMark() {
        return LOG.length();
    }

    /** The whole server log lines written after the mark that start with the word, e.g. "SMS". */
    static List<String[]> logSince(long mark, String word) {
        List<String[]> found = new ArrayList<>();
        try {
            byte[] log = Files.readAllBytes(LOG.toPath());
            String text = new String(log, (int) mark, log.length - (int) mark, StandardCharsets.UTF_8);
            for (String line : text.substring(0, text.lastIndexOf('\n') + 1).split("\n")) {
                if (line.startsWith(word + " ")) {
                    found.add(line.split(" "));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return found;
    }

    /** The stored boss with that id, or null. */
    static Collection stored(int id) {
        for (Collection c : RealmHelper.getInstance().getCollectionList()) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}
