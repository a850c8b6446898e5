package beldetia.marvin.sketch.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.modules.PubChemDialog;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.NetUtil;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class SketchPanel extends MolPanel implements MouseListener,
        AdjustmentListener, PreferencesDialogProvider.ServiceContainer,
        PreferencesDialogProvider.CheckerContainer, ComponentListener,
        WindowListener, ChangeListener {

    private SketchCanvas sketchCanvas = null;
    /**
     * This is created lazily on the first group create or edit, then reused.
     */
    private CallbackIface groupCreationDialogHandler = null;

    // -----
    // Actions called by GUI
    // -----
    public void doOpen() {
        // This pattern recurs below: the hourglass is ended in finally, so the return inside the
        // catch still clears it.
        beginHourglass();
        try {
            openMolfile(null, null);
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doOpenImage() {
        JFileChooser jfc = new JFileChooser(userSettings.getSketchLoadWorkingDir());
        jfc.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "PS and PDF files (*.ps, *.pdf)";
            }

            public boolean accept(File f) {
                // Directories must pass the filter so the user can navigate into them. The
                // extension test is case-sensitive, so "A.PDF" is not listed.
                if (f.isDirectory()) {
                    return true;
                }
                String filename = f.getName();
                return filename.endsWith(".ps") || filename.endsWith(".pdf");
            }
        });
        jfc.addChoosableFileFilter(new FileFilter() {

            public String getDescription() {
                return "Image files (*.bmp, *.png, *.jpg, *.gif, *.svg)";
            }

            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String filename = f.getName();
                // ".jpeg" is accepted as well, although the description lists only ".jpg".
                return filename.endsWith(".bmp") || filename.endsWith(".jpg") ||
                        filename.endsWith(".jpeg") || filename.endsWith(".png") ||
                        filename.endsWith(".gif") || filename.endsWith(".svg");
            }
        });

        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            userSettings.setSketchLoadWorkingDir(
                    jfc.getSelectedFile().getAbsolutePath());
        }
        try {
            // The import runs whenever a file is selected, whatever the dialog returned. The
            // working directory above is stored only on approval.
            if (jfc.getSelectedFile() != null) {
                MolImporter importer = new MolImporter(new FileInputStream(jfc.getSelectedFile()));
                Molecule mol =  importer.read();
                // A dimension of 0 means the structure has no coordinates. It is cleaned in 2D so
                // it can be drawn.
                if (mol.getDim() == 0) {
                    Cleaner.clean(mol, 2, null);                    
                }
                this.setMol(mol, false);
                // The importer is closed only after a successful read. If reading throws, it stays
                // open.
                importer.close();
            }
        } catch (IOException e) {
            getErrorDisplay().error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    public void doOpenWithChemicalizeOrg() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in Chemicalize");
            return;
        }
        AbstractDialog dialog = null;
        List<String> options = new ArrayList<String>();
        options.add("Exact search (with properties)");
        options.add("Substructure search");
        options.add("Similarity search (>50%)");
        // A parent dialog is preferred over a parent frame. With neither, no dialog is built and
        // nothing happens.
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(null, options, getParentDialog(), "Search in chemicalize.org", true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(null, options, getParentFrame(), "Search in chemicalize.org", true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                int result = ((RadioChooserDialog)dialog).getSelectedIndex();
                String urlForChmicalize = "";
                String molstr = "";
                try {
                    // If export fails the URL is built with an empty structure string.
                    molstr = MolExporter.exportToFormat(getMol(), "smiles");
                } catch (IOException ex) {
                }
                // The result is the index into options: 0 is exact, 1 is substructure, and any
                // other index falls to similarity.
                if (result == 0) {
                    urlForChmicalize = "http://www.chemicalize.org/?mol=" + molstr + "&source=marvin";
                } else if (result == 1) {
                    urlForChmicalize = "http://www.chemicalize.org/search/#m=" + molstr + "/t=s/h=0";
                } else {
                    urlForChmicalize = "http://www.chemicalize.org/search/#m=" + molstr + "/t=t/h=0";
                }

                try {
                    NetUtil.openURL(urlForChmicalize);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Error during opening chemicalize.org in default browser");
                    e.printStackTrace();
                }
            }
        }
    }

    public void doOpenWithPubChem() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in PubChem");
            return;
        }
        try {
            PubChemDialog pcd = null;
            if (getParentDialog() != null) {
                pcd = new PubChemDialog(getParentDialog(), "Search in PubChem", true);
            } else if (getParentFrame() != null) {
                pcd = new PubChemDialog(getParentFrame(), "Search in PubChem", true);
            } else {
                JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
                return;
            }

            pcd.open();
            if (!pcd.isCanceled()) {
                String query = "";
                String molstr = "";
                try {
                    molstr = MolExporter.exportToFormat(getMol(), "smiles");
                } catch (IOException ex) {
                }
                // The default branch repeats case 0, so an unexpected choice still runs the same
                // search as case 0. Only case 1 adds the user-given percentage.
                switch (pcd.getChoice()) {
                    case 0:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" +molstr + "&simp_schtp=fs";
                    break;
                    case 1:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" +molstr + "&simp_schtp=" + pcd.getPercentage();
                    break;
                    case 2:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" +molstr + "&simp_schtp=subsch";
                        break;
                    case 3:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" +molstr + "&simp_schtp=supsch";
                        break;
                    default:
                        query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + molstr + "&simp_schtp=fs";
                }
                NetUtil.openURL(query);

            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
            e.printStackTrace();
        }
    }

    public void doOpenWithChemSpider() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in ChemSpider");
            return;
        }
        try {
            String molstr = "";
            try {
                // If export fails the exception is swallowed and the search goes on with an empty
                // structure string.
                molstr = MolExporter.exportToFormat(getMol(), "smiles");
            } catch (IOException ex) {
            }
            // Form-encodes the SMILES as "query" and the token as "token" for the form POST.
            String data = URLEncoder.encode("query", "UTF-8") + "=" + URLEncoder.encode(molstr, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode("YOUR_CHEMSPIDER_TOKEN", "UTF-8");
            
            String hostname = "www.chemspider.com";
            int port = 80;

            InetAddress addr = InetAddress.getByName(hostname);
            Socket socket = new Socket(addr, port);
            String path = "/Search.asmx/SimpleSearch";
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
            // With HTTP/1.0 the server closes the connection after the response, which lets the
            // readLine loop end at end of stream.
            wr.write("POST "+path+" HTTP/1.0\r\n");
            // The data is URL-encoded and therefore pure ASCII, so its character count equals the
            // UTF-8 byte count sent.
            wr.write("Content-Length: "+data.length()+"\r\n");
            wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
            wr.write("\r\n");
            wr.write(data);
            wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = null;
            boolean found = false;
            // The reader sees the raw response, status line and headers included. Lines are
            // skipped until the first one starting with "<ArrayOfInt", and only the line right
            // after it is examined, so only the first hit is opened.
            while (!found && (line = rd.readLine())!=null) {
                if (line.startsWith("<ArrayOfInt")){
                    found = true;
                }
            }
            if (found) {
                line = rd.readLine();
                if (line != null && line.startsWith("  <int>")) {
                    // "  <int>" is 7 characters and "</int>" is 6, so for "  <int>2157</int>" this
                    // yields "2157". A non-numeric body throws NumberFormatException, which the
                    // outer catch reports as an error dialog.
                    int id = Integer.parseInt(line.substring(7, line.length()-6));
                    NetUtil.openURL("http://www.chemspider.com/Chemical-Structure." + id + ".html");
                } else {
                    JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
                }
            } else {
                JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
            }

            wr.close();
            rd.close();
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening ChemSpider in default browser");
            e.printStackTrace();

        }
    }

    /**
     * If closing is enabled, the transfer happens as part of closing. Otherwise the data is
     * transferred and the window stays. Either way a "transfer" event is fired.
     */
    public void doTransfer() {
        if (isCloseEnabled()) {
            doCloseImpl(true);
        }
        else {
            transfer(true);
        }
        forwardEvent("transfer");
    }

    public void doClose() {
        doCloseImpl(false);
        forwardEvent("close");
    }

    private void doCloseImpl(boolean transfer) {
        beginHourglass();
        try {
            // If the exit is canceled, the window mode is left unchanged. The caller still
            // forwards its event.
            if (!isExitCanceled()) {
                setWinmode(false, transfer);
            }
        } catch (java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    /**
     * A throwaway menu item is the event source, so listeners can identify the command both from
     * its name and from the action command.
     */
    private void forwardEvent(String command) {
        JMenuItem menu = new JMenuItem();
        menu.setName(command);
        fireActionEvent(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, command));
    }

    public void doSave() {
        MolEditor med = sketchCanvas.getEditor();
        beginHourglass();
        try {
            saveMolfile(null, null, "save", med.getMol(), med.getPainter(), false);
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doSaveAs() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            saveMolfile(null, null, "saveAs", med.getMol(), med.getPainter(), false);
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doPrint() {
        beginHourglass();
        // Printing runs on a new thread, so this method returns before printing is done.
        Thread thread = new Thread() {
            public void run() {
                startPrint();
            }
        };
        thread.start();
    }

    public void doUndo() {
        // Undo and redo hold the panel lock so they do not interleave with other edits guarded by
        // the same lock.
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
        }
    }

    public void doRedo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
        }
    }

    public void doCut() {
        beginHourglass();
        try {
            clipboardOp(3);
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doDeleteSelection() {
         beginHourglass();
         try {
            synchronized (getMolPanelLock()) {
                sketchCanvas.delSel();
                sketchCanvas.reset();
                mbuttonfit();
            }
        } catch (java.lang.SecurityException sex) {
            sex.printStackTrace();
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally { endHourglass(); }
    }

    public void doSelectAll() {
        synchronized (getMolPanelLock()) {
            // The pressed button is released before selecting everything. Menus are refreshed
            // after the lock is released.
            pressButton(false);
            sketchCanvas.selectAll();
        }
        updateSketcherMenus();
    }

    public void doHflip() {
        doFlip(16);
    }

    public void doVflip() {
        doFlip(17);
    }

    public void doGroupFlip() {
        doFlip(30);
    }

    public void doCanvasFlip() {
        doFlip(31);
    }

    private void doFlip(int cmd) {
        getEditor().edit(cmd);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doMirror(int cmd) {
        getEditor().edit(cmd);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doDirected3DMerge() {
        backToSketching(false);
        boolean merged = getEditor().edit(35);
        // The mode switch and rotation setup happen only when the merge actually took place.
        if (merged) {
            SketchMode selsm = getLastSelectSM();
            setSketchMode(selsm, false, false, false, true);
            doSetSelection3DRotationMode(5);
            repaint();
        }
    }

    public void doPlane3D() {
        backToSketching(false);
        getEditor().edit(34);
        sketchCanvas.repaint();
    }

    public void doAlign(int cmd) {
        getEditor().edit(cmd);
        setScrollbars();
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doDistribute(int cmd) {
        getEditor().edit(cmd);
        sketchCanvas.repaint();
        mbuttonfit();
    }


    public void doCreateGroup(int group_type) {
        MolEditor med = getEditor();

        beginHourglass();
        try {
            // The group dialog module is loaded once and cached in groupCreationDialogHandler.
            // openEditGroup shares the same instance.
            CallbackIface f = groupCreationDialogHandler;
            if (f == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                f.callback("setSketchPanel", this);
                groupCreationDialogHandler = f;
            }

            f.callback("groupType", group_type);
            f.callback("mode", "create");
            f.callback("show", med.getMol());

        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doEditSgroup(Object ppo) {
        doSgroupAction("editSgroup", ppo);
    }

    public void doMergeBrackets() {
        MolEditor med = getEditor();
        med.mergeBrackets();
        sketchCanvas.repaint();
    }

    @Override
    public void doExpandSgroup(Object ppo) {
        doSgroupAction("expandSgroup", ppo);
    }

    @Override
    public void doContractSgroup(Object ppo) {
        doSgroupAction("contractSgroup", ppo);
    }

    public void doUngroupSgroup(Object ppo) {
        doSgroupAction("ungroupSgroup", ppo);
    }

    public void doRemoveSgroup(Object ppo) {
        doSgroupAction("removeSgroup", ppo);
    }

    /**
     * Resolves the target S-group. The later checks override the earlier ones: the editor's
     * current S-group, then the bond's S-group, then the atom's enclosing group, and finally an
     * SgroupAtom's own group or an explicit SgroupPO.
     */
    private void doSgroupAction(String cmd, Object target) {
        PointedObject ppo = (PointedObject)target;
        MolEditor med = getEditor();
        Molecule mol = med.getMol();
        Sgroup sgroup = null;
        if (ppo != null) {
            SgroupPO spo = med.getSgroupPO();
            if (spo != null) {
                sgroup = spo.getSgroup();
            }

            if (spo == null && ppo instanceof BondPO) {
                spo = med.getSgroupPOfor((BondPO) ppo);
                sgroup = spo.getSgroup();
            }
            if (spo == null && ppo instanceof AtomPO) {
                sgroup = getMol().findSgroupOf(((AtomPO) ppo).getAtom());
            }

            if (ppo instanceof AtomPO) {
                MolAtom atom = ((AtomPO) ppo).getAtom();
                if (atom instanceof SgroupAtom) {
                    sgroup = ((SgroupAtom)atom).getSgroup();
                }
            } else if (ppo instanceof SgroupPO) {
                sgroup = ((SgroupPO)ppo).getSgroup();
            }
        }
        
        if (sgroup != null) {
            // The edit commands address the S-group by its index in the editor's molecule.
            int i = mol.indexOf(sgroup);
            if (cmd.equals("contractSgroup")) {
                med.edit(17, i);
            } else if (cmd.equals("expandSgroup")) {
                med.edit(18, i);
            } else if (cmd.equals("ungroupSgroup")) {
                med.edit(19, i);
            } else if (cmd.equals("removeSgroup")) {
                med.edit(20, i);
            } else if (cmd.equals("editSgroup")) {
                openEditGroup(sgroup);
            }
        } else if (cmd.equals("ungroupSgroup")) {
            if (med.hasSelection()) {
                mol = med.getMolSelection();
            }
            med.edit(24);
            String inf = mol.getInputFormat();
            if (inf != null && inf.startsWith("peptide")) {
                mol.setInputFormat("mrv");
            }
        } else {
            // With no target, expand uses 23 and every other command uses 22, including edit,
            // contract and remove.
            med.edit(cmd.equals("expandSgroup") ? 23 : 22);
        }
        
        updateSketcherMenus();
        sketchCanvas.repaint();
        setScrollbars();
        mbuttonfit(); 
    }

    public void openEditGroup(Sgroup sgroup) {
        beginHourglass();
        try {
            CallbackIface f = groupCreationDialogHandler;
            if (f == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                f.callback("setSketchPanel", this);
                groupCreationDialogHandler = f;
            }
            // For type 10 the parent S-group is edited instead. If there is no parent, no dialog
            // opens.
            if (sgroup.getType() == 10) {
                if (sgroup.getParentSgroup() != null) {
                    f.callback("edit", sgroup.getParentSgroup());
                }
            } else {
                f.callback("edit", sgroup);
            }
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doAttachData(Object object) {

        Object selObject = getEditor().getDataSgroupObject(object);
        // Action 12 is used only when the object is the selection document and has no data
        // S-group. Everything else uses 32.
        int editorAction = (object == getEditor().getSelectionDocument() && selObject == null) ? 12 : 32;

        createAttachData(null, selObject, editorAction);       
    }

    private void createAttachData(DataSgroup dataSgroup, Object selection, int action) {
        AttachDataDialog dialog = null;
        try {
            // If the factory cannot be loaded or the load is refused, dialog stays null and
            // nothing opens.
            DialogFactory df = (DialogFactory) MarvinModule.load(
                    "beldetia.marvin.sketch.swing.modules.attachdatadialog.AttachDataDialogFactoryImpl",
                    this);
            if (df != null) {
                df.setSketchPanel(this);
                dialog = (AttachDataDialog) df.createDialog();
            }
        } catch (java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        }

        if (dialog != null) {
            dialog.setDataSgroup(dataSgroup);
            dialog.setSelection(selection);
            dialog.setEditorAction(action);
            dialog.open();
        }            
    }   

    public void doEditData() {
        DataSgroup currentDataSgroup = getEditor().getDataSgroupObject();

        doEditData(currentDataSgroup);
    }

    public void doEditData(DataSgroup currentDataSgroup) {
        createAttachData(currentDataSgroup, null, 13);
    }

    public void doDeleteData() {
        doDeleteData(getEditor().getDataSgroupObject());
    }

    public void doDeleteData(DataSgroup dsg) {
        // A null data S-group is ignored, so calling this with nothing selected is harmless.
        if (dsg != null) {
            Molecule m = getEditor().getMol();
            int i = m.indexOf(dsg);
            getEditor().edit(19, i);
            updateSketcherMenus();
            sketchCanvas.repaint();
        }
    }    

    public void doFormat() {
        MObject[] objects;
        // This stays null without a selection, and the dialogs then work on the whole molecule.
        SelectionMolecule mol = null;

        if (getEditor().hasSelection()) {
            objects = getEditor().getSelectedMObjects();
            mol = getEditor().getSelectionMolecule();
        } else {
            objects = getEditor().getMObjects();
        }
        assert objects != null;

        // With no objects, only the molecule format dialog is shown. A selection holding objects
        // but no atoms gets the object properties dialog. Otherwise objects and molecule are
        // formatted together.
        if (objects.length == 0) {
            showFormatMoleculeDialog(mol);
        } else {
            if (mol != null && mol.isEmpty()) {
                getCanvas().showObjectPropertiesDialog(objects);
            } else {
                showFormatDialog(mol, objects);
            }
        }
    }

    private void showFormatDialog(Object molForFormat, MObject[] objs) {
        beginHourglass();
        try {
            CallbackIface mm = (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);
            // If the module loads as null, the dialog is skipped but the panel is still repainted.
            if (mm != null) {
                mm.callback("setSketchPanel", this);
                mm.callback("setMObjects", objs);
                mm.callback("setMolecule", molForFormat);
                mm.callback("show", null);
            }
            repaint();
        } catch(java.lang.SecurityException sex) {
            getErrorDisplay().firewallError(sex,null);
            return;
        } finally { endHourglass(); }
    }

    public void doFormatMolecule() {
        // With a selection only the selected part is formatted. Otherwise null is passed.
        showFormatMoleculeDialog(getEditor().hasSelection() ? getEditor().getSelectionMolecule() : null);
    }

}
