/*
 * Runs a Swing program that shows chemical structures read from files, URLs or standard input.
 * main turns the command-line options into table settings and loads an optional SDfile coloring
 * palette. It then builds the first View on the event dispatch thread, hands the input to a
 * MolImporter and shows the window at an optional geometry. Each View adds itself to the shared
 * static viewWindows list; closing the last one disposes the macOS event handler and, unless
 * --disposeonexit was given, ends the process. On macOS, open-file and quit events reach openFile
 * and closeAll through AppEventHandler, and in --real-time mode a background thread puts each
 * document it reads into the first table cell.
 */
package beldetia.marvin;

import beldetia.common.util.ColorParser;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.ProgressMonitorInputStream;

/**
 * A frame holding one MViewPane, its menu bar and the table settings taken from the command line;
 * it also acts as its own window listener so closing it can end the process.
 */
public class View extends JFrame implements WindowListener {

    /**
     * Assigned once in the static initializer below; the constructor builds the table menu from
     * it.
     */
    private static final ResourceBundle RESOURCES;
    private static final int VCOLS_DEFAULT = 4;
    private static final int VROWS_DEFAULT = 4;
    /**
     * Passed to TableOptions.setMaxSize unless -n gives another value.
     */
    private static final int MAXSIZE_DEFAULT = 0;
    /**
     * First record shown unless -s gives another value; windows opened later for macOS open events
     * always use this default.
     */
    private static final int STARTAT_DEFAULT = 1;
    /**
     * Filled by setColoring with the sorted color keys; the key at index k belongs to atom set k +
     * 1.
     */
    private List<String> colorKeys = null;
    /**
     * Printed by -h and --help; the default counts are built from the constants above, so changing
     * a constant also changes the help text.
     */
    private static String help = "MarvinView "+MViewPane.VERSION+", (C) 2000-2011 Example Software Ltd.\n" 
        +"Licenses of additionally used third party programs can be found in license.html\n"
        +"Online version: http://www.vendor.example/marvin/license.html \n"
	+"Displays chemical structures from a file.\n"
	+"Usage: mview [options] [structure file or URL]\n"
	+"Options:\n"
	+"-h  --help          this help message\n"
	+"-                   import structures from standard input\n"
        +"--geometry WxH+X+Y  set preferred window size (W x H) and location (X, Y)\n"
	+"--real-time     display input stream in real time as a movie\n"
	+"--spreadsheet   use spreadsheet-like viewer with one row per input record\n"
	+"--gridbag       use compact matrix-like viewer with more molecules in a row\n"
	+"-c <number>     maximum number of visible columns for GridBagView"
	+" (default: "+VCOLS_DEFAULT+")\n"
	+"-r <number>     maximum number of visible rows for GridBagView"
	+" (default: "+VROWS_DEFAULT+")\n"
	+"-n <number>     maximum number of molecules to import\n"
	+"-s <number>     start at the molecule specified by the number"
	+" (default: "+STARTAT_DEFAULT+")\n"
	+"-S              display unique SMILES code\n"
	+"-f <f1>:<f2>... show specified fields (<f1>, <f2>, ...) in the given order\n"
	+"                from an SDfile. Field names are separated by colons.\n"
	+"\n"
        +"Options for displaying additional atomic properties stored in SDfile:\n"
        +"-p < file>       palette definition property file\n"
        +"-t <tagName>    name of the tag in the SDfile that contains property symbols"
        +"\n\n"
        +"The structure file may be SDfile, SMILES, or other format supported"
	+" by Marvin\n"
        + "Examples:\n"
        + "1) Displaying the first 1000 structures from str.smi:\n"
        + "     mview str.smi\n"
        + "2) Viewing 500 structures starting at the 9500-th one from str.smi:\n"
        + "     mview -n 500 -s 9500 str.smi\n"
        + "3) Showing structures and 3 fields (ID, name, and stock) from stock.sdf:\n"
        + "     mview -f \"ID:name:stock\" stock.sdf\n"
        + "4) Display in 2 columns, show SMILES code:\n"
        + "     mview -Sc 2 stock.sdf\n"
        + "5) Search using JChem's command line search module and display the\n"
        + "   structure and the ID field from the results:\n"
        + "     jcsearch -q 'Clc1ccccc1' -f sdf input.sdf | mview -f ID -\n"
        + "6) Displaying the progress of a molecular dynamics simulation in real time:\n"
        + "     program_producing_molfiles_on_stdout | mview --real-time -\n"
        + "7) Atom coloring according to property symbols in SDFile:\n"
        + "     mview -p colors.ini -t PPL stock.sdf\n";

    /**
     * Holds every open View: the constructor adds to it and windowClosing removes from it. Its
     * size decides whether openFile reuses a window and whether the process exits.
     */
    private static Vector viewWindows = new Vector();
    private MViewPane viewPane = null;
    /**
     * The movie thread now allowed to run; clearing or replacing this field makes a running
     * RealTimeMovieThread stop after its next read.
     */
    private Thread realTimeMovieThread = null;
    /**
     * A file name queued by openFile when no window can take it yet; main adds it to its input
     * list and then clears it.
     */
    private static String fileWaittingForDisplay = null;
    /**
     * Set by -t and, with sdfColoringProps from -p, passed to the table of every View built after
     * main has read the options.
     */
    private static String sdfColoringPropertyTag = null;
    private static Properties sdfColoringProps = null;
    /**
     * Cleared by --disposeonexit, so closing the last window disposes it without calling
     * System.exit.
     */
    private static boolean shouldExit = true;
    
    static {
        //In Mac OS X this property is to be set or the menubar will not on the 
        //top of screen
        String jver = System.getProperty("java.version");
        // The property name depends on whether the Java version string starts with "1.3". The
        // constructor reads the same property back to decide whether the File menu gets an Exit
        // item.
        System.setProperty(jver.startsWith("1.3") ? 
            "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar", "true");
        ResourceBundle rc = null;
        try {
            rc = MarvinPane.getResourceBundle(View.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("properties file not found");
            // RESOURCES is final and the constructor needs it for the table menu, so a missing
            // bundle ends the process with status 1.
            System.exit(1);
        }
        RESOURCES = rc;
    }
    
    /**
     * Listens to the AppleEvents forwarded by an OSXHelper: opens the
     * requested files and quits the application.
     */
    private static class AppEventHandler
                                implements PropertyChangeListener {

        /**
         * Forwards the macOS events to propertyChange; it is unregistered again in dispose.
         */
        private OSXHelper helper;
        /**
         * Gives null off macOS or when creating the helper throws, so every caller must check for
         * null, as windowClosing does.
         */
        public static AppEventHandler getDefaultAppEventHandler() {
            if (Environment.MACOS) {
                try {
                    OSXHelper h = OSXHelper.getNewInstance();
                    return new AppEventHandler(h);
                } catch (Exception e) {
                    System.err.println(e.toString());
                    return null;
                }
            } else {
                return null;
            }
        }
        private AppEventHandler(OSXHelper helper) {
            this.helper = helper;
            if (helper != null) {
                helper.addListener(this);
            }
        }
        
        /**
         * "apple.OpenFile" opens the named file through openFile on a new thread, so this handler
         * returns at once. "apple.Quit" goes through closeAll, where any window may still cancel
         * the exit.
         */
        public void propertyChange(PropertyChangeEvent ev) {
            String name = ev.getPropertyName();
            if (name.equals("apple.OpenFile")) {
                //open a file from mlv or mrv
                final String filename = (String) ev.getNewValue();
                Runnable r = new Runnable() {

                    public void run() {
                        openFile(filename);
                    }
                };
                Thread t = new Thread(r);
                t.start();
            } else
            if (name.equals("apple.Quit")) {
                closeAll();
            }
        }

        public void dispose() {
            if (helper != null) {
                helper.removeListener(this);
            }
        }
    }
    /**
     * Its name and Ctrl/Cmd-O key are set in initActions; it asks the pane to show its open
     * dialog.
     */
    private final Action openAction = new AbstractAction() {

        public void actionPerformed(ActionEvent ev) {
            viewPane.showFileDialog("open", null);
        }
    };
    private final Action printAction = new AbstractAction() {

        public void actionPerformed(ActionEvent ev) {
            viewPane.print();
        }
    };
    /**
     * Closes every window through closeAll, so one window that cancels its exit stops the whole
     * quit.
     */
    private final Action exitAction = new AbstractAction() {

        public void actionPerformed(ActionEvent ev) {
            closeAll();
        }
    };
    /**
     * Created when the class loads; null off macOS or when the helper cannot be made.
     */
    private static AppEventHandler aeh = AppEventHandler.getDefaultAppEventHandler();
    
    /**
     * Reads documents one after another from a source and shows each in table cell 0, which gives
     * a movie-like display.
     */
    private class RealTimeMovieThread extends Thread {

        private MDocSource docSource;

        RealTimeMovieThread(MDocSource dsrc) {
            docSource = dsrc;
        }

        /**
         * The loop ends when the source is exhausted, when realTimeMovieThread no longer refers to
         * this thread, or when setDocument returns false. i starts at 1 and gains one per document
         * read, so if the third read fails the message says "after molecule 3".
         */
        public void run() {
            MDocument doc;
            int i = 1;
            try {
                TableSupport tblsup = viewPane.getTableSupport();
                while ((doc = docSource.nextDoc()) != null) {
                    // Checked after every read, so a newer thread or the "file" command, which
                    // clears the field, stops this one before it shows a stale document.
                    if (realTimeMovieThread != this) {
                        break;
                    }
                    i++;
                    if (!tblsup.setDocument(0, doc)) {
                        break;
                    }
                    viewPane.repaint();
                }
            } catch (IOException ex) {
                viewPane.showErrorDialog("Read error after molecule " + i + ":\n" +
                        ex.getMessage(), ex);
            } finally {
                // Clears the field only if no newer thread has already replaced it, so a
                // replacement movie keeps running.
                if (realTimeMovieThread == this) {
                    realTimeMovieThread = null;
                }
                // Runs on every exit path so the source is always closed; errors while closing are
                // ignored.
                try {
                    docSource.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private void handleImportExceptions(String path, Exception ex) {
        // Shows the error together with the path that failed, then ends the pane's hourglass state
        // so the window does not stay busy after a failed open.
        viewPane.showErrorDialog(path + ": file cannot be opened\n" +
                ex.getMessage(), ex);
        viewPane.endHourglass();
    }

    private static View createInEDT(
        final int startAt, final int maxSize,
        final boolean shSmiles, final boolean shFields,
        final String[] incFields,
        final int maxCols, final int maxRows,
        final int vhtype) {
        // The one-element array lets the Runnable hand the new frame back, because the anonymous
        // class can only capture final variables.
        final View[] w = new View[1];
        try {
            // invokeAndWait blocks until the frame exists; an interrupt or an exception from the
            // constructor prints its trace and ends the process with status 1.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    w[0] = new View(startAt, maxSize, shSmiles, shFields,
                            incFields, maxCols, maxRows, vhtype);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        return w[0];
    }

    /**
     *  Creates a new View object.
     */
    public View(int startAt, int maxSize,
                boolean shSmiles, boolean shFields,
                String[] incFields,
                int maxCols, int maxRows,
                int vhtype) {
        // Registered first, so openFile and closeAll count this window from the start of its
        // construction.
        viewWindows.addElement(this);
        // Installed before any component of this frame is created, so the components take on that
        // look and feel.
        Environment.installPlasticLookAndFeel(false);
        initActions();
        URL u = getClass().getResource("/beldetia/icons/marvin/mview24.png");
        Image img = new ImageIcon(u).getImage();
        setIconImage(img);
        setTitle("MarvinView " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);

        Container contentPane = getContentPane();
        contentPane.setLayout(new GridLayout(1, 1));
        Environment.setSkinEnabled(true);
        // viewPane is assigned only here, and the actions, listeners and menus below all depend on
        // it, so none of them may run earlier.
        contentPane.add(viewPane = new MViewPane());
        // The frame passes its key events on to the pane.
        addKeyListener(viewPane);
        addWindowListener(this);
        viewPane.setBorderWidth(1);
        viewPane.setBackground(new Color(13421772));
        viewPane.setEditable(1);
	viewPane.setSaveIniEnabled(true);
        // On the "file" command this stops any real-time movie by clearing realTimeMovieThread and
        // appends the detected format in braces, so a file mols.txt detected as format F is opened
        // as "mols.txt{F}". It then starts loading through TableSupport and updates the title;
        // when recognizeFormat gives null, the path stays unchanged.
        viewPane.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                String cmd = ev.getActionCommand();
                if (cmd.equals("file")) {
                    realTimeMovieThread = null;
                    MolImporter mi;
                    File f = viewPane.getFile();
                    if (f != null) {
                        String path = f.getPath();
                        String format = recognizeFormat(f);
                        if (format != null) {
                            path = path + "{" + format + "}";
                        }
                        try {
                            // The importer gets this frame and a "Reading %p" message. An
                            // IOException or LicenseException shows the error and returns before
                            // the table is touched.
                            mi = new MolImporter(path, View.this, "Reading %p");
                        } catch (IOException ex) {
                            handleImportExceptions(path, ex);
                            return;
                        } catch (LicenseException ex) {
                            handleImportExceptions(path, ex);
                            return;
                        }
                        viewPane.getTableSupport().start(mi, path);
                        setTitle(getPreferredTitle());
                    }
                }
            }
        });

        TableSupport tblsup = viewPane.getTableSupport();
        // Uses the static -t/-p settings, so every window, including those opened later, colors
        // atoms with the same palette.
        tblsup.setSDFColoring(sdfColoringPropertyTag, sdfColoringProps);

        TableOptions tableOptions = tblsup.getTableOptions();
        tableOptions.setStartAt(startAt);
        tableOptions.setMaxSize(maxSize);
        tableOptions.setFieldsShown(shFields);
        tableOptions.setSMILESShown(shSmiles);
        tableOptions.setMaxCols(maxCols);
        tableOptions.setMaxRows(maxRows);
        // main sets 1 for --gridbag and 2 for --spreadsheet; 0 means neither was given, so the
        // layout saved in the user settings is used.
        if (vhtype == 0) {
            vhtype = viewPane.getUserSettings().getViewLayout();
        }
        tableOptions.setViewHandlerType(vhtype);
        // Stays null both without -f and with -f all; in the second case shFields is still true,
        // so the table keeps its own field selection.
        if (incFields != null) {
            tableOptions.setSelectedFields(incFields);
        }


        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu menu;
        menubar.add(menu = BasicActions.createFileMenu());
        menu.add(new ActionMenuItem(openAction));
        viewPane.makeRecentFileListMenu(menu);
        menu.addSeparator();
        viewPane.makeSaveAsMenu(menu);
        viewPane.getCommonActions().getSaveImageAction().addTo(menu);
        menu.addSeparator();
        menu.add(new ActionMenuItem(printAction));
        menu.addSeparator();
        // Uses the same Java-version rule for the property name as the static initializer. The
        // Exit item is left out only on macOS when the screen menu bar property reads "true".
        boolean ismac = System.getProperty("os.name").indexOf("Mac") >= 0;
        String jver = System.getProperty("java.version");
        String macmenu = System.getProperty(jver.startsWith("1.3") ? 
                "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar");
        if (!ismac || macmenu == null || !macmenu.equals("true")) {
            menu.add(new ActionMenuItem(exitAction));
        }
        menubar.add(menu = BasicActions.createEditMenu(true));
        viewPane.makeEditMenu(menu);
        menubar.add(menu = BasicActions.createViewMenu());
        viewPane.makeViewMenu(menu);
        // The table menu's label and settings come from the "table" key of this class's resource
        // bundle.
        menubar.add(menu = SwingUtil.createMenu(RESOURCES, "table"));
        tblsup.makeTableMenu(menu);
        menubar.add(menu = BasicActions.createStructureMenu(true));
        viewPane.makeStructureMenu(menu);
        viewPane.addToolsMenu(menubar);
        viewPane.addHelpMenu(menubar);
    }

    private void initActions() {
        // Must run before the menus are built from these actions, which is why the constructor
        // calls it early. The command key strokes are O, P and Q.
        SwingUtil.initAction(openAction, BasicActions.RESOURCES, "open", SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        SwingUtil.initAction(printAction, BasicActions.RESOURCES, "print", SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        SwingUtil.initAction(exitAction, BasicActions.RESOURCES, "exit", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }

    /**
	 * Sets the atom set colors from the given color properties.
	 */
	public void setColoring(String tagName, Properties colorProp) {
        // If either argument is null, nothing changes, not even colorKeys.
        if (tagName == null || colorProp == null) {
            return;
        }
        // Starts a fresh list, so a second call renumbers the atom sets from 1.
        colorKeys = new ArrayList();
        Enumeration e = colorProp.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String colorSt = (String) colorProp.get(key);
            Color color = null;
            try {
                // A color string that cannot be parsed is reported on stderr and replaced by
                // black, so one bad entry does not stop the rest.
                color = ColorParser.parseColor(colorSt);
            } catch (IllegalArgumentException ex) {
                System.err.println("Unknown color string: \"" + colorSt + "\".");
                color = Color.black;
            }
            // "other" maps to atom set 63 and "empty" to set 0. Other keys are numbered from 1 in
            // the order the Properties enumeration returns them: if it gives "O/C" and then "N",
            // set 1 is recorded as "C/O" and set 2 as "N".
            if (key.equals("other")) {
                viewPane.setAtomSetColor(63, color);
            } else if (key.equals("empty")) {
                viewPane.setAtomSetColor(0, color);
            } else {
                viewPane.setAtomSetColor(colorKeys.size() + 1, color);
                colorKeys.add(orderTokens(key, "/"));
            }
        }
    }

    /*
     * Sorts the token and separates them with the given delimiter.
     */
    private static String orderTokens(String input, String delimiter) {
        // Only the first character of delimiter splits the input, but the whole delimiter joins
        // the sorted tokens. For example, "N/C/O" with "/" gives "C/N/O", and an input with no
        // tokens gives "".
        StringTokenizer st = null;
        if (delimiter == null) {
            // A null or empty delimiter gives null rather than a string.
            return null;
        }
        if (delimiter.length() == 0) {
            return null;
        }
        st = new StringTokenizer(input, delimiter.substring(0, 1));
        List<String> list = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        Collections.sort(list);
        String newSt = "";
        for (int y = 0; y < list.size(); y++) {
            if (y>0) {newSt += delimiter;}
            newSt += list.get(y);
        }
        return newSt;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Also called by closeAll with a null event. If the pane cancels the exit, the window stays
     * open and registered. Otherwise it is hidden, disposed and removed, and when it was the last
     * window the macOS handler is released and the process exits with status 0 unless shouldExit
     * was cleared.
     */
    public void windowClosing(WindowEvent e) {
        if (viewPane != null) {
            if (viewPane.isExitCanceled()) {
                return;
            }
            viewPane.exit();
        }
        setVisible(false);
        dispose();
        viewWindows.remove(this);
        if (viewWindows.size() == 0) {
            if (aeh != null) {
                aeh.dispose();
            }
            if (shouldExit) {
                System.exit(0);
            }
        }
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    private String getInputName() {
        // Gives "" while no document source is loaded. Otherwise it gives the file's bare name, or
        // "STDIN" when the pane has no file.
        TableSupport tblsup = viewPane.getTableSupport();
        MDocSource dsrc = tblsup.getDocStorage().getDocSource();
        if (dsrc == null) {
            return "";
        } else {
            File f = viewPane.getFile();
            String path = f != null ? f.getName() : "STDIN";
            return path;
        }
    }

    private String getPreferredTitle() {
        // With an input name the title reads "mols.sdf - MarvinView <version>"; without one the
        // separator is left out.
        StringBuilder sb = new StringBuilder(getInputName());
        if (sb.length() != 0) {
            sb.append(" - ");
        }
        sb.append("MarvinView " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
        return sb.toString();
    }

    private void readStreamRT(MDocSource dsrc) {
        // Reads the first document on the calling thread. If the input is empty, no thread starts
        // and the title is left unchanged. i is 2 after that read, so a failure on the first read
        // reports molecule 1.
        int i = 1;
        try {
            MDocument doc = dsrc.nextDoc();
            i++;
            if (doc != null) {
                File f = viewPane.getFile();
                if (f != null) {
                    setTitle(f.getName() + " - MarvinView " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
                } else {
                    setTitle("MarvinView " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
                }
                MDocStorage ds = new MDocStorage(1);
                ds.storeMainDoc(doc, 0);
                // Replacing the field stops any earlier movie thread; the new thread continues
                // from the next document in the same source.
                realTimeMovieThread = new RealTimeMovieThread(dsrc);
                realTimeMovieThread.start();
            }
        } catch (IOException ex) {
            viewPane.showErrorDialog("Read error after molecule " + i + ":\n" +
                    ex.getMessage(), ex);
        }
    }

    /*
     * Creates and returns the Import Tool that will be used to import the
     * molecules.
     * @return MolImporter
     * @see     MolImporter
     */
    private MolImporter createCmdLineMolImporter(final List files, final String stdinOpts, final boolean realTime) {
        // Only the first entry of files is used; with an empty list it gives null and the window
        // stays empty. System.in is read with stdinOpts. A name is opened without a progress
        // window in real-time mode and with one otherwise, and its resolved File is passed to the
        // pane so the title and the "file" command can use it.
        MolImporter mi = null;
        if (files.size() != 0) {
            Object f = files.get(0);
            try {
                if (f == System.in) {
                    mi = new MolImporter((InputStream) f, stdinOpts);
                } else {
                    if (realTime) {
                        mi = new MolImporter((String) f);
                    } else {
                        mi = new MolImporter((String) f, this, "Reading %p");
                    }
                    File file = mi.getFile();
                    if (file != null) {
                        viewPane.setFile(file);
                    }
                }
            } catch (FileNotFoundException ex) {//try MolImporting the string as plain text
                // When no such file exists, the argument text itself is parsed as structure data,
                // so an argument such as a SMILES string can be viewed directly.
                ByteArrayInputStream bin = new ByteArrayInputStream(((String) f).getBytes());
                try {
                    mi = new MolImporter(bin, stdinOpts);
                } catch (IOException ioex) {
                    System.err.println(f.toString() + ": not found");
                    System.exit(1);
                }
            } catch (LicenseException ex) {
                // License, format and other import errors print a message and end the process with
                // status 1.
                System.err.println(f.toString() + ": " + ex.getMessage());
                System.exit(1);
            } catch (MolFormatException ex) {
                System.err.print(f.toString() + ": ");
                ex.printStackTrace();
                System.exit(1);
            } catch (Exception ex) {
                System.err.println("Error: " + f + " is not a structure file.");
                System.exit(1);
            }

        }
        return mi;
    }

    private static void initSdfColoring(String paletteFileName) {
        // -p and -t must be given together; either one alone ends the process with status 1. With
        // neither, no palette is loaded.
        if (sdfColoringPropertyTag == null && paletteFileName != null) {
            System.err.println("Error: cannot specify palette file without property tag.\n --- Use -h for help.");
            System.exit(1);
        }
        if (sdfColoringPropertyTag != null && paletteFileName == null) {
            System.err.println("Error: cannot specify property tag without palette file.\n --- Use -h for help.");
            System.exit(1);
        }
        if (sdfColoringPropertyTag != null && paletteFileName != null) {
            sdfColoringProps = new Properties();
            try {
                // Must run before the first View is built, because the constructor reads
                // sdfColoringProps.
                sdfColoringProps.load(new FileInputStream(paletteFileName));
            } catch (FileNotFoundException e) {
                System.err.println("Error: cannot find palette file:" + paletteFileName);
                System.exit(1);
            } catch (IOException ioEx) {
                System.err.println("Error during parse of palette file.");
                System.exit(1);
            }
        }
    }

    // Geometry string format is:
    // <number>x<number>+<number>+<number>
    // All subparts are optional.

    private static Rectangle parseGeometry(String geom) {
        // Integer.MIN_VALUE marks each part that is not given, and showWindow fills those in.
        // "800x600+10+20" gives width 800, height 600, x 10 and y 20. "640x480" sets only the
        // size, "+5+7" only the position, and "10+20", which has no 'x' and starts with a digit,
        // gives x 10 and y 20.
        Rectangle r = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE);
        geom = geom.trim();
        int x = geom.indexOf('x');
        // The search for the first '+' starts at the 'x', so digits before the 'x' are never taken
        // as a position.
        int p1 = geom.indexOf('+', x >= 0 ? x : 0);
        if (x >= 0) {
            if (x > 0) {
                r.width = Integer.parseInt(geom.substring(0, x));
            }
            String s = null;
            if (p1 > x + 1) {
                s = geom.substring(x + 1, p1);
            } else
            if (p1 < 0 && x < geom.length() - 1) {
                s = geom.substring(x + 1);
            }
            if (s != null) {
                r.height = Integer.parseInt(s);
            }
        }
        // Without an 'x', a string that starts with a digit begins with the x coordinate.
        // Otherwise p1 moves past the first '+'.
        if (x < 0 && Character.isDigit(geom.charAt(0))) {
            p1 = 0;
        } else
        if (p1 >= 0) {
            p1++;
        }
        if (p1 >= 0) {
            int p2 = geom.indexOf('+', p1);
            if (p2 > p1) {
                // A part that is not a number throws NumberFormatException, which main's option
                // loop reports as an option error before ending the process.
                r.x = Integer.parseInt(geom.substring(p1, p2));
            } else
            if (p2 < 0 && p1 < geom.length()) {
                r.x = Integer.parseInt(geom.substring(p1));
            }
            if (p2 >= 0 && p2 < geom.length() - 1) {
                r.y = Integer.parseInt(geom.substring(p2 + 1));
            }
        }
        return r;
    }

    private static void showWindow(Window win, Rectangle geom) {
        // Packs first so the window has its preferred size; width and height are replaced only
        // where the geometry gives positive values.
        win.pack();
        if (geom == null) {
            geom = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        Dimension size = win.getSize();
        int w = geom.width > 0 ? geom.width : size.width;
        int h = geom.height > 0 ? geom.height : size.height;
        if (w > 0 || h > 0) {
            win.setSize(size = new java.awt.Dimension(w, h));
        }
        int x = geom.x;
        int y = geom.y;
        // A missing coordinate centers the window on that axis: on a screen 1920 pixels wide, a
        // window 800 pixels wide gets x = (1920 - 800) / 2 = 560.
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
            java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
            java.awt.Dimension scr = tk.getScreenSize();
            if (x == Integer.MIN_VALUE) {
                x = (scr.width - size.width) / 2;
            }
            if (y == Integer.MIN_VALUE) {
                y = (scr.height - size.height) / 2;
            }
        }
        win.setLocation(x, y);
        win.setVisible(true);
    }

    private String recognizeFormat(File f) {
        String format = null;
        String filename = f.getPath();
        // Splits any "{...}" options off the path. The format comes from those options, or else
        // from getUnguessableFormat on the bare file name.
        String[] fileopts = MFileFormatUtil.splitFileAndOptions(filename);
        String[] fmtopts;
        if (fileopts[1] != null) {
            fmtopts = MFileFormatUtil.splitFormatAndOptions(fileopts[1]);
            f = new File(fileopts[0]);
        } else {
            fmtopts = new String[2];
        }
        if (fmtopts[0] == null) {
            fmtopts[0] = MFileFormatUtil.getUnguessableFormat(fileopts[0]);
        }
        try {
            MolInputStream mis =
                    new MolInputStream(new FileInputStream(f), null, null, f.getPath());
            RandomAccessFile raf = new RandomAccessFile(f.getPath(), "r");
            FileInputStream fis = new FileInputStream(raf.getFD());
            // The file is examined through a progress monitor owned by this frame. The format the
            // stream reports is returned; on an IOException the trace is printed and null is
            // returned.
            ProgressMonitorInputStream pis = new ProgressMonitorInputStream(this, "Examining " + f.getPath(), fis);
            mis = new MolInputStream(new BufferedInputStream(pis),
                    fmtopts[0], null, f.getPath());
            format = mis.getFormat();
            mis.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        return format;
    }

    /*
     * The main method that sets up and runs the Application Window.
     */
    public static void main(String[] args) {
        // Options are read in order. Single-letter flags can be combined, so "-Sc 2" sets SMILES
        // display and then, since nothing follows 'c' in that word, takes 2 from the next
        // argument, while "-n500" reads 500 from the same word. Any throwable in one option, such
        // as a missing value at the end of args, prints an error and ends the process with status
        // 1.
        System.setProperty("beldetia.marvin.View.running", "true");
        String[] incFields = null;
        boolean shSmiles = false;
        boolean shFields = false;
        List files = new ArrayList();
        String stdinOpts = null;
        int startAt = STARTAT_DEFAULT;
        int maxSize = MAXSIZE_DEFAULT;
        String opt;
        int vRows = VROWS_DEFAULT;
        int vCols = VCOLS_DEFAULT;
        Rectangle geometry = null;
        int vhtype = 0;
        int debug = 0;
        boolean devel = false;
        double tabScale = -1.0;
        String paletteFileName = null;
        boolean realTime = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            try {
                if (arg.startsWith("--")) {
                    if (arg.equals("--help")) {
                        System.out.print(help);
                        System.out.flush();
                        return;
                    } else if (arg.equals("--debug")) {
                        debug++;
                    } else if (arg.equals("--devel")) {
                        devel = true;
                    } else if (arg.equalsIgnoreCase("--geometry")) {
                        // The next argument is consumed as the geometry string.
                        geometry = parseGeometry(args[++i]);
                    } else if (arg.equalsIgnoreCase("--gridbag")) {
                        vhtype = 1;
                    } else if (arg.equalsIgnoreCase("--spreadsheet")) {
                        vhtype = 2;
                    } else if (arg.equalsIgnoreCase("--tabscale")) {
                        String s = args[++i];
                        // "uniform" is mapped to 26.4; any other value must parse as a double.
                        if (s.equals("uniform")) {
                            tabScale = 26.4;
                        } else {
                            try {
                                tabScale = Double.valueOf(s).doubleValue();
                            } catch (NumberFormatException ex) {
                                System.err.println("Error in option --tabScale: value can only be a number or \"uniform\"");
                                System.exit(1);
                            }
                        }
                    } else if (arg.equals("--real-time")) {
                        realTime = true;
                    } else if (arg.equals("--disposeonexit")) {
                        shouldExit = false;
                    } else if (arg.equals("--desktoplauncher")) {
                        // accepted and ignored
                    } else {
                        // Unknown long options only warn, and parsing goes on.
                        System.err.println("WARNING: Unknown option " + arg + " --- Use -h for help.");
                    }
                } else if (arg.equals("-")) {
                    files.add(System.in);
                } else if ((arg.startsWith("-(") && arg.endsWith(")")) ||
                        (arg.startsWith("-{") && arg.endsWith("}"))) {
                    // "-{opts}" or "-(opts)" reads standard input with the text between the
                    // brackets as import options; "-{F}" gives stdinOpts "F".
                    files.add(System.in);
                    stdinOpts = arg.substring(2, arg.length() - 1);
                } else if (arg.startsWith("-")) {
                    for (int j = 1; j < arg.length(); j++) {
                        char c = arg.charAt(j);
                        switch (c) {
                            case 'h':
                                System.out.println(help);
                                return;
                            case 'S':
                                shSmiles = true;
                                break;
                            case 'n':
                                try {
                                    // If no number follows the letter, the parse fails and the
                                    // next argument is consumed instead; j jumps to the end only
                                    // when the same word held the number.
                                    maxSize = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } catch (Throwable e) {
                                    maxSize = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 's':
                                try {
                                    startAt = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } catch (Throwable e) {
                                    startAt = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'c':
                                try {
                                    vCols = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } catch (Throwable e) {
                                    vCols = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'r':
                                try {
                                    vRows = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } catch (Throwable e) {
                                    vRows = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'f':
                                // "ID:name:stock" gives the fields ID, name and stock in that
                                // order; "all" leaves incFields null but still turns field display
                                // on.
                                opt = arg.substring(j + 1);
                                j = arg.length();
                                if (opt.equals("")) {
                                    opt = args[++i];
                                }
                                if (!opt.equals("all")) {
                                    StringTokenizer st = new StringTokenizer(opt, ":");
                                    int n = st.countTokens();
                                    incFields = new String[n];
                                    for (int t = 0; t < n; t++) {
                                        incFields[t] = st.nextToken();
                                    }
                                }
                                shFields = true;
                                break;
                            case 'p':
                                try {
                                    paletteFileName = arg.substring(j + 1);
                                    // An empty rest of the word is turned into an exception so the
                                    // catch takes the next argument as the file name; -t below
                                    // works the same way.
                                    if (paletteFileName.length() == 0) {
                                        throw new Exception();
                                    }
                                    j = arg.length();
                                } catch (Throwable e) {
                                    paletteFileName = args[++i];
                                }
                                break;
                            case 't':
                                try {
                                    sdfColoringPropertyTag = arg.substring(j + 1);
                                    if (sdfColoringPropertyTag.length() == 0) {
                                        throw new Exception();
                                    }
                                    j = arg.length();
                                } catch (Throwable e) {
                                    sdfColoringPropertyTag = args[++i];
                                }
                                break;
                            default:
                                System.err.println("WARNING: Error in option " + arg + " --- Use -h for help.");
                        }
                    }
                } else {
                    files.add(arg);
                }
            } catch (Throwable e) {
                System.err.println("Error in option: " + arg + " --- Use -h for help.");
                if (debug != 0) {
                    e.printStackTrace();
                }
                System.exit(1);
            }
        }
        // Must come before createInEDT, because the constructor hands the palette to the table.
        initSdfColoring(paletteFileName);
        final View w = createInEDT(startAt, maxSize, shSmiles, shFields,
                incFields, vCols, vRows, vhtype);
        w.viewPane.setTabScale(tabScale);
        w.viewPane.setDebug(debug);
        w.viewPane.setExperimentalEnabled(devel);

        // A file that a macOS open event queued before this window existed is added to the input
        // list.
        if (fileWaittingForDisplay != null) {
            files.add(fileWaittingForDisplay);
            fileWaittingForDisplay = null;
        }

        // openFile may already have loaded a file into this window, in which case the command-line
        // input is skipped.
        if (!w.hasInitalized) {
            w.loadMolFiles(files, stdinOpts, realTime);
        }

        final Rectangle fgeometry = geometry;
        // The title and showWindow run on the event dispatch thread after loading has started.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                w.setTitle(w.getPreferredTitle());
                View.showWindow(w, fgeometry);
            }
        });
    }
    /**
     * Set by loadMolFiles; openFile uses it to choose between queueing a file and loading it at
     * once, and main skips its own loading when it is already set.
     */
    private boolean hasInitalized = false;

    private void loadMolFiles(final List files, final String stdinOpts, final boolean realTime) {
        // Set before any import starts, so a later openFile sees this window as already loading.
        hasInitalized = true;
        MolImporter mi = null;
        mi = createCmdLineMolImporter(files, stdinOpts, realTime);
        if (mi != null) {
            if (realTime) {
                readStreamRT(mi);
            } else {
                TableSupport tblsup = viewPane.getTableSupport();
                try {
                    // startNow reports failures as InterruptedException or
                    // InvocationTargetException; either one prints the trace and ends the process
                    // with status 1.
                    tblsup.startNow(mi, getInputName());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    System.exit(1);
                } catch (InvocationTargetException ex) {
                    ex.getTargetException().printStackTrace();
                    System.exit(1);
                }
            }
        }
    }
    
    /*
     * called from AppleEvent handler only.
     */
    private static void openFile(String filename) {
        // With one window, a file goes into that window if its first molecule is absent or empty:
        // it is queued if the window has not loaded yet, or loaded at once if it has. A window
        // that already shows a molecule causes a new window to be opened.
        if (viewWindows.size() == 1) {
            //only one View window exists
            View w = (View) viewWindows.get(0);
            Molecule m = w.viewPane.getM(0);
            if (m != null && !m.isEmpty()) {
                //there is already a molecule in the window -> opening a new one
                openFileInNewWindow(filename);
            } else {
                if (!w.hasInitalized) {
                    fileWaittingForDisplay = filename;
                    //prepare for running with an AppleEvent -> opening a file into an empty window
                } else {
                    List<String> files = new ArrayList<String>();
                    files.add(filename);
                    w.loadMolFiles(files, null, false);
                }
                w.setTitle(w.getPreferredTitle());
            }
        } else
        if (viewWindows.size() == 0) {
            //even the first View object has not finished yet -> start
            fileWaittingForDisplay = filename;
        } else {
            //more than one window
            openFileInNewWindow(filename);
        }
    }

    private static void openFileInNewWindow(String filename) {
        final View w;
        // createInEDT blocks on invokeAndWait, which cannot be used from the event dispatch thread
        // itself, so on that thread the frame is built directly.
        if (!EventQueue.isDispatchThread()) {
            //create the window in the event dispatch thread and wait for it
            w = createInEDT(STARTAT_DEFAULT, MAXSIZE_DEFAULT, false, false,
                null, VCOLS_DEFAULT, VROWS_DEFAULT, 0);
        } else {
            w = new View(STARTAT_DEFAULT, MAXSIZE_DEFAULT, false, false,
                null, VCOLS_DEFAULT, VROWS_DEFAULT, 0);
        }
        // A new window gets the same settings main uses when no options are given.
        w.viewPane.setTabScale(-1.0);
        w.viewPane.setDebug(0);
        w.viewPane.setExperimentalEnabled(false);
        List<String> files = new ArrayList<String>();
        files.add(filename);
        w.loadMolFiles(files, null, false);

        final Rectangle fgeometry = null;//by default, no custom geom
        // Showing the window is moved onto the event dispatch thread when the caller is not
        // already on it.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    w.setTitle(w.getPreferredTitle());
                    showWindow(w, fgeometry); //window will be visible
                }
            });
        } else {
            w.setTitle(w.getPreferredTitle());
            showWindow(w, fgeometry);
        }
    }

    private static void closeAll() {
        // The first pass stops, with no window closed, as soon as any window cancels its exit.
        for (int i = viewWindows.size() - 1; i >= 0; i--) {
            View w = (View) viewWindows.elementAt(i);
            if (w.viewPane.isExitCanceled()) {
                return;
            }
        }
        // Windows are closed from last to first because windowClosing removes each one from
        // viewWindows, which keeps the remaining indices valid.
        for (int i = viewWindows.size() - 1; i >= 0; i--) {
            View w = (View) viewWindows.elementAt(i);
            w.windowClosing(null);
        }
    }
}
