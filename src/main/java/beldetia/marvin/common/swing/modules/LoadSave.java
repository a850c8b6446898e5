/*
 * Loads molecule files into a Swing molecule panel and saves the panel's molecules back to files,
 * using file choosers and option dialogs to ask the user. The panel drives it through callback:
 * "setCommand" stores an Object array indexed by I_FILE to I_MOLCOUNT. With inNewThread set, a
 * one-shot Swing Timer later hands that array to actionPerformed on the event thread, where the
 * choosers and prompts run; with it cleared, save commands run at once. The file work itself is
 * done by a child LoadSave that copies this one's state and runs run() on its own thread. After an
 * open that returns true, or a successful non-"save" save, the child queues itself on the event
 * thread with secondRun set, copies its results back to the parent and notifies the panel.
 * prepareSaving converts the molecule into header, body and footer strings or bytes and picks a
 * save mode; save then recreates the file, replaces one record's byte range (offsets from examine
 * as start/end pairs), or appends.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeViewAccessory;
import beldetia.marvin.common.swing.MoleculeViewer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * One class fills three roles. CallbackIface takes commands from the panel, ActionListener
 * receives the one-shot Timer that defers a command, and Runnable serves both the worker thread
 * and the later pass on the event thread. An instance is either the panel-side parent (parent ==
 * null) or a short-lived child created for a single load or save.
 */
public class LoadSave extends
        LoadSaveBase implements CallbackIface, ActionListener, Runnable {

    /**
     * These are the result codes of prepareSaving and confirmOverwrite, and save switches on them.
     * SAVE_NO makes the save-as loops show the chooser again. SAVE_CANCEL ends the operation
     * without writing. SAVE_OVERWRITE and SAVE_SAMERECORD both replace one record, and only
     * SAVE_OVERWRITE asks which record.
     */
    private static final int SAVE_CANCEL = 0;
    private static final int SAVE_NO = 1;
    private static final int SAVE_OVERWRITE = 2;
    private static final int SAVE_RECREATE = 3;
    private static final int SAVE_APPEND = 4;
    private static final int SAVE_SAMERECORD = 5;

    /**
     * This line break is used when the target file has no CR or LF from which its own line ending
     * could be learned.
     */
    private static final String SYSTEM_EOL =
        System.getProperty("line.separator");

    /**
     * These are slots in the command array. I_FILE and I_MOL may be null. I_MOLCOUNT is read only
     * for saveAll and saveMore. An "open" array of exactly four elements starts a background load;
     * an "open" array of any other length only hands the file to the panel.
     */
    protected static final int I_FILE = 0;
    protected static final int I_FMT = 1;
    protected static final int I_CMD = 2;
    protected static final int I_MOL = 3;
    protected static final int I_MOLCOUNT = 4; /* molecule count for saveAll/saveMore */

    /**
     * A child receives this same array reference. So when savePerformed rewrites I_CMD to
     * "saveAs", every instance holding the array sees the change.
     */
    protected Object[] command;

    /**
     * This stays null on the panel-side instance. In a child it points to the instance that
     * created it, and the child's second run copies its results back into that instance.
     */
    private LoadSave parent = null;
    /**
     * Set just before a child reposts itself with SwingUtilities.invokeLater. The next run() then
     * only copies results to the parent instead of repeating the load or save.
     */
    private boolean secondRun = false;

    /**
     * Zero-based record number of the molecule that was last opened as a single record, or last
     * overwritten or appended. A value of -1 means no single record is known. sdfOverwrite offers
     * this value as the default record.
     */
    private int importedMoleculeIndex = -1;
    private File moleculeFile = null, cwd=null;
    private String format = null;
    private Molecule molecule = null;
    private boolean moleculeIsReaction = false;
    private boolean saveMoreMols = false;

    /**
     * When false, save commands run synchronously in the caller's thread, and no second run is
     * scheduled after saving.
     */
    private boolean inNewThread = true;
    /**
     * prepareSaving fills exactly one of these triples, chosen by whether the export module
     * produced a String body. saveAs and prepareSaving null both triples, so stale output from an
     * earlier save is never written.
     */
    private String moleculeHeaderStr = null, moleculeStr = null, 
        moleculeFooterStr = null;
    private byte[] 
        moleculeHeaderData = null, moleculeData = null, moleculeFooterData = null;
    /**
     * Set by prepareSaving or confirmOverwrite before a child is created. The child copies it and
     * save uses it to choose how to write.
     */
    private int saveMode = SAVE_CANCEL;
    private int debug = 0;
    private int[] icells = null; /* cell indexes after saveMore */
    /**
     * It is passed to enterMolIndexesForOpen as the default record, and a negative value becomes
     * record 0 there.
     */
    private int molPosition = -1; /* molecule position after loading a multistructure file */
    /**
     * When set, the "name" output format becomes "name:ignoreErrors" (see handleSilentMode).
     */
    private boolean silentMode = false;

    /**
     * The panel-side instance starts in the default directory and has no panel until
     * callback("setMolPanel") is called.
     */
    public LoadSave() {
        super();
        this.cwd = getDefaultDirectory();
    }

    /**
     * Builds the worker for one load or save. It copies the parent's panel, format, command,
     * molecule, output buffers and save mode, then immediately starts a thread that executes
     * run(). Every field run() needs must therefore be set before the last line. Calling setCwd
     * after getDefaultDirectory lets the target file's folder replace the default.
     */
    private LoadSave(LoadSave p, File f, int position) {
        super();
        parent = p;
        molPanel = p.molPanel;
        debug = p.debug;
        moleculeFile = f;
        cwd = getDefaultDirectory();
        setCwd(f);
        format = p.format;
        command = p.command;
        molecule = p.molecule;
        moleculeIsReaction = p.moleculeIsReaction;
        saveMoreMols = p.saveMoreMols;
        icells = p.icells;

        moleculeHeaderStr = p.moleculeHeaderStr;
        moleculeStr = p.moleculeStr;
        moleculeFooterStr = p.moleculeFooterStr;
        moleculeHeaderData = p.moleculeHeaderData;
        moleculeData = p.moleculeData;
        moleculeFooterData = p.moleculeFooterData;

        importedMoleculeIndex = p.importedMoleculeIndex;
        saveMode = p.saveMode;
        molPosition = position;
        // The thread starts here, inside the constructor. A caller that clears its own molecule
        // after creating the child, as savePerformed does, does not affect the child, which
        // already holds the reference.
        new Thread(this).start();
    }

    /**
     * Returns the default file chooser directory.
     * This directory may be not accessible.
     */
    static File getDefaultDirectory() {
        try {
            String s;
            /* Use the home directory when:
             *  1. We are running on MacOS
             *  2. A code base is set
             */
            if (Environment.MACOS && Environment.getCodeBase() != null) {
                s = System.getProperty("user.home");
            } else {
                s = System.getProperty("user.dir");
            }
            return new File(s);
        } catch (SecurityException ex) {
            // If the system properties cannot be read, the result is null rather than an
            // exception, so callers may receive a null directory.
            return null;
        }
    }

    /**
     * Dispatches on the command string. Only "getFile", "getCwd" and "getMol" return a value;
     * every other command, and any unknown one, returns null.
     */
    public Object callback(String cmd, Object arg) {
        if (cmd.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
            if (molPanel != null) {
                // The panel supplies the debug level as an Integer. It is later passed on to every
                // importer this class creates.
                debug = ((Integer) molPanel.callback("getDebug", null)).intValue();
            } else {
                debug = 0;
            }
        } else if (cmd.equals("setFile")) {
            File f = (File) arg;
            // A directory is not kept as the molecule file, but setCwd still makes it the working
            // directory. For example, /data/a.mol sets the file to a.mol and the directory to
            // /data.
            moleculeFile = (f == null || !f.isDirectory()) ? f : null;
            setCwd(f);
        } else if (cmd.equals("setInNewThread")) {
            Boolean b = (Boolean) arg;
            inNewThread = b.booleanValue();
        } else if (cmd.equals("getFile")) {
            return moleculeFile;
        } else if (cmd.equals("getCwd")) {
            return cwd;
        } else if (cmd.equals("setCwd")) {
            File f = (File) arg;
            // Traced: a directory first sets cwd to null, and setCwd then sets it to that
            // directory. A plain file /a/b.mol is stored briefly, then replaced by its parent /a.
            // A null argument leaves cwd null.
            cwd = (f == null || !f.isDirectory()) ? f : null;
            setCwd(f);
        } else if (cmd.equals("getMol")) {
            return molecule;
        } else if (cmd.equals("setCommand")) {
            command = (Object[]) arg;
            // A 20 ms non-repeating Timer moves the command onto the event thread, where
            // actionPerformed runs it. In the synchronous branch only "saveAs" and "save" are
            // handled, and any other command is ignored.
            if (inNewThread) {
                Timer t = new Timer(20, this);
                t.setRepeats(false);
                t.start();
            } else {
                if (command[I_CMD].equals("saveAs")) {
                    saveAsPerformed(command);
                } else if (command[I_CMD].equals("save")) {
                    savePerformed(command);
                }
            }
        } else if (cmd.equals("silentMode")) {
            // Boolean.TRUE.equals makes a null or non-Boolean argument turn silent mode off.
            silentMode = Boolean.TRUE.equals(arg);
        } else if (cmd.equals("simpleWrite")) {
            // The argument layout is [File, String or byte[], Boolean append]. If the payload is
            // neither a String nor a byte[], null bytes are passed to the byte-array simpleWrite.
            Object[] args = (Object[]) arg;
            File f = (File) args[0];
            String molstr = null;
            byte[] moldata = null;
            if (args[1] instanceof String) {
                molstr = (String) args[1];
            } else if (args[1] instanceof byte[]) {
                moldata = (byte[]) args[1];
            }
            boolean append = ((Boolean) args[2]).booleanValue();
            if (molstr != null) {
                simpleWrite(f, molstr, append);
            } else {
                simpleWrite(f, moldata, append);
            }
            return null;
        }
        return null;
    }

    /**
     * A null listener means a save chooser, so out is true. A non-null listener means an open
     * chooser with a MoleculeViewAccessory preview, whose "molPosition" changes go to that
     * listener. Only save choosers get the ExtensionHandler that renames the typed file when the
     * filter changes.
     */
    protected JFileChooser makeChooser(
            PropertyChangeListener pcl, int molcount) {

        boolean out = pcl == null;

        File cwd = this.cwd;

        JFileChooser w = new JFileChooser(cwd);
        // Marks the chooser read-only through a client property, which is passed as the Swing
        // look-and-feel key "FileChooser.readOnly".
        w.putClientProperty("FileChooser.readOnly", Boolean.TRUE);

        File selfile = initFilters(w, out, molcount);
        if (selfile != null && out) {
            w.setSelectedFile(selfile);
        }

        if (!out) {
            MoleculeViewAccessory mwa = new MoleculeViewAccessory(w);
            mwa.addPropertyChangeListener("molPosition", pcl);
            w.setAccessory(mwa);
        }

        if (out) {
            w.addPropertyChangeListener(new ExtensionHandler());
        }

        return w;
    }

    /**
     * Fills the chooser's filter list and picks the initially selected filter. It returns the file
     * name to preselect, possibly with its extension switched to the reaction or non-reaction
     * counterpart. The flags mask passed to findFormats is built from the save direction, the
     * reaction state and whether more than one molecule is being saved.
     */
    private File initFilters(JFileChooser w, boolean out, int molcount) {
        long flags = 0;
        if (out) {
            if (moleculeIsReaction) {
                flags |= 0x40L;
            } else {
                flags |= 0x20L;
            }
            flags |= 1L;

            if (molcount > 1) {
                flags |= 0x800L;
            }
        } else {
            flags |= 2L;
        }

        FileFilter ff = w.getAcceptAllFileFilter();
        String fmt = format;
        // The user's default save format is used only when no format is known yet and the chooser
        // is for saving.
        String deffmt = molPanel.getUserSettings().getDefaultSaveFormat();
        File selfile = moleculeFile;

        if (fmt != null) {
            // Worked case: format "sdf" while saving a reaction becomes "rdf". For "a.sdf", the
            // cut at length 5 - 3 leaves "a.", so the file becomes "a.rdf". A name that does not
            // end in ".sdf" keeps its name, but the format still changes.
            String newfmt = changeFormat(fmt, moleculeIsReaction);
            if (!newfmt.equals(fmt)) {
                String s = selfile.getPath();
                if (s.endsWith("." + fmt)) {
                    selfile = new File(
                        s.substring(0, s.length() - fmt.length()) + newfmt);
                }
                fmt = newfmt;
            }
        }
        // The molecule's input format takes part in the last selection test, so a save can default
        // to a filter matching both the current format and the format the molecule was read in.
        String molfmt = (molecule != null) ? molecule.getInputFormat() : null;

        w.resetChoosableFileFilters();

        if (!out) {
            w.addChoosableFileFilter(new MolFileFilter("ALL_STRUCTURE_FILES"));
        }

        // The last argument adds 0x80L and 0x100L to the mask, so the lookup differs from a plain
        // flags match; the bit values are passed through as they stand.
        MFileFormat[] formats = MFileFormatUtil.findFormats(
            null, flags,
            flags | 0x80L | 0x100L);

        boolean defselected = false;
        // Every format gets a filter, except "inchi" when Environment.UNTRUSTED is set. The first
        // filter that passes the four-way test becomes the default. After that, only a filter
        // whose format equals fmt exactly can replace it.
        for (int i = 0; i < formats.length; ++i) {
            MolFileFilter mff = new MolFileFilter(formats[i]);
            String s = mff.getFormat();
            if (s.equals("inchi") && Environment.UNTRUSTED) continue;
            w.addChoosableFileFilter(mff);
            // Once a default is chosen, a filter is tested again only when its format string
            // equals fmt. An exact match therefore wins over an earlier sub-format match.
            if (defselected && !s.equals(fmt)) continue;
            if ((fmt != null && MFileFormatUtil.isSubFormatOf(fmt, s)) ||
                (out && fmt == null && s.equals(deffmt)) ||
                (!out && fmt == null && s.equals("ALL_STRUCTURE_FILES")) ||
                (out && MFileFormatUtil.isSubFormatOf(s, fmt) &&
                MFileFormatUtil.isSubFormatOf(s, molfmt))) {
                ff = mff;
                defselected = true;
            }
        }
        // Open choosers get the GZIP filter as the last entry, after every format filter.
        if (!out) {
            w.addChoosableFileFilter(new MolFileFilter(MFileFormat.GZIP));
        }
        // If no filter matched, ff is still the chooser's accept-all filter taken at the start.
        w.setFileFilter(ff);

        if (out) {
            // Any Throwable from disabling the accept-all filter is swallowed, and the chooser
            // then keeps its accept-all entry.
            try{
                w.setAcceptAllFileFilterUsed(false);
            }catch(Throwable e){}
        }

        return selfile;
    }

    /**
     * Maps a format to its reaction counterpart or back. "mol" and "rgf" become "rxn" for a
     * reaction, and "rxn" and "rgf" become "mol" for a non-reaction. Any format not listed comes
     * back unchanged.
     */
    private static String changeFormat(String fmt, boolean rxn) {
        if (rxn) {
            if (fmt.equals("mol") || fmt.equals("rgf")) {
                return "rxn";
            } else if (fmt.equals("sdf")) {
                return "rdf";
            } else if (fmt.equals("csmol")) {
                return "csrxn";
            } else if (fmt.equals("cssdf")) {
                return "csrdf";
            }
        } else {
            if (fmt.equals("rxn") || fmt.equals("rgf")) {
                return "mol";
            } else if (fmt.equals("rdf")) {
                return "sdf";
            } else if (fmt.equals("csrxn")) {
                return "csmol";
            } else if (fmt.equals("csrdf")) {
                return "cssdf";
            }
        }
        return fmt;
    }

    /**
     * A directory becomes cwd and a file contributes its parent folder. A null argument, or a file
     * without a parent path, leaves cwd as it was.
     */
    private void setCwd(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                cwd = f;
            } else {
                String s = f.getParent();
                if (s != null) {
                    cwd = new File(s);
                }
            }
        }
    }

    /**
     * A null molecule in the command is replaced by an empty Molecule, so an empty document can
     * still be saved. The chooser is shown again for as long as saveAs leaves SAVE_NO: an
     * undeterminable format, a declined overwrite, or "Save changes to another file".
     */
    private void saveAsPerformed(Object[] v) {
        Molecule m = (Molecule) v[I_MOL];
        if (m == null) {
            m = new Molecule();
        }
        molecule = m;
        moleculeIsReaction = m.isReaction();
        JFileChooser w = makeChooser(null, 1);
        do {
            saveAs(w);
        } while (saveMode == SAVE_NO);
    }

    /**
     * Saves to the remembered file without a chooser. If the overwrite dialog answers SAVE_NO, it
     * switches to save-as. If no file is known, it re-dispatches the command as "saveAs".
     */
    private void savePerformed(Object[] v) {
        Molecule m = (Molecule) v[I_MOL];
        if (m == null) {
            m = new Molecule();
        }
        molecule = m;
        moleculeIsReaction = m.isReaction();

        if (moleculeFile != null) {
            // prepareSaving also converts the molecule, so the output buffers are ready before the
            // child copies them.
            saveMode = prepareSaving(moleculeFile);
            if (saveMode == SAVE_NO) {
                command[I_CMD] = "saveAs";
                JFileChooser w = makeChooser(null, 1);
                do {
                    saveAs(w);
                } while (saveMode == SAVE_NO);
                return;
            }
            if (saveMode == SAVE_CANCEL) {
                return;
            }

            // The child copies the molecule in its constructor before this instance drops its own
            // reference. Without a new thread, run() writes the file in the caller's thread.
            if (inNewThread) {
                new LoadSave(this, moleculeFile, -1);
                molecule = null;
            } else {
                run();
            }

        } else {
            // This rewrites the shared command array and goes back through callback, so the
            // save-as runs after another Timer tick, or at once when inNewThread is off.
            v[I_CMD] = "saveAs";
            callback("setCommand", v);
        }
    }

    /**
     * Only Timer events are acted on, and each one runs the command currently stored in the
     * command field. Multi-molecule state (icells, saveMoreMols) is reset first, so a previous
     * saveMore selection never carries over.
     */
    public void actionPerformed(ActionEvent e) {
        
        Object t = e.getSource();
        if (!(t instanceof Timer)) {
            return;
        }
        
        // v and command are the same array, so values written into v are visible to any child
        // created later.
        Object[] v = command;
        icells = null;
        saveMoreMols = false;
        if (v[I_CMD].equals("open")) {

            // The listener records which record the user browsed to in the chooser's preview. That
            // position later becomes the default in the record-selection dialog of a multi-record
            // file.
            MolPositionListener mpl = new MolPositionListener();
            File f = null;
            if (v[I_FILE] != null && v[I_FILE] instanceof File) {
                f = (File) v[I_FILE];

            } else {
                String prevformat = format;
                format = null;

                
                // format is null while the chooser is built, so initFilters preselects the
                // all-structures filter. If the dialog is cancelled, the earlier format is
                // restored.
                JFileChooser chooser = makeChooser(mpl, 1);
                int r = chooser.showOpenDialog(molPanel);
                if (r == JFileChooser.APPROVE_OPTION) {
                    f = chooser.getSelectedFile();
                    FileFilter sfilter = chooser.getFileFilter();
                    // Choosing a concrete format filter forces that format for reading. With the
                    // all-structures filter, format stays null and is detected from the file.
                    if (sfilter instanceof MolFileFilter) {
                        String sfmt = ((MolFileFilter) sfilter).getFormat();
                        if (sfmt != null
                            && !sfmt.equals("ALL_STRUCTURE_FILES")) {
                            format = sfmt;
                        }
                    }
                } else {
                    format = prevformat;
                }
            }
            if (f != null) {
                // A four-element command loads the file in a new child thread. A longer command
                // only records the file and tells the panel, without reading it.
                if (command.length == 4) {
                    new LoadSave(this, f, mpl.getMolPosition());
                } else {
                    moleculeFile = f;
                    molPanel.callback("setFileFromLoadSave", this);
                }
            }
        } else if (v[I_CMD].equals("saveAs")) {
            saveAsPerformed(v);
        } else if (v[I_CMD].equals("save")) {
            savePerformed(v);
        } else if (v[I_CMD].equals("saveAll") || v[I_CMD].equals("saveMore")) {
            // For saveMore, the index dialog repeats until enterMoreMolIndex returns true. It
            // leaves icells null on cancel, and the command then ends. The molecule count becomes
            // the number of selected records; for example, "2-4" gives 3.
            saveMoreMols = true;
            int nmols = ((Integer) v[I_MOLCOUNT]).intValue();
            if (v[I_CMD].equals("saveMore")) {
                while (!enterMoreMolIndex(nmols)) {
                    ;
                }
                if (icells == null) {
                    return;
                }
                nmols = icells.length;
            }
            // The reaction flag is taken from the command's molecule only when a single molecule
            // is saved, and it steers which output filters are offered.
            if (nmols == 1 && v[I_MOL] != null) {
                moleculeIsReaction = ((Molecule) v[I_MOL]).isReaction();
            }
            JFileChooser w = makeChooser(null, nmols);
            do {
                saveAs(w);
            } while (saveMode == SAVE_NO);
        }
    }

    /**
     * @param newfile must be an array of length 1
     */
    private String guessExtension(File[] newfile, MolFileFilter mff) {
        // Derives the lower-case extension and, when needed, appends one to newfile[0] in place.
        // With a format filter whose extension is "sdf", "result" becomes "result.sdf". An
        // extension that getMostLikelyMolFormat does not recognise also gets the filter's
        // extension appended after it. With no filter, a name without an extension takes the
        // current format name as its extension.
        String fmt = format;
        String ext = MFileFormatUtil.getFileExtensionLC(newfile[0]);
        if (mff != null) {
            fmt = mff.getFormat();
            if (ext == null
                || MFileFormatUtil.getMostLikelyMolFormat("." + ext)==null) { 
                ext = mff.getExtension();
                newfile[0] = new File(newfile[0].getPath() + "." + ext);
            }
        }
        if (ext == null && fmt != null) {
            ext = fmt;
            newfile[0] = new File(newfile[0].getPath() + "." + ext);
        }
        return ext;
    }

    /**
     * Decides the output format. The filter's format, or the current format when there is no
     * filter, is kept when the name has no extension or the filter accepts the file. "sybyl" with
     * a ".mol" name is also kept. Otherwise the format is looked up from the extension.
     */
    private String guessFormat(String ext, File newfile, MolFileFilter mff) {
        String fmt = format;
        if (mff != null) {
            fmt = mff.getFormat();
        }
        if (ext == null || (mff!=null && mff.accept(newfile))) {
            // ok
        } else if (fmt!=null && fmt.equals("sybyl") && ext.equals("mol")) {
            // ok
        } else {
            fmt = MFileFormatUtil.getMostLikelyMolFormat("." + ext);
            MFileFormat mffmt = null;
            if (fmt!=null) {
                mffmt = MFileFormatUtil.getFormat(fmt);
            }
            // For a format whose flags include 0x80L, the outer extension is cut off and the inner
            // one is looked up. For example, "x.sdf.gz" with ext "gz" drops 1 + 2 characters and
            // leaves "x.sdf". The result has the form outer-format:inner-format.
            if (mffmt!=null && (mffmt.getFlags() & 0x80L) != 0) {
                File newf2 = new File(newfile.getPath().substring(0, 
                            newfile.getPath().length() - 1 - ext.length()));
                String ext2 = MFileFormatUtil.getFileExtensionLC(newf2);
                String fmt2 = MFileFormatUtil.getMostLikelyMolFormat("." + ext2);
                if (fmt2 != null) {
                    // combine with the format of the inner extension
                    fmt = fmt + ":" + fmt2;
                }
            }
        }
        return fmt;
    }

    /**
     * Runs one round of the save chooser. saveMode is reset to SAVE_CANCEL before any checks, so
     * closing the dialog or an empty selection ends the caller's loop. An unknown format sets
     * SAVE_NO, which reopens the chooser.
     */
    private void saveAs(JFileChooser w) {

        int r = w.showSaveDialog(molPanel);

        saveMode = SAVE_CANCEL;
        if (r != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File[] newfile = new File[1];
        if ((newfile[0] = w.getSelectedFile()) == null) {
            return;
        }
        setCwd(newfile[0]);

        FileFilter ff = w.getFileFilter();

        MolFileFilter mff = null;
        if (ff instanceof MolFileFilter) {
            mff = (MolFileFilter) ff;
        }

        String ext = guessExtension(newfile, mff);
        String fmt = guessFormat(ext, newfile[0], mff);

        if (fmt == null) {
            JOptionPane.showMessageDialog(null,
                "Cannot determine output format from extension for file "
                                + newfile[0].getName(),
                "Unknown output file format",
                JOptionPane.ERROR_MESSAGE);
            saveMode = SAVE_NO;
            return;
        }
        format = fmt;
        format = handleSilentMode(format);
        // Multi-molecule saves only confirm overwriting here and skip conversion, because run()
        // hands the actual writing to the panel.
        if (saveMoreMols) {
            saveMode = confirmOverwrite(newfile[0]);
        } else {
            saveMode = prepareSaving(newfile[0]);
        }
        if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO) {
            if (inNewThread) {
                new LoadSave(this, newfile[0], -1);
            } else {
                moleculeFile = newfile[0];
                run();
            }
        }
        // The child has already copied these buffer references in its constructor, or run() has
        // already finished, so clearing them here only drops this instance's copies.
        moleculeFooterStr = null;
        moleculeStr = null;
        moleculeHeaderStr = null;
        moleculeFooterData = null;
        moleculeData = null;
        moleculeHeaderData = null;
    }

    /**
     * Example: with silent mode on, "name" becomes "name:ignoreErrors". Every other format, and
     * "name" with silent mode off, is returned as it is.
     */
    private String handleSilentMode(String aFormat) {
        return (silentMode && "name".equals(aFormat)) ? "name:ignoreErrors" : aFormat;
    }
    
    /**
     * On its first call, in a child thread or synchronously, this performs the open or save. On
     * the reposted call it runs on the event thread, copies the loaded or saved state into the
     * parent and tells the panel through "setFileFromLoadSave".
     */
    public void run() {
        if (secondRun) {
            parent.moleculeFile = moleculeFile;
            parent.format = format;
            parent.cwd = cwd;
            parent.command = command;
            parent.molecule = molecule;
            parent.moleculeIsReaction = moleculeIsReaction;
            parent.importedMoleculeIndex = importedMoleculeIndex;
            molPanel.callback("setFileFromLoadSave", this);
            return;
        }

        String cmd = (String) command[I_CMD];
        // open returns false only when the user cancels the record choice, and then nothing is
        // reported back to the panel.
        if (cmd.equals("open")) {
            if (open(moleculeFile)) {
                secondRun = true;
                SwingUtilities.invokeLater(this);
            }
        } else if (cmd.startsWith("save")) {
            // For saveAll and saveMore, the panel writes the file itself. It receives [file,
            // format, this, molecule, icells] under the command's own name.
            if (saveMoreMols) {
                Object[] args = new Object[5];
                args[0] = moleculeFile;
                args[1] = format;
                args[2] = this;
                args[3] = molecule;
                args[4] = icells;
                molPanel.callback((String) command[I_CMD], args);
                return;
            }
            boolean success = save(moleculeFile);
            molecule = null;
            molPanel.callback("savePerformed", this);
            // A plain "save" needs no second run because the file name has not changed. The second
            // run also requires a worker thread, a successful write and a panel holding at most
            // one molecule.
            if (inNewThread && success && !cmd.equals("save")
                && molPanel.getMolCount() <= 1) {
                secondRun = true;
                SwingUtilities.invokeLater(this);
            }
        }
    }

    /**
     * @return has read the file
     */
    private boolean open(File f) {
        // The file is read in two passes over the same RandomAccessFile descriptor. The first
        // pass, behind a progress monitor, detects the format and collects record offsets; the
        // second rewinds and imports. Every error path reports and returns true, and only a
        // cancelled record dialog returns false. The index starts at -1 so that only a
        // single-index answer in enterMolIndexesForOpen can set it.
        importedMoleculeIndex = -1;
        setCwd(f);

        Molecule mol = new RgMolecule();

        MRecordImporter imp = null;
        String filename = f.getPath();

        // The path may carry format options; these are split off and the bare path is used for
        // reading.
        String[] fileopts = MFileFormatUtil.splitFileAndOptions(filename);
        String[] fmtopts;
        if (fileopts[1] != null) {
            fmtopts = MFileFormatUtil.splitFormatAndOptions(fileopts[1]);
            f = new File(fileopts[0]);
        } else {
            fmtopts = new String[2];
        }
        if (fmtopts[0] == null) {
            // When no format is given in the options, the file name may still fix a format through
            // getUnguessableFormat. If that gives nothing, detection is left to MolInputStream.
            fmtopts[0] = MFileFormatUtil.getUnguessableFormat(fileopts[0]);
        }

        RandomAccessFile raf = null;
        FileInputStream fis;
        MolInputStream mis;

        try {
            raf = new RandomAccessFile(f.getPath(),"r");
            fis = new FileInputStream(raf.getFD());
            InputStream pis = new ProgressMonitorInputStream(molPanel,
                    "Examining " + f.getPath(), fis);
            mis = new MolInputStream(new BufferedInputStream(pis),
                                fmtopts[0], null, f.getPath());
            this.format = mis.getFormat();
            String[] fmtopts2;
            // A detected format without ':' has no options. Explicit options from the file name
            // take priority, and detected values only fill the empty slots.
            if (this.format.indexOf(':')<0) {
                fmtopts2 = new String[2];
                fmtopts2[0] = this.format;
                fmtopts2[1] = null;
            } else {
                fmtopts2 = MFileFormatUtil.splitFormatAndOptions(this.format);
            }
            if (fmtopts[0] == null) {
                fmtopts[0] = fmtopts2[0];
            }
            if (fmtopts[1] == null) {
                fmtopts[1] = fmtopts2[1];
            }

            // Importer creation failures are reported through the panel's error display instead of
            // ending the open here.
            try {
                imp = MolLoader.createImporter(mis, fmtopts[1], debug);
            } catch (SecurityException sex) {
                molPanel.getErrorDisplay().firewallError(sex, "file");
            } catch (IncompatibleClassChangeError ex) {
                molPanel.getErrorDisplay().error(ex);
            }

        } catch (FileNotFoundException ex) {
            // A missing file clears both molecule and file, and returns true so that the second
            // run still updates the panel.
            JOptionPane.showMessageDialog(molPanel,
                "File " + f.getName() + " not found", "File not found",
                JOptionPane.ERROR_MESSAGE);
            molecule = null;
            moleculeFile = null;
            return true;
        } catch (IOException ex) {
            molPanel.getErrorDisplay().error("Cannot import file " + f.getName(), ex);
            molecule = null;
            moleculeFile = null;
            closeQuietly(raf);
            return true;
        }

        // Offsets are stored as start/end pairs, so the record count is size / 2. For example, six
        // entries mean three records.
        LongVector positions = new LongVector();
        IntVector linenums = new IntVector();
        try {
            positions = examine(imp, linenums, true);
        } catch (IOException ex) {
            int nmols = positions.size() / 2;
            String msg;
            if (nmols==0) {
                msg = "Cannot read file " + f.getName();
            } else {
                msg = "Read error after molecule " + nmols;
            }
            molPanel.getErrorDisplay().error(msg, ex);
            if (nmols==0) {
                moleculeFile = null;
                closeQuietly(raf);
                return true;
            }
        }

        int nmols = positions.size() / 2;

        String molindexes = null;

        // For an empty file the file is still recorded on the panel, but the panel's molecule is
        // left as it was.
        if (nmols==0) {
            JOptionPane.showMessageDialog(molPanel,
                        "Cannot read molecule from empty file",
                        "Empty file", JOptionPane.WARNING_MESSAGE);
            moleculeFile = f;
            molPanel.setFile(f);
            closeQuietly(raf);
            return true;
        }
        // The preview position from the chooser, or 0 when there is none, seeds the record dialog.
        // A null answer means the user cancelled.
        if (nmols > 1) {
            molindexes = enterMolIndexesForOpen("The file contains " + nmols +
                                    " molecules.\n\n"
                                    + "Please enter molecule record numbers\n"
                                    + "and/or ranges to load.\n"
                                    + "(eg.: 5, -3, 4-7, 2-)\n\n"
                                    + "Leave it empty to load all molecules.\n\n"
                                    + "Maximum number of records to load: 100",
                                    "Molecule records to load", nmols,
                                    (molPosition<0)?0:molPosition);
            if (molindexes == null) {
                closeQuietly(raf);
                return false;
            }
        }

        long pos = 0;
        int l = 0;

        // Worked case: importedMoleculeIndex 2 takes the start offset positions.get(4) and the
        // third line number, so the reader can seek straight to that record.
        if (importedMoleculeIndex!=-1) {
            pos = (positions.size() > 0) ? 
                positions.get(2 * importedMoleculeIndex) : 0;
            l = (linenums.size()>0) ? linenums.get(importedMoleculeIndex) : 0;
        }

        try {
            // Rewinding the shared descriptor and wrapping it in a new stream avoids reopening the
            // file. Without the progress monitor this time, the real import runs unobstructed.
            raf.seek(0);
            fis = new FileInputStream(raf.getFD());
            InputStream is = fis;
            String misformat;
            if (fmtopts[0] != null && fmtopts[1] != null) {
                misformat = fmtopts[0]+":"+fmtopts[1];
            } else {
                misformat = fmtopts[0];
            }
            mis = new MolInputStream(is, misformat, null, f.getPath());

            // GUI settings stored in the file are applied only if the user settings allow it and
            // the user confirms. They come from the importer of the first pass.
            if (molPanel.getUserSettings().getSaveGUIPropertiesInMRV()) {
                MPropertyContainer gbc = imp.getGlobalProperties();
                if (gbc != null && gbc.size() > 0) {
                    final String msg = "The input file includes GUI settings for Marvin."
                            + "\nAre you sure to overwrite current settings with the input file stored ones?";
                    final String title = "Overwrite GUI settings";
                    int r = JOptionPane.showConfirmDialog(molPanel, msg, title,
                            JOptionPane.YES_NO_OPTION);
                    if (r == JOptionPane.YES_OPTION) {
                        molPanel.setGlobalGUIProperties(gbc);
                    }
                }
            }

            if (nmols > 1) {
                // A single chosen record is read through a new importer seeked to that record. The
                // file is kept so that a later save can overwrite that same record.
                if (importedMoleculeIndex != -1) {
                    imp = MolLoader.createImporter(mis, fmtopts[1], debug);
                    imp.getRecordReader().
                            seek(pos, l, importedMoleculeIndex);
                    FreeLoadSave freeLoadSave = new FreeLoadSave();
                    MDocument doc = freeLoadSave.readDocument(imp);
                    if (doc != null) {
                        mol = (Molecule) doc.getMainMoleculeGraph();
                    }
                    moleculeFile = f;
                    molPanel.setFile(f);
                } else {
                    
                    
                    
                    // A range, or an empty answer meaning all records, goes through MolFragLoader.
                    // An empty answer becomes "1-" + nmols, for example "1-5". The file is cleared
                    // because the result does not match a single record.
                    MolImporter importer = new MolImporter(mis, misformat);
                    MolFragLoader loader = new MolFragLoader(importer);
                    IntRange range;
                    if (!molindexes.equals("")) {
                        range = new IntRange(molindexes);
                    } else {
                        range = new IntRange("1-" + nmols);
                    }
                    loader.setRange(range);
                    mol = loader.loadFrags();
                    importer.close();
                    moleculeFile = null;
                    molPanel.setFile(null);
                }
            } else {
                // A one-record file is read in full without any record selection.
                imp = MolLoader.createImporter(mis, fmtopts[1], debug);
                FreeLoadSave freeLoadSave = new FreeLoadSave();
                MDocument doc = freeLoadSave.readDocument(imp);
                if (doc != null) {
                    mol = (Molecule) doc.getMainMoleculeGraph();
                }
                moleculeFile = f;
                molPanel.setFile(f);
            }
        } catch (Exception ex) {
            // molindexes appears in the message as it stands, which is null for a one-record file.
            molPanel.getErrorDisplay().error("Cannot read molecule " + filename + ". " + molindexes, ex);
            moleculeFile = null;
            closeQuietly(raf);
            return true;
        }
        
        // The reaction flag is stored so that the next save's chooser offers reaction or molecule
        // formats to match.
        molecule = mol;

        molPanel.prepareMol(molecule);

        moleculeIsReaction = mol.isReaction();
        closeQuietly(raf);
        return true;
    }

    /**
     * Close errors are ignored, which lets every error path in open call this without another try
     * block.
     */
    private static void closeQuietly(RandomAccessFile raf) {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Returns the number of records, or -1 on an IOException. As a side effect, a null format is
     * filled in from the file name.
     */
    private long countRecordsInFile(File f) {
        LongVector positions = new LongVector();

        MolInputStream mis;
        try {
            FileInputStream fis = new FileInputStream(f);
            InputStream pis = new ProgressMonitorInputStream(molPanel,
                    "Examining " + f.getPath(), fis);
            if (format==null) {
                format = MFileFormatUtil.getUnguessableFormat(f.getPath());
            }
            mis = new MolInputStream(pis, format,
                                    null, f.getPath());
            MRecordImporter mi = MolLoader.createImporter(mis, null, debug);
            positions = examine(mi, null, false);
            return positions.size() / 2;
        } catch (IOException ioex) {
            System.err.println("Cannot count records in the file");
            return -1;
        }
    }

    /**
     * Converts the molecule with the export module for format and then decides how an existing
     * file should be written. A null format falls back to the molecule's input format.
     */
    private int prepareSaving(File f) {
        Molecule mol = molecule;

        moleculeFooterStr = null;
        moleculeStr = null;
        moleculeHeaderStr = null;
        moleculeFooterData = null;
        moleculeData = null;
        moleculeHeaderData = null;

        if (format == null) {
            format = mol.getInputFormat();
        }

        // A molecule of dimension 2 or less bound for "xyz" or "pov" needs confirmation. No
        // returns SAVE_NO, which reopens the chooser; Cancel or closing the dialog returns
        // SAVE_CANCEL.
        if (mol.getDim() <= 2
                && (format.equals("xyz")
                || format.equals("pov"))) {
            String msg = "Are you sure you want to save this 2D structure in "
                    + format.toUpperCase() + " format?!?";
            int r = JOptionPane.showConfirmDialog(molPanel, msg,
                    "Don't save a 2D molecule in a 3D format",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (r != JOptionPane.YES_OPTION) {
                return (r == JOptionPane.NO_OPTION) ? SAVE_NO : SAVE_CANCEL;
            }
        }

        try {
            // The module's open, convert and close results become header, body and footer. A
            // missing module is turned into an exception so that the generic handler reports it.
            MolExportModule cv = MFileFormatUtil.createExportModule(format);
            if (cv == null) {
                throw new Exception("Cannot load export module for `" + format + "'");
            }
            if (molPanel.getSaveGlobalGUIProperties() && cv instanceof MrvExport) {
                MPropertyContainer gp = molPanel.getGlobalGUIProperties();
                ((MrvExport) cv).setGlobalGUIProperties(gp);
            }
            Object o1 = cv.open(format);
            Object o2 = null;
            // A single-fragment molecule saved as "name" is first converted through FreeLoadSave.
            // The module's own convert is the fallback when that yields null.
            if (format.equals(MFileFormat.NAME.getName()) &&
                mol.getFragCount()==1) {
                FreeLoadSave freeLoadSave = new FreeLoadSave();
                o2 = freeLoadSave.convert(cv, mol);
            }
            if (o2==null) {
                o2 = cv.convert(mol);
            }
            Object o3 = cv.close();
            // A String body selects the text triple. Anything else is treated as bytes, and
            // missing header or footer bytes become empty arrays, so binMolData can concatenate
            // them without null checks.
            if (o2 != null && o2 instanceof String) {
                moleculeHeaderStr = (String) o1;
                moleculeStr = (String) o2;
                moleculeFooterStr = (String) o3;

            } else {
                moleculeHeaderData = (byte[]) o1;
                moleculeData = (byte[]) o2;
                moleculeFooterData = (byte[]) o3;
                if (moleculeData != null) {
                    if (moleculeHeaderData==null) {
                        moleculeHeaderData = new byte[0];
                    }
                    if (moleculeFooterData==null) {
                        moleculeFooterData = new byte[0];
                    }
                }
            }

        } catch (SecurityException sex) {
            molPanel.getErrorDisplay().firewallError(sex, null);
            molPanel.callback("setFileFromLoadSave", LoadSave.this);
            molecule = null;
            return SAVE_CANCEL;
        } catch (Throwable ex) {
            molPanel.getErrorDisplay().error("Cannot convert molecule to `" + format + "' format", ex);
            molPanel.callback("setFileFromLoadSave", LoadSave.this);
            molecule = null;
            return SAVE_CANCEL;
        }

        // Existing files in the listed multi-record formats get a choice dialog built from their
        // record count. Other existing files are overwritten after confirmation on "saveAs", or
        // without asking on "save".
        if (f.exists()) {
            String fmt = format;
            if (fmt.equals("cml") || fmt.equals("mrv")
                    || fmt.equals("sdf") || fmt.equals("cssdf")
                    || fmt.equals("rdf") || fmt.equals("csrdf")
                    || fmt.equals("smiles") || fmt.equals("abbrevgroup")
                    || fmt.equals("smarts") || fmt.equals("cxsmiles")
                    || fmt.equals("cxsmarts") || fmt.equals("inchi")) {
                // calculate number of molecules in the file
                // for the multi-record formats
                // ask for one or a specific molecule or create the file
                long rcount = countRecordsInFile(f);
                
                String message = "The file " + f.getName()
                        + " already exists.\n\nDo you want to:";
                // A file with more than one record offers per-record choices. Only the file that
                // was loaded gets "Overwrite the current molecule", which returns SAVE_SAMERECORD
                // and later reuses importedMoleculeIndex without asking.
                if (rcount > 1) {
                    message = "The file " + f.getName()
                            + " is an existing multimolecule file.\n"
                            + "\nDo you want to:";
                    if (f.equals(moleculeFile)) {
                                String[] options = {"Replace the whole file", 
                                    "Overwrite the current molecule in the file.",
                                    "Overwrite an other molecule in the file.", 
                                    "Append molecule to the existing file.",
                                    "Save changes to another file.",};
                                int res = MessagePanel.showOptionDialog(molPanel,
                                        "Overwrite",
                                        message,
                                        options,
                                        options[0]);
                                // The option order differs between the three dialogs, so the same
                                // answer index maps differently. For example, answer 1 means
                                // SAVE_SAMERECORD here, SAVE_OVERWRITE in the next dialog and
                                // SAVE_NO in the single-record one.
                                switch (res) {
                                case 0:
                                    return SAVE_RECREATE;
                                case 1:
                                    return SAVE_SAMERECORD;
                                case 2:
                                    return SAVE_OVERWRITE;
                                case 3:
                                    return SAVE_APPEND;
                                case 4:
                                    return SAVE_NO;
                                }
                            } else {
                                String[] options = {"Replace the whole file", 
                                    "Overwrite a single molecule in the file.",
                                    "Append molecule to the existing file.",
                                    "Save changes to another file.",};
                                int res = MessagePanel.showOptionDialog(molPanel,
                                        "Overwrite",
                                        message,
                                        options,
                                        options[0]);
                                switch (res) {
                                case 0:
                                    return SAVE_RECREATE;
                                case 1:
                                    return SAVE_OVERWRITE;
                                case 2:
                                    return SAVE_APPEND;
                                case 3:
                                    return SAVE_NO;
                                }
                            }
                } else {
                            // A count of 0 or 1, or -1 after a read failure, uses this
                            // three-choice dialog.
                            String[] options = {"Replace existing file", 
                                "Save changes to another file.",
                                "Append structure to existing file.",};
                            int res = MessagePanel.showOptionDialog(molPanel,
                                    "Overwrite",
                                    message,
                                    options,
                                    options[0]);
                            switch (res) {
                            case 0:
                                return SAVE_RECREATE;
                            case 1:
                                return SAVE_NO;
                            case 2:
                                return SAVE_APPEND;
                            }
                        }
                        // An answer outside the switch cases, such as closing the dialog, cancels
                        // the save.
                        return SAVE_CANCEL;
            }
            else if (command[I_CMD].equals("saveAs")) {
                // Only an explicit Yes overwrites; any other answer reopens the chooser through
                // SAVE_NO.
                int mode;
                mode = JOptionPane.showConfirmDialog(molPanel,
                        "File " + f.getName() + " exists. Overwrite?",
                        "File exists", JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                return (mode == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;
            } else {
                // A plain "save" to an existing single-record-format file replaces its record
                // range without asking.
                return SAVE_OVERWRITE;
            }
        }
        // A file that does not exist yet is always created from scratch.
        return SAVE_RECREATE;
    }

    /**
     * Used only for saveAll and saveMore. No conversion is done here, and an existing file needs a
     * Yes, otherwise the result is SAVE_NO.
     */
    private int confirmOverwrite(File f) {
        int mode;
        if (f.exists()) {
            mode = JOptionPane.showConfirmDialog(molPanel,
                    "File " + f.getName() + " exists. Overwrite?",
                    "File exists", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            return (mode == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;
        }
        return SAVE_RECREATE;
    }

    /**
     * Requires all three byte arrays to be non-null, which prepareSaving ensures whenever the body
     * exists. Example: lengths 10, 50 and 4 give 64 bytes, with the body at offset 10 and the
     * footer at 60.
     */
    private byte[] binMolData() {
        byte[] data = new byte[moleculeHeaderData.length
                + moleculeData.length + moleculeFooterData.length];
        System.arraycopy(moleculeHeaderData, 0, data, 0,
                moleculeHeaderData.length);
        System.arraycopy(moleculeData, 0, data, moleculeHeaderData.length,
                moleculeData.length);
        System.arraycopy(moleculeFooterData, 0, data,
                moleculeHeaderData.length + moleculeData.length,
                moleculeFooterData.length);
        return data;
    }

    private boolean save(File f) {
        StringBuffer sb = new StringBuffer();

        // The save mode alone picks the write strategy. Both overwrite modes replace one record
        // range; they differ only in whether sdfOverwrite asks for the record.
        switch (saveMode) {
            case SAVE_OVERWRITE:
            case SAVE_SAMERECORD:
                if (moleculeStr != null) {
                    return sdfOverwrite(f, moleculeStr, null);
                } else {
                    return sdfOverwrite(f, null, binMolData());
                }

            // Recreating concatenates whichever text parts exist and writes with append set to
            // false, so the file's previous contents are replaced.
            case SAVE_RECREATE:
                if (moleculeStr != null) {
                    if (moleculeHeaderStr != null) {
                        sb.append(moleculeHeaderStr);
                    }
                    if (moleculeStr != null) {
                        sb.append(moleculeStr);
                    }
                    if (moleculeFooterStr != null) {
                        sb.append(moleculeFooterStr);
                    }
                    return simpleWrite(f, sb.toString(), false);
                } else {
                    return simpleWrite(f, binMolData(), false);
                }

            // Appending to a file other than the parent's first stores the target's record count
            // as the new record's zero-based index. For example, three records give index 3.
            // Math.round turns the long count into an int via float, and a failed count gives -1.
            case SAVE_APPEND:

                // check if you have appended to the file
                // this is for keeping note of the molindex so sdfOverwrite will work properly.
                if (parent != null && parent.moleculeFile != null && f != null &&
                    !f.equals(parent.moleculeFile))
                {
                    importedMoleculeIndex = Math.round(countRecordsInFile(f));
                }

                if (moleculeStr != null) {

                    boolean isXml;

                    // Text formats without a footer are appended directly. If the file does not
                    // already end with its own line break, or has none at all, "\n" is put first
                    // so the new record starts on a new line. An empty file skips this check.
                    if (moleculeFooterStr == null) {

                        String eol = null;
                        try {
                            RandomAccessFile raf =
                                new RandomAccessFile(f, "r");
                            if (raf.length()!=0) {
                                eol = findEOL(raf);
                                if (eol != null) {
                                    // The last eol.length bytes are compared with the file's first
                                    // line break. For example, a file ending in "END\r\n" with eol
                                    // "\r\n" needs no extra newline.
                                    long pos = raf.length() - eol.length();
                                    raf.seek(pos);
                                    byte[] bb = new byte[eol.length()];
                                    if (raf.read(bb) == -1 ||
                                        !new String(bb).endsWith(eol)) {
                                        sb.append("\n");
                                    }
                                } else {
                                    sb.append("\n");
                                }

                                raf.close();
                            }

                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                        }

                        sb.append(moleculeStr);


                        // When a line break was found, simpleWrite receives it so the appended
                        // text uses the file's own line ending.
                        if (eol != null) {
                            return simpleWrite(f, sb.toString(), true, eol);
                        }

                        return simpleWrite(f, sb.toString(), true);
                    } else {

                        // With a footer, appending works only for formats whose first match
                        // carries the 0x4000L flag, which the code treats as XML. Any other format
                        // returns false without writing.
                        MFileFormat[] mff = MFileFormatUtil.findFormats (
                            format, 0, 0);
                        isXml = (mff[0].getFlags() & 0x4000L) != 0;
                        if (isXml) {
                            return appendToXml(f);
                        } else {
                            return false;
                        }
                    }

                } else if (moleculeFooterData.length==0) {
                    // Binary data is appended only when the footer is empty; a footer raises the
                    // RuntimeException below.
                    return simpleWrite(f, moleculeData, true);
                } else {
                    throw new RuntimeException("saving binary format with footer is not supported");
                }
        }

        // SAVE_CANCEL and SAVE_NO reach here and write nothing.
        return false;
    }

    private boolean appendToXml(File f) {

        RandomAccessFile raf = null;
        LongVector positions = new LongVector();
        String eol;
        String rootElement;

        try {
            FileInputStream fis = new FileInputStream(f);
            InputStream pis = new ProgressMonitorInputStream(molPanel,
                    "Examining " + f.getPath(), fis);
            MolInputStream mis = new MolInputStream(pis, format,
                                    null, f.getPath());
            MRecordImporter mi = MolLoader.createImporter(mis, null, debug);
            // The record offsets of the existing file locate the end of its last record, which is
            // where the new molecule goes.
            positions = examine(mi, null, false);
            raf = new RandomAccessFile(f, "rw");
            raf.seek(0);
            eol = findEOL(raf);
            // Inserted text is converted to the file's own line ending, or to the system's when
            // the file has none.
            if (eol == null) {
                eol = SYSTEM_EOL;
            }
            raf.seek(0);
            // Without a header-aware reader nothing is written, yet true is returned.
            if (!(mi.getRecordReader() instanceof MHeaderReader)) {
                return true;
            }
            MHeaderReader hreader =
                    (MHeaderReader) mi.getRecordReader();

            String xmlhdr = hreader.getXmlDeclarationHeader();

            StringBuffer insertsb = new StringBuffer();
            rootElement = hreader.getRootElement();

            boolean isXmlHead = xmlhdr != null && xmlhdr.length() > 0;
            int insrtpos = 0;
            // Chooses the text to insert before the records. A file with an XML declaration but no
            // root element gets "<cml>\n". A file without either gets the whole export header. A
            // file with a root element but no declaration gets the export header up to "<cml".
            if (isXmlHead) {
                if (rootElement == null) {
                    insrtpos = xmlhdr.length();
                    raf.seek(insrtpos - 1);

                    int b = -1;
                    while ((b = raf.read()) != -1) {
                        if ((char) b == '<') {
                            break;
                        }
                        insrtpos++;
                    }
                    // Trace: for a 38-character declaration followed by "\n<", the scan reads
                    // offsets 37, 38 and 39 and stops at '<' with insrtpos 40. The decrement gives
                    // 39, which is the offset of '<', so "<cml>" is inserted just before the first
                    // element.
                    if (insrtpos > xmlhdr.length()) {
                        insrtpos--;
                    }
                    insertsb.append("<cml>\n");
                }
            } else if (rootElement == null) {
                insertsb.append(moleculeHeaderStr);
            } else {
                int x = moleculeHeaderStr.indexOf("<cml");
                insertsb.append(moleculeHeaderStr.substring(0, x));
            }
            String enc = Encoding.DEFAULT.name();

            // Inserting text shifts every later byte. The length difference therefore moves the
            // previously examined end offset; for example, inserting 6 bytes turns an end at 500
            // into 506.
            long oldlength = raf.length();

            if (insertsb.length()>0) {
                StringBuffer sb = replaceEOL(insertsb.toString(), eol);
                replaceFileContents(raf, insrtpos, insrtpos,
                                    sb.toString().getBytes(enc));
            }

            long newlength = raf.length();
            long diff = newlength - oldlength;

            // The last entry of the offset pairs is the end of the last record.
            long lasttagendpos = positions.get(positions.size() - 1);
            lasttagendpos += diff;

            // Any text after the last record, such as closing tags, is kept after the new
            // molecule. The scan stops at the next '<' and the molecule is inserted there. A
            // newline is added first when '<' comes straight after the record.
            if (lasttagendpos != newlength) {
                long pos = lasttagendpos;
                raf.seek(pos);
                int b = -1;
                while ((b = raf.read()) != -1) {
                    if ((char) b == '<') {
                        break;
                    } else {
                        pos++;
                    }
                }

                StringBuffer molsb = new StringBuffer();
                if (pos == lasttagendpos) {
                    molsb.append("\n");
                }
                molsb.append(moleculeStr);
                // A file whose root element is "cml" already has its closing tag after the
                // insertion point, so the export footer is left out in that case.
                if (rootElement == null || !rootElement.equals("cml"))
                {
                    molsb.append(moleculeFooterStr);
                }

                StringBuffer sb = replaceEOL(molsb.toString(), eol);
                replaceFileContents(raf, pos, pos, sb.toString().getBytes(enc));
                return true;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append(moleculeStr);
                sb.append(moleculeFooterStr);
                raf.close();
                simpleWrite(f, sb.toString(), true, eol);
                return true;
            }

        } catch (Exception ex) {
            // Any failure offers to replace the whole file with the body string alone, without
            // header or footer. No, Cancel or closing the dialog returns false.
            int r = JOptionPane.showConfirmDialog(molPanel,
                    "Cannot read file " + f.getName() + " in "
                    + format + " format.\n" + "Overwrite?",
                    "Cannot read file", JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (r == JOptionPane.YES_OPTION) {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ex2) {
                        //ignore
                    }
                }
                return simpleWrite(f, moleculeStr, false);
            } else {
                return false;
            }

        }
    }

    /**
     * Replaces one record's byte range in an existing file with the new data, keeping every other
     * record. Record offsets come from examining the file in the current format, or in a format
     * guessed from its name.
     */
    private boolean sdfOverwrite(File f, String molstr, byte[] moldata) {
        RandomAccessFile raf = null;
        LongVector positions = new LongVector();
        boolean encapsulated = false;
        byte[] data;

        try {
            FileInputStream fis = new FileInputStream(f);
            InputStream pis = new ProgressMonitorInputStream(molPanel,
                    "Examining " + f.getPath(), fis);
            if (format==null) {
                format = MFileFormatUtil.getUnguessableFormat(f.getPath());
            }
            MolInputStream mis = new MolInputStream(pis, format,
                                            null, f.getPath());

            MRecordImporter mi = MolLoader.createImporter(mis, null, debug);
            positions = examine(mi, null, false);
            fis.close();
            encapsulated = mi.getRecordReader().getEncapsulatedReader()!=null;
            raf = new RandomAccessFile(f, "rw");
            raf.seek(0);
            if (molstr != null) {
                String eol = findEOL(raf);
                if (eol == null) {
                    eol = SYSTEM_EOL;
                }
                StringBuffer molstr2 = replaceEOL(molstr, eol);
                // replaceEOL always leaves a trailing line break. For files read by a header-aware
                // reader, that last break is cut so the replacement fits the old record's range.
                if (mi.getRecordReader() instanceof MHeaderReader) {
                    int n = molstr2.length();
                    molstr2.setLength(n-eol.length());
                }
                molstr = molstr2.toString();
                data = molstr.getBytes(Encoding.DEFAULT.name());
            } else {
                data = moldata;
            }
        } catch (Exception ex) {
            // If the file cannot be examined, the user may overwrite it completely with the new
            // text or bytes. No, Cancel or closing the dialog returns false and writes nothing.
            int r = JOptionPane.showConfirmDialog(molPanel,
                    "Cannot read file " + f.getName() + " in "
                    + format + " format.\n" + "Overwrite?",
                    "Cannot read file", JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (r == JOptionPane.YES_OPTION) {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ex2) {
                        // ignore
                    }
                }
                if (molstr != null) {
                    return simpleWrite(f, molstr, false);
                } else {
                    return simpleWrite(f, moldata, false);
                }
            } else {
                return false;
            }

        }
        // Binary data in an encapsulated file cannot replace one record. With more than one record
        // (more than two offsets) the user must accept losing them before the whole file is
        // rewritten.
        if (encapsulated && moldata!=null) {
            if (positions.size()>2) {
                int r = JOptionPane.showConfirmDialog(molPanel,
                        "Overwriting a single structure in an existing " +
                        format + " file is not implemented." + 
                        "\nYou will lose " + (positions.size()/2) +
                        " records " + 
                        "by overwriting the file."+
                        "\nProceed?",
                        "Cannot save into multimolecule file", 
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (r!=JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            return simpleWrite(f, moldata, false);
        }

        // k defaults to 0, so a single-record file always replaces its only record.
        int nmols = positions.size() / 2;
        int k = 0;

        if (nmols > 1) {
            String msg = "\nThe file contains " + nmols + " molecules.\n\n"
                    + "Please enter molecule record number\nto overwrite";
            // For a plain "save", or the file the data came from, the remembered record is the
            // default; otherwise there is none (-1). SAVE_OVERWRITE always asks and
            // SAVE_SAMERECORD uses the default directly. A negative result writes nothing.
            k = command[I_CMD].equals("save")
                || f.equals(parent != null ? parent.moleculeFile : moleculeFile)
                ? importedMoleculeIndex : -1;

            if (saveMode == SAVE_OVERWRITE) {
                k = enterMolIndex(msg + " (1-" + nmols + ")",
                                  "Enter position", nmols, k);
            }
            if (k < 0) {
                return false;
            }
        }

        // For an empty file both offsets stay 0, so the data is written at the start of the file.
        long start = 0l, end = 0l;
        if (nmols > 0) {
            // Worked case: k = 1 takes the pair at entries 2 and 3 as the byte range of the second
            // record.
            start = positions.get(2 * k);
            end = positions.get(2 * k + 1);
        }

        try {
            replaceFileContents(raf, start, end, data);
            raf.close();
        } catch (IOException ex) {
            molPanel.getErrorDisplay().error("Cannot write file " + f.getName(), ex);
            return false;
        }
        // Remembering the record written lets the next "save" target the same record again.
        importedMoleculeIndex = k;
        return true;
    }

    /**
     * Replaces each line feed in <code>str</code> with <code>eol</code>
     * and appends <code>eol</code> if <code>str</code> does not end with a line feed.
     */
    private StringBuffer replaceEOL(String str, String eol) {
        // Worked case: "a\nb" with eol "\r\n" becomes "a\r\nb\r\n". A CR already in the text is
        // copied unchanged.
        StringBuffer newBuf = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            int c = str.charAt(i);
            newBuf.append((c == '\n') ? eol : String.valueOf((char) c));
        }
        if (!str.endsWith("\n")) {
            newBuf.append(eol);
        }
        return newBuf;
    }

    /**
     * Reads from the current file pointer up to the first CR or LF. That character is joined with
     * the next byte only when the next byte is the other kind, so "\r\n" and "\n\r" stay pairs
     * while "\n\n" yields "\n". The pointer is left past the bytes read, which is why callers seek
     * afterwards. Returns null if no line break exists.
     */
    private String findEOL(RandomAccessFile raf) throws IOException {
        String eol = "";
        int c;
        while ((c = raf.read()) != -1) {
            if (c == '\r' || c == '\n') {
                eol += String.valueOf((char) c);
                int cc = raf.read();
                if (cc != -1 && (cc == '\r' || cc == '\n') && cc != c) {
                    eol += String.valueOf((char) cc);
                }
                break;
            }
        }
        if (eol.length() == 0) {
            eol = null;
        }
        return eol;
    }

    private String inputDialog(String message, String title, int defi) {
        // The field shows the default one-based: defi 4 displays "5", and a negative defi leaves
        // it empty.
        String s=defi>=0 ? String.valueOf(defi+1):null;
        JPanel contentPanel = new JPanel();
        CellConstraints cc = new CellConstraints();
        contentPanel.setLayout(new FormLayout(new ColumnSpec[] {
            new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0),
            FormFactory.RELATED_GAP_COLSPEC,
            FormFactory.DEFAULT_COLSPEC},
                new RowSpec[] {
            new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0.0),
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1.0)}));
        
        JTextArea text =  new JTextArea();
        text.setText(message);
        text.setEditable(false);
        text.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        contentPanel.add(text, cc.xy(1,1));
        
        JTextField inputField = new JTextField();
        inputField.setText(s);
        contentPanel.add(inputField, cc.xy(1,3));
        
        // When no file is set, the panel's file is taken and stored. The preview below needs a
        // path, and it opens at defi when defi is not negative.
        if (moleculeFile == null) moleculeFile = molPanel.getFile();
        MoleculeViewer mw;
        if (defi >= 0) {
            mw = new MoleculeViewer(moleculeFile.getPath(), defi);
        } else {
            mw = new MoleculeViewer(moleculeFile.getPath());
        } 
        contentPanel.add(mw, cc.xywh(3,1,1,5));
        // Stepping the preview puts the shown record's number into the field, as the chooser's
        // preview gives the dialog its record.
        mw.addPropertyChangeListener("molPosition",
                e -> inputField.setText(String.valueOf((Integer) e.getNewValue() + 1)));
        // Returns the field's text on OK and null otherwise. The preview viewer is cleared in
        // either case.
        int v = JOptionPane.showConfirmDialog(molPanel, contentPanel, title, 
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
        Object value = null;
        if (v == JOptionPane.OK_OPTION) {
            value = inputField.getText();
        }
        mw.clear();
        return (String)value;
    }
    
    /**
     * Returning true stops the caller's loop, either on cancel (icells stays null) or on a usable
     * selection; returning false asks again. Ranges are clamped to 1..nmols, and single numbers
     * outside it are only warned about. The TreeSet sorts and removes duplicates, so for nmols 10,
     * "4-7,9,11" gives icells {3,4,5,6,8}.
     */
    private boolean enterMoreMolIndex(int nmols) {
        icells = null;

        String s = inputDialog(
                "\nThe file contains " + nmols + " molecules.\n\n"
                + "Please enter molecule record numbers\n"
                +"to save (min: 1 max: " + nmols + ").\n\n"
                + "( e.g.: 4-7,9,11 )",
                "Molecule record to save",
                -1);

        if (s == null) {
            return true;
        }
        StringTokenizer stk = new StringTokenizer(s, ",");
        try {
            Set<Integer> scells = new TreeSet<Integer>();
            while (stk.hasMoreTokens()) {
                String tk = stk.nextToken();
                int x = tk.indexOf("-");
                if (x > -1) {
                    // Range ends are converted to zero-based indexes: "4-7" gives 3 to 6.
                    int start = Integer.parseInt(tk.substring(0, x)) - 1;
                    int end = Integer.parseInt(tk.substring(x + 1)) - 1;
                    if (start < 0) {
                        start = 0;
                    }
                    if (end >= nmols) {
                        end = nmols - 1;
                    }
                    for (int i = start; i <= end; ++i) {
                        scells.add(new Integer(i));
                    }
                } else {
                    int index = Integer.decode(tk).intValue() - 1;
                    if (0 <= index && index < nmols) {
                        scells.add(new Integer(index));
                    } else {
                        System.err.println("Warning:" + (index + 1) + " is out of range (1-" + nmols + ").");
                    }
                }
            }
            // An answer that selects no valid record asks again instead of saving nothing.
            if (scells.size() <= 0) {
                return false;
            }
            icells = new int[scells.size()];
            Iterator it = scells.iterator();
            for (int i = 0; i < icells.length; ++i) {
                icells[i] = ((Integer) it.next()).intValue();
            }
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid input number(s)",
                    "Input warning",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Asks until a number from 1 to nmols is entered, treating non-numbers as invalid. Returns the
     * zero-based index, or -1 on cancel.
     */
    private int enterMolIndex(String msg, String title, int nmols, int defi) {
        int k;
        do {
            try {
                String s = inputDialog(msg,title,defi);
                if (s == null) {
                    return -1;
                }
                k = Integer.parseInt(s) - 1;
            } catch (NumberFormatException ex) {
                k = -1;
            }
        } while (k < 0 || k >= nmols);
        return k;
    }

    /**
     * Validates the open selection and asks again until it is valid or cancelled, which returns
     * null. It returns the raw text, which is empty when everything should load. Only a lone
     * single number sets importedMoleculeIndex, so any other answer leaves it at -1 and open uses
     * a range load.
     */
    private String enterMolIndexesForOpen(String msg, String title, int nmols, int defi) {
    
        String s = null;
        boolean valid;
        do {
            try {
                s = inputDialog(msg,title,defi);
                if (s == null) {
                    return null;
                }
                valid = true;
                StringTokenizer stk = new StringTokenizer(s, ",");

                // A single token is checked here and consumed, so the loop below handles only the
                // further tokens.
                if (stk.countTokens() == 1) {
                    String tk = stk.nextToken().trim();
                    int x = tk.indexOf("-");
                    if (x < 0) {
                        int index = Integer.decode(tk);
                        if (index > 0 && nmols >= index) {
                            importedMoleculeIndex = index - 1;
                        } else {
                            JOptionPane.showMessageDialog(null, "Warning: " + index+" is out of range (1-"+nmols+").",
                            "Input warning", JOptionPane.WARNING_MESSAGE);
                            valid = false;
                        }
                    } else {
                        String str = tk.substring(0,x);
                        // Open-ended ranges fill the missing end: "-3" means 1 to 3, and "2-"
                        // means 2 to nmols.
                        int start = (str.length() > 0) ? Integer.parseInt(str) : 1;
                        str = tk.substring(x + 1);
                        int end = (str.length() > 0) ? Integer.parseInt(str) : nmols;
                        if (start <=0) {
                            JOptionPane.showMessageDialog(null, "Warning: " + start+" is out of range (1-"+nmols+").",
                            "Input warning", JOptionPane.WARNING_MESSAGE);
                            valid = false;
                        }
                        if (end > nmols) {
                            JOptionPane.showMessageDialog(null, "Warning: " + end+" is out of range (1-"+nmols+").",
                            "Input warning", JOptionPane.WARNING_MESSAGE);
                            valid = false;
                        }
                    }
                } 
                while (stk.hasMoreTokens() && valid) {
                    String tk = stk.nextToken().trim();
                    int x = tk.indexOf("-");
                    if (x > -1) {
                        String str = tk.substring(0,x);
                        int start =(str.length() > 0) ? Integer.parseInt(str) : 1;
                        str = tk.substring(x + 1);
                        int end = (str.length() > 0) ? Integer.parseInt(str) : nmols;
                        if (start <=0) {
                            JOptionPane.showMessageDialog(null, "Warning: " + start+" is out of range (1-"+nmols+").",
                            "Input warning", JOptionPane.WARNING_MESSAGE);
                            valid = false;
                        }
                        if (end > nmols) {
                            JOptionPane.showMessageDialog(null, "Warning: " + end+" is out of range (1-"+nmols+").",
                            "Input warning", JOptionPane.WARNING_MESSAGE);
                            valid = false;
                        }
                    } else {
                        int index = Integer.decode(tk);
                        if (index <=0 || nmols < index) {
                            JOptionPane.showMessageDialog(null, "Warning: " + index
                            +" is out of range (1-"+nmols+").", 
                            "Input warning", JOptionPane.WARNING_MESSAGE);
                            valid = false;
                        }
                    }
                }

                // The limit applies to the combined range. An empty answer on a 250-record file
                // means 1-250, which exceeds 100 and asks again.
                if (valid) {
                    IntRange range;
                    if (s.equals("")) {
                        range = new IntRange("1-" + nmols);
                    } else {
                        range = new IntRange(s);
                    }

                    if (range.size() > 100) {
                        JOptionPane.showMessageDialog(null, "Warning: the number of records you specified is too high;"
                        + " the maximum number of molcules to load is 100.", 
                        "Input warning", JOptionPane.WARNING_MESSAGE);
                        valid = false;
                    }
                }

            } catch (NumberFormatException ex) {
                valid = false;
                JOptionPane.showMessageDialog(null, 
                "Invalid input number(s). ", 
                "Input warning", JOptionPane.WARNING_MESSAGE);                
            }
        } while (!valid);

        return s;
    }

    /**
     * Has the reader detect record boundaries and returns them as start/end offset pairs, two
     * entries per record. Line numbers are collected only when linenums is not null. setformat
     * overwrites this.format with the format each nested reader recognises.
     */
    private LongVector examine (
            MRecordImporter imp, IntVector linenums, boolean setformat)
        throws MolFormatException, IOException {
        
        MRecordReader rr = imp.getRecordReader();
        LongVector positions = rr.detectRecordPositions(linenums);

        if (setformat) {
            // the innermost encapsulated reader determines the format
            while (rr != null) {
                this.format = rr.getRecognizedFormat();
                rr = rr.getEncapsulatedReader();
            }
        }

        return positions;
    } 
    
    /**
     * Save-chooser helper that renames the typed file when the user switches filters. The
     * extension changes to the new filter's only when the new filter rejects the name and another
     * non-accept-all filter accepts it; for example, "out.sdf" becomes "out.mol" for a filter
     * whose extension is "mol".
     */
    private static class ExtensionHandler implements PropertyChangeListener {
            public void propertyChange(PropertyChangeEvent evt) {
                final JFileChooser chooser = (JFileChooser) evt.getSource();
                if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
                    String fileName = getFileName(chooser);
                    if (fileName==null) return;
                    String ext = MFileFormatUtil.getFileExtensionLC(fileName);
                    if (ext == null)
                        return;
                    FileFilter filter = chooser.getFileFilter();
                    File newFile = new File(chooser.getCurrentDirectory(), fileName);
                    if (filter instanceof MolFileFilter
                        && !chooser.getFileFilter().accept(newFile)
                        && isValidExtension(chooser, newFile)){
                        String newExtension = ((MolFileFilter)filter).getExtension();
                        // Trace for "out.sdf": lastIndexOf("sdf") is 4 and one less is 3, so "out"
                        // is kept and the new extension is appended after a dot.
                        final String newFileName = fileName.substring(0,
                                fileName.lastIndexOf(ext)-1) + "." + newExtension;
                        final File currDir = chooser.getCurrentDirectory();
                        // The rename is deferred to a later event-thread turn, so it applies after
                        // the chooser has finished handling the filter change.
                        SwingUtilities.invokeLater(new Thread() {
                            public void run() {
                                chooser.setSelectedFile(new File(currDir, newFileName));
                            }
                        });
                    }
                }
            }
            
            /**
             * Checks whether any real format filter accepts the name, excluding the accept-all
             * filter. This means names with unknown extensions are never renamed.
             */
            private boolean isValidExtension(JFileChooser chooser, File file) {
                FileFilter[] filters = chooser.getChoosableFileFilters();
                for (int i = 0; i < filters.length; i++) {
                    if (filters[i] != chooser.getAcceptAllFileFilter()
                        && filters[i].accept(file))
                            return true;
                }
                return false;
            }
            
            /**
             * Finds the name typed or selected in the chooser. It uses a selected non-directory
             * file first, then BasicFileChooserUI's text field when nothing is selected, then a
             * public getFileName() returning String on other UIs, called by reflection. Any
             * reflection failure gives null.
             */
            private String getFileName(JFileChooser chooser){
                File file = chooser.getSelectedFile();
                if (file!=null && !file.isDirectory()) {
                    return file.getName();
                } 
                if (file==null 
                    && chooser.getUI() instanceof BasicFileChooserUI) {
                    return ((BasicFileChooserUI) chooser.getUI()).getFileName();
                }
                try {
                    Method method = chooser.getUI().getClass().
                            getMethod("getFileName");
                    if (method.getReturnType()!=String.class) {
                        return null;
                    }
                    return (String)method.invoke(chooser.getUI()); 
                } catch (SecurityException ex) {
                } catch (NoSuchMethodException ex) {
                } catch (IllegalArgumentException ex) {
                } catch (IllegalAccessException ex) {
                } catch (InvocationTargetException ex) {
                }
                return null;
            }
    }
    
    /**
     * Records the record number the open chooser's preview last showed. It stays -1 when the
     * preview never reported a position.
     */
    private static class MolPositionListener implements PropertyChangeListener {
        static final int DEFAULT_POSITION = -1;
        
        private int molPosition = DEFAULT_POSITION;
        
        public int getMolPosition() {
            return molPosition;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if ("molPosition".equals(evt.getPropertyName())) {
                // The new value is parsed from its string form, so any value whose toString is an
                // integer is accepted.
                molPosition = Integer.parseInt(evt.getNewValue().toString());
            }
        }
    }
    
   
}
