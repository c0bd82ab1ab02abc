import ixlevex.distributed.Client;

/**
 * What a test harness does: waits for a credential, holds it for a number of seconds, then exits
 * so that the server takes it back. Usage: GetCredential <host> <port> <seconds>
 */
public class GetCredential {
    public static void main(String[] args) throws Exception {
        Client.getDBCredential(args[0], Integer.parseInt(args[1]));
        System.out.println("Using " + System.getProperty("credential"));
        Thread.sleep(Integer.parseInt(args[2]) * 1_000L);
    }
}
