package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MNameTextBox;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

/**
 * Swing panel around a SketchCanvas that turns menu and toolbar actions into editor calls. Most
 * handlers wrap their work in beginHourglass/endHourglass with the end in a finally block, so the
 * wait cursor is cleared on every path. A SecurityException is reported through firewallError
 * instead of being thrown to the caller.
 */
public class SketchPanel extends MolPanel
                         implements MouseListener, AdjustmentListener,
                                    PreferencesDialogProvider.ServiceContainer,
                                    PreferencesDialogProvider.CheckerContainer,
                                    ComponentListener,WindowListener,
                                    ChangeListener {

    public static final ResourceBundle RESOURCES;

    private SketchCanvas sketchCanvas = null;
    private transient KeyboardInput keyboardInput;
    private boolean scrlpos;
    private CallbackIface rlogicDialog = null;
    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;

    private Timer configurationSaveTimer;

    public void showFormatMoleculeDialog(Object target) {
        beginHourglass();
        try {
            CallbackIface mm =
                    (CallbackIface) MarvinModule.load(
                    "sketch.swing.FormatMoleculeDialog", this);
            mm.callback("setSketchPanel", this);
            mm.callback("setMolecule", target);
            mm.callback("show", null);
            repaint();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void showAtomPropertyEditorDialog(MolAtom target) {
        try {
            CallbackIface aped =
                    (CallbackIface) MarvinModule.load(
                    "sketch.swing.AtomPropertyEditorDialog", this);
            if (aped != null) {
                aped.callback("setSketchPanel", this);
                aped.callback("setAtom", target);
                aped.callback("show", null);
                repaint();
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        }
    }

    /**
    * Maps atoms with the given mapping method.
    * @param method the mapping method
    * @see #getMol()
    * @see #doUnmapAtoms()
    */
    public void doMapAtoms(int method) {
        beginHourglass();
        try {
            sketchCanvas.mapAtoms(method);
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doUnmapAtoms() {
        beginHourglass();
        try {
            sketchCanvas.unmapAtoms();
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    /**
    * absolut stereocenter
    */
    public void doAbsc() {
        MolEditor med = getEditor();
        med.edit(13, true);
        updateControls();
    }

    /**
    * delete absolut stereocenter
    */
    public void doDelabsc() {
        MolEditor med = getEditor();
        med.edit(13, false);
        updateControls();
    }

    public void doRlogic() {
        MolEditor med = getEditor();
        beginHourglass();
        CallbackIface f;
        try {
            // The RlogicDialog module is loaded and bound to this panel only once, then kept in
            // rlogicDialog and reused on later calls.
            if ((f = rlogicDialog) == null) {
                f = (CallbackIface) MarvinModule.load(
                        "sketch.swing.RlogicDialog", this);
                f.callback("setSketchPanel", this);
                rlogicDialog = f;
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        // Shown after the finally block has run, so the wait cursor is already gone while the
        // dialog is up. If loading failed, the method has already returned.
        f.callback("show", med.getMol());
    }

    public void doOpenMView() {
        setMarvinViewVisible(false);
    }

    public void doOpenMView3D() {
        setMarvinViewVisible(true);
    }

    @Override
    public void doOpenMSpace() {
        try {
            openMSpace();
        } catch (Throwable th) {
            getErrorDisplay().error("Error opening MarvinSpace", th);
        }
    }

    public void doDocumentSettings() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            CallbackIface mm =
                    (CallbackIface) MarvinModule.load(
                    "sketch.swing.DocumentSettings", this);
            if (mm != null) {
                mm.callback("setDocument", med.getDocument());
                mm.callback("setSketchPanel", this);
                mm.callback("setSketchCanvas", sketchCanvas);
                mm.callback("show", null);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doFitPageWidth() {
        fitPageWidth();
    }

    public void doFitPageHeight() {
        fitPageHeight();
    }

    public void doFitPage() {
        fitPage(getEditor().getDocument().getPageSettings());
    }

    public void doPreviousPage() {
        MolEditor med = getEditor();
        previousPage(med.getDocument().getPageSettings());
    }

    public void doNextPage() {
        MolEditor med = getEditor();
        nextPage(med.getDocument().getPageSettings());
    }

    public void doFirstPage() {
        MolEditor med = getEditor();
        firstPage(med.getDocument().getPageSettings());
    }

    public void doLastPage() {
        MolEditor med = getEditor();
        lastPage(med.getDocument().getPageSettings());
    }

    public void doGoToPageFromMenu() {
        MolEditor med = getEditor();
        beginHourglass();
        CallbackIface mm;
        try {
            if ((mm =
                    (CallbackIface) MarvinModule.load(
                    "common.swing.IntegerDialog", this)) != null) {
                mm.callback("setDocument", med.getDocument());
                mm.callback("setSketchPanel", this);
                mm.callback("setSketchCanvas", sketchCanvas);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        // Shown outside the try, after endHourglass, so the wait cursor does not stay on while the
        // dialog is open.
        if (mm != null) {
            mm.callback("show", null);
        }
    }

    public void doFit() {
        beginHourglass();
        CallbackIface mm;
        try {
            if ((mm =
                    (CallbackIface) MarvinModule.load("common.swing.Fit", this)) !=
                    null) {
                mm.callback("setSketchPanel", this);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        // Same order as doGoToPageFromMenu: the hourglass ends before the dialog is shown.
        if (mm != null) {
            mm.callback("show", null);
        }
    }

    public void doSetDetachMode(boolean s) {
        // Runs under the MolPanel lock. The layout and menu bar are refreshed before setDetached0
        // is called with the new state.
        synchronized (getMolPanelLock()) {
            setWinmode(s);
            setButtonmode(s);

            Container p = getParent();
            if (p != null) {
                p.validate();
            }

            if (applet != null) {
                JMenuBar menuBar = applet.getJMenuBar();
                if (menuBar != null) {
                    menuBar.repaint();
                }
            }

            setDetached0(s);
        }
    }

    public void doSetToolbarVisible(boolean visible) {
        setToolbarVisible(visible);
    }

    /**
    * @return true if transform mode <code>mode</code> is enabled for selection.
    * @param mode SelectionTransformEditViewModeID:
    *   transform , move and 3D rotation.
    */
    public boolean isSelectionTransformModeEnabled(int mode) {
        // With no selection, every mode is disabled, including -1.
        if (!getEditor().hasSelection()) {
            return false;
        }

        int npts = getEditor().getSelectedPointCount();
        // Mode IDs map to editor move modes: 0 to 1, 1 to 2, 2 to 3 and -1 to 0. Checking mode 0
        // also calls pntAB(true) on the editor.
        if (mode == 0) {
            getEditor().pntAB(true);
            return npts > 0;
        } else if (mode == 1) {
            return (npts > 1) && getEditor().canTransformStructure();
        } else if (mode == 2) {
            return (npts > 1) && getEditor().can3DRotateStructure();
        } else if (mode == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
    * @return transform mode ID of the current selection mode.
    * @see #isSelectionTransformModeEnabled
    */
    public int getSelectionTransformMode() {
        // This is the inverse of the mapping in doSetSelectionMove. Any other move mode reads as
        // -1.
        if (getEditor().getMoveMode() == 1) {
            return 0;
        } else if (getEditor().getMoveMode() == 2) {
            return 1;
        } else if (getEditor().getMoveMode() == 3) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
    * @param i SelectionTransformEditViewModeID:
    *   transform , move and 3D rotation.
    */
    public void doSetSelectionMove(int i) {
        int moveMode;
        if (i == 0) {
            moveMode = 1;
        } else if (i == 1) {
            moveMode = 2;
        } else if (i == 2) {
            moveMode = 3;
        } else if (i == -1) {
            moveMode = 0;
        } else {
            // An unknown ID returns here, before the sketching state or move mode is touched.
            return;
        }

        // Sketching state is restored before the move mode changes. The second argument to
        // setMoveMode is true unless the mode is 0.
        backToSketching(false);
        getEditor().setMoveMode(moveMode, moveMode != 0);

        // don't autoscale, selection itself only is transformed:
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 4));
    }

    /**
    * @return true if the 3D rotation mode <code>mode</code> is enabled.
    * @see #getMol
    * @see #getEditor()
    */
    public boolean isRotation3DTransformModeEnabled(int mode) {
        // All 3D rotation modes need mode 2 to be enabled, meaning a selection with more than one
        // point that can be 3D rotated.
        if (!isSelectionTransformModeEnabled(2)) {
            return false;
        }

        // Mode 5 also needs can3DRotateGroup. Every other value returns true here, even an unknown
        // one; doSetSelection3DRotationMode rejects those later.
        if (mode == 5) {
            return (getEditor().getSelectedPointCount() > 1) &&
                   getEditor().can3DRotateGroup();
        } else {
            return true;
        }
    }

    /**
    * @return ID of the current 3D rotation mode or -1 if there is none
    */
    public int getRotation3DTransformMode() {
        // Editor rotation modes 0 to 5 are returned unchanged. Anything else gives -1.
        if (getEditor().get3DRotationMode() == 0) {
            return 0;
        } else if (getEditor().get3DRotationMode() == 1) {
            return 1;
        } else if (getEditor().get3DRotationMode() == 2) {
            return 2;
        } else if (getEditor().get3DRotationMode() == 3) {
            return 3;
        } else if (getEditor().get3DRotationMode() == 4) {
            return 4;
        } else if (getEditor().get3DRotationMode() == 5) {
            return 5;
        } else {
            return -1;
        }
    }

    /**
    * @param mode ID of the 3D rotation mode;
    * if <code>mode</code> is not enabled or not valid the call has no effect
    */
    public void doSetSelection3DRotationMode(int mode) {
        if (!isRotation3DTransformModeEnabled(mode)) {
            return;
        }

        int rot3DMode;
        if (mode == 0) {
            rot3DMode = 0;
            // Tells the user how many joining atoms the selection has, which decides how many axis
            // points they still have to pick.
            showAxisChooserModeInformation(getEditor().getSelectedStructureJoinAtoms().size());
        } else if (mode == 1) {
            rot3DMode = 1;
        } else if (mode == 2) {
            rot3DMode = 2;
        } else if (mode == 3) {
            rot3DMode = 3;
        } else if (mode == 4) {
            rot3DMode = 4;
        } else if (mode == 5) {
            int nb = getEditor().setRotationAxisPoint();
            // When setRotationAxisPoint returns -1, the user picks a mode 0 to 4 in a dialog. A
            // cancelled dialog gives -1, which leaves rotation and sets the move mode to 0.
            if (nb == -1) {
                rot3DMode = showAxisChooserDialog();
            } else {
                rot3DMode = 5;
            }
        } else if (mode == -1) {
            rot3DMode = -1;
        } else {
            return;
        }

        backToSketching(false);
        // Move mode 3 is set when a rotation mode is active, and 0 when the result is -1.
        getEditor().setMoveMode(rot3DMode != -1 ? 3 : 0,
                                rot3DMode != -1);
        getEditor().set3DRotationMode(rot3DMode, rot3DMode != -1);

        // don't autoscale, selection itself only is transformed:
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 6));
    }

    /**
    * invert actually selected atoms structure.
    */
    public void invertSelection(boolean arbitary) {
        // For an arbitrary center, the prompt is shown before edit 14 starts.
        if (arbitary) {
            JOptionPane.showMessageDialog(this, "Please select the center of the inversion.");
        }
        getEditor().edit(14, arbitary);
        sketchCanvas.repaint();
        updateControls();
    }

    private void showAxisChooserModeInformation(int na) {
        // Only counts 0, 1 and 2 show a message. Any larger count shows nothing.
        if (na == 0) {
            JOptionPane.showMessageDialog(this, "There is no joining atom in the selected part, therefor no axis is defined for the rotation.\n" +
                    "Please define axis by selecting two atoms!");
        } else if (na == 1) {
            JOptionPane.showMessageDialog(this, "There is one joining atom in the selected part, this is going to be the first point of the axis of the rotation.\n" +
                    "Please define the second point of the axis by selecting an atom!");
        } else if (na == 2) {
            JOptionPane.showMessageDialog(this, "There are two joining atoms in the selected part, these are going to be the axis of the rotation.\n" +
                    "Please start the rotation!");
        }
    }

    private int showAxisChooserDialog() {
        String message = RESOURCES.getString("rotate.axischooser.message");
        String title = RESOURCES.getString("rotate.axischooser.title");
        // Each list index equals its rotation mode, because options.add puts entry i at index i.
        // That is why the selected index can be returned as the mode. The IDs must stay 0, 1, 2
        // and so on, or add throws.
        int[] rotmodes = {0, 1, 2, 3, 4};
        List<String> options = new ArrayList<String>();
        for (int i = 0; i < rotmodes.length; i++) {
            options.add(rotmodes[i], RESOURCES.getString(
                    "rotate.axischooser.optionName." + rotmodes[i]));
        }
        AbstractDialog dialog = null;
        // A parent dialog is used in preference to a parent frame. With neither, no dialog opens
        // and -1 is returned.
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(message, options,
                    getParentDialog(), title, true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(message, options,
                    getParentFrame(), title, true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                return ((RadioChooserDialog) dialog).getSelectedIndex();
            }
        }
        return -1;
    }

    @Override
    public void doSource() {
        doSource(false);
    }

    public void doSourcename() {
        doSource(true);
    }

    private void doSource(boolean naming) {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            editSource(med.getDocument(), 0, med.getPainter(), naming);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopy() {
        beginHourglass();
        try {
            clipboardOp(COPY_DEFAULT);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(COPY_AS_SMILES);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(4);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doPaste() {
        beginHourglass();
        try {
            // Checked before the paste, because the paste fills the molecule. Scale is adjusted
            // only when pasting into an empty or missing structure.
            boolean adjustScale = getEditor().getMol() == null ||
                           getEditor().getMol().isEmpty();

            clipboardOp(0);

            if (adjustScale) {
                Runnable r =
                        new Runnable() {
                    @Override
                    public void run() {
                        // Documents with R-groups keep their current scale, and nothing is added
                        // to the scale history for them.
                        if ((getEditor().getMol() instanceof RgMoleculeGraphIface) &&
                                (((RgMoleculeGraphIface) getEditor().getMol()).
                                getRgroupCount() > 0)) {
                            return;
                        }
                        // Bounds are measured at scale 28. The view autoscales only when these
                        // exceed the canvas size in width or height.
                        Rectangle bounds = getEditor().getPainter().getBoundsFor(
                                getEditor().getDocument(), 28.);

                        Dimension screen = sketchCanvas.getSize();
                        if (bounds.width > screen.width ||
                            bounds.height > screen.height) {
                            autoScale();
                        }

                        getEditor().saveScaleToHistory(getScale());
                    }
                };
                // Runs at once on the event dispatch thread; from any other thread it is queued
                // with invokeLater.
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    SwingUtilities.invokeLater(r);
                }
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doAromatize(boolean v) {
        beginHourglass();
        try {
            if (v) {
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            } else {
                sketchCanvas.dearomatize();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doRegenBonds() {
        regenBonds(0);
    }

    @Override
    public void doHydrogenize(boolean v) {
        beginHourglass();
        try {
            sketchCanvas.hydrogenize(11, v);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    @Override
    public void doClean(int dim) {
        cleanActionPerformed(dim, 0);
    }

    public void clean2D() {
        cleanActionPerformed(2, 0);
    }

    public void clean3D() {
        cleanActionPerformed(3, 0);
    }

    @Override
    public void doClean2dWedgeBonds() {
        Molecule m = getMol();
        clean2dWedgeBonds(0, m);
    }

    @Override
    protected void showConformers(int icell, Molecule m) {
        try {
            MarvinModule mm = (MarvinModule)
                    MarvinModule.load("view.swing.ShowConformers",
                                      new Class[] {
                                              int.class,
                                              Molecule.class,
                                              MolPanel.class,
                                              ErrorDisplay.class
                                      },

                                      new Object[] {
                                              Integer.valueOf(icell),
                                              m,
                                              this,
                                              errorDisplay
                                      },
                                      this);
            // Every reflective loading failure goes to errorDisplay, so this method never throws a
            // checked exception.
            mm.modfunc(null);
        } catch (ClassNotFoundException ex) {
            errorDisplay.error(ex);
        } catch (NoSuchMethodException ex) {
            errorDisplay.error(ex);
        } catch (InstantiationException ex) {
            errorDisplay.error(ex);
        } catch (IllegalAccessException ex) {
            errorDisplay.error(ex);
        } catch (InvocationTargetException ex) {
            errorDisplay.error(ex);
        }
    }

    @Override
    public void doClean3dSelConf() {
        Molecule m = getMol();
        clean3dSelConf(0, m);
    }

    @Override
    public void doResetView() {
        MolEditor med = sketchCanvas.getEditor();

        //PagingSupport
        MDocument document = med.getDocument();
        // The page is read before the painter and canvas are reset so it can be restored
        // afterwards. It stays 0 when multipage is off.
        int selectedPage = 0;
        if (med.isMultipageEnabled()) {
            selectedPage = document.getPageSettings().getSelectedPage();
        }

        MolPainter painter = med.getPainter();
        painter.resetMolPainter();

        sketchCanvas.reset();
        keyboardInput.clear();
        backToSketching(true);

        //PagingSupport1/2
        painter.setBoundsFor(document);
        autoScale();

        setScale(28.);
        // scrlpos is cleared before setScrollbars so that the scrollbars are rebuilt from the
        // reset view.
        scrlpos = false;
        setScrollbars();

        //PagingSupport2/2
        if (med.isMultipageEnabled()) {
            fitPage(document.getPageSettings());
            // it resets selected page correctly
            document.getPageSettings().setSelectedPage(selectedPage);
            fitPage(document.getPageSettings());
        }
    }

    @Override
    public void doSaveImage() {
        if (showSaveImageFileChooser(3)) {
            sketchCanvas.saveImage();
        }
    }

    public void doInsertName() {
        MDocument doc = getMol().getDocument();
        int no = doc.getObjectCount();
        MNameTextBox textBox = null;
        // Stops at the first MNameTextBox found. A new centred box is added only when the document
        // has none, so repeated calls never add a second box.
        for (int i = 0; i < no && textBox == null; i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MNameTextBox) {
                textBox = (MNameTextBox) o;
            }
        }
        if (textBox == null) {
            textBox = new MNameTextBox();
            textBox.setHorizontalAlignment(1);
            sketchCanvas.getPainter().alignNameBox(null,
                    sketchCanvas.getMol(), textBox);
            doc.addObject(textBox);
        }
        getEditor().updateName(getMol(), true);
        updateNameBox();
        // Historized after the name and box are updated, so one undo step covers both.
        getEditor().historize();
        sketchCanvas.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        beginHourglass();
        try {
            String cmd = ev.getActionCommand();
            // A null action command is treated as empty. It then matches no plugin and only the
            // timer check applies.
            cmd = cmd != null ? cmd : "";

            if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            } else if (ev.getSource() == configurationSaveTimer) {
                // Each configurationSaveTimer tick saves the personal settings.
                savePersonalisation();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    private void openMSpace() throws Exception {
        CallbackIface msw = loadMSpaceViewer(
                "beldetia.marvin.space.gui.MSpaceFrameViewer");

        Window mspaceViewer = getMSpaceViewer(msw);
        msw.callback("setSketchPanel", this);
        // The viewer window is shown before the molecule is added.
        mspaceViewer.setVisible(true);

        Molecule mol = sketchCanvas.getMol().cloneMolecule();

        Object o1 = msw.callback("addMoleculeToEmptyCell", mol);
        // An exception returned by the viewer callback is rethrown here; doOpenMSpace then reports
        // it as a MarvinSpace error.
        if (o1 != null && o1 instanceof Exception) {
            throw (Exception) o1;
        }
    }

    /**
     * Key events are not handled at this level.
     */
    @Override
    public void keyPressed(KeyEvent ev) {
    }

    @Override
    public void keyTyped(KeyEvent ev) {
    }

    @Override
    public void keyReleased(KeyEvent ev) {
    }

    /**
     * Drops any partly typed keyboard input.
     */
    void clearKeyin() {
        keyboardInput.clear();
    }

    public void doGenerics() {
        beginHourglass();
        try {
            DialogFactory df = (DialogFactory) MarvinModule.load(
                "sketch.swing.GenericsDialogFactoryImpl", this);
            if (df != null) {
                df.setSketchPanel(this);
                df.showDialog();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

}
