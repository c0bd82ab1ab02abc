/*
 * Test client that connects with retries and reads the server's framed messages with a one-second
 * read timeout, answering each silent second with WAITING. next returns one message, either a
 * credential or a queue place, and credential skips places until a credential arrives.
 */
package ixlevex.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A client speaking the protocol on a plain socket: it reads first and asks with WAITING after a second of silence.
 */
class Peer implements AutoCloseable {
    private final Socket s;
    private final DataInputStream i;
    private final DataOutputStream o;

    /**
     * Retries refused connections every 100 ms for up to 10 s, since a server started in its own
     * process may not be listening yet.
     */
    Peer(int port) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        Socket socket = null;
        while (socket == null) {
            try {
                socket = new Socket("localhost", port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        s = socket;
        // This timeout is what makes next send WAITING after each second of silence.
        s.setSoTimeout(1_000);
        i = new DataInputStream(s.getInputStream());
        o = new DataOutputStream(s.getOutputStream());
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The next message: a credential, or "#N" for place N in the queue
     */
    String next() throws IOException {
        // Gives up after 15 timeouts in a row, about 15 s with no message.
        for (int silent = 0; silent < 15; silent++) {
            try {
                int msg = i.readInt();
                if (msg == ServerMessage.CREDENTIAL) {
                    return i.readUTF();
                }
                assertEquals(ServerMessage.KEEPWAITING, msg);
                // A KEEPWAITING code is followed by an int place, which comes back as, for
                // example, "#2".
                return "#" + i.readInt();
            } catch (SocketTimeoutException e) {
                o.writeInt(ClientMessage.WAITING);
                o.flush();
            }
        }
        // fail throws, so this return only satisfies the compiler.
        return fail("no answer from the server");
    }

    String credential() throws IOException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            String msg = next();
            if (!msg.startsWith("#")) {
                return msg;
            }
        }
        return fail("no credential within 15 s");
    }

    @Override
    public void close() throws IOException {
        s.close();
    }
}
