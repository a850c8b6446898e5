package beldetia.marvin;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.SplashScreenUtils;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Window class of MarvinSketch.
 */
@SuppressWarnings("serial")
public class Sketch extends JFrame
                    implements WindowListener,
                               ActionListener, PropertyChangeListener,
                               Serializable {

    /**
     * Resource bundle.
     */
    private static final ResourceBundle RESOURCES;
    
    /**
     * List of all windows in the application.
     *
     * @see Sketch#Sketch
     * @see Sketch#close
     * @see Sketch#main
     */
    private static Vector sketchWindows = new Vector();

    /**
     * The central pane of the sketch window.
     */
    private MSketchPane sketchPane;
    
    /**
     * The output serialization file name.
     */
    private String outSerName;

    private static final String BEGIN_DATA = "<BEGIN_MARVIN_OLE_DATA>";
    private static final String END_DATA = "<END_MARVIN_OLE_DATA>";
    private static final String BEGIN_IMAGE_PATH = "<BEGIN_MARVIN_OLE_IMAGE_PATH>";
    private static final String END_IMAGE_PATH = "<END_MARVIN_OLE_IMAGE_PATH>";
    
    private static boolean isOleMode = false;
    
    /**
     * Simple class to integrate the creation of a window
     * with the event handler thread.
     */
    private static class ShowWindow implements Runnable {

        private JFrame win;

        ShowWindow(JFrame w) {
            win = w;
        }

        public void run() {
            win.pack();
            win.setLocationRelativeTo(null);
            win.setVisible(true);
        }
    }

    //Mac_OSX specific open/quit event handler
   
    /**
     * AppEventHandler hooks up open and quit menu item on Macintosh
     */
    private static class AppEventHandler implements PropertyChangeListener {
        private OSXHelper helper;

        /**
         * Creates the default handler on Mac OS, returns null elsewhere
         * or if the handler cannot be created.
         */
        public static AppEventHandler getDefaultAppEventHandler() {
            if (Environment.MACOS) {
                try {
                    OSXHelper       osxHelper;

                    osxHelper = OSXHelper.getNewInstance();
                    return new AppEventHandler(osxHelper);
                } catch(Exception e) {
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
        
        public void propertyChange(PropertyChangeEvent ev) {
            String name = ev.getPropertyName();
            // "apple.OpenFile" carries the file name as its new value; "apple.Quit" closes all
            // windows, and closeAll stops at the first refusal.
            if (name.equals("apple.OpenFile")) {
                openFile((java.lang.String)ev.getNewValue());
            } else if(name.equals("apple.Quit")) {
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
     * Creates a new Sketch object with the specified settings.
     * @param inSerName the name of the serialized file to load the pane from,
     *          or null to create a new pane
     * @param settings the settings, used to initialize the MSketchPane belonging to the
     *          Sketch
     * @param devel whether experimental features are enabled
     */
    private Sketch(String inSerName, UserSettings settings, boolean devel) {
        super();
        initActions();
        sketchWindows.addElement(this);
        setTitle("MarvinSketch " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        // A pane that cannot be loaded from a serialized file ends the process with status 1,
        // because there is nothing to show.
        if (inSerName != null) {
            sketchPane = loadBeanState(inSerName);
            if (sketchPane == null) {
                System.exit(1);
            }
        } else {
            Environment.setSkinEnabled(true);
            
            sketchPane = new MSketchPane(settings);
            sketchPane.setExperimentalEnabled(devel);
            // In OLE mode the pane gets no exit confirmation and no ini saving; the OLE update
            // prompt in close() takes their place.
            if (isOleMode) {
                sketchPane.setConfirmExit(false);
            }
            sketchPane.setSaveIniEnabled(!isOleMode);
        }
        addKeyListener(sketchPane);
        setContentPane(sketchPane);
        sketchPane.addActionListener(this);
        sketchPane.addPropertyChangeListener(this);
        // A deserialized pane's menu bar was already moved to the frame by loadBeanState, so only
        // a new pane's menu bar is moved here.
        if (inSerName == null) {
            JMenuBar menubar = sketchPane.getJMenuBar();
            customizeMenuBar(menubar);
            sketchPane.setJMenuBar(null);
            setJMenuBar(menubar);
        }
        // Whenever the pane rebuilds its menu bar, the same customization is applied again and the
        // bar is put on the frame.
        sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
                    public void menuBarChanged(JMenuBar menubar) {
                        customizeMenuBar(menubar);
                        setJMenuBar(menubar);
                        validate();
                    }
                });
        URL iconUrl = getClass().getResource("/beldetia/icons/marvin/msketch24.png");
        Image img = new ImageIcon(iconUrl).getImage();
        setIconImage(img);
    }

    /**
     * Customizes the menubar of MSketchPane for stand-alone use.
     */
    private void customizeMenuBar(JMenuBar menubar) {
        // An empty or missing menu bar is left alone, because item 0 is taken to be the File menu.
        if (menubar == null || menubar.getMenuCount() == 0) {
            return;
        }

        boolean ismac =
            System.getProperty("os.name").indexOf("Mac") >= 0;
        String jver = System.getProperty("java.version");
        // Java 1.3 used a different property name for the Mac screen menu bar, matching the static
        // initializer.
        String macmenu = System.getProperty(jver.startsWith("1.3") ?
                                            "com.apple.macos.useScreenMenuBar" :
                                            "apple.laf.useScreenMenuBar");
        JMenu filemenu = menubar.getMenu(0);
        // Toggling the selection seems to make the menu build its items before they are read;
        // without shown code for this, only the two calls themselves are certain.
        filemenu.setSelected(true);
        filemenu.setSelected(false);
        boolean hasExit = false;
        for (int j = 0; j < filemenu.getItemCount(); ++j) {
            JMenuItem mi;
            if ((mi = filemenu.getItem(j)) == null) {
                continue;
            }
            String cmd = mi.getActionCommand();
            // The "new" item is replaced by a "new" submenu that holds the original item,
            // relabeled "clearDesk", plus a new-window item. The index j then points at the
            // submenu, which has no "new" command, so it is not processed again.
            if (cmd.equals("new")) {
                filemenu.remove(j);
                JMenu newMenu = SwingUtil.createMenu(RESOURCES, "new");
                filemenu.insert(newMenu, j);
                newMenu.add(mi);
                SwingUtil.initButton(mi, RESOURCES, "clearDesk");
                newMenu.add(new JMenuItem(newWindowAction));
            } else if (cmd.equals("exit")) {
                hasExit = true;
            }
        }
        // An Exit item is added only when none exists and the Mac screen menu bar is not in use,
        // since there the application menu already provides Quit.
        if (!hasExit &&
            !(ismac && macmenu != null && macmenu.equals("true"))) {
            filemenu.addSeparator();
            JMenuItem mi;
            filemenu.add(mi = new JMenuItem(exitAction));
            mi.setActionCommand("exit");
        }
    }

    /**
     * New window action.
     */
    private final Action newWindowAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ev) {
		    Sketch w =
		    	new Sketch(null, sketchPane.getUserSettings(),
		    	           sketchPane.isExperimentalEnabled());
		    // The window is packed and shown on the event dispatch thread.
		    SwingUtilities.invokeLater(new ShowWindow(w));
		}
	};

    /**
     * Exit action.
     */
    private final Action exitAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ev) {
		    // First pass: every window is asked whether exit is canceled before any window is
		    // closed, so one refusal leaves all windows open.
		    for (int i = sketchWindows.size(); --i >= 0; ) {
				Sketch w = (Sketch)sketchWindows.elementAt(i);
				if (w.sketchPane.isExitCanceled()) {
				    return;
				}
		    }
		    // Iterates backwards because close() removes the window from sketchWindows. Closing
		    // the last window calls System.exit, so the loop never finishes normally.
		    for (int i = sketchWindows.size(); --i >= 0; ) {
				Sketch w = (Sketch)sketchWindows.elementAt(i);
				w.close();
		    }
		}
	};

    /**
     * Initializes the actions for the menubar.
     * @see Sketch#newWindowAction
     * @see Sketch#exitAction
     */
    private void initActions() {
		SwingUtil.initAction(exitAction, RESOURCES, "exit",
			SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
		SwingUtil.initAction(newWindowAction, RESOURCES, "newWindow",
			SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
    }

    /**
     * Opens the given file with Marvin Sketch
     *
     */
    private static void openFile(String filename) {
        // A single window whose pane is still empty is reused for the file; otherwise the file
        // gets a new window so existing work is not replaced.
        if (sketchWindows.size() == 1) {
            Sketch w = (Sketch)sketchWindows.get(0);
            if(w.sketchPane.getMol().isEmpty()) {
                w.sketchPane.setMol(filename);
            } else {
                openFileInNewWindow(filename);
            }
        } else if(sketchWindows.size() == 0) {
            // No window exists yet, so the name is parked here. main() adds it to the list of
            // files to open once argument parsing is done.
            fileWaittingForDisplay = filename;
        } else {
            openFileInNewWindow(filename);
        }
    }

    /**
     * Opens the given file with new Marvin Sketch
     *
     */
    private static void openFileInNewWindow(String filename) {
        // The new window takes its settings and experimental flag from the most recently created
        // window. The caller has already made sure the list is not empty.
        int lastIndex = sketchWindows.size()-1;
        Sketch parentWindow = (Sketch)sketchWindows.get(lastIndex);
        Sketch w = new Sketch(null,
                              parentWindow.sketchPane.getUserSettings(),
                              parentWindow.sketchPane.isExperimentalEnabled());
        SwingUtilities.invokeLater(new ShowWindow(w));
        // The window is shown later on the event thread, but the molecule is loaded right away, so
        // loading does not wait for the window to appear.
        w.sketchPane.setMol(new File(filename),null);
    }

    /**
     * Closes all sketch windows; stops at the first window that
     * refuses to close.
     */
    private static void closeAll() {
        while (sketchWindows.size() > 0) {
            Sketch w = (Sketch)sketchWindows.get(0);
            if (w.close()) {
                if(sketchWindows.indexOf(w) > -1) {
                    sketchWindows.remove(w);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Closes the sketch window. In stand-alone application when the last sketch window
     * closes, this method terminates the application.
     */
     private boolean close() {
         // A canceled exit leaves the window open and in sketchWindows, and the false return stops
         // closeAll().
         if (sketchPane.isExitCanceled()) {
             return false;
         }
         // In OLE mode the host reads stdout. The structure is written as MRV between the data
         // markers, then the path of an EMF preview between the image path markers. If the image
         // fails, only the data block is sent.
         if (isOleMode && sketchPane.isLoadedMolModified()) { 
             int answer = 0;
             answer = JOptionPane.showConfirmDialog(this, "Would you like to update the Marvin OLE object?", "Update Marvin OLE", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
             if(answer == JOptionPane.YES_OPTION) {
                 System.out.print(BEGIN_DATA + sketchPane.getMol("mrv") + END_DATA);
                 try {
                     File tempfile = createImageTempFile();
                     System.out.print(BEGIN_IMAGE_PATH + tempfile.getCanonicalPath() + END_IMAGE_PATH);
                 } catch (Exception ex) {
                     System.err.println("Cannot create temporary file");
                 }                
             }
         }
        sketchPane.exit();
        setVisible(false);
        dispose();
        // Removal must happen before the size check so that the last window's close triggers
        // application exit.
        sketchWindows.remove(this);
        if (sketchWindows.size() == 0) {
            boolean success = true;
            // Listeners are removed before serializing so this window is not written along with
            // the pane's listener lists.
            if (outSerName != null) {
                sketchPane.removeActionListener(this);
                sketchPane.removePropertyChangeListener(this);
                success = saveBeanState(outSerName);
            }
            if (aeh != null) {
                aeh.dispose();
            }
            // The exit status is 1 only when serialization was requested and failed.
            System.exit(success ? 0 : 1);
        }
        return true;
    }

    // WindowListener implementations

    /**
     * Does nothing.
     * @param ev a WindowEvent object
     */
    public void windowOpened(WindowEvent ev) {
    }

    /**
     * Does nothing.
     * @param ev a WindowEvent object
     */
    public void windowClosed(WindowEvent ev) {
    }
    
    /**
     * Calls the <code>close</code> method of the Sketch window.
     * @param ev a WindowEvent object
     * @see Sketch#close
     */
    public void windowClosing(WindowEvent ev) {
       close();
    }
    
    /**
     * Does nothing.
     * @param ev a WindowEvent object
     */
    public void windowIconified(WindowEvent ev) {
    }
    
    /**
     * Does nothing.
     * @param ev a WindowEvent object
     */
    public void windowDeiconified(WindowEvent ev) {
    }
    
    /**
     * Does nothing.
     * @param ev a WindowEvent object
     */
    public void windowActivated(WindowEvent ev) {
    }
    
    /**
     * Does nothing.
     * @param ev a WindowEvent object
     */
    public void windowDeactivated(WindowEvent ev) {
    }

    //ActionListener implementation

    /**
     * Calls the <code>close</code> method of the Sketch window if the action
     * command is "close".
     * @param ev an ActionEvent object
     * @see Sketch#close
     */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd != null) {
            if (cmd.equals("close")) {
                close();
            }
        }
    }

    private static AppEventHandler aeh = null;

    /**
     * Sets the title of the Sketch window according to the file opened.
     *
     * @param ev a PropertyChangeEvent object
     */
    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
        if (name.equals("file")) {
            File f = (File)ev.getNewValue();
            if (f != null) {
                if (!isOleMode) {
                    setTitle(f.getName() + " - MarvinSketch " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
                } else {
                    setTitle("MarvinSketch " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
                }
            } else {
                setTitle("MarvinSketch " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION);
            }
        }
    }

    // Serialization

    /**
     * Saves the sketch pane of this window into the specified serialized file.
     *
     * @param fname the full name of the serialized file to create
     * @return a boolean value, which is <code>true</code> if the serialization
     *          succeeded without errors
     */
    private boolean saveBeanState(String fname) {
        try {
            FileOutputStream out =
            	new FileOutputStream(fname);
            ObjectOutputStream oos =
            	new ObjectOutputStream(out);
            // The menu bar is moved into the pane only while it is written, so the stored pane
            // carries it, and is moved back to the frame afterwards.
            JMenuBar menubar = getJMenuBar();
            sketchPane.setJMenuBar(menubar);
            setJMenuBar(null);
            oos.writeObject(new MSketch(sketchPane));
            setJMenuBar(menubar);
            sketchPane.setJMenuBar(null);
            out.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Loads a sketch pane from the specified serialized file.
     *
     * @param fname the full name of the serialized file to load
     * @return the loaded pane, or null if the file does not exist, cannot be
     *          read or does not contain a sketch pane
     */
    private MSketchPane loadBeanState(String fname) {
        try {
            FileInputStream in =
            	new FileInputStream(fname);
            ObjectInputStream ois =
            	new ObjectInputStream(in);
            Object loaded = ois.readObject();
            MSketchPane newPane;
            // Both an MSketch wrapper and a bare MSketchPane are accepted; any other object is
            // rejected with null.
            if (loaded instanceof MSketch) {
                newPane = ((MSketch)loaded).getMSketchPane();
            } else if (loaded instanceof MSketchPane) {
                newPane = (MSketchPane)loaded;
            } else {
                System.err.println("Cannot deserialize " + loaded);
                return null;
            }
            // Mirror of saveBeanState: the menu bar stored with the pane is moved to the frame.
            setJMenuBar(newPane.getJMenuBar());
            newPane.setJMenuBar(null);
            in.close();
            return newPane;
        } catch (FileNotFoundException ex) {
            System.err.println(fname + " not found");
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static String fileWaittingForDisplay = null;

    /**
     * Receives command-line parameters as arguments. In a command-line
     * argument, any string that does not start with a '-' sign is interpreted
     * as the name of a file. The file is loaded into a new Sketch window.
     * A single '-' sign means that the structure is imported from the standard
     * input (use '-' with command-line piping). If there are no file
     * arguments, the application opens one empty Sketch window.
     *
     * @Option -h shows the help text describing the options
     *         --deserialize reads the application state from MarvinSketch.ser
     *         --debug turns on debugging
     *         --serialize serializes the application state in MarvinSketch.ser
     *            when the application exits
     * @param args command-line arguments
     */
    public static void main(String[] args) {

        String splashScreenPath = System.getProperty("splash");
        SplashScreenUtils.showSplashScreen(
        		splashScreenPath != null && splashScreenPath.contains("-red") 
        			? SplashScreenUtils.Product.MarvinSketch_NET 
        			: SplashScreenUtils.Product.MarvinSketch,
           		Sketch.class.getResource(splashScreenPath ==  null 
        			? "beans/splash/sketch-splash-blue.jpg" 
    				: splashScreenPath));
        
		Vector molstrs = new Vector();
		int debug = 0;
		boolean devel = false;
		String inSerName = null;
		String outSerName = null;
		String stdinOpts = null;
		
		String strhelp = "MarvinSketch " + MSketchPane.VERSION + ", (C) 2000-2011 Example Labs.\n" +
						"Licenses of additionally used third party programs can be found in license.html".intern() + "\n" +
						"Online version: http://www.vendor.example/marvin/license.html \n".intern() +
						"Usage: msketch [options] [files or URLs...]\n".intern() +
						"Options:\n".intern() +
						"-h  --help     this help message\n".intern() +
						"-              import a structure from standard input\n".intern() +
						"--debug        debug mode\n".intern() +
						"--serialize    write state into the file MarvinSketch.ser at exit\n".intern() +
						"--deserialize  read state from the file MarvinSketch.ser at start".intern();

		for (int i = 0; i < args.length; i++) {
		    String arg = args[i];
		    if (arg.startsWith("--")) {
		        if (arg.equals("--help")) {
		            System.out.println(strhelp);
		            return;
		        } else if (arg.equals("--debug")) {
		            ++debug;
		        } else if (arg.equals("--serialize")) {
		            // Both options use a fixed file in the working directory. With --deserialize,
		            // every window loads the same file.
		            outSerName = "MarvinSketch.ser".intern();
		        } else if (arg.equals("--deserialize")) {
		            inSerName = "MarvinSketch.ser".intern();
		        } else if (arg.equals("--devel")) {
		            devel = true;
		        } else if (arg.equals("--desktoplauncher")) {
		                //do nothing
                } else if (arg.equals("--olemode")) {
                    isOleMode = true;
		        } else {
		            System.err.println("WARNING: Unknown option " + args[i]);
		        }
		    } else if (arg.equals("-")) {
		        molstrs.addElement("-".intern());
            } else if (arg.startsWith("-(") && arg.endsWith(")") || arg.startsWith("-{") && arg.endsWith("}")) {
                molstrs.addElement("-".intern());
                stdinOpts = arg.substring(2, arg.length() - 1);
			} else if (arg.startsWith("-")) {
                // Each character after a single "-" is a short option; only 'h' is known.
                for (int j = 1; j < arg.length(); j++) {
                    char c = arg.charAt(j);
                    switch (c) {
                    case 'h':
                        System.out.println(strhelp);
                        return;
                    default:
                        System.err.println("WARNING: Unknown option -" + c);
                    }
		        }
		    } else {
		        molstrs.addElement(arg);
		    }
		}

        // Takes a file that arrived through the Mac open-file event before any window existed.
        if (fileWaittingForDisplay != null) {
            molstrs.addElement(fileWaittingForDisplay);
            fileWaittingForDisplay = null;
        }
		// The empty string stands for one window with no file.
		if (molstrs.size() == 0) {
		    molstrs.addElement("".intern());
		}

		UserSettings settings = new UserSettings();

		for (int i = 0; i < molstrs.size(); i++) {
		    String s = (String)molstrs.elementAt(i);
		    Sketch w = new Sketch(inSerName, settings, devel);
		    if (debug > 0) {
				w.sketchPane.setDebug(debug);
		    }
		    w.outSerName = outSerName;
	
		    SwingUtilities.invokeLater(new ShowWindow(w));
	
		    boolean isdir = false;
		    if (s.equals("-")) {
				MolImporter mi = null;
				try {
				    w.sketchPane.beginHourglass();
				    mi = new MolImporter(System.in, stdinOpts);
				    Molecule m = new RgMolecule();
				    MDocument doc = mi.readDoc(null, m);
		
				    // Structures with fewer than 2 dimensions get a 2D layout before display.
				    if (m.getDim() < 2) {
						m.clean(2, null);
				    }
                    w.sketchPane.setDocument(doc);
				} catch (IOException ioe) {
				    w.sketchPane.showErrorDialog(
					"Read error on the standard input:\n" + ioe.getMessage(), ioe);
				} finally {
				    if (mi != null) {
						try {
						    mi.close();
						} catch (IOException ex) {
						    ex.printStackTrace();
						}
				    }
				    w.sketchPane.endHourglass();
				}
		    } else if (s.length() != 0) {
				File f = new File(s);
				// A directory opens an empty window and then the file-open dialog in that
				// directory. An existing file is loaded as a file; any other string goes to setMol
				// as text, for example a URL.
				if (f.isDirectory()) {
                    isdir = true;
                    w.sketchPane.setDirectory(f);
				} else if (f.isFile()) {
				    w.sketchPane.setMol(f, null);
				} else {
				    w.sketchPane.setMol(s);
				}
		    }
		    if (isdir) {
                w.sketchPane.showFileOpenDialog();
		    }
		}
		MarvinSplashScreen.disposeSplash();
	}

    /*
     * Keep the elements for the resource file loaded and static
     */
    static {
        // Set ScreenMenuBar for Mac if it's neccessary
        String jver = System.getProperty("java.version");
        // This must be set before any Swing component is created, which is why it is in the static
        // initializer.
        System.setProperty(jver.startsWith("1.3") ?
                             "com.apple.macos.useScreenMenuBar" : 
                             "apple.laf.useScreenMenuBar",
                           "true");

        // The application cannot run without its resource bundle, so a missing bundle ends the
        // process.
        ResourceBundle bundle = null;
        try {
            bundle = MarvinPane.getResourceBundle(Sketch.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Sketch.properties not found");
            System.exit(1);
        }
        RESOURCES = bundle;
        
        // The handler is null except on Mac OS, so it is checked for null before use.
        aeh = AppEventHandler.getDefaultAppEventHandler();
        Environment.installPlasticLookAndFeel(false);
    }

    /**
     * Creates a temporary EMF image file from the molecule stored in the sketch pane.
     * 
     * @return The created temporary file.
     * @throws IOException If the file cannot be written.
     * @throws MolFormatException If the molecule cannot be imported.
     * @throws MolExportException If the molecule cannot be exported.
     */
    private File createImageTempFile() throws IOException, MolFormatException, MolExportException, FileNotFoundException {
        // The suffix has no dot, so the file name ends in "emf" rather than ".emf".
        File tempfile = File.createTempFile("ole", "emf");
        FileOutputStream outputStream = new FileOutputStream(tempfile);
        MolExporter exporter = new MolExporter(outputStream, "emf");
        exporter.write(MolImporter.importMol(sketchPane.getMol("mrv")));
        exporter.close();
        outputStream.close();
        return tempfile;
    }
}
