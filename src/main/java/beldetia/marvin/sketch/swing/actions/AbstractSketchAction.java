package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import javax.swing.Action;

import javax.swing.AbstractAction;

/**
 * Base of the sketcher's actions: an action bound to one sketch panel.
 */
public abstract class AbstractSketchAction extends AbstractAction implements SketchPanelAware {

    private static final long serialVersionUID = 1L;

    /** Atomic number of R-group atoms. */
    private static final int RGROUP = MolAtom.RGROUP;

    /**
     * Not serialized: after deserialization the panel is null until setSketchPanel is called, and
     * getEditor then returns null.
     */
    private transient SketchPanel panel;

    public AbstractSketchAction() {
    }

    public AbstractSketchAction(SketchPanel panel) {
        this.panel = panel;
    }

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public SketchPanel getPanel() {
        return panel;
    }

    /**
     * Null while no panel is set. The getters below call through it, so they need a panel and
     * throw NullPointerException without one.
     */
    protected MolEditor getEditor() {
        return panel != null ? panel.getEditor() : null;
    }

    protected MSelectionDocument getSelectionDocument() {
        return getEditor().getSelectionDocument();
    }

    protected SelectionMolecule getSelectionMolecule() {
        return getEditor().getSelectionMolecule();
    }

    protected MDocument getDocument() {
        return getEditor().getDocument();
    }

    /**
     * Needs a panel. There is no null check here, unlike getEditor.
     */
    protected SketchCanvas getCanvas() {
        return getPanel().getCanvas();
    }

    /**
     * The selected atom when the selection is that atom alone.
     */
    protected MolAtom getSelectedAtom() {
        return getSelectedAtom(true);
    }

    /**
     * The selected atom when the selection is one atom; with alone, nothing else (no graphics
     * object) may be selected with it.
     */
    protected MolAtom getSelectedAtom(boolean alone) {
        MolEditor e = getEditor();
        // With alone, the editor's menu atom is used. That is the atom selected with nothing else.
        if (alone) {
            AtomPO po = e.getAtomPOForMenu();
            return po != null ? po.getAtom() : null;
        }
        // Without alone, graphics objects may be selected along with the one atom.
        SelectionMolecule sel = e.getSelectionMolecule();
        // Exactly one atom. Zero or several atoms give null.
        return sel != null && sel.getAtomCount() == 1 ? sel.getAtom(0) : null;
    }

    /**
     * The selected bond when the selection is that bond alone.
     */
    protected MolBond getSelectedBond() {
        BondPO po = getEditor().getBondPOForMenu();
        return po != null ? po.getBond() : null;
    }

    /**
     * The selected graphics object when it is the only one selected.
     */
    protected MObject getSelectedMObject() {
        MObject[] objs = getEditor().getSelectedMObjects();
        // Null also when nothing or several objects are selected.
        return objs != null && objs.length == 1 ? objs[0] : null;
    }

    /**
     * The S-group the selection makes up.
     */
    protected Sgroup getSelectedSGroup() {
        SgroupPO po = getEditor().getSgroupPOForMenu();
        return po != null ? po.getSgroup() : null;
    }

    protected DataSgroup getSelectedDataSGroup() {
        return getEditor().getSelectedDataSgroup();
    }

    /**
     * The action for a popup, or null when it does not apply (null or disabled).
     */
    protected static Action filterAction(Action a) {
        return a != null && a.isEnabled() ? a : null;
    }

    /** Whether the atom is an R-group atom. */
    public static boolean isRGroup(MolAtom a) {
        // A null atom is not an R-group atom.
        return a != null && a.getAtno() == RGROUP;
    }

    /** Whether the atom stands for a contracted S-group. */
    public static boolean isSGroupAtom(MolAtom a) {
        return a instanceof SgroupAtom;
    }

    /** Whether the atom is a chemical element (not a query, pseudo, R-group or group atom). */
    public static boolean isNormalAtom(MolAtom a) {
        // Only atomic numbers 1 to getElementCount() inclusive are elements. Null, group atoms and
        // numbers outside that range are not.
        return a != null && !(a instanceof SgroupAtom) && a.getAtno() > 0
            && a.getAtno() <= PeriodicSystem.getElementCount();
    }

    /**
     * The selection document of the context, or of the editor in the context.
     */
    protected static MSelectionDocument lookupSelectionDocument(Context context) {
        // The context's own selection document wins. The editor's document is only the fallback.
        MSelectionDocument doc = context.lookup(MSelectionDocument.class);
        if (doc == null) {
            MolEditor e = context.lookup(MolEditor.class);
            doc = e != null ? e.getSelectionDocument() : null;
        }
        return doc;
    }

    /**
     * The atom the popup is for: the pointed atom, or the atom that is selected alone.
     */
    protected static MolAtom lookupAtom(Context context) {
        return lookupAtom(context, true);
    }

    protected static MolAtom lookupAtom(Context context, boolean alone) {
        // A pointed atom put in the context wins over the selection.
        MolAtom a = context.lookup(MolAtom.class);
        if (a == null) {
            MSelectionDocument doc = lookupSelectionDocument(context);
            MoleculeGraph sel = doc != null ? doc.getMainMoleculeGraph() : null;
            // With alone, a one-atom selection counts only if the document is also a simple
            // molecule. Without alone, any one-atom selection counts.
            if (sel != null && sel.getAtomCount() == 1 && (!alone || doc.isSimpleMolecule())) {
                a = sel.getAtom(0);
            }
        }
        return a;
    }

    protected static MolBond lookupBond(Context context) {
        return context.lookup(MolBond.class);
    }

    protected static Sgroup lookupSGroup(Context context) {
        return context.lookup(Sgroup.class);
    }

    protected static DataSgroup lookupDataSgroup(Context context) {
        return context.lookup(DataSgroup.class);
    }

    /**
     * The pointed graphics object of the context, taken from its pointed-object wrapper when the
     * object itself was not put in.
     */
    protected static MObject lookupContainedMObject(Context context) {
        // The object itself is preferred. The wrapper is the fallback.
        MObject o = context.lookup(MObject.class);
        if (o == null) {
            MObjectPO po = context.lookup(MObjectPO.class);
            o = po != null ? po.getMObject() : null;
        }
        return o;
    }
}
