/*
 * Reads Marvin XML into an MDocument. readDocument parses the input into a DOM tree, clears or
 * creates the target document and dispatches on the root element. A cml root is scanned for its
 * first MDocument, molecule or reaction child; any other root goes through readHeadlessMRV. An
 * MDocument element is read in order: document settings first, then each child becomes a chemical
 * structure, molecule movie, property or graphics object. The first structure and the first movie
 * take the document's main slots. References between graphics objects, gathered in a shared map,
 * are resolved after all children are read, and the whole document is post-processed before it is
 * returned.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Marvin XML Importer class
 */
public class MrvImport extends CMLImport {

    /**
     * One factory per importer; its features are set again on every readDocument call before a
     * builder is created.
     */
    private DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

    @Override
    public boolean isDocumentImporter() {
        // Tells callers that this importer fills a whole document through readDocument.
        return true;
    }


    @Override
    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        // Reset on every read so that a value left by a previous document is not passed on to
        // postProcessDocument.
        useSgroupAPO = false;
        DocumentBuilder builder;
        Document xmldoc;

        try {
            // no external entities or DTDs
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builder = docBuilderFactory.newDocumentBuilder();
            // I/O errors propagate unchanged; parser configuration and SAX errors are wrapped in
            // MolFormatException below.
            xmldoc = builder.parse(getMolInputStream());
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }

        // With a null argument, a fresh document is created with an empty Molecule as its main
        // graph; an existing document is cleared and reused.
        if (doc == null) { doc = new MDocument(new Molecule());
        } else { doc.clear(); }
        doc.setInputFormat("mrv");
        readMRV(xmldoc.getDocumentElement(), doc);
        PostProcessingUtil.postProcessDocument(doc, useSgroupAPO);
        return doc;
    }

    private void readHeadlessMRV(Element e, MDocument doc)
        throws MolFormatException
    {
        // Lowercasing makes the root match ignore case, unlike the child names checked in readMRV,
        // which must match exactly.
        String tagname = e.getTagName().toLowerCase();
        Node node;
        Molecule mol;

        if (!(e instanceof Node)) {
            throw new MolFormatException("Element '" + tagname + "' is not a node.");
        }
        node = (Node) e;
        if (tagname.equals("mdocument")) {
            // top-level!
            readMDocument(node, doc);
            return;
        }
        // The main graph must be a Molecule or a subclass for this cast to succeed.
        mol = (Molecule) doc.getMainMoleculeGraph();
        if (tagname.equals("molecule")) {
            // A reaction main graph is replaced by a new plain Molecule before molecule content is
            // read into it; reaction tags below do the reverse. An unrecognised root tag leaves
            // the cleared document unchanged.
            if ((mol instanceof RxnMolecule)) {
                doc.setMainMoleculeGraph((mol = new Molecule()));
            }
            readMolecule(node, mol);
            return;
        }
        Map objHash = new Hashtable();
        if (tagname.equals("reactionscheme")) {
            if (!(mol instanceof RxnMolecule)) {
                mol = new RxnMolecule();
                doc.setMainMoleculeGraph(mol);
            }
            readReactionScheme(node, (RxnMolecule) mol);
            return;
        }
        if (tagname.equals("reaction")) {
            if (!(mol instanceof RxnMolecule)) {
                mol = new RxnMolecule();
                doc.setMainMoleculeGraph(mol);
            }
            readReaction(node, (RxnMolecule) mol);
            return;
        }
    }

    private void readMRV(Element e, MDocument doc) throws MolFormatException
    {
        // Any root other than cml, ignoring case, is treated as a bare MDocument, molecule or
        // reaction element.
        if (!e.getTagName().equalsIgnoreCase("cml")) {
            readHeadlessMRV(e, doc);
            return;
        }
        NodeList nodes = e.getChildNodes();
        if (nodes.getLength() == 0) { return; }
        Node item;
        Molecule mol;

        // Advances to the first child named exactly MDocument or molecule, or whose name starts
        // with reaction. Whitespace text nodes are passed over because their name, #text, matches
        // none of these.
        for (item = nodes.item(0); item != null &&
                 !item.getNodeName().equals("MDocument") &&
                 !item.getNodeName().equals("molecule") &&
                 !item.getNodeName().startsWith("reaction");
             item = item.getNextSibling()) {}

        // No such child means the document stays empty.
        if (item == null) { return; }
        if (item.getNodeName().equals("MDocument")) {
            // top-level!
            readMDocument(item, doc);
            return;
        }
        mol = (Molecule) doc.getMainMoleculeGraph();
        if (item.getNodeName().equals("molecule")) {
            if ((mol instanceof RxnMolecule)) {
                doc.setMainMoleculeGraph((mol = new Molecule()));
            }
            readMolecule(item, mol);
            return;
        }
        // A stop on another reaction-prefixed name, such as reactionList, matches neither branch.
        // The method then returns without reading anything, even if a later sibling is an
        // MDocument.
        if (item.getNodeName().equals("reactionScheme")) {
            if (!(mol instanceof RxnMolecule)) {
                mol = new RxnMolecule();
                doc.setMainMoleculeGraph(mol);
            }
            readReactionScheme(item, mol);
            return;
        }
        if (item.getNodeName().equals("reaction")) {
            if (!(mol instanceof RxnMolecule)) {
                mol = new RxnMolecule();
                doc.setMainMoleculeGraph(mol);
            }
            readReaction(item, mol);
            return;
        }
    }

    private void readMDocument(Node node, MDocument doc)
        throws MolFormatException
    {
        boolean mainadded = false;
        boolean mainmmmadded = false;
        NodeList nodes;
        // Cleared so that points gathered during an earlier read are not handed to
        // endObjectReading for this document.
        atomSetPointVector = null;
        eflowBasePointVector = null;
        {
            // Colors, fonts, line thickness and page layout are read from the MDocument element
            // itself before its children.
            readMDocumentSettings(node, doc);

            int nmcs = 0;
            nodes = node.getChildNodes();
            // One map is shared by every initGraphicsObject call and by endObjectReading, so
            // objects can refer to objects that appear later in the file.
            Map objHash = new HashMap();
            try {
                for (int i = 0; i < nodes.getLength(); ++i) {
                    Node item = nodes.item(i);
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        MObject mo = null;
                        Molecule mol = null;
                        MMoleculeMovie mmm = null;
                        String s = item.getNodeName();
                        if (s.equalsIgnoreCase("MChemicalStruct")) {
                            // Only the first MChemicalStruct may reuse the document's existing
                            // main graph, and only when it is a Molecule; later ones get null and
                            // are built from new objects.
                            MoleculeGraph m = (nmcs == 0) ? doc.getMainMoleculeGraph() : null;
                            if (!(m instanceof Molecule)) { m = null; }
                            ++nmcs;
                            MChemicalStruct mcs = readChemicalStruct(item, (Molecule) m);
                            mo = mcs;
                            if (mcs != null) {
                                mol = (Molecule) mcs.getMoleculeGraph();
                            }
                            MolImportUtil.fixBeilsteinRDF(mol);
                        } else if (s.equalsIgnoreCase("propertyList")) {
                            NodeList props;

                            props = item.getChildNodes();
                            MProp prop = null;
                            String key;

                            // Only the viewEulerAngles and scale properties are stored on the
                            // document; other property entries are ignored.
                            for (int j = 0; j < props.getLength(); ++j) {
                                if (props.item(j).getNodeName().
                                        equalsIgnoreCase("property")) {
                                    key = props.item(j).getAttributes().
                                            getNamedItem("dictRef").getNodeValue();
                                    if (key.equalsIgnoreCase("viewEulerAngles")) {

                                        Node arrayNode =
                                                getNodeWithName(props.item(j).
                                                getChildNodes(), "array");

                                        // A non-numeric size raises NumberFormatException, an
                                        // IllegalArgumentException, so it is wrapped as
                                        // MolFormatException by the catch below.
                                        Integer size =
                                                new Integer(
                                                        arrayNode.
                                                        getAttributes().
                                                        getNamedItem("size").
                                                        getNodeValue());
                                        // The array's text content is parsed into a double array
                                        // of the declared size.
                                        prop = new MDoubleArrayProp(arrayNode.
                                                getFirstChild().getNodeValue(), size.
                                                intValue(), -1);
                                        doc.properties().set(key, prop);
                                    }
                                    // A separate if rather than else-if, but the two keys differ,
                                    // so at most one branch applies to each property.
                                    if (key.equalsIgnoreCase("scale")) {
                                        Node scalarNode =
                                                getNodeWithName(props.item(j).
                                                getChildNodes(), "scalar");
                                        prop =
                                                new MDoubleProp(scalarNode.
                                                getFirstChild().getNodeValue());
                                        doc.properties().set("scale", prop);
                                    }
                                }
                            }
                        } else if (s.equalsIgnoreCase("MMoleculeMovie")) {
                            // The movie is kept in mmm as well, so the placement step can tell it
                            // apart from graphics objects.
                            mo = mmm = readMoleculeMovie(item);
                        } else if (s.equalsIgnoreCase("MPolyline")) {
                            mo = new MPolyline();
                            // Each graphics object is created empty and filled from the element;
                            // the shared map records it for later reference resolution.
                            initGraphicsObject(item, mo, objHash);
                        } else if (s.equalsIgnoreCase("MEFlow")) {
                            mo = new MEFlow();
                            initGraphicsObject(item, mo, objHash);
                        } else if (s.equalsIgnoreCase("MRectangle")) {
                            mo = new MRectangle();
                            initGraphicsObject(item, mo, objHash);
                        } else if (s.equalsIgnoreCase("MTextBox")) {
                            mo = new MTextBox();
                            initGraphicsObject(item, mo, objHash);
                        } else if (s.equalsIgnoreCase("MBracket")) {
                            mo = new MBracket();
                            initGraphicsObject(item, mo, objHash);
                        } else if (s.equalsIgnoreCase("MNameTextBox")) {
                            mo = new MNameTextBox();
                            initGraphicsObject(item, mo, objHash);
                        } else if (s.equalsIgnoreCase("MRoundedRectangle")) {
                            mo = new MRoundedRectangle();
                            initGraphicsObject(item, mo, objHash);
                        } else if (s.equalsIgnoreCase("MEllipse")) {
                            mo = new MEllipse();
                            initGraphicsObject(item, mo, objHash);
                        }
                        // Placement: the first structure that yields a molecule becomes the main
                        // graph and is moved to the front, and the first movie becomes the
                        // document movie. Everything else is added in file order. Example:
                        // MChemicalStruct, MPolyline, MChemicalStruct makes the first structure
                        // main, then adds the polyline and the second structure. A propertyList
                        // leaves mo null, so nothing is added for it.
                        if (mo != null) {
                            if (mol != null && !mainadded) {
                                doc.setMainMoleculeGraph(mol);
                                doc.moveMainMoleculeGraphToFront();
                                mainadded = true;
                            } else {
                                if (mmm != null && !mainmmmadded) {
                                    doc.setMoleculeMovie(mmm);
                                    doc.moveMoleculeMovieToFront();
                                    mainmmmadded = true;
                                } else {
                                    doc.addObject(mo);
                                }
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException ex) {
                // Argument errors raised anywhere in the child loop, including number parsing,
                // surface as format errors.
                throw new MolFormatException(ex);
            }
            // Runs only after every child exists, so the references collected in objHash and the
            // point vectors can be resolved.
            PostProcessingUtil.endObjectReading(doc, objHash, atomSetPointVector,
                                                eflowBasePointVector);
            return;
        }

    }

    /**
     * Returns the first direct child whose name matches exactly (case matters), or null when none
     * does; grandchildren are not searched.
     */
    private org.w3c.dom.Node getNodeWithName(NodeList nodeList, String
            nodeName) {
        int i;
        org.w3c.dom.Node actNode;

        for (i = 0; i < nodeList.getLength(); i++) {
            actNode = nodeList.item(i);
            if (actNode.getNodeName().equals(nodeName)) {
                return actNode;
            }
        }
        return null;

    }

    /**
     * Each value is fetched with getTagProperty and parsed and applied by PostProcessingUtil. The
     * order is: atom colors, atom fonts, bond colors, extra-label colors, bond thickness, then
     * page settings.
     */
    private void readMDocumentSettings(Node elem, MDocument doc)
        throws MolFormatException
    {
        /* atomSetRGB */
        int[][] atomSetRGB =
                PostProcessingUtil.readSetRGB(getTagProperty(elem, "atomSetRGB"),
                                              "atomSetRGB", 1);
        PostProcessingUtil.setAtomSetRGB(doc, atomSetRGB);
        /* atomSetFont */
        Map atomSetFont = PostProcessingUtil.
                readSetFont(getTagProperty(elem, "atomSetFont"), "atomSetFont");
        PostProcessingUtil.setAtomSetFont(doc, atomSetFont);
        /* bondSetRGB */
        int[][] bondSetRGB = PostProcessingUtil.
                readSetRGB(getTagProperty(elem, "bondSetRGB"),
                           "bondSetRGB", 1);
        PostProcessingUtil.setBondSetRGB(doc, bondSetRGB);
        /* extraLabelSetRGB */
        int[][] extraLabelSetRGB = PostProcessingUtil.
                readSetRGB(getTagProperty(elem, "extraLabelSetRGB"),
                           "extraLabelSetRGB", 2);
        PostProcessingUtil.setExtraLabelSetRGB(doc, extraLabelSetRGB);
        /* bondSetLineThickness */
        Map bondSetLT = PostProcessingUtil.
                readSetLT(getTagProperty(elem, "bondSetLineThickness"),
                          "bondSetLineThickness");
        PostProcessingUtil.setBondSetThickness(doc, bondSetLT);
        /* multipage */
        readPageSetting(elem, doc.getPageSettings());
    }

    /**
     * Children are read in order. Only the first molecule, reaction or reactionScheme is read,
     * because later ones see a non-null mol. An Rgroup must follow one of them.
     */
    private MChemicalStruct readChemicalStruct(Node elem, Molecule m)
        throws MolFormatException
    {
        MChemicalStruct mcs = null;
        Molecule mol = null;
        NodeList nodes = elem.getChildNodes();
        Map objHash = new Hashtable();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            String s = node.getNodeName();
            if (s.equalsIgnoreCase("molecule")) {
                if (mol == null) {
                    // The caller's molecule is reused unless it is absent or a reaction, in which
                    // case a new Molecule receives the content.
                    mol = (m == null || (m instanceof RxnMolecule))
                            ? new Molecule() : m;
                    mol.clearForImport("mrv");
                    readMolecule(node, mol);
                    mcs = new MChemicalStruct(mol);
                }
            } else if (s.equalsIgnoreCase("reaction") ||
                       s.equalsIgnoreCase("reactionScheme")) {
                if (mol == null) {
                    RxnMolecule rxn;
                    // Picks the reaction target. A new one is made when there is no target. The
                    // target itself is used when it is already a reaction. For an R-group
                    // molecule, its root is used, or replaced by a new reaction that keeps the old
                    // root's properties. Any other molecule is left alone and a new reaction is
                    // made.
                    if (m == null) {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RxnMolecule) {
                        rxn = (RxnMolecule) m;
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RgMolecule) {
                        RgMolecule rmol = (RgMolecule) m;
                        if (rmol.getRoot() instanceof RxnMolecule) {
                            rxn = (RxnMolecule) rmol.getRoot();
                        } else {
                            rxn = new RxnMolecule();
                            MolImportUtil.addProperties(rxn.properties(), 
                                                        rmol.getRoot().properties());
                            rmol.setRoot(rxn);
                        }
                        // Cleared only after the root is settled, so the R-group molecule is
                        // prepared for import with its reaction root in place.
                        rmol.clearForImport("mrv");
                    } else {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    }
                    if (s.equalsIgnoreCase("reactionScheme")) {
                        readReactionScheme(node, rxn);
                    } else {
                        readReaction(node, rxn);
                    }
                    mol = rxn;
                    mcs = new MChemicalStruct(rxn);
                }
            } else if (s.equalsIgnoreCase("Rgroup")) {
                if (mcs == null) {
                    throw new MolFormatException(
                            "<molecule> or <reaction> tag must precede <Rgroup>");
                }
                // readRgroup may wrap the structure in a new R-group structure, so mol is
                // refreshed from its return value.
                mcs = readRgroup(node, mcs);
                mol = (Molecule) mcs.getMoleculeGraph();
            }
        }
        if (mol != null) {
            // Coordinate-dependent data is recomputed once, after every child, including R-groups,
            // has been read.
            mol.revalidateCoordDependentProps();
        }
        return mcs;
    }

    /**
     * Each MChemicalStruct child is read independently with no target, and the resulting molecules
     * become movie frames in file order.
     */
    private MMoleculeMovie readMoleculeMovie(Node elem)
        throws MolFormatException
    {
        List vmols = new ArrayList();

        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            String s = node.getNodeName();
            if (s.equalsIgnoreCase("MChemicalStruct")) {
                MChemicalStruct mcs = readChemicalStruct(node, null);
                vmols.add(mcs.getMoleculeGraph());
            }
        }
        Molecule[] mols = new Molecule[vmols.size()];
        vmols.toArray(mols);
        return new MMoleculeMovie(mols);
    }

    /**
     * A plain molecule is wrapped as the root of a new RgMolecule with the same dimension, and a
     * new MChemicalStruct is returned; callers must use the return value.
     */
    private MChemicalStruct readRgroup(Node elem, MChemicalStruct mcs)
        throws MolFormatException
    {
        RgMolecule rgmol;
        Molecule mol = (Molecule) mcs.getMoleculeGraph();
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
        } else {
            rgmol = new RgMolecule();
            rgmol.clearForImport("mrv");
            rgmol.setDim(mol.getDim());
            rgmol.setRoot(mol);
            mol = rgmol;
            mcs = new MChemicalStruct(rgmol);
        }
        String rgroupId = getTagProperty(elem, "rgroupID");
        int id = 0;
        Molecule m;
        try {
            // A missing rgroupID gives parseInt a null, which also throws NumberFormatException,
            // so both cases report the same format error.
            id = Integer.parseInt(rgroupId);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Rgroup ID \"" + rgroupId +
                                         "\" is not an integer");
        }
        String thenR = getTagProperty(elem, "thenR");
        String restH = getTagProperty(elem, "restH");
        String rlogicRange = getTagProperty(elem, "rlogicRange");
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) { continue; }
            String s = node.getNodeName();
            // Every molecule child becomes a member of the same R-group id, and the R-logic values
            // are applied again after each addition.
            if (s.equalsIgnoreCase("molecule")) {
                m = new Molecule();
                m.clearForImport("mrv");
                readMolecule(node, m);
                rgmol.addRgroup(id, m);
                PostProcessingUtil.setRlogic(rgmol, id, thenR, restH, rlogicRange);
            } else if (s.equalsIgnoreCase("MTextBox")) {
            }
        }
        return mcs;
    }

        @Override
        protected String modifyPropertyKeyCallback(String key) {
            // Property keys are kept exactly as written in the file.
            return key;
		}
    /**
     * The first four settings are passed on as read, null included; each size and margin is
     * applied only when present, so absent ones keep the page settings' current values.
     */
    private static void readPageSetting(Node elem, PageSettings pageSettings)
        throws MolFormatException
    {
        String val;

        val = getTagProperty(elem, "multipageEnabled");
        PostProcessingUtil.setPageEnabled(pageSettings, val);

        val = getTagProperty(elem, "multipageSelectedPage");
        PostProcessingUtil.setSelectedPage(pageSettings, val);

        val = getTagProperty(elem, "multipageColumnCount");
        PostProcessingUtil.setColumnCount(pageSettings, val);

        val = getTagProperty(elem, "multipageRowCount");
        PostProcessingUtil.setRowCount(pageSettings, val);

        val = getTagProperty(elem, "multipageWidth");
        if (val != null) {
            pageSettings.
                    setWidth(PostProcessingUtil.readDoubleValue(val, "multipageWidth"));
        }
        val = getTagProperty(elem, "multipageHeight");
        if (val != null) {
            pageSettings.
                    setHeight(PostProcessingUtil.readDoubleValue(val, "multipageHeight"));
        }
        val = getTagProperty(elem, "multipageLeft");
        if (val != null) {
            pageSettings.
                    setLeftMargin(PostProcessingUtil.readDoubleValue(val, "multipageLeft"));
        }
        val = getTagProperty(elem, "multipageRight");
        if (val != null) {
            pageSettings.
                    setRightMargin(PostProcessingUtil.readDoubleValue(val, "multipageRight"));
        }
        val = getTagProperty(elem, "multipageTop");
        if (val != null) {
            pageSettings.
                    setTopMargin(PostProcessingUtil.readDoubleValue(val, "multipageTop"));
        }
        val = getTagProperty(elem, "multipageBottom");
        if (val != null) {
            pageSettings.
                    setBottomMargin(PostProcessingUtil.readDoubleValue(val, "multipageBottom"));
        }
    }

    public static void main(String[] args) throws Exception {
		// args[0] holds a file name plus import options; element 0 is opened as the file and
		// element 1 is passed as the options.
		String[] fileopts = MFileFormatUtil.splitFileAndOptions(args[0]);
        MolInputStream mis = new MolInputStream(new FileInputStream(new File(fileopts[0])));
		MrvImport mod = new MrvImport();
		mod.setOptions(fileopts[1]);
		mod.initMolImport(mis);
        // Reads into a new document and prints its main graph in mrv format; the cast needs that
        // graph to be a Molecule.
        MDocument doc = mod.readDocument(null);
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        System.out.println(mol.toFormat("mrv"));
	}
}
