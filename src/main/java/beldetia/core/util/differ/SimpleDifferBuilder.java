package beldetia.core.util.differ;

/**
 * DifferBuilder implementation that can be instantiated through default/empty constructor.
 */
public class SimpleDifferBuilder implements DifferBuilder {
    private AtomDiffer atom;
    private BondDiffer bond;
    private SgroupDiffer sg;
    private StructureDiffer.ComparisonDirection direction;

    /**
     * AtomDiffer static factory.
     * @return new default atom differ instance.
     */
    public static DefaultAtomDiffer createDefaultAtomDiffer() {
        return new DefaultAtomDiffer();
    }

    /**
     * BondDiffer static factory.
     * @return new default bond differ instance.
     * @see DefaultBondDiffer#DefaultBondDiffer() 
     */
    public static DefaultBondDiffer createDefaultBondDiffer() {
        return new DefaultBondDiffer();
    }

    /**
     * Differ static factory.
     * @return StructureDiffer with default differ implementation for each type.
     * @see DefaultAtomDiffer#DefaultAtomDiffer()
     * @see DefaultBondDiffer#DefaultBondDiffer()
     */
    public static Differ createDefaultDiffer() {
        // Builds all nine parts fresh, so the result shares no state with any builder and no
        // ignore setting applies to it.
        return new StructureDiffer(
                new DefaultAtomDiffer(),
                new DefaultBondDiffer(),
                new DefaultSgroupDiffer(),
                StructureDiffer.ComparisonDirection.CHILD_CLASS,
                new MoleculeGraphDiffer(), new MoleculeDiffer(), new RgMoleculeDiffer(), new RxnMoleculeDiffer(),
                new MDocumentDiffer());
    }

    // ******** factory static builder for chemical structures *************
    
    
    /**
     * Chemical factory static method.<br><p>
     * Create a new chemical differ builder which ignores the following properties:
     * <li>comment</li>
     * <li>name</li>
     * <li>inputformat</li>
     * <li>document</li>
     * <li>properties</li>
     * <li>atom selection</li>
     * 
     * @return a new builder with the chemical ignore settings.
     * @see #createChemicalDiffer()
     */
    public static SimpleDifferBuilder getChemicalDifferBuilder() {
        SimpleDifferBuilder b = new SimpleDifferBuilder();
        b.setAtomDiffer(SimpleDifferBuilder.createChemicalAtomDiffer());
        b.setBondDiffer(SimpleDifferBuilder.createChemicalBondDiffer());
        setChemicalDifferIgnores(b);
        return b;
    }

    /**
     * Chemical factory method that ignores the atom selection state.
     * 
     * @return a new differ instance that ignores the selection.
     */
    public static DefaultAtomDiffer createChemicalAtomDiffer() {
        // The only change from the default atom differ is that selection state is ignored.
        DefaultAtomDiffer dad = new DefaultAtomDiffer();
        dad.ignoreSelection(true);
        return dad;
    }

    /**
     * Chemical factory method for bonds; uses the default bond differ settings.
     * 
     * @return a new chemical differ
     */
    public static DefaultBondDiffer createChemicalBondDiffer() {
        // No ignore flags are set, so bond comparison behaves exactly like the default bond
        // differ.
        DefaultBondDiffer dbd = new DefaultBondDiffer();
        return dbd;
    }

    /**
     * Chemical factory method.<br>
     * Create a new differ ignoring the following properties:
     * <li>comment</li>
     * <li>name</li>
     * <li>inputformat</li>
     * <li>document</li>
     * <li>properties</li>
     * <li>atom selection</li>
     * @return new differ with preset ignore values for checking chemical structure equality.
     * @see #createChemicalAtomDiffer()
     * @see #createChemicalBondDiffer()
     * @see #createDefaultDiffer()
     * @see #createDefaultAtomDiffer()
     * @see #createDefaultBondDiffer() 
     */
    public static Differ createChemicalDiffer() {
        return getChemicalDifferBuilder().createDiffer();
    }

    /**
     * Applies the chemical ignores to the builder's shared type differs and sets the atom differ
     * to the selection-ignoring one.
     */
    private static void setChemicalDifferIgnores(SimpleDifferBuilder b) {
        b.ignoreComment(true);
        b.ignoreName(true);
        b.ignoreInputFormat(true);
        b.ignoreDocument(true);
        b.ignoreProperties(true);
        b.setAtomDiffer(createChemicalAtomDiffer());
    }

    /** Creates a builder for colored graph comparison.<br>
     * Uses the colored graph ignores with the colored atom and bond differs.
     * @return a new builder.
     */
    public static SimpleDifferBuilder getColoredGraphDifferBuilder() {
        SimpleDifferBuilder b = new SimpleDifferBuilder();
        // Must run before setAtomDiffer below: the ignore helper installs the chemical atom
        // differ, and the colored atom differ set afterwards replaces it.
        setColoredGraphDifferIgnores(b);
        DefaultAtomDiffer ad = createColoredAtomDiffer();
        b.setAtomDiffer(ad);
        DefaultBondDiffer bd = createColoredBondDiffer();
        b.setBondDiffer(bd);
        return b;
    }

    /** Creates a differ for colored graph comparison.<br>
     * Ignored properties: chemical structure default ignores plus
     * ignoreBondDirection, ignoreDimension, ignoreDoubleBondStereo, ignoreParity,
     * ignoreReactionArrow, ignoreMultiStepReaction, ignoreSuperatom, ignoreSgroups
     * @return a new Differ instance.
     */
    public static Differ createColoredGraphDiffer() {
        return getColoredGraphDifferBuilder().createDiffer();
    }

    /**
     * This also runs the chemical ignores, which replace the builder's atom differ, so callers
     * must set their own atom differ after this call or it will be overwritten.
     */
    private static void setColoredGraphDifferIgnores(SimpleDifferBuilder b) {
        setChemicalDifferIgnores(b);
        b.ignoreBondDirection(true);
        b.ignoreDimension(true);
        b.ignoreDoubleBondStereo(true);
        b.ignoreParity(true);
        b.ignoreReactionArrow(true);
        b.ignoreMultiStepReaction(true);
        b.ignoreSuperatom(true);
        b.ignoreSgroups(true);
    }

    /** Creates builder for comparing topologies.
     * @return a new builder.
     */
    public static SimpleDifferBuilder getTopologyDifferBuilder() {
        SimpleDifferBuilder b = new SimpleDifferBuilder();
        // Must run before setAtomDiffer below, for the same reason as in the colored builder: the
        // ignore helpers install the chemical atom differ, which the topology atom differ then
        // replaces.
        setColoredGraphDifferIgnores(b);
        b.setAtomDiffer(createTopologyAtomDiffer());
        b.setBondDiffer(createTopologyBondDiffer());
        return b;
    }

    /** Instantiates a new atom differ object which ignores the colored atom properties and the atomic number.
     * @return a new object instance.
     */
    public static DefaultAtomDiffer createTopologyAtomDiffer() {
        // Starts from the colored atom differ, so every colored ignore stays in effect; atomic
        // number is ignored on top of that.
        DefaultAtomDiffer dad = createColoredAtomDiffer();
        dad.ignoreAtomicNumber(true);
        return dad;
    }

    /** Instantiates a bond differ object with default settings.
     * This is just a syntactic comfort to indicate this is a topology Differ .
     * @return a new bond differ.
     */
    public static DefaultBondDiffer createTopologyBondDiffer() {
        // No ignore flags are set, so bonds compare as in the default differ; topology relaxation
        // happens only on atoms and at the molecule level.
        DefaultBondDiffer dbd = new DefaultBondDiffer();
        return dbd;
    }

    /** Instantiates a topology Differ object.
     * @return a new topology Differ.
     */
    public static Differ createTopologyDiffer() {
        return getTopologyDifferBuilder().createDiffer();
    }
    
    /** Instantiates an AtomDiffer object that ignores the following properties:
     * <li>coordinates</li>
     * <li>alias string</li>
     * <li>atom map</li>
     * <li>atom stereo</li>
     * <li>bicyclo stereo descriptors</li>
     * <li>charge</li>
     * <li>chirality</li>
     * <li>electron property</li>
     * <li>extra label</li>
     * <li>extra label color</li>
     * <li>hybridization state</li>
     * <li>implicit hydrogen count</li>
     * <li>label center</li>
     * <li>left name</li>
     * <li>implicit hydrogen count (non-query)</li>
     * <li>parity</li>
     * <li>properties</li>
     * <li>query properties</li>
     * <li>query string</li>
     * <li>radical</li>
     * <li>radical count</li>
     * <li>reaction stereo</li>
     * <li>right name</li>
     * <li>stereo group number</li>
     * <li>stereo group type</li>
     * <li>valence property</li>
     * <li>selection state</li>
     * @return a new atomdiffer.
     */
    public static DefaultAtomDiffer createColoredAtomDiffer() {
        // Each flag only relaxes the comparison; none of them changes the atom differ's default
        // matching for the properties not listed.
        DefaultAtomDiffer ad = new DefaultAtomDiffer();
        ad.ignoreCoordinates(true);
        ad.ignoreAliasString(true);
        ad.ignoreAtomMap(true);
        ad.ignoreAtomStereo(true);
        ad.ignoreBicycloStereoDescriptors(true);
        ad.ignoreCharge(true);
        ad.ignoreChirality(true);
        ad.ignoreElectronProperty(true);
        ad.ignoreExtraLabel(true);
        ad.ignoreExtraLabelColor(true);
        ad.ignoreExtraLabel(true);
        ad.ignoreHybridizationState(true);
        ad.ignoreImplicitHCount(true);
        ad.ignoreLabelCenter(true);
        ad.ignoreLeftName(true);
        ad.ignoreNonQueryImplicitHCount(true);
        ad.ignoreParity(true);
        ad.ignoreProperties(true);
        ad.ignoreQueryProperties(true);
        ad.ignoreQueryString(true);
        ad.ignoreRadical(true);
        ad.ignoreRadicalCount(true);
        ad.ignoreReactionStereo(true);
        ad.ignoreRightName(true);
        ad.ignoreStereoGroupNumber(true);
        ad.ignoreStereoGroupType(true);
        ad.ignoreValenceProperty(true);
        ad.ignoreSelection(true);
        return ad;
    }

    /**
     * Creates BondDiffer instance that ignores the following properties:
     * <li>bold</li>
     * <li>dynamic type</li>
     * <li>querystring</li>
     * <li>reactingcenterstatus</li>
     * <li>stereo1</li>
     * <li>stereo2</li>
     * <li>stereo (query)</li>
     * @return new bond differ.
     */
    public static DefaultBondDiffer createColoredBondDiffer() {
        // Only these seven flags are set; bond order and the remaining bond properties are still
        // compared.
        DefaultBondDiffer bd = new DefaultBondDiffer();
        bd.ignoreBoldProperty(true);
        bd.ignoreDynamicType(true);
        bd.ignoreQueryStringProperties(true);
        bd.ignoreReactingCenterProperties(true);
        bd.ignoreStereo1Properties(true);
        bd.ignoreStereo2Properties(true);
        bd.ignoreStereoQueryProperties(true);
        return bd;
    }

    //**** implementation : **********************
    
    private MoleculeGraphDiffer mg = new MoleculeGraphDiffer();
    private MoleculeDiffer mol = new MoleculeDiffer();
    private RgMoleculeDiffer rg = new RgMoleculeDiffer();
    private RxnMoleculeDiffer rxn = new RxnMoleculeDiffer();
    private MDocumentDiffer doc = new MDocumentDiffer();

    /**
     * Sets default values for atom, bond and sgroup differ and comparison direction, if not set before 
     * @return a new structure differ.
     * @see #getAtomDiffer() 
     * @see #getBondDiffer() 
     */
    @Override
    public Differ createDiffer() {
        // Unset parts are filled with defaults and stored back into the fields, so later calls on
        // this builder reuse these same atom, bond and sgroup differ instances.
        if (atom == null) { atom = new DefaultAtomDiffer(); }
        if (bond == null) { bond = new DefaultBondDiffer(); }
        if (sg == null) { sg = new DefaultSgroupDiffer(); }
        if (direction == null) { direction = StructureDiffer.ComparisonDirection.CHILD_CLASS; }
        // The molecule, R-group, reaction, graph and document differs are builder fields, so every
        // differ created by this builder receives the same instances that the ignore setters
        // configure.
        return new StructureDiffer(atom, bond, sg, direction, mg, mol, rg, rxn, doc);
    }

    public AtomDiffer getAtomDiffer() {
        return atom;
    }

    public BondDiffer getBondDiffer() {
        return bond;
    }
    
    /**
     * A null value is accepted here; createDiffer then installs a default atom differ.
     */
    public void setAtomDiffer(AtomDiffer differ) {
        this.atom = differ;
    }
    
    /**
     * A null value is accepted here; createDiffer then installs a default bond differ.
     */
    public void setBondDiffer(BondDiffer differ) {
        this.bond = differ;
    }

    /**
     * A null value is accepted here; createDiffer then installs a default sgroup differ.
     */
    public void setSgroupDiffer(SgroupDiffer differ) {
        this.sg = differ;
    }
    
    /**
     * Sets the comparison direction of the created differ; defaults to CHILD_CLASS.
     * @param dir the comparison direction
     */
    public void setComparisonDirection(StructureDiffer.ComparisonDirection dir) {
        // A null value is accepted here; createDiffer then replaces it with CHILD_CLASS.
        direction = dir;
    }

    /**
     * @param b if true will ignore molecule names
     */
    public void ignoreName(boolean b) {
        // The name setting goes to the graph, molecule, R-group and reaction differs, but not to
        // the document differ.
        mg.ignoreName(b);
        mol.ignoreName(b);
        rg.ignoreName(b);
        rxn.ignoreName(b);
    }

    public void ignoreDimension(boolean b) {
        mg.ignoreDimension(b);
        mol.ignoreDimension(b);
        rg.ignoreDimension(b);
        rxn.ignoreDimension(b);
    }

    public void ignoreBondCount(boolean b) {
        mg.ignoreBondCount(b);
        mol.ignoreBondCount(b);
        rg.ignoreBondCount(b);
        rxn.ignoreBondCount(b);
    }

    public void ignoreAtomCount(boolean b) {
        mg.ignoreAtomCount(b);
        mol.ignoreAtomCount(b);
        rg.ignoreAtomCount(b);
        rxn.ignoreAtomCount(b);
    }

    public void ignoreAtoms(boolean b) {
        this.mg.ignoreAtoms(b);
        mol.ignoreAtoms(b);
        rg.ignoreAtoms(b);
        rxn.ignoreAtoms(b);
    }

    public void ignoreBonds(boolean b) {
        mg.ignoreBonds(b);
        mol.ignoreBonds(b);
        rg.ignoreBonds(b);
        rxn.ignoreBonds(b);
    }

    public void ignoreBondDirection(boolean b) {
        mg.ignoreBondDirection(b);
        mol.ignoreBondDirection(b);
        rg.ignoreBondDirection(b);
        rxn.ignoreBondDirection(b);
    }

    public void ignoreProperties(boolean b) {
        mg.ignoreProperties(b);
        mol.ignoreProperties(b);
        rg.ignoreProperties(b);
        rxn.ignoreProperties(b);
    }

    public void ignoreDoubleBondStereo(boolean b) {
        mg.ignoreDoubleBondStereo(b);
        mol.ignoreDoubleBondStereo(b);
        rg.ignoreDoubleBondStereo(b);
        rxn.ignoreDoubleBondStereo(b);
    }

    public void ignoreParity(boolean b) {
        mg.ignoreParity(b);
        mol.ignoreParity(b);
        rg.ignoreParity(b);
        rxn.ignoreParity(b);
    }

    /** Ignoring ligand order
     * @param b if true ignores ligand order.
     */
    public void ignoreLigandOrder(boolean b) {
        mg.ignoreLigandOrder(b);
        mol.ignoreLigandOrder(b);
        rg.ignoreLigandOrder(b);
        rxn.ignoreLigandOrder(b);
    }

    public void ignoreLinkNode(boolean b) {
        mg.ignoreLinkNode(b);
        mol.ignoreLinkNode(b);
        rg.ignoreLinkNode(b);
        rxn.ignoreLinkNode(b);
    }

    public void ignoreInputFormat(boolean ignore) {
        // The graph differ is not updated here, so this setting has no effect when comparing plain
        // molecule graphs.
        mol.ignoreInputFormat(ignore);
        rg.ignoreInputFormat(ignore);
        rxn.ignoreInputFormat(ignore);
    }

    public void ignoreComment(boolean ignore) {
        // The graph differ is not updated here, so comments have no effect on graph-level
        // comparison.
        mol.ignoreComment(ignore);
        rg.ignoreComment(ignore);
        rxn.ignoreComment(ignore);
    }

    public void ignoreSgroupCount(boolean ignore) {
        // Sgroup settings go only to the molecule, R-group and reaction differs, because the graph
        // differ is not given them.
        mol.ignoreSgroupCount(ignore);
        rg.ignoreSgroupCount(ignore);
        rxn.ignoreSgroupCount(ignore);
    }

    public void ignoreSgroups(boolean ignore) {
        mol.ignoreSgroups(ignore);
        rg.ignoreSgroups(ignore);
        rxn.ignoreSgroups(ignore);
    }

    /**
     * Only the R-group differ receives this flag.
     */
    public void ignoredRgroup(boolean b) {
        rg.ignoreRgroups(b);
    }

    public void ignoreMultiStepReaction(boolean b) {
        // Only the reaction differ receives this flag.
        rxn.ignoreMultiStepReaction(b);
    }
    
    public void ignoreReactionArrow(boolean b) {
        // Only the reaction differ receives this flag.
        rxn.ignoreReactionArrow(b);
    }

    public void ignoreAtomSetColorMode(boolean ignore) {
        // The atom and bond set display settings go only to the document differ.
        doc.ignoreAtomSetColorMode(ignore);
    }

    public void ignoreAtomSetColors(boolean ignore) {
        doc.ignoreAtomSetColors(ignore);
    }

    public void ignoreAtomSetFonts(boolean ignore) {
        doc.ignoreAtomSetFonts(ignore);
    }

    public void ignoreAtomSelection(boolean ignore) {
    }

    public void ignoreBondSetColorMode(boolean ignore) {
        doc.ignoreBondSetColorMode(ignore);
    }

    public void ignoreBondSetColors(boolean ignore) {
        doc.ignoreBondSetColors(ignore);
    }

    public void ignoreBondSetThickness(boolean ignore) {
        doc.ignoreBondSetThickness(ignore);
    }

    public void ignoreDocument(boolean b) {
        // The document flag goes to the four molecule-level differs, not to the document differ
        // itself.
        mg.ignoreDocument(b);
        mol.ignoreDocument(b);
        rg.ignoreDocument(b);
        rxn.ignoreDocument(b);
    }


    public void ignoreSgroupGraph(boolean ignore) {
        mol.ignoreSgroupGraph(ignore);
        rg.ignoreSgroupGraph(ignore);
        rxn.ignoreSgroupGraph(ignore);
    }

    public void ignoreSuperatom(boolean ignore) {
        mol.ignoreSuperatom(ignore);
        rg.ignoreSuperatom(ignore);
        rxn.ignoreSuperatom(ignore);
    }

    public void ignoreSgroups(int sgroupType, boolean ignore) {
        // Applies the flag only to the given sgroup type in the molecule, R-group and reaction
        // differs; other types keep their current setting.
        mol.ignoreSgroups(sgroupType, ignore);
        rg.ignoreSgroups(sgroupType, ignore);
        rxn.ignoreSgroups(sgroupType, ignore);
    }
    
}
