/*
 * Writes molecules as MRV XML by overriding hooks of the inherited CML export. It adds the MHead
 * GUI properties, an MDocument and MChemicalStruct wrapper, R-group definitions, reaction agents,
 * extra atom attributes, S-groups and drawn objects. convert stores the source molecule's document
 * in a field for the duration of the call, and appendMolecule and atomRefs read drawn objects and
 * atom positions from it. The inDocument flag makes any nested appendMolecule call write only
 * plain CML inside the wrapper that is already open. S-group ids "sgN" are shared between atom
 * attributes and S-group elements, so the two must keep the same numbering.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Marvin document (MRV) export: the CML of each molecule wrapped in an MDocument and an
 * MChemicalStruct element, with the global GUI properties in the MHead element.
 */
public class MrvExport extends CMLExport implements MrvReservedWords {
    /**
     * When null or empty, no MHead element is written.
     */
    private MPropertyContainer globalGUIProperties;
    /**
     * True while an MDocument element is open; a re-entrant appendMolecule then writes only the
     * molecule itself.
     */
    private boolean inDocument;
    /**
     * Non-null only inside convert, so appendMolecule called from elsewhere writes neither page
     * settings nor drawn objects.
     */
    private MDocument document;

    public MrvExport() throws MolExportException {
        // This format name is also handed to MPropHandler when header property values are turned
        // into text.
        theFormat = "mrv";
    }

    /** Sets the GUI properties written to the header. */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        globalGUIProperties = props;
    }

    @Override
    protected void appendCMLHeader() throws XMLStreamException {
        xmlStreamWriter.writeStartElement("cml");
        xmlStreamWriter.writeAttribute("xmlns", "http://www.beldetia.com");
        // The MHead element is skipped entirely when there are no properties.
        if (globalGUIProperties != null && globalGUIProperties.size() > 0) {
            xmlStreamWriter.writeStartElement(MHEAD);
            xmlStreamWriter.writeStartElement(MARVIN_GUI);
            for (String key : globalGUIProperties.getKeys()) {
                MProp p = globalGUIProperties.get(key);
                xmlStreamWriter.writeEmptyElement(MPROP);
                xmlStreamWriter.writeAttribute("name", key);
                xmlStreamWriter.writeAttribute("dataType", "xsd:ENTITY");
                // The value carries the property type between "MProp:" and the text, so a reader
                // can rebuild the property with its type.
                xmlStreamWriter.writeAttribute("value", "MProp:" + p.getPropType() + ":"
                        + MPropHandler.convertToString(p, theFormat));
            }
            // Closes MarvinGUI and then MHead, in that order.
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * No group is contracted for writing: superatom groups are written expanded, their atoms
     * (also of groups expanded only until GUI contraction, as VMN import leaves them) with an
     * sgroupRef, as MRV import reads them.
     */
    @Override
    protected Molecule prepareForImport(Molecule mol) {
        return preconvert(mol, false);
    }

    /** The absolute stereo flag of the structure, which CMLImport reads. */
    @Override
    protected void extendMoleculeTag(Molecule mol) throws XMLStreamException {
        // Written only when the flag is set; molecules without absolute stereo carry no attribute.
        if (mol.isAbsStereo()) {
            xmlStreamWriter.writeAttribute("absStereo", "true");
        }
    }

    /** The drawn objects come from the document of the molecule given (the one written is a copy). */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // Captured before super.convert, because appendMolecule runs inside it on a copy whose
        // document may differ from this one.
        document = mol.getDocument();
        try {
            return super.convert(mol);
        } finally {
            // Cleared in finally so that neither a later convert nor a failed one sees a stale
            // document.
            document = null;
        }
    }

    @Override
    protected void appendMolecule(Molecule mol) throws MolExportException {
        // A nested call writes the molecule without opening a second MDocument.
        if (inDocument) {
            super.appendMolecule(mol);
            return;
        }
        inDocument = true;
        try {
            xmlStreamWriter.writeStartElement(MDOCUMENT);
            // Page settings are attributes of MDocument, so they must be written right after its
            // start tag, before any child element.
            if (document != null && document.getPageSettings().isEnabled()) {
                appendPageSettings(document.getPageSettings());
            }
            xmlStreamWriter.writeStartElement(MCHEMICALSTRUCT);
            super.appendMolecule(mol);
            // R-group definitions go inside MChemicalStruct, after the scaffold molecule.
            if (mol instanceof RgMolecule) {
                appendRgroups((RgMolecule) mol);
            }
            // Closes MChemicalStruct, so drawn objects become its siblings inside MDocument.
            xmlStreamWriter.writeEndElement();
            MDocument doc = document;
            // The loop index i gives each drawn object its id, "o" followed by i+1.
            for (int i = 0; doc != null && i < doc.getObjectCount(); i++) {
                appendGraphics(doc.getObject(i), i);
            }
            xmlStreamWriter.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        } finally {
            // Reset even when writing fails, so the next molecule gets its own wrapper again.
            inDocument = false;
        }
    }

    /** The multipage settings as MDocument attributes, as MrvImport.readPageSetting reads them. */
    private void appendPageSettings(PageSettings ps) throws XMLStreamException {
        xmlStreamWriter.writeAttribute("multipageEnabled", "true");
        // The selected page is 0-based in PageSettings and 1-based in the file; page 0 is written
        // as "1".
        xmlStreamWriter.writeAttribute("multipageSelectedPage", String.valueOf(ps.getSelectedPage() + 1));
        xmlStreamWriter.writeAttribute("multipageColumnCount", String.valueOf(ps.getColumnCount()));
        xmlStreamWriter.writeAttribute("multipageRowCount", String.valueOf(ps.getRowCount()));
        xmlStreamWriter.writeAttribute("multipageWidth", String.valueOf(ps.getWidth()));
        xmlStreamWriter.writeAttribute("multipageHeight", String.valueOf(ps.getHeight()));
        xmlStreamWriter.writeAttribute("multipageLeft", String.valueOf(ps.getLeftMargin()));
        xmlStreamWriter.writeAttribute("multipageRight", String.valueOf(ps.getRightMargin()));
        xmlStreamWriter.writeAttribute("multipageTop", String.valueOf(ps.getTopMargin()));
        xmlStreamWriter.writeAttribute("multipageBottom", String.valueOf(ps.getBottomMargin()));
    }

    /** The agents of a reaction, which MRV import reads from agentList (and counts in the atom references). */
    @Override
    protected void reactionListExtension(RxnMolecule step, int sCount) throws XMLStreamException, MolExportException {
        // agentList is written even when sCount is 0, which yields an empty element.
        xmlStreamWriter.writeStartElement("agentList");
        for (int j = 0; j < sCount; j++) {
            appendMolecule0(step.getAgent(j), step.getAgent(j).properties());
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * The R-group definitions after the scaffold, each with its R-logic (thenR, restH, rlogicRange)
     * and its member molecules, as MrvImport.readRgroup reads them.
     */
    private void appendRgroups(RgMolecule rg) throws XMLStreamException, MolExportException {
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            // The bits are laid out as follows: bit 15 marks that thenR is present, bits 16 to 30
            // hold its R-group id, and the sign bit means restH. For example, logic 0x00038000
            // writes thenR="3" and no restH.
            int logic = rg.getRlogic(i);
            xmlStreamWriter.writeStartElement("Rgroup");
            xmlStreamWriter.writeAttribute("rgroupID", String.valueOf(rg.getRgroupId(i)));
            if ((logic & 0x8000) != 0) {
                xmlStreamWriter.writeAttribute("thenR", String.valueOf((logic >> 16) & 0x7fff));
            }
            if (logic < 0) {
                xmlStreamWriter.writeAttribute("restH", "true");
            }
            // Both a null range and an empty range are omitted.
            if (rg.getRlogicRange(i) != null && !rg.getRlogicRange(i).isEmpty()) {
                xmlStreamWriter.writeAttribute("rlogicRange", rg.getRlogicRange(i));
            }
            // Members are written in index order; atomRefs counts molecules in the same order.
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                Molecule m = rg.getRgroupMember(i, j);
                appendMolecule0(m, m.properties());
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * The MRV atom attributes CMLImport reads back: query atoms and lists (mrvQueryProps), R-group
     * reference, pseudo atom name, alias, atom map, radical, valence, stereo group, the superatom
     * group of the atom and its attachment point.
     */
    @Override
    protected void writeAtomExtensions(MoleculeGraph molg, Sgroup psg, int i, HashMap<MolAtom, String> atomHash)
            throws XMLStreamException {
        MolAtom a = molg.getAtom(i);
        int atno = a.getAtno();
        String q = atno == MolAtom.ANY ? "A:" : atno == 132 ? "Q:" : "";
        // A list atom becomes "L", then each element symbol preceded by ',' for a list or '!' for
        // a NOT list, then ':'. This replaces any prefix set on the previous line.
        if ((atno == MolAtom.LIST || atno == MolAtom.NOTLIST) && a.getList() != null && a.getList().length > 0) {
            StringBuilder sb = new StringBuilder("L");
            char sep = atno == MolAtom.LIST ? ',' : '!';
            for (int z : a.getList()) {
                sb.append(sep).append(MolAtom.symbolOf(z));
            }
            q = sb.append(':').toString();
        }
        String qs = a.getQuerystr();
        // A query string is appended after "str:", following any prefix or list text.
        if (qs != null && !qs.isEmpty()) {
            q += "str:" + qs;
        }
        if (!q.isEmpty()) {
            xmlStreamWriter.writeAttribute("mrvQueryProps", q);
        }
        // The R-group reference is written only for R-group atoms with a positive R-group number.
        if (atno == MolAtom.RGROUP && a.getRgroup() > 0) {
            xmlStreamWriter.writeAttribute("rgroupRef", String.valueOf(a.getRgroup()));
        }
        String alias = a.getAliasstr();
        if (atno == MolAtom.PSEUDO) {
            // Pseudo atoms always get mrvPseudo, using "." when they have no alias; other atoms
            // get mrvAlias only when the alias is non-empty.
            xmlStreamWriter.writeAttribute("mrvPseudo", alias == null || alias.isEmpty() ? "." : EncodingUtil.escape(alias, 0));
        } else if (alias != null && !alias.isEmpty()) {
            xmlStreamWriter.writeAttribute("mrvAlias", EncodingUtil.escape(alias, 0));
        }
        if (a.getAtomMap() > 0) {
            xmlStreamWriter.writeAttribute("mrvMap", String.valueOf(a.getAtomMap()));
        }
        if (a.getRadical() != 0) {
            xmlStreamWriter.writeAttribute("radical", radicalName(a.getRadical()));
        }
        // A negative valence means none is set; 0 is still written.
        if (a.getValenceProp() >= 0) {
            xmlStreamWriter.writeAttribute("mrvValence", String.valueOf(a.getValenceProp()));
        }
        int sgt = a.getStereoGroupType();
        if (sgt != 0) {
            // Type 1 gives "abs", type 3 gives "and" plus the group number, and any other non-zero
            // type gives "or" plus the number. For example, type 3 with number 2 writes "and2".
            xmlStreamWriter.writeAttribute("mrvStereoGroup", sgt == 1 ? "abs"
                    : (sgt == 3 ? "and" : "or") + a.getStereoGroupNumber());
        }
        // Uses the same "sg" + (k+1) numbering as the ids in sgroupExtension. Only the first
        // superatom group containing the atom is referenced, and only when the graph is a
        // Molecule.
        for (int k = 0; molg instanceof Molecule && k < ((Molecule) molg).getSgroupCount(); k++) {
            if (((Molecule) molg).getSgroup(k) instanceof SuperatomSgroup && ((Molecule) molg).getSgroup(k).hasAtom(a)) {
                xmlStreamWriter.writeAttribute("sgroupRef", "sg" + (k + 1));
                break;
            }
        }
        if (a.getAttach() != 0) {
            // Attachment value 3 is written as "both"; every other non-zero value is written as
            // its number.
            xmlStreamWriter.writeAttribute("attachmentPoint", a.getAttach() == 3 ? "both" : String.valueOf(a.getAttach()));
        }
        if (a.isLinkNode()) {
            // The repetition range is written as "min-max", for example "1-4". The outer atoms
            // follow only when at least one of them is 0 or more, as "first,second", where the
            // other may be -1.
            xmlStreamWriter.writeAttribute("mrvLinkNodeRep", a.getMinRepetitions() + "-" + a.getMaxRepetitions());
            if (a.getLinkNodeOuterAtom(0) >= 0 || a.getLinkNodeOuterAtom(1) >= 0) {
                xmlStreamWriter.writeAttribute("mrvLinkNodeOut", a.getLinkNodeOuterAtom(0) + "," + a.getLinkNodeOuterAtom(1));
            }
        }
    }

    /**
     * Writes a drawn object of the document (line, arrow, electron flow, rectangle, ellipse, text
     * box) the way MrvImport reads it back; its points are written at their current places, a
     * point on atoms (the ends of an electron flow) as the atoms it refers to.
     */
    private void appendGraphics(MObject o, int index) throws XMLStreamException {
        // The class check requires an exact class match, so subclasses and all other object types
        // are skipped without output.
        Class<?> c = o.getClass();
        if (c != MPolyline.class && c != MRectangle.class && c != MRoundedRectangle.class
                && c != MEllipse.class && c != MTextBox.class && c != MEFlow.class) {
            return;
        }
        MPolyline l = (MPolyline) o;
        // The element name is the simple class name, for example "MEllipse".
        xmlStreamWriter.writeStartElement(c.getSimpleName());
        xmlStreamWriter.writeAttribute("id", "o" + (index + 1));
        if (l.getColor() != null) {
            // Colours are written as #RRGGBB with alpha masked off; opaque red, whose getRGB is
            // 0xFFFF0000, becomes "#FF0000".
            xmlStreamWriter.writeAttribute("color", String.format("#%06X", l.getColor().getRGB() & 0xffffff));
        }
        if (l.getLineColor() != null) {
            xmlStreamWriter.writeAttribute("lineColor", String.format("#%06X", l.getLineColor().getRGB() & 0xffffff));
        }
        if (l.getBackground() != null) {
            xmlStreamWriter.writeAttribute("fillColor", String.format("#%06X", l.getBackground().getRGB() & 0xffffff));
        }
        xmlStreamWriter.writeAttribute("thickness", String.valueOf(l.getThickness()));
        if (l.getFlags() != 0) {
            xmlStreamWriter.writeAttribute("flags", String.valueOf(l.getFlags()));
        }
        if (l.getArcAngle() != 0) {
            xmlStreamWriter.writeAttribute("arcAngle", String.valueOf(l.getArcAngle()));
        }
        // The two names pair with HEAD and TAIL by index to give attribute names such as headFlags
        // and tailWidth.
        String[] ends = {"head", "tail"};
        for (int e = 0; e < 2; e++) {
            int end = e == 0 ? MPolyline.HEAD : MPolyline.TAIL;
            if (l.getArrowFlags(end) != 0) {
                xmlStreamWriter.writeAttribute(ends[e] + "Flags", String.valueOf(l.getArrowFlags(end)));
            }
            // Length and width are written together whenever either one is non-zero.
            if (l.getArrowLength(end) != 0 || l.getArrowWidth(end) != 0) {
                xmlStreamWriter.writeAttribute(ends[e] + "Length", String.valueOf(l.getArrowLength(end)));
                xmlStreamWriter.writeAttribute(ends[e] + "Width", String.valueOf(l.getArrowWidth(end)));
            }
            if (l.getSkip(end) != 0) {
                xmlStreamWriter.writeAttribute(ends[e] + "Skip", String.valueOf(l.getSkip(end)));
            }
        }
        if (o instanceof MRectangle) {
            xmlStreamWriter.writeAttribute("toption", String.valueOf(((MRectangle) o).getTOption()));
        }
        if (o instanceof MRoundedRectangle) {
            xmlStreamWriter.writeAttribute("arcWidth", String.valueOf(((MRoundedRectangle) o).getArcWidth()));
            xmlStreamWriter.writeAttribute("arcHeight", String.valueOf(((MRoundedRectangle) o).getArcHeight()));
        }
        if (o instanceof MTextBox) {
            MTextBox t = (MTextBox) o;
            MFont f = t.getTextDocument().getDefaultFont();
            if (f != null) {
                // The font is written as "family,style,size".
                xmlStreamWriter.writeAttribute("font", f.getFamily() + "," + f.getStyle() + "," + f.getSizeDouble());
            }
            xmlStreamWriter.writeAttribute("fontScale", String.valueOf(t.getFontScale()));
            xmlStreamWriter.writeAttribute("halign", String.valueOf(t.getHorizontalAlignment()));
            xmlStreamWriter.writeAttribute("valign", String.valueOf(t.getVerticalAlignment()));
            xmlStreamWriter.writeAttribute("autoSize", String.valueOf(t.isAutoSize()));
            xmlStreamWriter.writeStartElement("Field");
            xmlStreamWriter.writeAttribute("name", "text");
            xmlStreamWriter.writeCharacters(EncodingUtil.escape(t.getText(), 0));
            xmlStreamWriter.writeEndElement();
        }
        for (int i = 0; i < l.getPointCount(); i++) {
            MPoint mp = l.getPoint(i);
            // A base point refers to one atom and an atom-set point to its atoms; any other point
            // passes an empty array, gets null back, and is written by its coordinates.
            String refs = atomRefs(mp instanceof MEFlowBasePoint ? new MolAtom[] {((MEFlowBasePoint) mp).getAtom()}
                    : mp instanceof MAtomSetPoint ? ((MAtomSetPoint) mp).getAtoms() : new MolAtom[0]);
            // refs is null when no atom is given or when some atom is found in no document
            // molecule; either case falls back to the point's location.
            if (refs != null) {
                xmlStreamWriter.writeEmptyElement(mp instanceof MEFlowBasePoint ? "MEFlowBasePoint" : "MAtomSetPoint");
                xmlStreamWriter.writeAttribute(mp instanceof MEFlowBasePoint ? "atomRef" : "atomRefs", refs);
                if (mp instanceof MAtomSetPoint && ((MAtomSetPoint) mp).getWeights() != null) {
                    StringBuilder w = new StringBuilder();
                    for (double x : ((MAtomSetPoint) mp).getWeights()) {
                        // Weights are written separated by single spaces.
                        w.append(w.length() > 0 ? " " : "").append(x);
                    }
                    xmlStreamWriter.writeAttribute("weights", w.toString());
                }
                continue;
            }
            DPoint3 p = l.getPoint(i).getLocation();
            xmlStreamWriter.writeEmptyElement("MPoint");
            xmlStreamWriter.writeAttribute("x", String.valueOf(p.x));
            xmlStreamWriter.writeAttribute("y", String.valueOf(p.y));
            // z is written only when non-zero, so 2D points carry only x and y.
            if (p.z != 0) {
                xmlStreamWriter.writeAttribute("z", String.valueOf(p.z));
            }
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * The "mN.aM" references MrvImport resolves: molecules counted through the document's structure
     * (reaction components, the scaffold and then the R-group members), atoms by their index; null
     * when there is no atom or one is not found.
     */
    private String atomRefs(MolAtom[] atoms) {
        // The order built here defines the "mN" numbers and must match the order in which
        // MrvImport counts molecules.
        List<Molecule> mols = new ArrayList<Molecule>();
        // document is non-null here, because appendGraphics is only reached after appendMolecule
        // has checked it.
        Molecule main = (Molecule) document.getMainMoleculeGraph();
        Molecule root = main instanceof RgMolecule ? ((RgMolecule) main).getRoot() : main;
        if (root instanceof RxnMolecule) {
            // Reaction components are added in REACTION_LIST_IDS order, each list in index order,
            // before any R-group members.
            for (int f : REACTION_LIST_IDS) {
                for (int j = 0; j < ((RxnMolecule) root).getComponentCount(f); j++) {
                    mols.add(((RxnMolecule) root).getComponent(f, j));
                }
            }
        } else {
            mols.add(root);
        }
        for (int i = 0; main instanceof RgMolecule && i < ((RgMolecule) main).getRgroupCount(); i++) {
            for (int j = 0; j < ((RgMolecule) main).getRgroupMemberCount(i); j++) {
                mols.add(((RgMolecule) main).getRgroupMember(i, j));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (MolAtom a : atoms) {
            int k = 0;
            // The search is linear; the first molecule that contains the atom wins.
            while (k < mols.size() && mols.get(k).indexOf(a) < 0) {
                k++;
            }
            if (k == mols.size()) {
                return null;
            }
            // Both numbers are 1-based; atom index 0 of the second molecule gives "m2.a1".
            sb.append(sb.length() > 0 ? " " : "").append("m").append(k + 1).append(".a").append(mols.get(k).indexOf(a) + 1);
        }
        // An empty atom array yields null rather than "".
        return atoms.length > 0 ? sb.toString() : null;
    }

    /**
     * Indexed by S-group type; a null entry means that type is not written.
     */
    private static final String[] ROLES = {null, null, "SruSgroup", "MonomerSgroup", "MerSgroup",
        "CopolymerSgroup", "CrosslinkSgroup", "ModificationSgroup", "MixtureSgroup", "FormulationSgroup",
        null, "AnyPolymerSgroup", "GenericSgroup", "ComponentSgroup", null, "GraftSgroup"};

    /**
     * Data S-groups, superatom groups (their atoms carry the sgroupRef) and bracket groups
     * (polymer, generic, component, mixture) as the nested molecule elements CMLImport reads;
     * multiple groups stay expanded.
     */
    @Override
    protected void sgroupExtension(Molecule mol, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            boolean data = sg instanceof DataSgroup;
            // Data and superatom groups always get a role. Other groups get one only when they are
            // exactly of class Sgroup or are RepeatingUnitSgroups and their type has a non-null
            // entry in ROLES; any other group is skipped.
            String role = data ? "DataSgroup" : sg instanceof SuperatomSgroup ? "SuperatomSgroup"
                    : (sg.getClass() == Sgroup.class || sg instanceof RepeatingUnitSgroup)
                    && sg.getType() < ROLES.length
                    ? ROLES[sg.getType()] : null;
            // Groups with no atoms are skipped even when they have a role.
            if (role == null || sg.getAtomCount() == 0) {
                continue;
            }
            StringBuilder refs = new StringBuilder();
            for (int k = 0; k < sg.getAtomCount(); k++) {
                // Atom ids come from getAtomId with atomHash, so they refer to the ids written on
                // the atom elements.
                refs.append(k > 0 ? " " : "").append(getAtomId(sg.getAtom(k), atomHash));
            }
            xmlStreamWriter.writeStartElement("molecule");
            // The id "sg" + (i+1) is the value that writeAtomExtensions puts in sgroupRef.
            xmlStreamWriter.writeAttribute("id", "sg" + (i + 1));
            xmlStreamWriter.writeAttribute("role", role);
            // Non-data groups write their subscript as title.
            if (sg.getSubscript() != null && !data) {
                xmlStreamWriter.writeAttribute("title", sg.getSubscript());
            }
            xmlStreamWriter.writeAttribute("atomRefs", refs.toString());
            if (data) {
                DataSgroup d = (DataSgroup) sg;
                // fieldName is always present, written as "" when null.
                xmlStreamWriter.writeAttribute("fieldName", d.getFieldName() != null ? d.getFieldName() : "");
                if (d.getUnits() != null) {
                    xmlStreamWriter.writeAttribute("units", d.getUnits());
                }
                xmlStreamWriter.writeAttribute("x", String.valueOf(d.getX()));
                xmlStreamWriter.writeAttribute("y", String.valueOf(d.getY()));
                xmlStreamWriter.writeAttribute("dataDetached", String.valueOf(d.isDataDetached()));
                if (!d.isAbsolutePlacement()) {
                    xmlStreamWriter.writeAttribute("placement", "Relative");
                }
                // The -1 limit keeps trailing empty lines; "a\nb\n" gives fieldData="a",
                // fieldData1="b" and fieldData2="".
                String[] lines = d.getData() != null ? d.getData().split("\n", -1) : new String[0];
                for (int k = 0; k < lines.length; k++) {
                    xmlStreamWriter.writeAttribute("fieldData" + (k == 0 ? "" : String.valueOf(k)), lines[k]);
                }
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Maps radical codes to MRV names, for example 6 to "divalent1"; any unlisted code is written
     * as its number.
     */
    private static String radicalName(int r) {
        switch (r) {
            case 1: return "monovalent";
            case 2: return "divalent";
            case 6: return "divalent1";
            case 10: return "divalent3";
            case 3: return "trivalent";
            case 7: return "trivalent2";
            case 11: return "trivalent4";
            default: return String.valueOf(r);
        }
    }
}
