/*
 * Status codes a client sends to the server as heartbeats.
 */
package ixlevex.distributed;

public class ClientMessage {
    public static final int WAITING  = 0x000124B5;
    public static final int RUNNING  = 0x00055306;
}
