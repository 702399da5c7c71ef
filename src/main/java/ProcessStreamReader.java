import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Logs the output of the running client and cleans up when the client ends.
 */
class ProcessStreamReader extends Thread {

    private String          name;           // Name of the stream in the log
    private InputStream     in;             // Output of the client
    private Process         process;        // The client process
    private NXApplet        applet;         // Applet that shows the exit
    private NXApplication   application;    // Application that owns the session file

    public ProcessStreamReader(String name, InputStream in, Process p, NXApplet applet, NXApplication app) {
        this.name = name;
        this.in = in;
        this.process = p;
        this.applet = applet;
        this.application = app;
    }

    /**
     * The output is read to its end before waiting, so the client cannot stall on a full pipe.
     */
    public void run() {

        String line;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            while ((line = br.readLine()) != null) {
                NXApplication.debug(name + ": " + line, NXApplication.TEST);
            }
            br.close();
        } catch (IOException io) {
            NXApplication.debug("IOException in ProcessStreamReader " + io, NXApplication.WARNING);
        }

        try {
            // Reached even after a read error. The session file is removed only once the client
            // has exited; an interrupt skips both the removal and the message.
            int exitValue = process.waitFor();
            NXApplication.debug("Client exitValue= " + exitValue, NXApplication.DEBUG);
            application.removeNXSSession();
            applet.showMessage("The client has ended (exit code " + exitValue + ").");
        } catch (InterruptedException ie) {
            NXApplication.debug("Interrupted Exception in ProcessStreamReader " + ie, NXApplication.PANIC);
        }
    }
}
