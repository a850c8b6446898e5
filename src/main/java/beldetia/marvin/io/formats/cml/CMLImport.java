/*
 * Parses a CML XML document into a Molecule. readMol builds a DOM with a DocumentBuilder that is
 * set not to load external entities or DTDs, and readCML passes the first molecule, reaction or
 * reactionScheme child of the cml root to the matching reader. readMol0 handles each molecule
 * element: it collects atoms from atomArray elements and bond data from bondArray elements into
 * maps and lists that live only for that call, and it recurses into nested molecule elements to
 * build Sgroups. Only at the end does it turn the collected bond references into bonds and apply
 * parities, stereo and ligand order. Some instance fields carry state between these calls during
 * one read: dimension is raised by atom coordinates, useSgroupAPO and linkNodeRefNeedsUpdating are
 * set by attributes and read later, and molMap lets a reaction scheme share one Molecule per
 * molID. initMolImport must be called before readMol so that the input stream is set.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reader for Chemical Markup Language (CML) format.
 * A MarvinDocument (MDocument) root element is rejected, use MrvImport to read MarvinDocuments.
 */

public class CMLImport extends MolImportModule implements StereoConstants 
{
    /**
     * Child element names of a reaction that hold component molecules. Each name is paired by
     * index with REACTION_LIST_IDS, so the two arrays must keep the same length and order.
     */
    protected static final String[] REACTION_LIST_STRINGS = {"reactantList", "agentList", "productList"};
    /**
     * Component type passed to RxnMolecule.addComponent for the list name at the same index:
     * reactantList gives 0, agentList gives 2 and productList gives 1.
     */
    protected static final int[] REACTION_LIST_IDS = {0, 2, 1};

    /**
     * Made once per importer and reused for every readMol call, so the entity and DTD settings
     * chosen in the constructor apply to all parses.
     */
    private DocumentBuilderFactory docBuilderFactory;
    /**
     * Stream set by initMolImport and parsed by readMol. It stays null until initMolImport has
     * been called.
     */
    private MolInputStream molInputStream;
    /**
     * Coordinate dimension of the molecule being read. readMolecule resets it to 0, readAtom and
     * readCoordinates raise it, and readReaction passes the last value to setRxnAttributes.
     */
    private int dimension = 2;

    /**
     * molID to Molecule map, used only while useMolIDMap is true. It is created lazily in
     * readMolecule and cleared each time setUseMolIDMap is called.
     */
    protected Map<String, Molecule> molMap;
    /**
     * When true, readMolecule returns the Molecule already read for a repeated molID, so molecules
     * in a reaction scheme are shared between reactions.
     */
    private boolean useMolIDMap = false;
    /**
     * Set when any atom carries an sgroupAttachmentPoint. readMol resets it at the start of each
     * read and skips the R-group attachment conversion when it ends up true.
     */
    protected boolean useSgroupAPO = false;
    /**
     * Link-node flag returned by the storeLinkNodeOuters and readMrvLinkNodeOutValues helpers. It
     * is reset per molecule and handed to setLinkNodeOuters once all atoms are read.
     */
    private boolean linkNodeRefNeedsUpdating = false;

    // used for graphics
    protected List<Object> atomSetPointVector;
    /**
     * Collection of electron-flow base points, replaced by the value returned from
     * readMEFlowBasePoint each time a graphics object has such a child.
     */
    protected List<Object> eflowBasePointVector;
    /**
     * Attribute scratch map shared by initGraphicsObject and readField. It is cleared at the start
     * of each graphics object, so it only holds that object's entries.
     */
    protected Map<String, String> attrHash = new HashMap<>();

    /**
     * Builds the parser factory once. All three parser settings sit in one try block, so if the
     * parser rejects one of them, the settings after it in the block are not applied either, and
     * the factory keeps its defaults for those.
     */
    public CMLImport() {
        this.docBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or external DTDs
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
            // the parser does not support these features
        }
    }
    
    /**
     * Initialize import
     */
    @Override
	public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        // Only stores the stream. Parsing is deferred to readMol.
        molInputStream = is;
    }
    
    /**
     * Gets the MolInputStream that was last initialized by the reader.
     * It allows to access the initialized MolInputStream directly.
     * This method only works when using the
     * MolImportModule.initMolImport(MolInputStream) for the initialisation.
     *
     * @see MolInputStream
     * @see #initMolImport
     */
    public MolInputStream getMolInputStream() {
        return molInputStream;
    }
    
    /**
     * Creates an RgMolecule by default
     * @return new molecule 
     */
    @Override
	public Molecule createMol() {
        // Returns an RgMolecule so that readSubMolecule can reach its root and attach Sgroups
        // there.
        return new RgMolecule();
    }
    
    /**
     * Read a molecule or reaction
     */
    @Override
	public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        Document xmldoc;
        // Reset per read because the flag is only set, never cleared, while atoms are being read.
        useSgroupAPO = false;
        try {
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            // Parse failures from the XML parser are rewrapped as MolFormatException. IOException
            // from the stream passes through unchanged.
            xmldoc = builder.parse(molInputStream);
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }

        // Clears the target before import so that nothing left from an earlier read is merged into
        // the new result.
        mol.clearForImport("cml");
        readCML(xmldoc.getDocumentElement(), mol);
        // R-group attachments are converted only when no atom in this document used
        // sgroupAttachmentPoint.
        if(!useSgroupAPO) {
            MolImportUtil.convertRgroupAttachments(mol);
        }
        // Attachment conversion runs on the graph union, so every fragment of a reaction or
        // R-group molecule is covered.
        MolImportUtil.convertAttachments(mol.getGraphUnion());
        MolImportUtil.fixBeilsteinRDF(mol);
        // The result is false for a document with no atoms, for example a cml root with no
        // molecule or reaction child; the coordinate-dependent updates run only when something was
        // read.
        boolean ret = !mol.isEmpty();
        if(ret) {
            mol.setGUIContracted(false);
            mol.revalidateCoordDependentProps();
        }
        return ret;
    }

    /**
     * Accepts only a cml root, compared without regard to case, and reads at most one top-level
     * structure from it.
     */
    private void readCML(Element e, Molecule mol) throws MolFormatException {
        if (!e.getTagName().equalsIgnoreCase("cml")) {
            throw new MolFormatException("CML root element is not <cml>");
        }
        NodeList nodes = e.getChildNodes();
        if (nodes.getLength() == 0) {
            return;
        }
        Node item = nodes.item(0);
        // Skips text and other elements up to the first MDocument, molecule or name starting with
        // reaction. A first match such as reactionList passes this scan but matches none of the
        // branches below, so nothing is read.
        while (item != null && !item.getNodeName().equals("MDocument") && !item.getNodeName().equals("molecule") && !item.getNodeName().startsWith("reaction")) {
            item = item.getNextSibling();
        }
        // Returns with the molecule still empty when no child matches, and readMol then reports
        // false.
        if (item == null) {
            return;
        }
        // MDocument roots are rejected instead of read, so such a document only reaches readMol
        // through a MolFormatException.
        if (item.getNodeName().equals("MDocument")) {
            throw new MolFormatException("CMLImport cannot parse MRV, use MrvImport");
        }
        if (item.getNodeName().equals("molecule")) {
            readMolecule(item, mol);
        } else if (item.getNodeName().equals("reactionScheme")) {
            readReactionScheme(item, mol);
        } else if (item.getNodeName().equals("reaction")) {
            readReaction(item, mol);
        }
    }
    
    /**
     * Reads each reaction child into its own RxnMolecule, then merges all their components into
     * one reaction and records which reaction belongs to which arrow. A nested reactionScheme
     * fails the whole read.
     */
    protected void readReactionScheme(Node elem, Molecule mol) throws MolFormatException {
        RxnMolecule rxn = PostProcessingUtil.initRxnMolecule(mol);
        String name = getTagProperty(elem, "title");
        if (name != null) {
            rxn.setName(name);
        }
        NodeList nodes = elem.getChildNodes();
        List<RxnMolecule> rxns = new ArrayList<>();
        // Turns on molID sharing and clears the map, so a molecule that appears in several
        // reactions under the same molID becomes one shared Molecule object.
        setUseMolIDMap(true);
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node item = nodes.item(i);
            String s = item.getNodeName();
            if (s.equalsIgnoreCase("reaction")) {
                RxnMolecule newRxn = new RxnMolecule();
                readReaction(item, newRxn);
                rxns.add(newRxn);
            } else if (s.equalsIgnoreCase("reactionScheme")) {
                throw new MolFormatException("Reading nested reaction schemas is not supported yet.");
            }
        }
        // Turns sharing off and clears the map again, so later reads do not reuse these molecules.
        setUseMolIDMap(false);

        // Filled by addToRxnScheme with each reaction's arrow as key, then installed on the scheme
        // with setMSLogic.
        Map<MRArrow, RxnMolecule> rxnMap = new HashMap<>();
        for (int i = 0; i < rxns.size();) {
            try {
                // Any failure during the merge is printed and replaced by a MolFormatException
                // with a general message, so the cause is lost to the caller.
                addToRxnScheme(rxn, rxns.iterator(), rxnMap);
                ++i;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new MolFormatException("Could not read reaction schema.");
            }
        }
        // The arrow-to-reaction map is set even when it is empty, for a scheme with no reaction
        // children.
        rxn.setMSLogic(rxnMap);
    }

    /**
     * Adds each reaction's components, by type, to rxnMol. A component already present with the
     * same type is left as it is. One already present under a different type is moved to type 2,
     * the id given to agentList molecules; for example, a molecule that is a product of one
     * reaction and a reactant of the next ends as type 2.
     */
    private void addToRxnScheme(RxnMolecule rxnMol, Iterator<RxnMolecule> it, Map<MRArrow, RxnMolecule> rxnMap) {
        while(it.hasNext())
        {
            RxnMolecule r = it.next();
            MRArrow arrow = r.getItsArrow();
            rxnMap.put(arrow, r);
            // Types 0 to 2 are the three values in REACTION_LIST_IDS.
            for (int type = 0; type < 3; type++) {
                for (int j = 0; j < r.getComponentCount(type); j++) {
                    Molecule m = r.getComponent(type, j);
                    long cID = rxnMol.getComponentID(m);
                    // A negative id means the molecule object is not yet in rxnMol. Sharing
                    // through molMap is what makes the same object show up again.
                    if (cID < 0) {
                        rxnMol.addComponent(m, type);
                    } else {
                        int oldType = rxnMol.getComponentType(cID);
                        // Matching the stored type does nothing, so a molecule listed twice in the
                        // same role is kept once.
                        if (oldType != type) {
                            int cIdx = rxnMol.getComponentIndex(cID);
                            rxnMol.removeComponent(oldType, cIdx);
                            rxnMol.addComponent(m, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing on both enable and disable keeps molID keys from leaking between schemes or into
     * later plain reads.
     */
    protected void setUseMolIDMap(boolean flag) {
        this.useMolIDMap = flag;
        if (this.molMap != null) {
            this.molMap.clear();
        }
    }
    
    /**
     * Returns either mol filled from elem or, when molID sharing is on and the molID was already
     * seen, the earlier Molecule, leaving mol untouched. Callers must use the returned object.
     */
    protected Molecule readMolecule(Node elem, Molecule mol) throws MolFormatException {
        // The map is created lazily, only for reads that enable sharing.
        if (this.useMolIDMap && this.molMap == null) {
            this.molMap = new HashMap<String, Molecule>();
        }
        // Reset per molecule because readAtom and initUsingAtomArrayAttributes only pass the flag
        // on to the link-node helpers, which return its new value.
        this.linkNodeRefNeedsUpdating = false;
        NamedNodeMap attr = elem.getAttributes();
        if (attr != null) {
            Node title = attr.getNamedItem("title");
            if (title != null) {
                mol.setName(title.getNodeValue());
            }
            // The molecule is registered under its molID before its atoms are read, so the key
            // points to mol even if reading fails later.
            Node molID = attr.getNamedItem("molID");
            if (molID != null) {
                String key = molID.getNodeValue();
                if (this.useMolIDMap) {
                    // On a repeat, the attributes and children of this element are ignored and the
                    // first copy is returned.
                    if (this.molMap.containsKey(key)) {
                        return this.molMap.get(key);
                    }
                    this.molMap.put(key, mol);
                }
            }
            readAbsStereo(attr, mol);
        }
        // Dimension starts at 0 so that only atoms with non-zero coordinates raise it: any
        // non-zero x or y gives 2, and any non-zero z gives 3.
        this.dimension = 0;
        mol.setDim(0);
        NodeList nodes = elem.getChildNodes();
        readMol00(nodes, mol, null);
        // An empty molecule gets dimension 2 instead of 0.
        if (mol.isEmpty()) {
            this.dimension = 2;
        }
        // Stores the final dimension after readMol0 has seen all atoms, including those inside
        // nested molecule elements.
        mol.setDim(this.dimension);
        MolImportUtil.reparentEmptySgroups(mol);
        MolImportUtil.generateBrackets(mol);
        return mol;
    }

    /**
     * Entry point for a top-level molecule: there is no parent Sgroup and no outer id maps.
     */
    private void readMol00(NodeList nodes, Molecule mol, Sgroup psg) throws MolFormatException {
        readMol0(nodes, mol, psg, null, null);
    }

    /**
     * Reads one molecule element's children into mol. idAtomHash0 and atomSgroupRefHash0 are the
     * maps of an enclosing molecule, given when a superatom's contents are read, so references can
     * reach atoms outside this element. The local maps collect ids, bonds, parities and stereo
     * data, which are turned into structure only after the loop.
     */
    private void readMol0(NodeList nodes, Molecule mol, Sgroup psg, Map<String, MolAtom> idAtomHash0, Map<String, Sgroup> atomSgroupRefHash0)
            throws MolFormatException {
        boolean bondsProcessed = false;
        // Every local map is per call, so atom ids are looked up in this molecule element first,
        // and in the outer map only where the helpers receive it.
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
        // Running atom count from every atomArray, passed to endReuse after all atoms are read.
        int na = 0;
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node item = nodes.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                String name = item.getNodeName();
                if (name.equalsIgnoreCase("atomArray")) {
                    na += readAtomArray(item, mol, psg, atomIdHash, idAtomHash, atomParityHash, atomSgroupRefHash, atomsWithHcount, ligandOrderHash, bicycloStereoHash);
                }
                else if (name.equalsIgnoreCase("bondArray")) {
                    // A second bondArray is rejected only after a nested molecule element has
                    // triggered bond processing. Several bondArrays before that point are all
                    // added to the same lists.
                    if (bondsProcessed) {
                        throw new MolFormatException("bonds already specified");
                    }
                    readBondArray(item, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
                }
                else if (name.equalsIgnoreCase("molecule")) {
                    // Pending bonds are built before the nested element is read, so the Sgroup
                    // readers can find bonds between atoms already listed.
                    bondsProcessed = PostProcessingUtil.processBondArrays(mol, idAtomHash, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
                    readSubMolecule(item, name, mol, psg, idAtomHash, idAtomHash0, atomSgroupRefHash, atomSgroupRefHash0, bondListIdHash, correspondenceIdHash);
                }
                else if (name.equalsIgnoreCase("name")) {
                    mol.setName(item.getTextContent());
                }
                else if (name.equalsIgnoreCase("propertyList")) {
                    readPropertyList(item, mol);
                }
            }
        }
        // Builds bonds from any references still pending after the last child, including those
        // from bondArrays that follow a nested molecule.
        PostProcessingUtil.processBondArrays(mol, idAtomHash, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
        PostProcessingUtil.processBondCorrespondence(mol, atomSgroupRefHash, bondListIdHash, correspondenceIdHash);
        // Called after all atoms and bonds of this element exist, with the atom count gathered
        // from every atomArray.
        mol.endReuse(na);
        // Atom parities, bicyclo stereo, link nodes, ligand order and the valence check all run
        // after the bonds exist, so they see the finished connectivity.
        PostProcessingUtil.setAtomParities(mol, idAtomHash, atomParityHash);
        PostProcessingUtil.setBicycloStereoDescriptors(mol, idAtomHash, bicycloStereoHash);
        PostProcessingUtil.setLinkNodeOuters(mol, idAtomHash, this.linkNodeRefNeedsUpdating);
        PostProcessingUtil.processLigandOrderHash(mol, ligandOrderHash, idAtomHash);
        PostProcessingUtil.valenceCheck(mol, atomsWithHcount);
    }
    
    /**
     * Reads the properties of a molecule (the SDF fields), each keyed by its title, else by its
     * dictRef, as CMLExport writes them.
     */
    private static void readPropertyList(Node elem, Molecule mol) throws MolFormatException {
        NodeList props = elem.getChildNodes();
        for (int j = 0; j < props.getLength(); ++j) {
            Node p = props.item(j);
            if (!p.getNodeName().equalsIgnoreCase("property")) {
                continue;
            }
            String key = getTagProperty(p, "title");
            if (key == null) {
                key = getTagProperty(p, "dictRef");
            }
            NodeList vals = p.getChildNodes();
            // A property with neither title nor dictRef is skipped: the null key stops the inner
            // loop before any value is read.
            for (int k = 0; key != null && k < vals.getLength(); ++k) {
                Node v = vals.item(k);
                String type = getTagProperty(v, "dataType");
                try {
                    if (v.getNodeName().equalsIgnoreCase("scalar")) {
                        mol.properties().set(key, MPropHandler.stringToScalar(type, v.getTextContent()));
                    } else if (v.getNodeName().equalsIgnoreCase("array")) {
                        String size = getTagProperty(v, "size");
                        String delim = getTagProperty(v, "delimiter");
                        // Missing attributes get defaults: string type, size -1 and delimiter -1.
                        // For example, an array with size "3" and delimiter ";" passes 3 and the
                        // semicolon character.
                        mol.properties().set(key, MPropHandler.stringToArray(type != null ? type : "string",
                                v.getTextContent(), size != null ? Integer.parseInt(size) : -1,
                                delim != null && !delim.isEmpty() ? delim.charAt(0) : -1));
                    }
                } catch (IOException | NumberFormatException ex) {
                    throw new MolFormatException("Cannot read property " + key + ": " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Reads one reaction into mol, converted to an RxnMolecule by initRxnMolecule. Arrow data may
     * come from attributes on the reaction element itself or from a child arrow element with the
     * prefixed name.
     */
    protected void readReaction(Node elem, Molecule mol) throws MolFormatException {
        RxnMolecule rxn = PostProcessingUtil.initRxnMolecule(mol);
        String name = getTagProperty(elem, "title");
        if (name != null) {
            rxn.setName(name);
        }
        // absStereo is read from the reaction element as well as from each component molecule.
        readAbsStereo(elem.getAttributes(), rxn);
        readArrowFromAttributes(elem, rxn);
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node item = nodes.item(i);
            String s = item.getNodeName();
            // The arrow element name goes through modifyPropertyKeyCallback, so by default it is
            // marvin:arrow.
            if (s.equalsIgnoreCase(modifyPropertyKeyCallback("arrow"))) {
                readReactionArrow(item, rxn);
            }
            // Each child is matched against all three list names. A child that matches none of
            // them, and is not the arrow, is ignored.
            for (int j = 0; j < REACTION_LIST_IDS.length; ++j) {
                final String rxlstr = REACTION_LIST_STRINGS[j];
                if (s.equalsIgnoreCase(rxlstr)) {
                    final int f = REACTION_LIST_IDS[j];
                    NodeList subnodes = item.getChildNodes();
                    for (int k = 0; k < subnodes.getLength(); ++k) {
                        Node subnode = subnodes.item(k);
                        s = subnode.getNodeName();
                        if (s.equalsIgnoreCase("molecule")) {
                            // Each component is read into a new plain Molecule. readMolecule may
                            // return a shared one instead, which is why its result replaces m.
                            Molecule m = new Molecule();
                            m.setInputFormat("cml");
                            m = readMolecule(subnode, m);
                            rxn.addComponent(m, f);
                        }
                    }
                }
            }
        }
        // this.dimension now holds the value from the last component read, not the largest across
        // components.
        PostProcessingUtil.setRxnAttributes(rxn, this.dimension);
    }
    
    /**
     * Arrow data is taken from the reaction tag only when it carries the prefixed arrowType
     * attribute. The same tag is then read for coordinates and type.
     */
    private void readArrowFromAttributes(Node reactionTag, RxnMolecule rxn) {
        if(reactionTag != null && reactionTag.getAttributes() != null) {
            Node arrowdata = reactionTag.getAttributes().getNamedItem(modifyPropertyKeyCallback("arrowType"));
            if(arrowdata != null) {
                readReactionArrow(reactionTag, rxn);
            }
        }
    }
    
    /**
     * Reads reaction arrow coordinates and type from the attributes of the given tag.
     */
    private void readReactionArrow(Node elem, RxnMolecule rxn) {
        boolean hasAllCoords;
        Double coord;
        DPoint3[] aPoints = {new DPoint3(), new DPoint3()};
        // x1 alone decides whether coordinates are read at all; once the flag turns false, every
        // later coordinate is skipped.
        hasAllCoords = (getTagProperty(elem, modifyPropertyKeyCallback("x1")) != null);
        String tagAttr;
               
        if(hasAllCoords) {
            coord = new Double(getTagProperty(elem, modifyPropertyKeyCallback("x1")));
            aPoints[0].x = coord;
        }
        
        // A missing y1 clears the flag, so the later coordinates are not read either.
        if((tagAttr = getTagProperty(elem, modifyPropertyKeyCallback("y1"))) != null && hasAllCoords) {
            coord = new Double(tagAttr);
            aPoints[0].y = coord;
        } else {
            hasAllCoords = false;
        }
        
        // z1 is read only when x1 and y1 were both present. Its absence does not clear the flag.
        if((tagAttr = getTagProperty(elem, modifyPropertyKeyCallback("z1"))) != null && hasAllCoords) {
            coord = new Double(tagAttr);
            aPoints[0].z = coord;
        }
        
        if ((tagAttr = getTagProperty(elem, modifyPropertyKeyCallback("x2"))) != null && hasAllCoords) {
            coord = new Double(tagAttr);
            aPoints[1].x = coord;
        } else {
            hasAllCoords = false;
        }        
        
        if ((tagAttr = getTagProperty(elem, modifyPropertyKeyCallback("y2"))) != null && hasAllCoords) {
            coord = new Double(tagAttr);
            aPoints[1].y = coord;
        } else {
            hasAllCoords = false;
        }             
        
        if((tagAttr = getTagProperty(elem, modifyPropertyKeyCallback("z2"))) != null && hasAllCoords) {
            coord = new Double(tagAttr);
            aPoints[1].z = coord;
        }
        
        // A non-numeric coordinate text makes the Double constructor throw NumberFormatException,
        // which leaves this method before the arrow is set.
        if (hasAllCoords) {
            rxn.setReactionArrow(aPoints);
        }
        
        // The type attribute takes precedence over arrowType when both are present.
        tagAttr = getTagProperty(elem, modifyPropertyKeyCallback("type"));
        if (tagAttr != null) {
            rxn.setReactionArrowType(tagAttr);
        } else {
            tagAttr = getTagProperty(elem, modifyPropertyKeyCallback("arrowType"));
            if(tagAttr != null) {
                rxn.setReactionArrowType(tagAttr);
            }
        }
    }

    /**
     * Reads array-form atom attributes first, then one atom per atom child. It returns the total
     * count, for example 3 from an atomID list plus 2 atom children gives 5.
     */
    private int readAtomArray(Node elem, Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash,
            Map<MolAtom, String[]> atomParityHash, Map<String, Sgroup> atomSgroupRefHash, Set<MolAtom> atomsWithHcount, Map<MolAtom, String> ligandOrderHash,
            HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash) throws MolFormatException {
        NamedNodeMap attr = elem.getAttributes();
        Map<String, Integer> atomResidueIdHash = new HashMap<String, Integer>();
        // Returns 0 when the atomArray has no atomID attribute, and the array-form attributes are
        // then ignored.
        int na = initUsingAtomArrayAttributes(attr, mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash, atomResidueIdHash, atomsWithHcount);
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node item = nodes.item(i);
            String name = item.getNodeName();
            if (name.equalsIgnoreCase("atom")) {
                readAtom(item, mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash, atomResidueIdHash, atomParityHash, atomsWithHcount, ligandOrderHash, bicycloStereoHash);
                ++na;
            }
        }
        return na;
    }
    
    /**
     * Creates one atom from an atom element and records its id, parity, stereo and ligand-order
     * data in the given maps for readMol0 to apply after bonds are built. Coordinates are read
     * first but set on the atom last.
     */
    private void readAtom(Node elem, Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash,
            Map<String, Sgroup> atomSgroupRefHash, Map<String, Integer> atomResidueIdHash, Map<MolAtom, String[]> atomParityHash,
            Set<MolAtom> atomsWithHcount, Map<MolAtom, String> ligandOrderHash,
            HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash) throws MolFormatException {
        MolAtom a;
        // Starting coordinates come from the new atom, so any axis without an attribute keeps the
        // atom's own value.
        a = PostProcessingUtil.createAtom(mol, atomIdHash, idAtomHash, getTagProperty(elem, "id"));
        final String elementType = getTagProperty(elem, "elementType");
        final Integer formalCharge = PostProcessingUtil.getTagPropertyAsInteger(getTagProperty(elem, "formalCharge"));
        final Integer hydrogenCount = PostProcessingUtil.getTagPropertyAsInteger(getTagProperty(elem, "hydrogenCount"));
        final Integer valenceProp = PostProcessingUtil.getTagPropertyAsInteger(getTagProperty(elem, "mrvValence"));
        final Integer isotope = PostProcessingUtil.getTagPropertyAsInteger(getTagProperty(elem, "isotope"));
        final String residueType = getTagProperty(elem, "residueType");
        final String residueId = getTagProperty(elem, "residueId");
        final String residueAtomName = getTagProperty(elem, "residueAtomName");
        final String sX2 = getTagProperty(elem, "x2");
        final String sY2 = getTagProperty(elem, "y2");
        final String sX3 = getTagProperty(elem, "x3");
        final String sY3 = getTagProperty(elem, "y3");
        final String sZ3 = getTagProperty(elem, "z3");
        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();
        final Integer mrvAtomMap = PostProcessingUtil.getTagPropertyAsInteger(getTagProperty(elem, "mrvMap"));
        final String reactionStereo = getTagProperty(elem, "reactionStereo");
        final String mrvStereoGroup = getTagProperty(elem, "mrvStereoGroup");
        final String mrvSpecIsoSym = getTagProperty(elem, "mrvSpecIsotopeSymbolPreferred");
        final String radical = getTagProperty(elem, "radical");
        final String lonePair = getTagProperty(elem, "lonePair");
        final String rgroupRef = getTagProperty(elem, "rgroupRef");
        final String sgroupRef = getTagProperty(elem, "sgroupRef");
        final String attachmentPoint = getTagProperty(elem, "attachmentPoint");
        final String sgroupAttachmentPoint = getTagProperty(elem, "sgroupAttachmentPoint");
        final String mrvQueryProps = getTagProperty(elem, "mrvQueryProps");
        final String mrvAlias = getTagProperty(elem, "mrvAlias");
        final String mrvExtraLabel = getTagProperty(elem, "mrvExtraLabel");
        final String mrvPseudo = getTagProperty(elem, "mrvPseudo");
        final String mrvSetSeq = getTagProperty(elem, "mrvSetSeq");
        final String mrvExtraLabelSeq = getTagProperty(elem, "mrvSetExtraLabelSeq");
        final String mrvLinkNodeRep = getTagProperty(elem, "mrvLinkNodeRep");
        final String mrvLinkNodeOut = getTagProperty(elem, "mrvLinkNodeOut");
        final String ligandOrder = getTagProperty(elem, "ligandOrder");
        final String attachmentOrder= getTagProperty(elem, "attachmentOrder");
        final String isSelected = getTagProperty(elem, "isSelected");
        // 3D attributes are read after 2D ones, so x3 and y3 override x2 and y2 when both are
        // given. For example, x2=1 with x3=4 gives x=4.
        try {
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
        }
        catch (NumberFormatException ex) {
            throw new MolFormatException("invalid property value");
        }
        // Child tags such as atomParity, scalar and atomBicycloStereo are read before the element
        // type is set.
        if (elem.hasChildNodes()) {
            readAtomInternalTags(elem, a, atomParityHash, bicycloStereoHash);
        }
        if (elementType != null) {
            PostProcessingUtil.setElementType(a, elementType);
        }
        boolean isRgroup = false;
        if (rgroupRef != null) {
            isRgroup = PostProcessingUtil.setAtomRgroupRef(a, rgroupRef);
        }
        // The atom may be replaced here, so every later setter below applies to the atom this call
        // returns.
        if (sgroupRef != null) {
            int i = mol.indexOf(a);
            a = PostProcessingUtil.setAtomSgroupRef(mol, i, sgroupRef, psg, isRgroup, atomIdHash, idAtomHash, atomSgroupRefHash);
        }
        if (attachmentPoint != null) {
            PostProcessingUtil.setAtomAttach(a, attachmentPoint, mol);
        }
        // Uses the same attach helper as attachmentPoint, but also marks the read so that readMol
        // skips R-group attachment conversion.
        if (sgroupAttachmentPoint != null) {
            PostProcessingUtil.setAtomAttach(a, sgroupAttachmentPoint, mol);
            useSgroupAPO = true;
        }
        // When formalCharge is absent, flag mask 0x10000 is set on the atom instead of a charge.
        if (formalCharge != null) {
            a.setCharge((int)formalCharge);
        } else {
            a.setFlags(0x10000, 0x10000);
        }
        // hydrogenCount is a total: implicit H equals the given count minus the explicit count.
        // For example, hydrogenCount 3 with 1 explicit H gives 2 implicit. The atom is also
        // recorded for the valence check.
        if (hydrogenCount != null) {
            final int hx = a.getExplicitHcount();
            a.setImplicitHcount((int)hydrogenCount - hx);
            atomsWithHcount.add(a);
        }
        if (valenceProp != null) {
            a.setValenceProp((int)valenceProp);
        }
        if (isotope != null) {
            a.setMassno((int)isotope);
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
            a.setAtomMap((int)mrvAtomMap);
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
            final int k = Integer.parseInt(mrvSetSeq);
            a.setSetSeq(k);
        }
        if (mrvExtraLabelSeq != null) {
            final int k = Integer.parseInt(mrvExtraLabelSeq);
            a.setExtraLabelSetSeq(k);
        }
        if (mrvLinkNodeRep != null) {
            PostProcessingUtil.setLinkNodeRep(a, mrvLinkNodeRep);
        }
        if (mrvLinkNodeOut != null) {
            this.linkNodeRefNeedsUpdating = PostProcessingUtil.storeLinkNodeOuters(a, mrvLinkNodeOut, this.linkNodeRefNeedsUpdating);
        }
        if (ligandOrder != null) {
            ligandOrderHash.put(a, ligandOrder);
        }
        if (attachmentOrder != null) {
            final int order = Integer.parseInt(attachmentOrder);
            a.setRgroupAttachmentPointOrder(order);
        }
        // The dimension only goes up: it becomes 2 from non-zero x or y unless it is already
        // higher, and any non-zero z makes it 3.
        if ((x != 0.0 || y != 0.0) && this.dimension < 2) {
            this.dimension = 2;
        }
        // z decides 3D by itself, so an atom at (0,0,1) gives dimension 3.
        if (z != 0.0) {
            this.dimension = 3;
        }
        PostProcessingUtil.setSelection(a, isSelected);
        // The molecule's dimension is updated after each atom, so it follows the atoms read so
        // far.
        mol.setDim(this.dimension);
        a.setXYZ(x, y, z);
    }

    /**
     * Bonds come either from the array attributes atomRefs1, atomRefs2 and order, all together, or
     * from bond children; when all three attributes are present, the children are read as well.
     * For example, atomRefs1 and atomRefs2 without order raise the incomplete-specification error.
     */
    private void readBondArray(Node node, List<String> bondAtomRefs1Array, List<String> bondAtomRefs2Array, IntVector bondFlagsArray,
            List<Object[]> bondXPropsArray) throws MolFormatException {
        final boolean containsAtomRefs1 = PostProcessingUtil.readAtomRefs1(getTagProperty(node, "atomRefs1"), bondAtomRefs1Array);
        final boolean containsAtomRefs2 = PostProcessingUtil.readAtomRefs2(getTagProperty(node, "atomRefs2"), bondAtomRefs2Array);
        final boolean containsOrder = PostProcessingUtil.readOrder(getTagProperty(node, "order"), bondFlagsArray, bondXPropsArray);
        // Valid cases are none of the three attributes or all three. Any mix throws.
        if (!containsAtomRefs1 && !containsAtomRefs2 && !containsOrder || (containsAtomRefs1 && containsAtomRefs2 && containsOrder)) {
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node item = nodes.item(i);
                String name = item.getNodeName();
                if (name.equalsIgnoreCase("bond")) {
                    readBond(item, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
                }
            }
            return;
        }
        throw new MolFormatException("<bondArray> with incomplete atomRef*/order specification");
    }

    /**
     * Adds one entry to each of the four parallel lists, so index i across them describes the same
     * bond. Flags are built step by step, and each helper returns the updated value.
     */
    private void readBond(Node elem, List<String> bondAtomRefs1Array, List<String> bondAtomRefs2Array, IntVector bondFlagsArray, List<Object[]> bondXPropsArray)
            throws MolFormatException {
        String atomRef1 = null;
        String atomRef2 = null;
        final String sOrder = getTagProperty(elem, "order");
        final String sConvention = getTagProperty(elem, "convention");
        final String sQueryType = getTagProperty(elem, "queryType");
        final String mrvQueryProps = getTagProperty(elem, "mrvQueryProps");
        String[] dbBondStereoProps = null;
        int flags = 0;
        final String atomRefs2 = getTagProperty(elem, "atomRefs2");
        final String sTopology = getTagProperty(elem, "topology");
        final String mrvSetSeq = getTagProperty(elem, "mrvSetSeq");
        final String mrvReactingCenter = getTagProperty(elem, "mrvReactingCenter");
        final String mrvBold = getTagProperty(elem, "mrvBold");
        final String mrvHashed = getTagProperty(elem, "mrvHashed");
        // atomRefs2 holds two whitespace-separated atom ids, such as "a1 a2".
        if (atomRefs2 != null) {
            final StringTokenizer st = new StringTokenizer(atomRefs2);
            atomRef1 = st.nextToken();
            atomRef2 = st.nextToken();
        }
        if (sOrder != null) {
            flags = PostProcessingUtil.readBondOrder(sOrder, flags);
        }
        if (sConvention != null) {
            flags = PostProcessingUtil.readBondConvention(sConvention, flags);
        }
        if (sTopology != null) {
            flags = PostProcessingUtil.readBondTopology(sTopology, flags);
        }
        if (sQueryType != null) {
            flags = PostProcessingUtil.readBondQueryType(sQueryType, flags);
        }
        // The set sequence goes into the bits from 24 up: the mask clears bits 24 to 29 and k is
        // shifted into place. For example, k=3 adds 0x03000000.
        if (mrvSetSeq != null) {
            final int k = Integer.parseInt(mrvSetSeq);
            flags = ((flags & 0xC0FFFFFF) | k << 24);
        }
        if (mrvReactingCenter != null) {
            flags = PostProcessingUtil.readReactingCenterProperty(mrvReactingCenter, flags);
        }
        // Bold sets bit 30, 0x40000000, and a false value leaves the flags unchanged.
        if (mrvBold != null) {
            final boolean bold = Boolean.parseBoolean(mrvBold);
            if (bold) {
                flags = ((flags & 0xBFFFFFFF) | 0x40000000);
            }
        }
        // Hashed sets the sign bit: the mask keeps bits 0 to 30, then Integer.MIN_VALUE adds bit
        // 31.
        if (mrvHashed != null && Boolean.parseBoolean(mrvHashed)) {
            flags = ((flags & Integer.MAX_VALUE) | Integer.MIN_VALUE);
        }
        if (elem.hasChildNodes()) {
            NodeList nodes = elem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node item = nodes.item(i);
                String s = item.getNodeName();
                // A bondStereo either gives convention and conventionValue attributes or holds the
                // stereo value as text.
                if (s.equalsIgnoreCase("bondStereo")) {
                    final String conv = getTagProperty(item, "convention");
                    final String val = getTagProperty(item, "conventionValue");
                    // If either attribute is missing, the value comes from the first text child.
                    // With atomRefs4 it describes double-bond stereo; otherwise it goes into the
                    // flags.
                    if (conv == null || val == null) {
                        if (!item.hasChildNodes()) {
                            throw new MolFormatException("empty <bondStereo> element");
                        }
                        NodeList subnodes = item.getChildNodes();
                        for (int j = 0; j < subnodes.getLength(); ++j) {
                            Node subitem = subnodes.item(j);
                            if (subitem.getNodeType() == Node.TEXT_NODE) {
                                s = subitem.getNodeValue().trim();
                                break;
                            }
                        }
                        final String atomRefs4 = getTagProperty(item, "atomRefs4");
                        // Double-bond stereo is kept apart from the flags and travels as the
                        // second xprops entry.
                        if (atomRefs4 != null) {
                            final String[] refs = PostProcessingUtil.getRefsArray(atomRefs4);
                            dbBondStereoProps = PostProcessingUtil.readDbBondStereo(refs, s);
                        } else {
                            flags = PostProcessingUtil.setStereoValue(flags, s);
                        }
                    } else {
                        flags = PostProcessingUtil.readStereoValue(flags, conv, val);
                    }
                }
            }
        }
        // Checked only after the stereo children, so a bond without atomRefs2 fails here.
        if (atomRef1 == null || atomRef2 == null) {
            throw new MolFormatException("Less than two atomRefs defined");
        }
        bondAtomRefs1Array.add(atomRef1);
        bondAtomRefs2Array.add(atomRef2);
        bondFlagsArray.add(flags);
        // xprops has one slot for the query props, which may be null, plus a second only when
        // double-bond stereo was read.
        final Object[] xprops = new Object[1 + (dbBondStereoProps == null ? 0 : 1)];
        xprops[0] = mrvQueryProps;
        if (xprops.length > 1) {
            xprops[1] = dbBondStereoProps;
        }
        bondXPropsArray.add(xprops);
    }

    /**
     * Creates the Sgroup described by a nested molecule element, attaches it under psg and
     * recurses into its own nested molecule elements with the new Sgroup as parent. Superatom
     * contents are read separately by readSuperatomSgroup.
     */
    private void readSubMolecule(Node elem, String nodeName, Molecule mol, Sgroup psg, Map<String, MolAtom> idAtomHash, Map<String, MolAtom> idAtomHash0,
            Map<String, Sgroup> atomSgroupRefHash, Map<String, Sgroup> atomSgroupRefHash0, Map<String, IntVector> bondListIdHash,
            Map<String, IntVector> correspondenceIdHash) throws MolFormatException {
        // Callers here always pass a name matching molecule, so this reduces to whether the
        // element has children.
        final boolean isParentSgroup = !nodeName.equalsIgnoreCase("molecule") || elem.hasChildNodes();
        // Falls back to the enclosing molecule's Sgroup map when this element has recorded no
        // Sgroup references of its own, for example inside a superatom.
        final Map<String, Sgroup> sghash = (atomSgroupRefHash.isEmpty() && atomSgroupRefHash0 != null) ? atomSgroupRefHash0 : atomSgroupRefHash;
        String role = getTagProperty(elem, "role");
        final String id = PostProcessingUtil.getMolID(getTagProperty(elem, "id"), getTagProperty(elem, "molID"));
        Molecule parentMol = mol;
        // For an RgMolecule the Sgroups go on its root molecule.
        if (mol instanceof RgMolecule) {
            parentMol = ((RgMolecule)mol).getRoot();
        }
        // The role decides which reader runs. Roles not named below still get an Sgroup from
        // createSgroup and the general attributes, but no members.
        if (PostProcessingUtil.isAcceptableRole(id, role)) {
            final Sgroup sg = PostProcessingUtil.createSgroup(psg, sghash, role, id, parentMol);
            final String title = PostProcessingUtil.readGeneralSgroupAttributes(getTagProperty(elem, "title"), getTagProperty(elem, "charge"), sg);
            if (sg instanceof SuperatomSgroup) {
                readSuperatomSgroup(sg, elem);
            }
            if (role.equals("MultipleSgroup")) {
                readMultipleSgroup(elem, idAtomHash, idAtomHash0, sghash, sg, title, parentMol, id, psg);
            } else if (role.equals("SuperatomSgroup")) {
                readSuperatomSgroup(psg, sg, elem, sghash, idAtomHash, parentMol);
            } else if (role.equals("DataSgroup")) {
                readDataSgroup(parentMol, elem, idAtomHash0, idAtomHash, sg, sghash, id, psg);
            } else if (role.equals("ComponentSgroup") || role.equals("MixtureSgroup") || role.equals("FormulationSgroup") || role.equals("GenericSgroup")
                    || role.equals("MerSgroup") || role.equals("MonomerSgroup")) {
                readSimpleSgroups(idAtomHash0, idAtomHash, elem, role, sg, parentMol, id, psg, sghash);
            } else if (PostProcessingUtil.getPolymerFromName(role) > -1) {
                readPolymerSgroup(idAtomHash0, idAtomHash, elem, parentMol, role, sg, correspondenceIdHash, id, bondListIdHash, sghash, psg);
            } else if (role.equals("MulticenterSgroup")) {
                PostProcessingUtil.readMulticenterSgroup(getTagProperty(elem, "atomRefs"), getTagProperty(elem, "center"), sg, id, psg, sghash, idAtomHash, idAtomHash0,
                        parentMol);
            }
        }
        // Superatom children were read by readSuperatomSgroup into their own molecule, so they are
        // not walked again here.
        if ("SuperatomSgroup".equals(role)) {
            return;
        }
        if (!isParentSgroup) {
            return;
        }
        final NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            final Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                nodeName = node.getNodeName();
                if (nodeName.equalsIgnoreCase("molecule")) {
                    // Children are read with the Sgroup registered under this id as parent, so
                    // nesting in the XML becomes Sgroup nesting.
                    readSubMolecule(node, nodeName, parentMol, sghash.get(id), idAtomHash, idAtomHash0, atomSgroupRefHash, atomSgroupRefHash0, bondListIdHash, correspondenceIdHash);
                }
            }
        }
    }    

    /**
     * Builds a repeating-unit Sgroup from atomRefs. Its correspondence and bondList are stored by
     * id, to be resolved by processBondCorrespondence once bonds exist.
     */
    private void readPolymerSgroup(Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, Node elem, Molecule parentMol, String role, final Sgroup sg,
            Map<String, IntVector> correspondenceIdHash, final String id, Map<String, IntVector> bondListIdHash, Map<String, Sgroup> sghash, Sgroup psg) throws MolFormatException {
        final SelectionMolecule smol = new SelectionMolecule();
        PostProcessingUtil.readSelectionMol(getTagProperty(elem, "atomRefs"), smol, idAtomHash, idAtomHash0);
        RepeatingUnitSgroup csg = PostProcessingUtil.createRUSgroup(parentMol, role, sg, smol);
        // Bond lists are kept as raw indexes here because the bonds may not be built yet.
        correspondenceIdHash.put(id, PostProcessingUtil.readBondList(getTagProperty(elem, "correspondence")));
        bondListIdHash.put(id, PostProcessingUtil.readBondList(getTagProperty(elem, "bondList")));
        PostProcessingUtil.readConnectivity(getTagProperty(elem, "connect"), csg);
        readBracketInfo(elem, csg);
        // Stores the new Sgroup under the id, in place of whatever createSgroup registered, so
        // children and later lookups get it.
        sghash.put(id, csg);
        if (psg != null) {
            psg.addChildSgroup(csg);
        }
    }

    /**
     * Handles component, mixture, formulation, generic, mer and monomer roles the same way,
     * differing only by role, then reads brackets.
     */
    private void readSimpleSgroups(Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, Node elem, String role, Sgroup sg, Molecule parentMol,
            final String id, Sgroup psg, Map<String, Sgroup> sghash) throws MolFormatException {
        Sgroup csg = PostProcessingUtil.createSimpleSgroup(idAtomHash0, idAtomHash, getTagProperty(elem, "atomRefs"), role, sg, parentMol, id, psg, sghash);
        readBracketInfo(elem, csg);
    }

    /**
     * Builds a data Sgroup from attributes. x and y are parsed as required numbers. The data value
     * comes from fieldData, then fieldData1, fieldData2 and so on, one line each, until a key is
     * missing.
     */
    private void readDataSgroup(Molecule parentMolecule, Node elem, Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, Sgroup sg,
            Map<String, Sgroup> sghash, String id, Sgroup psg) throws MolFormatException {
        final DataSgroup dsg = PostProcessingUtil.createDataSgroup(parentMolecule, getTagProperty(elem, "atomRefs"), idAtomHash0, idAtomHash, sg);
        dsg.setFieldName(getTagProperty(elem, "fieldName"));
        dsg.setFieldType(getTagProperty(elem, "fieldType"));
        dsg.setUnits(getTagProperty(elem, "units"));
        dsg.setX(Double.parseDouble(getTagProperty(elem, "x")));
        dsg.setY(Double.parseDouble(getTagProperty(elem, "y")));
        // Detached unless the attribute is exactly false, in any case. Absolute unless placement
        // is exactly Relative. Units are shown only for the exact text Unit displayed.
        dsg.setDataDetached(!"false".equalsIgnoreCase(getTagProperty(elem, "dataDetached")));
        dsg.setAbsolutePlacement(!"Relative".equals(getTagProperty(elem, "placement")));
        dsg.setUnitDisplayed("Unit displayed".equals(getTagProperty(elem, "unitsDisplayed")));
        final Integer dispChars = PostProcessingUtil.getTagPropertyAsInteger(getTagProperty(elem, "displayedChars"));
        if (dispChars != null) {
            dsg.setDisplayedChars((int)dispChars);
        }
        final Integer dispLines = PostProcessingUtil.getTagPropertyAsInteger(getTagProperty(elem, "displayedLines"));
        if (dispLines != null) {
            dsg.setDisplayedLines((int)dispLines);
        }
        final String tag = getTagProperty(elem, "tag");
        if (tag != null) {
            // Only the first character of the tag attribute is kept.
            dsg.setTag((char)tag.charAt(0));
        }
        final Integer pos = PostProcessingUtil.getTagPropertyAsInteger(getTagProperty(elem, "pos"));
        if (pos != null) {
            dsg.setPos((int)pos);
        }
        final String context = getTagProperty(elem, "context");
        if (context != null) {
            dsg.setContext(context);
        }
        dsg.setQueryCode(getTagProperty(elem, "queryType"));
        dsg.setQueryOp(getTagProperty(elem, "queryOp"));
        dsg.setChargeLocation(sg.getChargeLocation());
        // The first key has no suffix, then numbering starts at 1. For example, fieldData,
        // fieldData1 and fieldData2 give three lines, and a gap at fieldData1 stops after one
        // line.
        int lineNo = 0;
        String lNoS = (lineNo == 0 ? "" : Integer.toString(lineNo));
        for (String nextLine = getTagProperty(elem, "fieldData" + lNoS); nextLine != null; nextLine = getTagProperty(elem, "fieldData" + lNoS)) {
            dsg.addDataLine(nextLine);
            lNoS = (++lineNo == 0) ? "" : Integer.toString(lineNo);
        }
        // When no fieldType was given and the data reads as a URL, field type 4 is set.
        if (getTagProperty(elem, "fieldType") == null && TextUtils.isURL(dsg.getData())) {
            dsg.setFieldType(4);
        }
        sghash.put(id, dsg);
        if (psg != null) {
            psg.addChildSgroup(dsg);
        }
    }

    /**
     * Collects the atoms in atomRefs into a selection, lets the helper build the multiple Sgroup
     * with the title and parent, then adds its brackets.
     */
    private void readMultipleSgroup(Node elem, Map<String, MolAtom> idAtomHash, Map<String, MolAtom> idAtomHash0, Map<String, Sgroup> sghash, Sgroup sg, String title,
            Molecule parentMol, final String id, Sgroup psg) throws MolFormatException {
        final SelectionMolecule smol = new SelectionMolecule();
        PostProcessingUtil.readSelectionMol(getTagProperty(elem, "atomRefs"), smol, idAtomHash, idAtomHash0);
        MultipleSgroup mulsg = PostProcessingUtil.readMultipleSgroup(sghash, sg, title, parentMol, id, psg, smol);
        readBracketInfo(elem, mulsg);
    }

    /**
     * Reads label attributes for a superatom. labelCenter AUTO becomes -1, any other value is
     * parsed as an integer, and a missing attribute leaves the center unchanged.
     */
    private void readSuperatomSgroup(Sgroup sg, Node elem) {
        SgroupAtom supat = ((SuperatomSgroup) sg).getSuperAtom();
        supat.setLeftName(getTagProperty(elem, "leftName"));
        supat.setRightName(getTagProperty(elem, "rightName"));
        String center = getTagProperty(elem, "labelCenter");
        if (center != null) {
            if (center.equals("AUTO")) {
                supat.setLabelCenter(-1);
            }
            else {
                int k = Integer.parseInt(center);
                supat.setLabelCenter(k);
            }
        }
    }

    /**
     * Reads a superatom's child elements into a separate Molecule with this Sgroup as parent,
     * passing the outer id maps so references can reach atoms of the enclosing molecule, and then
     * hands both to the helper.
     */
    private void readSuperatomSgroup(Sgroup psg, Sgroup sg, Node elem, Map<String, Sgroup> atomSgroupRefHash, Map<String, MolAtom> idAtomHash, Molecule parentMol)
            throws MolFormatException {
        if (psg != null) {
            psg.addChildSgroup(sg);
        }
        if (elem.hasChildNodes()) {
            final Molecule smol0 = new Molecule();
            readMol0(elem.getChildNodes(), smol0, sg, idAtomHash, atomSgroupRefHash);
            PostProcessingUtil.readSuperatomSgroup(sg, parentMol, smol0);
        }
    }

    /**
     * Each element child goes to readDisplayInfo, so non-bracket children such as nested molecules
     * are passed in too.
     */
    private void readBracketInfo(Node elem, Sgroup csg) throws MolFormatException {
        final NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            final Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                readDisplayInfo(child, csg);
            }
        }
    }

    /**
     * Only the exact value true turns absolute stereo on; any other value turns it off, and a
     * missing attribute leaves it unchanged.
     */
    private void readAbsStereo(NamedNodeMap attr, Molecule mol) {
        if (attr != null) {
            final Node absc = attr.getNamedItem("absStereo");
            if (absc != null) {
                mol.setAbsStereo(absc.getNodeValue().equals("true"));
            }
        }
    }
    
    /**
     * Reads the space-separated array form of atom attributes. atomID must be present: it creates
     * the atoms and gives their count, and every other attribute is applied in that atom order.
     * Without atomID, nothing is read and 0 is returned.
     */
    private int initUsingAtomArrayAttributes(NamedNodeMap attr, Molecule mol, Sgroup psg,
            Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash,
            Map<String, Integer> atomResidueIdHash, Set<MolAtom> atomsWithHcount)
            throws MolFormatException {
        Node item;
        int na = 0;
        if ((item = attr.getNamedItem("atomID")) != null) {
            na = PostProcessingUtil.readAtomIdentifiers(mol, atomIdHash, idAtomHash, item.getNodeValue());
            if ((item = attr.getNamedItem("elementType")) != null) {
                PostProcessingUtil.readElementTypes(mol, item.getNodeValue());
            }
            boolean[] isRgroup = null;
            // R-group flags from rgroupRef are passed on to the Sgroup reference reader.
            if ((item = attr.getNamedItem("rgroupRef")) != null) {
                isRgroup = PostProcessingUtil.readRgroupReferences(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("sgroupRef")) != null) {
                PostProcessingUtil.readSgroupReferences(mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash, isRgroup, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("attachmentPoint")) != null) {
                PostProcessingUtil.readAttachmentPoints(mol, item.getNodeValue());
            }
            // Same parser as attachmentPoint, but the flag makes readMol skip R-group attachment
            // conversion.
            if ((item = attr.getNamedItem("sgroupAttachmentPoint")) != null) {
                useSgroupAPO = true;
                PostProcessingUtil.readAttachmentPoints(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("attachmentOrder")) != null) {
                PostProcessingUtil.readAttachmentOrders(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("isotope")) != null) {
                PostProcessingUtil.readIsotopes(mol, item.getNodeValue());
            }
            // When formalCharge is missing, initCharges runs instead, as readAtom sets a flag when
            // an atom has no charge.
            if ((item = attr.getNamedItem("formalCharge")) != null) {
                PostProcessingUtil.readFormalCharges(mol, item.getNodeValue());
            } else {
                PostProcessingUtil.initCharges(mol);
            }
            if ((item = attr.getNamedItem("hydrogenCount")) != null) {
                PostProcessingUtil.readHydrogenCounts(mol, atomsWithHcount, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvValence")) != null) {
                PostProcessingUtil.readMrvValences(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("residueType")) != null) {
                PostProcessingUtil.readResidueTypes(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("residueId")) != null) {
                PostProcessingUtil.readResidueIdentifiers(mol, atomResidueIdHash, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("residueAtomName")) != null) {
                PostProcessingUtil.readResidueAtomNames(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvMap")) != null) {
                PostProcessingUtil.readMrvMappings(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("reactionStereo")) != null) {
                PostProcessingUtil.readReactionStereos(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvStereoGroup")) != null) {
                PostProcessingUtil.readMrvStereoGroups(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvSpecIsotopeSymbolPreferred")) != null) {
                PostProcessingUtil.readMrvSpecIsotopes(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("radical")) != null) {
                PostProcessingUtil.readRadicals(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("lonePair")) != null) {
                PostProcessingUtil.readLonePairs(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvQueryProps")) != null) {
                PostProcessingUtil.readMrvQueryProps(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvAlias")) != null) {
                PostProcessingUtil.readMrvAliasValuels(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvExtraLabel")) != null) {
                PostProcessingUtil.readMrvExtraLabels(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvPseudo")) != null) {
                PostProcessingUtil.readMrvPseudos(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvSetSeq")) != null) {
                PostProcessingUtil.readMrvSetSeq(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvSetExtraLabelSeq")) != null) {
                PostProcessingUtil.readMrvSetExtraLabelSeq(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvLinkNodeRep")) != null) {
                PostProcessingUtil.readMrvLinkNodeRepetitions(mol, item.getNodeValue());
            }
            if ((item = attr.getNamedItem("mrvLinkNodeOut")) != null) {
                this.linkNodeRefNeedsUpdating = PostProcessingUtil.readMrvLinkNodeOutValues(mol, item.getNodeValue(), this.linkNodeRefNeedsUpdating);
            }
            if ((item = attr.getNamedItem("isSelected")) != null) {
                PostProcessingUtil.readIsSelected(mol, item.getNodeValue());
            }
            // Coordinates are read last, once the atoms exist.
            readCoordinates(attr, mol);
        }
        else {
            return 0;
        }
        return na;
    }

    /**
     * Tries the six attribute names x2, y2, z2, x3, y3 and z3 in that order, letting the helper
     * update the dimension each time. With both 2D and 3D attributes, the 3D ones are applied
     * second.
     */
    private void readCoordinates(NamedNodeMap attr, Molecule mol) {
        for (int i = 2; i <= 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                // 120 is the character code of x, so j from 0 to 2 gives x, y and z.
                final char c = (char)(120 + j);
                Node item;
                if ((item = attr.getNamedItem(String.valueOf(c) + i)) != null) {
                    final String value = item.getNodeValue();
                    this.dimension = PostProcessingUtil.readCoordinates(mol, this.dimension, i, j, value);
                }
            }
        }
    }

    /**
     * Reads an atom's parity, scalar properties and bicyclo stereo children. Parity and bicyclo
     * data are stored in the maps for readMol0 to apply after bonds are built.
     */
    private void readAtomInternalTags(Node elem, MolAtom a, Map<MolAtom, String[]> atomParityHash, HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash) throws MolFormatException {
        NodeList nodes = elem.getChildNodes();
        ArrayList<BicycloStereoIndexDescriptor> list = new ArrayList<BicycloStereoIndexDescriptor>();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node item = nodes.item(i);
            String s = item.getNodeName();
            if (s.equalsIgnoreCase("atomParity")) {
                PostProcessingUtil.readAtomParity(PostProcessingUtil.getRefsArray(getTagProperty(item, "atomRefs4")), readNodeValue(item), a, atomParityHash);
            }
            if (s.equalsIgnoreCase("scalar")) {
                PostProcessingUtil.readAtomProperties(getTagProperty(item, "title"), getTagProperty(item, "value"), getTagProperty(item, "dataType"), a);
            }
            if (s.equalsIgnoreCase("atomBicycloStereo")) {
                list.add(PostProcessingUtil.readAtomBicycloStereo(getTagProperty(item, "connectionAtom"), PostProcessingUtil.getRefsArray(getTagProperty(item, "lowBridge")), PostProcessingUtil.getRefsArray(getTagProperty(item, "highBridge")), readNodeValue(item)));
            }
        }
        // Every atom with children gets an entry, null when it has no bicyclo stereo child.
        bicycloStereoHash.put(a, list.size() > 0 ? list : null);
    }

    /**
     * Returns the trimmed text of the first text child, or null when there is none.
     */
    private String readNodeValue(Node elem) {
        String s = null;
        if (elem.hasChildNodes()) {
            NodeList nodes = elem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node item = nodes.item(i);
                if (item.getNodeType() == Node.TEXT_NODE) {
                    s = item.getNodeValue().trim();
                    break;
                }
            }
        }
        return s;
    }

    /**
     * Each child with a coordinates attribute is parsed as six numbers, and only an MBracket child
     * without coordinates is added to the Sgroup.
     */
    private void readDisplayInfo(Node elem, Sgroup csg) throws MolFormatException {
        // Fewer than six tokens make nextToken throw NoSuchElementException, which is not a
        // MolFormatException.
        final String coordinates = getTagProperty(elem, "coordinates");
        if (coordinates != null) {
            final StringTokenizer st = new StringTokenizer(coordinates);
            DPoint3 p1 = new DPoint3();
            p1.x = Double.parseDouble(st.nextToken());
            p1.y = Double.parseDouble(st.nextToken());
            p1.z = Double.parseDouble(st.nextToken());
            DPoint3 p2 = new DPoint3();
            p2.x = Double.parseDouble(st.nextToken());
            p2.y = Double.parseDouble(st.nextToken());
            p2.z = Double.parseDouble(st.nextToken());
        }
        else if (elem.getNodeName().equalsIgnoreCase("MBracket") && elem.getNodeName().equalsIgnoreCase("MBracket")) {
            final MBracket mo = new MBracket();
            initGraphicsObject(elem, mo, null);
            csg.addBracket(mo);
        }
    }

    /**
     * Reads point children first, which may put Field values into attrHash, then copies the
     * element's attributes over them, so an attribute wins over a Field of the same name.
     */
    protected void initGraphicsObject(Node elem, MObject o, Map<String, MObject> objHash) throws MolFormatException {
        this.attrHash.clear();
        MPoint[] points = readGraphicsObject(elem, true);
        addTagProperties(elem, this.attrHash);
        PostProcessingUtil.initGraphicsObject(this.attrHash, o, objHash, points);
    }

    /**
     * Turns each known point child into an entry in the returned array, in document order.
     * Atom-set and flow base points also update the shared collections, and Field children fill
     * attrHash.
     */
    private MPoint[] readGraphicsObject(Node elem, boolean add) throws MolFormatException {
        List<MPoint> points = new ArrayList<MPoint>();
        final NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            final Node node = nodes.item(i);
            final String s = node.getNodeName();
            if (s.equalsIgnoreCase("MAtomSetPoint")) {
                // The helper returns the collection to keep, so the field is replaced on each
                // call.
                atomSetPointVector = PostProcessingUtil.readMAtomSetPoint(atomSetPointVector, add, points,
                        getTagProperty(node, "atomRefs"), PostProcessingUtil.getTagPropertyAsDoubleArray(getTagProperty(node, "weights")));
            }
            else if (s.equalsIgnoreCase("MEFlowBasePoint")) {
                eflowBasePointVector = PostProcessingUtil.readMEFlowBasePoint(eflowBasePointVector, add, points, getTagProperty(node, "atomRef"));
            }
            else if (s.equalsIgnoreCase("MMidPoint")) {
                PostProcessingUtil.readMMidPoint(add, points, getTagProperty(node, "pos"),
                        getTagProperty(node, "lineRef"));
            }
            else if (s.equalsIgnoreCase("MRectanglePoint")) {
                PostProcessingUtil.readMRectanglePoint(add, points, getTagProperty(node, "pos"),
                        getTagProperty(node, "rectRef"));
            }
            else if (s.equalsIgnoreCase("MPoint")) {
                PostProcessingUtil.readMPoint(add, points, 
                        getTagProperty(node, "x"), getTagProperty(node, "y"), getTagProperty(node, "z"));
            }
            else if (s.equalsIgnoreCase("Field")) {
                readField(node);
            }
        }
        return PostProcessingUtil.toArray(points);
    }

    /**
     * Joins the values of the Field's child nodes, unescapes the result with EncodingUtil and
     * stores it under the Field's name attribute.
     */
    private void readField(Node node) {
        String name = getTagProperty(node, "name");
        NodeList datanodes = node.getChildNodes();
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < datanodes.getLength(); ++j) {
            Node datanode = datanodes.item(j);
            String v = datanode.getNodeValue();
            sb.append(v);
        }
        String v = EncodingUtil.unescape(sb.toString());
        this.attrHash.put(name, v);
    }

    /**
     * Returns null when the node has no attributes or lacks the key. Lookup is by exact name.
     */
    protected static String getTagProperty(Node elem, String key) {
        final NamedNodeMap attr = elem.getAttributes();
        if (attr != null) {
            final Node node = attr.getNamedItem(key);
            if (node != null) {
                return node.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Copies every attribute into the map; an existing key is overwritten with the attribute's
     * value.
     */
    protected void addTagProperties(Node node, Map<String, String> hash) {
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); ++i) {
            Node attr = attrs.item(i);
            String key = attr.getNodeName();
            String val = attr.getNodeValue();
            hash.put(key, val);
        }
    }

    /**
     * Subclasses may override this to change the prefix used for arrow element and attribute
     * names, which defaults to marvin: as in marvin:x1.
     */
    protected String modifyPropertyKeyCallback(String key) {
        return "marvin:" + key;
    }
}
