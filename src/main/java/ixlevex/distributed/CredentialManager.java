/*
 * Hands out database credential lines from a text file to queued clients, one client per line at a
 * time. Lines move among three sets: available for free ones, running for ones handed out, and
 * waitingToRemove for handed-out lines that have vanished from the file and must be dropped on
 * return instead of reused. A daemon dispatch thread pairs the first available line with the
 * lowest-ticket client. run reloads the file and returnDatabase frees a line; each wakes the
 * dispatcher with notify.
 */
package ixlevex.distributed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class CredentialManager implements Runnable {
    /**
     * Resolved against the working directory; toRealPath in the constructor throws if the file
     * does not exist.
     */
    public static String FILE = "databases.txt";

    private Set<String> available;
    private Set<String> running;
    private Set<String> waitingToRemove;
    private Path path;

    public CredentialManager(TreeMap<Integer, Server.ClientHandler> queue) throws IOException {
        // Insertion order means the dispatcher takes lines in file order after a reload, with
        // returned lines added at the end.
        available = new LinkedHashSet<>();
        running = new HashSet<>();
        waitingToRemove = new HashSet<>();
        path = Paths.get(FILE).toRealPath();

        run();
        FileWatcher.onFileChange(path, this);
        startQueue(queue, this);
    }

    public synchronized void run() {
        try {
            System.out.println("Reloading database file...");
            List<String> dbs = Files.readAllLines(path);
            available.clear();
            for (String db : dbs) {
                db = db.trim();
                // A line counts only with exactly four ';'-separated fields; the -1 limit keeps
                // trailing empty fields, so "a;b;c;" has four and is accepted.
                if (db.isEmpty() || db.split(";", -1).length != 4) {
                    continue;
                }
                available.add(db);
                // A handed-out line that is back in the file is no longer pending removal.
                waitingToRemove.remove(db);
            }
            // Lines in use stay out of available, and those gone from the file are marked so
            // returnDatabase drops them; running {b} with file {a,b} leaves available {a}, while
            // file {a} puts b in waitingToRemove.
            for (String db : running) {
                if (!available.remove(db)) {
                    waitingToRemove.add(db);
                }
            }
            System.out.println("Reload completed!");
        } catch (IOException e) {
            e.printStackTrace();
        }
        assertMe();
        notify();
    }

    public synchronized void returnDatabase(String db) {
        Objects.nonNull(db);
        // Only a line currently handed out may be returned; anything else throws
        // IllegalArgumentException.
        if (!running.remove(db)) {
            throw new IllegalArgumentException();
        }
        if (!waitingToRemove.remove(db)) {
            available.add(db);
        }
        assertMe();
        notify();
    }

    private static void startQueue(TreeMap<Integer, Server.ClientHandler> queue, CredentialManager credentialManager) {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    String db = null;
                    synchronized (credentialManager) {
                        // The line is only peeked here, and the manager lock is released while
                        // waiting for a client, so a reload may remove it meanwhile.
                        while (credentialManager.available.isEmpty()) {
                            credentialManager.wait();
                        }
                        db = credentialManager.available.iterator().next();
                    }
                    Server.ClientHandler client;
                    synchronized (queue) {
                        while (queue.isEmpty()) {
                            // With nobody queued, the next ticket issued equals maxQueueTicket, so
                            // that client computes position 1.
                            Server.currentServing = Server.maxQueueTicket; // reset for queue of 0
                            queue.wait();
                        }
                        // TreeMap iterates keys in ascending order, so the lowest ticket, the
                        // earliest arrival, is served first.
                        Iterator<Map.Entry<Integer, Server.ClientHandler>> iter = queue.entrySet().iterator();
                        client = iter.next().getValue();
                        iter.remove();
                    }
                    // Locking client.o, the same monitor close uses, means either the client is
                    // seen closed and the line stays free, or the credential is recorded before
                    // close runs and close returns it.
                    synchronized (client.o) {
                        if (!client.closed) {
                            synchronized (credentialManager) {
                                credentialManager.running.add(db);
                                // If a reload removed the line while the lock was released, it is
                                // still given out but marked for removal on return.
                                if (!credentialManager.available.remove(db)) {
                                    credentialManager.waitingToRemove.add(db);
                                }
                            }
                            try {
                                System.out.println("Giving " + db);
                                client.o.writeInt(ServerMessage.CREDENTIAL);
                                client.o.writeUTF(db);
                                client.o.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Set even when the write fails, so close later returns the line.
                                client.credential = db;
                                client.waitRunningEnd = System.currentTimeMillis() + Server.ClientHandler.TIMEOUT;
                                Server.currentServing = client.ticket + 1;
                            }
                        }
                    }
                    credentialManager.assertMe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Additional sanity check
     */
    private synchronized void assertMe() {
        for (String db : running) {
            assert !available.contains(db);
        }
        for (String db : waitingToRemove) {
            assert running.contains(db);
        }
    }
}
