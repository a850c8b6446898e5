/*
 * Runs external programs and captures their output, and reads environment variables. The
 * startProcess methods launch a process and attach one reaper thread each to its stdout and
 * stderr, which copy bytes into caller-supplied print streams. Procezz wraps the process and those
 * two threads, so waitFor returns only after output has been fully copied. The exec overloads
 * build on this by buffering both streams in memory and checking the exit code. getEnvVar tries
 * System.getenv first and falls back to parsing a shell listing, which it caches in a static map.
 */
package beldetia.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuntimeUtils {
    private static final Logger logger = Logger.getLogger(RuntimeUtils.class.getName());

    /**
     * Holds a running process together with its two reaper threads, so that waiting covers both
     * the process and its output copying.
     */
    public static class Procezz {
        private Process process;
        private Thread outReaper;
        private Thread errReaper;

        public Procezz(Process process, Thread outReaper, Thread errReaper) {
            this.process = process;
            this.outReaper = outReaper;
            this.errReaper = errReaper;
        }

        /**
         * Waits for the process to exit and then joins both reapers. The exec methods rely on this
         * to read the byte buffers only after all output has been copied into them.
         */
        public int waitFor() throws InterruptedException {
            int exitCode = process.waitFor();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("exitCode=" + exitCode);
            }
            outReaper.join();
            errReaper.join();
            return exitCode;
        }

        public void destroy() {
            process.destroy();
        }

        /**
         * This is the process's stdin pipe. Whatever is written here reaches the program only
         * after it is flushed or closed.
         */
        public OutputStream getStdInput() {
            return process.getOutputStream();
        }
    }

    private RuntimeUtils() {}

    /**
     * Treats any os.name containing "Windows" as Windows, and decides extension probing and the
     * environment listing command.
     */
    public static boolean isWindows() {
        return System.getProperties().getProperty("os.name").indexOf("Windows") != -1;
    }

    /**
     * A null out or err stream discards that stream's data, although the reaper still drains it.
     */
    public static Procezz startProcess(final String[] arguments, final File workDir, final PrintStream out, final PrintStream err) throws IOException {
        return startProcess(arguments, workDir, new PrintStream[] { out, err }, null);
    }

    /**
     * The reapersHolder array, when given, receives the two reaper threads and must have length 2.
     * That length is checked only after the process and reapers have already started.
     */
    private static Procezz startProcess(final String[] arguments, final File workDir, final PrintStream[] captStreams, final Thread[] reapersHolder) throws IOException {
        String args[] = fixWindowsExecExt(arguments);

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting " + argsToLine(args) + "...");
        }

        // A null environment makes the child inherit this process's environment, and a null
        // workDir uses the current directory.
        Process p = Runtime.getRuntime().exec(args, null, workDir);

        Thread outReaper = startStreamReaper(args[0], p.getInputStream(), captStreams[0]);
        Thread errReaper = startStreamReaper(args[0], p.getErrorStream(), captStreams[1]);

        if (reapersHolder != null) {
            if (reapersHolder.length != 2) {
                throw new IllegalArgumentException("The reapers' holder must except exactly two elements instead of " + reapersHolder.length);
            }
            reapersHolder[0] = outReaper;
            reapersHolder[1] = errReaper;
        }

        return new Procezz(p, outReaper, errReaper);
    }

    /**
     * On Windows, keeps arguments[0] when it exists as a file. Otherwise it tries ".exe", which
     * overwrites the caller's array in place, and then ".bat". For example, ["build","x"] with
     * build.bat present becomes ["cmd.exe","/C","build.bat","x"], because batch files are run
     * through cmd. If no candidate exists, the array is returned unchanged.
     */
    private static String[] fixWindowsExecExt(String[] arguments) throws FileNotFoundException {
        if (isWindows()) {
            File f = new File(arguments[0]);
            if (f.exists()) {
                return arguments;
            }
            String fname = arguments[0] + ".exe";
            f = new File(fname);
            if (f.exists()) {
                arguments[0] = fname;
                return arguments;
            }
            fname = arguments[0] + ".bat";
            f = new File(fname);
            if (f.exists()) {
                // The new array is two longer, because it adds "cmd.exe" and "/C" and shifts every
                // argument after the program name right by two.
                String[] args = new String[arguments.length + 2];
                args[0] = "cmd.exe";
                args[1] = "/C";
                args[2] = fname;
                for (int i = 1; i < arguments.length; i++) {
                    args[i + 2] = arguments[i];
                }
                return args;
            }
        }
        return arguments;
    }

    /**
     * Joins the arguments with a trailing space after each one, for logging only, with no quoting.
     */
    private static String argsToLine(String[] arguments) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<arguments.length; i++) {
            String arg = arguments[i];
            sb.append(arg).append(" ");
        }
        return sb.toString();
    }

    /*
     * Since the cmdline execution, internal implementation details may be sent to both
     * stdout and stderr so these streams should be consumed completely.
     * Otherwise the program which is invoked may hang when the pipe buffer becomes full.
     *
     * This method starts a new thread to reap messages sent to the streams
     */
    private static Thread startStreamReaper(final String programName, final InputStream inputStream, final PrintStream out) {
        // Labels the reaper for logs. For a stream other than System.out or System.err, the label
        // uses that stream's toString, or "null" when out is null.
        final String streamName = programName + "::" + (out == System.out ? "System.out" : out == System.err ? "System.err" : out);
        Thread streamReaper = new Thread() {
            public void run() {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Stream reaper for " + streamName + " is started.");
                }
                try {
                    byte[] buffer = new byte[4096];
                    // Copies in chunks of up to 4096 bytes until end of stream, decoding each
                    // chunk with the platform default charset.
                    for (int count = inputStream.read(buffer); count != -1; count = inputStream.read(buffer)) {
                        String o = new String(buffer, 0, count);
                        if (logger.isLoggable(Level.FINEST)) logger.finest(o);
                        if (out != null) out.print(o);
                    }
                } catch (Throwable t) {
                    // A read or print failure ends the copying early, but the finally block still
                    // closes the input stream.
                    System.err.println(t);
                } finally {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Stream reaper for " + streamName + " is finished.");
                    }
                    try {
                        inputStream.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        };
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Starting stream reaper for " + streamName + "...");
        }
        streamReaper.start();

        return streamReaper;
    }

    public static String exec(final String[] arguments) throws IOException, InterruptedException {
        return exec(arguments, (File) null, 0);
    }

    public static String exec(final String[] arguments, final int exitCode) throws IOException, InterruptedException {
        return exec(arguments, (File) null, exitCode);
    }

    /**
     * Collects stdout and stderr in memory and returns stdout when the exit code equals the
     * expected one. Otherwise it throws a RuntimeException whose message is the captured stderr.
     */
    public static String exec(final String[] arguments, File workDir, final int exitCode) throws IOException, InterruptedException {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);

        ByteArrayOutputStream berr = new ByteArrayOutputStream();
        PrintStream err = new PrintStream(berr);

        Procezz proc = startProcess(arguments, workDir, out, err);
        int l_exitCode = proc.waitFor();
        if (l_exitCode != exitCode) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Exit code: " + l_exitCode + ", expected: " + exitCode);
            }
            throw new RuntimeException(berr.toString());
        }
        return new String(bout.toByteArray());
    }

    public static String exec(final String[] arguments, final String input) throws IOException, InterruptedException {
        return exec(arguments, input, 0);
    }

    /**
     * Like the buffered exec above, but it also feeds input to the program's stdin and always uses
     * the current directory.
     */
    public static String exec(final String[] arguments, final String input, final int exitCode) throws IOException, InterruptedException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting " + argsToLine(arguments) + ", input=" + input + "...");
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);

        ByteArrayOutputStream berr = new ByteArrayOutputStream();
        PrintStream err = new PrintStream(berr);

        final Procezz p = startProcess(arguments, null, out, err);

        // Writing runs on its own thread, so a program that produces output before it has consumed
        // all of its input cannot deadlock the caller.
        Thread t = new Thread() {
            public void run() {
                OutputStream appInStream = new BufferedOutputStream(p.getStdInput());
                try {
                    appInStream.write(input.getBytes());
                    // Closes stdin after writing, so the program sees the end of input.
                    appInStream.close();
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "-", e);
                    }
                }
            }
        };
        t.start();

        // On a mismatched exit code, the exception message holds the argument line plus both
        // captured stdout and stderr between separator lines.
        if (p.waitFor() != exitCode) {
            throw new RuntimeException(argsToLine(arguments) + " failed with:\n----------------------" + bout.toString() + "\n" + berr.toString() + "\n----------------------");
        }
        return new String(bout.toByteArray());
    }

    /**
     * Static cache filled on the first getEnvVar fallback and reused afterward. It is never
     * refreshed.
     */
    private static Map<String, String> envvars;
    /**
     * Builds a fresh map on each call by running "env", or "cmd /c set" on Windows. Stderr is
     * drained to System.err so the child cannot block on a full pipe.
     */
    public static Map<String, String> getEnvVars() throws IOException {
        Map<String, String> envvars = new HashMap<String, String>();

        // Command line to be executed
        String listingCmd = "env";
        if (isWindows()) {
            listingCmd = "cmd /c set";
        }

        // Execute command line
        Process p = Runtime.getRuntime().exec(listingCmd);
        startStreamReaper(listingCmd, p.getErrorStream(), System.err);

        // Read the result of the environment variables listing
        BufferedReader buffreader = new BufferedReader(new InputStreamReader(p.getInputStream()));

        for (String line = buffreader.readLine(); line != null; line = buffreader.readLine()) {
            int eqpos = line.indexOf('=');
            // A line without '=' (such as a continuation of a multi-line value) is skipped.
            if (eqpos == -1) {
                continue;
            }
            // Splits at the first '=' only, so "A=b=c" gives key "A" and value "b=c". A repeated
            // key keeps the last value read.
            String key = line.substring(0, eqpos);
            String value = line.substring(eqpos + 1);
            envvars.put(key, value);
        }
        return envvars;
    }

    /**
     * If System.getenv throws an Error, the variable is looked up in the cached listing instead.
     * The listing is produced once by getEnvVars, and a missing variable returns null.
     */
    public static String getEnvVar(final String var) throws IOException {
        try {
            return System.getenv(var);
        } catch (Error e) {
            if (envvars == null) {
                envvars = getEnvVars();
            }
            return envvars.get(var);
        }
    }

    public static void main(String args[]) throws IOException, InterruptedException {
        exec(new String[]{"sqlplus", "-L", "system@mydb", "@C:\\Users\\sampleuser\\scripts\\fs12969.sql"}, "<password>\n");
    }
}
