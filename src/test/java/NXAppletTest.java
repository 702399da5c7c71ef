/*
 * Checks each step that NXApplet and NXApplication take to decide on, download, pause, cancel,
 * decode, verify, extract and replace the client, and then to run it with a session and draw the
 * screen. setUp points user.home at a temporary home folder and SiteUrl at a temporary site folder
 * through a file: URL. One test serves the site from a loopback HttpServer instead. The applet()
 * helper gives the applet a stub that reads the same params table that init() passes to
 * NXApplication, so both see the same page parameters. Pause and Cancel tests run the work on a
 * separate thread and use waitFor to press the buttons only once that thread waits inside
 * trafficlights.attend.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import com.sun.net.httpserver.HttpServer;

// The jobs of the applet, run on Linux with user.home and the site in a temporary folder
public class NXAppletTest {

    /**
     * TemporaryFolder gives each test fresh home and site folders and deletes them afterwards, so
     * no install from one test is seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * linux is the install directory the tests expect, and setUp does not create it, so its
     * absence after a run means nothing was left installed.
     */
    private File home, site, linux;
    private Hashtable params = new Hashtable();

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        site = tmp.newFolder("site");
        linux = new File(home, ".nx/plugin/Linux");
        // Set before any NXApplication is built, so the client path under home/.nx/plugin/Linux
        // lands in the temporary folder.
        System.setProperty("user.home", home.getPath());
        params.put("SiteUrl", site.toURI().toString());
        params.put("LinuxClient", "client.zip");
        params.put("LinuxClientVersion", "3.5.0-7");
        // The key is the os.name value that NXApplet.init also reads; the fallback test renames
        // the package to fallback-3.5.0-7, which is this prefix followed by LinuxClientVersion.
        params.put("Linux", site.toURI() + "fallback-");
        params.put("session", "session.nxs");
        params.put("Session Name", "session.nxs");
        params.put("isPlugin2", "false");
    }

    /**
     * A new NXApplication on each call, so tests call this again after changing the site or the
     * install to get the download and update flags worked out anew.
     */
    private NXApplication init() {
        NXApplication app = new NXApplication();
        assertTrue(app.NXApplicationInit(params));
        app.setClientPath();
        return app;
    }

    private NXApplet applet() {
        NXApplet applet = new NXApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            // The applet reads its parameters from params, the same table init() uses, so a change
            // made before applet() reaches both.
            public String getParameter(String name) { return (String)params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        return applet;
    }

    private static void press(NXApplet applet, int button) {
        // getComponent returns children in the order init added them, so index 0 is Pause and 1 is
        // Cancel.
        applet.actionPerformed(new ActionEvent(applet.getComponent(button), ActionEvent.ACTION_PERFORMED, ""));
    }

    // Wait until the worker waits in trafficlights.attend()
    private static void waitFor(Thread worker) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts, so a worker that never
        // pauses fails the test.
        for (int i = 0; i < 500 && !inAttend(worker); i++) Thread.sleep(10);
        assertTrue(inAttend(worker));
    }

    private static boolean inAttend(Thread worker) {
        // WAITING alone could be any wait, so the state only counts when attend is on the worker's
        // stack.
        for (StackTraceElement frame : worker.getStackTrace()) {
            if (frame.getMethodName().equals("attend")) return worker.getState() == Thread.State.WAITING;
        }
        return false;
    }

    // A jar of name, content pairs; a name ending in / is a directory
    private static byte[] jar(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream out = new JarOutputStream(bytes);
        // Entries are taken in pairs, so an odd count throws on entries[i + 1]; a directory gets
        // "" and so zero bytes.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes());
        }
        out.close();
        return bytes.toByteArray();
    }

    private void publish(byte[] jar) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An input size of -1 makes the .lzma stream declare an unknown size and end with an end
        // marker.
        OutputStream out = new LZMAOutputStream(bytes, new LZMA2Options(), -1);
        out.write(jar);
        out.close();
        Files.write(new File(site, "client.zip").toPath(), bytes.toByteArray());
    }

    // The package as the site serves it, its .sig made by a key that is not the embedded certificate's
    private void publishSignedByAnotherKey() throws Exception {
        byte[] inner = jar("bin/", "", "bin/nxclient", "#!/bin/sh\n");
        Signature sig = Signature.getInstance("SHA1withRSA");
        // A new RSA key pair on each call makes the signature over the inner jar valid in itself
        // but from a key no check knows.
        sig.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        sig.update(inner);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream out = new JarOutputStream(bytes);
        out.putNextEntry(new ZipEntry("client"));
        out.write(inner);
        out.putNextEntry(new ZipEntry("client.sig"));
        out.write(sig.sign());
        out.close();
        publish(bytes.toByteArray());
    }

    // A package of random bytes on the site
    private byte[] publishRandom(long seed) throws Exception {
        byte[] data = new byte[100000];
        // A fixed seed gives the same 100000 bytes on every run; they are not an LZMA stream, so
        // they only suit tests that stop during or right after the download.
        new Random(seed).nextBytes(data);
        Files.write(new File(site, "client.zip").toPath(), data);
        return data;
    }

    private void install(String version) throws Exception {
        new File(linux, "bin").mkdirs();
        // The fake client prints "client" with its first argument, then the file named by its
        // second argument; the session test reads both from the log.
        Files.write(new File(linux, "bin/nxclient").toPath(), "#!/bin/sh\necho \"client $1\"\ncat \"$2\"\n".getBytes());
        Files.write(new File(linux, "VERSION").toPath(), version.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath())).trim();
    }

    @Test
    public void startDecidesDownloadUpdateOrNothing() throws Exception {
        // Nothing installed asks for a download, an older VERSION for an update, and a VERSION
        // equal to LinuxClientVersion for neither.
        NXApplication app = init();
        assertTrue(app.isToDownloaded);
        assertFalse(app.isToUpdate);
        install("3.5.0-6");
        app = init();
        assertFalse(app.isToDownloaded);
        assertTrue(app.isToUpdate);
        install("3.5.0-7");
        app = init();
        assertFalse(app.isToDownloaded);
        assertFalse(app.isToUpdate);
    }

    @Test
    public void downloadFillsTheBarAndFallsBack() throws Exception {
        byte[] data = publishRandom(1);
        NXApplet applet = applet();
        // -1 means success; the downloaded bytes end up in linux/client.zip and the bar has moved,
        // but to no more than half.
        assertEquals(-1, init().readWebJar(applet, applet.lights));
        assertArrayEquals(data, Files.readAllBytes(new File(linux, "client.zip").toPath()));
        assertTrue(applet.offset > 0 && applet.offset <= 50);

        // Past the download the package from the fallback URL meets the signature check
        publishSignedByAnotherKey();
        // With the package only at the fallback name, run reaches the signature message only after
        // fetching prefix plus version.
        new File(site, "client.zip").renameTo(new File(site, "fallback-3.5.0-7"));
        applet = applet();
        applet.run();
        assertEquals("The signature of the client package has been refused.", applet.message);

        // With neither URL serving a file, run ends with code 1 and its message.
        new File(site, "fallback-3.5.0-7").delete();
        applet = applet();
        applet.run();
        assertEquals("The client cannot be downloaded from the site.", applet.message);
    }

    @Test
    public void pauseWaitsAndResumeAsksForTheRest() throws Exception {
        final byte[] data = new byte[300000];
        new Random(2).nextBytes(data);
        final List<String> ranges = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Takes N from "bytes=N-..." and ignores the end, then answers 206 with the rest or
            // 200 with everything.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // Records each Range header, null for a request without one, guarded because the
            // server thread writes while the test thread reads.
            synchronized (ranges) { ranges.add(range); }
            ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try { ex.getResponseBody().write(data, from, data.length - from); } catch (Exception e) { }
            ex.close();
        });
        server.start();
        try {
            params.put("SiteUrl", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
            final NXApplet applet = applet();
            final NXApplication app = init();
            final int[] code = new int[1];
            // Pause is pressed before the worker starts, so readWebJar meets isAttended and waits
            // in attend.
            press(applet, 0);
            assertTrue(applet.isAttended);
            // A one-element array carries the result out of the lambda; join makes the write
            // visible to the test thread.
            Thread worker = new Thread(() -> code[0] = app.readWebJar(applet, applet.lights));
            worker.start();
            waitFor(worker);
            press(applet, 0);
            worker.join(10000);
            assertEquals(-1, code[0]);
            assertArrayEquals(data, Files.readAllBytes(new File(linux, "client.zip").toPath()));
            // The last request must start past byte 0, so the download resumed with a Range; the
            // full byte comparison shows the parts join.
            String range = ranges.get(ranges.size() - 1);
            assertTrue(range, range.startsWith("bytes=") && !range.startsWith("bytes=0-"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsThePausedDownload() throws Exception {
        publishRandom(3);
        NXApplet applet = applet();
        press(applet, 0);
        // The applet's run is started on a thread of the test, not through start(), so the test
        // can join it.
        Thread worker = new Thread(applet);
        worker.start();
        waitFor(worker);
        // Cancel sets isInterrupted and release wakes attend, whose loop ends because
        // isInterrupted is true.
        press(applet, 1);
        worker.join(10000);
        assertEquals("The installation has been interrupted.", applet.message);
        assertFalse(new File(linux, "client.part").exists());
        // Cancel must leave no partial file and no install directory behind.
        assertFalse(linux.exists());
    }

    @Test
    public void lzmaPackageBecomesTheJar() throws Exception {
        byte[] jar = jar("a.txt", "a");
        publish(jar);
        NXApplet applet = applet();
        NXApplication app = init();
        assertEquals(-1, app.readWebJar(applet, applet.lights));
        assertEquals(-1, app.extractingLzmaFile(applet, applet.lights));
        assertArrayEquals(jar, Files.readAllBytes(new File(linux, "client.jar").toPath()));

        // Downloadable bytes that are not an LZMA stream: readWebJar still returns -1, but
        // decoding returns 0, which installMessage reports as an extraction failure.
        Files.write(new File(site, "client.zip").toPath(), new byte[] {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});
        app = init();
        assertEquals(-1, app.readWebJar(applet, applet.lights));
        assertEquals(0, app.extractingLzmaFile(applet, applet.lights));
    }

    @Test
    public void signatureOfAnotherKeyIsRefused() throws Exception {
        publishSignedByAnotherKey();
        NXApplet applet = applet();
        applet.run();
        assertEquals("The signature of the client package has been refused.", applet.message);
        assertFalse(linux.exists());
    }

    @Test
    public void extractionBehindTheCheckInstallsTheTree() throws Exception {
        publish(jar("bin/", "", "bin/nxclient", "#!/bin/sh\n", "lib/", "", "lib/a", "a"));
        NXApplet applet = applet();
        NXApplication app = init();
        assertEquals(-1, app.readWebJar(applet, applet.lights));
        assertEquals(-1, app.extractingLzmaFile(applet, applet.lights));
        assertEquals(-1, app.extractingFile(applet, applet.lights));
        app.createNxVersion();
        assertEquals("#!/bin/sh", read(new File(linux, "bin/nxclient")));
        assertEquals("a", read(new File(linux, "lib/a")));
        assertEquals("3.5.0-7", read(new File(linux, "VERSION")));

        // An entry named ../outside would land beside the install directory; extraction must
        // return 0 and write nothing there.
        publish(jar("../outside", "x"));
        app = init();
        app.readWebJar(applet, applet.lights);
        app.extractingLzmaFile(applet, applet.lights);
        assertEquals(0, app.extractingFile(applet, applet.lights));
        assertFalse(new File(linux.getParentFile(), "outside").exists());
    }

    @Test
    public void updateReplacesTheOldClientOrRestoresIt() throws Exception {
        install("3.5.0-6");
        publishSignedByAnotherKey();
        NXApplet applet = applet();
        applet.run();
        // The refused update left the old VERSION in place and no Linux-original backup, so the
        // old tree was restored.
        assertEquals("3.5.0-6", read(new File(linux, "VERSION")));
        assertFalse(new File(linux.getParentFile(), "Linux-original").exists());

        publish(jar("bin/", "", "bin/nxclient", "new", "lib/", "", "lib/a", "a"));
        NXApplication app = init();
        // Runs the steps in the order run uses, leaving out verifyJarSignature, so the test
        // package reaches the swap into linux.
        assertTrue(app.renameOriginalDir());
        assertEquals(-1, app.readWebJar(applet, applet.lights));
        assertEquals(-1, app.extractingLzmaFile(applet, applet.lights));
        assertEquals(-1, app.extractingFile(applet, applet.lights));
        app.createNxVersion();
        assertTrue(app.renameDownloadDir());
        app.removeOriginalDir();
        assertEquals("new", read(new File(linux, "bin/nxclient")));
        assertEquals("3.5.0-7", read(new File(linux, "VERSION")));
        assertFalse(new File(linux.getParentFile(), "Linux-original").exists());
        assertFalse(new File(linux.getParentFile(), "Linux-install").exists());

        // An older Windows client has no nxfind.exe: its nxsetup.exe kills the running client
        File windows = tmp.newFolder("Windows");
        File nxsetup = new File(windows, "bin/nxsetup.exe");
        nxsetup.getParentFile().mkdirs();
        // The fake nxsetup.exe is a shell script that writes its arguments to the file killed,
        // showing how setClientPath called it.
        Files.write(nxsetup.toPath(), ("#!/bin/sh\necho \"$@\" > " + new File(windows, "killed") + "\n").getBytes());
        nxsetup.setExecutable(true);
        install("3.5.0-6");
        app = init();
        // osname and nxClientPath are set after init, so setClientPath is called again to act on a
        // Windows path with an update due.
        app.osname = "Windows XP";
        app.nxClientPath = windows.getPath();
        app.setClientPath();
        assertEquals("cygserver.exe kill", read(new File(windows, "killed")));
    }

    @Test
    public void clientRunsWithTheSessionThatIsThenRemoved() throws Exception {
        install("3.5.0-7");
        Files.write(new File(site, "session.nxs").toPath(), "session-content".getBytes());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The client's output is logged through NXApplication.debug to System.out, so the stream
        // is captured here and restored in finally.
        System.setOut(new PrintStream(log, true));
        try {
            NXApplet applet = applet();
            applet.run();
            // ProcessStreamReader sets the end message on its own thread after waitFor, so the
            // test polls for it for up to about five seconds.
            for (int i = 0; i < 500 && !applet.message.startsWith("The client has ended"); i++) Thread.sleep(10);
            assertEquals("The client has ended (exit code 0).", applet.message);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("STDIN: client --plugin"));
        assertTrue(log.toString().contains("STDIN: session-content"));
        // After the client exits, removeNXSSession deletes the session copy in home/.nx/temp.
        assertFalse(new File(home, ".nx/temp/session.nxs").exists());

        new File(site, "session.nxs").delete();
        NXApplet applet = applet();
        applet.run();
        // With no session file on the site, runNxClient returns 3.
        assertEquals("The session cannot be read from the site.", applet.message);
    }

    @Test
    public void screenWrapsTheMessageAndDrawsTheBar() throws Exception {
        Vector lines = stringConverter.stringToParagraph("The signature of the client package has been refused by a check of the applet aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa end");
        assertEquals("The signature of the client package", lines.get(0));
        assertEquals("has been refused by a check of the", lines.get(1));
        assertEquals("applet", lines.get(2));
        // A word longer than a line stays whole on a line of its own rather than being split.
        assertEquals("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", lines.get(3));
        assertEquals("end", lines.get(4));

        NXApplet applet = applet();
        // One message line is drawn at y 50, so the bar box is at y 65; offset 50 fills 50 * 199 /
        // 100 = 99 pixels from x 11, so (60, 72) is blue and (160, 72) is not.
        applet.offset = 50;
        applet.showMessage("short");
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        applet.paint(image.getGraphics());
        assertEquals(Color.blue.getRGB(), image.getRGB(60, 72));
        assertNotEquals(Color.blue.getRGB(), image.getRGB(160, 72));
    }
}
