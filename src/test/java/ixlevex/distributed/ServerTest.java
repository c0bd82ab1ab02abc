/*
 * Starts the server in a separate JVM inside a temporary directory holding databases.txt, then
 * drives it through Peer connections. The tests check the usage message, queue places, hand-over
 * after a client leaves, and reloading of a rewritten file. Each test gets a fresh directory, port
 * and process.
 */
package ixlevex.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the server as a user does: its own process, in a folder holding databases.txt.
 */
class ServerTest {
    @TempDir
    Path dir;
    Process server;
    int port;

    void start(String databases, String... args) throws Exception {
        Files.writeString(dir.resolve("databases.txt"), databases);
        // Uses the running JRE's java with assertions enabled and Server's code source as
        // classpath. The working directory is the temp folder, so the server finds databases.txt
        // there, and its merged output goes to server.out.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-ea",
                "-cp", Paths.get(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                Server.class.getName()));
        command.addAll(List.of(args));
        server = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("server.out").toFile()).start();
    }

    void start(String databases) throws Exception {
        port = Peer.freePort();
        start(databases, String.valueOf(port));
    }

    @AfterEach
    void stop() {
        server.destroy();
    }

    @Test
    void withoutPortPrintsUsage() throws Exception {
        start("a;b;c;d\n", new String[0]);
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertTrue(Files.readString(dir.resolve("server.out")).contains("Usage: <main> [portnum]"));
    }

    @Test
    void waitingClientsAreToldTheirPlaceAndServedInOrder() throws Exception {
        // The three lines have three, zero and five fields, so the test expects no credential to
        // be offered and both clients to queue.
        start("a;b;c\n\n a;b;c;d;e \n"); // no line of exactly four fields
        try (Peer first = new Peer(port); Peer second = new Peer(port)) {
            assertEquals("#1", first.next());
            assertEquals("#2", second.next());
            // Only the rewrite changes here, and the test then expects the first waiter to be
            // served and the second to move up to place 1.
            Files.writeString(dir.resolve("databases.txt"), "w;x;y;z\n");
            assertEquals("w;x;y;z", first.credential());
            assertEquals("#1", second.next());
        }
    }

    @Test
    void credentialOfAClientThatGoesIsHandedOnFiveSecondsLater() throws Exception {
        start("k;k;k;k\n");
        // Not in try-with-resources because it is closed midway to give up its credential.
        Peer holder = new Peer(port);
        assertEquals("k;k;k;k", holder.credential());
        try (Peer waiting = new Peer(port)) {
            assertEquals("#1", waiting.next());
            holder.close();
            long gone = System.currentTimeMillis();
            assertEquals("k;k;k;k", waiting.credential());
            // The credential is expected back about 5 s after the holder leaves, and 4.5 s leaves
            // room for timing.
            assertTrue(System.currentTimeMillis() - gone >= 4_500);
        }
    }

    @Test
    void clientsThatDropAtOnceTakeNoCredential() throws Exception {
        start("k;k;k;k\n");
        Peer holder = new Peer(port);
        assertEquals("k;k;k;k", holder.credential());
        // These connections close at once. If any had taken the only credential, the waiting
        // client would not get it.
        for (int n = 0; n < 300; n++) {
            new Socket("localhost", port).close();
        }
        try (Peer waiting = new Peer(port)) {
            holder.close();
            assertEquals("k;k;k;k", waiting.credential());
        }
    }

    @Test
    void rewrittenFileTakesEffectWithoutRestart() throws Exception {
        start("x;x;x;x\n");
        Peer holder = new Peer(port);
        assertEquals("x;x;x;x", holder.credential());
        try (Peer waiting = new Peer(port)) {
            assertEquals("#1", waiting.next());
            Path edited = Files.writeString(dir.resolve("edited.txt"), "y;y;y;y\n");
            // The atomic replace reaches the watched directory as a new databases.txt rather than
            // as an in-place write.
            Files.move(edited, dir.resolve("databases.txt"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            assertEquals("y;y;y;y", waiting.credential());
            holder.close();
            try (Peer late = new Peer(port)) {
                // x was dropped while in use: its return 5 s after the holder went must not hand it out
                for (long end = System.currentTimeMillis() + 7_000; System.currentTimeMillis() < end;) {
                    // Seven seconds at place 1 show that x was not handed out again after the
                    // holder left, while y is still held.
                    assertEquals("#1", late.next());
                }
            }
        }
    }
}
