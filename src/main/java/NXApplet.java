import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The applet started by the web page: it installs or updates the client and
 * then starts it with the session read from the site.
 */
public class NXApplet extends Applet implements Runnable, ActionListener {

    // Parameters of the page passed to NXApplication
    private static final String [] PARAMETERS = {
        "SiteUrl", "isPlugin2", "session", "Session Name",
        "WindowsClient", "WindowsClientVersion", "LinuxClient", "LinuxClientVersion",
        "MacOSClient", "MacOSClientVersion", "SolarisClient", "SolarisClientVersion"
    };

    /**
     * Volatile because the AWT event thread sets these flags while the worker thread reads them.
     */
    public volatile int         offset;             // Progress bar percentage (0-100)
    public volatile boolean     isInterrupted;      // Tag as true when Cancel is pressed
    public volatile boolean     isAttended;         // Tag as true while the download is paused
    String                      message = "";       // Status message shown on the screen
    private Hashtable           properties;         // Parameters of the page
    trafficlights               lights;             // Holds the worker while paused
    private Button              pauseButton;        // Pause/Resume button
    private Button              cancelButton;       // Cancel button

    // Reads the parameters and builds the screen
    public void init() {

        properties = new Hashtable();
        for (int i = 0; i < PARAMETERS.length; i++) {
            putParameter(PARAMETERS[i]);
        }
        // The fallback URL prefix is named like the operating system
        putParameter(System.getProperty("os.name"));
        NXApplication.debug("Applet parameters: " + properties.keySet(), NXApplication.DEBUG);

        lights = new trafficlights(this);
        pauseButton = new Button("Pause");
        cancelButton = new Button("Cancel");
        pauseButton.addActionListener(this);
        cancelButton.addActionListener(this);
        add(pauseButton);
        add(cancelButton);
    }

    private void putParameter(String name) {

        String value = getParameter(name);
        // A parameter the page does not set is left out, since a Hashtable refuses null values.
        if (value != null) {
            properties.put(name, value);
        }
    }

    // Runs the work on its own thread
    public void start() {
        // The worker runs apart from the AWT event thread, which must stay free to repaint and to
        // handle Pause and Cancel.
        new Thread(this, "NXApplet").start();
    }

    // Installs the client when needed, then starts it
    public void run() {

        NXApplication application = new NXApplication();

        showMessage("Looking for the client...");
        if (!application.NXApplicationInit(properties)) {
            showMessage("The system properties cannot be read.");
            return;
        }
        application.setClientPath();

        if (application.isToDownloaded || application.isToUpdate) {

            showMessage("Installing the client...");
            // A step returns -1 on success. The first other code skips every later step and picks
            // the message; a failed rename gives 0.
            int code = application.renameOriginalDir() ? -1 : 0;
            if (code == -1) code = application.readWebJar(this, lights);
            if (code == -1) code = application.extractingLzmaFile(this, lights);
            if (code == -1) code = application.verifyJarSignature(this, lights);
            if (code == -1) code = application.extractingFile(this, lights);
            if (code == -1) {
                application.createNxVersion();
                // The old client is removed only after the new tree has passed the version test
                // and taken its place.
                if (application.versionError || !application.versionTest() || !application.renameDownloadDir()) {
                    code = 0;
                } else {
                    application.removeOriginalDir();
                }
            }
            NXApplication.debug("Installation code: " + code, NXApplication.TEST);

            // Any failure undoes the install: the partial tree goes and a client renamed aside
            // comes back.
            if (code != -1) {
                application.removeInstallDirectory();
                application.restoreOriginalDir();
                showMessage(installMessage(code));
                return;
            }
            offset = 100;
        }

        showMessage("Starting the client...");
        // -1 means the client is running; 3 means the session could not be read.
        switch (application.runNxClient(this)) {
            case -1:
                showMessage("The client is running.");
            break;

            case 3:
                showMessage("The session cannot be read from the site.");
            break;

            default:
                showMessage("The client cannot be started.");
            break;
        }
    }

    // Message for an installation error code
    private String installMessage(int code) {

        // Codes 0, 3 and any others fall through to the extraction message.
        switch (code) {
            case 1:
                return "The client cannot be downloaded from the site.";
            case 2:
                return "The installation has been interrupted.";
            case 4:
                return "The signature of the client package has been refused.";
            default:
                return "The client package cannot be extracted.";
        }
    }

    // Shows a status message on the screen
    public void showMessage(String text) {

        NXApplication.debug("Message: " + text, NXApplication.TEST);
        message = text;
        repaint();
    }

    public void paint(Graphics g) {

        // Lines are 15 pixels apart from y = 50, and the bar sits below the last one; with one
        // line it starts at y = 65.
        Vector lines = stringConverter.stringToParagraph(message);
        int y = 50;
        for (int i = 0; i < lines.size(); i++, y += 15) {
            g.drawString((String)lines.elementAt(i), 10, y);
        }
        g.drawRect(10, y, 200, 15);
        g.setColor(Color.blue);
        // With offset 50 the fill is 50 * 199 / 100 = 99 of the 199 pixels inside the frame. The
        // division rounds down.
        g.fillRect(11, y + 1, offset * 199 / 100, 14);
    }

    // Pause/Resume and Cancel
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == cancelButton) {
            isInterrupted = true;
            NXApplication.debug("Cancel pressed", NXApplication.DEBUG);
        } else if (isAttended) {
            isAttended = false;
            pauseButton.setLabel("Pause");
        } else {
            isAttended = true;
            pauseButton.setLabel("Resume");
        }
        // Both buttons wake the worker so it rechecks the flags. With no worker waiting this does
        // nothing.
        lights.release();
    }

    // The current time in the given format
    public static String TimeNow(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }
}
