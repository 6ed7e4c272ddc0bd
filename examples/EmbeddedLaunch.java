import com.dortevan.et.Bootstrap;
import com.dortevan.et.bootstrap.BootstrapListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example of a host program: EmbeddedLaunch <cache folder> <url> <session id> [role]
 * launches the application and ends once it has sent READY: (exit 1 after 60 s without it).
 */
public class EmbeddedLaunch {

    public static void main(String[] args) throws InterruptedException {
        final Bootstrap bootstrap = new Bootstrap();
        bootstrap.setFXTSessionID(args[2]);
        if (args.length > 3) {
            bootstrap.setUserRole(args[3]);
        }

        final CountDownLatch ready = new CountDownLatch(1);
        int status = bootstrap.launch(args[0], args[1], new BootstrapListener() {
            public void onAppMessage(String msg) {
                System.out.println("App says " + msg);
                bootstrap.onAppMessage(msg);
                if (msg.startsWith(Bootstrap.MESSAGE_APP_READY)) {
                    ready.countDown();
                }
            }

            public void onAppDisconnected(boolean isTimeout) {
                bootstrap.onAppDisconnected(isTimeout);
            }
        });
        System.exit(status == 0 && ready.await(60, TimeUnit.SECONDS) ? 0 : 1);
    }
}
