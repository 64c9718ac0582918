/*
 * On Windows, writes a VBScript to a temporary file, runs it with cscript and turns its output
 * into one key holding the first baseboard serial number that WMI reports. A worker thread reads
 * the process output, adds the key to the caller's list and then checks the exit status. Meanwhile
 * createSecurityTokenList waits for the worker at most EXEC_TIME_OUT milliseconds. On other
 * systems nothing is added.
 */
package dortatia.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A SecurityTokenKey consisting of Serial Number
 *
 */
public class SecurityKeyWindowsSerial implements SecurityKey
{
    private static final String CLASS_NAME = "SecurityKeyWindowsSerial";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /* Uses Visual Basic and WMI to extract the baseboard serial number for Windows machines */
    private static final String VisualBasicScript =
            "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                    + "Set colItems = objWMIService.ExecQuery _ \n"
                    + "   (\"Select * from Win32_BaseBoard\") \n"
                    + "For Each objItem in colItems \n"
                    + "    Wscript.Echo objItem.SerialNumber \n"
                    + "    exit for  \' do the first cpu only! \n" + "Next \n";

    /**
     * Upper bound in milliseconds on how long createSecurityTokenList blocks for the worker; the
     * worker itself has no deadline.
     */
    private static long EXEC_TIME_OUT = 2000;
    private String serialNumberString = null;

    protected SecurityKeyWindowsSerial(String serialNumberString) {
        this.serialNumberString = serialNumberString;
    }

    @Override
    public String matchString() {
        return this.serialNumberString;
    }

    protected final static void createSecurityTokenList(final Vector<SecurityKey> list) {
        /* At the start add Serial Number -- looking this up can be sporadicly slow
         * so start a background thread slurping in the input and sort it out later */

        String execCommand = null;

        final long start = System.currentTimeMillis();

        /* only Windows is supported, silently return otherwise */
        if (!System.getProperty("os.name").startsWith("Windows"))
            return;

        Process process = null;
        try {
            final File file = File.createTempFile("FindHWSerialNumber", ".vbs");
            // The temporary script stays on disk until the JVM exits.
            file.deleteOnExit();
            final FileWriter fw = new FileWriter(file);
            fw.write(VisualBasicScript);
            fw.close();
            // //NoLogo suppresses the cscript banner, so the output holds only what the script
            // echoes.
            execCommand = "cscript //NoLogo " + file.getPath();
            process = Runtime.getRuntime().exec(execCommand); // starts ASYNCS
        } catch (java.io.IOException e) {
            logger.log(Level.WARNING, "+ " + execCommand, e);
        }

        class ProcessIOThread extends Thread
        {
            private Process process = null;
            Vector<SecurityKey> list = null;
            Exception exception = null;

            ProcessIOThread(Process process, Vector<SecurityKey> list)
            {
              assert process != null;
              assert list != null;
              this.process = process;
              this.list = list;
            }

            public void run()
            {
              final BufferedReader br = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
              try {
                // Lines are joined with no separator and then trimmed, so output of "  ABC123 "
                // becomes the key "Windows Serial Number:ABC123".
                String result = "";
                for (String line; (line = br.readLine()) != null; )
                    result += line;

                /* Create a new token part */
                this.list.add(new SecurityKeyWindowsSerial("Windows Serial Number:" + result.trim()));

                // start is taken before the Windows check, so this duration covers writing the
                // script, launching cscript and reading its output.
                final long duration = System.currentTimeMillis() - start;
                logger.fine(String.format("Windows serial duration = %d", duration));

                /* wait for the process to complete */
                final int processCompletionStatus = this.process.waitFor();
                if (processCompletionStatus != 0)
                  throw new Exception("exec failed");
              } catch (Exception e) {
                this.exception = e; // override exception
              } finally {
                // destroy runs on every path through the try, so cscript is ended even after a
                // failure.
                this.process.destroy();
              }
            }
        }

        final ProcessIOThread worker = new ProcessIOThread(process, list);
        worker.start();
        try {
          // If the worker is still running when the timeout expires, this method returns without
          // its key and without an exception; the worker is not waited for again and may add the
          // key to the shared Vector later.
          worker.join(EXEC_TIME_OUT);
          // An exception stored by the worker is rethrown here only so that it is logged at
          // SEVERE; the caller never sees it.
          if (worker.exception != null)
            throw worker.exception;
        } catch (Exception ex) {
          logger.log(Level.SEVERE, "Unexpected Exception on exec " + execCommand, ex);
        }
        finally {
          worker.interrupt();
        }
    }

    public static void main(String[] args)
    {
        System.out.println(System.getProperty("os.name"));

        final Vector<SecurityKey> list = new Vector<SecurityKey>();
        createSecurityTokenList(list);

        for (final SecurityKey sk : list) {
            System.out.printf("%s\n", sk.matchString());
        }
    }
}
