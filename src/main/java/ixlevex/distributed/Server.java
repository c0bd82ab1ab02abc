/*
 * Queue server: main builds the shared ticket queue and CredentialManager, then turns each
 * accepted socket into a ClientHandler thread that takes the next ticket. Each handler answers
 * client heartbeats, reporting queue position until the dispatcher assigns a credential, then
 * resending it until the client reports RUNNING. A client that stays silent for TIMEOUT, sends an
 * unexpected code or breaks the message order is closed, and its credential is returned after a
 * delay.
 */
package ixlevex.distributed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

public class Server {
    /**
     * Next ticket to issue; read and incremented under the queue lock.
     */
    protected static int maxQueueTicket;
    /**
     * Ticket just after the last one served, used to compute queue positions.
     */
    protected static int currentServing;
    private static TreeMap<Integer, ClientHandler> queue;
    private static CredentialManager credentialManager;

    public static void main(String[] args) throws IOException {
        maxQueueTicket = 0;
        queue = new TreeMap<>();
        credentialManager = new CredentialManager(queue);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            Runtime.getRuntime().addShutdownHook(new Thread(()-> {
                try {
                    server.close();
                } catch (IOException ignored) {
                }
            }));
            while (true) {
                Socket socket = server.accept();
                try {
                    new ClientHandler(socket);
                } catch (IOException e) {
                    e.printStackTrace();
                    socket.close();
                }
            }
        } catch (Exception ignored) {
            System.err.println("Usage: <main> [portnum]");
            return;
        }
    }

    public static class ClientHandler extends Thread {
        /**
         * Socket read timeout, and the window in milliseconds for a client to confirm RUNNING
         * after a credential is assigned.
         */
        public static int TIMEOUT = 60000;
        protected int ticket;
        protected final Socket s;
        protected DataOutputStream o;
        protected DataInputStream i;
        protected String credential;
        protected boolean running;
        protected boolean closed;
        protected long waitRunningEnd;
        private final Thread hook;
        public ClientHandler(Socket s) throws IOException {
            Objects.nonNull(s);
            this.s = s;
            // A client that sends nothing for TIMEOUT milliseconds makes readInt throw, which
            // closes the handler.
            s.setSoTimeout(TIMEOUT);
            credential = null;
            running = false;
            closed = false;
            waitRunningEnd = 0;
            setDaemon(true);
            hook = new Thread(this::close);
            o = new DataOutputStream(s.getOutputStream());
            synchronized (queue) {
                // Tickets increase under the queue lock, so they are unique and the TreeMap orders
                // clients by arrival.
                ticket = maxQueueTicket++;
                if (queue.put(ticket, this) != null) {
                    throw new IllegalStateException("This is wrong!!!");
                }
                // Wakes the dispatcher if it is waiting on an empty queue.
                queue.notify();
            }
            // Closes the handler, returning its credential, if the JVM shuts down first; the hook
            // is removed again once run ends.
            Runtime.getRuntime().addShutdownHook(hook);
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                while (true) {
                    if (i == null) {
                        i = new DataInputStream(s.getInputStream());
                    }
                    int msg = i.readInt();
                    // Shares the lock with the dispatcher's credential write and with close, so
                    // replies and assignment never interleave.
                    synchronized (o) {
                        switch (msg) {
                            case ClientMessage.WAITING:
                                if (running) {
                                    throw new IllegalStateException();
                                }
                                // Until RUNNING is seen, the credential is resent on every
                                // WAITING, but only within TIMEOUT of assignment; after that the
                                // TimeoutException closes the handler.
                                if (credential != null) {
                                    if (Long.compareUnsigned(System.currentTimeMillis(), waitRunningEnd) > 0) {
                                        throw new TimeoutException();
                                    }
                                    o.writeInt(ServerMessage.CREDENTIAL);
                                    o.writeUTF(credential);
                                    break;
                                }
                                // Position is counted from the next client to be served and
                                // clamped to at least 1; ticket 7 with currentServing 4 gives 4.
                                int order = ticket - currentServing + 1;
                                order = order < 1 ? 1 : order;
                                o.writeInt(ServerMessage.KEEPWAITING);
                                o.writeInt(order);
                                break;
                            case ClientMessage.RUNNING:
                                // RUNNING is accepted only after a credential is assigned; once
                                // running, a WAITING is rejected by the check above.
                                if (!running && credential == null) {
                                    throw new IllegalStateException();
                                }
                                running = true;
                                break;
                            default:
                                throw new IllegalArgumentException();
                        }
                        o.flush();
                    }
                }
            } catch (Exception e) {
                close();
                Runtime.getRuntime().removeShutdownHook(hook);
            }
        }

        public void close() {
            try {
                synchronized (o) {
                    // The closed flag makes the body run once, whether close is called from run's
                    // catch or from the shutdown hook.
                    if (!closed) {
                        closed = true;
                        if (credential != null) {
                            // The credential goes back to the manager 5 seconds later on its own
                            // thread, so close returns without waiting.
                            new Thread(() -> {
                                try {
                                    Thread.sleep(5_000);
                                } catch (InterruptedException e1) {
                                }
                                credentialManager.returnDatabase(credential);
                                System.out.println("Return " + credential);
                            }).start();
                        }
                        s.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
