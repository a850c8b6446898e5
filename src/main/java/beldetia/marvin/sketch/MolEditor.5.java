package beldetia.marvin.sketch;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class MolEditor implements Serializable, StereoConstants {

    private MDocument document;
    private History history;

    private boolean documentEdited = false;


    /**
     * Rebuilds the S-group when its type or subtype changes and then applies the charge location,
     * subscript, bracket type and polymer superscript. It returns the group now in the molecule,
     * which is a new object whenever the type or subtype changed. If any structural value changed,
     * the ancestor groups are ungrouped.
     */
    public Sgroup replaceGroup(Sgroup sg, int type, int subtype, String subscriptText, String textfieldLeft, int charge, int brackets) {

        int chargePos = charge;

        Molecule mol = sg.getParentMolecule();
        boolean needsValidation = false;
        // A type change needs validation if either the old or the new type changes structure. A
        // subtype change alone checks only the current type.
        if (sg.getType() != type) {
            needsValidation = SgroupValidate.isStructureChanging(type) ||
                    SgroupValidate.isStructureChanging(sg.getType());
        } else if (sg.getSubType() != subtype) {
            needsValidation = SgroupValidate.isStructureChanging(sg.getType());
        }

        // star atoms are removed while the group is rebuilt and added back below
        if (sg instanceof RepeatingUnitSgroup){
            ((RepeatingUnitSgroup)sg).removeStarAtoms();
        }

        // The new group takes over the old group's graph, so its atoms stay the same while its
        // kind changes.
        if (sg.getType() != type || sg.getSubType() != subtype) {
            Sgroup newSg = null ;
            switch (type) {
                case 0:
                    newSg = new beldetia.struc.sgroup.SuperatomSgroup(mol);
                    break;
                case 1:
                    newSg = new beldetia.struc.sgroup.MultipleSgroup(mol, false);
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                case 11:
                case 15:
                    newSg = new RepeatingUnitSgroup(mol, type);
                    newSg.setSubType(subtype);
                    break;
                default:
                    newSg = new Sgroup(mol, type);
                    break;
            }
            newSg.setSgroupGraph(sg.getSgroupGraph());

            // Every atom of a new multiple group is marked as a repeating unit atom.
            if (newSg.getType() == 1) {
                for (int i = 0; i < newSg.getAtomCount(); i++) {
                    MolAtom atom = newSg.getAtom(i);
                    ((MultipleSgroup) newSg).setRepeatingUnitAtom(atom, true);
                }
            }

            if (newSg.getType() == 0) {
                setAttachmentPoints((SuperatomSgroup) newSg);
            }

            // Brackets are reused only when both groups can carry the same kind. Otherwise new
            // bracket coordinates are generated.
            if (canHaveSameBrackets(sg, newSg)) {
                ArrayList list = sg.getBrackets();
                for (int i = 0; i < sg.getBracketCount(); i++) {
                    newSg.addBracket((MBracket) list.get(i));
                }
            } else {
                if (newSg instanceof RepeatingUnitSgroup) {
                    MolBond[] bonds = newSg.findCrossingBonds();
                    // The left and right edges of the enclosing box are tested for crossing bonds.
                    // Brackets are merged only when exactly two bonds cross each edge; any other
                    // count leaves them separate.
                    DPoint3[] cube = sg.getSgroupGraph().getEnclosingCube();
                    DPoint3 cornerBL = cube[0];
                    DPoint3 cornerTR = cube[1];
                    DPoint3 cornerTL = new DPoint3(cornerBL.x, cornerTR.y, 0);
                    DPoint3 cornerBR = new DPoint3(cornerTR.x, cornerBL.y, 0);
                    MolBond[] blBonds = GeomUtil.getCrossingBonds(bonds, cornerBL, cornerTL, true);
                    MolBond[] rBonds = GeomUtil.getCrossingBonds(bonds, cornerBR, cornerTR, true);
                    if (blBonds.length == 2 && rBonds.length == 2) {
                        ((RepeatingUnitSgroup) newSg).mergeBrackets(blBonds[0], blBonds[1]);
                        ((RepeatingUnitSgroup) newSg).mergeBrackets(rBonds[0], rBonds[1]);
                    }
                }
                CleanUtil.generateBracketCoords(newSg, 1);
            }
            // From here on, sg refers to the group now in the molecule, so later settings apply to
            // the new group.
            mol.replaceSgroup(sg, newSg);
            sg = newSg;
        }

        if (sg.getChargeLocation() != chargePos) {
            sg.setChargeLocation(chargePos);
            needsValidation = true;
        }

        String subscript = subscriptText;
        type = sg.getType();

        String st = subscript;
        // For this type the subscript gets a "c" prefix: "2" becomes "c2" and "none" becomes "c".
        if (type == 13) {
            st = "c" + (st.equals("none") ? "" : st);
        }

        if (SgroupValidate.canHaveSubScript(type)) {
            if (!sg.getSubscript().equals(st)) {
                sg.setSubscript(st);
                needsValidation = true;
            }
        }

        // Star atoms come back only after the subscript is set, which balances their removal at
        // the start.
        if (sg instanceof RepeatingUnitSgroup){
            ((RepeatingUnitSgroup)sg).addStarAtoms();
        }

        // The bracket type is applied to every bracket, even when it is unchanged, and does not by
        // itself trigger validation.
        int bracketType = brackets;
        ArrayList bracketList = sg.getBrackets();
        for (int i = 0; i < sg.getBracketCount(); i++) {
            MBracket mb = (MBracket) bracketList.get(i);
            mb.setType(bracketType);
        }

        if (SgroupValidate.canHavePolymerSuperScript(sg.getSgroupGraph(), sg.getType())) {
            String st2 = textfieldLeft;
            beldetia.struc.sgroup.RepeatingUnitSgroup rsg =
                    (beldetia.struc.sgroup.RepeatingUnitSgroup) sg;
            int connectivity = rsg.getConnectivity();
            // The prefix of the superscript picks the connectivity: "ht" gives 2, "hh" gives 1 and
            // "eu" gives 0. Any other prefix keeps the current value.
            if (st2.startsWith("ht")) {
                connectivity = 2;
            } else if (st2.startsWith("hh")) {
                connectivity = 1;
            } else if (st2.startsWith("eu")) {
                connectivity = 0;
            }
            if (rsg.getConnectivity() != connectivity) {
                rsg.setConnectivity(connectivity);
                needsValidation = true;
            }
            // A trailing "f" sets flipped and a trailing "n" clears it. Any other ending leaves it
            // as it is.
            if (st2.endsWith("f") && !rsg.isFlipped()) {
                rsg.setFlipped(true);
                needsValidation = true;
            } else if (st2.endsWith("n") && rsg.isFlipped()) {
                rsg.setFlipped(false);
                needsValidation = true;
            }
        }

        if (needsValidation) {
            ungroupAncestors(sg.getParentSgroup(), mol);
        }

        return sg;
    }

    /**
     * Reads twelve fields, in fixed order, from one delimited string: absolute placement, data,
     * detached, displayed chars, displayed lines, field name, query code, query op, tag, unit
     * displayed, units and context. It returns true if any field changed. Too few tokens throws
     * NoSuchElementException, and a non-integer count throws NumberFormatException.
     */
    private boolean fillDataSgroupFromString(DataSgroup dsg, String detailedInfo) {
        // StringTokenizer skips empty tokens, so a field left empty would shift every later field.
        // Fields that may be blank therefore use placeholder values.
        StringTokenizer st =
                new StringTokenizer(detailedInfo, "\u9999", false);
        boolean changed = false;
        String nextVal = st.nextToken(); // absolute
        // Boolean.parseBoolean gives true only for "true", ignoring case. Any other text reads as
        // false.
        boolean b = Boolean.parseBoolean(nextVal);
        if (dsg.isAbsolutePlacement() != b) {
            dsg.setAbsolutePlacement(b);
            changed = true;
        }

        int i;
        nextVal = st.nextToken();
        if (dsg.getData() == null || !dsg.getData().equals(nextVal)) {
            dsg.setData(nextVal);
            changed = true;
            if (TextUtils.isURL(nextVal)) {
                dsg.setFieldType(4);
            }
        }
        nextVal = st.nextToken();
        b = Boolean.parseBoolean(nextVal);
        if (dsg.isDataDetached() != b) {
            dsg.setDataDetached(b);
            changed = true;
        }
        nextVal = st.nextToken();
        i = Integer.parseInt(nextVal);
        if (dsg.getDisplayedChars() != i) {
            dsg.setDisplayedChars(i);
            changed = true;
        }
        nextVal = st.nextToken();
        i = Integer.parseInt(nextVal);
        if (dsg.getDisplayedLines() != i) {
            dsg.setDisplayedLines(i);
            changed = true;
        }
        nextVal = st.nextToken();
        if (dsg.getFieldName() == null || !dsg.getFieldName().equals(nextVal)) {
            dsg.setFieldName(nextVal);
            changed = true;
        }
        nextVal = st.nextToken(); // query code
        // "none" leaves the existing query code in place and does not clear it.
        if (!nextVal.equals("none")) {
            if (dsg.getQueryCode() == null || !dsg.getQueryCode().equals(nextVal)) {
                dsg.setQueryCode(nextVal); // query code
                changed = true;
            }
        }
        nextVal = st.nextToken(); // query op
        // Unlike the query code, "none" here clears the query operator to null.
        if (nextVal.equals("none")) {
            nextVal = null;
        }
        if (dsg.getQueryOp() == null || !dsg.getQueryOp().equals(nextVal)) {
            dsg.setQueryOp(nextVal);
            changed = true;
        }
        nextVal = st.nextToken(); // tag
        // Only the first character of the token is kept.
        if (dsg.getTag() != nextVal.charAt(0)) {
            dsg.setTag(nextVal.charAt(0));
            changed = true;
        }
        nextVal = st.nextToken(); // unit displayed (boolean)
        b = Boolean.parseBoolean(nextVal);
        if (dsg.isUnitDisplayed() != b) {
            dsg.setUnitDisplayed(b);
            changed = true;
        }
        nextVal = st.nextToken(); // units
        // This placeholder stands for empty units, because an empty token could not reach this
        // point.
        if (nextVal.equals("\u9998")) {
            nextVal = "";
        }
        if (dsg.getUnits() == null || !dsg.getUnits().equals(nextVal)) {
            dsg.setUnits(nextVal);
            changed = true;
        }
        nextVal = st.nextToken(); // context
        // A null context always counts as a change.
        if (!nextVal.equals(dsg.getContext())) {
            dsg.setContext(nextVal);
            changed = true;
        }
        return changed;
    }

    /**
     * A null molecule is replaced by an empty RgMolecule. If the molecule already belongs to a
     * document, that document is reused. Loading clears the edited flag, so it does not count as a
     * user edit.
     */
    public synchronized void setMol(Molecule mol) {
        if (mol == null) {
            mol = new RgMolecule();
        }
        if (mol.getDocument() != null) {
            setDocument(mol.getDocument(), false);
        } else {
            setDocument(new MDocument(mol), false);
        }
        reset0();
        historize();
        documentEdited = false;
    }


    public synchronized boolean edit(int cmd, SketchMode so) {
        switch (cmd) {
            case 0:
                return setSketchMode(so, false);
            case 1:
                return setSketchMode(so, true);
        }
        return false;
    }


    public synchronized boolean edit(int cmd, MObject mo, int flags) {
        int i = document.indexOf(mo);
        // Removal goes ahead even when the object is not in the document. Every other command
        // needs an index.
        if (cmd != 1 && i < 0) {
            return false;
        }
        switch (cmd) {
            case 1:
                removeObject(document, mo);
                reset0();
                // Once the document is empty, the view transform is reset.
                if (document.isEmpty()) {
                    setIdentityTransform();
                }
                historize();
                return true;
            default:
                // The commands act on the connected object at that index, not on the one passed
                // in. Casts to MPolyline or MTextBox throw for other kinds, except the rectangle
                // commands, which check the type first.
                mo = document.getConnectedObject(i);
                if (mo != null) {
                    switch (cmd) {
                        case 0:
                            document.moveObject(mo, flags);
                            break;
                        case 2:
                            ((MPolyline) mo).setArrowFlags(0, flags);
                            break;
                        case 3:
                            ((MPolyline) mo).setArrowFlags(1, flags);
                            break;
                        case 4:
                            ((MPolyline) mo).setFlags(flags);
                            break;
                        case 5:
                            ((MTextBox) mo).setBaseFontStyle(flags);
                            break;
                        case 6:
                            if (mo instanceof MRectangle) {
                                ((MRectangle) mo).setTOption(flags);
                            }
                            break;
                        case 7:
                            if (mo instanceof MRectangle) {
                                ((MRectangle) mo).setTCenter(flags);
                            }
                            break;
                        case 8:
                            ((MTextBox) mo).setHorizontalAlignment(flags);
                            break;
                        case 9:
                            ((MTextBox) mo).setVerticalAlignment(flags);
                            break;
                    }
                    // History is recorded even for an unknown command.
                    historize();
                    return true;
                }
                break;
        }
        return false;
    }


    public synchronized boolean edit(int cmd, MObject mo, Color color) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        mo = document.getConnectedObject(i);
        if (mo != null) {
            switch (cmd) {
                case 0:
                    mo.setColor(color);
                    break;
                case 1:
                    mo.setLineColor(color);
                    break;
                case 2:
                    mo.setBackground(color);
                    break;
            }
            historize();
            return true;
        }
        return false;
    }


    public synchronized boolean edit(int cmd, MObject mo, double value) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        mo = document.getConnectedObject(i);
        if (mo != null) {
            switch (cmd) {
                case 0:
                    ((MPolyline) mo).setThickness(value);
                    break;
                case 1:
                    if (!(mo instanceof MPolyline)) {
                        break;
                    }
                    MPolyline pl = (MPolyline) mo;
                    // An arc angle applies only to a two-point polyline.
                    if (pl.getPointCount() == 2) {
                        pl.setArcAngle(value);
                    }
                    break;
                case 2:
                case 3:
                    // Commands 2 and 3 map to end index 0 and 1. Lengths and widths below follow
                    // the same pattern.
                    i = cmd - 2;
                    ((MPolyline) mo).setSkip(i, value);
                    break;
                case 4:
                case 5:
                    i = cmd - 4;
                    ((MPolyline) mo).setArrowLength(i, value);
                    break;
                case 6:
                case 7:
                    i = cmd - 6;
                    ((MPolyline) mo).setArrowWidth(i, value);
                    break;
                case 8:
                    ((MTextBox) mo).setFontScale(value);
                    break;
                default:
                    break;
            }
            historize();
            return true;
        }
        return false;
    }


    void select() {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            getDocument().selectAllObjects(false);
            getSelectionDoc().selectAllObjects(true);
            rationalizeSelection();
        }
    }


    public synchronized boolean edit(int cmd, MObject mo, String s) {
        int i = document.indexOf(mo);
        if (i < 0) {
            return false;
        }
        // Unlike the other edit overloads, this one uses the object itself and not its connected
        // object.
        mo = document.getObject(i);
        if (mo != null) {
            switch (cmd) {
                case 0:
                    ((MTextBox) mo).setBaseFontFamily(s);
                    break;
                default:
                    break;
            }
            historize();
            return true;
        }
        return false;
    }


    public void unselect() {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            MTextBox t = getTheSelectedMTextBox();
            // Focus is dropped only when the selected text box is the focused one.
            if (t != null && t == document.getFocus()) {
                setFocus(null);
            }
            getSelectionDoc().selectAllObjects(false);
            clearSelection();
            document.setObjectContainingSelection(null);
        }
    }

    /**
     * Clearing the focus also removes a focused text box that is empty.
     */
    public void updateFocus() {
        MTextBox t = null;
        setFocus(t);
    }


    public void setFocus(MObject mo) {
        MDocument doc = document;
        MObject old = doc.getFocus();
        // An empty text box that loses focus is removed from both documents. Setting old to null
        // keeps that removal out of the text history below.
        if (old != null && old != mo && old instanceof MTextBox && old.isEmpty()) {
            doc.removeObject(old);
            getSelectionDoc().removeObject(old);
            old = null;
        }
        doc.setFocus(mo);
        MTextBox t = (mo != null && mo instanceof MTextBox) ? (MTextBox) mo : null;
        doc.setObjectContainingSelection((t != null && t.hasSelection() ? t : null));

        if (old != null && old != mo && old instanceof MTextBox) {
            String s = ((MTextBox) old).getText();
            int i = doc.indexOf(old);
            MDocument prevdoc = history.getPreviousDocument(1);
            // The text is compared with the text box at the same index in the previous history
            // state. If no comparable box exists there, history is recorded anyway.
            if (prevdoc == null || i >= prevdoc.getObjectCount()
                    || !(prevdoc.getObject(i) instanceof MTextBox)) {
                historize();
            } else {
                // ignore invisible changes
                String prevs = ((MTextBox) prevdoc.getObject(i)).getText();
                if (!prevs.equals(s)) {
                    historize();
                }
            }
        }
    }


    private MTextBox getTheSelectedMTextBox() {
        MObject o = getTheSelectedMObject();
        return (o != null && o instanceof MTextBox) ? (MTextBox) o : null;
    }


    /**
     * Returns the only selected object that is not a chemical structure. It returns null when
     * atoms are selected, when more than one such object is selected, when two or more empty
     * structures are present, or when nothing is selected.
     */
    MObject getTheSelectedMObject() {
        int nm = 0;
        MObject o = null;
        for (int i = 0; i < getSelectionDoc().getObjectCount(); i++) {
            MObject mo = getSelectionDoc().getObject(i);
            if (mo instanceof MChemicalStruct) {
                if (!mo.isEmpty()) {
                    return null; // contains atoms
                }
                nm++;
            } else {
                if (o != null) {
                    return null; // more than one object
                }
                o = mo;
            }
        }
        return (nm < 2) ? o : null;
    }

    public MObject[] getSelectedMObjects() {
        return getMObjects(getSelectionDoc());
    }


    public MObject[] getMObjects() {
        return getMObjects(document);
    }


    public static MObject[] getMObjects(MDocument document) {
        List<MObject> objects = new ArrayList<MObject>();
        List<MObject> list = document.getAllObjects();
        // Walking backwards returns the objects in reverse document order. Chemical structures and
        // internally selectable objects are left out.
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = list.get(i);
            if (o instanceof MChemicalStruct || o.isInternalSelectable()) {
                continue;
            }
            objects.add(o);
        }
        MObject[] objs = new MObject[objects.size()];
        objects.toArray(objs);
        return objs;
    }


    public int getSelectedPointCount() {
        MDocument seldoc = getSelectionDocument();
        int npoints = 0;
        for (int i = 0; i < seldoc.getObjectCount(); i++) {
            npoints += seldoc.getObject(i).getPointCount();
        }
        return npoints;
    }


    public MDocument join(MolJoin j, MDocument gdoc, int flags) {
        MoleculeGraph g = (gdoc == null ? null : gdoc.getMainMoleculeGraph());
        SelectionMolecule sg = (j != null ? j.join(g, flags) : null);
        // If the join gives nothing, an empty selection molecule still lets the document's other
        // objects be carried over.
        if (sg == null && gdoc != null && gdoc.getObjectCount() > 1) {
            sg = new SelectionMolecule();
        }
        if (sg != null && gdoc != null) {
            MDocument doc = new MSelectionDocument(sg);
            for (int i = 0; i < gdoc.getObjectCount(); i++) {
                MObject o = gdoc.getObject(i);
                if (o instanceof MChemicalStruct || o.isInternalSelectable()) {
                    continue;
                }
                doc.addObject(o);
            }
            MoleculeGraph sel = getSelectionMoleculeGraph();
            Molecule mol = getMol();
            // drop selected atoms that are no longer in the molecule
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                if (!mol.contains(sel.getAtom(i))) {
                    sel.removeAtom(i);
                }
            }
            return doc;
        }
        return null;
    }


    void rationalizeSelection() {
        MDocument seldoc = getSelectionDoc();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        // Once more than one object or any atom is selected, no single object holds the selection.
        if (seldoc.getObjectCount() > 1 || !sel.isEmpty()) {
            getDocument().setObjectContainingSelection(null);
            getSelectionDoc().setObjectContainingSelection(null);
        }

        updateFocus();
    }


    /**
     * Adds an atom to the selection graph, together with its bonds to
     * atoms that are already selected.
     */
    public static void selectAtom(MolAtom node, MoleculeGraph sel) {
        if (!sel.contains(node)) {
            sel.add(node);
        }

        // A bond is added only if its other atom is already selected. Adding atoms one by one
        // therefore picks up every bond among them.
        for (int j = 0; j < node.getBondCount(); j++) {
            MolBond edge = node.getBond(j);
            MolAtom a = edge.getOtherAtom(node);
            if (!sel.contains(a)) {
                continue;
            }
            if (!sel.contains(edge)) {
                sel.add(edge);
            }
        }
    }


    void unselectAtom(MolAtom a) {
        getSelectionDoc().removeAtomFromGraphs(a);
        a.setSelected(false);
    }


    public DPoint3 getO() {
        return document.getMainMoleculeGraph().getLocation();
    }


    public Object getObjectAtPointer() {
        PointedObject so = getPointedObject();
        return so != null ? so.getContainedObject() : null;
    }


    public MPoint getMPointerPos(boolean objectOnly) {
        PointedObject so = getPointedObject();
        MPoint p = so != null ? so.getContainedObjectMPointerPos() : null;
        // Falls back to the raw pointer position unless objectOnly is set, in which case it
        // returns null.
        return p == null && objectOnly ? null : p != null ? p : new MPoint(getPointerPos());
    }

    public int rgroupIdOf(MolAtom atom) {
        Molecule mol = getMol();
        if (mol instanceof RgMolecule && atom != null) {
            RgMolecule rmol = (RgMolecule) mol;
            synchronized (mol.getLock()) {
                return rmol.rgroupIdOf(atom);
            }
        }
        // Returns -1 for a null atom or for a molecule without R-groups.
        return -1;
    }

    public Molecule getMol() {
        MDocument doc = document;
        Molecule mol = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
        // While R-group definitions are hidden, only the root molecule is returned.
        if (!getPainter().getCommon().isRgDefinitionVisible() &&
                mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule) ((RgMoleculeGraphIface) mol).getRootG();
        }
        return mol;
    }


    public MDocument getDocument() {
        return document;
    }


    private void setDocument(MDocument doc, boolean keepView) {
        // The transform reset happens before the same-document check, so it applies even when the
        // document does not change.
        if (!keepView || doc.isEmpty()) {
            setIdentityTransform();
        }
        MDocument olddoc = document;
        if (olddoc == doc) {
            return;
        }
        MDocument oldsel = getSelectionDoc();
        document = doc;
        MSelectionDocument sel = createSelectionDoc(doc);
        List<MObject> moList = doc.getAllObjects();
        // Selected objects that are not structures are carried into the new selection document.
        for (MObject mo : moList) {
            if (!(mo instanceof MChemicalStruct) && mo.isSelected()) {
                sel.addObject(mo);
            }
        }
        setSelectionDoc(sel);
        // The old selection is cleared only after the new one is set.
        if (oldsel != null) {
            oldsel.clear();
        }
    }


    private void addExtraObjects(MDocument doc, List<MObject> list) {
        // The list holds the objects last-first, so adding in reverse restores their original
        // relative order.
        for (int i = list.size() - 1; i >= 0; i--) {
            MObject o = list.get(i);
            doc.addObject(o);
        }
    }

    private List<MObject> removeExtraObjects(MDocument doc, Molecule mol) {
        List<MObject> list = new ArrayList<MObject>(); // store removed extra objects
        for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
            MObject o = doc.getObject(i);
            // Reaction arrows and brackets that belong to an S-group are taken out of the
            // document. The caller can put them back with addExtraObjects.
            if (o.isReactionArrow(mol) ||
                    o instanceof MBracket && findContainingSgroup((MBracket) o) != null) {
                doc.removeObject(i);
                list.add(o);
            }
        }
        return list;
    }


    private void deselectReactionArrow(Molecule mol, List<MObject> list) {
        if (mol instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) mol;
            List<MRArrow> arrows = r.getReactionArrowList();
            for (Iterator<MRArrow> sIter = arrows.iterator(); sIter.hasNext();) {
                MPolyline arrow = sIter.next();
                if (arrow != null) {
                    arrow.setSelected(false);
                }
            }
        }
        for (Iterator<MObject> sIter = list.iterator(); sIter.hasNext();) {
            MObject next = sIter.next();
            if (next instanceof MPolyline) {
                ((MPolyline) next).setSelected(false);
            }
        }
    }

}
