package beldetia.marvin.sketch;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Point;
import java.io.IOException;
import java.io.Serializable;

public class MolEditor implements Serializable, StereoConstants {
    private transient PointedObject pntObject;
    public transient Sgroup[] pntSgroups;
    private MDocument document;
    private History history;
    private MDocument prevCurfrag;
    
    private int moveMode = 0;
    
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean canRotCurfrag;
    boolean canMovCurfrag;

    Molecule atomBranchPiece;

    private Molecule piece;
    private Molecule pieceOriginalObject;
    private Molecule showMolecule;

    private SketchMode sketchMode;

    public boolean bondrawMode;
    private int lastBondFlags;
    private String lastQueryBondString = null;
    
    MolAtom jointAtom = null;
    private boolean bondDraggedAlong = true;
    
    private boolean historizeEnabled = true;
    
    private boolean documentEdited = false;
    private transient boolean deserializing = false;
    private transient CallbackIface objectOverwriter = null;
    
    private int[] scrollBarVals = new int[4];
    
	private MDocument lastSelectionDoc = null;
	private Point lastSelectionCorner = null;
	private double lastSelectionScale = 0.0D;
	private boolean selectionHistorized = false;

	private boolean historizeUnSelection = false;

    /**
     * Undo helper that restores the view of the current history entry. If that entry has no zoom
     * target, it walks back through history, loading each earlier document, until an entry with a
     * selection or molecule zoom target is found. It fits the bounds to that target, then steps
     * forward the same countBack steps so the history position is unchanged. If no entry has a
     * target, the bounds are zeroed and the transform is reset to identity.
     */
    private void setPreviousTransfMatrForUndo() {
		MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
		boolean selectionToZoom = history.getSelectionToZoom();
		MoleculeGraph[] mg;
		if (!selectionToZoom && molgToZoom == null) {
			//search for most recent molgToZoom, which not null
			boolean hadRGroupOrSelect = false;
			MoleculeGraph[] prevMolG = null;
			int countBack = 0;
			MDocument doc;
			while (history.isUndoable() && hadRGroupOrSelect == false) {
				doc = history.back();
				setDocument(doc, true);
				prevMolG = history.getMolGraphToZoom();
				if (history.getSelectionToZoom() == true) {
					prevMolG = new MoleculeGraph[1];
					// Because the earlier document was just loaded, the selection read here
					// belongs to that entry.
					prevMolG[0] = getSelectionMolecule();
				}
				hadRGroupOrSelect = prevMolG != null;
				countBack++;
			}
			if (! hadRGroupOrSelect) { 
				getPainter().setBoundsXYRR(0,0,0,0);
				getPainter().setIdentityTransform();
			}else{
				getPainter().setBoundsFor(prevMolG);
			}
			// This must come after setBoundsFor, because the bounds are taken from the earlier
			// document before it is replaced.
			doc = history.forwardWith(countBack);
			// restoring transformational matrix
			getPainter().setRTransform(history.getRotationMatrix());
			setDocument(doc, true);
		}else{
			if (selectionToZoom) {
				mg = new MoleculeGraph[1];
				mg[0] = getSelectionMolecule();
			}else{
				mg = molgToZoom;	
			}
			getPainter().setBoundsFor(mg);
		}
	}

	
	public void setScrollBarValuesToHist(int xmin, int xmax, int ymin, int ymax) {
		if (historizeEnabled)
			history.setScrollBarHist( xmin, xmax, ymin,ymax);
	}

	public void saveScaleToHistory(double scale) {
		if (historizeEnabled)
			history.setScale(scale);
	}

	
	public int[] getScrollBarVals() {
		// This returns the live array. redo() replaces it with the history's array.
		return scrollBarVals;
	}

	
	public MolAtom getPreviousAtom(int i, int delta) {
		// i indexes the graph union of the document delta steps back in history.
		MoleculeGraph m = history.getPreviousDocument(delta).getMainMoleculeGraph();
		m=m.getGraphUnion();
		return m.getAtom(i);
	}

    public synchronized boolean redo() {
        if (history.isRedoable()) {
        	// Corner and scale are read before forward() so they can be compared with the redone
        	// entry's values below.
        	Point oldCorner = history.getCorner();
        	double oldScale = history.getScale();
            Molecule[] propChangeArgs = new Molecule[2];
            propChangeArgs[0] = history.getMolecule();
            MDocument doc = history.forward();
            Point newCorner = history.getCorner();
            getPainter().setCorner(newCorner);
            double newScale = history.getScale();
			getPainter().setScale(newScale);
			scrollBarVals = history.getScrollBarHist();
            setDocument(doc, true);
            edit(10);
            propChangeArgs[1] = getMol();
            fireMolPropertyChange(propChangeArgs);
            updateName(propChangeArgs[1], true);
            
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());
			MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
			boolean selectionToZoom = history.getSelectionToZoom();
				// restoring transformational matrix
				getPainter().setRTransform(history.getRotationMatrix());
				// Bounds are re-fitted only when the redone entry changed the view, so a plain
				// structure redo keeps the current zoom.
				if (!oldCorner.equals(newCorner) || (! (oldScale == newScale))) { 
					if (selectionToZoom || molgToZoom != null) {
						MoleculeGraph[] mg;
						if (selectionToZoom) {
							mg = new MoleculeGraph[1];
							mg[0] = getSelectionMolecule();
						}else{
							mg = molgToZoom;	
						}
						getPainter().setBoundsFor(mg);

					}
				}
            return true;
        }
        return false;
    }
    /** propagates the name of the given molecule into its name boxes
     * @param always update the name boxes even if the structure is unchanged
     */    
    public void updateName(Molecule mol, boolean always) {
        MDocument doc = mol.getDocument();
        for (int i = doc.getObjectCount() - 1;  i >= 0;  --i) {
            if (doc.getObject(i) instanceof MNameTextBox) {
                MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
                // Without always, a box is updated only when the molecule's positive grinv differs
                // from the stored one. A grinv of 0 or less never triggers an update.
                if (always ||
                    mol.getGrinvCC() != textBox.getGrinv() && mol.getGrinvCC() > 0)
                {
                    textBox.setGrinv(mol.getGrinvCC());      
                    String name;
                    try {
                    	name = MolExporter.exportToFormat(mol, "name");
                    } catch (IOException e) {
                        // On export failure the box shows this fixed text instead of a name.
                        name = "A name cannot be generated for this structure";
                    }
                    textBox.setText(name);
                    setToAlignNameTextBox();
                }
            }
        }
    }

    private void fireMolPropertyChange(Molecule[] propChangeArgs) {
        clearCachedMolBounds();
        getSketchCanvas().callback("fireMolPropertyChange", propChangeArgs);
    }

    public void internalError(Throwable ex) {
        // The view falls back to a clone of the current history document, so later edits do not
        // alter the stored entry.
        setDocument(history.getDocument().cloneDocument(), true);
        getSketchCanvas().callback("internalError", ex);
    }    
    
    public boolean setHistorizeEnabled(boolean v) {
        // The old value is returned so callers can restore it afterwards.
        boolean old = historizeEnabled;
        historizeEnabled = v;
        return old;
    }
    
    public void historizeAfterZoom(boolean isSel,MoleculeGraph[] molg) {
        if (! historizeEnabled)
            return;
    	historize();
        // These flags are set after historize(), which clears them, so they apply to the entry
        // just added.
        history.setSelectionToZoom(isSel);
        history.setMolGraphToZoom(molg);
	}
    
    
    public void clearLastSelectionToPrepareHistorizing() {
        lastSelectionDoc = null;
		lastSelectionCorner = null;
		lastSelectionScale = 0.0D;
    	selectionHistorized  = false; 
    }

    public void setLastSelectionToPrepareHistorizing() {
        if (! historizeEnabled)
            return;
    	lastSelectionDoc = document.cloneDocument();
		lastSelectionCorner = getPainter().getCorner();
		lastSelectionScale = getPainter().getScale();
    	// The flag is set only while historizing is enabled. Disabled historizing leaves any older
    	// snapshot in place.
    	selectionHistorized  = lastSelectionDoc != null; 	
    }

    public void setHistorizeUnSelection(boolean histUnSel) {
    	historizeUnSelection = histUnSel;
    }
    public boolean getHistorizeUnSelection() {
    	return historizeUnSelection;
    }

    public void historize() {
        if (! historizeEnabled)
            return;
        Molecule[] propChangeArgs = new Molecule[2];
        propChangeArgs[0] = history.getMolecule();
        propChangeArgs[1] = getMol();

        MDocument doc = document;
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        double scale = getPainter().getScale();
        
        // A snapshot taken before the selection was made is pushed as its own entry first, so undo
        // can return to the unselected state. Its zoom flags are cleared so it does not re-fit the
        // view.
        if (hasSelection() && selectionHistorized) {
            history.historize(
                    lastSelectionDoc, 
					lastSelectionCorner, 
					0, 
					lastSelectionScale,
					getPainter().getRTransform()
					);
    		history.setSelectionToZoom(false);
    		history.setMolGraphToZoom(null);
    		setHistorizeUnSelection(true);
        }
    	// The snapshot is always dropped, so it is stored at most once.
    	clearLastSelectionToPrepareHistorizing();

        synchronized(mol.getLock()) {
            history.historize(doc, getPainter().getCorner(), 0, scale, getPainter().getRTransform());
    		history.setSelectionToZoom(false);
    		history.setMolGraphToZoom(null);
        }

        // do not fire property change during deserialization
        if (! deserializing)
            fireMolPropertyChange(propChangeArgs);
        updateName(propChangeArgs[1], false);
        // Edited means at least one undo or redo step exists, so a history with no steps reads as
        // unedited.
        documentEdited = history.isUndoable() || history.isRedoable();
    }

    public void unhistorize() {
        history.unhistorize();
        setNewKeyboardMotion(true);
    }

    public void savePerformed() {
        documentEdited = false;
    }

    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    public void setBondDraggedAlong(boolean v) {
        bondDraggedAlong = v;
    }
    boolean dragged;
    
    public void setDragged(boolean v) { dragged = v; }
    
    public boolean isDragged() { return dragged; }
    
    private int modifiers;
    
    public int getModifiers() { return modifiers; }
    
    public boolean maybeDnDDrag() {
        // Drag-and-drop is possible in move mode 1, or in mode 0 when the fragment can be moved,
        // but never while it can be rotated.
        return (moveMode == 1 ||
        		canMovCurfrag && moveMode == 0) &&
        		! canRotCurfrag;
    }
    
    public SketchMode createSM(Molecule m) {
    	MDocument doc = m.getDocument();
    	boolean nodoc = doc == null || doc.isSimpleMolecule();
    	// A single atom or bond counts only when it has no document or a simple one. An S-group
    	// atom is cloned and contracted first, so the caller's molecule is left as it was.
    	if (m.isAtom() && nodoc) {
    	    if (m.isSgroup()) {
    	        m = m.cloneMolecule();
    	        m.contractSgroups();
    	    }
    		return new AtomSM(this, m.getAtom(0));
    	}else if (m.isBond() && nodoc)
    		return new BondSM(this, m.getBond(0));
    	else if (ChainSM.isChain(m) && nodoc) {
    		return new ChainSM(this);
    	}else{
    		return new MoleculeSM(this,m);
    	}
    }

    public SketchMode loadSM(String name, HourglassHandler hourglass) {
    	SketchMode so = null;
    	// Names starting with "beldetia." are full class names. Other names are resolved under the
    	// "sketch." module prefix. The mode is initialized only if loading succeeded.
    	if (name.startsWith("beldetia."))
    		so = (SketchMode)MarvinModule.loadClass(name, hourglass);
    	else
    		so = (SketchMode)MarvinModule.load("sketch." + name, hourglass);
    	if (so != null)
    		so.initSketchMode(this);
    	return so;
    }

    public MObjectSM loadSM(String name, MObject mo, HourglassHandler hourglass) {
    	MObjectSM so = (MObjectSM)loadSM(name, hourglass);
    	if (so != null)
    		so.initMObject(mo);
    	return so;
    }

    private CallbackIface getObjectOverwriter() {
        CallbackIface o = objectOverwriter;
        // The overwriter is cached after the first successful load. A null result is not cached,
        // so loading is retried on the next call.
        if (o == null)
            objectOverwriter = o = loadModule("ObjectOverwriter", null);
        return o;
    }

    private CallbackIface loadModule(String name, HourglassHandler hourglass) {
        String modname = "sketch." + name;
        CallbackIface c = (CallbackIface) MarvinModule.load(modname, hourglass);
        if (c != null)
            c.callback("init", this);
        return c;
    }

    private Object callMethod(String modmethod, Object arg) {
        // modmethod must contain a dot. The split uses the last dot, so
        // "ChangeSelection.changeSelection" gives module "ChangeSelection" and method
        // "changeSelection". The module is loaded and initialized again on every call.
        int i = modmethod.lastIndexOf('.');
        String modname = modmethod.substring(0, i);
        CallbackIface mod = loadModule(modname, null);
        if (mod != null) {
            String method = modmethod.substring(i + 1);
            return mod.callback(method, arg);
        }
        return null;
    }

    public boolean callBoolean(String modmethod, Object arg) {
        // This returns false when the module cannot be loaded or the callback returns null.
        Boolean r = (Boolean)callMethod(modmethod, arg);
        return r != null && r.booleanValue();
    }
    
    public int callInteger(String modmethod, Object arg) {
        Integer r = (Integer)callMethod(modmethod, arg);
        // This returns 0 when the module cannot be loaded or the callback returns null.
        return r != null ? r.intValue() : 0;
    }

    public SketchMode getSketchMode() { return sketchMode; }

    public boolean setSketchMode(SketchMode so, boolean changeSel) {
        return setSketchMode(so, changeSel, false);
    }

    public boolean setSketchMode(SketchMode so, boolean changeSel, boolean modchanged) {
        boolean changed = false;
        Molecule m = so != null ? so.getMol() : null;
        clearCurfrag();
        bondrawMode = false;
        atomBranchPiece = null;
        showMolecule = null;
        if (m != null && ! m.isEmpty() || so instanceof MoleculeSM) {
            // r[0] means the pointed atom or bond was overwritten in place, so the sketch mode is
            // not switched. r[1] means the document changed.
            boolean[] r = pointToObjectAndChangeItsType(m, modchanged);
            changed |= r[1];
            // r[0]: the pointed object itself was redefined
            if (! r[0]) {
                sketchMode = so;
                setPiece0(MoleculeSM.cloneMol(m), m);
                MDocument mdoc = m != null? m.getDocument() : null;
                if (mdoc == null || mdoc.isSimpleMolecule()) {
                    m = piece;
                    if (m.isAtom() || m.isBond()) {
                        if (m.isBond()) {
                            MolAtom a1 = piece.getAtom(0);
                            MolAtom a2 = piece.getAtom(1);
                			DPoint3 p = piece.getLocation();
                			a1.setXY(p.x, p.y);
                			// A bond template is laid out horizontally, with the second atom 1.54
                			// units along x from the first.
                			a2.setXY(p.x + 1.54, p.y);
                			int f = m.getBond(0).getFlags();
                			// query bonds are kept by their query string
                			if (m.getBond(0) instanceof QueryBond) {
                				lastQueryBondString = m.getBond(0).getQuerystr();		
                			}else{
                				lastQueryBondString = null;
                				lastBondFlags = f;
                			}
                        }
                        if (changeSel && hasSelection())
                            changed = callBoolean("ChangeSelection.changeSelection", m);
                    }
                }
            }
        } else {
            sketchMode = so;
            setPiece0(null, null);
            int dispopts = getPainter().getCommon().getDispopts();
            // Selection handling applies only when none of the 0x38 display option bits are set.
            if ((dispopts & 0x38) == 0 && so != null) {
                if (so.isRubber()) {
                    if (changeSel && ! getSelectionDoc().isEmpty()) {
                        bondrawMode = false;
                        clearCurfrag();
                        edit(20);
                        // This returns early, so initAtNewPos, historize and setNotifiy are
                        // skipped in this case.
                        return true;
                    }
                } else if (! so.isSelector()) {
                    // Modes that are neither rubber nor selector drop the current selection.
                    unselect();
                }
            }
            document.unhighlightAll();
            setFocus(null);
        }
        initAtNewPos();
        // A history entry is recorded only when the document actually changed.
        if (changed)
            historize();
        if (sketchMode != null)
        	sketchMode.setNotifiy();
        return changed;
    }

    private boolean[] pointToObjectAndChangeItsType(Molecule m, boolean modchanged) {
        MDocument mdoc = m.getDocument();
        boolean handled = false; 
        boolean changed = false;
        PointedObject pnto = getPointedObject();
        if (pnto != null && (mdoc == null || mdoc.isSimpleMolecule())) {
            Object ret = null;
            
			// An S-group atom replacing a pointed atom after a mode change is not overwritten. The
			// caller then installs it as the sketch mode instead.
			if (m.isAtom() && m.getAtom(0) instanceof SgroupAtom && pnto instanceof AtomPO && modchanged) {
				handled = false;
				ret = Boolean.FALSE;
			}else if (m.isAtom() && pnto instanceof AtomPO) {
                ret = getObjectOverwriter().callback("overwriteAtom",
                                                     new Object[] {pnto, m.getAtom(0)});
                handled = true;
            }
            else if (m.isBond() && pnto instanceof BondPO) {
                ret = getObjectOverwriter().callback("overwriteBond",
                                                     new Object[] {pnto, m.getBond(0)});
                pntAB(false);
                handled = true;
            }
            if (ret != null)
                changed = ((Boolean) ret).booleanValue();
        }
        return new boolean[]{handled, changed};
    }

    void setPiece0(Molecule p, Molecule orig) {
        // The piece is moved by the inverse rotation into unrotated board coordinates. orig is
        // kept untransformed.
        if (p != null)
            p.transform(getPainter().getInvRTransformRef());
        piece = p;
        pieceOriginalObject = orig;
    }

    public void setPntbond(MolBond b) {
        PointedObject po = getPointedObject();
        BondPO bpo = po instanceof BondPO ? (BondPO) po : null;
        // null clears the pointed object only if it is a bond. The same bond keeps its existing
        // BondPO.
        if (b == null && bpo != null)
            setPointedObject(null);
        else if (b != null) {
            if (bpo == null || bpo.getBond() != b)
                setPointedObject(new BondPO(b));
        }
    }

    public PointedObject getPointedObject() { return pntObject; }

    public void setPointedObject(PointedObject po) { pntObject = po; }

    private void reset0() {
        setPointedObject(null);
        setPntbond(null);
        // This is reset to an empty array, never null.
        pntSgroups  = new Sgroup[0];
        if (sketchMode != null)
        	sketchMode.reset();
        canMovCurfrag = false;
        canRotCurfrag = false;
        setMoveMode(0, false);
        jointAtom = null;
        dragged = false;
        setAtomSelectionMode(0);
        if (prevCurfrag != null)
            prevCurfrag.clear();
    }

    public void clearCurfrag() {
    	curfrag.clear();
    	flyingBondMol = null;
        clearIndexesToRot();
    }

    private void convertBoardMolecule() {
        // This applies only when the piece is a reaction and the board is not. The board molecule,
        // or the root of an RgMolecule, is wrapped into a reaction using the piece's arrow.
        if ((RxnMolecule.getReaction(piece) != null) && (RxnMolecule.getReaction(document.getMainMoleculeGraph()) == null)){
            RxnMolecule pieceRxn = RxnMolecule.getReaction(piece);
            MoleculeGraph molecule = document.getMainMoleculeGraph(); 
            if (molecule instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule)molecule;
                Molecule m = rgmol.getRoot();
                RxnMolecule rxmol = RxnMolecule.createReaction(m, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
                rgmol.setRoot(rxmol);
            }else if (molecule instanceof Molecule){
                RxnMolecule rxmol = RxnMolecule.createReaction((Molecule)molecule, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
                document.setMainMoleculeGraph(rxmol);
            }
        }
    }

}
