/*
 * Stands in for a launched application. It reads the launcher's port from its last argument,
 * connects back, asks for the session id and waits for the answer or a disconnect. It then writes
 * the session id, the proxy host and its arguments to hello.txt and reports READY: when the
 * connection was made.
 */
import com.dortevan.et.Bootstrap;
import com.dortevan.et.bootstrap.BootstrapListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example of a launched application: connects back to the launcher, asks for the session id,
 * writes what it got to hello.txt in the et.dir.res folder and reports READY:.
 */
public class HelloApp {

    public static void main(String[] args) throws IOException, InterruptedException {
        final Bootstrap bootstrap = new Bootstrap();
        bootstrap.setProxy(true);

        // A one-slot array lets the listener store the answer, since a local variable captured by
        // an anonymous class cannot be reassigned; it stays empty when no answer comes.
        final String[] sessionId = { "" };
        // The latch is released by either the answer or a disconnect, so a lost connection ends
        // the wait early instead of blocking for the full 10 seconds.
        final CountDownLatch answered = new CountDownLatch(1);
        int port = bootstrap.getServerPortNumber(args[args.length - 1]);
        int connected = bootstrap.connectToServerApp(port, new BootstrapListener() {
            public void onAppMessage(String msg) {
                if (msg.startsWith(Bootstrap.MESSAGE_SESSIONID)) {
                    sessionId[0] = msg.substring(Bootstrap.MESSAGE_SESSIONID.length());
                    answered.countDown();
                }
            }

            public void onAppDisconnected(boolean isTimeout) {
                answered.countDown();
            }
        });
        // A result of 0 means the connection was made; on any other result the app skips the
        // exchange but still writes its file.
        if (connected == 0) {
            bootstrap.sendToApp(Bootstrap.MESSAGE_REQUEST_SESSIONID);
            // The result of await is ignored, so after a timeout the session id written is empty.
            answered.await(10, TimeUnit.SECONDS);
        }

        // Without the et.dir.res property the file goes to the current folder.
        File folder = new File(System.getProperty(Bootstrap.ET_DIR_RESOURCES, "."));
        folder.mkdirs();
        FileWriter writer = new FileWriter(new File(folder, "hello.txt"));
        writer.write("session id: " + sessionId[0] + "\n");
        writer.write("proxy host: " + bootstrap.getProxy().getHost() + "\n");
        writer.write("arguments: " + Arrays.toString(args) + "\n");
        writer.close();
        if (connected == 0) {
            bootstrap.sendToApp(Bootstrap.MESSAGE_APP_READY);
        }
        System.exit(0);
    }
}
