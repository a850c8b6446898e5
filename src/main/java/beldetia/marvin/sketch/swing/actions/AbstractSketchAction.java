package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import javax.swing.AbstractAction;

/**
 * Base of the sketcher's actions: an action bound to one sketch panel.
 */
public abstract class AbstractSketchAction extends AbstractAction implements SketchPanelAware {

    private static final long serialVersionUID = 1L;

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

    protected MolEditor getEditor() {
        return panel != null ? panel.getEditor() : null;
    }

    /**
     * The selection document of the context, or of the editor when the context has none.
     */
    protected MSelectionDocument lookupSelectionDocument(Context context) {
        MSelectionDocument doc = context != null ? context.lookup(MSelectionDocument.class) : null;
        if (doc == null && getEditor() != null) {
            doc = getEditor().getSelectionDocument();
        }
        return doc;
    }

    protected MolAtom lookupAtom(Context context) {
        return context.lookup(MolAtom.class);
    }

    protected MolBond lookupBond(Context context) {
        return context.lookup(MolBond.class);
    }

    protected Sgroup lookupSGroup(Context context) {
        return context.lookup(Sgroup.class);
    }

    protected DataSgroup lookupDataSgroup(Context context) {
        return context.lookup(DataSgroup.class);
    }

    /**
     * The pointed graphics object of the context, taken from its pointed-object wrapper when the
     * object itself was not put in.
     */
    protected MObject lookupContainedMObject(Context context) {
        MObject o = context.lookup(MObject.class);
        if (o == null) {
            MObjectPO po = context.lookup(MObjectPO.class);
            o = po != null ? po.getMObject() : null;
        }
        return o;
    }
}
