package com.belvinix.bookshelf.testsupport;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

/**
 * Starts the stub bookstore server (stubs/server/server.py) as its own process, once per test JVM.
 * The app reaches it under its fixed host names through -Djdk.net.hosts.file and trusts its
 * certificate through -Djavax.net.ssl.trustStore (both in surefire's argLine).
 * A server already listening on 127.0.0.1:443 (the start command's) is used as it is.
 */
public final class StubServer {
    private static Process process;
    private static File state;

    private StubServer() {
    }

    public static synchronized void start() {
        if (process != null || listening()) {
            return;
        }
        try {
            if (state == null) {
                state = Files.createTempDirectory("stub-state").toFile();
            }
            process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "443",
                    "--state", state.getPath()).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.contains("READY")) {
                System.out.println("stub server: " + line);
            }
            if (line == null) {
                throw new IllegalStateException("stub server did not start");
            }
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // the server's request log is not needed by the tests
                    }
                } catch (Exception ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /**
     * Gives the account a subscription plan (the Plus plan is "tqh6"), as the store would on a
     * subscription; the server has no way to do it, so this stops the server this JVM started, adds
     * the plan to the account in its state folder's state.json and starts it again on that folder.
     */
    public static synchronized void addPlan(String email, String planId) {
        start();
        if (process == null) {
            throw new IllegalStateException("the stub server on 127.0.0.1:443 was not started by this test run");
        }
        try {
            process.destroy();
            process.waitFor();
            process = null;
            Path file = new File(state, "state.json").toPath();
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            JSONObject accounts = data.getJSONObject("accounts");
            for (Iterator<String> ids = accounts.keys(); ids.hasNext(); ) {
                JSONObject account = accounts.getJSONObject(ids.next());
                if (account.getString("email").equals(email)) {
                    account.getJSONArray("subscription_plan_ids").put(planId);
                }
            }
            Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("could not give " + email + " the plan " + planId, e);
        }
        start();
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
