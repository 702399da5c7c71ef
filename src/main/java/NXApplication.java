import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import lzma.LzmaInputStream;

/**
 * Manage the download of the plugin to match the engine version and the native
 * operating system.
 */
class NXApplication {
    public static final int PANIC   = 0;
    public static final int WARNING = 1;
    public static final int TEST    = 2;
    public static final int DEBUG   = 3;

    protected static final String [] LOGNAME = new String [4];

    static {
        LOGNAME[PANIC]   = "PANIC";
        LOGNAME[WARNING] = "WARNING";
        LOGNAME[TEST]    = "TEST";
        LOGNAME[DEBUG]   = "DEBUG";
    }

    /**
     * With DEBUG, every level is printed.
     */
    protected static int LOGLEVEL = DEBUG;
	
    // Defining of the supported operating systems
    private static final int OS_WIN32    = 0;
    private static final int OS_LINUX    = 1;
    private static final int OS_MACOSX   = 2;
    private static final int OS_SOLARIS  = 3;
    private static final int OS_UNKNOWN  = -1;


    private static int         operatingSystem;         // System operating type
    public  String              osname;             // Operating system Name
    private String              userhome;           // User Home
    private String              osarch;             // Operating system Architecture
    private String              osversion;          // Operating system Version
    private String              jreversion;         // JRE version
    public  String              version;            // Application version number
    public  String              pathini;            // Pathname of the config.ini
    private String              newNXClient;        // Version of the client into the sever
    private String              baseUrl;            // SiteUrl
    private String		    	isPlugin2;          // Tells whether the NX Plug-in 2 is in use
    public  int                 errorCode;          // Error code
    public boolean             versionError;       // Tag as true if the version of the installed plugin cannot be read
    public boolean             versionFlag;        // Tag as true if the version test goes well
    public int                 download;           // Download percentage
    public int                 extracted;          // Extraction percentage using primitive
    public boolean             findPlugin;         // Tag as true if the plugin is found
    public boolean             pluginConnectionError; // Tag as true in case of connection problem
    public boolean             isToUpdate;         // Tag as true if update is needed
    public boolean             isToDownloaded;     // Tag as true if download is needed
    public String              nxClientPath;       // Local path for the installation of the client
    public String              nxDownloadClientPath; // Local path for the downloading of the client
    public String              nxInstallationClientPath;   // Local path for locating the installation
    public String              nxOriginalClientPath;       // Local path for locating the original plugin in case of upgrade
    private Hashtable               osNames;        // Used for createing client pathnames.
    private Hashtable               nxPaths;        // Hashtable to store the NX defined directories
    private String              fileNameJar;        // Filename Jar.
    private String              fileNamePart;       // Filename .part.
    private String [] 			versionArgs; 	    // Command used to launch the client
    private String [] 			pluginArgs;	 	    // Command used to launch the plugin
    private String [] 			nxsetupArgs;		// Command used to kill the running client processes
    private String [] 			nxsetupArgs2;
    private String [] 			nxsetupArgs3;
    private String defaultPluginUrl;                // PlugIn url for the downloading.
    private boolean defaultClient;                  // Return true to download the default client otherwise false.
    public String              logErrorPath;       // Local path for error log file.
    // Prepares the applet environment
    public NXApplication() {
    }

    public boolean NXApplicationInit(Hashtable properties) {

        // This must run before any other method, since it fills nxPaths, osNames, the client paths
        // and the update flags. It returns false only when reading system properties is refused.
        // operatingSystem is static, so it is shared by all instances and reset here.
        download   = 0 ;
        errorCode = -1 ;
        // isVista reads operatingSystem, so it answers false until the type is set below.
        operatingSystem = OS_UNKNOWN;

        // The same table becomes osNames. It must supply "SiteUrl", the per-OS client URL and
        // version keys and "Session Name", and on Vista also "isPlugin2".
        baseUrl = (String)properties.get("SiteUrl");
        isPlugin2 = (String)properties.get("isPlugin2");//Loading the isPlugin2 variable from the properties

        // Loads the Operating system and Java version
        try {
            osname  = System.getProperty("os.name");
            osarch  = System.getProperty("os.arch");
            osversion  = System.getProperty("os.version");
            userhome  = System.getProperty("user.home");
            jreversion = System.getProperty("java.version");

            debug("Operating system name: " + osname,     TEST);
            debug("Operating system version: " + osversion,  TEST);
            debug("Operating system architecture: " + osarch,     TEST);
            debug("User directory:" + userhome, TEST);
            debug("Java Runtime Environment: " + jreversion,  TEST);

        } catch (SecurityException se) {
            debug("Security Exception: " + se , WARNING);
            return false;
        }

        // Define the local NX paths.
        defineProperties (properties);

        debug("Properties: " + nxPaths, DEBUG);

        // On an unsupported OS this stays empty, so findDefaultClient probes baseUrl alone.
        defaultPluginUrl="";

        // Define the operating system type code
        operatingSystem = getOperatingSystemType(osname);

        // Set the OSs
        switch (operatingSystem) {
            case OS_WIN32:
            	defaultPluginUrl =(String)osNames.get("WindowsClient");
            	newNXClient =(String)osNames.get("WindowsClientVersion");
                    
            break;

            case OS_LINUX:                    	
                defaultPluginUrl =(String)osNames.get("LinuxClient");  
                newNXClient =(String)osNames.get("LinuxClientVersion");
            break;

            case OS_MACOSX:
            	defaultPluginUrl =(String)osNames.get("MacOSClient");
            	newNXClient =(String)osNames.get("MacOSClientVersion");
                
            break;

            case OS_SOLARIS: {

                defaultPluginUrl =(String)osNames.get("SolarisClient");
                newNXClient =(String)osNames.get("SolarisClientVersion");

            }
            break;

            default:
            break;
		}
		
		// Find the default plugin in the server
        defaultClient = findDefaultClient(defaultPluginUrl);
        debug ("findDefaultClient(): " + defaultClient, DEBUG);
        debug ("Client available on the server: " + newNXClient, TEST);
    	
        // Get the local plugin path version
        switch (operatingSystem) 
        {
            case OS_WIN32:
                nxClientPath = (String)nxPaths.get("winnt.local");
				// On Vista without Plug-in 2, the session directory is swapped before pluginArgs
				// are built, because pluginArgs and readNXSSession both read "session.temp".
				if (isVista()) {
					nxClientPath = (String)nxPaths.get("vista.local");
					nxPaths.put("session.temp", nxPaths.get("session.vista.temp"));
					debug("The plugin will be installed in the " + 
						nxPaths.get("vista.basedir") + " directory.", WARNING);
				}
                debug ("nxClientPath: " + nxClientPath, DEBUG);
                debug ("session.temp: " + nxPaths.get("session.temp"), DEBUG);
                versionArgs = new String [] {nxClientPath + File.separator + "nxclient.exe", "--version"};
                debug ("versionArgs: " + versionArgs, DEBUG);
                pluginArgs = new String [] {nxClientPath + File.separator + "nxclient.exe", "--plugin",
                nxPaths.get("session.temp") +File.separator + osNames.get("Session Name")};
                debug ("pluginArgs: " + pluginArgs, DEBUG);
                // A readable VERSION file means a client is installed, and reading it also sets
                // version for checkNXClient. Without one, the client is downloaded fresh instead
                // of updated.
                if(checkNXVersion()) {
                    debug ("checkNXVersion(): true", DEBUG);
                    isToUpdate = checkNXClient(); // determine if the installed plugin is to update
                }
                else {
                    debug ("checkNXVersion(): false", DEBUG);
                    isToDownloaded=true;
                }
            break;

            case OS_LINUX:
                nxClientPath = (String)nxPaths.get("linux.local");
                versionArgs = new String [] {nxClientPath + File.separator + "bin" + File.separator + "nxclient", "--version"};
                pluginArgs = new String [] {nxClientPath + File.separator + "bin" + File.separator + "nxclient", "--plugin",
                nxPaths.get("session.temp") + File.separator + osNames.get("Session Name")};

                if(checkNXVersion()) {
                    debug ("checkNXVersion(): true", DEBUG);
                    isToUpdate = checkNXClient();
                }
                else {
                    debug ("checkNXVersion(): false", DEBUG);
                    isToDownloaded=true;
                }
            break;

            case OS_MACOSX:
                
                nxClientPath = (String)nxPaths.get("macos.local");
                versionArgs = new String [] {nxClientPath + File.separator + "bin" + File.separator +
                "nxclient.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator +
                "nxclient", "--version"};
                pluginArgs = new String [] {nxClientPath + File.separator + "bin" + File.separator +
                "nxclient.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator +
                "nxclient", "--plugin",
                nxPaths.get("session.temp") + File.separator + osNames.get("Session Name")};

                if(checkNXVersion()) {
                    debug ("checkNXVersion(): true", DEBUG);
                    isToUpdate = checkNXClient();
                }
                else {
                    debug ("checkNXVersion(): false", DEBUG);
                    isToDownloaded=true;
                }

            break;

            case OS_SOLARIS: {

                nxClientPath = (String)nxPaths.get("solaris.local");
				versionArgs = new String [] {nxClientPath +File.separator + "bin" + File.separator + "nxclient", "--version"};
                pluginArgs = new String [] {nxClientPath +File.separator + "bin" + File.separator + "nxclient", "--plugin",
                nxPaths.get("session.temp") + File.separator + osNames.get("Session Name")};
                debug ("Solaris Operating System", DEBUG);
                debug ("nxClientPath: " + nxClientPath, DEBUG);

                if(checkNXVersion()) {
                    debug ("checkNXVersion(): true", DEBUG);
                    isToUpdate = checkNXClient();
                }
                else {
                    debug ("checkNXVersion(): false", DEBUG);
                    isToDownloaded=true;
                }
            }
            break;

            default:
            break;
        }    
		// Variables debug to make some test.
        debug ("Nx Client path: " + nxClientPath, TEST);
        debug ("Is to update? " + isToUpdate, TEST);
        debug ("Is to download? " + isToDownloaded, TEST);
		
        return true;
    }

    public int getOperatingSystemType(String osname) {

        // Only the Linux test reads the argument; the others read this.osname, so callers pass
        // that field, as NXApplicationInit does.
        int operatingSystem = OS_UNKNOWN;

        if (osname.equals("Linux")) 
            operatingSystem = OS_LINUX;
        else if (this.osname.indexOf("Windows") != -1) 
            operatingSystem = OS_WIN32;
        else if (this.osname.equals("Mac OS X")) 
            operatingSystem = OS_MACOSX; 
        else if (this.osname.indexOf("Solaris")!= -1 ||this.osname.indexOf("SunOS")!= -1) 
            operatingSystem = OS_SOLARIS;
        else {
            operatingSystem = OS_UNKNOWN;  
            debug ("You are running '" + this.osname + "' that is not supported.", WARNING);
        }	
        return operatingSystem;
    }

    /**
    * Defining path where the plugin is to download 
    */
	
    public void setClientPath() {

        String osstring ="" ;
                    
        debug ("Setting the downloading directory...", DEBUG);       

        // osstring selects the nxPaths key prefix. On an OS matched by none, the keys start with
        // "." and the lookups give null.
        if (osname.equals("Linux"))
            osstring = "linux";
        else if ((this.osname.indexOf("Windows") != -1)) 
            osstring = "winnt";
        else if (this.osname.equals("Mac OS X"))
            osstring = "macos";
        else if((this.osname.indexOf("Solaris")!= -1 || this.osname.indexOf("SunOS")!= -1)) 
            osstring = "solaris";
        
        // An update downloads into a separate "-install" directory beside the installation, e.g.
        // ~/.nx/plugin/Linux-install next to ~/.nx/plugin/Linux, and keeps the old copy under
        // "-original". A fresh install downloads into the installation directory itself.
        if (isToUpdate) {

            if (this.osname.indexOf("Windows") != -1) {

                // Running client processes are stopped first so their files can be replaced. If
                // nxfind.exe cannot be run or the wait is interrupted, the nxsetup.exe command is
                // tried instead.
                nxsetupArgs = new String [] {nxClientPath + File.separator + "bin" + File.separator +"nxfind.exe" , "kill"};

                try{
					// Process put an instance of the nxfind command, waitFor listens if terminate
					Runtime.getRuntime().exec(nxsetupArgs).waitFor();
                  debug("VERSION > -83", DEBUG);
                }catch (IOException | InterruptedException ie){debug("Exception in nxfind " + ie, TEST);
                    // if the version of the plugin is prior to the -83 then use the previous command.
                    nxsetupArgs = new String [] {nxClientPath + File.separator + "bin" + File.separator +"nxsetup.exe" , "cygserver.exe", "kill"};
                    try{
                        Runtime.getRuntime().exec(nxsetupArgs).waitFor();
                        debug("VERSION < -83", DEBUG);
                    }catch (IOException io){ debug("IOException in nxsetup " + io, PANIC); }
                    catch (InterruptedException ie2){debug("Interrupted Exception in nxsetup " + ie2, PANIC); }
                }
            }
            nxDownloadClientPath = (String)nxPaths.get("download.temp"); //Default path for user
            nxClientPath = (String)nxPaths.get(osstring + ".local.temp");
            nxInstallationClientPath = (String)nxPaths.get(osstring + ".local");
            nxOriginalClientPath = (String)nxPaths.get(osstring + ".local.original"); //The place where we will save the old version of the plugin

			if(isVista()){
				//Set nxpath the directory in where we will install our nx plug-in
				nxDownloadClientPath = (String)nxPaths.get("download.vista.temp");
				nxClientPath = (String)nxPaths.get("vista.local.temp"); //The place where we will install the plug-in
				nxInstallationClientPath = (String)nxPaths.get("vista.local");
				nxOriginalClientPath = (String)nxPaths.get("vista.local.original");
			}
        } else {
            nxDownloadClientPath =(String)nxPaths.get(osstring + ".local");  

            if (isVista()) {

                nxDownloadClientPath = (String)nxPaths.get("vista.local");  

            }
        }
    }

    // Set the path directory for the client local filesystem 
    private void defineProperties(Hashtable osNames) {

        // homePath and pluginPath end with a separator, so names are appended directly. With
        // user.home /home/u, for example, "linux.local" is /home/u/.nx/plugin/Linux.
        String homePath = userhome + File.separator + ".nx" + File.separator;
        String pluginPath = homePath + "plugin" + File.separator;
        String vistaPath = userhome + File.separator + "appdata" + File.separator +
            "locallow" + File.separator + ".nx" + File.separator;
        String vistaPluginPath = vistaPath + "plugin" + File.separator;

        // Keep the configuration properties
        this.osNames = osNames;
        // New hashtable for the nx path as stored in the operating system 
        nxPaths = new Hashtable();
        nxPaths.put("nx.plugindir", pluginPath);
        nxPaths.put("session.temp", homePath + "temp");
        nxPaths.put("session.vista.temp", vistaPath + "temp");
        nxPaths.put("linux.local", pluginPath + "Linux");
        nxPaths.put("winnt.local", pluginPath + "Windows");
        nxPaths.put("vista.local", vistaPluginPath + "Windows");
        nxPaths.put("vista.basedir", vistaPath);
        nxPaths.put("macos.local", pluginPath + "MacOSX");
        nxPaths.put("solaris.local", pluginPath + "Solaris");
        nxPaths.put("linux.local.temp", pluginPath + "Linux-install");
        nxPaths.put("winnt.local.temp", pluginPath + "Windows-install");
        nxPaths.put("vista.local.temp", vistaPluginPath + "Windows-install");
        nxPaths.put("macos.local.temp", pluginPath + "MacOSX-install");
		nxPaths.put("solaris.local.temp", pluginPath + "Solaris-install");
        nxPaths.put("download.temp", homePath + "temp");
        nxPaths.put("download.vista.temp", vistaPath + "temp");
        nxPaths.put("linux.local.original", pluginPath + "Linux-original");
        nxPaths.put("winnt.local.original", pluginPath + "Windows-original");
        nxPaths.put("vista.local.original", vistaPluginPath + "Windows-original");
        nxPaths.put("macos.local.original", pluginPath + "MacOSX-original");
        nxPaths.put("solaris.local.original", pluginPath + "Solaris-original");
    }

	// Converts a version string (major.minor.patch-build) into a comparable number
    private long versionConverter(String version) {

        int i , j , k , l ;

        // Packs major.minor.patch-build into one number: major from bit 24, minor from bit 16,
        // patch from bit 8 and build in the low byte. For example "3.5.0-7" gives (3<<24) +
        // (5<<16) + (0<<8) + 7 = 50659335. Fields only compare correctly while minor, patch and
        // build stay below 256 and major below 128, since the sum is computed in int. The string
        // needs two dots followed by a dash, or substring or the Integer parse throws an unchecked
        // exception.
        i = 0 ;
        j = version.indexOf(".", i) + 1;
        j = (new Integer(version.substring(i , j -1))).intValue();
        j <<= 24;

        i = version.indexOf(".", i) + 1;
        k = version.indexOf(".", i) + 1;
        k = (new Integer(version.substring(i , k -1))).intValue();
        k <<= 16;

        i = version.indexOf(".", i) + 1;
        l = version.indexOf("-", i) + 1;
        l = (new Integer(version.substring(i , l -1))).intValue();
        l <<= 8;
        k += l;

        i = version.indexOf("-", i) + 1;
        l = version.length() + 1;
        l = (new Integer(version.substring(i , l -1))).intValue();
        l <<= 0;

        return j + k + l ;

    }
	
	// Control if the plugin to download is the default
    private boolean findDefaultClient(String url) {

        URL urls = null;
        findPlugin = false;
        pluginConnectionError = false;
        String urlPlugin = baseUrl + url;

        try {

            urls = new URL(urlPlugin);
            urls.openStream().close();
            findPlugin = true;

        } catch (MalformedURLException me) {

            debug("Wrong client package URL: " + urlPlugin, WARNING);
            findPlugin = false;

        } catch (IOException ie) {

            debug("Cannot download client package from '" + urlPlugin, WARNING);
            findPlugin = false;

        }

        return findPlugin;

    }

    // It returns a boolean if the client version is updated with the server
    private boolean checkNXClient() {

        // If true the plugin must be updated
        if (newNXClient.length() != 0 ) {
            // True only when the installed version read from VERSION is lower than the server's.
            // An empty server version means no update. newNXClient must not be null, and both
            // strings must follow the versionConverter format.
            if (versionConverter(version) < versionConverter(newNXClient)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    // Resolve an archive entry name to a file inside the destination directory
    private File entryTarget(String destDir, String name) throws IOException {

        // Maps an archive entry name to a file under destDir. Both paths are resolved canonically,
        // so ".." segments and symbolic links are followed before the check. An entry that
        // resolves outside destDir makes this throw IOException, which the extraction loops turn
        // into errorCode 0.
        File base = new File(destDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String basePath = base.getPath();
        // The separator is appended so that a sibling such as "/x/plugin2" does not pass the
        // prefix test as lying under "/x/plugin".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // The destination directory itself is accepted, e.g. for an entry named "./".
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Entry outside of " + destDir + ": " + name);
        }
        return target;
    }

    // Remove the folder if exists using a recursive method.
    private boolean removeDir(File dir) {

        // Deletes the tree depth first. Failures on single files are only logged. The result is
        // that of deleting dir itself, which is false if anything is left inside or dir did not
        // exist.
        debug("Deleting directory: " + dir, DEBUG);

        if(dir.exists()) {

            File[] files = dir.listFiles();

            for(int i = 0; i < files.length; i++) {
                if(files[i].isDirectory()) {
                        removeDir(files[i]);
                } else {
                        debug("File [" + files[i] + "] deleted..." + files[i].delete(), DEBUG);
                }
            }
        }

        return(dir.delete());

    }

	//This function is used for creating the directory under the users Nx default directory (Ex. Linux: /home/user/.nx/<filename>)
    private boolean createDir(String dirname){
		
        // True if dirname is already a directory or mkdirs creates it. Exceptions are logged and
        // give false.
        boolean isCreated=false;

        try{
                File f= new File (dirname);
                if ((f.isDirectory()) && (f.exists())){
                    debug("Directory [" + dirname + "] already exists",WARNING);
                    isCreated =true;
                }
                else{
                    isCreated=(new File(dirname)).mkdirs();
                    debug("Directory [" + dirname + "] created '" + isCreated + "'", TEST);
                }

        }catch (SecurityException s){ debug("SecurityException error: " + s.getMessage(),  PANIC);}
        catch  (Exception e){debug("Generic error" + e.getMessage(),  PANIC); }

        return isCreated;
    }

	// Creating the version file
    public void createNxVersion() {

        // Writes the server's client version to VERSION in nxClientPath, where checkNXVersion
        // reads it on the next start. With no server version nothing is written and versionError
        // is set.
        String ver = "";
        versionError = false;
        String versionPath = nxClientPath + File.separator + "VERSION";
        debug("Version file path: " + versionPath, TEST);

        try {

            ver = newNXClient;
            if ((ver==null) || ver.equals("")){
                    versionError=true;
                    debug("Unable to read the client version", PANIC);
            }
            else {

                FileWriter fw = new FileWriter(new File(versionPath));
                // checkNXVersion trims each line, so the CRLF ending never reaches version.
                fw.write(ver + "\r\n");
                debug("Client VERSION: " + ver, DEBUG);
                fw.close();
            }

        } catch (NullPointerException ne){

            versionError=true;
            debug("NullPointerException in createNXVersion()", PANIC);

        } catch (IOException e){

            versionError=true;
            debug("Can't create the file version", PANIC);

        }

    }

    // Making the necessary permission under Linux, MacOSX and Solaris operating system
	// ( command: chmod -R +x <nxclientpath>
    private void setPermission() {
        // These are exact os.name matches, unlike the substring tests elsewhere. Every file under
        // nxClientPath gets execute permission so the client binaries can be launched after
        // extraction.
        if ( osname.equals("Linux") || osname.equals("Mac OS X") || osname.equals("Solaris") || osname.equals("SunOS")) {
            // Using the Chmod command
            String[] chmod_command = new String[4];
            chmod_command[0] = "chmod";
            chmod_command[1] = "-R";
            chmod_command[2] = "+x";
            chmod_command[3] = nxClientPath;
            debug("Setting permission... " + chmod_command, DEBUG);
            try {
                Runtime.getRuntime().exec(chmod_command).waitFor();
            } catch (IOException io){ debug("IOException in setPermission " + io, PANIC); }
            catch (InterruptedException ie){debug("Interrupted Exception in setPermission " + ie, PANIC); }
        }
    }

    // Quering the client and return the current version
    private String readClientVersion(String[] nxClient) {

        setPermission();

        String version = "";

        try {

            Process process = Runtime.getRuntime().exec(nxClient);
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            //  Parse the  version
            if (( version = br.readLine()) != null ) {
                version = version.substring(version.indexOf("Version") + 8 , version.length());
            }

            process.waitFor();
            int exitValue = process.exitValue();
            debug("exitValue= " + String.valueOf(exitValue), DEBUG);

        } catch (IOException io){

            debug("IOException in readClientVersion... " + io , PANIC);
            versionError = true;
        } catch (InterruptedException ie) {

            debug("Interrupted Exception in readClientVersion... " + ie , PANIC);

        }

        return version;

    }

    // Here is read the session from the NX server and in second is posted to the
    // applet to start the NXClient
    public boolean readNXSSession(String session) {

        URL urls = null;
        OutputStream fos;
        // Fetches baseUrl + session and saves it in "session.temp", named by the part of "Session
        // Name" after the last slash; the directory is created first. Returns false on any URL or
        // I/O failure.
        String urlSession = baseUrl + session;
        try{

            //opens the sessions url
            urls = new URL(urlSession);
            InputStream in_stream = urls.openStream();

            // Get the file name
            String fileName =(String)osNames.get("Session Name");
            fileName=fileName.substring(fileName.lastIndexOf("/") + 1);
            debug("Local file location: " + nxPaths.get("session.temp") + File.separator + fileName, TEST);

            //Make directory if the directory isn't exists
            createDir((String)nxPaths.get("session.temp"));
            //Write the session into the local session directory
            fos = new FileOutputStream(new File(nxPaths.get("session.temp") + File.separator + fileName));
            int i;
            while ((i = in_stream.read()) != -1)
                fos.write(i);
            //closes files and streams
            in_stream.close();
            fos.close();
            return true;

        } catch ( MalformedURLException me ) {

            debug("NXApplication::readNXSession MalformedURLException for '" + urlSession + "'." , PANIC);
            return false;

        } catch (IOException ie) {

            debug ("Session file cannot be found on the server '" + urlSession + "'.", PANIC);
            return false;

        }

    }

    // Removing the session file from the local filesystem
    public void removeNXSSession() {

        String sessionfile = "";
        // The full "Session Name" is used here, as in pluginArgs.
        sessionfile = nxPaths.get("session.temp") + File.separator + osNames.get("Session Name");
        File f = new File(sessionfile);

        if (f.exists()) {
            debug("Deleting session local file... " + sessionfile, TEST);
            f.delete();
        }
    }

    // Removing the original temporary directory
    public void removeOriginalDir() {

        // Only an update creates the "-original" copy.
        if (isToUpdate) {
            removeDir(new File(nxOriginalClientPath));
        }
    }

    // Removing the temporary directory
    public void removeTemporaryDir() {
            // Remove the the temporary directory
            removeDir(new File(nxClientPath));
    }

    // Renaming the original directory
    public boolean renameOriginalDir(){
	
	 if(isToUpdate){
	 
	   // Moves the installation to the "-original" path so the extracted directory can take its
	   // place; restoreOriginalDir moves it back. Both do nothing and return true when no update
	   // is pending.
	   File oldPath = new File (nxInstallationClientPath);
	   File nxOPath = new File (nxOriginalClientPath);
	   
	   if (oldPath.renameTo(nxOPath) == true ){
	    debug("Directory [" + nxInstallationClientPath + "] is renamed in [" + nxOriginalClientPath + "]", DEBUG);
	    return true;
	   }
	  else {
	   
	    debug("Error directory [" + nxInstallationClientPath + "] is not renamed in [" + nxOriginalClientPath + "]", DEBUG);
	    return false;
	  }
    
	 }
	return true;
   }

	// Restoring teh original directory in case of errors
    public boolean restoreOriginalDir(){

    if(isToUpdate){

       File nxOPath = new File (nxInstallationClientPath);
       File oldPath = new File (nxOriginalClientPath);

       if (oldPath.renameTo(nxOPath) == true ) {
          debug("Directory [" + nxOriginalClientPath + "] is renamed in [" + nxInstallationClientPath  + "]", DEBUG);
          return true;
          } else {
             debug("Error directory [" + nxOriginalClientPath + "] is not renamed in [" + nxInstallationClientPath  + "]", DEBUG);
             return false;
          }

    }
    return true;

   }

	// Renaming the downloading directory with the local path
	public boolean renameDownloadDir(){
	
	 if(isToUpdate){
	 
	   // After the move nxClientPath points at the installation, so later steps such as
	   // createNxVersion write there.
	   File up      = new File (nxClientPath);
	   File target  = new File (nxInstallationClientPath);
   
	   if (up.renameTo(target) == true ) {
	    debug("Directory ["+nxClientPath+"] is renamed in [" + nxInstallationClientPath + "]", DEBUG);
	    nxClientPath=nxInstallationClientPath;
	    return true;
	   }
	   else {
	   
	    debug("Error directory ["+nxClientPath+"] is not renamed in [" + nxInstallationClientPath + "]", DEBUG);
	    return false;
	   }
 
	 }
	return true;
	}

    // Removing the installing directory
    public void removeInstallDirectory() {

        debug("Directory is removed..." + removeDir(new File (nxClientPath)), DEBUG);
        debug("nxClientPath: " + nxClientPath, DEBUG);

    }

    // Decompress the downloaded LZMA archive into a jar file
    public int extractingLzmaFile(NXApplet applet, trafficlights lights) {

        // Decompresses fileNameJar to a ".jar" beside it, deletes the compressed file and points
        // fileNameJar at the result. Returns -1 on success, 2 when interrupted and 0 on any
        // exception.
        errorCode=-1;
        try{

            File f= new File (fileNameJar);
            String t = fileNameJar;

            FileInputStream in = new FileInputStream(f);
            LzmaInputStream lzmaInputStream= new LzmaInputStream(in);

            // Remove the .zip extension if exists
            int cutZip = t.indexOf(".zip");
            if ( cutZip != -1) {
                t = t.substring(0,cutZip);
            } // Set new filename
            String newFileName = t + ".jar";

            debug("file output... " + newFileName,DEBUG);
            OutputStream outputJar = new FileOutputStream(newFileName);

            int read = 0;
            // 2 << 13 is 16384 bytes.
            byte outputByte[]=new byte[2 << 13];
            read=lzmaInputStream.read(outputByte);

            while ((read >= 1) && (!applet.isInterrupted)){				
                if (applet.isAttended)
                    lights.attend();

                outputJar.write(outputByte, 0, read);
                read=lzmaInputStream.read(outputByte);
            }

            // On interruption the partial output is deleted, though fileNameJar is still switched
            // to its name below.
            if(applet.isInterrupted  == true){ // Verify the expression
                errorCode = 2;
                lzmaInputStream.close();
                outputJar.close();
                File tempoFileName = new File (newFileName);
                tempoFileName.delete();
            }

            lzmaInputStream.close();
            outputJar.close();

            lzmaInputStream  = null;
            outputJar        = null;

            f.delete();

            // Set the new ZIP name to the fileNameJar Path
            fileNameJar=newFileName;
            debug("file name jar"+fileNameJar,DEBUG);
            // The Vista plugin uses a config file to place its data
            if (isVista()) {
                createConfigFile();
            }

        } catch(FileNotFoundException fe){ debug(fe.getMessage(), PANIC); errorCode = 0; }
        catch (IOException io) {debug(io.getMessage(), PANIC); errorCode = 0; }
        catch (Exception e) {debug(e.getMessage(),  PANIC); errorCode = 0; }

        return errorCode;

    }

	// Extract the downloaded file and verify its signature
    public int verifyJarSignature(NXApplet applet, trafficlights lights) {

        // Extracts every entry into nxClientPath and deletes the jar. It then checks the file
        // named after the jar without ".jar" against the same name plus ".sig". Returns -1 when
        // the signature verifies, 4 when it does not and 0 on I/O errors, including entries
        // resolving outside nxClientPath. The signature result overwrites the 2 set on
        // interruption.
        String destDir = nxClientPath;
        int       i=0 ;
        int       j=0 ;
        BufferedOutputStream dest=null;

        try{
            URL url=new URL("file:///"+fileNameJar);

            JarInputStream jis = new JarInputStream(url.openStream());
            debug("File: "+url, DEBUG);
            ZipEntry entry;

            // Count the entries for the progress bar
            JarFile jarFile=new JarFile(fileNameJar);
            for (Enumeration e= jarFile.entries(); e.hasMoreElements(); e.nextElement(), i++) {          
            }
            jarFile.close();
            debug("Enumeration file JAR "+i+" Download: "+download+"%",DEBUG);

            //If we turn I/O ---> buffer we interruption with one click.
            while((entry = jis.getNextJarEntry()) != null && !applet.isInterrupted){

                if (applet.isAttended)
                    lights.attend();

                debug("Extracting: " + entry + " in " + destDir + " at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), DEBUG);
                int count;
                byte data[] = new byte[2048];

								if(entry.isDirectory()) {
										String dirtocreate = entry.getName();
										debug("Creating directory: " + dirtocreate + " at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), TEST);
										entryTarget(destDir, dirtocreate).mkdirs();
								} else {
                    String filetocreate = entry.getName();
                    debug("Creating file: " + filetocreate + " at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), DEBUG);
										FileOutputStream fos = new FileOutputStream(entryTarget(destDir, filetocreate));
										dest = new BufferedOutputStream(fos, 2048);
										while ((count = jis.read(data, 0, 2048)) != -1) {
												dest.write(data, 0, count);
										}
										dest.flush();
										dest.close();
                }

                if (j != i) {
                    // Extraction fills the second half of the bar: the share of entries done,
                    // scaled to 50, is added to the download percentage. For example 100 of 200
                    // entries after a download that ended at 49 gives 25 + 49 = 74. The j != i
                    // test also keeps i from being 0 in the division.
                    extracted = j * 50 / i;
                    extracted = extracted + download;
                    debug("Offset : " + extracted+" % i: "+i+" j: "+j, DEBUG);
                    applet.offset = extracted;         //in this case the bar grows only to 50
                    applet.repaint();
                    j++;
                } else {
                    jis.close();
                    debug("CLOSE IN ELSE" ,DEBUG);
                }

                if(applet.isInterrupted == true){
                    errorCode=2;
                }

            }

            //Delete the downloaded jar.
            jis.close();
            File fileJar = new File(fileNameJar);

            if(fileJar.delete()) {
                debug("Detect: here .FileNameJar: "+fileNameJar, DEBUG);
            }
            else{
                debug("Detect: Delete failed .FileNameJar: "+fileNameJar, DEBUG);
            }

            String strfilebase="";
            int nxindex = fileNameJar.indexOf(".jar");

            //Extract the correct name for signature files
            if(nxindex != -1){
                strfilebase = fileNameJar.substring(0,nxindex);
            }

            CVerifySignature myCVerifySignature;

            //Veirfy of signature with myCVerifySignature Object
            myCVerifySignature = new CVerifySignature(strfilebase, strfilebase+".sig");

            if(!myCVerifySignature.verifySignature()){
                //error
                debug("Signature verifying: " + myCVerifySignature.getLastError(), DEBUG);
                errorCode=4;
            }
            else{
                //no error
                debug("Signature verifying: signature is ok!", DEBUG);
                
                //Modify the Download FileJar name in origin.
                File rfn = new File(strfilebase);

                // The jar was deleted above, so the verified file can take its name.
                if(rfn.exists()){
                    File target  = new File (strfilebase+".jar");
                    if (rfn.renameTo(target)==true){
                        debug("Rename file: "+strfilebase+" renamed in "+target, DEBUG);
                    }
                    else{
                        debug("Can't rename file: "+strfilebase+" in "+target, DEBUG);
                    }
                }

                //set to normal behaviour.
                errorCode=-1;
            }

            //delete the signature file among known extention.
            File fileSignature = new File(strfilebase+".sig");
            if(fileSignature.exists()){

                if(fileSignature.delete()) {
                    debug("Delete File: client.sig",DEBUG);
                }else{
                    debug("Can't delete File: client.zip",DEBUG);
                }
            }

        }catch(IOException io) {
                  debug ("IOException: " + io.getMessage(), DEBUG);
                  errorCode = 0;
        }

        return errorCode;
    }
	
	// Extract the file from the downloaded JAR and put in the downloading directory
    public int extractingFile(NXApplet applet, trafficlights lights) {
	
		// Same extraction as verifyJarSignature, without the signature check. errorCode is not
		// reset, so this returns the earlier value unless an I/O error sets 0 or an interruption
		// sets 2.
		String destDir = nxClientPath;
        int       i=0 ;
        int       j=0 ;
        BufferedOutputStream dest=null;

        try{

            URL url=new URL("file:///"+fileNameJar);
            JarInputStream jis = new JarInputStream(url.openStream());
            debug("File: "+url, DEBUG);
			ZipEntry entry;
           
            // Count the entries for the progress bar
            JarFile jarFile=new JarFile(fileNameJar);
            for (Enumeration e= jarFile.entries(); e.hasMoreElements(); e.nextElement(), i++); 
            jarFile.close();
            debug("Enumeration file JAR "+i+" Download: "+download+"%",DEBUG);

            while((entry = jis.getNextJarEntry()) != null && !applet.isInterrupted){
				
                if (applet.isAttended)
                    lights.attend();

                debug("Extracting: " + entry + " in " + destDir + " at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), DEBUG);
                int count;
                byte data[] = new byte[2048];

                if(entry.isDirectory()) {
                    String dirtocreate = entry.getName();
                    debug("Creating directory: " + dirtocreate + " at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), TEST);
                                        entryTarget(destDir, dirtocreate).mkdirs();
                                    } else {
                    String filetocreate = entry.getName();
                    debug("Creating file: " + filetocreate + " at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), DEBUG);
                                        FileOutputStream fos = new FileOutputStream(entryTarget(destDir, filetocreate));
                    dest = new BufferedOutputStream(fos, 2048);
                    while ((count = jis.read(data, 0, 2048)) != -1) {
                        dest.write(data, 0, count);
                                            }
                    dest.flush();
                    dest.close();
                }
				
                if (j != i) {
                    extracted = j * 50 / i;
                    extracted = extracted + download;
                    debug("Offset : " + extracted+" % i: "+i+" j: "+j, DEBUG);
                    applet.offset = extracted;         
                    applet.repaint();
                    j++;
                } else {
                    jis.close();
                    debug("CLOSE IN ELSE" ,DEBUG);
                }

                if(applet.isInterrupted  == true) errorCode=2;
                            }
            //Delete the downloaded jar.
            jis.close();
            File fileJar = new File(fileNameJar);
            
			if(fileJar.delete()) {
                debug("Detect: here .FileNameJar: "+fileNameJar, DEBUG);
            }else{
                debug("Detect: Delete failed .FileNameJar: "+fileNameJar, DEBUG);
            }
        }catch(IOException io) {errorCode = 0; }
        
		return errorCode;
    }
	
	// Download the NX plugin from the Server
    public int readWebJar(NXApplet applet, trafficlights lights) {

        // errorCode is not reset here, so it keeps its earlier value unless a failure sets 1 or an
        // interruption sets 2.
        String urlclient = "";
        int countRead = 0;
		String destDir = nxDownloadClientPath;
		
        debug("Downloading directory... " + destDir,DEBUG);

        // Create a new client directory for the system if it not exist. i.e.
        // <Userhome>/.nx/Plugin/Windows
        createDir(destDir);

		try {
            // Controlling the plugin to download
			if ((isToDownloaded) && (defaultClient)) {
				urlclient = baseUrl + defaultPluginUrl;
            } else if ((isToUpdate) && (defaultClient)) {
                urlclient = baseUrl + defaultPluginUrl;
            } else {
                // Without a reachable default client, the URL is the property keyed by the exact
                // os.name value, followed by the server's client version string.
                urlclient = osNames.get(osname) + newNXClient;
            }
                        
            //Construction of the url to donwload the client
            URL url = new URL(urlclient);

            // ...and name...
            fileNameJar = url.toString();
            fileNameJar = fileNameJar.substring(fileNameJar.lastIndexOf("/")+1);
            // For ".../client.zip" the part name is "client.part". The last URL segment must
            // contain a dot, or substring throws an unchecked exception that is not caught here.
            fileNamePart = fileNameJar.substring(0, fileNameJar.lastIndexOf("."));
            fileNamePart += ".part";

            // ... is used to create a new OutputStream
            fileNameJar = destDir + File.separator + fileNameJar;
            fileNamePart = destDir + File.separator + fileNamePart;

            debug ("URL Client: " + urlclient, DEBUG);

            // The FileOutputStream is used for storing the client
            FileOutputStream fileOutput = new FileOutputStream(fileNamePart);
            debug("Downloading filename jar: " + fileNameJar + "...", TEST);

			// Having dimension -1 on the error, an inputstream and a putputstream is opened
			// The download is cycle until getContentLength is reached. The inputStream is writed in the same outputstream assigned
			int dim = -1;

			URLConnection uc = url.openConnection();
            uc.connect();
			int contentLenght = uc.getContentLength();
            debug("File Length: " + contentLenght + " B", DEBUG);
			InputStream inputStream = uc.getInputStream();
            debug("Open Input Stream",DEBUG);
			
			// Putting the size of the buffer
			byte[] buffer = new byte[2 << 13];
			debug ("Buffer dimension..." + buffer.length + " Byte", DEBUG);

            BufferedOutputStream bufferedOutputStream= new BufferedOutputStream(fileOutput);

			debug("Download started...",DEBUG);
			
			//If we turn I/O ---> buffer we interruption with one click.
			while( (!applet.isInterrupted) && ((dim = inputStream.read(buffer)) != -1)) {

                 countRead += dim;
                 debug("Progress read bytes : " + countRead + " at time: " + NXApplet.TimeNow("H:mm:ss:SSS"), DEBUG);
                 bufferedOutputStream.write(buffer, 0, dim);
				 bufferedOutputStream.flush(); //with update to primitive
				
                if (countRead != contentLenght) {
                    // The download fills only the first half of the progress bar. The
                    // multiplication is done in long so that large files do not overflow int. For
                    // example 300000 of 1000000 bytes gives 30000000 / 1000000 / 2 = 15. A content
                    // length of 0 throws the ArithmeticException caught below.
                    download = (int)((countRead * 100L) / contentLenght / 2);
					debug("Offset : " + download+" %", DEBUG);
                    applet.offset = download;         //in this case the bar grows only to 50
                  
					applet.repaint();                 //for each cicle of download repaint of the applet
                }
				//If the pause button is pressed
                if (applet.isAttended) {

						// Pausing drops the connection. After lights.attend() returns, a new
						// request asks for the bytes from countRead onward with an HTTP Range
						// header, so the data keeps appending to the .part file.
						inputStream.close();
                        debug("Download suspended...",DEBUG);
                        lights.attend();              //wait 
						URLConnection ucResume = url.openConnection();
                        ucResume.setRequestProperty("Range", "bytes=" + countRead + "-" + contentLenght);
                        ucResume.connect();
						inputStream = ucResume.getInputStream();
                }
            }//While End
            debug("Download terminated...",DEBUG);

            fileOutput.close();
            fileOutput   = null;
            inputStream.close();
            bufferedOutputStream.close();
			
            inputStream  = null;
			url=null;
            debug("Close Input Stream",DEBUG);
			
        } catch(ArithmeticException ae) {  //Arithmetic Exception if the number denominator is zero
			debug ("ArithmeticException ..." + ae, PANIC);
        } catch(MalformedURLException me) {
                debug("Cannot download file from '" + urlclient + "'", PANIC);
                errorCode = 1;
        } catch(IOException ioe) {
                debug("IOException .... " + ioe, PANIC);
                errorCode = 1;
        }

			  // Interruption of the the downloading process
			  if(applet.isInterrupted){
					debug("............Interruption.........",WARNING);
					errorCode = 2;
					File fileTotal = new File(fileNamePart);
					fileTotal.delete();

             } else {
								try{
									debug("Rename File..."+fileNamePart,DEBUG);
									debug("in..."+fileNameJar,DEBUG);

									File up = new File(fileNamePart);

									File target = new File(fileNameJar);
									boolean writem = up.canWrite();

									debug("OK Write ... "+writem,DEBUG);

									if (up.renameTo(target)==true){
										debug("Rename file ok ... ",DEBUG);
									}
									else{
										debug("Rename file not ok ... ",PANIC);
										errorCode=1;
										//In no-case the download file may not be there
										boolean cancel = up.delete();
										debug("Cancel file.Part ... "+cancel,PANIC);
									}

								}catch(NullPointerException ne) {
									debug("NullPointerException... "+ne.getMessage(),PANIC);
                    errorCode=1;
								}catch(SecurityException se) {
									debug("SecurityException... "+se.getMessage(),PANIC);
                    errorCode=1;
								}
             }
		   return errorCode;
	}

    //Check if exist the version file in the user home else if any problem retourn false
    private boolean checkNXVersion() {

       // Returns true and sets version only when VERSION exists and can be read. Lines are joined
       // with "\n" and trimmed, so "3.5.0-7\r\n" gives "3.5.0-7".
       String fileNameVersion="";
       String newLine = "";
       String textFile="";
       BufferedReader br ;
       boolean exists  = false;
	   
       File f = new File(nxClientPath + File.separator + "VERSION");

       if(f.exists()){
            debug("File [" + nxClientPath + File.separator + "VERSION] exists", DEBUG);
            fileNameVersion= nxClientPath + File.separator + "VERSION";

            debug("fileNameVersion : " +f.getName(),DEBUG);
            exists = true;
        }
        else{ // or File doesn't exit
            debug("File [" + nxClientPath + File.separator + "VERSION] doesn't exist", WARNING);
        }

        if(exists){

            try{
                //Reading file initial configuration
                br= new BufferedReader(new FileReader(fileNameVersion));
                while ((newLine = br.readLine()) != null) {
                    textFile = textFile + newLine + "\n";
                    textFile = textFile.trim();
                }
                br.close();
				version=textFile.substring(0);
                debug("Version of the installed plugin: " + version, TEST);
                return true;
            } 
			catch (IOException io) {	
                debug ("IOException in checkNXVersion", PANIC);
                return false;
            }
            catch (NullPointerException ne) {
            	debug("NullPointerException in checkNXVersion", PANIC);
                return false;
            }
        }
        return false;

    }

	// Debugger
    public static void debug (String logString, int  logLevel) {

        // Lower levels are more severe, and a message is printed when its level is at or below
        // LOGLEVEL. The level must be 0 to 3 to index LOGNAME.
        if (logLevel <= LOGLEVEL) {

            String debugString = LOGNAME[logLevel] + ": " + logString;
            System.out.println(debugString);
        }
    }

    public int runNxClient(NXApplet applet) {

        // Returns -1 when the client was started and 3 when the session file could not be fetched.
        // It returns 4 when launching failed, in which case the local session file is removed.
        // Execute permission is set again before launching.
        int errorCode = -1;
        setPermission();

        // Laucnh the Nx client
        if (readNXSSession((String)osNames.get("session")) == true ) {

            try {

                Process p = null; 
				debug ("runNxClient()::pluginArgs: " + pluginArgs, DEBUG);
                if (isVista()) {
                    // On Vista the client runs from appdata\locallow, the directory written as
                    // both NX dirs in nxclient.cfg.
                    p = Runtime.getRuntime().exec(pluginArgs,null, new File(userhome + "\\appdata\\locallow"));
                } else {
					p = Runtime.getRuntime().exec(pluginArgs);
				}
				// The process output is handed to a ProcessStreamReader thread, so this method
				// returns without waiting for the client.
				new ProcessStreamReader("STDIN", p.getInputStream(), p, applet, this).start();              
				

            } catch (Exception e) {

                debug("Exception in runNxClient ..." + e, PANIC);                
                // Remove the session
				removeNXSSession();
                errorCode = 4;

            }
        } else {
            errorCode = 3;
        }

        return errorCode;

    }

    // Make a simple test executing the version command
    public boolean versionTest() {
		
        // Only on Windows is the client run. The result is false only when the command cannot be
        // run or the wait is interrupted; the exit value is not checked. Other systems always get
        // true.
        if ((this.osname.indexOf("Windows") != -1)) {

            debug ("Exec " + nxClientPath + File.separator + "nxclient.exe " + "--version", DEBUG);
            versionArgs = new String [] {nxClientPath + File.separator + "nxclient.exe", "--version"};
            try {

                Runtime.getRuntime().exec(versionArgs).waitFor();

            }catch (IOException io){

                debug("IOException in versionTest " + io, PANIC);
                return false;

            }catch (InterruptedException ie){

                debug("Interrupted Exception in versionTest " + ie, PANIC);
                return false;

            }catch (Exception ie){
				
                debug("Exception in versionTest " + ie, PANIC);
                return false;

            }
        } 
        return true;
    }

    private void createConfigFile() throws IOException {

        // An existing nxclient.cfg is left untouched. The NX dirs use backslashes because this
        // file is only written for Vista.
        String configPath = nxPaths.get("vista.basedir") + File.separator + "config";
        File configFile = new File(configPath + File.separator + "nxclient.cfg");
        if (configFile.exists()) {
            debug("Config file [" + configPath + File.separator + "nxclient.cfg" + "] " 
                + "already exists.", WARNING);
            return;
        }

        new File(configPath).mkdirs();
        debug("Config file [" + configPath + File.separator + "nxclient.cfg" + "] "
            + "created.", DEBUG);
        PrintWriter pw = new PrintWriter(new BufferedWriter(
            new FileWriter(configPath + File.separator + "nxclient.cfg")));
        pw.write("<!DOCTYPE NXClientSettings>\n");
        pw.write("<NXClientSettings application=\"nxclient\" version=\"1.3\" >\n");
        pw.write("<group name=\"General\">");
        pw.write("<option key=\"Personal NX dir\" value=\"" + userhome + "\\appdata\\locallow" + "\" />\n");
        pw.write("<option key=\"System NX dir\" value=\"" + userhome + "\\appdata\\locallow" + "\" />\n");
        pw.write("</group>\n");
        pw.write("</NXClientSettings>\n");
        pw.close();
    }

	// This method returns if the current system is using Vista and the current plug-in is not the NX Plug-in 2
	private boolean isVista() {
	
		debug("isPlugin2: " +  isPlugin2, WARNING);
		// True only on Windows with "Vista" in os.name and isPlugin2 exactly "false". The && order
		// means isPlugin2 is read only on Vista, where it must not be null.
		if((operatingSystem == OS_WIN32) && (osname.indexOf("Vista") != -1) && (isPlugin2.equals("false")))
			return true;
		else 
			return false;
	}
}
