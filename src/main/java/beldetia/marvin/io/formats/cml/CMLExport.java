/*
 * Serializes molecules, R-group molecules and single-step reactions to CML through a StAX writer
 * that buffers into memory. Calls go open, then any number of convert, then close: open writes the
 * declaration and leaves the cml root open, each convert writes one molecule or reaction element
 * and empties the buffer, and close ends the root. Each convert chunk is optionally pretty-printed
 * and, without an encoding, reduced to character references. Atom ids come from a per-molecule map
 * filled on first request, and molecule ids from a counter kept across one document. Empty
 * protected methods are hooks where subclasses add attributes or tags.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;

/**
 * XML writer and stream based formatter.
 * It exports a Molecule or RxnMolecule object in
 * CML format. <br>
 * Export options: <br>
 * <DT>
 * <INDENT>A: <TT><I>Atom array.</I></TT>
 * <DD>If it exists then we don't use element attributes but write only one atom array record.
 * </INDENT>
 * <INDENT>
 * P: <TT><I>Pretty printing.</I></TT>
 * <DD>If it exists then format to pretty print
 * </INDENT>
 * <INDENT>
 * D: <TT><I>Do not convert to 2D.</I></TT>
 * <DD>If it exists then do not convert molecule to 2D if necessary
 * </INDENT>
 */
public class CMLExport extends MolExportModule implements StereoConstants {

    /**
     * One factory is shared by every instance; each exporter asks it for its own writer in the
     * constructor.
     */
    protected static XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newDefaultFactory(); // the JDK writer, not one a library brings
    
    protected XMLStreamWriter xmlStreamWriter = null;
    
    /**
     * This is always the ByteArrayOutputStream made by the public constructor; open and
     * printToString cast to it so they can reset the buffer after reading it.
     */
    protected OutputStream outputStream = null;
    
    /**
     * Set by the P option. It is applied in printToString to each converted chunk, and in open
     * only as an extra newline after the declaration.
     */
    protected boolean prettyPrinting = false;
        
    /**
     * Cleared by the D option. While true, appendMoleculeGraph cleans 0D molecules that have
     * parity into two dimensions before writing them.
     */
    protected boolean coordinateConversion = true;
    
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGNMENT = 3;
    public static final int SIGNED = 4;

    /**
     * CML reaction list tag names.
     */
    protected static final String[] REACTION_LIST_STRINGS = {
	    "reactantList", "agentList", "productList"
    };
    
    /**
     * Marks each of the first 256 character codes that forces writeData to use CDATA: everything
     * except ASCII letters, digits and the punctuation listed below, so space, '<', '&' and quotes
     * are all flagged.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];
    static {
        for (int c = 0; c < 256; ++c) {
            if (!((c >= 'a' && c <= 'z') ||
                  (c >= 'A' && c <= 'Z') ||
                  (c >= '0' && c <= '9') ||
                  ("*\\/!?+-%$^=.,_#()[]{}:~|".indexOf((char) c) >= 0))) {
                NEEDS_CDATA[c] = true;
            }
        }
    }

    /**
     * Parallel to REACTION_LIST_STRINGS: index i pairs a component kind with its list tag.
     */
    protected static final int[] REACTION_LIST_IDS = {
	    RxnMolecule.REACTANTS, RxnMolecule.AGENTS,
	    RxnMolecule.PRODUCTS
    };

    /**
     * Minimum number of fraction digits that formatNumber pads coordinates to in the per-atom
     * form.
     */
    private static final int MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT = 15;
    
    /**
     * False only in the nested exporter built by moleculePropertyToString for a self-referring
     * molecule property. Together with hasSelfReferringProperty it decides whether a molecule's
     * properties or its graph is written.
     */
    private boolean writeSelfRefProps = true;
    
    /**
     * can we use the atom array tag?
     */
    protected boolean useAtomArray = false;

    /**
     * Counter behind the m1, m2, ... molecule ids. It is reset in open, so ids are unique within
     * one document.
     */
    protected int currentMoleculeCount = 0;
    
    /**
     * Format name passed to MPropHandler when properties are turned into text.
     */
    protected String theFormat = "cml";
    
    
    /**
     * Creates an empty exporter.
     */
    public CMLExport() throws MolExportException {
    	// Every exporter made this way buffers into memory, which the casts to
    	// ByteArrayOutputStream elsewhere rely on.
    	this(new ByteArrayOutputStream());   
    }

    /**
     * Creates an exporter writing to the given stream.
     */
    private CMLExport(OutputStream stream) throws MolExportException {
        outputStream = stream;

        try {
            xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(
                    outputStream);
        } catch (XMLStreamException ex) {
            // A writer that cannot be created makes construction fail with the checked export
            // exception.
            throw new MolExportException(ex);
        }
    }
    
    public boolean isPrettyPrinting() {
        return prettyPrinting;
    }
    
    public void setPrettyPrinting(boolean b) {
        prettyPrinting = b;
    }
    
    public boolean areCoordinatesConverted() {
        return coordinateConversion;
    }
    
    public void setCoordinatesConverted(boolean b) {
        coordinateConversion = b;
    }

    @Override
    protected void getOptionDescriptors(String fmtname, String optnames,
                                        List<OptionDescriptor> l) {
    	// Collects the inherited option descriptors first, then adds this format's own, read from
    	// a locale resource bundle named after this class.
    	super.getOptionDescriptors(null, optnames, l);

        ResourceBundle rc = LocaleUtil.getResourceBundle(CMLExport.class.getName(),
                                                         null);
    	getOptionDescriptors(rc, fmtname, optnames, l);
    }
    
    @Override
    public Object open(String fmtopts, MPropertyContainer props)
											 throws MolExportException {
        // Cleared before super.open so a setting from an earlier document does not carry over.
        useAtomArray = false;
        
        super.open(fmtopts, props);

        // Restarting the count makes the first molecule of each document m1.
        currentMoleculeCount = 0;
        
        final String encoding = getEncoding();
        
        try {            
            // With an encoding, the declaration names it; without one, it carries only the
            // version.
            if (encoding != null) {
                xmlStreamWriter.writeStartDocument(encoding, "1.0");
            } else {
                xmlStreamWriter.writeStartDocument("1.0");
            }
            
            
            if (prettyPrinting) {
                writeNewLineToStream();
            }
            
            // Leaves the cml element open; close ends it after all molecules have been written.
            appendCMLHeader();


        } catch (XMLStreamException e) {
            throw new MolExportException(e);
        }
        
        // Writing text here also completes the pending cml start tag, so the flushed header ends
        // with '>' and a newline.
        writeNewLineToStream();
        
        try {
            xmlStreamWriter.flush();
        } catch (XMLStreamException e) {
            throw new MolExportException(e);
        }

        // Returns only the header and empties the buffer, so the first convert returns just its
        // own molecule. ByteArrayOutputStream.toString decodes with the platform default charset.
        String result = outputStream.toString();
        ((ByteArrayOutputStream)outputStream).reset();

	return result;
    }

    /**
     * Append CML header.
     *
     */	
    protected void appendCMLHeader() throws XMLStreamException {
        // Opens the root with the CML namespace, the molecular convention and the marvin prefix
        // used by dictRef values such as marvin:arrow.
        xmlStreamWriter.writeStartElement("cml");
        xmlStreamWriter.writeAttribute("xmlns", "http://www.xml-cml.org/schema");
        xmlStreamWriter.writeAttribute("xmlns:convention", "http://www.xml-cml.org/convention");
        xmlStreamWriter.writeAttribute("convention", "convention:molecular");
        xmlStreamWriter.writeAttribute("xmlns:marvin", "http://www.beldetia.com/marvin/marvinDictRef");
    }
    
    @Override
    public Object close() throws MolExportException {
        try {            
            // Ends the cml root opened in appendCMLHeader. The buffer is not reset here, so the
            // returned text is everything written since the last open or convert, that is, the
            // closing part.
            xmlStreamWriter.writeEndElement();
            writeNewLineToStream();
            xmlStreamWriter.writeEndDocument();
            xmlStreamWriter.close();
        } catch (XMLStreamException e) {
            throw new MolExportException(e);
        }
        
        String result = outputStream.toString();
        
	return result;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {        
        // Hierarchic property containers are flattened for writing and restored in the finally
        // block, even when conversion throws.
        MPropertyContainer props = mol.properties();
        boolean hier = props.isHierarchic();
        
        if (hier) {
            props.flatten();
        }

	try {
            return convert0(mol);
        } finally {
            if (hier) {
            	props.hierarchize();
            }
        }
    }

    protected String printToString() throws MolExportException {
        try {
            // Flushing pushes pending writer output into the buffer before it is read.
            xmlStreamWriter.flush();
        } catch (XMLStreamException e) {
            throw new MolExportException(e);
        }

        String result = outputStream.toString();
        ((ByteArrayOutputStream)outputStream).reset();
        
        // Only nonempty chunks go through the pretty printer, which works on the whole chunk at
        // once.
        if (!result.isEmpty() && prettyPrinting) {
            try {
                result = MrvPrettyPrinter.prettyPrintWithoutXmlTag(result);
            } catch (TransformerException e) {
                throw new MolExportException(e);
            }
        }
        
        // With no encoding set, every character outside escapeString's pass list becomes a decimal
        // reference. The markup characters are in that list, so tags stay intact.
        if (getEncoding() == null || getEncoding().isEmpty()) {
            result = escapeString(result);
        }

        return result;
    }
    
    protected void writeNewLineToStream() throws MolExportException {
        try {
            xmlStreamWriter.writeCharacters("\n");
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        }
    }

    private Object convert0(Molecule mol) throws MolExportException {
    	// The molecule is expanded first, so everything below works on the expanded result; a
    	// trailing newline follows each molecule.
    	mol = expandBeforeWrite(mol);        
        appendMolecule(mol);
        
        writeNewLineToStream();
        
        return printToString();
    }
    
    protected void appendMolecule(Molecule mol) throws MolExportException {
        // Reactions are tested before R-group molecules; every other molecule is written with its
        // own properties.
        if (mol instanceof RxnMolecule) {
            appendReaction((RxnMolecule) mol);
        } else if (mol instanceof RgMolecule) {
            appendRgMolecule((RgMolecule)mol);
        } else {
            appendMolecule0(mol, mol.properties());
        }
    }

    /**
     * Only the root structure of an R-group molecule is written; an RxnMolecule root goes through
     * the reaction path. The name and the properties are those of the R-group molecule (the
     * importers keep them there), else of the root. The molecule is the copy made for writing.
     */
    private void appendRgMolecule(RgMolecule rgmol) throws MolExportException {
        // The R-group name is copied onto the root only when the root has none; properties are
        // then copied key by key, and the root's container is what gets written.
        final Molecule root = rgmol.getRoot();
        if (root.getName().isEmpty()) {
            root.setName(rgmol.getName());
        }
        for (String key : rgmol.properties().getKeys()) {
            root.properties().set(key, rgmol.properties().get(key));
        }
        
        // An RxnMolecule root goes back through appendMolecule and so takes the reaction path.
        if (root instanceof RxnMolecule) {
            appendMolecule((RxnMolecule)root);
        } else {        
            appendMolecule0(root, root.properties());
        }        
    }

    /**
     * Expand the Sgroups of a copy of the molecule.
     * @param mol the molecule
     * @return the new expanded molecule
     */
    protected Molecule expandBeforeWrite(Molecule mol) {
        // expandSgroups acts on the clone, and the clone is what gets written.
        Molecule newM = (Molecule)mol.clone();

        newM.expandSgroups();
        
        return newM;
    }
    
    private void appendReaction(RxnMolecule rxn) throws MolExportException {
        // Maps already written components to their ids; any component found in it is written as a
        // reference instead of being written again.
        final Hashtable<Molecule, String> writtenRxns = new Hashtable<Molecule, String>();
        // Only single-step reactions produce output; for any other reaction nothing is written.
        if (rxn.isSingleStepReaction()) {
            appendReactionStep(rxn, writtenRxns);
        }
    }
    
    private void appendReactionStep(RxnMolecule step,
            Hashtable<Molecule, String> writtenRxns) throws MolExportException {
        try {
            xmlStreamWriter.writeStartElement("reaction");
            String title = step.getName();
            
            if (!title.isEmpty()) {
                xmlStreamWriter.writeAttribute("title", title);
            }
            
            // The subclass attribute hook must run before appendArrow, because attributes can only
            // go on the reaction tag before its first child.
            extendReactionTag(step);

            appendArrow(step);

            boolean rxnwritten = false;
            // If properties are written and the step has a self-referring property, its component
            // lists are skipped. If writeSelfRefProps is false and such a property exists, the
            // properties are skipped and the lists are written.
            if (writeSelfRefProps || !step.hasSelfReferringProperty()) {
                appendPropertyList(step.properties());
                rxnwritten = step.hasSelfReferringProperty();
            }
            
            if (!rxnwritten) {
                for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                    final int f = REACTION_LIST_IDS[i];
                    final int n = step.getComponentCount(f);
                    
                    // Reactant and product lists are written even when empty. An empty agent list
                    // is skipped, so the agent hook only ever sees a positive count.
                    if (n == 0 && f != RxnMolecule.REACTANTS && f != RxnMolecule.PRODUCTS) {
                        continue;
                    }
                    // Agents are not written here at all; they are left to the
                    // reactionListExtension hook.
                    if (f == RxnMolecule.AGENTS) {
                        reactionListExtension(step, n);
                    } else {
                        xmlStreamWriter.writeStartElement(REACTION_LIST_STRINGS[i]);                        
                        
	                for (int j = 0; j < n; j++) {
                            Molecule m = step.getComponent(f, j);

                            if (writtenRxns.containsKey(m)) {
                                final String ref = writtenRxns.get(m);
                                appendMoleculePlaceHolder(ref);
                            } else {
                               appendMolecule0(m, m.properties());
                            }
	                }
                        
                        xmlStreamWriter.writeEndElement();
                    }                    
                }
            }
            
            xmlStreamWriter.writeEndElement();
        } catch (Exception e) {
            throw new MolExportException(e);
        }
    }

    protected void appendMolecule0(Molecule mol, MPropertyContainer props)
    											 throws MolExportException {
        // A null map means written molecules are not recorded for later reference.
        appendMolecule0(mol, props, null);
    }
    
    private void appendMolecule0(Molecule molecule, MPropertyContainer props,
			Hashtable<Molecule, String> writtenRxnFragments) throws MolExportException {
		try {
                    // From here on the prepared molecule is used, including as the key recorded in
                    // writtenRxnFragments.
                    final Molecule mol = prepareForImport(molecule);
                    xmlStreamWriter.writeStartElement("molecule");
                    String title = mol.getName();
                    
                    if (!title.isEmpty()) {
                        xmlStreamWriter.writeAttribute("title", title);
                    }
                    

                    // Example: the third molecule written since open gets id m3, under the
                    // attribute name that getMolIDString returns.
                    currentMoleculeCount++;
                    final String molCount = "m" + currentMoleculeCount;
                    xmlStreamWriter.writeAttribute(getMolIDString(), molCount);
                    if (writtenRxnFragments != null) {
                        writtenRxnFragments.put(mol, molCount);
                    }
                    
                    // Subclass attributes must come before the property list, which is the first
                    // possible child.
                    extendMoleculeTag(mol);

                    // Properties are written unless writeSelfRefProps is false and the molecule
                    // has a self-referring property. The graph is skipped only when properties
                    // were written and such a property exists, so for those molecules exactly one
                    // of the two is written.
                    boolean molwritten = false;
                    if (writeSelfRefProps || !mol.hasSelfReferringProperty()) {
                        appendPropertyList(props);
                        molwritten = mol.hasSelfReferringProperty();
                    }
                    // Atom ids restart at a1 for every molecule, since this map is new each time.
                    // The Sgroup hook receives the same map, so its references match the atom ids.
                    HashMap<MolAtom, String> atomHash = new HashMap<MolAtom, String>();

                    if (!molwritten) {
                        appendMoleculeGraph(mol, null, atomHash);
                        sgroupExtension(mol, atomHash);
                    }
                    
                    xmlStreamWriter.writeEndElement();
                } catch (XMLStreamException e) {
                    throw new MolExportException(e);
            	}
	}

    /**
     * Parity values 0 and 3 count as no stereo information; any other value on any atom triggers
     * the 2D clean.
     */
    private boolean hasParityInfo(MoleculeGraph molg) {
        for (int i = 0; i < molg.getAtomCount(); i++) {
            if (molg.getParity(i) != 0 && molg.getParity(i) != 3) {
                return true;
            }
        }
        
        return false;
    }
    
    protected void appendMoleculeGraph(MoleculeGraph molg, Sgroup psg,
	    HashMap<MolAtom, String> atomHash) throws XMLStreamException {		
		// The atomArray tag is opened before the layout is chosen, so the compact branch can still
		// put its attributes on it.
		xmlStreamWriter.writeStartElement("atomArray");
                boolean is0D = molg.getDim() == 0;
                
                // Only 0D molecules with real parity are cleaned, and the D option turns this off.
                // If cleaning changes the dimension, the getDim calls below see the new value.
                if (coordinateConversion && is0D && hasParityInfo(molg)) {
                    Cleaner.clean(molg, 2, "");
                }                
                
                // The compact attribute form is used only when the A option is set and no atom
                // needs its own child elements or per-atom-only data.
                if (useAtomArray && !useAtomicAttributes(molg)) {
                    writeAtomArrayAttributes(molg, psg, atomHash);
					xmlStreamWriter.writeEndElement();
                } else {
                    int na = molg.getAtomCount();
                    for (int i = 0; i < na; i++) {
                            writeAtom(molg, psg, i, atomHash);
                    }
                    xmlStreamWriter.writeEndElement();
                }

		xmlStreamWriter.writeStartElement("bondArray");
		// Bonds are written after all atoms, so their refs normally reuse ids the atoms have
		// already received.
		for (int i = 0; i < molg.getBondCount(); i++) {
			writeBond(molg, i, atomHash);
		}
		xmlStreamWriter.writeEndElement();
	}

    private void writeBond(MoleculeGraph molg, int i, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
    	MolBond b = molg.getBond(i);
	// Ids come from the shared map; an atom not seen yet gets the next free id here.
	String ref1 = getAtomId(b.getAtom1(), atomHash);
	String ref2 = getAtomId(b.getAtom2(), atomHash);

	xmlStreamWriter.writeStartElement("bond");
	xmlStreamWriter.writeAttribute("atomRefs2", ref1 + " " + ref2);

	int flags = b.getFlags();
	int type = b.getType();

	String so;
	String sq;
	
        final int stereo1;
        final int stereo2;
	// 1-3: single, double, triple; 4: aromatic
	if ((type >= 1 && type <= 3) ||
		type == 4) {

		// Example: type 2 gives order "2", and type 4 gives "A".
		String s = type == 4 ? "A" : String.valueOf(type);
		xmlStreamWriter.writeAttribute("order", s);
	} else if (type == 9) {
		// Type 9 carries no order attribute, only the coordination convention.
		xmlStreamWriter.writeAttribute("convention", "cxn:coord");
	} else {
		// Types 5 to 7 and any other value get a plain order plus a query code handed to
		// writeBondExtension0. Unknown types fall back to order 1 with "Any".
		switch (type) {
		case 5:
			so = "1";
			sq = "SD";
			break;
		case 6:
			so = "1";
			sq = "SA";
			break;
		case 7:
			so = "2";
			sq = "DA";
			break;
		default:
			so = "1";
			sq = "Any";
		}

		xmlStreamWriter.writeAttribute("order", so);
		writeBondExtension0(b, sq);
	}
	
	writeBondExtension1(b);
	
	// Two bit fields drive the bondStereo children: 0x30 selects W, H or MDL 4, and 0x3c0 selects
	// C, T, MDL 3 or the BeldeTia code.
	stereo1 = flags & 0x30;
	stereo2 = flags & 0x3c0;

	final boolean extrastuff = stereo1 != 0 || stereo2 != 0;

    // Without stereo the bond ends here. Otherwise it stays open so the bondStereo children nest
    // inside it, and it is closed at the end.
    if(!extrastuff) {
    	xmlStreamWriter.writeEndElement();
    }
    
	if (stereo1 != 0) {
            // Example: flags 0x20 give stereo1 32 and a bondStereo with text H.
            if (stereo1 == 16) {
                    xmlStreamWriter.writeStartElement("bondStereo");
                            xmlStreamWriter.writeCharacters("W");
                    xmlStreamWriter.writeEndElement();
            } else if (stereo1 == 32) {
                    xmlStreamWriter.writeStartElement("bondStereo");
                            xmlStreamWriter.writeCharacters("H");
                    xmlStreamWriter.writeEndElement();
            } else if (stereo1 == 48) {
                    xmlStreamWriter.writeStartElement("bondStereo");
                            xmlStreamWriter.writeAttribute("convention", "MDL");
                            xmlStreamWriter.writeAttribute("conventionValue", "4");
                    xmlStreamWriter.writeEndElement();
            }
	}
		
	if (stereo2 != 0) {
            // When 0x100 or 0x200 is set, the whole value goes in one BeldeTia convention string.
            // Example: 0xc0|0x200 gives "C,T,CARE".
            if ((stereo2 & 0x300) != 0) {
                xmlStreamWriter.writeStartElement("bondStereo");
                        xmlStreamWriter.writeAttribute("convention", "BeldeTia");
                        final String s = getStereo2InBeldetiaConvention(stereo2);
                        xmlStreamWriter.writeAttribute("conventionValue", s);                        
                xmlStreamWriter.writeEndElement();
            } else if ((stereo2 & 0xc0) == 128) {
                    xmlStreamWriter.writeStartElement("bondStereo");
                            xmlStreamWriter.writeCharacters("C");
                    xmlStreamWriter.writeEndElement();
            } else if ((stereo2 & 0xc0) == 64) {
                    xmlStreamWriter.writeStartElement("bondStereo");
                            xmlStreamWriter.writeCharacters("T");
                    xmlStreamWriter.writeEndElement();
            } else if (stereo2 == 192) {
                    xmlStreamWriter.writeStartElement("bondStereo");
                            xmlStreamWriter.writeAttribute("convention", "MDL");
                            xmlStreamWriter.writeAttribute("conventionValue", "3");
                    xmlStreamWriter.writeEndElement();
            }
	}
        
        if (extrastuff) {
            xmlStreamWriter.writeEndElement();
        }
	
    }
    
    /**
     * Builds the comma-joined BeldeTia code. "C,T" is used only when both 0xc0 bits are set and
     * 0x100 is clear. Example: 0x140 gives "T,CTUnspec".
     */
    private String getStereo2InBeldetiaConvention(int stereo2) {
        final StringBuilder sb = new StringBuilder();
        if ((stereo2 & 0xc0) == 128) {
            sb.append("C");
        } else if ((stereo2 & 0xc0) == 64) {
            sb.append("T");
        } else if ((stereo2 & 0xc0) == 192 &&
                (stereo2 & 0x100) == 0) {
            sb.append("C,T");
        }
        // A later code is joined with a comma only when something precedes it, so 0x200 alone
        // gives just "CARE".
        if ((stereo2 & 0x100) != 0) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append("CTUnspec");
        }
        if ((stereo2 & 0x200) != 0) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append("CARE");
        }
        return sb.toString();
    }

    /**
     * Called for every bond, after the order or convention attribute and before any stereo child.
     */
    protected void writeBondExtension1(MolBond b) throws XMLStreamException {
    }

    /**
     * Receives the query code chosen in writeBond, such as SD or Any, for bond types outside 1 to
     * 4 and 9.
     */
    protected void writeBondExtension0(MolBond b , String sq) throws XMLStreamException {
    }

    private void writeAtom(MoleculeGraph molg, Sgroup psg, int i,
	    HashMap<MolAtom, String> atomHash) throws XMLStreamException {
	MolAtom a = molg.getAtom(i);
	int dim = molg.getDim();
	String elemtyp = getElementType(a);
	int formalCharge = a.getCharge();
	int isotope = a.getMassno();
	double x = a.getX();
	double y = a.getY();
	double z = a.getZ();

	xmlStreamWriter.writeStartElement("atom");
	// The id is requested before anything else, so atoms normally get a1, a2, ... in index order,
	// unless a ligand id was handed out earlier by a parity reference.
	xmlStreamWriter.writeAttribute("id", getAtomId(a, atomHash));
	xmlStreamWriter.writeAttribute("elementType", elemtyp);

	// A zero mass number and a zero charge are defaults and are left out.
	if (isotope != 0) {
	    xmlStreamWriter.writeAttribute("isotope", String.valueOf(isotope));
	}
	if (formalCharge != 0) {
	    final String sc = String.valueOf(formalCharge);
	    xmlStreamWriter.writeAttribute("formalCharge", sc);
	}

	// Extension attributes must come before the coordinates and any child element, because StAX
	// puts attributes only on a start tag that has no children yet.
	writeAtomExtensions(molg, psg, i, atomHash);

	// Coordinates appear only for 2D or 3D and are padded by formatNumber; a 0D atom has none.
	if (dim == 2 || dim == 3) {
	    if (dim == 2) {
		xmlStreamWriter.writeAttribute("x2", formatNumber(x));
		xmlStreamWriter.writeAttribute("y2", formatNumber(y));
	    } else {
		xmlStreamWriter.writeAttribute("x3", formatNumber(x));
		xmlStreamWriter.writeAttribute("y3", formatNumber(y));
				xmlStreamWriter.writeAttribute("z3", formatNumber(z));
	    }
	}
	
	writeRGroupAttachmentPointInformation(a, molg, atomHash);
	
	writeSelectionInformation(a);

    	int nb = a.getBondCount();
    	// Parity is considered only for 0D atoms with three or four bonds; a value of 3 is then
    	// dropped like 0.
    	int parity = (nb == 3 || nb == 4) && molg.getDim()
                == 0 ? molg.getParity(i) : 0;
    	parity = parity == 3 ? 0 : parity;
	    final boolean hasProperty = a.propertyCount() != 0;
            
            final boolean is0D = molg.getDim() == 0;
            final boolean hasParityInfo = is0D && parity != 0;
    	// Parity, properties and bicyclo information are the child elements, written in that
    	// order.
    	if (hasParityInfo) {
            writeAtomParity(molg, i, atomHash, parity);
	    }
	    if (hasProperty) {
            writePropertyList(a, atomHash);
	    }
	    
        if (hasBicycloStereoInformation(is0D, a, molg)) {
            writeBicycloStereoInformation(a, atomHash, molg);
        }
	    
	if (!hasProperty && !hasParityInfo && !hasBicycloStereoInformation(is0D, a, molg)) {
		xmlStreamWriter.writeEndElement();
	} else {
		xmlStreamWriter.writeEndElement();
	}
    }

    protected void writeSelectionInformation(MolAtom a)
    		throws XMLStreamException {
	}
    
    @Override
    protected int parseOption(String opts, int i)
                                            throws IllegalArgumentException {
        // The option sign is skipped first; past the end there is nothing left to parse.
        i = parseCharIfOptionSign(opts, i);
        if (i >= opts.length())
            return i;

        // Inherited options take priority; if the superclass consumed characters, their new
        // position is returned.
        int ii = super.parseOption(opts,i);
        if (ii != i)
            return ii;

        char c = opts.charAt(i);
        
        // A, P and D each consume one character; any other character returns i unchanged.
        if (c == 'A') {
            useAtomArray = true;
            i++;
        }

        // pretty print
        if (c == 'P') {
            prettyPrinting = true;
            i++;
        } 
        
        if (c == 'D') {
            coordinateConversion = false;
            i++;
        }

        return i;
    }

    protected void writeBicycloStereoInformation(MolAtom a, HashMap<MolAtom, String> atomHash, MoleculeGraph molg) throws XMLStreamException {
        // Hook for subclasses.
    }

    /**
     * Write property list with convention "marvin:atomprop".
     */
	private void writePropertyList(MolAtom atom, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
                // Keys are sorted so the output order does not depend on the iteration order of
                // the key set.
                String[] keys = atom.propertyKeySet().toArray(new String[atom.propertyCount()]);
                Arrays.sort(keys);
                for (int i = 0; i < keys.length; i++) {
                     String key = keys[i];
                     Object value = atom.getProperty(key);
                     String type = getTypeOf(value);
                     if (type != null) {
                        xmlStreamWriter.writeStartElement("scalar");
                        // The number counts the position among all sorted keys, including skipped
                        // ones. With keys alpha (a Long) and beta (a String) on atom a3, only
                        // a3:prop2 is written.
                        xmlStreamWriter.writeAttribute("id", atomHash.get(atom) + ":prop" + (i + 1));
                        xmlStreamWriter.writeAttribute("title", key);
                        xmlStreamWriter.writeAttribute("convention", "marvin:atomprop");
                        xmlStreamWriter.writeAttribute("dataType", "xsd:" + type);

                        // A null value is written with type xsd:unknown and the literal text null.
                        if (value == null) {
                            xmlStreamWriter.writeAttribute("value", "null");
                        } else {
                            xmlStreamWriter.writeAttribute("value", value.toString());
                        }

                        xmlStreamWriter.writeEndElement();
                     }
                }
	}
        
        /**
         * Only these five wrapper types and null are supported; for any other value type null
         * comes back and the property is skipped.
         */
        private String getTypeOf(Object value) {
            if (value == null) {
                return "unknown";
            } else if (value instanceof String) {
                return "string";
            } else if (value instanceof Integer) {
                return "integer";
            } else if (value instanceof Boolean) {
                return "boolean";
            } else if (value instanceof Double) {
                return "double";
            } else if (value instanceof Float) {
                return "float";
            }
            
            return null;
        }
    
    private void writeAtomParity(MoleculeGraph molg, int i,
	    HashMap<MolAtom, String> atomHash, int parity)
	    throws XMLStreamException {
	MolAtom a = molg.getAtom(i);
    
	xmlStreamWriter.writeStartElement("atomParity");
	xmlStreamWriter.writeAttribute("atomRefs4", getAtomParityAtomRefs(a, atomHash));
	// Parity 1 becomes -1; every other remaining value, such as 2, becomes 1.
	xmlStreamWriter.writeCharacters(parity == 1 ? "-1" : "1");
	xmlStreamWriter.writeEndElement();
    }

    private String getAtomParityAtomRefs(MolAtom a , HashMap<MolAtom, String> atomHash) {
        final StringBuilder sb = new StringBuilder();
	final int nb = a.getBondCount();

	// With three ligands, the center atom itself fills the fourth slot and comes first. Example:
	// center a2 bonded to a1, a3 and a4 gives "a2 a1 a3 a4".
	if (nb == 3) {
            sb.append(getAtomId(a, atomHash));
            sb.append(' ');
	}

	for (int i = 0; i < nb; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(a.getLigand(i), atomHash));
	}

	return sb.toString();
    }
    
    /**
     * Hook for subclasses to write R-group attachment point information in the atom tag.
     */
	protected void writeRGroupAttachmentPointInformation(MolAtom a, MoleculeGraph molg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {

	}

	/**
	 * Pads Double.toString output with zeros to at least 15 fraction digits. Example: 1.5 becomes
	 * "1.500000000000000". Exponent forms such as "1.0E-5" are padded before the exponent.
	 */
	private String formatNumber(double number) {
		// Example: "1.0E-5" has end 3 and one fraction digit, so fourteen zeros go in at index 3,
		// giving "1.000000000000000E-5". Inserting at the same index works because every inserted
		// character is a zero.
		String str = Double.toString(number).trim();
		int fractiondigits = 0;
		int end = str.indexOf('E') < 0 ? str.length() : str.indexOf('E');
		if (str.contains(".")) {
			fractiondigits = str.substring(str.indexOf(".")+1, end).length();
		}
		StringBuilder builder = new StringBuilder(str);
		// Values that already have 15 or more fraction digits, such as 0.30000000000000004, are
		// returned unchanged.
		if (fractiondigits < MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT) {
			for (int i = fractiondigits; i < MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT; i++) {
				builder.insert(end, "0");
			}
		}
		return builder.toString();
	}
    
    /**
     * Called inside the open atom tag before the coordinates, so subclasses can add per-atom
     * attributes there.
     */
    protected void writeAtomExtensions(MoleculeGraph molg, Sgroup psg, int i, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
    }

private void writeAtomArrayAttributes(MoleculeGraph molg, Sgroup psg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
    int na = molg.getAtomCount();
    int dim = molg.getDim();
    String sym;
    StringBuilder sb = new StringBuilder();

    // All lists are space-separated and aligned by atom index; building the id list also assigns
    // ids to atoms not yet in the map.
    for (int i = 0; i < na; i++) {
        final MolAtom a = molg.getAtom(i);
        if (i > 0) {
            sb.append(' ');
        }
        sb.append(getAtomId(a, atomHash));
    }
    xmlStreamWriter.writeAttribute("atomID", sb.toString());

    sb.setLength(0);
    for (int i = 0; i < na; i++) {
        sym = getElementType(molg.getAtom(i));
        if (i > 0) {
            sb.append(' ');
        }
        sb.append(sym);
    }
    xmlStreamWriter.writeAttribute("elementType", sb.toString());

    boolean hasIsotope = false;
    boolean hasFormalCharge = false;
    boolean hasHydrogenCount = false;
    boolean hasRgroupAPO = false;
    boolean hasSelection = false;

    // One pass finds which optional lists carry any non-default value; lists that hold only
    // defaults are omitted.
    for (int i = 0; i < na; i++) {
        final MolAtom a = molg.getAtom(i);
        hasIsotope |= a.getMassno() != 0;
        hasFormalCharge |= a.getCharge() != 0;
        hasHydrogenCount |= isImplicitHcountImportant(a);
        // Atom number 138 is handled as an attachment point here and written as its order by
        // getElementType.
        hasRgroupAPO |= a.getAtno() == 138;
        hasSelection |= a.isSelected();
    }

    // Example: atoms C, an attachment point of order 1, and O give "0 1 0".
    if (hasRgroupAPO) {
        sb.setLength(0);
        for (int j = 0; j < na; j++) {
            int apo = 0;
            if (molg.getAtom(j).getAtno() == 138) {
                apo = molg.getAtom(j).getRgroupAttachmentPointOrder();
            } 
            if (j > 0) {
                sb.append(' ');
            }
            sb.append(apo);
        }
        xmlStreamWriter.writeAttribute("attachmentOrder", sb.toString());
    }


    if (hasSelection) {
        writeSelectionInformation(molg, na);
    }

    if (hasIsotope) {
        sb.setLength(0);
        for (int j = 0; j < na; j++) {
            final int iso = molg.getAtom(j).getMassno();
            if (j > 0) {
                sb.append(' ');
            }
            sb.append(iso);
        }
        xmlStreamWriter.writeAttribute("isotope", sb.toString());
    }

    if (hasFormalCharge) {
        sb.setLength(0);
        for (int j = 0; j < na; j++) {
            final int chg = molg.getAtom(j).getCharge();

            if (j > 0) {
                sb.append(' ');
            }
            sb.append(chg);
        }
        xmlStreamWriter.writeAttribute("formalCharge", sb.toString());
    }
    
    // Subclass attributes go before the coordinate lists.
    extendAtomArrayAttributes(molg, psg, atomHash);

    // Coordinates here are plain Double.toString values without padding. The attribute name
    // combines the axis letter and the dimension: 2D writes x2 and y2, and 3D writes x3, y3 and
    // z3.
    if (dim == 2 || dim == 3) {
        for (int i = 0; i < dim; i++) {
            double coord;
            sb.setLength(0);

            for (int j = 0; j < na; j++) {
                final MolAtom a = molg.getAtom(j);

                if (i == 0) {
                    coord = a.getX();
                } else if (i == 1) {
                    coord = a.getY();
                } else {
                    coord = a.getZ();
                }

                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(coord);
            }
            
            xmlStreamWriter.writeAttribute((char)('x' + i) + String.valueOf(dim), sb.toString());
        }
    }
}

	protected void writeSelectionInformation(MoleculeGraph molg, int na) throws XMLStreamException {
		
	}

	/**
	 * Called once per compact atom array, after the isotope and charge lists and before the
	 * coordinates.
	 */
	protected void extendAtomArrayAttributes(MoleculeGraph molg, Sgroup psg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
	}

	/**
	 * Atom numbers 128 and up map to placeholder symbols, an attachment point (138) to its order. A list atom (128) uses its first
	 * element, or "C" when the list is empty or null.
	 */
	private String getElementType(MolAtom a) {
		int atno = a.getAtno();
		if (atno == 137) {
			return "X";	//XHA
		} else if (atno == 138) {
			return String.valueOf(a.getRgroupAttachmentPointOrder()); // read back as that attachment point
		} else if (atno == 134 || atno == 135) {
			return "R";
		} else if (atno == 131 || atno == 132 || atno == 129 || atno == 136) {
			return "C";
		} else if (atno == 128) {
			int[] list = a.getList();
			// Example: a list holding the atom numbers of N and O is written as "N"; the other
			// list members do not appear here.
			return (list == null || list.length == 0)? "C" : MolAtom.symbolOf(list[0]);
		} else {
			return MolAtom.symbolOf(atno);
		}
	}
        
	/**
	 * Ids are handed out on first request and numbered by map size, so with a1 and a2 taken, a new
	 * atom gets a3. The map has to belong to one molecule, or the numbering would continue from
	 * the previous one.
	 */
	protected static String getAtomId(MolAtom a , HashMap<MolAtom, String> atomHash) {
            String id = atomHash.get(a);
        if (id == null) {
            id = "a" + (atomHash.size() + 1);
            atomHash.put(a, id);
        }
        return id;
	}

    /**
     * One atom that needs per-atom data is enough to force the per-atom form for the whole
     * molecule.
     */
    private boolean useAtomicAttributes(MoleculeGraph molg) {
        final boolean is0D = molg.getDim() == 0;
        for (int i = 0; i < molg.getAtomCount(); i++) {
            if (hasExtendedAttributes(is0D, i, molg)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasParityInfo(boolean is0D, int p) {
            return is0D && p != 0 && p != 3;
    }

    private boolean hasExtendedAttributes(boolean is0D, int i, MoleculeGraph molg) {
        // Here parity counts for any 0D atom, whatever its bond count. Atom number 134 also forces
        // the per-atom form, though getElementType writes it as R either way.
        final int parity = is0D ? molg.getParity(i) : 0;
        return molg.getAtom(i).propertyCount() != 0 ||
               molg.getAtom(i).getAtno() == 134 ||
               hasBicycloStereoInformation(is0D, molg.getAtom(i), molg) ||
               hasParityInfo(is0D, parity) ||
               isImplicitHcountImportant(molg.getAtom(i));
    }

    /**
     * Always false here, so bicyclo data only matters once a subclass overrides this method.
     */
    protected boolean hasBicycloStereoInformation(boolean is0D, MolAtom atom, MoleculeGraph molg) {
        return false;
    }

    /**
     * Hook for subclasses to write Sgroups.
     */
    protected void sgroupExtension(Molecule mol, HashMap<MolAtom, String> atomHash)  throws XMLStreamException, MolExportException {
    }
    
    protected void extendMoleculeTag(Molecule mol) throws XMLStreamException {
    }

    /**
     * Attribute name for molecule ids, used for both written molecules and placeholders.
     */
    protected String getMolIDString() {
    	return "id";
    }
    
    protected Molecule prepareForImport(Molecule mol) {
        // When the molecule has Sgroups and preconvert returned the argument itself, the
        // contracted flag is set on a clone instead.
        Molecule pmol = preconvert(mol, false);

        if (mol.getSgroupCount() != 0) {
            if (pmol == mol) {
                pmol = (Molecule)mol.clone();
            }
            pmol.setGUIContracted(true);
        }
    	
        return pmol;
    }

    /**
     * Starts a molecule tag that refers to an already written molecule.
     * @param ref the id of the referred molecule
     */
    protected void appendMoleculePlaceHolder(String ref) throws XMLStreamException {
        xmlStreamWriter.writeStartElement("molecule");
        xmlStreamWriter.writeAttribute(getMolIDString(), ref);
    }

    /**
     * Receives the reaction and its agent count; it is called only when that count is positive.
     */
    protected void reactionListExtension(RxnMolecule step, int sCount) throws XMLStreamException, MolExportException {
    }
        
    protected void appendPropertyList(MPropertyContainer props)
                                            throws MolExportException {
        // A null tag container means the propertyList tag gets no attributes.
        appendPropertyList(null, props);
    }
    
    protected void appendPropertyList(MPropertyContainer tagProps, MPropertyContainer props)
										     throws MolExportException {
        int nprop = props.size();
        String key;
        String xsdtype;
        int arrsize;
        // An empty container writes nothing, not even the tag attributes.
        if (nprop == 0) {
            return;
        }

        try {
            xmlStreamWriter.writeStartElement("propertyList");
         
            // Only valid string-typed entries become attributes of propertyList, for example
            // dictRef="marvin:arrow" from appendArrow; other entries are ignored.
            if (tagProps != null && tagProps.size() > 0) {
                final int nTagProps = tagProps.size();
                for (int i = 0; i < nTagProps; i++) {
                    key = tagProps.getKey(i);
                    MProp val = tagProps.get(key);
                    if (tagProps.isValid(val)) {
                        xsdtype = val.getPropXSDType();
                        if (xsdtype.equalsIgnoreCase("string")) {
                            xmlStreamWriter.writeAttribute(key, ((MStringProp)val).stringValue());
                        }
                    }
                }
            }
         
         
            for (int i = 0; i < nprop; i++) {
                key = props.getKey(i);
                MProp val = props.get(key);
                // Invalid entries are skipped without notice.
                if (!props.isValid(val)) {
                    continue;
                }

                xmlStreamWriter.writeStartElement("property");
                
                // dictRef carries the prefixed key and title the raw key; for example, logP gives
                // dictRef marvin:logP and title logP.
                xmlStreamWriter.writeAttribute("dictRef", modifyPropertyKeyCallback(key));
                xmlStreamWriter.writeAttribute("title", key);

                xsdtype = val.getPropXSDType();
                arrsize = val.getPropArraySize();

                // A non-negative array size marks an array property. Its text is split on spaces,
                // and each element is written on its own.
                if (arrsize >= 0) {
                    xmlStreamWriter.writeStartElement("array");
                    
                    xmlStreamWriter.writeAttribute("size",
                        String.valueOf(arrsize));

                    xmlStreamWriter.writeAttribute("dataType",
                        "xsd:" + val.getPropXSDType());
                    writeArrayData(propertyToString(val, props), ' ');

                    xmlStreamWriter.writeEndElement();
                } else {
                    xmlStreamWriter.writeStartElement("scalar");
                    
                    // String scalars carry no dataType attribute; every other type names its xsd
                    // type.
                    if (!xsdtype.equals("string")) {
                        xmlStreamWriter.writeAttribute("dataType",
                            "xsd:" + val.getPropXSDType());
                    }

                    writeData(propertyToString(val, props));
                    xmlStreamWriter.writeEndElement();
                }

                xmlStreamWriter.writeEndElement();
            }

            xmlStreamWriter.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        }
    }
    
    protected void writeArrayData(String v , char delim) throws XMLStreamException {
        // StringTokenizer skips empty tokens, so "1  2" comes out as "1 2", and a value made only
        // of spaces writes nothing.
        StringTokenizer st = new StringTokenizer(v, String.valueOf(delim));
        int i = 0;

        while (st.hasMoreTokens()) {            
            if (i != 0) {
                xmlStreamWriter.writeCharacters(String.valueOf(delim));
            }
            
            writeData(st.nextToken());
            
            i++;
        }
    }
    
    protected void writeData(String v) throws XMLStreamException {
        boolean needscdata = false;
        
        // The CDATA check runs on the escaped text, not on the original value.
        v = EncodingUtil.escape(v, 0);
        if (v.length() < 64) {
            // long values are always written as CDATA
            for (int i = 0; i < v.length() && !needscdata; ++i) {
                char c = v.charAt(i);
                // Example: "CCO" stays plain text, while "a b" goes into CDATA because space is
                // flagged. Any character at or above 256 also forces CDATA.
                needscdata |= c < 0 || c >= NEEDS_CDATA.length || NEEDS_CDATA[c];
            }                
        } else {
            needscdata = true;
        }
        
        if (needscdata) {
            xmlStreamWriter.writeCData(createCDataFromString(v));
        } else {
            xmlStreamWriter.writeCharacters(v);
        }        
    }
    
    /**
     * Replaces every "]]>" with "]]>]]&gt;<![CDATA[", so a value such as "a]]>b" never closes the
     * surrounding CDATA section at that point.
     */
    private String createCDataFromString(String originalString) {
        return originalString.replaceAll("]]>", "]]>]]&gt;<![CDATA[");
    }
    
    protected String propertyToString(MProp p, MPropertyContainer props)
                            throws MolExportException, XMLStreamException {
        String xsdtype = p.getPropXSDType();
        String s = null;

        try {
            // ENTITY values are tagged "MProp:" plus the property type. Molecule properties become
            // nested CML, and all others use MPropHandler.
            if (xsdtype.equals("ENTITY")) {
                final String propertyString;
                if (p instanceof MMoleculeProp) {
                    propertyString = moleculePropertyToString((MMoleculeProp)p, props);
                } else {
                    propertyString = MPropHandler.convertToString(p, theFormat);
                }
                
                return "MProp:" + p.getPropType() + ":" + propertyString;
            } else {
                s = MPropHandler.convertToString(p, theFormat);
            }
        } catch (IllegalArgumentException ex) {
            throw new MolExportException(ex);
        }

        if (s != null) {
            return s;
        } else {
            // A null conversion is reported as a NullPointerException naming the property.
            throw new NullPointerException("" + p + " contains null");
        } 
    }
    
    private String moleculePropertyToString(MMoleculeProp p, MPropertyContainer props) throws
			MolExportException, XMLStreamException {
	// A fresh exporter is used so the nested document's molecule counter and buffer stay separate
	// from this one.
	CMLExport me = initExporterWithSameOptions();
        // The nested exporter gets false exactly when this property refers to its own container.
        me.writeSelfRefProps = !props.isSelfReference(p);
	String toReturn = (String)me.open("");
	toReturn += me.convert(p.getMolecule());
	toReturn += me.close();
	// Everything through the end of the XML declaration is cut, leaving the cml element with the
	// molecule.
	final int i = toReturn.indexOf("?>");

	return toReturn.substring(i + 2).trim();
    }

    protected CMLExport initExporterWithSameOptions() throws MolExportException {
    	// Only these three flags are copied; a subclass can override this method to return its own
    	// type.
    	CMLExport toReturn = new CMLExport();
    	toReturn.useAtomArray = useAtomArray;
    	toReturn.prettyPrinting = prettyPrinting;
        toReturn.coordinateConversion = coordinateConversion;
    	return toReturn;
    }
    
    protected String modifyPropertyKeyCallback(String key) {
        // Example: "logP" becomes "marvin:logP", while "marvin:logP" is kept as it is.
        if (!key.startsWith("marvin:")) {
            return "marvin:" + key;
        }
        return key;
    }

    public void appendArrow(RxnMolecule step) throws MolExportException, XMLStreamException {
        if (step.properties() != null) {
            MPropertyContainer props = step.properties();
            // An explicit marvin:arrowType property suppresses the generated arrow list.
            if (props.get("marvin:arrowType") != null) {
                return;
            }
        }

            MPropertyContainer tagProps = new MPropertyContainer();
            tagProps.set("dictRef", new MStringProp("marvin:arrow"));
            // Writes the arrow as a propertyList tagged with dictRef marvin:arrow.
            appendPropertyList(tagProps, step.getArrowAsProperty());
        }

    protected String getAtomIndexRefs(MolAtom a, MoleculeGraph mol,
            HashMap<MolAtom, String> atomHash) {
        final StringBuilder sb = new StringBuilder();
	final int nb = a.getBondCount();

	// Ligand ids are written in ligand order; ids are assigned to ligands not yet in the map.
	for (int i = 0; i < nb; i++) {
            if (i != 0) {
                sb.append(' ');
            }

            sb.append(getAtomId(a.getLigand(i), atomHash));
	}

	return sb.toString();
    }

    protected String getAtomIndexRefs(MolAtom[] atoms, MoleculeGraph mol, HashMap<MolAtom, String> atomHash) {
        final StringBuilder sb = new StringBuilder();
	// Same format for an explicit atom array; an empty array gives an empty string.
	for (int i = 0; i < atoms.length; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(atoms[i], atomHash));
	}

	return sb.toString();
    }

    /**
     * Append all attributes in reactionTag.
     * @param step reaction step.
     */
    protected void extendReactionTag(RxnMolecule step) throws XMLStreamException {
    }

    /**
     * Append all attributes in reactionSchemeTag.
     * @param rxn reaction.
     */
    protected void extendReactionSchemeTag(RxnMolecule rxn) throws XMLStreamException {
    }
    
    protected static String escapeString(String str) {
        StringBuilder sb = new StringBuilder();
        appendEscapedString(sb, str, false);
        return sb.toString();
    }
    
    protected static void appendEscapedString(StringBuilder sb, String v, boolean escapews) {
        for (int i = 0; i < v.length(); ++i) {
            final char c = v.charAt(i);
            appendEscapedChar(sb, c, escapews);
        }
    }
    
    /**
     * Letters, digits, whitespace and the listed punctuation pass through; any other character
     * becomes a decimal reference, e.g. 'é' becomes "&#233;". The escapews flag is not read here.
     */
    private static void appendEscapedChar(StringBuilder sb, char c, boolean escapews) {
        // The letter and digit tests cover only ASCII ranges, so accented and other non-ASCII
        // letters get references, while Unicode whitespace passes through.
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                "!@#$%()[]{}.,:/\\?|-+*^_~=;'<>\"&".indexOf(c) >= 0 ||
                Character.isWhitespace(c)) {
            sb.append(c);
        } else {
            sb.append("&#");
            sb.append(Integer.toString(c));
            sb.append(';');
        }
    }
}
