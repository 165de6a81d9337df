package jp.co.fenvelin.android.okusurinote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;

/**
 * Runs the server replacement (stubs/server/BackupServer, built with the tests) on port 443 for
 * one test, with a fresh state; its log goes to target/backup-server.log.
 */
final class ServerReplacement {

    private Process process;

    void start() throws Exception {
        File java = new File(System.getProperty("java.home"), "bin/java");
        process = new ProcessBuilder(java.getPath(), "-cp", "target/test-classes", "BackupServer",
                "443", "stubs/server", "target/server-cert/server.p12", "--until-stdin-closes")
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/backup-server.log")))
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        assertTrue("server replacement did not start, see target/backup-server.log",
                line != null && line.contains("listening"));
        Thread log = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) {
                    Files.writeString(new File("target/backup-server.log").toPath(), l + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            } catch (Exception ignored) {
            }
        });
        log.setDaemon(true);
        log.start();
    }

    void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    /** Every record of one kind the account of the session saved, as the server answers a restore. */
    static JSONArray list(String session, String kind) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(
                "https://backup.example/medicinenote/1/" + kind + "?sessid=" + session).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream o = con.getOutputStream()) {
            o.flush();
        }
        return new JSONArray(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Lets the main looper run what the app's worker threads post, until the condition holds; the
     * clock goes on too, for what loopers delay (Picasso's batches).
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
