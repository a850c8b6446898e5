/*
 * Converts one parsed VMN/AMN record into a Marvin molecule: a single group with ID 0 becomes a
 * plain structure, while several groups become an R-group molecule whose scaffold is group 0 and
 * whose other groups become R-group members. read drives the order: atom attributes are copied
 * onto record atoms, atoms and bonds are built per group into groupMolAtoms/groupMols, attachment
 * points are queued in rgroupAttachments and resolved once all R-groups exist, and then position
 * variations, repeating units and moieties become Sgroups. Temporary query properties (FRAGID,
 * ONC, GROUPID, NU, M<n>) carry data between these steps and are cleared before the final valence
 * check. Abbreviation groups and the peptide reader are static and shared by all instances.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.common.util.BasicEnvironment;
import beldetia.enumeration.homology.StaticRgMoleculeUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.peptide.PeptideReader;
import beldetia.marvin.io.formats.vmn.VMNRecord.Atom;
import beldetia.marvin.io.formats.vmn.VMNRecord.AtomAttribute;
import beldetia.marvin.io.formats.vmn.VMNRecord.Bond;
import beldetia.marvin.io.formats.vmn.VMNRecord.Group;
import beldetia.marvin.io.formats.vmn.VMNRecord.GroupConnection;
import beldetia.marvin.io.formats.vmn.VMNRecord.Moiety;
import beldetia.marvin.io.formats.vmn.VMNRecord.PositionVariation;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.VMNAttributeUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConfigUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 VMN file import module.
 */
public class VMNImport extends MolImportModule {
    private static final String NL = "\n";
    private static final String TAB = "\t";
    private static final String VMN_ERROR_LOG_PREFIX = "VMN error";
    private static final String AMN_ERROR_LOG_PREFIX = "AMN error";
    private static final String ABBREVGROUP_ERROR_LOG_PREFIX = "Abbreviated group error";
    private static final String ATTACH_ATOM = "ATTACH_ATOM";
    private static final String ATTACH_BONDTYPE = "ATTACH_BONDTYPE";
    private static final String FRAGID = "FRAGID";
    private static final String ONC = "ONC";
    private static final String GROUPID = "GROUPID";
    private static final String ATTRIBUTE_PREFIX = "VMN_";
    private static final String REPUNIT_PREFIX = "M";
    private static final int ATTACH_ATOM_STRLEN = ATTACH_ATOM.length();
    private static final int ATTACH_BONDTYPE_STRLEN = ATTACH_BONDTYPE.length();
    private static final int ATTRIBUTE_PREFIX_STRLEN = ATTRIBUTE_PREFIX.length();
    /**
     * Sentinel ligand for attachments whose parent R-atom could not be resolved;
     * setRGroupAttachments recognises it by identity and then adds an attachment point with no
     * matching scaffold bond.
     */
    private static final MolAtom UNKNOWN_PARENT_ATOM = new MolAtom(131);
    private static final String RLIGAND = "RLIGAND";

    private static final double SCALE = 1.2;
    private static final double X_SCALE = 0.08222399999999999;
    private static final double Y_SCALE = 0.06615599999999999;

    private static final Logger logger = Logger.getLogger(VMNImport.class.getName());
    /**
     * Loaded lazily by loadAbbrevGroups on the first lookup of a name that is neither an element,
     * an R-group nor a peptide.
     */
    private static volatile AbbrevGroupCollection abbrevGroups = null;


    private static final String ABBREV_GROUP_FILE = "vmn.abbrevgroup";

    public static Level getLoggingLevel() {
        return logger.getLevel();
    }

    public static void setLoggingLevel(Level level) {
        logger.setLevel(level);
    }

    /**
     the VMN/AMN record
     */
    private VMNRecord record = null;

    /**
     name of the molfile
     */
    private String path = null;

    /**
     * Shared by all instances; convertToPeptide treats any MolFormatException from it as "not a
     * peptide".
     */
    private static volatile PeptideReader peptideReader = new PeptideReader();

    /** Group molecule atoms, in the order of the record's groups. */
    private MolAtom[][] groupMolAtoms = null;
    /** Group molecules, in the order of the record's groups. */
    private Molecule[] groupMols = null;

    /**
     * One pending attachment of an R-group member atom to a ligand of the R-atom that stands for
     * its group; order is the ONC from the bond type code, and a bondType of 0 means "take the
     * type of the existing R-atom bond".
     */
    private static class RGroupAttachment {
        MolAtom rgroupAtom = null;
        MolAtom ratomLigand = null;
        int order = 0;
        int bondType = 0;
        RGroupAttachment(MolAtom rgroupAtom, MolAtom ratomLigand, int order, int bondType) {
            this.rgroupAtom = rgroupAtom;
            this.ratomLigand = ratomLigand;
            this.order = order;
            this.bondType = bondType;
        }

        /**
         * Walks up the parent chain to the enclosing RgMolecule so it can report group IDs; rid2
         * of -1 means the ligand is not in any R-group, so it is shown as "scaffold".
         */
        public String toString() {
            RgMolecule rgmol = null;
            for (MoleculeGraph parent = rgroupAtom.getParent(); parent != null;
                 parent = parent.getParent()) {
                if (parent instanceof RgMolecule) {
                    rgmol = (RgMolecule)parent;
                    break;
                }
            }
            if (rgmol != null) {
                int rid1 = rgmol.rgroupIdOf(rgroupAtom);
                int rid2 = rgmol.rgroupIdOf(ratomLigand);
                return "atom " + rgroupAtom
                + " in R" + rid1
                + " attached to: atom " + ratomLigand
                + " in " + (rid2 == -1? "scaffold" : "R" + rid2);
            }
            else {
                return "" + rgroupAtom + " attached to: " + ratomLigand;
            }
        }
    }

    /**
     * Filled by setAttachment while the R-group atoms are still in their own group molecules, and
     * drained by setRGroupAttachments after addRGroups has moved them into the RgMolecule.
     */
    ArrayList<RGroupAttachment> rgroupAttachments = new ArrayList<RGroupAttachment>();

    /**
     Creates a new empty VMNImport object.
     */
    public VMNImport() {
    }


    /**
     Overrides {@link MolImportModule#initMolImport(MRecord,String)}.
     */
    public void initMolImport(MRecord record, String path)
    	throws IOException {
        // The record must be a VMNRecord; record and path must be set here before readMol, since
        // read dereferences both.
        this.record = (VMNRecord)record;
        this.path = path;
    }

    /** {@inheritDoc} Does nothing. */
    public void initMolImport(MolInputStream is) throws IOException {
    }

    /** {@inheritDoc} Does nothing. */
    public void setOptions(String opts) {
    }


    /** {@inheritDoc} */
    public boolean readMol(Molecule mol)
    	throws MolFormatException, IOException {
        // Every failure, runtime exceptions included, reaches the caller as a MolFormatException
        // carrying the original cause.
        try {
            return read(mol);
        } catch (Exception e) {
            logger.throwing("VMNImport", "readMol", e);
            throw new MolFormatException("VMN import failed: " + e.getMessage(), e);
        }
    }


    private boolean read(Molecule mol)
    	throws MolFormatException, IOException {

        logger.fine("molfile: " + path + "    molname: " + record.molID);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(record.toString());
        }

        // Must come before readGroups, because createAtom and setAttributes read the per-atom
        // attributes this copies onto the record atoms.
        setRecordAtomAttributes();
        mol.clearForImport("vmn");
        mol.setName(record.molID.trim());
        mol.setValenceCheckEnabled(false);

        // Both arrays are indexed by the position of a group in record.groups, not by its ID;
        // groupIndex maps one to the other.
        int groupCount = record.groups.length;
        groupMolAtoms = new MolAtom[groupCount][];
        groupMols = new Molecule[groupCount];

        readGroups(mol);
        mol.setGUIContracted(false);

        // Set after readGroups because createAtom already gave every atom scaled 2D coordinates;
        // R-group members are set separately below since they are distinct molecules.
        mol.setDim(2); // the atoms have their VMN coordinates
        if (mol instanceof RgMolecule) {
            // addRGroups reads attachments from each group molecule before moving its fragments
            // into the RgMolecule, so setRGroupAttachments can only run after it, when the R-group
            // atoms and their parent R-atoms share one graph union.
            addRGroups((RgMolecule)mol);
            setRGroupAttachments((RgMolecule)mol);
            for (int i = 0; i < ((RgMolecule) mol).getRgroupCount(); i++) {
                for (int j = 0; j < ((RgMolecule) mol).getRgroupMemberCount(i); j++) {
                    ((RgMolecule) mol).getRgroupMember(i, j).setDim(2);
                }
            }
        }
        mol.setGUIContracted(true);

        // Needs the scaffold atoms and the R-atoms created for G<n> names; the multicenter Sgroups
        // it adds are picked up later by addCentralAtoms when repeating units enclose them.
        readPositionVariations(mol);
        CleanUtil.arrangeComponents(mol);
        // Repeating units are read before moieties and before clearQProps, since they rely on the
        // NU and M<n> query properties set by setAttributes.
        readRepeatingUnits(mol);
        readMoieties(mol);

        // Removes the bookkeeping query properties only after every step that reads them has
        // finished.
        clearQProps(mol);

	mol.setGUIContracted(false);
        // Valence checking was switched off during import so half-built atoms are not checked; one
        // check runs on the finished structure.
        mol.setValenceCheckEnabled(true);
        mol.valenceCheck();

        if (logger.isLoggable(Level.FINEST)) {
            fillAtomLabels(mol);
        }

        return true;
    }


    /**
     * Resolves queued attachments in repeated passes: an attachment is dropped from the list once
     * its order could be set on the R-atom's ligand, and passes continue while the list shrinks.
     * Example: with 3 pending, a pass resolving 2 leaves 1, the next pass resolves it and the loop
     * ends; a pass that resolves none logs the rest and stops.
     */
    private void setRGroupAttachments(RgMolecule rgmol)
        throws MolFormatException {

        // GUI contraction is turned off while the attachments are modified
        boolean guiContracted = rgmol.isGUIContracted();
        rgmol.setGUIContracted(false);

        // The helper and origUnion are built once from the state before any attachment point is
        // added, so the atom indexes passed to getParentIndexes stay consistent across passes.
        StaticRgMoleculeUtil srgm = new StaticRgMoleculeUtil(rgmol);
        MoleculeGraph origUnion = rgmol.getGraphUnion();
        while (!rgroupAttachments.isEmpty()) {
            int size = rgroupAttachments.size();

            // Iterates backwards so removing entry i does not shift the entries still to be
            // visited in this pass.
            for (int i = size - 1; i >= 0; i--) {
                RGroupAttachment rgroupAttachment = rgroupAttachments.get(i);

                MolAtom rgroupAtom = rgroupAttachment.rgroupAtom;
                // in case of an Sgroup atom use a legal attach atom
                // with a free attachment, if any
                if (rgroupAtom instanceof SgroupAtom) {
                    SgroupAtom sgroupAtom = (SgroupAtom)rgroupAtom;
                    // An R-group atom that is a contracted abbreviation is replaced by the first
                    // legal attach atom of its Sgroup that still has a free attachment; with none,
                    // the attachment is logged and dropped.
                    rgroupAtom = findFreeSgroupAttachmentAtom(sgroupAtom);
                    if (rgroupAtom == null) {
                        logger.severe(VMN_ERROR_LOG_PREFIX + NL
                                  + "No free Sgroup attachment for: " + sgroupAtom
                                  + " in R" + rgmol.rgroupIdOf(sgroupAtom.getSgroup().getAtom(0)));
                        rgroupAttachments.remove(i);
                        continue;
                    }
                }

                assert rgroupAtom.getParent() != null : rgroupAtom;

                int rgroupAtomIndex = origUnion.indexOf(rgroupAtom);
                // Only the first parent index is used: the R-atom in the enclosing structure that
                // represents this member's group.
                int rgroupAtomParentIndex = srgm.getParentIndexes(rgroupAtomIndex).get(0);
                MolAtom ratom = origUnion.getAtom(rgroupAtomParentIndex);
                assert ratom != null;

                MolAtom ratomLigand = rgroupAttachment.ratomLigand;
                assert ratomLigand != null;

                int order = rgroupAttachment.order;
                int bondType = rgroupAttachment.bondType;

                // With an unknown parent there is no scaffold bond to match, so the point is added
                // with the recorded order and bond type and the entry is always removed.
                if (ratomLigand == UNKNOWN_PARENT_ATOM) {
                    if (bondType == 0) {
                        bondType = 0;
                    }
                    MolImportUtil.addCleanedRgroupAttachmentPoint(rgroupAtom, order, bondType);
                    rgroupAttachments.remove(i);
                }
                else {
                    // The R-atom may be bonded directly to the ligand, or to an attachment atom
                    // created earlier that stored this ligand under RLIGAND; getConnection tries
                    // both.
                    MolBond connection = getConnection(ratom, ratomLigand);
                    if (connection != null) {
                        MolAtom connectedLigand = connection.getOtherAtom(ratom);
                        // If the order cannot be set on this ligand yet, the entry stays in the
                        // list and is retried in the next pass.
                        if (ratom.setLigandOrder(order, connectedLigand)) {
                            int connectedBondType = connection.getType();
                            // A bond type of 0 from the file inherits the type of the R-atom's
                            // existing bond; a differing explicit type is logged and overridden,
                            // so the existing bond type always wins.
                            if (bondType == 0) {
                                bondType = connectedBondType;
                            }
                            else if (bondType != connectedBondType) {
                                logger.warning(VMN_ERROR_LOG_PREFIX + NL
                                          + "Incompatible attachment bond types: " + NL
                                          + "attachment: " + bondType
                                          + " R-ligand: " + connectedBondType + NL
                                          + "setting R-ligand bond type for attachment");
                                bondType = connectedBondType;
                            }
                            MolAtom attachment =
                                MolImportUtil.addCleanedRgroupAttachmentPoint(rgroupAtom, order, bondType);
                            // remember the R-ligand so that getConnection can find it
                            if (rgroupAtom.getAtno() == 134) {
                                attachment.putProperty(RLIGAND, ratomLigand);
                            }
                            rgroupAttachments.remove(i);
                        }
                    }
                }
            }

            //check termination condition (no progress has been made)
            if (size == rgroupAttachments.size()) {
                logger.warning(VMN_ERROR_LOG_PREFIX + NL
                        + "molfile: " + path + " molname: " + record.molID + NL
                        + "Number of problematic attachments: " + size + NL
                        + "Problematic attachments: " + rgroupAttachments);
                break;
            }
        }

        // Takes a new union because attachment points were added since origUnion; atoms with
        // atomic number code 138 lose the temporary RLIGAND property.
        MoleculeGraph union = rgmol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAtno() == 138) {
                atom.removeProperty(RLIGAND);
            }
        }

        rgmol.setGUIContracted(guiContracted);
    }

    /**
     * Returns the first legal attach atom of the Sgroup that still has a free R-group attachment,
     * or null if each has none.
     */
    private static MolAtom findFreeSgroupAttachmentAtom(SgroupAtom sgroupAtom) {
        SuperatomSgroup sgroup = sgroupAtom.getSgroup();
        MolAtom[] freeAttachAtoms = sgroup.getLegalAttachAtoms();
        for (MolAtom atom : freeAttachAtoms) {
            if (MolImportUtil.getFreeRgroupAttachmentCount(atom, sgroup) > 0) {
                return atom;
            }
        }
        return null;
    }
    

    /**
     * Prefers the direct bond; otherwise returns the bond to a neighbour whose RLIGAND property is
     * the same object as rligand, or null if neither exists.
     */
    private static MolBond getConnection(MolAtom atom, MolAtom rligand) {
        MolBond bond = atom.getBondTo(rligand);
        if (bond != null) {
            return bond;
        }
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            bond = atom.getBond(i);
            MolAtom ligand = bond.getOtherAtom(atom);
            if (ligand.getProperty(RLIGAND) == rligand) {
                return bond;
            }
        }
        return null;
    }

    /**
     * Covers the graph union, so R-group member atoms are cleared as well as scaffold atoms;
     * setting null removes the property.
     */
    private static void clearQProps(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom ma = union.getAtom(i);
            ma.setQProp(FRAGID, null);
            ma.setQProp(GROUPID, null);
            ma.setQProp(ONC, null);
        }
    }

    /**
     * attribute.group is a 0-based position in record.groups and attribute.atom is 1-based within
     * that group; out-of-range entries are logged and skipped rather than failing the import.
     */
    private void setRecordAtomAttributes() {
        for (AtomAttribute attribute : record.atomAttributes) {
            if (attribute.group < 0 || attribute.group >= record.groups.length) {
                logger.warning(VMN_ERROR_LOG_PREFIX + NL
                          + "Skipping atom attribute for non-existing group: "
                          + attribute.group + NL
                          + "attribute:" + NL
                          + attribute);
                continue;
            }
            if (attribute.atom <= 0 || attribute.atom > record.groups[attribute.group].atoms.length) {
                logger.warning(VMN_ERROR_LOG_PREFIX + NL
                          + "Skipping atom attribute for non-existing atom: "
                          + attribute.atom + " in group: " + attribute.group + NL
                          + "attribute:" + NL
                          + attribute);
                continue;
            }
            record.groups[attribute.group].atoms[attribute.atom - 1]
            .addAttribute(attribute.type, attribute.value);
        }
    }

    /**
     * Largest group ID in the record, or 0 when there are no groups or no positive IDs.
     */
    private int getMaxGroupID() {
        int maxID = 0;
        for (Group group : record.groups) {
            maxID = Math.max(group.ID, maxID);
        }
        return maxID;
    }

    /**
     * Linear search returning the first position whose group has this ID, or -1 if none matches.
     */
    private int groupIndex(int groupID) {
        for (int i = 0; i < record.groups.length; i++) {
            if (record.groups[i].ID == groupID) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for an unknown ID; otherwise the atoms built for that group, in record order,
     * so index i is record atom i+1.
     */
    private MolAtom[] getGroupMolAtoms(int groupID) {
        int i = groupIndex(groupID);
        return i < 0 ? null : groupMolAtoms[i];
    }

    private void readGroups(Molecule mol)
        throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logGroupConnections(record);
        }

        // Only the record made of one group with ID 0 is read without R-groups; any other layout
        // needs an RgMolecule and fails with a MolFormatException otherwise.
        if (record.groups.length == 1 && record.groups[0].ID == 0) {
            // single component
            readAtoms(mol, record.groups[0]);
            readBonds(record.groups[0]);
        }
        else {
            if (!(mol instanceof RgMolecule)) {
                throw new MolFormatException("Rgroups can only be added to an RgMolecule.");
            }
        	RgMolecule rgmol = (RgMolecule)mol;
            for (Group group : record.groups) {
                if (group.ID == 0) {
                    readAtoms(rgmol, group);
                }
                else {
                    // Non-scaffold groups are built in their own molecule for now; addRGroups
                    // later splits them into R-group members.
                    readRGroupAtoms(group);
                }
            }

            // bonds are read after the atoms of all groups have been created
            for (Group group : record.groups) {
                readBonds(group);
            }
        }
    }

    private void addRGroups(RgMolecule rgmol) throws IOException {
        for (Group group : record.groups) {
            if (group.ID == 0) {
                continue;
            }
            readAttachments(rgmol, group);
            addRGroup(rgmol, group.ID);
        }
    }

    /**
     * Creates one MolAtom per record atom in order and records both the atom array and the owning
     * molecule under the group's position, which readBonds, readAttachments and addRGroup look up
     * later.
     */
    private void readAtoms(Molecule mol, Group group) {
        MolAtom[] mas = new MolAtom[group.atoms.length];

        for (int i = 0; i < group.atoms.length; i++) {
            mas[i] = createAtom(mol, group.atoms[i]);
            setAttributes(mas[i], group.atoms[i], group.ID);
        }

        // keep home group atom data
        int index = groupIndex(group.ID);
        groupMolAtoms[index] = mas;
        groupMols[index] = mol;
    }

    /**
     * A fresh molecule per R-group keeps its atoms apart from the scaffold until addRGroup moves
     * its fragments into the RgMolecule.
     */
    private void readRGroupAtoms(Group group) {
        Molecule m = new Molecule();
        m.clearForImport("vmn");
        readAtoms(m, group);
    }

    /**
     * Bonds are stored from both ends in the record; only bonds to a higher-numbered ligand are
     * created, so each pair gets one MolBond. Aromatic types are applied only after every bond of
     * the group has been added.
     */
    private void readBonds(Group group)
        throws MolFormatException {
        ArrayList<MolBond> aromBonds = new ArrayList<MolBond>();

        Molecule mol = groupMols[groupIndex(group.ID)];
        MolAtom[] mas = getGroupMolAtoms(group.ID);

        for (int i = 0; i < group.atoms.length; i++) {
            Atom atom = group.atoms[i];

            // atom is not in group
            if (i < 0 || i >= mas.length) {
                throw new MolFormatException("Invalid group atom index in R"
                                             + group.ID + ": " + i);
            }
            MolAtom ma1 = mas[i];

            for (Bond bond : atom.bonds) {
                // Ligands are 1-based within the group; a ligand of 0 gives -1 and marks an
                // attachment bond, which readAttachments handles instead.
                int id = bond.ligand - 1;

                // atom is not in group or atom was already processed
                if (id < 0 || id <= i) {
                    continue;
                }

                if (id < 0 || id >= mas.length) {
                    throw new MolFormatException("Invalid group atom index in R"
                                                 + group.ID + ": " + id);
                }
                MolAtom ma2 = mas[id];

                MolBond mb = new MolBond(ma1, ma2);

                int type = getMolBondType(bond.type);
                if (type == 4) {
                    aromBonds.add(mb);
                } else {
                    mb.setType(type);
                }

                // The stereo flag depends on whether ma1 precedes ma2 in the molecule, since
                // getMolBondStereo1 swaps the two wedge values when the order is reversed.
                boolean straight = (mol.indexOf(ma1) < mol.indexOf(ma2));
                mb.setFlags(getMolBondStereo1(bond.stereo, straight),
                            48);

                mol.add(mb);
            }
        }

        for (MolBond mb : aromBonds) {
            mb.setType(4);
        }
    }

    /**
     * Tags each atom with its connected component ID, then turns every ligand-0 bond into a queued
     * attachment located through the group connection table.
     */
    private void readAttachments(RgMolecule rgmol, Group group)
        throws MolFormatException {

        Molecule mol = groupMols[groupIndex(group.ID)];
        int[] fragIds = mol.findComponentIds();
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).setQProp(FRAGID, fragIds[i]);
        }
        MolAtom[] mas = getGroupMolAtoms(group.ID);

        for (int i = 0; i < group.atoms.length; i++) {
            Atom atom = group.atoms[i];
            MolAtom ma1 = mas[i];

            for (Bond bond : atom.bonds) {
                if (bond.ligand != 0) {
                    continue;
                }

                // For attachment bonds the type field packs both the outgoing connection number
                // and the bond type; see getONC and getBondType.
                int onc = getONC(bond.type);
                int mbtype = getMolBondType(getBondType(bond.type));

                // g0 is the first connection row for this group whose child atom lies in the same
                // fragment as ma1, or -1 when none is found.
                int g0 = findGroupConnections(group.ID, ma1.getQPropAsInt(FRAGID));
                ma1.setQProp(ONC, onc);
                ma1.setQProp(GROUPID, group.ID);
                readAttachment(ma1, group.ID, g0, onc, mbtype);
            }
        }
    }

    /**
     * Picks the connection row g0 + onc - 1, which relies on a fragment's rows being consecutive
     * and ordered by ONC. Example: g0=3 and onc=2 read row 4. A positive parentAtom names a
     * 1-based atom of the parent group; a negative one redirects to the parent group's own rows
     * with onc = -parentAtom.
     */
    private void readAttachment(MolAtom ma1, int groupID, int g0, int onc, int mbtype)
    	throws MolFormatException {

        // Also reached from the recursive call when the parent is group 0, since
        // findGroupConnections(0) returns -1.
        if (g0 == -1) {
            logger.warning(VMN_ERROR_LOG_PREFIX + NL
                      + "molfile: " + path + " molname: " + record.molID + NL
                      + "groupID=" + groupID + " onc=" + onc
                      + " - attachment point without parent R-atom ligand" + NL
                      + "setting unknown attachment parent");
            setAttachment(ma1, UNKNOWN_PARENT_ATOM, mbtype, groupID);
            return;
        }
        logger.finest("readAttachment: groupID=" + groupID + " g0=" + g0 + " onc=" + onc);

        // get connection for the connection node which has
        // this group as a child and a given ONC
        GroupConnection conn = record.groupConnections[g0 + onc - 1];

        // sanity check
        if (conn.child != groupID) {
            logger.warning(VMN_ERROR_LOG_PREFIX + NL
                      + "molfile: " + path + " molname: " + record.molID + NL
                      + "groupID=" + groupID + " g0=" + g0 + " onc=" + onc
                      + " - inconsistent attachment data: conn.child (" + conn.child
                      + ") != groupID (" + groupID + ")" + NL
                      + "setting unknown attachment parent");
            setAttachment(ma1, UNKNOWN_PARENT_ATOM, mbtype, groupID);
            return;
        }

        // get parent group
        int parentID = conn.parent;
        // get parent group atom
        int ligandID = conn.parentAtom;
        assert ligandID != 0;

        if (ligandID > 0) {
            // ligandID is 1-based within the parent group, whose atoms were stored by readAtoms.
            MolAtom ma2 = getGroupMolAtoms(parentID)[ligandID - 1];
            setAttachment(ma1, ma2, mbtype, groupID);
        }
        else {
            logger.finest("groupID=" + groupID + " - redirecting to parent table,"
                          + " parentID=" + parentID);
            // redirect to the attachment subtree of a parent group
            // set onc to the "pointed" onc specified in the parent node
            // move recursively up to the root group
            readAttachment(ma1, parentID, findGroupConnections(parentID),
                -ligandID, mbtype);
        }
    }

    /**
     * When the parent atom is a contracted abbreviation, the ligand becomes the end of a crossing
     * bond found by findRLigand for the ID passed in; at FINER the ligand and bond type are also
     * kept per ONC for fillAtomLabel.
     */
    private void setAttachment(MolAtom ra, MolAtom pa, int mbtype, int parentID) {
        ra.getQPropAsInt(GROUPID);
        int onc = ra.getQPropAsInt(ONC);

        if (pa instanceof SgroupAtom) {
            SuperatomSgroup sgroup = ((SgroupAtom)pa).getSgroup();
            pa = findRLigand(sgroup, parentID);
            assert pa != null;
        }

        rgroupAttachments.add(new RGroupAttachment(ra, pa, onc, mbtype));
        if (logger.isLoggable(Level.FINER)) {
            ra.setQProp(ATTACH_ATOM + onc, pa);
            // use separate qprop for the bond type
            ra.setQProp(ATTACH_BONDTYPE + onc, mbtype);
        }
    }

    // returns the atom of a crossing bond of the Sgroup whose other end
    // has the given R-group ID
    private static MolAtom findRLigand(SuperatomSgroup sgroup, int rid) {
        // For each crossing bond, an end whose R-group number equals rid means the other end is
        // returned; null when no crossing bond matches.
        MolBond[] xbonds = sgroup.findCrossingBonds();
        for (MolBond xbond : xbonds) {
            if (xbond.getAtom1().getRgroup() == rid) {
                return xbond.getAtom2();
            } else if (xbond.getAtom2().getRgroup() == rid) {
                return xbond.getAtom1();
            }
        }
        return null;
    }

    /**
     * For every listed R-group of a position variation, builds a multicenter Sgroup over the
     * scaffold atoms (1-based indexes into group 0) and bonds its new central atom to the scaffold
     * R-atom with that ID; a missing R-atom only logs a warning.
     */
    private void readPositionVariations(Molecule mol) {
        MolAtom[] mas = getGroupMolAtoms(0);

        for (PositionVariation posvar : record.positionVariations) {
            for (int rid : posvar.groups) {
                MulticenterSgroup sg = new MulticenterSgroup(mol);

                for (int i : posvar.atoms) {
                    mol.setSgroupParent(mas[i - 1], sg, true);
                }
                sg.addCentralAtom();

                MolAtom ca = sg.getCentralAtom();
                MolAtom ra = getRAtom(rid, mol);
                if (ra != null) {
                    mol.add(new MolBond(ra, ca));
                } 
                else {
                    logger.warning(VMN_ERROR_LOG_PREFIX + NL
                              + "molfile: " + path + " molname: " + record.molID + NL
                      + "readPositionVariations: no R-atom with ID: " + rid);
                }
            }
        }
    }

    /**
     * The scaffold is handled first, then every R-group member, since each member is a separate
     * molecule with its own atoms.
     */
    private void readRepeatingUnits(Molecule mol) {
        readRepeatingUnits0(mol);
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            for (int i = rgmol.getRgroupCount() - 1; i >= 0; i--) {
                for (int j = rgmol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    Molecule m = rgmol.getRgroupMember(i, j);
                    readRepeatingUnits0(m);
                }
            }
        }
    }

    /**
     * The first atom with a pending NU starts a repeating unit that collects it and every later
     * atom with the same NU; their NU and M<n> properties are cleared so later iterations skip
     * them. Example: NU=101 uses the subscript stored under "M101".
     */
    private void readRepeatingUnits0(Molecule mol) {
        int count = mol.getAtomCount();
        for (int i = 0; i < count; ++i) {
            int numerotation = mol.getAtom(i).getQPropAsInt("NU");
            if (numerotation != -1) {
                String key = REPUNIT_PREFIX + numerotation;
                // Read before the loop below clears it, including from this same atom.
                String range = (String)mol.getAtom(i).getQProp(key);
                RepeatingUnitSgroup sg = new RepeatingUnitSgroup(mol, "ht", 2);
                for (int j = i; j < count; ++j) {
                    MolAtom ma = mol.getAtom(j);
                    if (numerotation == ma.getQPropAsInt("NU")) {
                        mol.setSgroupParent(ma, sg, true);
                        if (ma instanceof SgroupAtom) {
                            setParentSgroup(((SgroupAtom)ma).getSgroup(), sg);
                        }
                        ma.setQProp(key, null);
                        ma.setQProp("NU", null);
                    }
                }
                addCentralAtoms(mol, sg);
                CleanUtil.generateBracketCoords(sg, 1);
                sg.setSubscript(range);
            }
        }
    }

    /**
     * Only moieties whose coefficient is not exactly 1..1 become repeating units; all atoms in the
     * same fragment as the moiety's 1-based first atom are enclosed, and the subscript is
     * "min-max", e.g. "1-3".
     */
    private void readMoieties(Molecule mol)
        throws MolFormatException {

        MolAtom[] mas = getGroupMolAtoms(0);
        int[] fragIds = null;

        for (Moiety moiety : record.moieties) {
            if (moiety.minCoefficient != 1 || moiety.maxCoefficient != 1) {
                if (fragIds == null) {
                    // Fragment IDs are computed once, only when the first qualifying moiety
                    // appears, and reused for the rest.
                    fragIds = mol.getFragIds(1);
                }

                RepeatingUnitSgroup sg = new RepeatingUnitSgroup(mol, 2);

                if (moiety.firstAtom < 1 || moiety.firstAtom > fragIds.length) {
                    throw new MolFormatException("Moiety atom reference is out of range.");
                }

                int id = fragIds[moiety.firstAtom - 1];
                for (int i = 0; i < mas.length; i++) {
                    if (fragIds[i] == id) {
                        mol.setSgroupParent(mas[i], sg, true);
                        if (mas[i] instanceof SgroupAtom) {
                            setParentSgroup(((SgroupAtom)mas[i]).getSgroup(), sg);
                        }
                    }
                }
                addCentralAtoms(mol, sg);

                CleanUtil.generateBracketCoords(sg, 1);
                sg.setSubscript("" + moiety.minCoefficient + "-"
                                + moiety.maxCoefficient);
            }
        }
    }

    /**
     * Sgroups with type code 14 are cast to MulticenterSgroup; if the repeating unit already holds
     * every atom of one, its central atom is added too so the unit encloses the whole position
     * variation.
     */
    private static void addCentralAtoms(Molecule mol, RepeatingUnitSgroup repunit) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup.getType() == 14) {
                boolean contains = true;
                for (int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
                    if (!repunit.hasAtom(sgroup.getAtom(j))) {
                        contains = false;
                        break;
                    }
                }
                if (contains) {
                    mol.setSgroupParent(((MulticenterSgroup)sgroup).
                                        getCentralAtom(), repunit, true);
                }
            }
        }
    }


    /**
     * Scans from the end, so with several atoms of the same R-group number the highest-indexed one
     * is returned; null if none.
     */
    private static MolAtom getRAtom(int rid, Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getRgroup() == rid) {
                return atom;
            }
        }
        return null;
    }

    /**
     * Debug output only, used at FINEST: writes the attachment and attribute query properties into
     * each atom's extra label.
     */
    private static void fillAtomLabels(Molecule mol) {
        MoleculeGraph graph = mol.getGraphUnion();
        for (int i = graph.getAtomCount() - 1; i >= 0; i--) {
            fillAtomLabel(mol, graph.getAtom(i));
        }
    }

    /**
     * ATTACH_ATOM<onc> keys give the suffix back as the ONC, which also finds the matching
     * ATTACH_BONDTYPE<onc>; VMN_ keys are shown as name=value.
     */
    private static void fillAtomLabel(Molecule mol, MolAtom ma) {
        String[] keys = ma.getQPropNames();
        for (String key : keys) {
            if (key.startsWith(ATTACH_ATOM)) {
                MolAtom pa = (MolAtom)ma.getQProp(key);
                int onc = Integer.parseInt(key.substring(ATTACH_ATOM_STRLEN));
                int mbtype = ma.getQPropAsInt(ATTACH_BONDTYPE + onc);
                fillAtomLabel(mol, ma, onc, pa, mbtype);
            } else if (key.startsWith(ATTRIBUTE_PREFIX)) {
                fillAtomLabel(ma, key.substring(ATTRIBUTE_PREFIX_STRLEN),
                              ma.getQPropAsInt(key));
            }
        }
    }

    private static void fillAtomLabel(Molecule mol, MolAtom ma,
                                      int onc, MolAtom pa,
                                      int mbtype) {
        // Example: ONC 2 to the atom at index 4 with bond type 1 gives "2:a5:b1".
        fillAtomLabel(ma, "" + onc + ":a" + (mol.indexOf(pa) + 1) +
                      ":b" + mbtype);
    }

    private static void fillAtomLabel(MolAtom ma, String name, int value) {
        fillAtomLabel(ma, name + "=" + value);
    }

    private static void fillAtomLabel(MolAtom ma, String name, String value) {
        fillAtomLabel(ma, name + "=" + value);
    }

    /**
     * Appends to any existing extra label with "; " between parts, e.g. "SP=3" then "PA: MC" gives
     * "SP=3; PA: MC".
     */
    private static void fillAtomLabel(MolAtom ma, String text) {
        StringBuffer buffer = new StringBuffer();
        String label = ma.getExtraLabel();
        if (label != null) {
            buffer.append(label + "; ");
        }
        buffer.append(text);
        ma.setExtraLabel(new String(buffer));
    }

    /**
     * Each connected fragment of the group's molecule becomes one member of R-group rid; the slot
     * is cleared afterwards because the fragments now belong to the RgMolecule.
     */
    private void addRGroup(RgMolecule mol, int rid) {
        int index = groupIndex(rid);
        Molecule m = groupMols[index];
        Molecule[] members = m.convertToFrags();
        for (Molecule member : members) {
            mol.addRgroup(rid, member);
        }
        groupMols[index] = null;
    }

    /**
     * Tries, in order: an element symbol, "G<n>" giving an R-atom with number n, a three-letter
     * peptide, an abbreviation group, and finally an alias atom carrying the raw type text.
     * Peptide and abbreviation lookups add their atoms to mol themselves; the other branches add
     * it here.
     */
    private MolAtom createAtom(Molecule mol, Atom atom) {
        MolAtom ma = null;
        int atno = MolAtom.numOf(atom.type);
        if (atno == 0) {
            int rid = getRGroupID(atom.type);
            if (rid != 0) {
                ma = new MolAtom(134);
                ma.setRgroup(rid);
                mol.add(ma);
            } else {
                // try peptide lookup
                ma = convertToPeptide(mol, atom.type,
                                      atom.getAttributeValue("DL"));
                // try abbreviation group lookup
                if (ma == null) {
                    ma = convertToAbbrevGroup(mol, atom.type);
                    // create alias atom
                    if (ma == null) {
                        ma = new MolAtom(136);
                        ma.setAliasstr(atom.type);
                        mol.add(ma);
                    }
                }
            }
        } else {
            ma = new MolAtom(atno);
            mol.add(ma);
        }

        // Coordinates are scaled for every atom kind, including contracted Sgroup atoms.
        ma.setX(normX(atom.X));
        ma.setY(normY(atom.Y));

        return ma;

    }

    /**
     * getAttributeValue returns -1 for an absent attribute, which every check below treats as "not
     * set".
     */
    private void setAttributes(MolAtom ma, Atom atom, int gid) {
        int massno = atom.getAttributeValue("AM");
        if (massno != -1) {
            ma.setMassno(massno);
        }

        int valence = atom.getAttributeValue("AV");
        // 136 is the code createAtom gives alias atoms, which do not get a valence property.
        if (valence != -1 &&
            ma.getAtno() != 136) {
            ma.setValenceProp(valence);
        }

        int multiplier = atom.getAttributeValue("MU");
        if (multiplier != -1) {
            VMNAttributeUtil.setMultiplier(ma, multiplier);
        }

        int position = atom.getAttributeValue("SP");
        if (position != -1) {
            fillAtomLabel(ma, "SP", position);
        }

        int deuteriumtritium = atom.getAttributeValue("DT");
        if (deuteriumtritium != -1) {
            VMNAttributeUtil.setDeuteriumTritium(ma, deuteriumtritium);
        }

        int carbonring = atom.getAttributeValue("CR");
        if (carbonring != -1) {
            VMNAttributeUtil.setCarbonRing(ma, carbonring);
        }

        int polymer = atom.getAttributeValue("PA");
        if (polymer != -1) {
            // Each subname is appended when VMNAttributeUtil.getAttributeValue reports its subtype
            // value in the attribute as nonzero.
            setCompositeAttributeInLabel(ma, polymer,
                                         "PA",
                                         new String[] {"MC",
                                                       "XL",
                                                       "EG",
                                                       "DE",
                                                       "GM"},
                                         new int[] {16,
                                                    8,
                                                    4,
                                                    2,
                                                    1});
        }

        int numerotation = atom.getAttributeValue("NU");
        if (numerotation != -1) {
            if (record.data != null) {
                // Alias atoms get text notes looked up in the AMN data of this group under the
                // alias text followed by the NU value.
                if (ma.getAtno() == 136) {
                    assert (ma.getAliasstr() != null);
                    String key = ma.getAliasstr() + numerotation;
                    String value = record.data.getValue(gid, key);
                    if (value != null) {
                        VMNAttributeUtil.setTextNotes(ma, value);
                    }
                    else {
                        logger.info(AMN_ERROR_LOG_PREFIX + NL
                                    + "molfile: " + path + " molname: " + record.molID + NL
                                    + "No AMN data in G" + gid + " for " + key
                                    + " File: " + path);
                    }
                }
                // NU values of 100 or more mark repeating units: the M<NU> data and NU are stored
                // as query properties for readRepeatingUnits0, and only when the data exists.
                if (numerotation >= 100) {
                    String key = REPUNIT_PREFIX + numerotation;
                    String value = record.data.getValue(gid, key);
                    if (value != null) {
                        ma.setQProp(key, value);
                        ma.setQProp("NU", numerotation);
                    }
                    else {
                        logger.info(AMN_ERROR_LOG_PREFIX + NL
                                    + "molfile: " + path + " molname: " + record.molID + NL
                                    + "No AMN data in G" + gid + " for " + key
                                    + " File: " + path);
                    }
                }
            }
            else {
                logger.info(AMN_ERROR_LOG_PREFIX + NL
                            + "molfile: " + path + " molname: " + record.molID + NL
                            + "AMN is missing, data cannot be set for NU=" + numerotation);
            }
        }
    }

    /**
     * Writes "name:" followed by each set subname, e.g. "PA: MC XL", into the extra label.
     */
    private static void setCompositeAttributeInLabel(MolAtom ma, int value,
                                                     String name,
                                                     String[] subnames,
                                                     int[] subtypes) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(name + ":");
        for (int i = 0; i < subnames.length; i++) {
            if (VMNAttributeUtil.getAttributeValue(value, subtypes[i]) != 0) {
                buffer.append(" " + subnames[i]);
            }
        }
        fillAtomLabel(ma, new String(buffer));
    }

    /**
     * Only three-letter names are tried, normalised to one capital and two lower-case letters
     * (e.g. "ALA" becomes "Ala"); configCode 2 maps to configuration 1, 4 to 2, and any other
     * value to 0. A failed lookup returns null.
     */
    private static SgroupAtom convertToPeptide(Molecule mol, String name,
                                               int configCode) {
        if (name.length() != 3) return null;

        char[] peptideLetters = name.toCharArray();
        peptideLetters[0] = Character.toUpperCase(peptideLetters[0]);
        peptideLetters[1] = Character.toLowerCase(peptideLetters[1]);
        peptideLetters[2] = Character.toLowerCase(peptideLetters[2]);
        name = new String(peptideLetters);

        int configuration = 0;
        switch (configCode) {
        case 2:
            configuration = 1;
            break;
        case 4:
            configuration = 2;
            break;
        default:
            break;
        }

        try {
            return peptideReader.
                threeLetterStrToSgroup(mol, name, configuration);
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * Returns null for an unknown name; otherwise the group is contracted, its first atom is taken
     * as the Sgroup atom and the whole group is fused into mol. Lookup errors are rethrown
     * unchecked.
     */
    private static SgroupAtom convertToAbbrevGroup(Molecule mol, String name) {
        if (abbrevGroups == null) {
            loadAbbrevGroups();
        }

        Molecule m = null;
        try {
            m = abbrevGroups.getMolecule(name);
        } catch (Exception e) {
            logger.severe(ABBREVGROUP_ERROR_LOG_PREFIX + NL
                          + "Could not get abbreviated group.");
            logger.throwing("VMNImport", "convertToAbbrevGroup", e);
            throw new RuntimeException(e);
        }

        if (m == null) {
            return null;
        }

        m.contractSgroups();
        // Taken before fuse, so the returned atom is the one now owned by mol.
        SgroupAtom atom = (SgroupAtom)m.getAtom(0);
        mol.fuse(m);

        return atom;
    }

    /**
     * Reads the whole resource as text, closing the stream in every case, and turns read or close
     * failures into RuntimeExceptions; the collection is published only after it is built.
     */
    private static void loadAbbrevGroups() {
        InputStream is = null;
        String text = null;
        try {
            is = BasicEnvironment.getResourceAsStream(VMNImport.class, ABBREV_GROUP_FILE);
            assert is != null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            text = ConfigUtils.getContent(reader);
        } catch (IOException e) {
            logger.severe(ABBREVGROUP_ERROR_LOG_PREFIX + NL
                          + "loadAbbrevGroups: could not load abbrev group file: "
                          + ABBREV_GROUP_FILE);
            logger.throwing("VMNImport", "loadAbbrevGroups", e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                logger.severe(ABBREVGROUP_ERROR_LOG_PREFIX + NL
                               + "loadAbbrevGroups: could not close abbrev group file: "
                               + ABBREV_GROUP_FILE);
                logger.throwing("VMNImport", "loadAbbrevGroups", e);
                throw new RuntimeException(e);
            }
        }

        abbrevGroups = new AbbrevGroupCollection(text);
        abbrevGroups.setClean(2, null);
    }

    /**
     * "G12" gives 12; a single "G", a non-numeric suffix, or "G0" gives 0, which createAtom reads
     * as "not an R-group".
     */
    private static int getRGroupID(final String atomType) {
        if (atomType.length() >= 2 && atomType.charAt(0) == 'G') {
            try {
                return Integer.parseInt(atomType.substring(1));
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * Codes 1 to 4 pass through, 5 and 6 become 1, and every other code becomes 0.
     */
    private static int getMolBondType(int btype) {
        switch (btype) {
        case 1:
        case 2:
        case 3:
            return btype;
        case 4:
            return 4;
        case 5:
        case 6:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Codes 2/16 and 4/32 give opposite wedge flags, swapped when the first atom does not precede
     * the second; 6/48 give 48, and every other code gives 0.
     */
    private static int getMolBondStereo1(int bstereo, boolean straight) {
        switch (bstereo) {
        case 1:
        case 8:
            return 0;
        case 2:
        case 16:
            return straight? 32 : 16;
        case 4:
        case 32:
            return straight? 16 : 32;
        case 6:
        case 48:
            return 48;
        case 27:
            return 0;
        default:
            return 0;
        }
    }

    private static int getONC(int typeCode) {
        // The ONC is in the higher bits of the negated code. Example: -513 negates to 513, and 513
        // >> 8 is 2.
        return (-typeCode) >> 8;
    }

    private static int getBondType(int typeCode) {
        // Example: -513 negates to 513, and 513 & 17 is 1.
        return (-typeCode) & 17;
    }

    /**
     * Starts at the first connection row of group rid and walks the consecutive rows for that
     * group, returning the first whose 1-based child atom has fragment ID fid; reaching a row of
     * another group logs a warning and returns -1.
     */
    private int findGroupConnections(int rid, int fid)
        throws MolFormatException {

        MolAtom[] mas = getGroupMolAtoms(rid);
        int i = findGroupConnections(rid);

        if (i == -1) {
            return -1;
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("g0: findGroupConnections: rid=" + rid + " fid=" + fid);
            logger.finest("start index: " + i);
        }

        // find connections with the specified fragment ID
        for ( /* i: index of first child group connection */ ;
            i < record.groupConnections.length;
            i++) {

            int index = record.groupConnections[i].childAtom - 1;
            if (record.groupConnections[i].child != rid) {
                logger.warning(VMN_ERROR_LOG_PREFIX + NL + "Could not find fragment ID: " +
                          fid + " in group: R" + rid);
                return -1;
            }
            // sanity check
            if (index < 0 || index >= mas.length) {
                throw new MolFormatException("Invalid connection table: child atom index = "
                                             + index);
            }

            if (mas[index].getQPropAsInt(FRAGID) == fid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Group 0 is the scaffold and is never a child, so it returns -1 at once; otherwise the first
     * row with child rid, or -1.
     */
    private int findGroupConnections(int rid) {
        if (rid == 0) {
            return -1;
        }
        for (int i = 0; i < record.groupConnections.length; i++) {
            if (record.groupConnections[i].child == rid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An RgMolecule is needed because readGroups rejects any other molecule when the record has
     * R-groups.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }


    private static double normX(double x) {
        // Example: x = 100 gives 8.2224.
        return x * X_SCALE;
    }

    private static double normY(double y) {
        // y = 50 maps to 0; example: y = 60 gives 0.66156.
        return (y - 50.0) * Y_SCALE;
    }


    //----------------------------------------------------------------------------
    // debug functions
    //----------------------------------------------------------------------------
    private static void logGroupConnections(VMNRecord record) {
        StringBuffer b = new StringBuffer();
        b.append(NL + "Child" + TAB + "ChNode" + TAB + "Parent" + TAB + "PNode" + NL);
        for (GroupConnection conn : record.groupConnections) {
            b.append("" + conn.child + TAB +
                     conn.childAtom + TAB +
                     conn.parent + TAB +
                     conn.parentAtom + NL);
        }
        logger.finer(new String(b));
    }

    /**
     * Detaches the child from any former parent first, so it ends up with exactly this one parent.
     */
    private static void setParentSgroup(Sgroup child, Sgroup parent) {
        Sgroup oldParent = child.getParentSgroup();
        if (oldParent != null) {
            oldParent.removeChildSgroup(child);
        }
        parent.addChildSgroup(child);
    }
}
