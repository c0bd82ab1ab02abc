/*
 * Client side of a credential queue: getDBCredential opens a socket on a daemon thread and blocks
 * the caller until a CREDENTIAL message arrives. The worker sends a status heartbeat at least
 * every RETRY milliseconds and passes each server message to a ServerMessageHandler. After the
 * credential arrives it keeps heartbeating, switching from WAITING to RUNNING. Any connection
 * error while not stopped ends the JVM with status 1.
 */
package ixlevex.distributed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Client {
    /**
     * Heartbeat period and payload read timeout, in milliseconds.
     */
    public static final int RETRY = 5_000;
    public static void getDBCredential(String host, int port) throws UnknownHostException, IOException {
        Thread thread = new Thread() {
            boolean stop = false;
            Socket s = null;
            // Setting stop before closing the socket lets the blocked read fail without the catch
            // treating it as an error and exiting.
            @Override
            public void interrupt() {
                super.interrupt();
                stop = true;
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            @Override
            public void run() {
                try {
                    s = new Socket(host, port);
                    boolean receivedCredential = false;
                    DataInputStream i = null;
                    DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                    long endWait = System.currentTimeMillis() + RETRY;
                    ServerMessage.ServerMessageHandler handler = new ServerMessage.ServerMessageHandler();
                    while (!stop) {
                        // Milliseconds left until the next heartbeat is due; if a message arrived
                        // 3000 ms into a 5000 ms window, the next read waits only 2000 ms.
                        int wait = (int) (endWait - System.currentTimeMillis());
                        if (wait <= 0) {
                            if (receivedCredential) {
                                o.writeInt(ClientMessage.RUNNING);
                            } else {
                                o.writeInt(ClientMessage.WAITING);
                            }
                            o.flush();
                            endWait = System.currentTimeMillis() + RETRY;
                            wait = RETRY;
                        }
                        // Bounding the read by the time left makes readInt throw
                        // SocketTimeoutException when a heartbeat is due.
                        s.setSoTimeout(wait);
                        try {
                            if (i == null) {
                                i = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                            }
                            int msg = i.readInt();
                            try {
                                // Once a code is read, its payload gets a fresh full RETRY; a
                                // timeout here is wrapped so the outer timeout handler does not
                                // mistake it for a due heartbeat, and it ends the process instead.
                                s.setSoTimeout(RETRY);
                                handler.handle(msg, i, o);
                            } catch (SocketTimeoutException e) {
                                throw new IllegalStateException(e);
                            }
                            if (msg == ServerMessage.CREDENTIAL) {
                                receivedCredential = true;
                                // Here this is the thread object itself, the same monitor the
                                // caller waits on.
                                synchronized (this) {
                                    notifyAll();
                                }
                            }
                        } catch (SocketTimeoutException e) {
                            if (receivedCredential) {
                                o.writeInt(ClientMessage.RUNNING);
                            } else {
                                o.writeInt(ClientMessage.WAITING);
                            }
                            o.flush();
                            endWait = System.currentTimeMillis() + RETRY;
                        }
                    }
                } catch (Exception e) {
                    if (!stop) {
                        try {
                            s.close();
                        } catch (IOException e1) {
                            return;
                        } finally {
                            System.err.println("Error connection to distributed server");
                            e.printStackTrace();
                            System.exit(1);
                        }
                    }
                }
            }
        };

        thread.setDaemon(true);
        // Holding the thread's monitor across start and wait means the worker's notifyAll cannot
        // run until the caller is already waiting, so the wakeup is not lost.
        synchronized (thread) {
            try {
                thread.start();
                thread.wait();
            } catch (InterruptedException e) {
                System.err.println("Error connection to distributed server to get credential info.");
                e.printStackTrace();
                System.exit(1);
            }
        }
        System.out.println("Credential received.... Proceeding to test");
    }
}
