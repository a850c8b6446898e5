package beldetia.marvin;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * Paints a molecule onto a {@link Graphics2D} object.
 * The molecule can be initialized by any class that inherits from
 * {@link MoleculeGraph}.
 * The displayed appearance of the molecule can be manipulated through the
 * numerous <code>set</code> methods.
 */
public class MolPrinter {
    /**
     * Holds nearly all display state. Most getters and setters below only forward to painter or
     * painter.getCommon().
     */
    private MolPainter painter;
    
    /**
     * The object of the molecule document.
     */
    private MDocument document = new MDocument(new RgMolecule());

    /**
     * Initialize empty molecule graph. Dimension of any molecule graph
     * (2D or 3D) is based on values of the x, y and z coordinates of the
     * atoms of the molecule graph.
     */
    public MolPrinter() {
        // A null document makes the constructor use an empty RgMolecule document.
        this((MDocument)null);
    }

    /**
     * Initialize a molecule graph with the specified molecule graph.
     * Dimension of any molecule graph (2D or 3D) is based on values of the
     * x, y and z coordinates of the atoms of the molecule graph.
     *
     * @param m molecule graph to initialize the
     *          <code>MolPrinter</code> object.
     */
    public MolPrinter(MoleculeGraph m) {
        // Uses the document the molecule already belongs to, so the rest of that document is kept.
        // A molecule without one is wrapped in a new MDocument, and null stays null.
        this(m!=null ? m.getDocument()!=null ? m.getDocument() :
             new MDocument(m) : null);
    }

    /**
     * Initialize a <code>MolPrinter</code> object with the
     * specified molecule document.
     * Dimension of any molecule graph (2D or 3D) is based on values of the
     * x, y and z coordinates of the atoms of the molecule graph.
     * 
     * @param d molecule document to initialize the
     *          <code>MolPrinter</code> object.
     */
    public MolPrinter(MDocument d) {
        painter = new MolPainter(new MolPainterCommon());
        painter.setCentralized(true);

        // The empty document skips initMol and setBoundsFor. There is nothing to clean or measure.
        if(d == null) {
            document = new MDocument(new RgMolecule());
        } else {
            // Later steps work on the result of cloneDocument() rather than on d itself.
            document = d.cloneDocument();
            // initMol must run before setBoundsFor, because it may generate 2D coordinates that
            // the bounds are computed from.
            initMol();
            painter.setBoundsFor(document);
        }
    }

    public int getDispopts() {
        return painter.getCommon().getDispopts();
    }

    /**
     * Sets multiple display options defining how the molecule is displayed.
     * @param flags display option flags
     * @see #getDispopts
     * @see #setDispopts(int,int)
     */
    public void setDispopts(int flags) {
        // Display options can change what is drawn, so bounds are recomputed after every change.
        painter.getCommon().setDispopts(flags);
        if(document != null) {
            painter.setBoundsFor(document);
        }
    }

    /**
     * Sets multiple display options defined by a bitmask.
     * @param flags display option flags
     * @param mask  a parameter defining which display options of the 
     *              internal value will be modified.
     * @see #setDispopts(int)
     * @see #getDispopts
     */
    public void setDispopts(int flags, int mask) {
        // Only the bits set in mask are replaced. For example, opts 0b1010, flags 0b0101 and mask
        // 0b0011 give 0b1000 | 0b0001 = 0b1001.
        int opts = painter.getCommon().getDispopts();
        setDispopts((opts & ~mask) | (flags & mask));
    }

    /**
     * Returns the extended display options defining how the molecule is displayed.
     * @see #setDispoptsExt(int)
     * @see #setDispoptsExt(int,int)
     */
    public int getDispoptsExt() {
        return painter.getCommon().getDispoptsExt();
    }
    
    public void setDispoptsExt(int flags) {
        painter.getCommon().setDispoptsExt(flags);
        if(document != null) {
            painter.setBoundsFor(document);
        }
    }

    /**
     * Sets multiple extended display options defined by a bitmask.
     * @param flags extended display option flags
     * @param mask  a parameter defining which display options of the 
     *              internal value will be modified.
     * @see #setDispoptsExt(int)
     * @see #getDispoptsExt
     */
    public void setDispoptsExt(int flags, int mask) {
        // Same masking as setDispopts(int,int), applied to the extended options.
        int opts = painter.getCommon().getDispoptsExt();
        setDispoptsExt((opts & ~mask) | (flags & mask));
    }
    
    /**
     * Get the scale property for the image.
     * @see #setScale
     */
    public double getScale() {
        return painter.getScale();
    }
    
    /**
     * Sets the scaling factor for the image that is drawn on a Graphics2D
     * object.
     * @see #getScale
     */
    public void setScale(double scale) {
        painter.setScale(scale);
    }
    
    /**
     * Returns the optimal scaling factor of a molecule based on the 
     * dimension of the rectangle.
     */
    public double maxScale(Rectangle rect) {
        // Only the width and height of rect are used. Its position does not affect the scale.
        return painter.maxScale(new Dimension(rect.width, rect.height));
    }

    /**
     * Returns the optimal scaling factor of a molecule based on the 
     * dimension of the rectangle.
     */
    public double maxScale(Dimension d) {
        return painter.maxScale(d);
    }

    /**
     * Return the bounds of the given molecule graphs at the current scale.
     */
    public Rectangle getBoundingRectangle(MoleculeGraph[] mols) {
        // Uses the current scale, so the result changes after setScale.
        return painter.getBoundsFor(mols, getScale());
    }

    /**
     * Returns the atom size.
     * @return the atom size
     */
    public double getAtomsize() {
        return getAtomSize();
    }

    /**
     * Returns the atom size.
     * @return the atom size
     */
    public double getAtomSize() {
        return painter.getAtomSize();
    }

    /**
     * Sets the size of an atom.
     * @see #setAtomSize(double)
     */
    public synchronized void setAtomsize(double size) {
        setAtomSize(size);
    }

    /**
     * Sets the size of an atom.
     * @see #getAtomSize()
     */
    public synchronized void setAtomSize(double size) {
        painter.setAtomSize(size);
    }

    /**
     * Return bond spacing ratio.
     * @return bond spacing ratio
     * @see #setBondSpacing(double)
     */
    public double getBondSpacing() {
        return painter.getCommon().getBondSpacing();
    }
    
    /**
     * Return the radius of a ball paint in the ball and stick display mode. 
     */
    public double getBallRadius() {
        return painter.getCommon().getBallRadius();
    }
    
    /**
     * Set the radius of the ball paint in the ball and stick display mode. 
     * @param r the radius of the ball
     */
    public void setBallRadius(double r) {
        painter.getCommon().setBallRadius(r);
    }
    
    /**
     * Return the stick thickness paint in the ball and stick display mode. 
     */
    public double getStickThickness() {
        return painter.getCommon().getStickThickness();
    }
    
    /**
     * Set the stick thickness paint in the ball and stick display mode. 
     */
    public void setStickThickness(double w) {
        painter.getCommon().setStickThickness(w);
    }

    /**
     * Return the wire thickness.
     */
    public double getWireThickness() {
        return painter.getCommon().getWireThickness();
    }

    /**
     * Set the wire thickness.
     */
    public void setWireThickness(double w) {
        painter.getCommon().setWireThickness(w);
    }
    
    /**
     * Sets the bond spacing ratio.
     * @param s bond spacing ratio
     * @see #getBondSpacing()
     */
    public void setBondSpacing(double s) {
        painter.getCommon().setBondSpacing(s);
    }

    /**
     * Returns the implicit Hydrogen property of the printer.
     * @return an implicitH constant
     * @see #setImplicitH
     */
    public String getImplicitH() {
        return painter.getCommon().getImplicitH();
    }

    /**
     * Sets the implicit Hydrogen property of the printer.
     * @see #getImplicitH
     */
    public void setImplicitH(String s) {
        painter.getCommon().setImplicitH(s);
    }

    /**
     * Returns the label coloring mode of the printer molecule.
     * 
     * @return a COLOR_SCHEME_* constant
     * @see #setColorScheme(String) 
     */
    public String getColorScheme() {
        return painter.getCommon().getColorScheme();
    }

    /**
     * Sets the label coloring mode of molecule
     * @param scheme a COLOR_SCHEME_* constant
     * @see #getColorScheme()
     */
    public void setColorScheme(String scheme) {
        painter.getCommon().setColorScheme(scheme);
    }

    public boolean isSetColoringEnabled() {
        return painter.getCommon().isSetColoringEnabled();
    }

    /**
     * Sets whether set coloring is enabled on the printer.
     */
    public void setSetColoringEnabled(boolean v) {
        painter.getCommon().setSetColoringEnabled(v);
    }
    
    public String getRendering() {
        return painter.getCommon().getRendering();
    }

    public void setRendering(String s) {
        painter.getCommon().setRendering(s);
    }

    /**
     * Returns the background color of the <code>MolPrinter</code> object.
     * @return background color of the <code>MolPrinter</code> object.
     * @see #setBackgroundColor(Color)
     * @see java.awt.Color
     */
    public Color getBackgroundColor() {
        return painter.getBackground();
    }

    /**
     * Sets the background color of the <code>MolPrinter</code> object.
     * @see #getBackgroundColor()
     * @see java.awt.Color
     */
    public void setBackgroundColor(Color color) {
        painter.setBackground(color);
    }

    public boolean isAtomSymbolsVisible() {
        // Bit 0x400 of the display options holds this flag.
        return (getDispopts() & 0x400) != 0;
    }

    /**
     * Sets whether atom symbols are visible.
     * @see #isAtomSymbolsVisible()
     */
    public void setAtomSymbolsVisible(boolean v) {
        int h = v ? 0x400 : 0;
        // Clears bit 0x400 and then sets it as requested. Going through setDispopts also
        // recomputes the bounds.
        setDispopts((getDispopts() & ~0x400) | h);
    }
    
    public void setAtomNumbersVisible(boolean v) {
        painter.getCommon().setAtomNumbersVisible(v);
    }

    public boolean isAtomNumbersVisible() {
        return painter.getCommon().isAtomNumbersVisible();
    }
    
    public void setAtomMappingVisible(boolean v) {
        painter.getCommon().setAtomMappingVisible(v);
    }

    public boolean isAtomMappingVisible() {
        return painter.getCommon().isAtomMappingVisible();
    }

    public int getChiralitySupport() {
        return painter.getCommon().getChiralitySupport();
    }

    /**
     * Sets the chirality support level in the display options.
     * @see #getChiralitySupport()
     */
    public synchronized void setChiralitySupport(int l) {
        // Chirality support occupies bits 14 and 15 (mask 0xc000), so l should be 0 to 3. For
        // example, l = 2 gives 0x8000. l is not masked, so larger values set higher bits such as
        // 0x10000.
        setDispopts((getDispopts() & ~0xc000) | (l << 14));
    }

    public boolean isEzVisible() {
        return isEZLabelsVisible();
    }

    /**
     * Sets whether E/Z labels that shows double bond geometry should be
     * displayed for the double bonds in the molecule or not.
     */
    public void setEzVisible(boolean v) {
        setEZLabelsVisible(v);
    }

    public boolean isEZLabelsVisible() {
        // Bit 0x10000 of the display options holds the E/Z label flag.
        return (getDispopts() & 0x10000) != 0;
    }

    /**
     * Sets whether E/Z labels that shows double bond geometry should be
     * displayed for the double bonds in the molecule or not.
     * @param v true - show labels false - hide labels
     * @see #isEZLabelsVisible()
     */
    public void setEZLabelsVisible(boolean v) {
        int h = v ? 0x10000 : 0;
        setDispopts((getDispopts() & ~0x10000) | h);
    }

    /**
     * Returns whether lone electron pairs will be visible on atoms or not.
     * @return true - visible false - invisible
     * @see #setLonePairsVisible(boolean)
     */
    public boolean isLonePairsVisible() {
        return painter.getCommon().areLonePairsVisible();
    }

    /**
     * Sets whether lone electron pairs are visible on atoms.
     * @param v true - visible false - invisible
     * @see #isLonePairsVisible()
     */
    public void setLonePairsVisible(boolean v) {
        painter.getCommon().setLonePairsVisible(v);
    }

    /**
     * Returns whether lone electron pairs will be calculated automatically.
     * @return true if electron pairs shoud be handled automatically.
     * @see #setLonePairsAutoCalculated(boolean)
     */
    public boolean isLonePairsAutoCalculated() {
        return painter.getCommon().areLonePairsAutoCalc();
    }

    /**
     * If set to true lone electron pairs will be calculated automatically.
     * @see #isLonePairsAutoCalculated()
     */
    public synchronized void setLonePairsAutoCalculated(boolean v) {
        painter.getCommon().setLonePairsAutoCalc(v);
    }

    public String getCarbonVisibility() {
        return painter.getCommon().getCarbonVisibility();
    }

    /**
     * Determines the carbon atom visiblity mode of the molecule image
     * @param s carbon visibility mode
     * @see #getCarbonVisibility()
     */
    public void setCarbonVisibility(String s) {
        painter.getCommon().setCarbonVisibility(s);
    }

    /**
     * Checks if the MolPrinter has to be painted in transparent mode.
     * 
     * @return true if the molecule is printed transparently on Graphics
     */
    public boolean isTransparent() {
        return painter.isTransparent();
    }

    /**
     * Paint the MolPrinter with the specified transparency.
     * 
     * @param transparency 
     *        transparency of the molecule in case of Graphics paining
     */
    public void setTransparent(boolean transparency) {
        painter.setTransparent(transparency);
    }

    /**
     * Check if the valence error property is visible of atoms.
     * 
     * @return true if the valence error property is visible of atoms
     * @see #setValenceErrorVisible(boolean b)
     */
    public boolean isValenceErrorvisible() {
        return painter.getCommon().isValenceErrorVisible();
    }

    /**
     * Sets that the valence error property is visible or not.
     * @see #isValenceErrorvisible()
     */
    public void setValenceErrorVisible(boolean b) {
        // The valence error flag and the general error flag are always switched together.
        painter.getCommon().setValenceErrorVisible(b);
        painter.getCommon().setErrorVisible(b);
    }

    /**
     * Returns the ligand-order visibility mode of the molPrinter.
     * 
     * @return the ligand-order visibility mode
     * @see #setLigandOrderVisibility(String s) 
     */
    public String getLigandOrderVisibility() {
        return painter.getCommon().getLigandOrderVisibility();
    }
    
    /**
     * Sets the ligand-order visibility mode of the molPrinter.
     * @param s the ligand-order visibility mode
     * @see #getLigandOrderVisibility() 
     */
    public void setLigandOrderVisibility(String s) {
        painter.getCommon().setLigandOrderVisibility(s);
    }
        
    /**
     * Return the atom property painting mode of molPrinter.
     * Indicates whether atom property marks visible on molPrinter or not.
     * 
     * @return true if atom property is visible
     */
    public boolean isAtomPropertiesVisible() {
        return painter.getCommon().isAtomPropertiesVisible();
    }
    
    /**
     * Set whether the molPrinter paint atom property marks on the atoms or not.
     * 
     * @param v true for visible atom property marks on the atoms, false for indisible
     */
    public synchronized void setAtomPropertiesVisible(boolean v) {
        painter.getCommon().setAtomPropertiesVisible(v);
    }

    /**
     * Return the R-logic atom property painting mode of molPrinter.
     * Indicates whether atom property marks visible on molPrinter or not.
     * 
     * @return true if atom property is visible
     */
    public boolean isRLogicVisible() {
        return painter.getCommon().isRLogicVisible();
    }
    
    /**
     * Set whether the molPrinter paint R-logic atom property marks on the atoms or not.
     * 
     * @param v true for visible R-logic atom property marks on the atoms, false for invisible
     */
    public synchronized void setRLogicVisible(boolean v) {
        painter.getCommon().setRLogicVisible(v);
    }
    
    /**
     * Return the valence graphical representing mode.
     * Indicates the valence visualization is enabled on atoms of molPrinter.
     * 
     * @return true if it's enabled
     */
    public boolean isValencePropertyVisible() {
        return painter.getCommon().isValencePropertyVisible();
    }
    
    /**
     * Set whether molPrinter shows the valence properties on atoms.
     * 
     * @param v true for visible property
     */
    public synchronized void setValencePropertyVisible(boolean v) {
        painter.getCommon().setValencePropertyVisible(v);
    }
    
    /**
     * Returns whether the atom ligand error is visible on the atoms.
     *
     * @return true if the ligand error property is visible
     */
    public boolean isLigandErrorVisible() {
        return painter.getCommon().isLigandErrorVisible();
    }

    /**
     * Sets whether ligand errors are visible on the atoms.
     */
    public synchronized void setLigandErrorVisible(boolean v) {
        painter.getCommon().setLigandErrorVisible(v);
    }

    /**
     * Returns the coordinate bond drawing style.
     * 
     * @return the coordinate bond drawing style.
     * @see #setCoordinateBondStyle
     */
    public synchronized String getCoordinateBondStyle() {
        return painter.getCommon().getCoordinateBondStyle();
    }
    
    /**
     * Sets the style of the coordinate bonds.
     * @see #getCoordinateBondStyle
     */
    public synchronized void setCoordinateBondStyle(String s) {
        painter.getCommon().setCoordinateBondStyle(s);
    }

    /**
     * Returns the coordinate bond drawing style at multicenter atom symbols.
     * 
     * @return the coordinate bond drawing style at multicenter atom symbols.
     * @see #setCoordinateBondStyleAtMulticenter
     */
    public synchronized String getCoordinateBondStyleAtMulticenter() {
        return painter.getCommon().getCoordinateBondStyleAtMulticenter();
    }
    
    /**
     * Sets the style of the coordinate bonds at multicenters
     * @see #getCoordinateBondStyleAtMulticenter
     */
    public synchronized void setCoordinateBondStyleAtMulticenter(String s) {
        painter.getCommon().setCoordinateBondStyleAtMulticenter(s);
    }

    /**
     * Sets the molecule that the printer shows. The molecule can also be a chemical query. 
     * @param m the molecule to be displayed
     */
    public void setMol(Molecule m) {
        // The null branch replaces the document but neither runs initMol nor recomputes the
        // bounds.
        if(m == null) {
            // set empty document instead of null
            document = new MDocument(new RgMolecule());
        } else if(m.getDocument()!=null) {
            // A molecule that belongs to a document brings in its whole document through setDoc.
            setDoc(m.getDocument());
        } else {
            // initMol and the bounds work on the result of cloneMolecule(), not on the molecule
            // passed in.
            m = m.cloneMolecule();
            document = new MDocument(m);
            initMol();
            painter.setBoundsFor(document);
        }
    }

    /**
     * Sets the molecular structure which will be shown as a template,
     * the drawing will be set as well, that the given structure have the
     * right drawing. 
     * @see #setMol(Molecule)
     */
    public void setMolTemplate(Molecule m) {
        setMol(m);
        // Bounds are recomputed from m as passed, not from the document built by setMol.
        painter.setBoundsFor(m, true, false);
    }

    /**
     * Sets the molecule document based on the input string. The string can be
     * parsed with any of the supported formats by the chemical structure parser.
     * @param s a chemical structure document in any supported chemical format
     * @throws beldetia.formats.MolFormatException if the string cannot be parsed as
     * a chemical structure document
     */                      
    public void setMol(String s) throws MolFormatException {
        // The string is converted with the platform default charset. If the importer returns null,
        // an empty document is used.
        if((document = MolImporter.importDoc(s.getBytes())) == null) {
            document = new MDocument(new RgMolecule());
        }

        // Unlike initMol, this contracts the main molecule for display even when it has no
        // Sgroups.
        if(document.getMainMoleculeGraph() instanceof Molecule) {
            Molecule mol = (Molecule)document.getMainMoleculeGraph();
            if(mol != null && !mol.isGUIContracted()) {
                mol.setGUIContracted(true);
            }
        }
        initMol();
        painter.setBoundsFor(document);
    }
    
    /**
     * Cleans up the molecule with default options and initializes the <code>MolPrinter</code> object with the specified
     * molecule document. 
     * @param d molecule document to be displayed in the <code>MolPrinter</code> object.
     */
    public void setDoc(MDocument d) {
        if (d == null) {
            document = new MDocument(new RgMolecule());
        } else {
            document = d.cloneDocument();
            initMol();
            painter.setBoundsFor(document);
        }
    }

    /**
     * Requires a document whose main molecule graph is not null. Molecules with Sgroups are
     * contracted for display. A graph of dimension 0 has no coordinates, so 2D coordinates are
     * generated before bounds are taken.
     */
    private void initMol() {
        MoleculeGraph mg = document.getMainMoleculeGraph();
        if (mg instanceof Molecule) {
            Molecule m = (Molecule)mg;
            if(m.getSgroupCount() != 0) {
                m.setGUIContracted(true);
            }
        }
        if(mg.getDim() == 0) {
            mg.clean(2, null);
        }
    }
    
    /**
     * Paints the {@link #document} on a Graphics object
     */
    public void paint(Graphics g, Rectangle r) {
        // Graphics objects that are not Graphics2D are silently ignored.
        if(g instanceof Graphics2D)
            paint((Graphics2D)g, r);
    }

    /**
     * Paints the {@link #document} on a Graphics2D object
     */
    public void paint(Graphics2D g,Rectangle r) {
        // Shifts the origin to the corner of r so the painter draws from 0,0. The shift is undone
        // afterwards, but not if paintDocument throws.
        g.translate(r.x,r.y);
        painter.setScreen(new Dimension(r.width, r.height));
        // The clip is added only when none is set. It is given in translated coordinates, so it
        // covers exactly r.
        if(g.getClip()==null) {
            g.setClip(new Rectangle(0, 0, r.width, r.height));
        }
        painter.paintDocument(g, document, null);
        g.translate(-r.x,-r.y);
    }
    
    /**
     * Draws at the current origin of g with no translation. A clip of size d is added only when
     * none is set.
     */
    public void paint(Graphics2D g, Dimension d) {
        painter.setScreen(d);
        if(g.getClip()==null) {
            g.setClip(new Rectangle(0,0,d.width, d.height));
        }
        painter.paintDocument(g, document, null);
    }
    
    /**
     * Returns the bond spacing.
     * @see #getBondSpacing()
     * @see #setBondWidth(double)
     */
    public double getBondWidth() {
        // Bond width is another name for the bond spacing ratio.
        return getBondSpacing();
    }

    /**
     * Sets the bond spacing.
     * @see #setBondSpacing(double)
     * @see #getBondWidth()
     */
    public void setBondWidth(double w) {
        setBondSpacing(w);
    }

    /**
     * Transforms the molecule coordinates to screen coordinates.
     */
    public void molToScreenCoords(DPoint3 molcoords, Point2D scrcoords) {
        // calcGP is given a new DPoint3, so molcoords keeps its values. Only x and y are copied to
        // the result; z is dropped.
        DPoint3 p = new DPoint3(molcoords);
        painter.calcGP(p);
        scrcoords.setLocation(p.x, p.y);
    }
    
    /**
     * Has no effect.
     * @deprecated
     * @see #isExplicitHVisible()
     */
    @Deprecated
    public void setExplicitH(boolean show) {
    }

    /**
     * Always returns true.
     * @deprecated
     * @see #setExplicitH(boolean)
     */
    @Deprecated
    public boolean isExplicitHVisible() {
        return true;
    }
    
    /**
     * Has no effect.
     * @deprecated
     * @see #isExplicitHVisible()
     */
    @Deprecated
    public void setExplicitHVisible(boolean b) {
    }

    public int getDisplayQuality() {
        return painter.getCommon().getDispQuality();
    }
    
    public void setDisplayQuality(int q) {
        painter.getCommon().setDispQuality(q);
    }
    
    public boolean isBondLengthVisible() {
        return painter.getCommon().isBondLengthVisible();
    }
    
    public void setBondLengthVisible(boolean v) {
        painter.getCommon().setBondLengthVisible(v);
    }

    public boolean isGraphInvariantVisible() {
        return painter.getCommon().isGrinvVisible();
    }
    
    public void setGraphInvariantVisible(boolean v) {
        painter.getCommon().setGrinvVisible(v);
    }
    
    /**
     * Returns the orientation property of stereo wedges which indicates the upper 
     * or lower position of the apex atom from the drawing plain.
     * @see #setDownWedge
     */
    public String getDownWedge() {
        return painter.getCommon().getDownWedge();
    }
    
    /**
     * Sets the orientation property of stereo wedges.
     * 
     * @param orientation the wedge orientation
     * @see #getDownWedge()
     */    
    public void setDownWedge(String orientation) {
        painter.getCommon().setDownWedge(orientation);
    }    
}
