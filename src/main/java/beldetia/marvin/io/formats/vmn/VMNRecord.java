/*
 * Decodes one binary Markush record into nested arrays of groups, atoms, bonds, group connections,
 * position variations, moieties and atom attributes, plus optional AMN option text wrapped in
 * VMNData. The constructor calls read, which runs the parse overloads in a fixed field order and
 * then readAMN. Every primitive read goes through readInt or readString, which share the scratch
 * buffer bytes and, unless skipping, append each raw byte to mbytes, so setMolBytes receives the
 * record as it was read. The getAsString overloads walk the same tree to print it, labelled for
 * toString and bare for getString.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.common.util.ByteVector;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.util.ConfigUtils;
import beldetia.util.ConversionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * MDL Markush Record
 * 
 */
public class VMNRecord extends MRecord {

    /**
     * Used for the wrapped-exception trace in the constructor and for per-byte notices in
     * replaceUnreadableBytes.
     */
    private static final Logger logger = Logger.getLogger(VMNRecord.class.getName());

    private static final String NL = "\n";
    private static final String TAB = "\t";
    private static final int BUFFER_SIZE = 0x80;
    /**
     * Scratch buffer shared by readInt, readString and readAMN; each call overwrites it, so a
     * value must be converted before the next read.
     */
    private byte[] bytes = new byte[BUFFER_SIZE];
    /**
     * Collects every byte consumed while not skipping; it stays null in skip mode, which is how
     * the read helpers know not to record.
     */
    private ByteVector mbytes = null;
    /**
     * Strict US-ASCII decoder; replaceUnreadableBytes runs before it, so it never sees a byte
     * above 127, because those bytes are negative in Java and get turned into spaces.
     */
    private CharsetDecoder asciiDecoder = Charset.forName("US-ASCII").newDecoder();
    /**
     * Option text parsed from the AMN block; stays null when skipping or when no AMN data is
     * found.
     */
    VMNData data = null;

    int elementCount = 0; //0:Record number
    String userID = null; //4: Markush ID number
    String molID = null; //12: Markush Name
    String molFormula = null; //16
    String fileSegment = null; //80
    int formulaType = 0; //112

    int associatedStructureCount = 0; //116: Present if formulalType = 2 (exemplification)

    /**
     * Taken from the first character of a one-byte field, so a control byte there shows up as a
     * space.
     */
    char replacementFlag = ' ';

    /**
     * parse reads this count in every case and sizes groups from it.
     */
    int groupCount = 0; //if replacementFlag = 'R': 117 else 117 + 4
    static class Group {

        /** Higher of the ID of the defined group, lowest value is 1 */
        int ID = 0; //2

        /** This value is not documented and its purpose is unknown */
        int undocData = 0; //2

        /**
         * Sized from the 16-bit count read just before the atom blocks; indexes here are 0-based,
         * while the debug output of getAsString(Group) numbers atoms from 1.
         */
        Atom[] atoms = null;

    }
    Group[] groups = null;

    static class Atom {

        static class Attribute {

            /** CV: Variable Attachment Point 
             * DX: Ring block number left, 
             * DY: Ring block number right  
             */
            String type = null; //not sure whether this is a 2chars String, orthe rest of the bytes are zero

            int value;

            Attribute(String type, int value) {
                this.type = type;
                this.value = value;
            }

        }

        /** 
         * Element symbol: atom type can be any one of the 109 elements or a so-called list atom. 
         * When the type is a list atom, the arrangement field of this atom is "L", as explained below.
         */
        String type = null; //4

        /** Atom charge: */
        int charge = 0; //4

        /** Implicit hydrogen count: */
        int implHCount = 0; //4

        int X = 0; //4 //X co-odrinate
        int Y = 0; //4 //Y co-ordinate

        Bond[] bonds = null;
        /**
         * Created lazily by addAttribute; null means no attribute was added.
         */
        ArrayList<Attribute> attributes = null;

        void addAttribute(String type, int value) {
            if (attributes == null) attributes = new ArrayList<Attribute>();
            attributes.add(new Attribute(type, value));
        }

        /**
         * Returns the value of the first attribute whose type matches, or -1 when the list was
         * never created or no type matches.
         */
        int getAttributeValue(String type) {
            if (attributes == null) return -1;
            for (Attribute a : attributes) {
                if (a.type.equals(type)) return a.value;
            }
            return -1;
        }

    }

    static class Bond {

        /** Ligand atom no within the group: (skeleton) */
        int ligand = -1;

        /** Bond type: 1:single,2:double,3:triple */
        int type = 0;

        /** Stereo information: 0:none,1:up,4:either */
        int stereo = 0;

    }

    /**
     * This section is dedicated to recording group connections in the very
     * same order in which they implicitly appeared in the original RDfile
     * (based on the connection blocks).
     */
    static class GroupConnection {

        /** group id */
        int child = 0;

        /** atom no within the group */
        int childAtom = 0; //skeleton

        /** group id */
        int parent = 0;

        /** atom no within the group */
        int parentAtom = 0; //skeleton

        public String toString() {
            return "child: " + child + " childAtom: " + childAtom + " parent: " + parent + " parentAtom: " + parentAtom;
        }

    }
    /**
     * Filled in stream order, one entry per connection counted by parse.
     */
    GroupConnection[] groupConnections = null;

    static class PositionVariation {

        /** Properties: (skeleton) */
        int[] atoms = null;
        /** Undocumented */
        int[] groups = null;
    }
    /**
     * Each entry holds two separate 16-bit lists, each preceded by its own count.
     */
    PositionVariation[] positionVariations = null;

    static class Moiety {

        /** Position of the atom in the coefficient property block: (skeleton) */
        int firstAtom = 0;

        /** min & max number of times the atom is to occur in the molecule */
        int minCoefficient = 0;
        int maxCoefficient = 0;

    }
    /**
     * One entry per moiety block, each made of three 16-bit values.
     */
    Moiety[] moieties = null;

    static class AtomAttribute {

        /** CC: Chain length
         */
        String type = null; //2

        /** Contains the number of the defined group into which the atom falls: (skeleton) */
        int group = 0;

        int atom = 0; 	 /** Contains the atom number (skeleton) */
        int value = 0; 	 /** Value of the attribute */

        /**
         * Delegates to the static getAsString(AtomAttribute, boolean), which is static so that
         * this nested static class can call it without a record instance.
         */
        public String toString() {
            return getAsString(this, true);
        }

    }
    AtomAttribute[] atomAttributes = null;

    ////////////////////////////  Constructors ////////////////////////////  

    private static MRecordReader.Position getPosition(MolInputStream mis) {
        // Returns a fixed Position(1, 1) whatever the stream state, so every parse error carries
        // that position.
        return new MRecordReader.Position(1, 1);
    }//BUG: does not return real Position

    public VMNRecord() {
    }

    public VMNRecord(MolInputStream mis, boolean skip)
            throws MRecordParseException, IOException {
        // Any exception from read, including runtime ones such as a negative array size from a
        // corrupt count, is logged and rethrown as MRecordParseException with the cause attached.
        try {
            read(mis, skip);
        } catch (Exception e) {
            logger.throwing("VMNRecord", "VMNRecord", e);
            throw new MRecordParseException(getPosition(mis),
                    "VMN record reading failed: " + e.getMessage(), e);
        }
    }

    ////////////////////////////  Reading the record  ////////////////////////////

    private void read(MolInputStream mis, boolean skip)
            throws MRecordParseException, IOException {
        // Taken before any byte is consumed; fileEndPosition is taken after parsing and any AMN
        // read, so the span covers both.
        fileStartPosition = mis.getFilePointer();
        // In skip mode properties and mbytes stay null, so the read helpers discard raw bytes and
        // readAMN is not run.
        if (!skip) {
            properties = new MPropertyContainer();
            mbytes = new ByteVector();
        }

        //read VMN data
        DataInputStream is = new DataInputStream(mis);
        parse(is);

        //read AMN data
        if (!skip) {
            // The AMN block comes from a companion file next to the path of mis, or, when there is
            // no path, from the remaining stream bytes.
            String amn = readAMN(is, mis.getPath());
            if (amn != null) data = new VMNData(amn);
            // Hands over the accumulated raw bytes; for a file-sourced AMN the header built in
            // readAMN and the text are appended as well, so both sources give the same layout.
            setMolBytes(mbytes.toArray());
        }
        fileEndPosition = mis.getFilePointer();
    }

    /*
     * when reading from AMN file it has no header "AMN:4len"
     * when reading from VMN stream it has an additional header "AMN:4len"
     */
    private String readAMN(DataInputStream is, String path) throws IOException {

        // With a path only the sibling file is consulted; the stream tail is read only when the
        // path is null.
        if (path != null) {
            // Replaces the last four characters: "data/a.VMN" becomes "data/a.AMN", and any other
            // ending, such as "data/a.vmn", gives "data/a.amn".
            String amnpath = path.endsWith(".VMN")
                    ? path.substring(0, path.length() - 4) + ".AMN" : path.substring(0, path.length() - 4) + ".amn";
            // A missing companion file means no AMN data, and the method falls through to return
            // null.
            if (new File(amnpath).exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(amnpath));
                String amn = ConfigUtils.getContent(reader);
                // Builds the same "AMN:" tag plus 4-byte length header that the stream form
                // carries, so mbytes ends up with the same layout for both sources.
                mbytes.addElements("AMN:".getBytes("ASCII"));

                // joinToBytes writes the length into bytes and returns how many bytes it used; the
                // loop then pads with zeros up to 4.
                int len = ConversionUtil.joinToBytes(bytes, amn.length());
                assert len >= 0 && len <= 4;
                while (len < 4)
                    bytes[len++] = 0;
                mbytes.addElements(bytes, 0, 4);

                mbytes.addElements(amn.getBytes("ASCII"));

                return amn;
            }
        } else {
            //read Markush data
            int n = is.available();
            // available() must report more than 8 bytes, 4 for the tag and 4 for the length;
            // readString has already recorded the tag in mbytes, so only the length bytes are
            // added next.
            if (n > 8 && "AMN:".equals(readString(is, 4))) {
                is.readFully(bytes, 0, 4);
                if (mbytes != null) mbytes.addElements(bytes, 0, 4);
                // Converted right away, since the next read reuses bytes.
                int amnlen = ConversionUtil.joinToInt(bytes, 4);
                return readLongString(is, amnlen);
            }
        }

        return null;
    }

    ////////////////////////////  PARSING  ////////////////////////////

    private void parse(DataInputStream is) throws MRecordParseException, IOException {
        // Field order here is the binary layout: each value is read in turn with no seeking, so
        // reordering these lines shifts every later field.
        elementCount = readInt(is); //0:Record number
        userID = readString(is, 8); //4: Markush ID number
        molID = readString(is, 12); //12: Markush Name
        molFormula = readString(is, 64); //16
        fileSegment = readString(is, 32); //80
        formulaType = readInt(is); //112

        // The associated-structure count is only present for formula type 2; for other types
        // nothing is consumed, the field keeps 0 and reading goes straight to the replacement
        // flag.
        if (formulaType == 2) {
            associatedStructureCount = readInt(is);
        }

        replacementFlag = readString(is, 1).charAt(0);

        // Each count is a signed 16-bit value; a negative count makes the array allocation throw,
        // which the constructor reports as a parse failure.
        groupCount = readInt(is);
        groups = new Group[groupCount];
        for (int i = 0; i < groupCount; i++) {
            groups[i] = new Group();
            parse(groups[i], is);
        }

        int groupConnectionCount = readInt(is);
        groupConnections = new GroupConnection[groupConnectionCount];
        for (int i = 0; i < groupConnectionCount; i++) {
            groupConnections[i] = new GroupConnection();
            parse(groupConnections[i], is);
        }

        int undefAttachmentCount = readInt(is);
        positionVariations = new PositionVariation[undefAttachmentCount];
        for (int i = 0; i < undefAttachmentCount; i++) {
            positionVariations[i] = new PositionVariation();
            parse(positionVariations[i], is);
        }

        int moietyCount = readInt(is);
        moieties = new Moiety[moietyCount];
        for (int i = 0; i < moietyCount; i++) {
            moieties[i] = new Moiety();
            parse(moieties[i], is);
        }

        int atomAttributeCount = readInt(is);
        atomAttributes = new AtomAttribute[atomAttributeCount];
        for (int i = 0; i < atomAttributeCount; i++) {
            atomAttributes[i] = new AtomAttribute();
            parse(atomAttributes[i], is);
        }

    }

    private void parse(Group group, DataInputStream is)
            throws MRecordParseException, IOException {
        // Each group is its ID, one further value, and then an atom count followed by that many
        // atom blocks.
        group.ID = readInt(is);
        group.undocData = readInt(is);
        int atomCount = readInt(is);
        group.atoms = new Atom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            group.atoms[i] = new Atom();
            parse(group.atoms[i], is);
        }
    }

    private void parse(Atom atom, DataInputStream is)
            throws MRecordParseException, IOException {
        // A 4-byte padded field; trim strips the padding, including spaces that
        // replaceUnreadableBytes put in place of control bytes.
        atom.type = readString(is, 4).trim();
        atom.charge = readInt(is);
        atom.implHCount = readInt(is);
        atom.X = readInt(is);
        atom.Y = readInt(is);
        // Bonds are nested inside each atom, so the size of an atom block depends on its bond
        // count.
        int bondCount = readInt(is);
        atom.bonds = new Bond[bondCount];
        for (int i = 0; i < bondCount; i++) {
            atom.bonds[i] = new Bond();
            parse(atom.bonds[i], is);
        }
    }

    private void parse(Bond bond, DataInputStream is)
            throws MRecordParseException, IOException {
        bond.ligand = readInt(is);
        bond.type = readInt(is);
        bond.stereo = readInt(is);
    }

    private void parse(GroupConnection groupConnection, DataInputStream is)
            throws MRecordParseException, IOException {
        groupConnection.child = readInt(is);
        groupConnection.childAtom = readInt(is);
        groupConnection.parent = readInt(is);
        groupConnection.parentAtom = readInt(is);
    }

    private void parse(PositionVariation attachment, DataInputStream is)
            throws MRecordParseException, IOException {
        // Two counted lists back to back, atoms first and then groups, each value a 16-bit int.
        int atomCount = readInt(is);
        attachment.atoms = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            attachment.atoms[i] = readInt(is);
        }
        int groupCount = readInt(is);
        attachment.groups = new int[groupCount];
        for (int i = 0; i < groupCount; i++) {
            attachment.groups[i] = readInt(is);
        }
    }

    private void parse(Moiety moiety, DataInputStream is)
            throws MRecordParseException, IOException {
        moiety.firstAtom = readInt(is);
        moiety.minCoefficient = readInt(is);
        moiety.maxCoefficient = readInt(is);
    }

    private void parse(AtomAttribute atomAttribute, DataInputStream is)
            throws MRecordParseException, IOException {
        // A 2-character code, kept untrimmed unlike the atom type.
        atomAttribute.type = readString(is, 2);
        atomAttribute.group = readInt(is);
        atomAttribute.atom = readInt(is);
        atomAttribute.value = readInt(is);
    }

    private String readString(DataInputStream is, int len) throws IOException {
        // Grows the scratch buffer only when a field is longer than it; the bigger buffer is kept
        // for later reads.
        if (len > bytes.length)
            bytes = new byte[len];
        is.readFully(bytes, 0, len);
        // Recording happens here rather than in parse, so every field, header or nested, lands in
        // mbytes in read order.
        if (mbytes != null) mbytes.addElements(bytes, 0, len);
        return readString(bytes, len);
    }

    /**
     * Reads len bytes in 8192-byte chunks into a fresh array rather than the scratch buffer, so an
     * AMN block of any size fits; readFully throws EOFException if the stream ends first.
     */
    private String readLongString(DataInputStream is, int len) throws IOException {
        if (len < 0)
            throw new IOException("Invalid AMN length: " + len);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            is.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        byte[] data = out.toByteArray();
        if (mbytes != null) mbytes.addElements(data, 0, len);
        return readString(data, len);
    }

    /**
     * Alters the given array in place before decoding, so the caller's buffer changes too.
     */
    private String readString(byte[] bytes, int len) throws IOException {
        replaceUnreadableBytes(bytes, len);
        return asciiDecoder.decode(ByteBuffer.wrap(bytes, 0, len)).toString();
    }

    /**
     * Some records contain unreadable chars, they are replaced by spaces
     * @param bytes
     * @param len
     */
    private static void replaceUnreadableBytes(byte[] bytes, int len) {
        // The test runs on signed bytes, so every byte from 0x80 up is negative and also becomes a
        // space, along with control bytes other than tab, LF and CR; for example 0xE9 (-23) and
        // 0x01 both turn into 32.
        for (int i = 0; i < len; i++) {
            int c = bytes[i];
            if (bytes[i] < 32 && (bytes[i] != '\t' && bytes[i] != '\n' && bytes[i] != '\r')) {
                logger.finer("Unreadable byte found, replacing by space.");
                bytes[i] = 32;
            }

        }
    }

    /**
     * Reads two bytes; subtracting 65536 when bytes[1] has its top bit set yields a signed 16-bit
     * value, so two 0xFF bytes, combined as 65535, come out as -1.
     */
    private int readInt(DataInputStream is) throws IOException {
        is.readFully(bytes, 0, 2);
        if (mbytes != null) mbytes.addElements(bytes, 0, 2);
        int value = ConversionUtil.joinToInt(bytes, 2);
        if (((bytes[1]) & 0x80) != 0) value -= 65536;
        return value;
    }

    ////////////////////////////  toString  ////////////////////////////

    @Override
    public String getString() {
        // Bare values without labels, one per line.
        return getAsString(false);
    }

    @Override
    public String toString() {
        // Same layout as getString, with a label before each value and section headings.
        return getAsString(true);
    }

    private String getAsString(boolean debug) {
        StringBuffer b = new StringBuffer();
        b.append((debug ? "elementCount: " : "") + elementCount + NL);
        b.append((debug ? "userID: " : "") + userID + NL);
        b.append((debug ? "molID: " : "") + molID + NL);
        b.append((debug ? "molFormula: " : "") + molFormula + NL);
        b.append((debug ? "fileSegment: " : "") + fileSegment + NL);
        b.append((debug ? "formulaType: " : "") + formulaType + NL);
        // Printed even when formulaType is not 2, in which case it shows 0.
        b.append((debug ? "associatedStructureCount: " : "") + associatedStructureCount + NL);
        b.append((debug ? "replacementFlag: " : "") + replacementFlag + NL);
        b.append((debug ? "groupCount: " : "") + groupCount + NL);
        b.append(NL);

        if (debug) b.append("Groups:\n");
        // Iterates the arrays directly, so this needs a parsed record; on an instance built with
        // the no-argument constructor they are null.
        for (Group group : groups) {
            b.append(getAsString(group, debug) + NL);
        }
        b.append(NL);

        // Each connection prints as one tab-separated row such as 2, 3, 1, 5 for child 2 atom 3
        // attached to parent 1 atom 5, with a header row only in debug mode.
        b.append((debug ? "groupConnectionCount: " : "") + groupConnections.length + NL);
        if (debug) b.append("Child" + TAB + "ChNode" + TAB + "Parent" + TAB + "PNode\n");
        for (GroupConnection conn : groupConnections) {
            b.append("" + conn.child + TAB
                    + conn.childAtom + TAB
                    + conn.parent + TAB + conn.parentAtom + NL);
        }
        b.append(NL);

        b.append((debug ? "posvarCount: " : "") + positionVariations.length + NL);
        if (debug) b.append("Position variations:\n");
        for (PositionVariation posvar : positionVariations) {
            b.append(getAsString(posvar, debug) + NL);
        }
        b.append(NL);

        b.append((debug ? "moietyCount: " : "") + moieties.length + NL);
        if (debug) b.append("Moieties:\n");
        for (Moiety moiety : moieties) {
            b.append(getAsString(moiety, debug) + NL);
        }
        b.append(NL);

        b.append((debug ? "attributeCount: " : "") + atomAttributes.length + NL);
        if (debug) b.append("Attributes:\n");
        for (AtomAttribute atomAttribute : atomAttributes) {
            b.append(getAsString(atomAttribute, debug) + NL);
        }
        b.append(NL);

        return new String(b);
    }

    private String getAsString(Group group, boolean debug) {
        StringBuffer b = new StringBuffer();
        b.append((debug ? "ID: " : "") + group.ID + NL);
        b.append((debug ? "undocData: " : "") + group.undocData + NL);
        b.append((debug ? "atomCount: " : "") + group.atoms.length + NL);
        b.append(NL);
        int k = 0;
        for (Atom atom : group.atoms) {
            if (debug) b.append("Atom: " + (++k) + " in group: " + group.ID + NL);
            b.append(getAsString(atom, debug) + NL);
        }
        return new String(b);
    }

    private String getAsString(Atom atom, boolean debug) {
        StringBuffer b = new StringBuffer();

        b.append((debug ? "type: " : "") + atom.type + NL);
        b.append((debug ? "charge: " : "") + atom.charge + NL);
        b.append((debug ? "implHCount: " : "") + atom.implHCount + NL);
        b.append((debug ? "X: " : "") + atom.X + NL);
        b.append((debug ? "Y: " : "") + atom.Y + NL);
        b.append((debug ? "bondCount: " : "") + atom.bonds.length + NL);
        b.append(NL);
        // Bonds follow the atom's own fields; atom attributes are not printed.
        for (Bond bond : atom.bonds) {
            b.append(getAsString(bond, debug) + NL);
        }
        //TODO: attributes
        return new String(b);
    }

    private String getAsString(Bond bond, boolean debug) {
        StringBuffer b = new StringBuffer();
        b.append((debug ? "ligand: " : "") + bond.ligand + NL);
        b.append((debug ? "type: " : "") + bond.type + NL);
        b.append((debug ? "stereo: " : "") + bond.stereo + NL);
        return new String(b);
    }

    private String getAsString(PositionVariation posvar, boolean debug) {
        StringBuffer b = new StringBuffer();
        b.append((debug ? "atomCount: " : "") + posvar.atoms.length + NL);
        b.append((debug ? "atoms: " : "") + NL);
        // Values are joined by spaces with no newline after the last one, so in debug mode the
        // group label follows on the same line, as in "4 7 groupCount: 1".
        for (int atom : posvar.atoms) {
            b.append(atom + " ");
        }
        b.append((debug ? "groupCount: " : "") + posvar.groups.length + NL);
        b.append((debug ? "groups: " : "") + NL);
        for (int group : posvar.groups) {
            b.append(group + " ");
        }

        return new String(b);
    }

    private String getAsString(Moiety moiety, boolean debug) {
        StringBuffer b = new StringBuffer();
        b.append((debug ? "firstAtom: " : "") + moiety.firstAtom + NL);
        b.append((debug ? "minCoefficient: " : "") + moiety.minCoefficient + NL);
        b.append((debug ? "maxCoefficient: " : "") + moiety.maxCoefficient + NL);
        return new String(b);
    }

    private static String getAsString(AtomAttribute atomAttribute, boolean debug) {
        StringBuffer b = new StringBuffer();
        b.append((debug ? "type: " : "") + atomAttribute.type + NL);
        b.append((debug ? "group: " : "") + atomAttribute.group + NL);
        b.append((debug ? "atom: " : "") + atomAttribute.atom + NL);
        b.append((debug ? "value: " : "") + atomAttribute.value + NL);
        return new String(b);
    }

}
