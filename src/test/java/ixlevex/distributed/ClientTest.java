package ixlevex.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One server in this JVM, for the real client, which keeps its connection for the life of the JVM, and a lower TIMEOUT.
 */
class ClientTest {
    static int port;

    @BeforeAll
    static void startServer() throws IOException {
        Path file = Files.createTempDirectory("server").resolve("databases.txt");
        Files.writeString(file, "a;a;a;a\nb;b;b;b\nc;c;c;c\n");
        CredentialManager.FILE = file.toString();
        Server.ClientHandler.TIMEOUT = 7_000; // above the 5 s at which clients report
        port = Peer.freePort();
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[] {String.valueOf(port)});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        server.setDaemon(true);
        server.start();
    }

    @AfterAll
    static void stopClient() {
        // the client's own stop, so that the server closing at exit is no connection error to it
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == Client.class).forEach(Thread::interrupt);
    }

    @Test
    void clientWaitsForItsOwnCredentialAndKeepsIt() throws Exception {
        try (Peer other = new Peer(port)) {
            String theirs = other.credential();
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Client.getDBCredential("localhost", port));
            String mine = System.getProperty("credential");
            assertEquals(mine, ServerMessage.RECEIVED_CREDENTIAL);
            assertTrue(mine.matches("(.;){3}."));
            assertNotEquals(theirs, mine);
            // a client that stops reporting RUNNING is dropped past TIMEOUT, and the dropped client ends the JVM
            Thread.sleep(Server.ClientHandler.TIMEOUT + 2_000);
        }
    }

    @Test
    void clientThatNeverReportsRunningLosesItsCredentialAfterTimeout() throws Exception {
        try (Peer peer = new Peer(port)) {
            peer.credential();
            long given = System.currentTimeMillis();
            // it keeps asking WAITING: the server answers with the credential until TIMEOUT, then closes
            assertThrows(EOFException.class, () -> {
                for (long end = given + 15_000; System.currentTimeMillis() < end;) {
                    peer.next();
                }
            });
            assertTrue(System.currentTimeMillis() - given >= Server.ClientHandler.TIMEOUT - 1_000);
        }
    }
}
