/*
 * Server-to-client message codes and the client-side handler that reads each code's payload.
 * CREDENTIAL carries a UTF string, stored in the "credential" system property every time and kept
 * in RECEIVED_CREDENTIAL from its first arrival. KEEPWAITING carries the queue position, printed
 * only while no credential has been received. Unknown codes throw IllegalArgumentException.
 */
package ixlevex.distributed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerMessage {
    public static final int CREDENTIAL  = 0x0000B4FE;
    public static final int KEEPWAITING = 0x03126BB0;
    public static String RECEIVED_CREDENTIAL = null;

    public static class ServerMessageHandler {
        private int current_order = -1;
        public void handle(int code, DataInputStream in, DataOutputStream out) throws IOException {
            switch (code) {
                case CREDENTIAL: {
                    String credential = in.readUTF();
                    System.setProperty("credential", credential);
                    if (RECEIVED_CREDENTIAL == null) {
                        RECEIVED_CREDENTIAL = credential;
                    }
                    break;
                }
                case KEEPWAITING: {
                    int order = in.readInt();
                    if (RECEIVED_CREDENTIAL == null) {
                        System.out.println("In queue: #" + order);
                    }
                    break;
                }
                default: throw new IllegalArgumentException();
            }
        }
    }
}
