package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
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
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.iterator.IteratorFactory;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MolEditor implements Serializable, StereoConstants {

	private MDocument document;
	private boolean reactionSupported = true;
	
	private int chiralitySupport = 1;

	private MolPainter painter;

	private SketchMode sketchMode;

	public boolean bondrawMode;
	private int lastBondFlags;

	// if not null then bonds are going to be QueryBonds
	private String lastQueryBondString = null;

	public MolPainter getPainter() {
		return painter;
	}

	public void setPainter(MolPainter p) {
		painter = p;
	}

	public void setReactionSupported(boolean r) {
		reactionSupported = r;
	}

	public boolean isReactionSupported() {
		return reactionSupported;
	}

	public void setChiralitySupport(int r) {
		chiralitySupport = r;
	}

	public int getChiralitySupport() {
		return chiralitySupport;
	}

	public int getLastBondFlags() {
		return lastBondFlags;
	}

	/**
	 * A stored query bond string takes precedence over the last bond flags.
	 */
	public MolBond getLastBond(MolAtom a1, MolAtom a2) {
		if (lastQueryBondString == null) {
			return new MolBond(a1, a2, getLastBondFlags());
		} else {
			return new QueryBond(a1, a2, lastQueryBondString);
		}
	}

	/**
	 * The index is taken in the graph union, under the molecule lock.
	 */
	public final int indexOf(MolAtom a) {
		Molecule m = getMol();

		synchronized (m.getLock()) {
			return m.getGraphUnion().indexOf(a);
		}
	}

	public final int indexOf(MolBond b) {
		Molecule m = getMol();

		synchronized (m.getLock()) {
			MoleculeGraph umol = m.getGraphUnion();

			return umol.indexOf(b);
		}
	}

	public synchronized boolean abEdit(int cmd, int index, int val) {
		Molecule mol = getMol();
		// Index -1 selects the first atom of the piece instead of the main molecule; the lock is
		// still taken on the main molecule.
		if (index == -1) {
			mol = getPiece();
			index = 0;
		}

		MolBond bond = null;
		MolAtom atom = null;
		boolean changed = false;

		synchronized (getMol().getLock()) {
			MoleculeGraph umol = mol.getGraphUnion();

			// The same index is looked up as both an atom and a bond; whichever is out of range
			// becomes null.
			atom = (index < umol.getAtomCount()) ? umol.getAtom(index) : null;
			bond = (index < umol.getBondCount()) ? umol.getBond(index) : null;
			switch (cmd) {
				case 20:
					if (atom != null) {
						atom.set(new MolAtom(val));
						ungroupSgroupOf(atom, true);
						changed = true;
						atom.valenceCheck();
					}
					break;
				case 21:
					if (atom != null) {
						// 0x1000 marks a preferred special isotope symbol
						atom.setMassno(val & ~0x1000);
						atom.setSpecIsotopeSymbolPreferred((val & 0x1000) != 0);
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 22:
					if (atom != null) {
						atom.setCharge(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, false);
						changed = true;
					}
					break;
				case 23:
					if (atom != null) {
						atom.setRadical(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 24:
					if (atom != null) {
						// clear() resets the atom, so the link repetition counts are saved first
						// and restored afterwards.
						int lnkmin = atom.getMinRepetitions();
						int lnkmax = atom.getMaxRepetitions();
						atom.clear();
						atom.setMinRepetitions(lnkmin);
						atom.setMaxRepetitions(lnkmax);
						atom.setAtno(134);
						atom.setMassno(0);
						atom.setRgroup(val);
						atom.valenceCheck();
						ungroupSgroupOf(atom, true);
						changed = true;
					}
					break;
				case 25:
					if (atom != null) {
						// A zero chirality value is ignored; changed reflects whether setChirality
						// reported a change.
						if (val != 0) {
							ungroupSgroupOf(atom, true);
							changed = umol.setChirality(index, val);
						}
					}
					break;
				case 26:
					if (atom != null && atom.getAtomMap() != val) {
						atom.setAtomMap(val);
						changed = true;
					}
					break;
				case 27:
					// Link node creation is not historized here, so changed stays false.
					createLinkNode(cmd, index, val);
					changed = false;
					break;
				case 28:
					createLinkNode(cmd, index, val);
					changed = false;
					break;
				case 29:
					if (atom != null && atom.getReactionStereo() != val) {
						ungroupSgroupOf(atom, true);
						atom.setReactionStereo(val);
						changed = true;
					}
					break;
				case 30:
					if (atom != null) {
						// low 16 bits: stereo group type, high bits: group number
						int old = atom.getStereoGroupType() & 0xffff;
						if (old == 2 || old == 3) {
							old |= atom.getStereoGroupNumber() << 16;
						}
						if (old != val) {
							ungroupSgroupOf(atom, true);
							int g = val & 0xffff;
							atom.setStereoGroupType(g);
							// Only types 2 and 3 carry a group number; for other types the high
							// bits of val are ignored.
							if (g == 2 || g == 3) {
								atom.setStereoGroupNumber(val >> 16);
							}
							changed = true;
						}
					}
					break;
				// QUERY ATOM
				case 31:
					atom.setValenceProp(val);
					atom.valenceCheck();
					changed = true;
					break;
				case 32:
					atom.setQProp("X", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 33:
					atom.setQProp("D", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 34:
					atom.setQProp("H", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 35:
					atom.setQProp("h", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 36:
					atom.setQProp("R", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 37:
					atom.setQProp("r", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 38:
					atom.setQProp("a", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 39:
					atom.setQProp("s", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 40:
					atom.setQProp("rb", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 41:
					atom.setQProp("u", val);
					atom.valenceCheck();
					changed = true;
					break;
				case 42:
					if (bond != null && bond.getFlags() != val) {
						ungroupSgroupOf(bond);
						// setBondFlags may return a different bond object, so the end atoms are
						// read from the returned one.
						bond = setBondFlags(bond, val);
						MolAtom a1 = bond.getAtom1();
						MolAtom a2 = bond.getAtom2();
						a1.valenceCheck();
						a2.valenceCheck();
						changed = true;
					}
					break;
			}

		}// end synchronized
		// History is recorded only after the molecule lock is released.
		if (changed) {
			historize();
		}
		return changed;
	}

	public synchronized boolean edit(int cmd) {
		// most edit methods are working on a selection doc only if it is not empty
		MDocument doc = document;
		Molecule mol = getMol();
		boolean changed = false;

		synchronized (mol.getLock()) {
			switch (cmd) {
				// Cases 10 to 15 return from inside the switch and never reach historize().
				case 10:
					reset0();
					return true;
				case 11:
					clearCurfrag();
					bondrawMode = false;
					return true;
				case 12:
					clearCurfrag();
					bondrawMode = false;
					// Reentrant call; this method and the molecule lock are already held by this
					// thread.
					edit(14);
					reset0();
					invokeSelectionChangedEvent();
					return true;
				case 13:
					clearSelection();
					sketchMode.reset();
					MoleculeGraph umol = mol.getGraphUnion();
					getSelectionMoleculeGraph().fuse(umol);
					List<MObject> list = doc.getAllObjects();
					// Every object except the structure holding the main molecule is copied,
					// because its atoms were already fused into the selection graph above.
					for (int i = list.size() - 1; i >= 0; --i) {
						MObject o = list.get(i);
						if (o instanceof MChemicalStruct) {
							MChemicalStruct mcs = (MChemicalStruct) o;
							if (mcs.getMoleculeGraph() != mol) {
								getSelectionDoc().addObject(o);
							}
						} else {
							getSelectionDoc().addObject(o);
						}
					}
					select();
					invokeSelectionChangedEvent();
					setLastSelectionToPrepareHistorizing();
					return true;
				case 14:
					unselect();
					select();
					invokeSelectionChangedEvent();
					clearLastSelectionToPrepareHistorizing();
					return true;
				case 15:
					MObject t = getTheSelectedMTextBox();
					clearSelection();
					getSelectionDoc().setObjectContainingSelection(getDocument().getObjectContainingSelection()); // propagate objectContainingSelection
					if (t != null) {
						getSelectionDoc().addObject(t);
					}
					getDocument().selectAllObjects(false);
					getSelectionDoc().selectAllObjects(true);
					setLastSelectionToPrepareHistorizing();
					return true;
				case 16:
				case 17:
				case 18:
				case 19:
				case 31:
				case 32:
					// Works on the selection when there is one, otherwise on the whole document.
					if (!getSelectionDoc().isEmpty()) {
						doc = getSelectionDoc();
					}
					if (!doc.isEmpty()) {
						flip_Mirror_Structure(cmd);
						changed = true;
					}
					break;
				case 20:
					if (!getSelectionDoc().isEmpty()) {
						deleteSelection(); // calls rebuildreaction.
						changed = true;
					}
					// The selection event fires even when nothing was deleted.
					invokeSelectionChangedEvent();
					clearLastSelectionToPrepareHistorizing();
					break;
				case 21:
					doc.clear();
					clearSelection();
					restoreNonReactionIfPossible();
					reset0();
					setIdentityTransform();
					invokeSelectionChangedEvent();
					changed = true;
					clearLastSelectionToPrepareHistorizing();
					break;
				case 22:
					changed = callBoolean("SgroupUtil.contractAll", null);
					break;
				case 23:
				case 24:
					changed = callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(cmd));
					break;
				case 25:
				case 26:
					changed = callBoolean("AtomMapper.mapAtoms", new Integer(cmd));
					break;
				case 27:
				case 28:
				case 29:
					changed = callBoolean("AtomMapper.atomMappingMethod", new Integer(cmd));
					break;
				case 30:
					changed = flipSelection();
					break;
				case 33:
					changed = mirrorSelection();
					break;
				case 34:
					changed = plane3DFragment();
					break;
				case 35:
					changed = doDirectedMerge();
					break;
				case 36:
				case 37:
					changed = alignObjects(cmd);
					break;
				case 38:
				case 39:
					changed = distributeObjects(cmd);
					break;
				case 40:
				case 41:
					changed = alignAndDistributeObjects(cmd);
					break;
			}

		}
		if (changed) {
			historize();
		}
		return changed;
	}

	private void flip_Mirror_Structure(int cmd) {
		MDocument doc = document;// try to keep selection
		if (!getSelectionDoc().isEmpty()) {
			doc = getSelectionDoc();
		}
		if (!doc.isEmpty()){
			CTransform3D tr = getPainter().getRTransform();

			CTransform3D t = new CTransform3D();
			MoleculeGraph molg = doc.getMainMoleculeGraph();
			MoleculeGraph umol = molg.getGraphUnion();

			CTransform3D flip = new CTransform3D();
			// Two negated axes give a 180° rotation (determinant +1) that keeps chirality; one
			// negated axis (18, 19, 32) is a mirror that inverts it.
			if (cmd == 16) {
				flip.m00 = -1;
				flip.m22 = -1;
			} else if (cmd == 17) {
				flip.m11 = -1;
				flip.m22 = -1;
			} else if (cmd == 31) {
				flip.m00 = -1;
				flip.m11 = -1;
			} else if (cmd == 18) {
				flip.m00 = -1;
			} else if (cmd == 19) {
				flip.m11 = -1;
			} else if (cmd == 32) {
				flip.m22 = -1;
			}

			List<MolAtom> atoms = getStructureJoinAtoms(doc);
			int na = atoms.size();

			// With exactly one join atom the whole document is flipped about that atom; for zero
			// or several, each fragment turns about its own center, and only fragment atoms move.
			if (na != 1) {
				// flip each fragment around its own center
				int fragC = umol.getFragCount(1);
				for (int i = 0; i < fragC; i++) {
					MoleculeGraph frag = new SelectionMolecule();
					umol.findFragById(i, 1, frag);
					DPoint3 o = frag.calcCenter();
					tr.transform(o);
					// Reset is needed because getInvRTransform overwrote t in the previous
					// iteration.
					t.setIdentity();
					t.setTranslation(-o.x, -o.y, -o.z);
					CTransform3D flipi = new CTransform3D();
					flipi.set(flip);
					flipi.setTranslation(o);
					// The composite is invR · T(o) · flip · T(-o) · R, so the flip happens in view
					// space about the center o and the result is mapped back to model coordinates.
					flipi.mul(t);
					flipi.mul(getPainter().getRTransformRef());
					getPainter().getInvRTransform(t);
					t.mul(flipi);
					frag.transform(t);
				}
			} else {
				DPoint3 o = atoms.get(0).getLocation();
				tr.transform(o);
				t.setTranslation(-o.x, -o.y, -o.z);
				flip.setTranslation(o);
				flip.mul(t);
				flip.mul(getPainter().getRTransformRef());
				getPainter().getInvRTransform(t);
				t.mul(flip);
				doc.transform(t);
			}
		}
	}

	private void deleteSelection() {
		// first delete the selected atoms
		RxnMolecule rxn = RxnMolecule.getReaction(getMol());
		List<Molecule> conncomps = new ArrayList<Molecule>();
		SelectionMolecule s = getSelectionMolecule();
		// Iterates backwards because atoms are removed while the selection is walked.
		for (int j = s.getAtomCount() - 1; j >= 0; --j) {
			MolAtom a = s.getAtom(j);

			// remove possibly broken Sgroups (e.g. a multicenter sgroups with no remaining atoms)
			removeBrokenSgroup(a);

			ungroupSgroupOf(a, true);
			// Must run before removal, while the atom still has its parent molecule.
			updateAttachmentPointOrder(a);
			removeAtom(document, a);
			if (rxn != null) {
				long rxnid = rxn.getComponentID(a);
				if (rxnid != (-1)) {
					Molecule m = rxn.getComponent(rxnid);
					if (!conncomps.contains(m)) {
						conncomps.add(m);
					}
				}
			}
		}
		s.removeAll();
		// now we may have empty connected components of the reaction
		// now delete graphical objects
		for (int i = getSelectionDoc().getObjectCount() - 1; i >= 0; --i) {
			MObject o = getSelectionDoc().getObject(i);
			// Chemical structures are skipped; their selected atoms were removed above.
			if (!(o instanceof MChemicalStruct)) {
				removeObject(document, o);
			}
		}
		// delete empty components of the reaction
		for (int i = conncomps.size() - 1; i >= 0 && rxn != null; --i) {
			Molecule m = conncomps.get(i);
			long rxnid = rxn.getComponentID(m);
			if (rxnid != (-1)) {
				rxn.splitDisconnectedComponent(rxnid);
			}
		}
		restoreNonReactionIfPossible();
		rebuildReaction();
		// An empty document gets the identity view transform back.
		if (document.isEmpty()) {
			setIdentityTransform();
		}
		reset0();
	}

	public void updateAttachmentPointOrder(MolAtom a) {
		if (a.getRgroupAttachmentPointOrder() > 0) {
			if (a.getParent() != null && a.getParent().isMolecule()) {
				int order = a.getRgroupAttachmentPointOrder();

				IteratorFactory factory = new IteratorFactory((Molecule) a.getParent()) {
					// Renumbers the remaining attachment points to stay contiguous: removing order
					// 2 from 1, 2, 3, 4 turns 3 and 4 into 2 and 3.
					@Override
					public boolean isExcludedAtom(MolAtom atom) {
						if (atom.getAtno() != 138 && atom.getRgroupAttachmentPointOrder() == 0) {
							return true;
						}
						return false;
					}

				};
				IteratorFactory.AtomIterator iterator = factory.createAtomIterator();
				while (iterator.hasNext()) {
					MolAtom atom = iterator.next();
					if (atom.getRgroupAttachmentPointOrder() > order) {
						atom.setRgroupAttachmentPointOrder(atom.getRgroupAttachmentPointOrder() - 1);
					}
				}
			}
		}
	}

	private void updateAtomObjects(MolAtom a, MDocument doc) {
		// objects have order values that might need decrement.
		for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
			MObject o = doc.getObject(i);
			if (o.containsAtom(a)) {
				if (o instanceof MAssigner) {
					updateObjects(o, doc);
				}
			}
		}
	}

	private void updateObjects(MObject obj, MDocument doc) {
		if (obj instanceof MAssigner) {
			Iterator<MObject> iterator = doc.getAllObjects().iterator();
			while (iterator.hasNext()) {
				MObject object = iterator.next();
				if (object instanceof MAssigner) {
					MAssigner assigner = (MAssigner) object;
					// Orders above the removed assigner's order move down by one, e.g. removing 2
					// from 1, 2, 3, 4 gives 1, 2, 3; order 1 is never decremented.
					if (assigner != obj && assigner.getOrder() > 1) {
						if (assigner.getOrder() > ((MAssigner)obj).getOrder()) {
							assigner.setOrder(assigner.getOrder() - 1);
						}
					}
				}
			}
		}
	}

	public void removeAtom(MDocument doc, MolAtom atom) {
		updateAtomObjects(atom, doc);
		doc.removeAtom(atom);
	}

	public void removeObject(MDocument doc, MObject o) {
		MObject obj = o;
		if (o.isInternalSelectable()) {
			// via touchtest we may get inner selected objects
			// get always the top object
			MObject co = getContainerMObject(o);
			// A contained line that is not an arrow is removed itself rather than its container.
			if (co.getClass().getName().contains("MPolyline") && !(((MPolyline) co).isArrow())) {
				// contained lines are not top level objects
			} else {
				obj = co;
			}
		}
		Sgroup sg = null;
		if (obj instanceof MBracket) {
			// The bracket's sgroup must be found before the bracket leaves the document.
			sg = findContainingSgroup(((MBracket) obj));
		}

		doc.removeObject(obj);
		getSelectionDoc().removeObject(obj);
		// objects have order values that might need decrement.
		updateObjects(obj,doc);
		if (sg != null) {
			if (sg.getType() == 2) {
				((RepeatingUnitSgroup) sg).removeStarAtoms();
			}
			// Empty type-10 children are ungrouped before the parent group.
			for (int i = 0; i < sg.getChildSgroupCount(); ++i) {
				if (sg.getChildSgroup(i).getType() == 10
				&& sg.getChildSgroup(i).isEmpty()) {
					getMol().ungroupSgroup(sg.getChildSgroup(i), 0);
				}
			}
			getMol().ungroupSgroup(sg, 0);
		}

		// if arrow object is deleted then go back to non reaction.
		if (RxnMolecule.getReaction(getMol()) != null
		    && obj instanceof MRArrow) {
			restoreNonReactionIfPossible();
			rebuildReaction();
			simplifyToMolecule();
		}

	}

	public void removeBrokenSgroup(MolAtom a) {
		MoleculeGraph cg = a.getParent();
		if (cg != null && cg instanceof Molecule) {
			Molecule mol = (Molecule) cg;
			// For atomic number 137 the whole containing multicenter group is ungrouped; otherwise
			// only a multicenter group whose single atom is this one.
			if (a.getAtno() == 137) {
				MulticenterSgroup sg = mol.findContainingMulticenterSgroup(a);
				mol.ungroupSgroup(sg);
			} else {
				Sgroup sg = mol.findSmallestSgroupContaining(a);
				if (sg instanceof MulticenterSgroup && sg.getAtomCount() == 1) {
					mol.ungroupSgroup(sg);
				}
			}
		}
	}

	public boolean hasMappedAtom() {
		boolean enable = false;
		MoleculeGraph sel = getSelectionMoleculeGraph();
		// Scans the selection if it has content, otherwise the whole molecule; only positive map
		// numbers count.
		MoleculeGraph m = (sel == null || sel.isEmpty())
				   ? getMol() : sel;
		for (int i = 0; !enable && i < m.getAtomCount(); ++i) {
			if (m.getAtom(i).getAtomMap() > 0) {
				enable = true;
			}
		}
		return enable;
	}

	/**
	 * With contract true this looks for expanded groups, otherwise for contracted ones; an
	 * SgroupAtom in the selection counts as contracted.
	 */
	public boolean hasContractableOrExpandableSgroup(boolean contract) {
		boolean enable = false;
		Molecule mol = getMol();
		MoleculeGraph sel = getSelectionMoleculeGraph();
		if (mol.getSgroupCount() != 0) {
			// Without a selection only the first expandable and first contractable groups are
			// checked.
			if (sel.isEmpty()) {
				// todo: if there are more groups we should have a selection
				boolean cg = mol.findExpandableSgroup() != null;
				boolean xg = mol.findContractableSgroup() != null;
				enable = cg && !contract || xg && contract;
			} else {
				boolean cg = false;
				boolean xg = false;
				for (int j = 0; j < sel.getAtomCount(); ++j) {
					MolAtom a = sel.getAtom(j);
					if (a instanceof SgroupAtom) {
						cg = true;
					} else {
						Sgroup g = mol.findSgroupContaining(a);
						if (g != null) {
							if (g instanceof Expandable) {
								cg |= !((Expandable) g).isExpanded();
							}
							if (g instanceof Expandable) {
								xg |= ((Expandable) g).isExpanded();
							}
						}
					}
				}
				enable = cg && !contract || xg && contract;
			}
		}
		return enable;
	}

	public boolean hasUngroupableGroup() {
		Set<MolAtom> set = getSetOfAllOrSelectedAtoms();
			return hasUngroupableGroup(set);
	}
	
	/**
	 * R-group containment, SgroupAtoms and any containing group other than data and multicenter
	 * groups count as ungroupable.
	 */
	public boolean hasUngroupableGroup(Set<MolAtom> atoms) {
		Molecule mol = getMol();
		if (mol instanceof RgMolecule) {
				if (((RgMolecule) mol).hasRgroupContainedBy(atoms)) {
					return true;
				}
		}
		Iterator<MolAtom> it = atoms.iterator();
		while (it.hasNext()) {
			MolAtom a = it.next();
			if (a instanceof SgroupAtom) {
				return true;
			}
			Sgroup sg = mol.findSgroupContaining(a);
			if (sg != null) {
				if (!(sg instanceof DataSgroup) && !(sg instanceof MulticenterSgroup)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only brackets with orientation 4 are collected.
	 */
	private ArrayList<MBracket> getBrackets() {
		List<MObject> list = getSelectionDoc().getAllObjects();
		ArrayList<MBracket> bcList = new ArrayList<MBracket>();
		if (list.size() != 0) {
			for (int i = 0; i < list.size(); ++i) {
				if (list.get(i) instanceof MBracket
				    && ((MBracket) list.get(i)).getBracketOrientation() == 4) {
					bcList.add((MBracket) list.get(i));
				}
			}
		}
		return bcList;
	}

	/**
	 * True only for exactly two such brackets of the same type-2 sgroup.
	 */
	public boolean isBracketMergePossible() {
		// there should be 2 selected objects that belong to the same sgroup
		ArrayList<MBracket> bcList = getBrackets();
		if (bcList.size() != 2) {
			return false;
		}

		Sgroup sg1 = findContainingSgroup(bcList.get(0));
		Sgroup sg2 = findContainingSgroup(bcList.get(1));
		if (sg1 == sg2 && sg1.getType() == 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first sgroup, in sgroup order, whose bracket list holds an equal bracket; null
	 * input gives null.
	 */
	public Sgroup findContainingSgroup(MBracket connectedObject) {
		if (connectedObject == null) {
			return null;
		}
		Molecule mol = getMol();
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			ArrayList<MBracket> brackets = sg.getBrackets();
			if (brackets != null) {
				for (int j = 0; j < brackets.size(); j++) {
					if (brackets.get(j).equals(connectedObject)) {
						return sg;
					}
				}
			}
		}
		return null;
	}

}
