package com.belvinix.bookshelf.testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the stub bookstore server (stubs/server/server.py) as its own process, once per test JVM.
 * The app reaches it under its fixed host names through -Djdk.net.hosts.file and trusts its
 * certificate through -Djavax.net.ssl.trustStore (both in surefire's argLine).
 * A server already listening on 127.0.0.1:443 (the start command's) is used as it is.
 */
public final class StubServer {
    private static Process process;

    private StubServer() {
    }

    public static synchronized void start() {
        if (process != null || listening()) {
            return;
        }
        try {
            File state = Files.createTempDirectory("stub-state").toFile();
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

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
