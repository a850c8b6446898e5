/*
 * Streams CML documents through a StAX cursor and turns each top-level molecule or reaction
 * element into a Molecule or RxnMolecule, one record per read() call. Parsing is single-pass:
 * attribute-driven readers fill per-molecule maps, and PostProcessingUtil resolves bonds,
 * parities, stereo and s-group correspondences once the enclosing molecule element closes.
 * Navigation helpers rely on one rule: each reader starts on a start tag and leaves the cursor on
 * the matching end tag, so the caller's next nextInArray call advances cleanly. Nested molecule
 * elements become s-groups, recursing through readSubMolecule and readMol0 with the outer id maps
 * passed down. The dimension, flag and graphics-point fields carry state between these calls
 * within one record.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * CML import filter.
 */
public class CmlImportStax implements StereoConstants, MoleculeImporterIface {

    /**
     * Coordinate dimension found so far, shared by readAtom, readCoordinates, readMolecule and
     * readReaction; readMolecule resets it to 0 and falls back to 2 for an empty molecule.
     */
    private int dimension = 2;
    /**
     * Set when any atom or atom array carries sgroupAttachmentPoint; readMol then skips the
     * R-group attachment conversion for that record.
     */
    protected boolean useSgroupAPO = false;
    /**
     * Threaded through each link-node outer read and reset at the start of every readMolecule,
     * then handed to PostProcessingUtil.setLinkNodeOuters at the end of readMol0.
     */
    private boolean linkNodeRefNeedsUpdating = false;
    
    /**
     * Replaced by the value PostProcessingUtil.readMAtomSetPoint returns each time an
     * MAtomSetPoint is read, so it accumulates across graphics objects of one importer.
     */
    protected List<Object> atomSetPointVector; 
    /**
     * Replaced by the value PostProcessingUtil.readMEFlowBasePoint returns for every
     * MEFlowBasePoint subtag.
     */
    protected List<Object> eflowBasePointVector;
    
    /**
     * Scratch map of one graphics object's attributes and Field values; cleared at the start of
     * each initGraphicsObject, so its contents are valid only during that call.
     */
    protected Map<String, String> attrHash = new HashMap<String, String>();

    /**
     * Kept only so close() can close the caller's stream after the reader.
     */
    protected InputStream inputStream;
    /**
     * Single StAX cursor that every helper moves; the position it is left at is the contract
     * between methods.
     */
    protected XMLStreamReader reader;

    /**
     * Child elements of a molecule that readMol0 handles; any other child is skipped whole by
     * nextInArray.
     */
    protected static final String[] MAIN_MOLECULE_TAGS = {"atomArray", "bondArray", "molecule", "name", "propertyList"};
    protected static final String[] ATOM_ARRAY_TAGS = {"atom"};
    protected static final String[] ATOM_ARRAY_SUBTAGS = {"atomParity", "scalar", "atomBicycloStereo"};
    protected static final String[] BOND_ARRAY_TAGS = {"bond"};
    protected static final String[] BOND_ARRAY_SUBTAGS = {"bondStereo"};
    /**
     * Elements that begin a record; readCML skips any other start element at the top level.
     */
    protected static final String[] CML_START_TAGS = {"molecule", "reaction", "MDocument"};
    protected static final String[] VALID_ROOT_TAGS = {"molecule", "MDocument", "reaction", "reactionScheme"};
    /**
     * Optional wrapper element that readHeader steps into so records are found as its children.
     */
    protected static final String[] CML_TAG = {"cml"};
    /**
     * Reaction children dispatched by readReaction; propertyList and arrow carry the arrow
     * geometry in two encodings.
     */
    protected static final String[] MAIN_REACTION_TAGS = {"propertyList", "reactantList", "agentList", "productList", "arrow"};
    protected static final String[] PROPERTYLIST_SUB_SUBTAGS = {"property"};
    protected static final String[] PROPERTY_SUBTAGS = {"scalar", "array"};
    protected static final String[] SCALAR_TAG = {"scalar"};
    protected static final String[] REACTION_PART_TAGS = {"molecule"};
    protected static final String[] SGROUP_MAIN_TAGS = {"molecule"};
    protected static final String[] MBRACKET_TAG = {"MBracket"};
    protected static final String[] GRAPHICS_OBJECT_TAGS = {"MBracket", "MPolyline", "MEFlow", "MRectangle",
                "MTextBox", "MNameTextBox", "MRoundedRectangle", "MEllipse"};
    /**
     * Subtags collected by readGraphicsObject into points or attrHash; other subtags of a graphics
     * object are skipped.
     */
    protected static final String[] GRAPHICS_OBJECT_SUBTAGS = {"MAtomSetPoint", "MEFlowBasePoint", "MMidPoint", "MRectanglePoint", "MPoint", "Field"};

    /**
     * Wraps the stream in a MolInputStream to detect its encoding, then positions the cursor past
     * any cml wrapper.
     */
    public CmlImportStax(InputStream inputStream) throws IOException {
        MolInputStream mis = openInputStream(inputStream);
        XMLInputFactory xmlStreamReaderFactory = XMLInputFactory.newInstance();
        // External entities are turned off before the reader is created, so entity references to
        // outside resources are not resolved.
        xmlStreamReaderFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        this.inputStream = inputStream;
        try {
            // When no encoding is recognized the StAX implementation is left to detect it from the
            // XML declaration or byte order mark.
            if (mis.getEncoding() != null) { //encoding was recognized
                reader = xmlStreamReaderFactory.createXMLStreamReader(mis, mis.getEncoding().name());
            } else {
                reader = xmlStreamReaderFactory.createXMLStreamReader(mis);
            }
            // Leaves the cursor on the first event, or on the first tag inside a cml wrapper, for
            // the first readCML call.
            readHeader();
        } catch (XMLStreamException e) {
            // StAX errors are wrapped so callers deal only with IOException.
            throw new IOException(e);
        }
    }

    protected MolInputStream openInputStream(InputStream inputStream) throws IOException {
        // An existing MolInputStream is reused rather than wrapped a second time.
        MolInputStream mis = (inputStream instanceof MolInputStream) ? (MolInputStream) inputStream : new MolInputStream(inputStream, "cml");
        return mis;
    }
    
    /**
     * Constructs a Cml filter using the supplied inputstream.
     * @param inputStream Reads characters from to construct molecules.
     * @param encoding The character encoding of the stream.
     * @exception IOException if the stream cannot be read.
     */
    public CmlImportStax(InputStream inputStream, String encoding) throws IOException {
        // Uses the caller's encoding directly, with no MolInputStream detection; the stream is
        // otherwise set up like the other constructor.
        XMLInputFactory xmlStreamReaderFactory = XMLInputFactory.newInstance();
        xmlStreamReaderFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        this.inputStream = inputStream;
        try {
            reader = xmlStreamReaderFactory.createXMLStreamReader(inputStream, encoding);
            readHeader();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the next 'compound' from the inputstream.
     * @return The Molecule read from the stream or null if no more molecule
     * left. 
     * @exception IOException raised if formal mistakes happen.
     */
    @Override
    public Molecule read() throws IOException {
        // Each call continues from where the previous record ended, returning null once no further
        // record start tag remains.
        try {
            return readMol();
        } catch (XMLStreamException ex) {
            throw new IOException(ex);
        }
    }

    protected void readHeader() throws IOException, XMLStreamException {
        try {
            // Moves from the START_DOCUMENT event to the first real event; if that event is not a
            // cml start tag the cursor stays there.
            reader.next();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }

        if (isStartingTagOfArray(CML_TAG)) {
            // Inside a cml wrapper, moves to the wrapper's first child tag, which may be its end
            // tag when the wrapper is empty.
            nextTag();
        }
    }

    private Molecule readMol() throws IOException, IOException, XMLStreamException {
        // Reset for every record because only atom reading sets it, and a stale true would skip
        // the R-group conversion for later records.
        useSgroupAPO = false;
        Molecule mol = readCML();
        if (mol != null) {
            // R-group attachment conversion runs only when no sgroupAttachmentPoint was seen while
            // reading this record.
            if (!useSgroupAPO) {
                MolImportUtil.convertRgroupAttachments(mol);
            }
            MolImportUtil.convertAttachments(mol.getGraphUnion());
            MolImportUtil.fixBeilsteinRDF(mol);
            //remove generated expansion, keep if present
            mol.setGUIContracted(false);
            // Recomputed only after coordinates, dimension and s-groups are final.
            mol.revalidateCoordDependentProps();
            mol.setInputFormat("cml");
            return mol;
        }
        return null;
    }

    /**
     * Finds the next record start tag and dispatches it; returns null when the wrapper closes or
     * the stream runs out of events.
     */
    protected Molecule readCML() throws IOException, XMLStreamException {
        try {
            // A start tag that cannot begin a record, such as a leftover wrapper child, is skipped
            // with its whole subtree.
            if (reader.isStartElement() && !isStartingTagOfArray(CML_START_TAGS)) {
                readUntilEndTagOf(reader.getLocalName());
            }
            // Short-circuits when the cursor already sits on a start tag, as it does right after
            // readHeader; otherwise nextInArray advances, and 1 is the StAX START_ELEMENT code, so
            // a returned END_ELEMENT (the wrapper closing) ends with null.
            if (reader.isStartElement() || 1 == nextInArray(CML_START_TAGS)) {
                if (reader.getLocalName().equals("MDocument")) {
                    // MDocument passes the start-tag filter only so it can be refused with a clear
                    // message instead of being skipped.
                    throw new IOException("CMLImport cannot parse MRV, use MrvImport");
                }
                if (reader.getLocalName().equals("molecule")) {
                    return readMolecule();
                } else { // reaction
                    // Any other accepted start tag here is a reaction.
                    return readReaction();
                }
            }
        } catch (NoSuchElementException e) {
        }

        return null;
    }

    //assumes the reader is on the molecule starting tag
    protected Molecule readMolecule() throws XMLStreamException, IOException {
        // Builds one molecule from the start tag the cursor is on, leaving the cursor on its end
        // tag.
        Molecule mol = new Molecule();
        // Reset per molecule so a link-node update flagged in one molecule does not carry into the
        // next.
        linkNodeRefNeedsUpdating = false;
        readMoleculeAttributes(mol);
        // Starting at 0 lets readAtom and readCoordinates raise it to 2 or 3 only when real
        // coordinates appear.
        dimension = 0;
        //set dimension to 0 in case of the coordinates 
        //are added
        mol.setDim(0);
        // A top-level molecule has no parent s-group and no outer id maps.
        readMol00(mol, null);
        // A molecule with no atoms is reported as 2D rather than 0D.
        if (mol.isEmpty()) {
            dimension = 2;
        }
        //set back which might have been changed during readAtom() calls
        //or it could be ZERO if there was no atom in mol
        mol.setDim(dimension);
        // Run after the whole tree, including nested s-group molecules, has been read.
        MolImportUtil.reparentEmptySgroups(mol);
        MolImportUtil.generateBrackets(mol);
        return mol;
    }

    private Molecule readMoleculeAttributes(Molecule mol) {
        // Only title and absStereo are taken from the molecule tag; absStereo is true only for the
        // exact string true.
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            //name attribute doesn't exist in CML specs
            if (reader.getAttributeLocalName(i).equals("title")) {
                mol.setName(reader.getAttributeValue(i));
            }
            if (reader.getAttributeLocalName(i).equals("absStereo")) {
                mol.setAbsStereo(reader.getAttributeValue(i).equals("true"));
            }
        }
        return mol;
    }

    //assumes the reader is on the starting tag of the main array
    private void readMol00(Molecule mol, Sgroup psg) throws IOException, XMLStreamException {
        // Entry point used for top-level molecules; the null maps mean no outer scope to resolve
        // ids against.
        readMol0(mol, psg, null, null);
    }

    /**
     * Parses the children of one molecule element into mol, recording references in local maps and
     * resolving them after the element closes. idAtomHash0 and atomSgroupRefHash0 are the
     * enclosing molecule's maps, passed when mol is the content of a superatom s-group, so ids
     * defined outside can still be found. The order of the steps after the loop matters: bonds are
     * built first, then correspondences, endReuse with the atom count, and only then parities,
     * bicyclo stereo, link nodes, ligand order and the valence check, which need the finished
     * bonds.
     */
    private void readMol0(Molecule mol, Sgroup psg, Map<String, MolAtom> idAtomHash0, Map<String, Sgroup> atomSgroupRefHash0) throws IOException, XMLStreamException {
        // Becomes true once a nested molecule forces the pending bond lists to be processed; a
        // bondArray after that point is rejected.
        boolean bondsProcessed = false;
        HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash = new HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>>();
        Map<MolAtom, String> atomIdHash = new HashMap<MolAtom, String>();
        Map<String, MolAtom> idAtomHash = new HashMap<String, MolAtom>();
        Map<MolAtom, String> ligandOrderHash = new HashMap<MolAtom, String>();
        Map<MolAtom, String[]> atomParityHash = new HashMap<MolAtom, String[]>();
        Map<String, Sgroup> atomSgroupRefHash = new HashMap<String, Sgroup>();
        Map<String, IntVector> bondListIdHash = new HashMap<String, IntVector>();
        Map<String, IntVector> correspondenceIdHash = new HashMap<String, IntVector>();
        List<String> bondAtomRefs1Array = new ArrayList<String>();
        List<String> bondAtomRefs2Array = new ArrayList<String>();
        IntVector bondFlagsArray = new IntVector();
        List<Object[]> bondXPropsArray = new ArrayList<Object[]>();
        Set<MolAtom> atomsWithHcount = new HashSet<MolAtom>();
        // Atom count from every atomArray, passed to endReuse once the element is done.
        int na = 0;
        // Every other child type is skipped by nextInArray, and the loop ends when it returns the
        // molecule's end tag.
        int eventCode = nextInArray(MAIN_MOLECULE_TAGS); // read first molecule tag
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equalsIgnoreCase("atomArray")) {
                na += readAtomArray(mol, psg, atomIdHash, idAtomHash, atomParityHash, atomSgroupRefHash, atomsWithHcount, ligandOrderHash, bicycloStereoHash);
            } else if (reader.getLocalName().equalsIgnoreCase("bondArray")) {
                if (bondsProcessed) {
                    throw new MolFormatException("bonds already specified");
                } else {
                    readBondArray(bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
                    
                }
            } else if (reader.getLocalName().equalsIgnoreCase("molecule")) {
                // Bonds read so far are built before the nested s-group molecule is read, since
                // its atomRefs and bondList may point at them.
                bondsProcessed = PostProcessingUtil.processBondArrays(mol, idAtomHash, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
                // Returns with the cursor on the nested molecule's end tag, so the following
                // nextInArray continues among this molecule's children.
                readSubMolecule(mol, psg, idAtomHash, idAtomHash0, atomSgroupRefHash, atomSgroupRefHash0, bondListIdHash, correspondenceIdHash);
            } else if (reader.getLocalName().equalsIgnoreCase("name")) {
                readName(mol);
            } else {
                readMoleculePropertyList(mol);
            }
            eventCode = nextInArray(MAIN_MOLECULE_TAGS);
        }
        // Builds bonds still pending when no nested molecule triggered the earlier call.
        PostProcessingUtil.processBondArrays(mol, idAtomHash, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
        // Polymer bondList and correspondence values collected by readPolymerSgroup are resolved
        // here, once all bonds of this level exist.
        PostProcessingUtil.processBondCorrespondence(mol, atomSgroupRefHash, bondListIdHash, correspondenceIdHash);
        mol.endReuse(na);
        
        PostProcessingUtil.setAtomParities(mol, idAtomHash, atomParityHash);
        PostProcessingUtil.setBicycloStereoDescriptors(mol, idAtomHash, bicycloStereoHash);
        PostProcessingUtil.setLinkNodeOuters(mol, idAtomHash, linkNodeRefNeedsUpdating);
        PostProcessingUtil.processLigandOrderHash(mol, ligandOrderHash, idAtomHash);
        // Runs last and uses the set of atoms whose hydrogen count came from the file.
        PostProcessingUtil.valenceCheck(mol, atomsWithHcount);
    }

    // assumes the reader is on the propertyList starting tag
    private void readMoleculePropertyList(Molecule mol) throws XMLStreamException, IOException {
        // Each property child is read in turn; other children are skipped and the loop ends at the
        // propertyList end tag.
        int eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS); // read property list subtags
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            readMoleculeProperty(mol);
            eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
        }        
    }

    /**
     * Stores one scalar or array property on the molecule, keyed by dictRef or else by title. A
     * property with neither key is still consumed but not stored. When the property has no scalar
     * or array child the cursor is already on its end tag, so the final skip is done only when a
     * child was read.
     */
    private void readMoleculeProperty(Molecule mol) throws XMLStreamException, IOException {
        String key = reader.getAttributeValue(null, "dictRef");
        if (key == null) {
            key = reader.getAttributeValue(null, "title");
        }
        if (nextInArray(PROPERTY_SUBTAGS) == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equalsIgnoreCase("scalar")) {
                String xsdtype = reader.getAttributeValue(null, "dataType");
                // getElementText leaves the cursor on the scalar end tag.
                String v = readData();
                if (key != null) {
                    mol.properties().set(key, MPropHandler.stringToScalar(xsdtype, v));
                }
            } else { // Array case
                String xsdtype = reader.getAttributeValue(null, "dataType");
                String delim = reader.getAttributeValue(null, "delimiter");
                String sizeo = reader.getAttributeValue(null, "size");
                int size;
                try {
                    // A missing or non-numeric size gives a NumberFormatException, since
                    // Integer.parseInt also throws it for null, and the size becomes -1.
                    size = Integer.parseInt(sizeo);
                } catch (NumberFormatException e) {
                    size = -1;
                }
                StringBuffer sb = new StringBuffer();
                String v = readData();
                sb.append(v);
                if (key != null) {
                    // The conditional has int type because -1 does not fit a char, so the
                    // delimiter goes through as its character code, or -1 when the attribute is
                    // absent.
                    mol.properties().set(key, MPropHandler.stringToArray(xsdtype, sb.toString(), size, delim != null ? delim.charAt(0) : -1));
                }
            }
            // Moves from the scalar or array end tag to the property end tag.
            readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
        }
    }

    // assumes the reader is on the name starting tag
    private void readName(Molecule mol) throws XMLStreamException {
        // Expects exactly one text event between the name tags; the second next() lands on the
        // name end tag.
        reader.next();
        mol.setName(reader.getText());
        reader.next(); // name end tag
    }

    /**
     * Case-sensitive test of whether the cursor is on a start tag whose local name is in tagArray;
     * false for any other event type.
     */
    protected boolean isStartingTagOfArray(String[] tagArray) {
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
            return false;
        }
        String tag = reader.getLocalName();
        for (int i = 0; i < tagArray.length; i++) {
            if (tag.equals(tagArray[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isStartingTagOfArray but ignoring case, so atomarray matches atomArray.
     */
    protected boolean isStartingTagOfArrayIgnoreCase(String[] tagArray) {
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
            return false;
        }
        String tag = reader.getLocalName();
        for (int i = 0; i < tagArray.length; i++) {
            if (tag.equalsIgnoreCase(tagArray[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive counterpart for end tags, false unless the cursor is on an END_ELEMENT.
     */
    protected boolean isEndingTagOfArrayIgnoreCase(String[] tagArray) {
        if (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {
            return false;
        }
        String tag = reader.getLocalName();
        for (int i = 0; i < tagArray.length; i++) {
            if (tag.equalsIgnoreCase(tagArray[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances past text, comments and other events to the next start or end tag; at the document
     * end reader.next throws NoSuchElementException.
     */
    protected int nextTag() throws XMLStreamException {
        int eventCode = reader.next();
        while (eventCode != XMLStreamConstants.START_ELEMENT && eventCode != XMLStreamConstants.END_ELEMENT) {
            eventCode = reader.next();
        }
        return eventCode;
    }
    
    /**
     * Navigates through the XMLStreamReader instance until it reaches the matching end tag.
     * It should be started with the readers cursor on the same tag.
     * @param tag The local name of the tag.
     * @return The current event type.
     * @throws XMLStreamException 
     */
    protected int readUntilEndTagOf(String tag) throws XMLStreamException {
        // Starts at depth 1 for the tag under the cursor and counts only tags with the same local
        // name, so nested elements of that name are handled. Example: on an outer molecule, an
        // inner molecule start raises depth to 2, its end lowers it to 1, and the outer end
        // reaches 0 and stops. Other tags are passed over without counting.
        int depth = 1;
        int eventCode = -1;
        while (depth > 0) {
            eventCode = nextTag();
            if (eventCode == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(tag)) {
                depth++;
            } else if (eventCode == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(tag)) {
                depth--;
            }
        }
        return eventCode;
    }
    
    /**
     * Advances to the next child start tag named in tagArray, skipping each non-matching sibling
     * with its whole subtree. Returns START_ELEMENT on a match, or END_ELEMENT with the cursor on
     * the enclosing element's end tag when no match remains. Example: inside an atomArray holding
     * atom, comment-like foo, atom, the second call skips foo and lands on the second atom.
     */
    protected int nextInArray(String[]tagArray) throws XMLStreamException {
        int eventCode = nextTag();
        String tag;
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            tag = reader.getLocalName();
            for (int i = 0; i < tagArray.length; i++) {
                if (tag.equals(tagArray[i])) {
                    return eventCode;
                }
            }
            // After the skip the cursor is on the sibling's end tag, so nextTag moves to the
            // following sibling or the parent's end.
            eventCode = readUntilEndTagOf(tag);
            eventCode = nextTag();
        }
        return eventCode;
    }

    /**
     * Case-insensitive version of readUntilEndTagOf, matching both nesting and closing tags
     * regardless of case.
     */
    protected int readUntilEndTagOfIgnoreCase(String tag) throws XMLStreamException {
        int depth = 1;
        int eventCode = -1;
        while (depth > 0) {
            eventCode = nextTag();
            if (eventCode == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equalsIgnoreCase(tag)) {
                depth++;
            } else if (eventCode == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equalsIgnoreCase(tag)) {
                depth--;
            }
        }
        return eventCode;
    }

    /**
     * Handles both forms of an atom array: attribute lists on the array tag itself and individual
     * atom children. Atoms from both forms are counted, and the residue id map is private to this
     * one array.
     */
    private int readAtomArray(Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash, Map<MolAtom, String[]> atomParityHash, Map<String, Sgroup> atomSgroupRefHash, Set<MolAtom> atomsWithHcount, Map<MolAtom, String> ligandOrderHash, HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash) throws MolFormatException, XMLStreamException {
        // Scoped to this atom array, so residue ids are matched only within it.
        Map<String, Integer> atomResidueIdHash = new HashMap<String, Integer>();
        // Must run while the cursor is still on the atomArray tag, because it reads that tag's
        // attributes.
        int na = initUsingAtomArrayAttributes(mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash, atomResidueIdHash, atomsWithHcount);
        int eventCode = nextInArray(ATOM_ARRAY_TAGS); // read first atom tag
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            readAtom(mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash, atomResidueIdHash, atomParityHash, atomsWithHcount, ligandOrderHash, bicycloStereoHash);
            na++;
            eventCode = nextInArray(ATOM_ARRAY_TAGS);
        }
        return na;
    }

    /**
     * Reads the array-style attributes of an atomArray start tag, each a whitespace-separated
     * list, and hands each present one to its PostProcessingUtil reader. The atom count comes only
     * from atomID; the other lists apply to atoms already in mol. Charges are initialized when
     * formalCharge is absent, and the coordinate lists are read last.
     */
    private int initUsingAtomArrayAttributes(Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash, Map<String, Integer> atomResidueIdHash, Set<MolAtom> atomsWithHcount) throws MolFormatException {
        int na = 0;
        if (reader.getAttributeValue(null, "atomID") != null) {
            na = PostProcessingUtil.readAtomIdentifiers(mol, atomIdHash, idAtomHash, reader.getAttributeValue(null, "atomID"));
        }
        if (reader.getAttributeValue(null, "elementType") != null) {
            PostProcessingUtil.readElementTypes(mol, reader.getAttributeValue(null, "elementType"));
        }
        // Stays null unless rgroupRef is present, and is then passed to the s-group reference
        // reader.
        boolean[] isRgroup = null;
        if (reader.getAttributeValue(null, "rgroupRef") != null) {
            isRgroup = PostProcessingUtil.readRgroupReferences(mol, reader.getAttributeValue(null, "rgroupRef"));
        }
        if (reader.getAttributeValue(null, "sgroupRef") != null) {
            PostProcessingUtil.readSgroupReferences(mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash, isRgroup, reader.getAttributeValue(null, "sgroupRef"));
        }
        if (reader.getAttributeValue(null, "attachmentPoint") != null) {
            PostProcessingUtil.readAttachmentPoints(mol, reader.getAttributeValue(null, "attachmentPoint"));
        }
        if (reader.getAttributeValue(null, "sgroupAttachmentPoint") != null) {
            // Same effect as the per-atom attribute: readMol will skip the R-group conversion for
            // this record.
            useSgroupAPO = true;
            PostProcessingUtil.readAttachmentPoints(mol, reader.getAttributeValue(null, "sgroupAttachmentPoint"));
        }
        if (reader.getAttributeValue(null, "attachmentOrder") != null) {
            PostProcessingUtil.readAttachmentOrders(mol, reader.getAttributeValue(null, "attachmentOrder"));
        }
        if (reader.getAttributeValue(null, "isotope") != null) {
            PostProcessingUtil.readIsotopes(mol, reader.getAttributeValue(null, "isotope"));
        }
        if (reader.getAttributeValue(null, "formalCharge") != null) {
            PostProcessingUtil.readFormalCharges(mol, reader.getAttributeValue(null, "formalCharge"));
        } else {
            PostProcessingUtil.initCharges(mol);
        }
        if (reader.getAttributeValue(null, "hydrogenCount") != null) {
            PostProcessingUtil.readHydrogenCounts(mol, atomsWithHcount, reader.getAttributeValue(null, "hydrogenCount"));
        }
        if (reader.getAttributeValue(null, "mrvValence") != null) {
            PostProcessingUtil.readMrvValences(mol, reader.getAttributeValue(null, "mrvValence"));
        }
        if (reader.getAttributeValue(null, "residueType") != null) {
            PostProcessingUtil.readResidueTypes(mol, reader.getAttributeValue(null, "residueType"));
        }
        if (reader.getAttributeValue(null, "residueId") != null) {
            PostProcessingUtil.readResidueIdentifiers(mol, atomResidueIdHash, reader.getAttributeValue(null, "residueId"));
        }
        if (reader.getAttributeValue(null, "residueAtomName") != null) {
            PostProcessingUtil.readResidueAtomNames(mol, reader.getAttributeValue(null, "residueAtomName"));
        }
        if (reader.getAttributeValue(null, "mrvMap") != null) {
            PostProcessingUtil.readMrvMappings(mol, reader.getAttributeValue(null, "mrvMap"));
        }
        if (reader.getAttributeValue(null, "reactionStereo") != null) {
            PostProcessingUtil.readReactionStereos(mol, reader.getAttributeValue(null, "reactionStereo"));
        }
        if (reader.getAttributeValue(null, "mrvStereoGroup") != null) {
            PostProcessingUtil.readMrvStereoGroups(mol, reader.getAttributeValue(null, "mrvStereoGroup"));
        }
        if (reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred") != null) {
            PostProcessingUtil.readMrvSpecIsotopes(mol, reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred"));
        }
        if (reader.getAttributeValue(null, "radical") != null) {
            PostProcessingUtil.readRadicals(mol, reader.getAttributeValue(null, "radical"));
        }
        if (reader.getAttributeValue(null, "lonePair") != null) {
            PostProcessingUtil.readLonePairs(mol, reader.getAttributeValue(null, "lonePair"));
        }
        if (reader.getAttributeValue(null, "mrvQueryProps") != null) {
            PostProcessingUtil.readMrvQueryProps(mol, reader.getAttributeValue(null, "mrvQueryProps"));
        }
        if (reader.getAttributeValue(null, "mrvAlias") != null) {
            PostProcessingUtil.readMrvAliasValuels(mol, reader.getAttributeValue(null, "mrvAlias"));
        }
        if (reader.getAttributeValue(null, "mrvExtraLabel") != null) {
            PostProcessingUtil.readMrvExtraLabels(mol, reader.getAttributeValue(null, "mrvExtraLabel"));
        }
        if (reader.getAttributeValue(null, "mrvPseudo") != null) {
            PostProcessingUtil.readMrvPseudos(mol, reader.getAttributeValue(null, "mrvPseudo"));
        }
        if (reader.getAttributeValue(null, "mrvSetSeq") != null) {
            PostProcessingUtil.readMrvSetSeq(mol, reader.getAttributeValue(null, "mrvSetSeq"));
        }
        if (reader.getAttributeValue(null, "mrvSetExtraLabelSeq") != null) {
            PostProcessingUtil.readMrvSetExtraLabelSeq(mol, reader.getAttributeValue(null, "mrvSetExtraLabelSeq"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeRep") != null) {
            PostProcessingUtil.readMrvLinkNodeRepetitions(mol, reader.getAttributeValue(null, "mrvLinkNodeRep"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeOut") != null) {
            // The flag is threaded through and only replaced by the returned value, so it keeps
            // any earlier result.
            linkNodeRefNeedsUpdating = PostProcessingUtil.readMrvLinkNodeOutValues(
                    mol, reader.getAttributeValue(null, "mrvLinkNodeOut"), linkNodeRefNeedsUpdating);
        }
        if (reader.getAttributeValue(null, "isSelected") != null) {
            PostProcessingUtil.readIsSelected(mol, reader.getAttributeValue(null, "isSelected"));
        }
        // Coordinates are read last, after the atoms exist, and may raise the dimension field.
        readCoordinates(mol);
        return na;
    }

    /**
     * Reads the XMLStreamReader<{@code reader}>'s coordinate attributes and fills the {@code mol}'s 2D and 3D coordinate values.
     * x2:2D,
     * x3:3D,
     * y2:2D,
     * y3:3D,
     * z3:3D.
     * @param mol The Molecule to be filled with coordinates.
     */
    private void readCoordinates(Molecule mol) {
        // Builds the six keys x2, y2, z2, x3, y3 and z3 by adding j to the character x; for
        // example i = 3 and j = 2 gives z3. Each present key may change dimension through the
        // returned value.
        for (int i = 2; i <= 3; i++) {
            for (int j = 0; j < 3; j++) {
                String key = String.valueOf((char) ('x' + j)) + i;
                if (reader.getAttributeValue(null, key) != null) {
                    dimension = PostProcessingUtil.readCoordinates(mol, dimension, i, j, reader.getAttributeValue(null, key));
                }
            }
        }        
    }

    //assumes the XMLStreamReader is on the atom starting tag
    private void readAtom(Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash, Map<String, Integer> atomResidueIdHash, Map<MolAtom, String[]> atomParityHash, Set<MolAtom> atomsWithHcount, Map<MolAtom, String> ligandOrderHash, HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash) throws MolFormatException, XMLStreamException {
        //atom (element symbol). creating atom & process atom attributes
        MolAtom a = PostProcessingUtil.createAtom(mol, atomIdHash, idAtomHash, reader.getAttributeValue(null, "id"));
        // Every atom attribute is captured before readAtomInternalTags moves the cursor into the
        // subtags, after which the start tag's attributes can no longer be read.
        String elementType = reader.getAttributeValue(null, "elementType");
        Integer formalCharge = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "formalCharge"));
        Integer hydrogenCount = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "hydrogenCount"));
        Integer valenceProp = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvValence"));
        Integer isotope = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "isotope"));
        String residueType = reader.getAttributeValue(null, "residueType");
        String residueId = reader.getAttributeValue(null, "residueId");
        String residueAtomName = reader.getAttributeValue(null, "residueAtomName");
        String sX2 = reader.getAttributeValue(null, "x2");
        String sY2 = reader.getAttributeValue(null, "y2");
        String sX3 = reader.getAttributeValue(null, "x3");
        String sY3 = reader.getAttributeValue(null, "y3");
        String sZ3 = reader.getAttributeValue(null, "z3");
        Integer mrvAtomMap = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvMap"));
        String reactionStereo = reader.getAttributeValue(null, "reactionStereo");
        String mrvStereoGroup = reader.getAttributeValue(null, "mrvStereoGroup");
        String mrvSpecIsoSym = reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred");
        String radical = reader.getAttributeValue(null, "radical");
        String lonePair = reader.getAttributeValue(null, "lonePair");
        String rgroupRef = reader.getAttributeValue(null, "rgroupRef");
        String sgroupRef = reader.getAttributeValue(null, "sgroupRef");
        String attachmentPoint = reader.getAttributeValue(null, "attachmentPoint");
        String sgroupAttachmentPoint = reader.getAttributeValue(null, "sgroupAttachmentPoint");
        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        String mrvAlias = reader.getAttributeValue(null, "mrvAlias");
        String mrvExtraLabel = reader.getAttributeValue(null, "mrvExtraLabel");
        String mrvPseudo = reader.getAttributeValue(null, "mrvPseudo");
        String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
        String mrvExtraLabelSeq = reader.getAttributeValue(null, "mrvSetExtraLabelSeq");
        String mrvLinkNodeRep = reader.getAttributeValue(null, "mrvLinkNodeRep");
        String mrvLinkNodeOut = reader.getAttributeValue(null, "mrvLinkNodeOut");
        String ligandOrder = reader.getAttributeValue(null, "ligandOrder");
        String attachmentOrder = reader.getAttributeValue(null, "attachmentOrder");
        String isSelected = reader.getAttributeValue(null, "isSelected");        
        // Defaults come from the newly created atom, so missing coordinate attributes keep its
        // current position.
        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();
        try {
            // The 3D values are checked after the 2D ones and override them; for example x2 = 1.0
            // and x3 = 2.5 give x = 2.5.
            if (sX2 != null) {
                x = Double.valueOf(sX2);
            }
            if (sY2 != null) {
                y = Double.valueOf(sY2);
            }
            if (sX3 != null) {
                x = Double.valueOf(sX3);
            }
            if (sY3 != null) {
                y = Double.valueOf(sY3);
            }
            if (sZ3 != null) {
                z = Double.valueOf(sZ3);
            }
        } catch (NumberFormatException ex) {
            // A non-numeric coordinate is reported as MolFormatException, dropping the original
            // exception.
            throw new MolFormatException("invalid property value");
        }
        // Reads atomParity, scalar and atomBicycloStereo children; it must come after the
        // attributes are captured and leaves the cursor on the atom end tag.
        readAtomInternalTags(a, atomParityHash, bicycloStereoHash);
        if (elementType != null) {
            PostProcessingUtil.setElementType(a, elementType);
        }
        boolean isRgroup = false;
        if (rgroupRef != null) {
            // The R-group result decides how the s-group reference below is applied.
            isRgroup = PostProcessingUtil.setAtomRgroupRef(a, rgroupRef);
        }
        if (sgroupRef != null) {
            // The reference is applied by index, and the returned atom replaces a, so every later
            // setter acts on the atom that setAtomSgroupRef gave back.
            int i = mol.indexOf(a);
            a = PostProcessingUtil.setAtomSgroupRef(mol, i, sgroupRef, psg, isRgroup, atomIdHash, idAtomHash, atomSgroupRefHash);
        }
        if (attachmentPoint != null) {
            PostProcessingUtil.setAtomAttach(a, attachmentPoint, mol);
        }
        if (sgroupAttachmentPoint != null) {
            PostProcessingUtil.setAtomAttach(a, sgroupAttachmentPoint, mol);
            // Same effect as attachmentPoint on the atom, but also makes readMol skip the R-group
            // conversion.
            useSgroupAPO = true;
        }
        if (formalCharge != null) {
            a.setCharge((int) formalCharge);
        } else {
            // With no formalCharge attribute the atom gets bit 16 (value 65536) set instead of a
            // charge.
            a.setFlags(65536, 65536);
        }
        if (hydrogenCount != null) {
            int hx = a.getExplicitHcount();
            // The file gives a total hydrogen count, so the explicit count already on the atom is
            // subtracted; for example hydrogenCount 3 with 1 explicit gives an implicit count of
            // 2.
            a.setImplicitHcount(hydrogenCount - hx);
            // Recorded for the valence check at the end of readMol0.
            atomsWithHcount.add(a);
        }
        if (valenceProp != null) {
            a.setValenceProp(valenceProp);
        }
        if (isotope != null) { /* mass number */

            a.setMassno(isotope);
        }
        if (residueType != null) {
            PostProcessingUtil.setResidueType(a, residueType);
        }
        if (residueId != null) {
            PostProcessingUtil.setResidueSeq(a, residueId, atomResidueIdHash);
        }
        if (residueAtomName != null) {
            PostProcessingUtil.setResidueAtomId(a, residueAtomName);
        }
        if (mrvAtomMap != null) {
            a.setAtomMap(mrvAtomMap);
        }
        if (reactionStereo != null) {
            PostProcessingUtil.setAtomRxnStereo(a, reactionStereo);
        }
        if (mrvStereoGroup != null) {
            PostProcessingUtil.setAtomStereoGroup(a, mrvStereoGroup);
        }
        if (mrvSpecIsoSym != null) {
            PostProcessingUtil.setSpecIsotopeSymbolPreferred(a, mrvSpecIsoSym);
        }
        if (radical != null) {
            PostProcessingUtil.setAtomRadical(a, radical);
        }
        if (lonePair != null) {
            // A non-numeric lonePair value throws NumberFormatException, which is not turned into
            // MolFormatException.
            a.setElectronProp(Integer.valueOf(lonePair));
        }
        if (mrvQueryProps != null) {
            PostProcessingUtil.setAtomQueryProps(a, mrvQueryProps);
        }
        if (mrvAlias != null) {
            PostProcessingUtil.setAtomAlias(a, mrvAlias);
        }
        if (mrvExtraLabel != null) {
            PostProcessingUtil.setAtomExtraLabel(a, mrvExtraLabel);
        }
        if (mrvPseudo != null) {
            PostProcessingUtil.setPseudoAtomName(a, mrvPseudo);
        }
        if (mrvSetSeq != null) {
            // As with lonePair, a non-numeric set sequence throws NumberFormatException directly.
            int k = Integer.parseInt(mrvSetSeq);
            a.setSetSeq(k);
        }
        if (mrvExtraLabelSeq != null) {
            int k = Integer.parseInt(mrvExtraLabelSeq);
            a.setExtraLabelSetSeq(k);
        }
        if (mrvLinkNodeRep != null) {
            PostProcessingUtil.setLinkNodeRep(a, mrvLinkNodeRep);
        }
        if (mrvLinkNodeOut != null) {
            linkNodeRefNeedsUpdating = PostProcessingUtil.storeLinkNodeOuters(a, mrvLinkNodeOut, linkNodeRefNeedsUpdating);
        }
        if (ligandOrder != null) {
            // Kept as text and processed by processLigandOrderHash after bonds exist, because it
            // refers to neighbours by id.
            ligandOrderHash.put(a, ligandOrder);
        }
        if (attachmentOrder != null) {
            int order = Integer.parseInt(attachmentOrder);
            a.setRgroupAttachmentPointOrder(order);
        }
        //update the dimension from the coordinates of the atom
        if ((x != 0 || y != 0) && dimension < 2) {
            // Dimension only rises: a nonzero x or y lifts 0 to 2 but never lowers a 3D molecule;
            // an atom at the origin changes nothing.
            dimension = 2;
        }
        if (z != 0) {
            // Any nonzero z makes the whole molecule 3D, whatever earlier atoms were.
            dimension = 3;
        }
        // Called whether isSelected is present or not.
        PostProcessingUtil.setSelection(a, isSelected);
        //set the actual dimension
        mol.setDim(dimension);
        //set the coords of the atom after reading the z value
        a.setXYZ(x, y, z);
    }

    //assumes the XMLStreamReader is on the atom starting tag
    //reads the atomParity, scalar and atomBicycloStereo subtags
    private void readAtomInternalTags(MolAtom a, Map<MolAtom, String[]> atomParityHash, HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash) throws MolFormatException, XMLStreamException {
        // Collects this atom's bicyclo stereo descriptors; the cursor is on the atom start tag,
        // and other children are skipped by nextInArray.
        ArrayList<BicycloStereoIndexDescriptor> list = new ArrayList<BicycloStereoIndexDescriptor>();
        int eventCode = nextInArray(ATOM_ARRAY_SUBTAGS);        
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equalsIgnoreCase("atomParity")) { // OPTIONAL                
                final String[] atoms = PostProcessingUtil.getRefsArray(reader.getAttributeValue(null, "atomRefs4"));
                // Moves to the parity's text content, which is read as the parity value.
                eventCode = reader.next();
                PostProcessingUtil.readAtomParity(atoms, reader.getText(), a, atomParityHash);
                // Leaves the cursor on the atomParity end tag so nextInArray moves to the next
                // sibling.
                readUntilEndTagOf("atomParity");
            } else if (reader.getLocalName().equalsIgnoreCase("scalar")) {
                // Scalar values come from the value attribute, not the element text.
                PostProcessingUtil.readAtomProperties(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "value"), reader.getAttributeValue(null, "dataType"), a);
                readUntilEndTagOf("scalar");
            } else {
                final String connectionAtom = reader.getAttributeValue(null, "connectionAtom");
                final String lowBridge = reader.getAttributeValue(null, "lowBridge");
                final String highBridge = reader.getAttributeValue(null, "highBridge");
                eventCode = reader.next();
                list.add(PostProcessingUtil.readAtomBicycloStereo(connectionAtom, PostProcessingUtil.getRefsArray(lowBridge), PostProcessingUtil.getRefsArray(highBridge), reader.getText()));
                readUntilEndTagOf("atomBicycloStereo");
            }
            eventCode = nextInArray(ATOM_ARRAY_SUBTAGS);
        }
        // Every atom gets an entry, null when it had no atomBicycloStereo children.
        bicycloStereoHash.put(a, (list.size() > 0) ? list : null);
    }

    

    /**
     * Bonds are collected as parallel lists and built later by processBondArrays, once all
     * referenced atoms exist; the cursor ends on the bondArray end tag.
     */
    private void readBondArray(List<String> bondAtomRefs1Array, List<String> bondAtomRefs2Array, IntVector bondFlagsArray, List<Object[]> bondXPropsArray) throws MolFormatException, XMLStreamException {
        int eventCode = nextInArray(BOND_ARRAY_TAGS); // read first bond
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            readBond(bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
            eventCode = nextInArray(BOND_ARRAY_TAGS);
        }                   
    }

    //assumes the XMLStreamReader is on the bond starting tag
    private void readBond(List<String> bondAtomRefs1Array, List<String> bondAtomRefs2Array, IntVector bondFlagsArray, List<Object[]> bondXPropsArray) throws MolFormatException, XMLStreamException {
        // Gathers one bond's two atom references, a flag word and extra properties, appending one
        // entry to each of the four parallel lists so index i of every list belongs to the same
        // bond. Atom references are not resolved here.
        String atomRef1 = null;
        String atomRef2 = null;
        //Bond conventions in the next three block is to be added to flags
        String sOrder = reader.getAttributeValue(null, "order");
        String sConvention = reader.getAttributeValue(null, "convention");
        String sQueryType = reader.getAttributeValue(null, "queryType");
        //mrv property
        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        // Filled only when a bondStereo subtag carries atomRefs4; its presence makes the
        // extra-properties array two long.
        String[] dbBondStereoProps = null;
        int flags = 0;
        final String atomRefs2 = reader.getAttributeValue(null, "atomRefs2");
        final String sTopology = reader.getAttributeValue(null, "topology"); //cont|cycle|filter
        final String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");// 1|2|3|4|...
        final String mrvReactingCenter = reader.getAttributeValue(null, "mrvReactingCenter");
        final String mrvBold = reader.getAttributeValue(null, "mrvBold");
        final String mrvHashed = reader.getAttributeValue(null, "mrvHashed");
        if (atomRefs2 != null) {
            // atomRefs2 is split on whitespace, and its first two tokens are the bond ends.
            StringTokenizer st = new StringTokenizer(atomRefs2);
            atomRef1 = st.nextToken();
            atomRef2 = st.nextToken();
        }
        if (sOrder != null) { // OPTIONAL
            flags = PostProcessingUtil.readBondOrder(sOrder, flags);
        }
        if (sConvention != null) { //OPTIONAL
            flags = PostProcessingUtil.readBondConvention(sConvention, flags);
        }
        if (sTopology != null) { //OPTIONAL
            flags = PostProcessingUtil.readBondTopology(sTopology, flags);
        }
        if (sQueryType != null) { //OPTIONAL
            flags = PostProcessingUtil.readBondQueryType(sQueryType, flags);
        }
        if (mrvSetSeq != null) { //OPTIONAL
            int k = Integer.parseInt(mrvSetSeq);
            // The mask 0xC0ffffff clears bits 24 to 29 and the shifted value fills them; for
            // example k = 3 adds 0x03000000. Values from 0 to 63 fit in the cleared bits.
            flags = (flags & 0xC0ffffff) | (k << 24);
        }
        //mrvReactingCenter="1|2|3|4" in extended mrv
        if (mrvReactingCenter != null) {
            flags = PostProcessingUtil.readReactingCenterProperty(mrvReactingCenter, flags);
        }
        if (mrvBold != null) {
            boolean bold = Boolean.parseBoolean(mrvBold);
            if (bold) {
                // Bold sets bit 30 (0x40000000); a false value leaves the flags unchanged.
                flags = ((flags & 0xbfffffff) | 0x40000000);
            }
        }
        if (mrvHashed != null) { //OPTIONAL -> manage query hashed
            if (Boolean.parseBoolean(mrvHashed)) {
                // Hashed sets bit 31 (0x80000000), which makes the int flag word negative.
                flags = ((flags & 0x7fffffff) | 0x80000000);
            }
        }
        //SUBTAG bondStereo
        int eventCode = nextInArray(BOND_ARRAY_SUBTAGS);
        // Each bondStereo child either gives a convention and value pair, a double-bond stereo
        // with atomRefs4, or a plain stereo text value.
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            String conv = reader.getAttributeValue(null, "convention");
            String val = reader.getAttributeValue(null, "conventionValue");
            if (conv != null && val != null) {
                flags = PostProcessingUtil.readStereoValue(flags, conv, val);
            } else {
                String atomRefs4 = reader.getAttributeValue(null, "atomRefs4");
                // Moves to the element text; the value is trimmed before use.
                eventCode = reader.next();
                String s = reader.getText().trim();
                if (atomRefs4 != null) {
                    String[] refs = PostProcessingUtil.getRefsArray(atomRefs4);
                    dbBondStereoProps = PostProcessingUtil.readDbBondStereo(refs, s);
                } else { // OPTIONAL
                    flags = PostProcessingUtil.setStereoValue(flags, s);
                }
            }
            // Leaves the cursor on the bondStereo end tag before looking for the next subtag.
            readUntilEndTagOf("bondStereo");
            eventCode = nextInArray(BOND_ARRAY_SUBTAGS);
        }
        // Checked only after the subtags are read, so the whole bond element is consumed before
        // the error is raised.
        if ((atomRef1 == null) || (atomRef2 == null)) {
            throw new MolFormatException("Less than two atomRefs defined");
        }
        bondAtomRefs1Array.add(atomRef1);
        bondAtomRefs2Array.add(atomRef2);
        bondFlagsArray.add(flags);
        // Slot 0 always holds mrvQueryProps, which may be null; slot 1 exists only when
        // double-bond stereo was given.
        Object[] xprops = new Object[(dbBondStereoProps == null) ? 1 : 2];
        xprops[0] = mrvQueryProps;
        if (xprops.length > 1) {
            xprops[1] = dbBondStereoProps;
        }
        bondXPropsArray.add(xprops);
    }

    //assumes the XMLStreamReader is on the molecule starting tag
    //if there are non attributed sgroup(s) under main structure, the end
    //of paring is the end tag of the molecule under which the problem happened
    private void readSubMolecule(Molecule mol, Sgroup psg, Map<String, MolAtom> idAtomHash, Map<String, MolAtom> idAtomHash0, Map<String, Sgroup> atomSgroupRefHash, Map<String, Sgroup> atomSgroupRefHash0, Map<String, IntVector> bondListIdHash, Map<String, IntVector> correspondenceIdHash) throws XMLStreamException, IOException {
        //role attribute has the name of sgroup type written such as MultipleSgroup
        //select the sgroup array on which the sgroup is to be created
        //items in the sgroup array exist before the sgroup is to be created
        //so, the array is either the null[0] or an array with the temporary sgroups
        //which are valid at this point.
        Map<String, Sgroup> sghash = (atomSgroupRefHash.isEmpty() && atomSgroupRefHash0 != null) ? atomSgroupRefHash0 : atomSgroupRefHash;
        // Turns a nested molecule element into an s-group of the role named on it and reads its
        // content by role. The s-group map is the outer one when this level has recorded no
        // s-group references yet, so ids defined at the enclosing level resolve. Further nested
        // molecules are read recursively with this s-group, looked up by id, as their parent, and
        // the method returns with the cursor on this element's end tag.
        String role = reader.getAttributeValue(null, "role");
        // The id comes from either id or molID, combined by getMolID.
        String id = PostProcessingUtil.getMolID(reader.getAttributeValue(null, "id"), reader.getAttributeValue(null, "molID"));
        if (PostProcessingUtil.isAcceptableRole(id, role)) {
            Sgroup sg = PostProcessingUtil.createSgroup(psg, sghash, role, id, mol);
            String title = PostProcessingUtil.readGeneralSgroupAttributes(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "charge"), sg);
            // Label names and label centre are read before the role branch, because the superatom
            // branch below moves the cursor off this start tag.
            if (sg instanceof SuperatomSgroup) {
                readSuperatomSgroup(sg);
            }
            if (role.equals("MultipleSgroup")) {
                readMultipleSgroup(idAtomHash, idAtomHash0, sghash, sg, title, mol, id, psg);
            } else if (role.equals("SuperatomSgroup")) {
                // Parses the superatom's contents as a full molecule, leaving the cursor on this
                // element's end tag.
                readSuperatomSgroup(psg, sg, sghash, idAtomHash, mol);
            } else if (role.equals("DataSgroup")) {
                readDataSgroup(mol, idAtomHash0, idAtomHash, sg, sghash, id, psg);
                // DataSgroup reads only attributes, so the cursor is moved off the start tag; for
                // a self-closing element this lands on its end tag.
                reader.next();
            } else if (role.equals("ComponentSgroup") || role.equals("MixtureSgroup") || role.equals("FormulationSgroup") || role.equals("GenericSgroup") 
                    || role.equals("MerSgroup") || role.equals("MonomerSgroup")) {
                readSimpleSgroups(idAtomHash0, idAtomHash, role, sg, mol, id, psg, sghash);
            } else if (PostProcessingUtil.getPolymerFromName(role) > -1) {
                readPolymerSgroup(idAtomHash0, idAtomHash, mol, role, sg, correspondenceIdHash, id, bondListIdHash, sghash, psg);
            } else {
                // Remaining acceptable roles are read as multicenter s-groups from the atomRefs
                // and center attributes.
                PostProcessingUtil.readMulticenterSgroup(reader.getAttributeValue(null, "atomRefs"), reader.getAttributeValue(null, "center"), sg, id, psg, sghash, idAtomHash, idAtomHash0, mol);
                reader.next();
            }
            //We don't want to call next() here 
            //if the next element is not yet consumed.
            if (reader.isEndElement() && reader.getLocalName().equals("molecule")) {
            } else {
                // Repeats while goToNext finds a nested molecule start tag; it stops on this
                // element's own end tag. readBracketInfo may already have left the cursor on a
                // nested start tag, which goToNext accepts without moving.
                while (goToNext("molecule") == XMLStreamConstants.START_ELEMENT) {
                    readSubMolecule(mol, sghash.get(id), idAtomHash, idAtomHash0, atomSgroupRefHash, atomSgroupRefHash0, bondListIdHash, correspondenceIdHash);
                    // Steps past the nested molecule's end tag so goToNext searches from the
                    // following event.
                    reader.next();
                }
            }
        } else {
            // Raised for any id and role combination that isAcceptableRole refuses.
            throw new MolFormatException("Wrong definition of S-group with id = " + id + " and role = " + role);
        }        
    }
    
    /**
     * Navigates through the XMLStreamReader instance until it gets a start or end tag with the given name.
     * @param term The name of the tag.
     * @return The current event type.
     * @throws XMLStreamException 
     */
    protected int goToNext(String term) throws XMLStreamException {
        // Starts from the current event and does not move if the cursor is already on a start or
        // end tag named term. Events are walked with reader.next, so at the document end it fails
        // with NoSuchElementException.
        int eventCode = reader.getEventType();
        while (!((eventCode == XMLStreamConstants.START_ELEMENT || eventCode == XMLStreamConstants.END_ELEMENT) && reader.getLocalName().equals(term))) {
            eventCode = reader.next();
        }
        return eventCode;
    }

    //assumes the XMLStreamReader is on the sgroup starting tag
    private void readSuperatomSgroup(Sgroup sg) {
        // Reads only attributes of the s-group start tag and does not move the cursor. labelCenter
        // AUTO is stored as -1; any other value must parse as an integer.
        SgroupAtom supat = ((SuperatomSgroup) sg).getSuperAtom();
        supat.setLeftName(reader.getAttributeValue(null, "leftName"));
        supat.setRightName(reader.getAttributeValue(null, "rightName"));
        final String center = reader.getAttributeValue(null, "labelCenter");
        if (center != null) {
            if (center.equals("AUTO")) {
                supat.setLabelCenter(-1);
            } else {
                int k = Integer.parseInt(center);
                supat.setLabelCenter(k);
            }
        }
    }

    //assumes the XMLStreamReader is on the sgroup starting tag
    private void readMultipleSgroup(Map<String, MolAtom> idAtomHash, Map<String, MolAtom> idAtomHash0, Map<String, Sgroup> sghash, Sgroup sg, String title, Molecule parentMol, String id, Sgroup psg) throws MolFormatException, XMLStreamException {
        // Resolves atomRefs through both the local and outer id maps into a selection, builds the
        // multiple s-group, then reads its brackets, leaving the cursor on the element's end tag
        // or on a nested molecule start tag.
        SelectionMolecule smol = new SelectionMolecule();
        PostProcessingUtil.readSelectionMol(reader.getAttributeValue(null, "atomRefs"), smol, idAtomHash, idAtomHash0);
        MultipleSgroup mulsg = PostProcessingUtil.readMultipleSgroup(sghash, sg, title, parentMol, id, psg, smol);
        readBracketInfo(mulsg);
    }

    /**
     * Each MBracket subtag becomes one bracket on the s-group, its points and attributes read by
     * initGraphicsObject with no object map.
     */
    private void readDisplayInfo(Sgroup csg) throws MolFormatException, XMLStreamException {
        MBracket mo = new MBracket();
        initGraphicsObject(mo, null);
        csg.addBracket(mo);
    }

    //readBracketInfo assumes the XMLStreamReader is on the sgroup member subtag 
    //such as MBracket
    private void readBracketInfo(Sgroup csg) throws MolFormatException, XMLStreamException {
        // Walks the s-group's children: MBracket adds a bracket, a nested molecule stops the walk
        // with the cursor on its start tag, and anything else is skipped. The loop ends on the
        // first end tag, the s-group's own end tag.
        nextTag();
        while (reader.isStartElement()) {
            if (isStartingTagOfArray(MBRACKET_TAG)) {
                readDisplayInfo(csg);
            } else if (isStartingTagOfArray(SGROUP_MAIN_TAGS)) {
                return;
            } else {
                readUntilEndTagOf(reader.getLocalName());
            }
            nextTag();
        }
    }

    //initGraphicsObject assumes the XMLStreamReader is on the graphics object starting tag
    protected void initGraphicsObject(MObject o, Map<String, MObject> objHash) throws MolFormatException, XMLStreamException {
        // Clearing first keeps attributes of a previous object from leaking into this one.
        attrHash.clear();
        addTagProperties();
        // Field subtags read here may overwrite tag attributes of the same name in attrHash.
        MPoint[] points = readGraphicsObject(true);
        PostProcessingUtil.initGraphicsObject(attrHash, o, objHash, points);
    }

    /**
     * Copies every attribute of the current start tag into attrHash by local name, replacing
     * earlier values under the same key.
     */
    protected void addTagProperties() {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            attrHash.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
    }

    //readGraphicsObject begins assuming the XMLStreamReader is at the start of the graphics object subtags
    //should continue till the XMLStreamReader is at the end of the graphics object
    //which might or might not be assumed
    private MPoint[] readGraphicsObject(boolean add) throws MolFormatException, XMLStreamException {
        // Reads point and Field subtags of one graphics object until its end tag, returning the
        // collected points in order. Atom-set and electron-flow points also update their shared
        // fields, and Field text goes into attrHash.
        final List<MPoint> points = new ArrayList<MPoint>();
        int eventCode =nextInArray(GRAPHICS_OBJECT_SUBTAGS);// will fall in subtags so there is filtering in this level
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("MAtomSetPoint")) {
                atomSetPointVector = PostProcessingUtil.readMAtomSetPoint(atomSetPointVector, add, points, reader.getAttributeValue(null, "atomRefs"), PostProcessingUtil.getTagPropertyAsDoubleArray(reader.getAttributeValue(null, "weights")));
                readUntilEndTagOf("MAtomSetPoint");
            } else if (reader.getLocalName().equals("MEFlowBasePoint")) {
                eflowBasePointVector = PostProcessingUtil.readMEFlowBasePoint(eflowBasePointVector, add, points, reader.getAttributeValue(null, "atomRef"));
                readUntilEndTagOf("MEFlowBasePoint");
            } else if (reader.getLocalName().equals("MMidPoint")) {
                PostProcessingUtil.readMMidPoint(add, points, reader.getAttributeValue(null, "pos"), reader.getAttributeValue(null, "lineRef"));
                readUntilEndTagOf("MMidPoint");
            } else if (reader.getLocalName().equals("MRectanglePoint")) {
                PostProcessingUtil.readMRectanglePoint(add, points, reader.getAttributeValue(null, "pos"), reader.getAttributeValue(null, "rectRef"));
                readUntilEndTagOf("MRectanglePoint");
            } else if (reader.getLocalName().equals("MPoint")) {
                PostProcessingUtil.readMPoint(add, points, reader.getAttributeValue(null, "x"), reader.getAttributeValue(null, "y"), reader.getAttributeValue(null, "z"));
                readUntilEndTagOf("MPoint");
            } else { // Field
                final String key = reader.getAttributeValue(null, "name");
                reader.next();
                if (reader.isCharacters()) {
                    // Field text is unescaped and stored under the Field's name attribute.
                    attrHash.put(key, EncodingUtil.unescape(reader.getText()));
                    // Called only after text was found, moving the cursor to the Field end tag.
                    readUntilEndTagOf("Field");
                } else if (!reader.isEndElement()) {
                    // This is occurs when there was no text otherwise it never gets here
                    // just goes to optimal counter (end field or start another field)					
                    readUntilEndTagOf("Field");
                }
            }
            eventCode = nextInArray(GRAPHICS_OBJECT_SUBTAGS);
        }
        // Points are returned in the order their subtags appeared.
        return PostProcessingUtil.toArray(points);
    }

    /**
     * Registers the s-group with its parent first, then parses the element's children into a fresh
     * molecule. The current id and s-group maps serve as the outer scope, so references to atoms
     * outside the superatom resolve, and PostProcessingUtil.readSuperatomSgroup then combines the
     * parsed molecule with the parent.
     */
    private void readSuperatomSgroup(Sgroup psg, Sgroup sg, Map<String, Sgroup> atomSgroupRefHash, Map<String, MolAtom> idAtomHash, Molecule parentMol) throws XMLStreamException, IOException {
        if (psg != null) {
            psg.addChildSgroup(sg);
        }
        final Molecule smol0 = new Molecule();
        readMol0(smol0, sg, idAtomHash, atomSgroupRefHash);
        PostProcessingUtil.readSuperatomSgroup(sg, parentMol, smol0);
    }

    //assumes XMLStreamReader on the DataSgroup start tag
    //finalizes assuming XMLStreamReader is on end tag of the molecule
    private void readDataSgroup(Molecule parentMolecule, Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, Sgroup sg, Map<String, Sgroup> sghash, String id, Sgroup psg) throws MolFormatException {
        // Reads a data s-group entirely from the start tag's attributes without moving the cursor.
        // x and y must be present and numeric, since Double.parseDouble throws for null or text.
        // Absent dataDetached counts as detached and absent placement as absolute; units are shown
        // only for the exact value Unit displayed.
        DataSgroup dsg = PostProcessingUtil.createDataSgroup(parentMolecule, reader.getAttributeValue(null, "atomRefs"), idAtomHash0, idAtomHash, sg);
        dsg.setFieldName(reader.getAttributeValue(null, "fieldName"));
        dsg.setFieldType(reader.getAttributeValue(null, "fieldType"));
        dsg.setUnits(reader.getAttributeValue(null, "units"));
        dsg.setX(Double.parseDouble(reader.getAttributeValue(null, "x")));
        dsg.setY(Double.parseDouble(reader.getAttributeValue(null, "y")));
        dsg.setDataDetached(!"false".equalsIgnoreCase(reader.getAttributeValue(null, "dataDetached")));
        dsg.setAbsolutePlacement(!"Relative".equals(reader.getAttributeValue(null, "placement")));
        dsg.setUnitDisplayed("Unit displayed".equals(reader.getAttributeValue(null, "unitsDisplayed")));

        final Integer dispChars = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedChars"));
        if (dispChars != null) {
            dsg.setDisplayedChars(dispChars);
        }

        final Integer dispLines = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedLines"));
        if (dispLines != null) {
            dsg.setDisplayedLines(dispLines);
        }

        final String tag = reader.getAttributeValue(null, "tag");
        if (tag != null) {
            // Only the first character of tag is kept.
            dsg.setTag(tag.charAt(0));
        }

        final Integer pos = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "pos"));
        if (pos != null) {
            dsg.setPos(pos);
        }

        final String context = reader.getAttributeValue(null, "context");
        if (context != null) {
            dsg.setContext(context);
        }

        dsg.setQueryCode(reader.getAttributeValue(null, "queryType"));
        dsg.setQueryOp(reader.getAttributeValue(null, "queryOp"));
        dsg.setChargeLocation(sg.getChargeLocation());
        //Set Data
        int lineNo = 0;
        // Data lines come from fieldData, fieldData1, fieldData2 and so on, stopping at the first
        // missing index; for example fieldData and fieldData1 present with fieldData2 absent give
        // two lines.
        String nextLine;
        String lNoS = "";
        nextLine = reader.getAttributeValue(null, "fieldData" + lNoS);
        while (nextLine != null) {
            dsg.addDataLine(nextLine);
            lineNo++;
            lNoS = Integer.toString(lineNo);
            nextLine = reader.getAttributeValue(null, "fieldData" + lNoS);
        }

        // The URL test runs only when no fieldType attribute was given, so an explicit type is
        // never replaced.
        if (reader.getAttributeValue(null, "fieldType") == null && TextUtils.isURL(dsg.getData())) {
            dsg.setFieldType(4);
        }

        //add to sghash and to the parent S-group
        sghash.put(id, dsg);
        // Registered by id so nested molecules can use this s-group as their parent.
        if (psg != null) {
            psg.addChildSgroup(dsg);
        }
    }

    //assumes XMLStreamReader on the member subtag such as MBracket
    //parsing should suceed upto <br>/molecule
    private Sgroup readSimpleSgroups(Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, String role, Sgroup sg, Molecule parentMol, String id, Sgroup psg, Map<String, Sgroup> sghash) throws MolFormatException, XMLStreamException {
        // Creates the s-group for the listed simple roles from atomRefs, then reads its brackets.
        final Sgroup csg = PostProcessingUtil.createSimpleSgroup(idAtomHash0, idAtomHash, reader.getAttributeValue(null, "atomRefs"), role, sg, parentMol, id, psg, sghash);
        readBracketInfo(csg);
        return csg;
    }

    //assumes XMLStreamReader on the member subtag such as MBracket
    private Sgroup readPolymerSgroup(Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, Molecule parentMol, String role, Sgroup sg, Map<String, IntVector> correspondenceIdHash, String id, Map<String, IntVector> bondListIdHash, Map<String, Sgroup> sghash, Sgroup psg) throws MolFormatException, XMLStreamException {
        // Atoms are resolved through both id maps; correspondence and bondList are stored by id
        // and resolved at the end of readMol0, and the s-group is registered before
        // readBracketInfo returns control.
        final SelectionMolecule smol = new SelectionMolecule();
        PostProcessingUtil.readSelectionMol(reader.getAttributeValue(null, "atomRefs"), smol, idAtomHash, idAtomHash0);
        RepeatingUnitSgroup csg = PostProcessingUtil.createRUSgroup(parentMol, role, sg, smol);
        correspondenceIdHash.put(id, PostProcessingUtil.readBondList(reader.getAttributeValue(null, "correspondence")));
        bondListIdHash.put(id, PostProcessingUtil.readBondList(reader.getAttributeValue(null, "bondList")));
        PostProcessingUtil.readConnectivity(reader.getAttributeValue(null, "connect"), csg);
        readBracketInfo(csg);
        sghash.put(id, csg);
        if (psg != null) {
            psg.addChildSgroup(csg);
        }
        return csg;
    }

    /**
     * Returns the unescaped element text when the cursor is on a start tag, leaving it on the
     * matching end tag; in any other position it returns an empty string without moving.
     */
    private String readData() throws XMLStreamException {
        if (reader.isStartElement()) {
            return EncodingUtil.unescape(reader.getElementText());
        } else {
            return "";
        } 
    }

    // Filling of RxnMolecule
    protected RxnMolecule readReaction() throws XMLStreamException, IOException {
        // Title and absStereo are read from the reaction tag, then each child is dispatched until
        // the reaction end tag; the arrow may come from either an arrow element or a propertyList.
        RxnMolecule rxn = new RxnMolecule();
        String name = reader.getAttributeValue(null, "title");
        if (name != null) {
            rxn.setName(name);
        }
        if (reader.getAttributeValue(null, "absStereo") != null) {
            rxn.setAbsStereo(reader.getAttributeValue(null, "absStereo").equals("true"));
        }
        //arrow parsing in this if else begins from tag
        int eventCode = nextInArray(MAIN_REACTION_TAGS);
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("arrow")) {
                readMRVReactionProperties(rxn);
            } else if (reader.getLocalName().equals("reactantList")) {
                // The component codes used here are 0 for reactants, 1 for products and 2 for
                // agents.
                readReactionPart(0, rxn);
            } else if (reader.getLocalName().equals("agentList")) {
                readReactionPart(2, rxn);
            } else if (reader.getLocalName().equals("productList")) {
                readReactionPart(1, rxn);
            } else { //propertyList
                readCMLReactionProperties(rxn);
            }
            eventCode = nextInArray(MAIN_REACTION_TAGS);
        }
        // dimension holds the value left by the last component molecule read.
        PostProcessingUtil.setRxnAttributes(rxn, dimension);
        return rxn;
    }

    private void readReactionPart(int componentType, RxnMolecule rxn) throws XMLStreamException, IOException {
        // Each molecule child becomes one component; the cursor ends on the list's end tag.
        int eventCode = nextInArray(REACTION_PART_TAGS); // read first list tag
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            // readMolecule resets dimension, so the dimension of later components replaces that of
            // earlier ones.
            Molecule m = readMolecule();
            m.setInputFormat("cml");
            rxn.addComponent(m, componentType);
            eventCode = nextInArray(REACTION_PART_TAGS);
        }
    }

    //reader should be on MRV arrow start tag
    private void readMRVReactionProperties(RxnMolecule mol) throws XMLStreamException, IOException {
        // Flags at the beginning of the reading in the properties
        // These will be set when the reaction arrow object is created
        boolean isX1Set = false, isX2Set = false, isY1Set = false, isY2Set = false;

        // The arrow is set only when x1, x2, y1 and y2 are all present; z values are optional.
        DPoint3[] arrowPoints = new DPoint3[]{new DPoint3(), new DPoint3()};

        if (reader.getAttributeValue(null, "type") != null) {
            mol.setReactionArrowType(reader.getAttributeValue(null, "type"));
        }
        if (reader.getAttributeValue(null, "x1") != null) {
            // Each present coordinate must parse as a double, or an IOException naming the bad
            // value is thrown.
            arrowPoints[0].x = readDoubleValue(reader.getAttributeValue(null, "x1"), "Invalid reaction arrow coordinate(x1): ");
            isX1Set = true;
        }
        if (reader.getAttributeValue(null, "x2") != null) {
            arrowPoints[1].x = readDoubleValue(reader.getAttributeValue(null, "x2"), "Invalid reaction arrow coordinate(x2): ");
            isX2Set = true;
        }
        if (reader.getAttributeValue(null, "y1") != null) {
            arrowPoints[0].y = readDoubleValue(reader.getAttributeValue(null, "y1"), "Invalid reaction arrow coordinate(y1): ");
            isY1Set = true;
        }
        if (reader.getAttributeValue(null, "y2") != null) {
            arrowPoints[1].y = readDoubleValue(reader.getAttributeValue(null, "y2"), "Invalid reaction arrow coordinate(y2): ");
            isY2Set = true;
        }
        if (reader.getAttributeValue(null, "z1") != null) {
            arrowPoints[0].z = readDoubleValue(reader.getAttributeValue(null, "z1"), "Invalid reaction arrow coordinate(z1): ");
        }
        if (reader.getAttributeValue(null, "z2") != null) {
            arrowPoints[1].z = readDoubleValue(reader.getAttributeValue(null, "z2"), "Invalid reaction arrow coordinate(z2): ");
        }
        if (isX1Set && isX2Set && isY1Set && isY2Set) {
            mol.setReactionArrow(arrowPoints);
        }
        // Skips any children and leaves the cursor on the arrow end tag.
        readUntilEndTagOf("arrow");
    }

    //reader should be on propertyList tag
    private void readCMLReactionProperties(RxnMolecule mol) throws XMLStreamException, IOException {
        // Flags at the beginning of the reading in the properties
        // These will be set when the reaction arrow object is created
        boolean isX1Set = false, isX2Set = false, isY1Set = false, isY2Set = false;

        // Reads reaction arrow data from property elements keyed by dictRef; properties with other
        // dictRef values are stored on the reaction, and those without dictRef are skipped. As in
        // the arrow element, the arrow is set only when all four of x1, x2, y1 and y2 are found.
        DPoint3[] arrowPoints = new DPoint3[]{new DPoint3(), new DPoint3()};
        int eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS); //property tag
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            if (reader.getAttributeValue(null, "dictRef") == null) {
                // Skipped because without dictRef there is no key to dispatch on.
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:arrowType")) {
                readReactionArrowProperty(mol);
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:x1")) {
                arrowPoints[0].x = readDoubleProperty();
                isX1Set = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:x2")) {
                arrowPoints[1].x = readDoubleProperty();
                isX2Set = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:y1")) {
                arrowPoints[0].y = readDoubleProperty();
                isY1Set = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:y2")) {
                arrowPoints[1].y = readDoubleProperty();
                isY2Set = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:z1")) {
                arrowPoints[0].z = readDoubleProperty();
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:z2")) {
                arrowPoints[1].z = readDoubleProperty();
                readUntilEndTagOf("property");
            } else { //Name of the reaction, reaction type, ...
                // readMoleculeProperty does its own skip to the property end tag.
                readMoleculeProperty(mol);
            }
            eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
        }
        if (isX1Set && isX2Set && isY1Set && isY2Set) {
            mol.setReactionArrow(arrowPoints);
        }
    }

    //read an x-, or y-, z- coordinate of a reaction arrow
    //assumes the XMLStreamReaderis on the property starting tag
    private double readDoubleProperty() throws XMLStreamException, IOException {
        // Requires a scalar child, or throws IOException; the scalar's text must parse as a
        // double, and the cursor ends on the scalar end tag so the caller's skip finds the
        // property end tag.
        double result;
        int eventCode = nextInArray(SCALAR_TAG); // scalar
        if (eventCode != XMLStreamConstants.START_ELEMENT) {
            throw new IOException("Invalid reaction arrow coordinate.");
        }
        reader.next(); // move on the next event in the scalar tag
        result = readDoubleValue(reader.getText(), "Invalid reaction arrow coordinate: ");
        readUntilEndTagOf("scalar");
        //end scalar tag
        return result;
    }

    //read an x-, or y-, coordinate of a reaction arrow
    private double readDoubleValue(String valueString, String errorMsg) throws IOException {
        // Turns a parse failure into IOException with the message followed by the bad text.
        double value;
        try {
            value = Double.parseDouble(valueString);
        } catch (NumberFormatException e) {
            throw new IOException(errorMsg + valueString);
        }
        return value;
    }

    //read the type of a reaction arrow
    //assumes the XMLStreamReader is on the property starting tag
    private void readReactionArrowProperty(RxnMolecule rxn) throws XMLStreamException, IOException {
        // Moves to the scalar child; when none exists nextInArray leaves the cursor on the
        // property end tag and the else branch throws.
        nextInArray(SCALAR_TAG); // scalar
        if (reader.isStartElement()) {
            reader.next(); // move on the next event in the scalar tag
            int type;
            try {
                // The scalar text must be a plain integer with no surrounding whitespace.
                type = Integer.parseInt(reader.getText());
            } catch (NumberFormatException e) {
                throw new IOException("Invalid reaction arrow type: " + reader.getText());
            }
            if (!isLegalRxnArrowType(type)) {
                throw new IOException("Invalid reaction arrow type: " + type);
            }
            rxn.setReactionArrowType(type);
            readUntilEndTagOf("scalar"); // end of scalar
        } else {
            throw new IOException("Invalid reaction arrow type");
        }
    }

    //check if the type is defined in RxnMolecule as a reaction arrow type
    private boolean isLegalRxnArrowType(int type) {
        // Checked case by case, the expression is true exactly for 0, 1, 2 and 3.
        return (type == 0 || type == 2 || type == 1
                || type == 3 || type == 1 || type == 3 ||
                type == 2
                );
    }

    /**
     * Adds the marvin: prefix, so key x1 becomes marvin:x1, matching the dictRef values compared
     * in readCMLReactionProperties.
     */
    protected String modifyPropertyKeyCallback(String key) {
        return "marvin:" + key;
    }

    /**
     * The stream given to the constructor is closed in finally, so it is closed even if closing
     * the reader throws.
     */
    @Override
    public void close() throws IOException {
        try {
            reader.close();
        } catch (XMLStreamException ex) {
            throw new IOException(ex);
        } finally {
            inputStream.close();
        }
    }

}
