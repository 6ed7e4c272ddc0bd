/*
 * Downloads an application's index and resources into a cache folder, then starts the application
 * as a separate Java process whose command line is built from a TargetConfig, and can talk to that
 * process over a loopback socket. launch checks its arguments, creates the folders, builds the
 * index URL and downloads everything, then hands off to launchInBackground, whose thread runs
 * launchProcess and stores launchResult before releasing launchSemaphore for waitForLaunchResult.
 * When listening is enabled, the process is given an encrypted loopback port. Each accepted
 * connection gets a fresh session key, an AppCommandReader and a keep-alive timer, and a READY:
 * message releases readySemaphore so the progress window closes. Proxy details come from et.*
 * system properties or an encoded comma list and can be pushed into JVM-wide proxy properties and
 * the default Authenticator.
 */
package com.dortevan.et;

import com.dortevan.et.bootstrap.AppCommandReader;
import com.dortevan.et.bootstrap.BootstrapListener;
import com.dortevan.et.bootstrap.ConfigLoader;
import com.dortevan.et.bootstrap.EncodingUtil;
import com.dortevan.et.bootstrap.ProgressPanel;
import com.dortevan.et.bootstrap.ProxyDetail;
import com.dortevan.et.bootstrap.StreamDrainer;
import com.dortevan.et.bootstrap.TargetConfig;
import com.dortevan.et.bootstrap.downloader.ProxyAuthenticator;
import com.dortevan.et.bootstrap.downloader.ResourceDownloader;
import com.dortevan.et.bootstrap.logging.BootstrapLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bootstrap implements BootstrapListener
{
    /**
     * Set by the first launch call before any folder work, so a second launch on the same object
     * returns -1 even if the first one failed.
     */
    private boolean launched = false;
    /**
     * Stays null until a setProxy variant runs; selectSystemProxies writes host and port into this
     * object, so it must be set before that lookup.
     */
    private ProxyDetail proxy = null;
    private String jvmPath = "";

    /**
     * Sent back to the application, prefixed with SID:, whenever it asks with RID:.
     */
    private String sessionId = "";
    /**
     * Lowercased into the index file name by buildIndexUrl.
     */
    private String userRole = "default";
    /**
     * Written by the listener thread and read by listenToClientApp after its wait; 0 means no port
     * was obtained in time.
     */
    private int listenPort = 0;
    /**
     * main sets this false; then no socket is opened, the encrypted port argument is "0", child
     * output is not drained and the progress window hides right after the process starts.
     */
    private boolean listenEnabled = true;
    /**
     * One permit: launchInBackground takes the initial permit, so the acquire in
     * waitForLaunchResult blocks until the launch thread's finally block releases it.
     */
    private final Semaphore launchSemaphore = new Semaphore(1, true);
    /**
     * Stays -1 until the launch thread stores what launchProcess returned, or -1 if that call
     * throws.
     */
    private int launchResult = -1;
    private String homePath = "";
    private String clientLogPath = "";
    /**
     * Passed to applyDownloads and hidden by launchProcess on its failure paths or once the
     * application is ready.
     */
    private ProgressPanel progressPanel = new ProgressPanel();
    /**
     * One permit: launchProcess takes it before starting the process, so the later tryAcquire
     * waits for confirmAppReady or 10 seconds.
     */
    private final Semaphore readySemaphore = new Semaphore(1, true);

    /**
     * Line prefixes: KEY: carries a new base64 session key to the application, RID: is its request
     * for the session id, SID: the reply, KEEPALIVE: the 10-second heartbeat and READY: its ready
     * signal.
     */
    public static final String MESSAGE_KEY = "KEY:";
    public static final String MESSAGE_REQUEST_SESSIONID = "RID:";
    public static final String MESSAGE_SESSIONID = "SID:";
    public static final String MESSAGE_KEEPALIVE = "KEEPALIVE:";
    public static final String MESSAGE_APP_READY = "READY:";

    //Java Util Logging File
    public static final String JAVA_UTIL_LOGGING = "java.util.logging.config.file";

    /**
     * Property names read by setProxy(boolean); host, port, username and domain values are base64,
     * and the password is encrypted.
     */
    public static final String ET_TARGET_URL = "et.target.url";
    public static final String ET_DIR_CACHE = "et.dir.cache";
    public static final String ET_DIR_RESOURCES = "et.dir.res";
    public static final String ET_DIR_LOG = "et.dir.log";
    public static final String ET_USE_PROXY = "et.use.proxy";
    public static final String ET_USE_SYSTEM_PROXY = "et.use.system.proxy";
    public static final String ET_PROXY_HOST = "et.proxy.host";
    public static final String ET_PROXY_PORT = "et.proxy.port";
    public static final String ET_PROXY_USERNAME = "et.proxy.username";
    public static final String ET_PROXY_PASSWORD = "et.proxy.password";
    public static final String ET_PROXY_DOMAIN = "et.proxy.domain";

    public static final long uid = 1149598241L;
    /**
     * Starts as the bytes of the encoded key parts and is replaced by sendNewKey after each
     * accepted connection; sendToApp encrypts with whatever value it holds at that moment.
     */
    private byte[] sessionKey;

    private ServerSocket listenSocket = null;
    /**
     * One current connection: each accept or connectToServerApp overwrites it, so sendToApp and
     * every keep-alive timer write to the latest socket.
     */
    private Socket appSocket = null;


    public void setJVMPath(String jvmPath)
    {
        this.jvmPath = jvmPath;
    }

    public void setHomePath(String homePath)
    {
        this.homePath = homePath;
    }


    public void setClientLogPath(String clientLogPath)
    {
        this.clientLogPath = clientLogPath;
        // launch falls back to cacheDir/logs only when this path was never set or is empty.
        BootstrapLogger.setLogDirectory(clientLogPath);
    }

    public void setFXTSessionID(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public void setProxy(String proxyDetail, boolean isUseKey)
    {
        // Parses the comma list described in parseProxyDetail; isUseKey picks how the fourth
        // field, the password, is decoded.
        proxy = parseProxyDetail(proxyDetail, isUseKey);
    }

    public void setProxy(String proxyDetail)
    {
        // Treats the password as key-protected.
        proxy = parseProxyDetail(proxyDetail, true);
    }

    public void setProxy(ProxyDetail proxy)
    {
        this.proxy = proxy;
    }

    public void setProxy(boolean isUseKey)
    {
        // Each property that is absent returns null and leaves the matching ProxyDetail default in
        // place.
        String useProxyString = getSystemProperty(ET_USE_PROXY);
        String useSystemProxyString = getSystemProperty(ET_USE_SYSTEM_PROXY);
        String hostString = getSystemProperty(ET_PROXY_HOST);
        String portString = getSystemProperty(ET_PROXY_PORT);
        String usernameString = getSystemProperty(ET_PROXY_USERNAME);
        String passwordString = getSystemProperty(ET_PROXY_PASSWORD);
        String domainString = getSystemProperty(ET_PROXY_DOMAIN);

        proxy = new ProxyDetail();
        if(useProxyString != null) {
            boolean useProxy = Boolean.valueOf(useProxyString);
            proxy.setUseProxy(useProxy);
        }

        if(useSystemProxyString != null) {
            boolean useSystemProxy = Boolean.valueOf(useSystemProxyString);
            proxy.setUseSystemProxy(useSystemProxy);
        }

        if(hostString != null) {
            String hostDecoded = EncodingUtil.base64DecodeString(hostString);
            proxy.setHost(hostDecoded);
        }

        if(portString != null) {
            String portDecoded = EncodingUtil.base64DecodeString(portString);
            proxy.setPort(portDecoded);
        }

        if(usernameString != null) {
            String usernameDecoded = EncodingUtil.base64DecodeString(usernameString);
            proxy.setUsername(usernameDecoded);
        }

        if(passwordString != null) {
            // With the key, the password is decrypted and then base64-decoded; without it, it is
            // decrypted with a null key and used as is, unlike parseProxyDetail's keyless path,
            // which only base64-decodes.
            if (isUseKey) {
                String passwordEncryptedAes = EncodingUtil.decryptWithDpapi(passwordString, EncodingUtil.encodeLongArray(getKeyParts()).getBytes());
                String passwordDecoded = EncodingUtil.base64DecodeString(passwordEncryptedAes);
                proxy.setPassword(passwordDecoded);
            } else {
                String passwordDecoded = EncodingUtil.decryptWithDpapi(passwordString, null);
                proxy.setPassword(passwordDecoded);
            }
        }

        if(domainString != null) {
            String domainDecoded = EncodingUtil.base64DecodeString(domainString);
            proxy.setDomain(domainDecoded);
        }
    }

    public ProxyDetail getProxy()
    {
        return proxy;
    }

    public int getServerPortNumber(String encodedPort)
    {
        // Reverses the encoding of jvmPort in launchProcess with the same transfer key;
        // Integer.parseInt throws NumberFormatException if the decrypted text is not a number.
        byte[] transferKey = EncodingUtil.encodeLongArray(getKeyParts()).getBytes();
        String portString = EncodingUtil.decryptWithDpapi(encodedPort, transferKey);
        return Integer.parseInt(portString);
    }

    public void setUserRole(String role)
    {
        userRole = role;
    }

    public int connectToServerApp(int port, BootstrapListener listener)
    {
        // Client side of the channel: connects to a loopback port that another process listens on
        // and reads its messages with the current session key.
        String hostname = "127.0.0.1";

        try {
            appSocket = new Socket(hostname, port);

            AppCommandReader reader = new AppCommandReader(appSocket, sessionKey);
            reader.setListener(listener);
            reader.start();
        } catch (UnknownHostException e) {
            BootstrapLogger.error("Don't know about host " + hostname + " port " + port);
            return -1;
        } catch (IOException e) {
            BootstrapLogger.error("Couldn't get I/O for the connection to " + hostname + " port " + port);
            return -1;
        }

        // Heartbeats start only after the reader is running; the -1 returns skip them.
        startKeepAlive();

        return 0;
    }

    public int sendToApp(String message)
    {
        // Returns -1 before any connection exists, and on a write failure, which is what stops the
        // keep-alive timer.
        if (appSocket == null) {
            return -1;
        }

        try {
            // Autoflush with println sends each encrypted message as one complete line; a new
            // writer is wrapped around the same stream on every call.
            PrintWriter sender = new PrintWriter(appSocket.getOutputStream(), true);


            String encryptedMessage = EncodingUtil.encryptWithDpapi(message, sessionKey);
            sender.println(encryptedMessage);
        } catch (IOException e) {
            BootstrapLogger.logException(e);
            return -1;
        }

        return 0;
    }

    public int listenToClientApp(final BootstrapListener listener)
    {
        // Handshake: the caller takes the only permit, starts the thread, and the thread releases
        // it once the socket exists and listenPort is set. The caller then waits at most 10
        // seconds for that release.
        final Semaphore signaled = new Semaphore(1, true);

        Thread listenerThread = new Thread() {
            @Override
            public void run() {

                boolean waitingForConnection = true;

                try {
                    // Port 0 lets the OS choose a free port, and InetAddress.getByName(null) is
                    // the loopback address, so only local processes can connect; backlog 0 means
                    // the default.
                    listenSocket = new ServerSocket(0, 0, InetAddress.getByName(null));
                    listenPort = listenSocket.getLocalPort();
                } catch (IOException e) {
                    BootstrapLogger.logException(e);
                }

                // Keeps accepting new connections until the socket is closed; an IOException from
                // one connection is logged and the loop continues.
                while (!listenSocket.isClosed()) {

                    try {

                        // Runs once, before the first accept, so the waiting caller reads a
                        // listenPort that is already set.
                        if (waitingForConnection) {
                            waitingForConnection = false;
                            signaled.release();
                        }

                        appSocket = listenSocket.accept();

                        // The reader is built with the key current before sendNewKey. The KEY:
                        // message itself is encrypted with that older key because sessionKey is
                        // replaced only after it is sent.
                        AppCommandReader reader = new AppCommandReader(appSocket, sessionKey);
                        reader.setListener(listener);



                        sendNewKey();

                        reader.start();

                        // Each accepted connection starts its own timer.
                        startKeepAlive();
                    } catch (IOException e) {
                        BootstrapLogger.logException(e);
                    }
                }
            }
        };

        try {
            signaled.acquire();
            listenerThread.start();
            signaled.tryAcquire(1, 10, TimeUnit.SECONDS);
            // A port of 0 is only logged here; launchProcess aborts on it only when an external
            // listener was passed.
            if (listenPort == 0) {
                BootstrapLogger.info("Bootstrap: Error creating listener port");
            }

        } catch (InterruptedException ex) {
            BootstrapLogger.logException(ex);
        }

        return listenPort;
    }

    public Bootstrap()
    {
        // Same derivation as the transfer key, used until the first sendNewKey.
        sessionKey = EncodingUtil.encodeLongArray(getKeyParts()).getBytes();
    }

    private void setListenEnabled(boolean listenEnabled)
    {
        this.listenEnabled = listenEnabled;
    }

    private byte[] createRandomKey(int numberOfBytes)
    {
        byte[] bytes = new byte[numberOfBytes];
        SecureRandom prng;

        try {
            // Returns null when the SUN provider or its SHA1PRNG algorithm is unavailable.
            prng = SecureRandom.getInstance("SHA1PRNG", "SUN");
        } catch (GeneralSecurityException ex) {
            BootstrapLogger.logException(ex);
            return null;
        }

        prng.nextBytes(bytes);

        return bytes;
    }

    private void sendNewKey()
    {
        byte[] bytes = createRandomKey(32);
        // 32 random bytes, sent base64-encoded with the KEY: prefix; every later sendToApp
        // encrypts with them.
        sendToApp(MESSAGE_KEY + EncodingUtil.base64EncodeBytes(bytes));
        sessionKey = bytes;
    }

    private String resolveCachePath(String path, TargetConfig config)
    {
        // Replaces every literal ${cache}; for example "${cache}/lib" with cache dir "C:/c" gives
        // "C:/c/lib".
        return path.replace("${cache}", config.getCacheDir());
    }

    private ProxyDetail parseProxyDetail(String encodedProxyDetail, boolean isUseKey)
    {
        ProxyDetail proxy = new ProxyDetail();
        // Fields in order: host, port, username, password, domain; a shorter list stops early,
        // leaving the rest at defaults. split drops trailing empty fields, so "h,p,," gives two
        // fields, and "," alone gives none and returns an empty ProxyDetail.
        String[] proxyDetails = encodedProxyDetail.split(",");
        if(proxyDetails.length <= 0) {
            return proxy;
        }

        String hostDecoded = EncodingUtil.base64DecodeString(proxyDetails[0]);
        proxy.setHost(hostDecoded);

        if(proxyDetails.length <= 1) {
            return proxy;
        }

        String portDecoded = EncodingUtil.base64DecodeString(proxyDetails[1]);
        proxy.setPort(portDecoded);

        if(proxyDetails.length <= 2) {
            return proxy;
        }

        String usernameDecoded = EncodingUtil.base64DecodeString(proxyDetails[2]);
        proxy.setUsername(usernameDecoded);

        if(proxyDetails.length <= 3) {
            return proxy;
        }

        if (isUseKey) {
            String passwordEncryptedAes = EncodingUtil.decryptWithDpapi(proxyDetails[3], EncodingUtil.encodeLongArray(getKeyParts()).getBytes());
            String passwordDecoded = EncodingUtil.base64DecodeString(passwordEncryptedAes);
            proxy.setPassword(passwordDecoded);
        } else {
            String passwordDecoded = EncodingUtil.base64DecodeString(proxyDetails[3]);
            proxy.setPassword(passwordDecoded);
        }

        if(proxyDetails.length <= 4) {
            return proxy;
        }

        String domainDecoded = EncodingUtil.base64DecodeString(proxyDetails[4]);
        proxy.setDomain(domainDecoded);

        return proxy;
    }

    private String buildIndexUrl(String appURL, String role)
    {
        // The appended name comes from the userRole field. For example "base/app" with role
        // "Admin" gives "base/app/admin.index", while "base/x.index" is returned unchanged.
        if (appURL.endsWith(".index")) {
            return appURL;
        }

        String indexURL = appURL;
        if (!indexURL.endsWith("/")) {
            indexURL += "/";
        }

        indexURL += userRole.toLowerCase() + ".index";

        return indexURL;
    }

    // Splits at white space outside double quotes and drops the quotes, as the Windows command line does.
    private static String[] splitCommandLine(String commandLine)
    {
        List<String> arguments = new ArrayList<String>();
        // A token is a run of non-space, non-quote characters or quoted sections, so -Dx="a b" c
        // yields "-Dx=a b" and "c"; a quote with no closing partner is skipped and splits its
        // token.
        Matcher matcher = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+").matcher(commandLine);
        while (matcher.find()) {
            arguments.add(matcher.group().replace("\"", ""));
        }
        return arguments.toArray(new String[0]);
    }

    private int launchProcess(TargetConfig config, ResourceDownloader downloader, BootstrapListener listener)
    {
        // Returns 0 once the process has started, not when it exits; the order of steps below
        // matters because the ready permit must be held before the process can send READY:.
        try {

            try {
                readySemaphore.acquire();
            } catch (InterruptedException ex) {
                BootstrapLogger.logException(ex);
                return -1;
            }

            // Applies the files already fetched by launch, showing progress in the panel.
            if (!downloader.applyDownloads(config, false, progressPanel)) {
                progressPanel.hideWindow();
                return -1;
            }

            String jvmResourcePath;
            String jvmPort;
            String jvmProxy = "";
            String commandLine;

            // The cache template with ${cache} resolved becomes the et.dir.res property of the new
            // JVM.
            jvmResourcePath = " -Det.dir.res=\"" + resolveCachePath(config.getCacheTemplate(), config) + "\"";

            int clientPort = 0;
            if (listenEnabled) {
                // With no external listener this object handles messages itself through
                // onAppMessage.
                if (listener != null) {
                    clientPort = listenToClientApp(listener);
                    if (clientPort == 0) {
                        progressPanel.hideWindow();
                        return -1;
                    }
                } else {
                    clientPort = listenToClientApp(this);
                }
            }

            // The port is encrypted with the transfer key and quoted as the last command-line
            // argument; the proxy string, encrypted with the same key, is appended after the
            // resource path.
            byte[] transferKey = EncodingUtil.encodeLongArray(getKeyParts()).getBytes();
            String portString = Integer.toString(clientPort);
            jvmPort = "\"" + EncodingUtil.encryptWithDpapi(portString, transferKey) + "\"";
            if (proxy != null) {
                jvmProxy = proxy.toString(transferKey);
            }

            jvmResourcePath += jvmProxy;

            String javaCommand = null;
            String logPath = "";
            String loggingProperties = "";

            // An empty home runs "java" from the PATH; otherwise the quoted home/bin/java is used,
            // and main passes java.home here.
            if (config.getHome().isEmpty()) {
                javaCommand = "java";
            } else {
                javaCommand = "\"" + config.getHome() + File.separator + "bin" + File.separator + "java\"";
            }

            if (!config.getExtraArgs().isEmpty()) {
                javaCommand += (" " + config.getExtraArgs());
            }

            if (!config.getLogDir().isEmpty()) {
                logPath = " -Det.dir.log=\"" + config.getLogDir() + "\"";
            }

            // Points java.util.logging at the cache dir joined with the config's session id as a
            // file name.
            if (!config.getSessionId().isEmpty()) {
                loggingProperties = " -Djava.util.logging.config.file=\"" + config.getCacheDir() +
                                                  "/" + config.getSessionId() + "\"";
            }

            // Layout: java [extra args] [log dir] [logging file] -Det.dir.res=... [proxy] -cp
            // "role" appArgs "port"; the logs below show that getRole is the class path and
            // getAppArgs the main class.
            commandLine = javaCommand + logPath + loggingProperties + jvmResourcePath + " -cp \"" + config.getRole() + "\" " + config.getAppArgs() + " " + jvmPort;

            try {
                // The whole command is checked for & and | before anything runs.
                if (commandLine.contains("&") || commandLine.contains("|")) {
                    BootstrapLogger.info("The command contains invalid characters. Stop executing");
                    progressPanel.hideWindow();
                    return -1;
                }
                BootstrapLogger.info("jvmCommand :" + javaCommand);
                BootstrapLogger.info("logPath :" + logPath);
                BootstrapLogger.info("loggingProperties :" + loggingProperties);
                BootstrapLogger.info("ClassPath :" + config.getRole());
                BootstrapLogger.info("MainClass :" + config.getAppArgs());
                Process process = null;
                // appName holds the home path set by launch and becomes the working directory of
                // the new process.
                if (!config.getAppName().isEmpty()) {
                    process = Runtime.getRuntime().exec(splitCommandLine(commandLine), null, new File(config.getAppName()));
                } else {
                    process = Runtime.getRuntime().exec(splitCommandLine(commandLine));
                }
                if (listenEnabled) {
                    // Draining both pipes keeps the child from blocking on full output buffers.
                    new StreamDrainer(process.getErrorStream()).start();
                    new StreamDrainer(process.getInputStream()).start();
                }
            } catch (IOException ex) {
                BootstrapLogger.logException(ex);
                progressPanel.hideWindow();
                return -1;
            }

            if (listenEnabled) {
                // Hides the window after READY: arrives or after 10 seconds, whichever comes
                // first, without delaying the return.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            readySemaphore.tryAcquire(1, 10, TimeUnit.SECONDS);
                            progressPanel.hideWindow();
                        } catch (InterruptedException ex) {
                            BootstrapLogger.logException(ex);
                        }
                    }
                }.start();
            } else {
                progressPanel.hideWindow();
            }

            return 0;
        } catch (Throwable e) {
            BootstrapLogger.logException(e);
            progressPanel.hideWindow();
            return -1;
        }
    }

    private int launchInBackground(final TargetConfig config, final ResourceDownloader downloader, final BootstrapListener bootstrapListener)
    {
        Thread launchThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The result is read later by waitForLaunchResult; a throw still stores -1.
                    launchResult = launchProcess(config, downloader, bootstrapListener);
                } catch (Throwable e) {
                    launchResult = -1;
                } finally {
                    launchSemaphore.release();
                }
            }
        };

        launchThread.start();

        try {
            // Takes the initial permit, so this returns 0 without waiting for launchProcess; the
            // real outcome comes from waitForLaunchResult.
            launchSemaphore.acquire();
        } catch (InterruptedException ex) {
            BootstrapLogger.logException(ex);
        }

        return 0;
    }

    public int launch(String cacheDir, String appURL, BootstrapListener listener)
    {
        // Returns -1 for null or empty arguments, a repeated launch, a folder that cannot be
        // created or a failed download; otherwise the 0 from launchInBackground.
        if (null == cacheDir || null == appURL) {
            System.out.println("cachePath and appURL must not be null");
            return -1;
        }

        if (cacheDir.isEmpty() || appURL.isEmpty()) {
            System.out.println("cachePath and appURL must not be empty");
            return -1;
        }

        if (null == clientLogPath || clientLogPath.isEmpty()) {
            BootstrapLogger.setLogDirectory(cacheDir + File.separator + "logs");
        }

        BootstrapLogger.info("<<<<<<<<<<<< Beginning of the new Bootstrap session >>>>>>>>>>>>");

        Package pack = Package.getPackage("com.dortevan.et.bootstrap");
        if (null != pack)
            BootstrapLogger.info("Bootstrap version: " + pack.getImplementationVersion());

        BootstrapLogger.info("Bootstrap: start for " + appURL + ", cache folder: " + cacheDir + ", home folder: " + homePath + ", client log folder: "+clientLogPath);
        // Checked after the session banner is logged, so a refused repeat call still leaves log
        // lines.
        if (launched) {
            BootstrapLogger.error("Multiple launches from the same Bootstrap object is not supported");
            return -1;
        }

        launched = true;

        // create the cache folder if it does not exist
        File cacheFolder = new File(cacheDir);
        if (!cacheFolder.exists() || !cacheFolder.isDirectory()) {
            if (!cacheFolder.mkdirs()) {
                BootstrapLogger.error("Failed to create the cache folder");
                return -1;
            }
            BootstrapLogger.info("Cache folder created");
        }

        File jvmLogFolder = null;

        // create the home folder if it does not exist
        if (!homePath.isEmpty()) {
            File homeFolder = new File(homePath);
            if (!homeFolder.exists() || !homeFolder.isDirectory()) {
                if (!homeFolder.mkdirs()) {
                    BootstrapLogger.error("Failed to create the home folder");
                    return -1;
                }
                BootstrapLogger.info("Home folder created");
            }
        }

        if (!clientLogPath.isEmpty()) {
            jvmLogFolder = new File(clientLogPath);
            if (!jvmLogFolder.exists() || !jvmLogFolder.isDirectory()) {
                if (!jvmLogFolder.mkdirs()) {
                    System.err.println("Failed to create the log folder");
                    return -1;
                }
            }
        }

        // Separators become "/" only after the folders exist; for example on Windows "C:\cache"
        // becomes "C:/cache" before it goes into the command line.
        cacheDir = cacheDir.replace(File.separator, "/");
        homePath = homePath.replace(File.separator, "/");
        clientLogPath = clientLogPath.replace(File.separator, "/");

        String indexURL = buildIndexUrl(appURL, userRole);

        TargetConfig config = new TargetConfig(indexURL);
        config.setCacheDir(cacheDir);
        config.setHome(jvmPath);
        config.setLogDir(clientLogPath);
        config.setAppName(homePath);

        // For system proxies, the default selector is asked for the index URL and fills proxy host
        // and port.
        if (getProxy() != null && getProxy().isUseSystemProxy()) {
            try {
                selectSystemProxies(new URL(config.getBaseUrl() + "/" + config.getFileName()));
            } catch (MalformedURLException ex) {
                BootstrapLogger.error("MalformedURLForFrabProxyList: " + ex.toString());
            }
        }

        ResourceDownloader downloader = new ResourceDownloader();

        // Index and resources are fetched here; applyDownloads in launchProcess then uses them.
        if (!downloader.downloadIndex(config)) {
            return -1;
        }

        if (!downloader.downloadResources(config, false)) {
            return -1;
        }

        return launchInBackground(config, downloader, listener);
    }



    public void confirmAppReady()
    {
        BootstrapLogger.info("Receive: confirmAppReady event");
        // Called for READY: by onAppMessage and public so other listeners can signal readiness.
        readySemaphore.release();
    }

    int waitForLaunchResult()
    {
        // Blocks until the launch thread finishes. Called without a prior launch, it takes the
        // initial permit at once and returns -1.
        try {
            launchSemaphore.acquire();
        } catch (InterruptedException ex) {
            BootstrapLogger.logException(ex);
        }

        return launchResult;
    }

    // BootstrapListener

    @Override
    public void onAppMessage(String message)
    {
        // Both prefix checks run independently; the SID: reply uses the id given to
        // setFXTSessionID.
        BootstrapLogger.info("Receive :" + message);
        if (message.startsWith(MESSAGE_REQUEST_SESSIONID)) {
            BootstrapLogger.info("Send: SID:<SessionID>");
            sendToApp(MESSAGE_SESSIONID + sessionId);
        }

        if (message.startsWith(MESSAGE_APP_READY)) {
            confirmAppReady();
        }

    }

    @Override
    public void onAppDisconnected(boolean timeout)
    {
        // Only logs; the socket and timers are left as they are.
        BootstrapLogger.info("Bootstrap: onAppDisconnected with timeout= " + Boolean.toString(timeout));
    }

    private void startKeepAlive()
    {
        // new Timer() runs on a non-daemon thread: first send after 10 seconds, then every 10
        // seconds, cancelled by the first failed send.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if (sendToApp(MESSAGE_KEEPALIVE) != 0) {
                            timer.cancel();
                            BootstrapLogger.info("Keep-alive heartbeats stopped due to network error");
                        }
                    }
                }, 10000, 10000);
    }

    // Parts of the shared transfer key
    private long[] getKeyParts()
    {
        // Eight longs that EncodingUtil.encodeLongArray turns into the string whose bytes form the
        // transfer key for the port, proxy password and initial session key.
        long[] keyParts = new long[8];
        keyParts[0] = 0L;
        keyParts[1] = 0L;
        keyParts[2] = 0L;
        keyParts[3] = 0L;
        keyParts[4] = 0L;
        keyParts[5] = 0L;
        keyParts[6] = 0L;
        keyParts[7] = 0L;
        return keyParts;
    }

    private void applyProxySettings(ProxyDetail proxyDetail) {
        // Nothing is set when the detail is null or use-proxy is false. The manual branch expects
        // non-null host, port, username, password and domain.
        if (proxyDetail == null) {
            return;
        }

        if (proxyDetail.isUseProxy()) {
            String host = proxyDetail.getHost();
            String port = proxyDetail.getPort();
            String username = proxyDetail.getUsername();
            String password = proxyDetail.getPassword();
            String domain = proxyDetail.getDomain();

            // System mode relies on java.net.useSystemProxies and gives the authenticator the
            // whole detail.
            if (proxyDetail.isUseSystemProxy()) {
                BootstrapLogger.info("Use system proxy settings.");

                Authenticator.setDefault(new ProxyAuthenticator(proxyDetail));

                System.setProperty("proxySet", "true");
                System.setProperty("java.net.useSystemProxies", "true");
            } else {
                BootstrapLogger.info("Use manual proxy settings.");

                // Each manual value is set for both http and https only when non-empty.
                if (!host.isEmpty()) {
                    System.setProperty("http.proxyHost", proxyDetail.getHost());
                    System.setProperty("https.proxyHost", proxyDetail.getHost());
                }

                if (!port.isEmpty()) {
                    System.setProperty("http.proxyPort", proxyDetail.getPort());
                    System.setProperty("https.proxyPort", proxyDetail.getPort());
                }

                if (!username.isEmpty()) {
                    System.setProperty("http.proxyUser", proxyDetail.getUsername());
                    System.setProperty("https.proxyUser", proxyDetail.getUsername());
                }

                if (!password.isEmpty()) {
                    System.setProperty("http.proxyPassword", proxyDetail.getPassword());
                    System.setProperty("https.proxyPassword", proxyDetail.getPassword());
                }

                if (!domain.isEmpty() && !username.isEmpty()) {
                    System.setProperty("http.auth.ntlm.domain", domain);
                    System.setProperty("https.auth.ntlm.domain", domain);
                    username = domain + "\\" + username;
                }

                Authenticator.setDefault(new ProxyAuthenticator(username, password));
            }
        } else {
            BootstrapLogger.info("No proxy setting.");
        }
    }

    public static void main(String[] args) {

        // Standalone run: listening is off, the child runs on the current java.home and the proxy
        // comes from et.* properties with a keyless password. JVM proxy settings are applied
        // before launch with no listener, then the program exits with the launch status.
        ConfigLoader loader = new ConfigLoader();
        TargetConfig config = loader.loadConfig();
        if (null == config) {
            return;
        }

        Bootstrap clientBootstrap = new Bootstrap();
        clientBootstrap.setListenEnabled(false);
        clientBootstrap.setJVMPath(System.getProperty("java.home"));
        clientBootstrap.setClientLogPath(config.getLogDir());
        clientBootstrap.setProxy(false);
        clientBootstrap.applyProxySettings(clientBootstrap.getProxy());
        // A launch error exits at once; otherwise the result of the background launch becomes the
        // exit status.
        int status = clientBootstrap.launch(config.getCacheDir(), config.getUrl(), null);
        if (status != 0) {
            System.out.println("Bootstrap: Fail launching " + config.getUrl());
            BootstrapLogger.info("Bootstrap: Fail launching " + config.getUrl());
            System.exit(status);
        }
        status = clientBootstrap.waitForLaunchResult();
        if (status != 0) {
            System.out.println("Bootstrap: Fail launching " + config.getUrl());
            BootstrapLogger.info("Bootstrap: Fail launching " + config.getUrl());
        }
        System.exit(status);
    }

    protected List<Proxy> selectSystemProxies(URL url) {
        List<Proxy> proxies = null;
        // Returns null when there is no default selector, the URL is not a valid URI, the list is
        // empty or it holds a single DIRECT entry; otherwise the first entry's address is copied
        // into this.proxy.
        ProxySelector psel = ProxySelector.getDefault();
        if(psel != null) {
            try {
                proxies = psel.select(url.toURI());
            } catch(final URISyntaxException ex) {
                proxies = null;
            }

            if(proxies == null || proxies.isEmpty())
                proxies = null;
            else {
                Proxy proxy = proxies.get(0);
                if(proxy.type() == Proxy.Type.DIRECT && proxies.size() == 1)
                    proxies = null;
                else {
                    InetSocketAddress address = (InetSocketAddress) proxy.address();

                    // A DIRECT first entry in a longer list has no address, so nothing is copied.
                    if(address!=null) {
                        this.proxy.setHost(address.getHostName());
                        this.proxy.setPort(String.valueOf(address.getPort()));
                    }
                }
            }
        }

        return proxies;
    }

    public static String getSystemProperty(final String key) {
        // Returns null for unset keys, which setProxy(boolean) treats as absent.
        return System.getProperty(key);
    }
}
