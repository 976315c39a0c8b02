/*
 * Launches redis-server processes for the tests and points new clients at them by rewriting
 * appVersion.properties under APP_ROOT. A server is started either on a Unix socket path or
 * TLS-only on a free port. Each start polls a readiness check, and a shutdown hook kills the
 * process when the JVM exits. Socket servers are started once per path and then shared by every
 * test that asks for the same name, so their data carries over between tests.
 */
package com.huawei.bsp.commonlib.resp.redis;

import com.huawei.bsp.commonlib.resp.util.ResourceType;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Starts the redis-server processes that stand in for the platform's agents, and writes the
 * appVersion file that points the clients at them.
 */
final class RedisAgents {
    static final String ROOT = System.getProperty("test.root");

    /**
     * Socket paths already passed to startUds; because startUds is synchronized, two tests asking
     * for the same path get one server.
     */
    private static final Set<String> STARTED = new HashSet<>();

    private RedisAgents() {
    }

    /**
     * A client for WATCH whose appVersion entry is a socket under the test root with a server
     * behind it.
     */
    static RespCliSync watchClient(String name) throws Exception {
        String socket = ROOT + "/" + name + ".sock";
        startUds(socket);
        // Overwrites the whole file with this one entry, so entries written earlier for other
        // types are gone.
        appVersion("serviceawarewatchagent.uds=" + socket);
        return new RespCliSync(ResourceType.WATCH);
    }

    static void appVersion(String... lines) throws IOException {
        // With no options Files.write creates or truncates the file, so calling this with no lines
        // leaves an empty file with no entries.
        Files.write(Path.of(System.getenv("APP_ROOT"), "appVersion.properties"), List.of(lines));
    }

    static synchronized void startUds(String socket) throws Exception {
        if (!STARTED.add(socket)) {
            return;
        }
        Path path = Path.of(socket);
        Files.createDirectories(path.getParent());
        // A socket file left from an earlier run would make Files.exists true at once, and the
        // readiness check would then pass before the new server has bound.
        Files.deleteIfExists(path);
        // Port 0 turns off redis-server's TCP listener, so this server answers only on the socket.
        start(() -> Files.exists(path), "--port", "0", "--unixsocket", socket);
    }

    /**
     * A server that listens with TLS alone on 127.0.0.1 and requires a client certificate.
     */
    static int startTls() throws Exception {
        int port;
        // Asks the OS for a free port and releases it at once, so redis-server can bind that port
        // for TLS.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String dir = System.getenv("SSL_ROOT") + "/internal/";
        start(() -> {
            // Readiness is only a plain TCP connect; no TLS handshake is tried, so no client
            // certificate is needed here.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "--port", "0", "--tls-port", String.valueOf(port), "--bind", "127.0.0.1",
            "--tls-cert-file", dir + "server.crt", "--tls-key-file", dir + "server.key",
            "--tls-ca-cert-file", dir + "ca.crt", "--tls-auth-clients", "yes");
        return port;
    }

    private static void start(Callable<Boolean> ready, String... args) throws Exception {
        // An empty save setting and appendonly no turn off persistence, so the server writes no
        // dump or append-only file.
        List<String> command = new ArrayList<>(List.of("redis-server", "--save", "", "--appendonly", "no"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 100 times, 50 ms apart, for about 5 s; it throws only if the process has
        // died, and if ready never turns true the loop simply ends.
        for (int i = 0; i < 100 && !ready.call(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("redis-server exited: " + command);
            }
            Thread.sleep(50);
        }
    }
}
