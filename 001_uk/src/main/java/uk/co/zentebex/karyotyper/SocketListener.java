/*
 * Runs a line-based command server that lets another process drive the SmartType application over
 * TCP, one command per connection. The constructor reads the status and port settings, registers
 * one anonymous Command per command name in the shared commands map, and then starts a thread that
 * runs the accept loop. Each accepted client sends one line, which is parsed into a
 * ParsedCommandLine. The command named by the first argument is looked up and run, and its reply
 * is written back before the socket is closed. Every reply starts with "ok: " or "error: ". The
 * port command can replace the server socket that the loop accepts on.
 */
package uk.co.zentebex.karyotyper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import uk.co.zentebex.karyotyper.newui.CaseFolder;
import uk.co.zentebex.karyotyper.newui.CaseView;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.util.ParsedCommandLine;
import uk.co.zentebex.util.PrivateProperties;

/**
 * This class allows SmartType and SmartCapture to be remotely controlled using
 * a simple API interface on a server socket served by its own thread.
 * Each command is handled by a Command subclass registered in the commands map.
 */
public class SocketListener implements Runnable
{

    private final static String CLASSNAME = SocketListener.class.getName();
    private final static Logger logger = Logger.getLogger(CLASSNAME);
    
    
    /**
     * Application the commands act on. It is null when started from main, and each Command keeps
     * its own copy of this reference.
     */
    SmartTypeApplication karyotyper;
    /**
     * Default port, kept when the socket.port property is missing or cannot be parsed.
     */
    int port = 51773;
    /**
     * Controls listening: "off" starts no thread, "remote" also serves non-loopback clients, and
     * any other value serves loopback clients only.
     */
    String socketStatus = "local";

    
    private final static String OK = "ok: ";
    private final static String ERROR = "error: ";
    private final static String ERROR_NO_CASE_OPEN = "error: No case open";
    private final static String ERROR_NO_KARYOTYPE = "error: No karyotype specified";
    
    /**
     * Set by run once it binds, and replaced by the port command. The accept loop reads this field
     * again on each pass, so a replacement takes effect from the next connection.
     */
    ServerSocket serverSocket = null;
    
    /**
     * Construct a Socket Listener for a karyotyper (SmartType or SmartCapture)
     * A sepearte thread is set up to process socket requests.
     * @param karyotyper 
     */
    public SocketListener(SmartTypeApplication karyotyper)
    {
        this.karyotyper = karyotyper;
        
        // Get the socket status, determines if the process should listen
        // for sockets. 
        
        try {
            // If this call throws, the catch below leaves socketStatus at its initialiser value
            // "local".
            socketStatus = PrivateProperties.getProperty("socket.status");
            if (socketStatus == null) {
                socketStatus = "local";
            }
            String portStr = PrivateProperties.getProperty("socket.port");
            if (portStr == null) {
                portStr = "51773";
            }
            // A non-numeric value throws NumberFormatException. The catch keeps the default 51773
            // because port is only assigned when parsing succeeds.
            port = Integer.parseInt(portStr);
        }
        catch(Throwable t) {
            logger.info("SocketListener: failed to load socket port number. Using default "+port);
        }
        

        
        
        // Build the set of command handlers: 
        //      each command appears in the commands map [ Command<commandName> ]
        //      commands inherit from the Command abstract class
        
        new Command("help",karyotyper) {
            // With a command name, this returns that command's extended help. Otherwise it
            // concatenates the one-line help of every registered command in HashMap order, which
            // is unspecified.
            String execute(ParsedCommandLine pcl) {
                boolean verbose = pcl.options.containsKey("verbose");
                String commandName = null;
                if (pcl.arguments.size() > 1) {
                    commandName = pcl.arguments.get(1);
                    Command command = commands.get(commandName);
                    if (command == null) {
                        return ERROR + "No command: "+commandName;
                    }
                    // This changes the caller's parsed line so that the target command's help()
                    // sees the verbose option and returns its extended form.
                    pcl.options.put("verbose",""); // turn on verbose output
                    return OK + command.help(pcl);
                }
                
                // get help for each command in the commands map
                
                StringBuilder sb = new StringBuilder("SmartCapture Sockets API\n");
                for (Map.Entry<String, Command> entry : commands.entrySet()) {
                    // Each help text already ends in a newline, so verbose mode adds a blank line
                    // between commands.
                    sb.append(entry.getKey() + " - "+ entry.getValue().help(pcl));
                    if (verbose) {
                        sb.append("\n");
                    }
                }
                return OK + sb.toString();
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Get help text. Use help <command> to get extended help for specific command\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\thelp # Get help for all commands\n";
                    reply += "\thelp -verbose # Get extended help for all commands\n";
                    reply += "\thelp <command> # Get extended help for named command\n";
                    reply += "\t# Note many commands can take the -verbose option to get extended information\n";
                }
                return reply;
            }
        };

        
        new Command("version", karyotyper) {
            String execute(ParsedCommandLine pcl) {
                // This reads the version from the application singleton, not from the karyotyper
                // this Command holds.
                return OK+"SmartType "+ SmartTypeApplication.getInstance().version.toString();
            }
            String help(ParsedCommandLine pcl) {
                return "Get current version information\n";
            }
        };
        
        
        new Command("quit", karyotyper) {
            String execute(ParsedCommandLine pcl) {
                // Runs on the listener thread. The "ok: " reply is only written if handleQuit
                // returns.
                this.karyotyper.handleQuit();
                return OK;
            }
            String help(ParsedCommandLine pcl) {
                return "Quit SmartType\n";
            }
        };
        
        
        new Command("port", karyotyper) {
            String execute(ParsedCommandLine pcl) {
                // With no argument, this reports the current port without binding anything.
                if (pcl.arguments.size() == 1) {
                    return OK+port;
                }
                
                String s = "";
                try {
                    s = pcl.arguments.get(1);
                    // The parser gives a number as "%g" text, e.g. "51774.0".
                    int newPort = (int) Double.parseDouble(s);
                    // The new socket is bound before anything is changed. If binding fails, for
                    // example because the port is in use, the catch returns an error and the old
                    // port and socket stay as they were.
                    ServerSocket newServerSocket = new ServerSocket(newPort);
                    port = newPort;
                    if(newServerSocket != null) {
                        if(SocketListener.this.serverSocket != null) {
                            // Closing the old server socket does not close the connection already
                            // accepted from it, so this command's reply still reaches its client.
                            // The next accept in run uses the new field value.
                            SocketListener.this.serverSocket.close();
                        }
                        SocketListener.this.serverSocket = newServerSocket;
                    }
                }
                catch(Throwable t) {
                    logger.info("SocketListener: setport "+s+"failed");
                    return ERROR+"setport "+s+"failed";
                }
                
                return OK+port;
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Get or set the TCP/IP port\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\tport # Get current port number\n";
                    reply += "\tport <port-number> # Set current port number\n";
                }
                return reply;
            }
        };
        
        

        new Command("savekaryotype", karyotyper) {
            String execute(ParsedCommandLine pcl) {
                if (pcl.arguments.size() <= 1) {
                    return ERROR_NO_KARYOTYPE;
                }
                
                // Every argument is matched against every open editor's title by exact string
                // comparison. All editors with a matching title are saved. Names that match
                // nothing are skipped, and the reply is still "ok: ".
                for (int argIndex=1; argIndex < pcl.arguments.size(); argIndex++) {
                    String karyotypeName = pcl.arguments.get(argIndex);

                    List<KaryotypeEditor> openDocs = KaryotypeEditor.getOpenKaryotypeEditors();
                    for (KaryotypeEditor doc : openDocs) {
                        if (doc.getTitle().equals(karyotypeName)) {
                            doc.handleSave();
                        }
                    }
                }
                return OK;
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Save one or more karyotypes\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\t[<karyotype-name>...] # Names of karyotypes to be saved\n";

                }
                return reply;
            }
        }; // savekaryotype
        
        
        
        new Command("imagesense", karyotyper) {
            String execute(ParsedCommandLine pcl) {
                
                // image sense 1 is brightfield, 0 is fluorescence
                if (pcl.options.containsKey("brightfield")) {
                    ApplicationSettings.setImageSense(1);
                    return OK;
                }
                if (pcl.options.containsKey("fluorescence")) {
                    ApplicationSettings.setImageSense(0);
                    return OK;
                }
                int sense = ApplicationSettings.getImageSense();
                // Any stored sense other than 1 is reported as fluorescence.
                return OK + (sense == 1 ? "brightfield" : "fluorescence");
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Get or set the image sense e.g. brightfield or fluorescence\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\timagesense # Get current image sense\n";
                    reply += "\timagesense [-brightfield | -fluorescence] # Set current image sense\n";
                }
                return reply;
            }
        }; // imagesense
        
        
        
        
        
        new Command("getproperty",karyotyper) {
            String execute(ParsedCommandLine pcl) {
                // The list of arguments includes the command name, so exactly one property name is
                // required here.
                if (pcl.arguments.size() != 2) {
                    return ERROR+"Must specify a single property name as argument";
                }
                String propName = pcl.arguments.get(1);
                String propValue = PrivateProperties.getProperty(propName);
                if (propValue == null) {
                    return ERROR+"Property "+propName+" undefined";
                }
                return OK+propValue;
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Get property value\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\tgetproperty <id> # Get value of property <id>\n";
                }
                return reply;
            }
        }; // getproperty

        
        new Command("setproperty",karyotyper) {
            String execute(ParsedCommandLine pcl) {
                // The command name plus a name and a value gives exactly three arguments.
                if (pcl.arguments.size() != 3) {
                    return ERROR+"Must specify a property name and value as arguments";
                }
                String propName = pcl.arguments.get(1);
                String propValue = pcl.arguments.get(2);
                PrivateProperties.setProperty(propName, propValue);
                return OK;
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Set property value\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\tsetproperty <id> <value># Set value of property <id> to <value>\n";
                }
                return reply;
            }
        }; // setproperty
        
        
        
        
        
        
        new Command("import",karyotyper) {
            // Checked exceptions from this method, including a failed import on the event thread,
            // propagate to run. There they become an "error: " reply.
            String execute(ParsedCommandLine pcl) throws Exception {
                if (pcl.arguments.size() <= 1) {
                    return ERROR+"No path specified";
                }
                
                // check who we should import into - make sure this is a
                // valid case.
                
                CaseFolder caseFolder = null;
                if (pcl.options.containsKey("case")) {
                    String caseName = pcl.options.get("case");
                    // Here the case option is resolved as a Path, while newcase and opencase look
                    // up cases by a plain name string.
                    caseFolder = CaseFolder.getCaseFolder(Paths.get(caseName));
                    if (caseFolder == null) {
                        return ERROR+"Case "+caseName+" does not exist";
                    }
                }
                else if (CaseView.getOpenCaseFolderViews().size() == 1) {
                    caseFolder = CaseView.getOpenCaseFolderViews().get(0).getCaseFolder();
                }
                else {
                    return ERROR+"No case specified";
                }
                
                
                // Whether the UI may interact with the user during import.
                
                boolean allowInteraction = true;
                if (pcl.options.containsKey("allowInteraction")) {
                    String interactionValue = pcl.options.get("allowInteraction");
                    // A bare -allowInteraction gives a null or empty value and means true.
                    // Boolean.parseBoolean returns true only for "true" in any letter case, so
                    // "false", "no" or "0" disable interaction.
                    allowInteraction = interactionValue == null || interactionValue.isEmpty() || Boolean.parseBoolean(interactionValue);
                }
                
                
                List<Path> files = new ArrayList<Path>();
                
                for (int i=1; i < pcl.arguments.size(); i++) {
                    Path file = Paths.get(pcl.arguments.get(i));
                    // Unreadable or missing paths are dropped without a message. The command fails
                    // only if none of the given paths is readable.
                    if (Files.isReadable(file)) {
                        files.add(file);
                    }
                }
                
                if (files.size() <= 0) {
                    return ERROR+"Could not locate any files for import";
                }
                
                Path[] theFiles = files.toArray(new Path[]{});
                
                // Create a new karyotype file to import the images into,
                // using the case properties, overridden by the -D properties, as its metadata.
                
                Properties demographics = new Properties(caseFolder.getCaseProperties());
                demographics.putAll(pcl.properties);
                Path documentFile;
                
                try {
                    // The empty karyotype file is created in the case before the import runs. Any
                    // IOException becomes an error reply naming the case.
                    documentFile = caseFolder.createUniqueKaryotypeFile(null);
                }
                catch (IOException ioe) {
                    return ERROR+"failed to create karyotype file in "+caseFolder;
                }
                // The editor window is built on the event thread, where its resize listener lays out the views.
                final Path theDocument = documentFile;
                final boolean interactive = allowInteraction;
                // The lambda can only capture effectively final locals, hence the final copies
                // made on the two lines above.
                FutureTask<KaryotypeEditor> importTask = new FutureTask<>(() -> CaseView.importFramesIntoDocument(theDocument, theFiles, demographics, interactive));
                // invokeAndWait blocks the listener thread until the import has finished on the
                // event thread. No other connection is served during that time.
                SwingUtilities.invokeAndWait(importTask);
                // This returns the editor built by the import. If the import threw, get rethrows
                // it wrapped in an ExecutionException.
                KaryotypeEditor doc = importTask.get();
                // Refreshes the case after the import, so the case folder's own state reflects the
                // new karyotype file.
                caseFolder.refresh();
                
                
                // The reply carries the path of the imported document, for example "ok: " followed
                // by that path.
                return OK+doc.getPath().toString();
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Import one or more images\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\t[<image-path>...] # Multiple image files are montaged\n";
                    reply += "\t[-case=<case-name>] # Specify name of case, can be ommited if only one case folder open\n";
                    reply += "\t[-allowInteraction[=true|false] # Allow user interaction via the UI - default true\n";
                    reply += "\t[-D<id>=<value>] # Define karyotype property\n";
                }
                return reply;
            }
        }; // import
        
        
        
        
        
        
        
        new Command("getcasepath",karyotyper) {
            String execute(ParsedCommandLine pcl) {
                String casePath = null;
                
                // When several cases are open, only the first in the list of open views is
                // reported.
                if (CaseView.getOpenCaseFolderViews().size() >= 1) {
                    casePath = CaseView.getOpenCaseFolderViews().get(0).getCaseFolder().getPath().toString();
                }
                
                if (casePath == null) {
                    return ERROR_NO_CASE_OPEN;
                }
                return OK+casePath;
            }
            String help(ParsedCommandLine pcl) {
                return "Get the path name for the (first) currently open case\n";
            }
        }; // getcasepath
        
        
        
        new Command("newcase",karyotyper) {
            String execute(ParsedCommandLine pcl) throws IOException {
                if (pcl.arguments.size() <= 1) {
                    return ERROR+"No case name specified";
                }
                String caseName = pcl.arguments.get(1);
                
                // An existing case with this name stops creation, so repeating the command with
                // the same name gives an error rather than a second case.
                CaseFolder caseFolder = CaseFolder.getCaseFolder(caseName);
                if (caseFolder != null) {
                    return ERROR + "failed to create case, case already exists";
                }
                
                // The case is created but no view is opened for it. A later opencase is needed to
                // show it.
                caseFolder = CaseFolder.createNewCase(caseName);
                
                if (caseFolder == null) {
                    return ERROR + "failed to create case: "+caseName;
                }
                return OK;
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Create a new case folder with the specified case name\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\t<casename> # Specify case name\n";
                    reply += "\n\tNote: the case is created but not opened.\n";
                }
                return reply;
            }
        }; // newcase
        
        
        
        new Command("opencase",karyotyper) {
            String execute(ParsedCommandLine pcl) {
                if (pcl.arguments.size() <= 1) {
                    return ERROR+"No case name specified";
                }
                String caseName = pcl.arguments.get(1);
                
                CaseFolder caseFolder = CaseFolder.getCaseFolder(caseName);
                // A failed lookup from either call is reported as the same "Could not find case"
                // error.
                CaseView caseView = CaseView.getCaseView(caseFolder);
                if (caseView == null) {
                    return ERROR+"Could not find case";
                }
                caseView.setVisible(true);
                return OK;
            }
            String help(ParsedCommandLine pcl) {
                String reply = "Open an exisiting case folder with the specified case name\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\t<casename> # Specify case name\n";
                }
                return reply;
            }
        }; // opencase
        
        
        
        new Command("listcase",karyotyper) {
            String execute(ParsedCommandLine pcl) throws IOException {
                
                ArrayList<String> caseNames = new ArrayList<>();
                // Explicit case names are listed in the order given. Without them, only the folder
                // name of the first open case view is used.
                if (pcl.arguments.size() > 1) {
                    for (int i=1; i < pcl.arguments.size(); i++) {
                        caseNames.add(pcl.arguments.get(i));
                    }
                }
                else {
                    ArrayList<CaseView> oces = CaseView.getOpenCaseFolderViews();
                    if (oces != null && oces.size() > 0) {
                        caseNames.add(oces.get(0).getCaseFolder().getPath().getFileName().toString());
                    }
                }
                
                if (caseNames.size() <= 0) {
                    return ERROR+"No case open";
                }
                

                // Each karyotype file name is appended after a newline, so a case holding a.kar
                // and b.kar gives "ok: " followed by two lines.
                String reply = OK;
                    
                for (String caseName : caseNames) {
                    // Named cases are looked up among the open case views, not among all case
                    // folders on disk.
                    CaseView oce = CaseView.getOpenCaseFolderView(caseName);


                    for (Path path : oce.getCaseFolder().listKaryotypeFiles()) {
                        reply += "\n"+path.getFileName().toString();
                    }
                }
                
                return reply;
            }
            String help(ParsedCommandLine pcl) {
                String reply = "List karyotypes in open case\n";
                boolean verbose = pcl.options.containsKey("verbose");
                if (verbose) {
                    reply += "\t[casename] # name of case/s to be listed.\t" +
                             "\tDefaults to first currently open case if no case name is specified\n";
                }
                return reply;
            }
        }; // listcase
        
        // If the socketStatus specifies that a scoket server should be startex
        // do so here. Use a separate thread.
        
        if (!socketStatus.equalsIgnoreCase("off")) {


            Thread thread = new Thread(this,"SocketListener");
            thread.start();
        }
        
    }
        
    public static void main(String[] args)
    {
        logger.entering(CLASSNAME,"main");
        // Starts the listener without an application, so every Command holds a null karyotyper.
        startSockeListener(null);
    }
    
    /**
     * Create a socket listener for the given karyotyper
     * @param karyotyper
     * @return the new socket listener
     */
    public static SocketListener startSockeListener(SmartTypeApplication karyotyper)
    {
        return new SocketListener(karyotyper);
    }
    
    
    @Override
    public void run() {
        BufferedReader ir = null;
        Socket clientSocket = null;
        try {
            // If binding fails, the IOException reaches the outer catch. That ends the thread, and
            // no commands are ever served.
            serverSocket = new ServerSocket(port);
            
            logger.info("SocketListener: creating server socket on port "+port);
            String reply = OK;
            // Read once before the loop, so a later setproperty of socket.status does not change
            // which clients are accepted.
            boolean acceptRemoteRequests = socketStatus.equalsIgnoreCase("remote");
            while (true) {
                try {
                    // The reply is reset for each connection, so the finally block never resends
                    // an earlier client's reply.
                    reply = OK;
                    clientSocket = serverSocket.accept();
                    InetAddress address = clientSocket.getInetAddress();
                    // Only loopback addresses count as local. A null address is treated as remote.
                    boolean isLocal = (address != null && address.isLoopbackAddress());
                    logger.info("SocketListener: client="+address+"  "+ (isLocal ? "local" : "remote"));
                    if (!isLocal && !acceptRemoteRequests) {
                        reply = ERROR+"Remote requests not accepted";
                        // continue still runs the finally block, so the rejected client receives
                        // this error line before its socket is closed.
                        continue;
                    }
                    
                    ir = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                    // Only the first line of each connection is read, so each connection carries
                    // exactly one command. If the client closes before sending a line, readLine
                    // returns null. The exception that follows is caught below and sent back as an
                    // error.
                    String line = ir.readLine();
                    logger.info("SocketListener: command line=\""+line+"\"");
                    
                    // make sure any '\' characters are doubled
                    
                    line = line.replaceAll("\\\\", "\\\\\\\\");
                    
                    ParsedCommandLine pcl = new ParsedCommandLine(line);
                    
                    // A blank line yields no arguments and gets an error reply without any command
                    // lookup.
                    if (pcl.arguments == null || pcl.arguments.size() <= 0) {
                        reply = ERROR+"No command";
                        continue;
                    }

                    String cmdName = pcl.arguments.get(0);
                    // Lookup is case-sensitive, because the map keys are the exact names given to
                    // the Command constructors.
                    Command command = commands.get(cmdName);
                    if (command == null) {
                        reply = ERROR + "command '"+cmdName+"' not recognised";
                    }
                    else {
                        // Commands run on this listener thread. Only import switches to the Swing
                        // event thread for its work.
                        reply = command.execute(pcl);
                    }
                }
                catch (IOException e) {
                    logger.log(Level.SEVERE,"Socket handler caught IOException",e);
                    reply = ERROR + e;
                }
                catch (Throwable e) {
                    logger.info("Caught throwable: \""+e.getMessage()+"\"");
                    reply = ERROR + e;
                }
                finally {
                    if (clientSocket != null) {
                        // The PrintWriter auto-flushes, so println pushes the reply out before the
                        // socket is closed on the next line.
                        PrintWriter ow = new PrintWriter(clientSocket.getOutputStream(),true);
                        ow.println(reply);
                        clientSocket.close();
                    }
                    if (ir != null) {
                        ir.close();
                    }
                }
            }
            
        }
        catch (IOException e) {
            // Reached only by failures outside the per-connection try, such as the initial bind or
            // an IOException thrown from the finally block. Either one stops the listener.
            logger.log(Level.SEVERE,"Socket handler caught IOException",e);
            return;
        }
        
    }
    
    
    /**
     * Field initialisers run before the constructor body whatever their textual position, so this
     * map exists when the anonymous Commands register.
     */
    HashMap<String,Command> commands = new HashMap<String,Command>();
    
    /**
     * Inner class, so each instance can reach the enclosing listener's map and port fields.
     */
    abstract class Command
    {
        SmartTypeApplication karyotyper = null;
        Command(String commandName, SmartTypeApplication karyotyper) {
            this.karyotyper = karyotyper;
            // Each Command registers itself under its name at construction. A second Command with
            // the same name would replace the first.
            SocketListener.this.commands.put(commandName, this);
        }
        /**
         * Returns the full reply line, which must start with the "ok: " or "error: " prefix.
         * Exceptions are turned into error replies by run.
         */
        abstract String execute(ParsedCommandLine pcl) throws Exception;
        /**
         * Returns a one-line summary ending in a newline, plus usage lines when the verbose option
         * is present.
         */
        abstract String help(ParsedCommandLine pcl);
    }

}
