/**
 * Holds the worker of the applet while the download is paused.
 */
class trafficlights {

    private NXApplet applet;            // The applet that owns the Pause and Cancel buttons

    public trafficlights(NXApplet applet) {
        this.applet = applet;
    }

    // Wait until the applet is resumed or interrupted
    public synchronized void attend() {

        NXApplication.debug("Worker paused at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), NXApplication.DEBUG);
        try {
            // The flags are rechecked after every wake, since any button press wakes the worker.
            // Cancel ends the wait even while paused.
            while (applet.isAttended && !applet.isInterrupted) {
                wait();
            }
        } catch (InterruptedException ie) {
            NXApplication.debug("Interrupted Exception in attend " + ie, NXApplication.WARNING);
        }
        NXApplication.debug("Worker resumed at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), NXApplication.DEBUG);
    }

    // Wake the waiting worker on Resume and on Cancel
    public synchronized void release() {
        notifyAll();
    }
}
