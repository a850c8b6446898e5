package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.ColorGenerator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller to highlight atoms, to mark atoms with colored circles and to 
 * mark atoms with atom map numbers on a {@link MarkableMoleculeViewComponent}.
 * <p>
 * The view must be set via {@link #setView(MarkableMoleculeViewComponent)}.
 * Setting the view also sets this {@code MarkController} as the view's 
 * controller, adds the mouse listeners to the view and clears all markings.
 * <p>
 * Most methods expect zero-based atom indexes of the view's molecule. If the 
 * view shows a contracted molecule, the molecule is uncontracted while the 
 * markings are changed and contracted again afterwards.
 * <p>
 * No undo functionality is implemented in {@code MarkController}.
 */
public class MarkController {
	
	//constants for property event to be fired when mouse hovers over / clicks 
	//target atom. This property is fired by this MarkController related to the 
	//view of this. If atom index is NO_SIGN then no specific atom is focused.
	//Possible NO_SIGN values:
	//	-the first event fired will contain NO_SIGN index as old property
	//	-if no atom is under the mouse the index will be NO_SIGN
	//see #changeProperty:
	/**Possible {@link java.beans.PropertyChangeEvent#getPropertyName()} for hover events.*/
	public static final String PROPERTY_NAME_ATOM_HOVERED = "atomHovered";
	
	/**Possible {@link java.beans.PropertyChangeEvent#getPropertyName()} for click events. 
	 * Null value can be {@link java.beans.PropertyChangeEvent#getOldValue()} 
	 * property that means that the same atom is clicked twice*/
	public static final String PROPERTY_NAME_ATOM_CLICKED = "atomClicked";
	
	/**
	 * Type of marking that will perform no marks for any kind of marking (such as
	 * clicking view). This mode is often used to prohibit marking actions.
	 * @see #getAtomMarkMode()
	 * @see #setAtomMarkMode(int)
	 */
	public static final int NO_ATOM_MARK = 0;
	
	/**
	 * Type of marking that will use various (maybe customized) colors to mark 
	 * atoms.
	 * @see #getAtomMarkMode()
	 * @see #setAtomMarkMode(int)
	 */
	public static final int ATOM_MARK_CIRCLE = 1;
	
	/**
	 * Type of marking that will use atom mapping to mark atoms.
	 * @see #getAtomMarkMode()
	 * @see #setAtomMarkMode(int)
	 */
	public static final int ATOM_MARK_ATOM_MAP_NUMBER = 2;
	
	/**If atom hovering or clicking does not affect any atom of the molecule 
	 * then atom index is this value.
	 * @see #PROPERTY_NAME_ATOM_HOVERED
	 * @see #PROPERTY_NAME_ATOM_CLICKED*/
	public static final int NO_SIGN = -1;
	
	/**Default color for atom highlights.*/
	public static final Color DEFAULT_ATOM_HIGHLIGHT_COLOR = new Color(200, 200, 255);
	
	/**Default color for atom marks.*/
	public static final Color DEFAULT_ATOM_MARK_COLOR = new Color(150, 150, 255);
	
	//false by default:
	private boolean highlightEnabled = false;
	
	//NO_ATOM_MARK by default:
	private int atomMarkMode = MarkController.NO_ATOM_MARK;
	
	//highlights. key: color of highlight, value: set of atom indexes of 
	//molecule in MDocument:
	private Map <Color, Set <Integer>> highlights;
	
	//colorMarks. key: color of color marking, value: set of atom indexes of 
	//molecule in MDocument:
	private Map <Color, Set <Integer>> colorMarks;
	
	//index of the atom clicked last, fired as old value of the next click:
	private int lastClickedAtom = MarkController.NO_SIGN;
	
	//same as atomClicked but for hovering:
	private int lastHoveredAtom = MarkController.NO_SIGN;
	
	//to decide if unmark or unhighlight should unmark or unhighlight atoms 
	//with given indexes if the given set of indexes equals. See #removeSigns
	//methods:
	private boolean unmarkAndUnhighlightEqualSetsOnly = false;
	
	//component to mark atoms and listen to MouseEvents:
	private MarkableMoleculeViewComponent view;
	
	/**
	 * Constructs a new {@code MarkController} <strong>without a 
	 * {@link MarkableMoleculeViewComponent} instance</strong>. The view 
	 * must be set by 
	 * {@linkplain #setView(MarkableMoleculeViewComponent) setView(MarkableMoleculeViewComponent)}.
	 * @param highlightEnabled if true then highlighting atoms and firing hover 
	 * events on mouseover is enabled; otherwise disabled.
	 * @param markMode mode of the marking to use, e.g. 
	 * {@link MarkController#ATOM_MARK_CIRCLE}
	 * @param unhighlightAndUnmarkEqualSetsOnly if true then unhighlighting and 
	 * unmarking remove a highlight or marking only when its atom index set 
	 * equals the given one. If however false, a highlight or marking is removed 
	 * if its atom index set contains any of the given atom indexes.
	 * <br>
	 * Assume the current highlight is atoms {@code (1,2,4)}, for example.
	 * Now in the method of unhighlighting atoms the atoms {@code (3,2)} are given 
	 * as parameter. Here two cases can be defined:
	 * <ol>
	 * <li>{@code unhighlightAndUnmarkEqualSetsOnly} parameter is {@code false}, 
	 * the highlight of atoms {@code (1,2,4)} is removed</li>
	 * <li>{@code unhighlightAndUnmarkEqualSetsOnly} parameter is {@code true}, no atoms 
	 * are unhighlighted</li>
	 * </ol>
	 * 
	 * @see #setUnmarkAndUnhighlightEqualSetsOnly(boolean)
	 */
	public MarkController (boolean highlightEnabled, int markMode, boolean unhighlightAndUnmarkEqualSetsOnly){
		// Setters are used so that an invalid mark mode is dropped silently and NO_ATOM_MARK stays
		// in force.
		setHighlightEnabled(highlightEnabled);
		setAtomMarkMode(markMode);
		setUnmarkAndUnhighlightEqualSetsOnly(unhighlightAndUnmarkEqualSetsOnly);
	}
	
	/*listeners added with inner classes:
	-mouseover: fires PROPERTY_NAME_ATOM_HOVERED if the hovered atom changes
	-clicking: fires PROPERTY_NAME_ATOM_CLICKED
	-mouse exited from or entered the view: resets the hovered atom to 
	 NO_SIGN so no hover remains for a mouse position outside the view
	*/
	private void addListeners(){
		// Without a view there is nothing to listen on; each call with a view adds one more pair
		// of listeners, so calling setView repeatedly on the same view fires every event several
		// times.
		if (getView() == null){
			return;
		}
		
		//mouseover:
		getView().addMouseMotionListener(new MouseMotionAdapter(){
			
			@Override
			public void mouseMoved(MouseEvent mouseEvent){//highlight if enabled

				super.mouseMoved(mouseEvent);
				
				if (getView().getMolecule() == null || !isHighlightEnabled()){
					return;
				}
				
				// NO_SIGN (-1) is returned when no atom lies under the cursor, so moving off all
				// atoms fires a hover change to NO_SIGN.
				int index = findTopAtomIndex(mouseEvent.getPoint());
				
				if (index != getLastHoveredAtom()){
					
					//first fire the change then set the index:
					getView().changeProperty(PROPERTY_NAME_ATOM_HOVERED, lastHoveredAtom, index);
				
					// Updated after firing so listeners receive the previous index as the old
					// value.
					setLastHoveredAtom(index);
				}
			}
		});
		
		//mouseclick and mouse exit, enter:
		getView().addMouseListener(new MouseAdapter(){
			
			@Override
			public void mousePressed(MouseEvent mouseEvent){//mark if enabled
				
				super.mousePressed(mouseEvent);
				
				//no molecule / mark disabled:
				if (getView().getMolecule() == null || getAtomMarkMode() == NO_ATOM_MARK){
					return;
				}
				
				// A press on empty space still fires, with NO_SIGN as the new value.
				int index = findTopAtomIndex(mouseEvent.getPoint());
								
				//old value is null if the same atom is clicked again:
				getView().changeProperty(PROPERTY_NAME_ATOM_CLICKED, 
						lastClickedAtom == index ? null : Integer.valueOf(lastClickedAtom), index);
				
				// Kept so the next press can tell whether the same atom was pressed again and send
				// null as old value.
				setLastClickedAtom(index);
			}
			
			@Override
			public void mouseExited(MouseEvent mouseEvent){//handle this problem: highlight exists for non-existing mouse position

				// Clears a hover that would otherwise stay for an atom the mouse can no longer be
				// over.
				super.mouseExited(mouseEvent);
				
				if (getView().getMolecule() == null || !isHighlightEnabled()){
					return;
				}
				
				//previous hover already exists:
				if (lastHoveredAtom != MarkController.NO_SIGN){
					getView().changeProperty(PROPERTY_NAME_ATOM_HOVERED, lastHoveredAtom, MarkController.NO_SIGN);
					setLastHoveredAtom(MarkController.NO_SIGN);
				}	
			}
			
			@Override
			public void mouseEntered(MouseEvent mouseEvent) {//clean
				
				// Same clearing as on exit, in case an exit event was missed while highlighting
				// was disabled.
				super.mouseEntered(mouseEvent);
				
				if (getView().getMolecule() == null || !isHighlightEnabled()){
					return;
				}
								
				//previous hover already exists:
				if (lastHoveredAtom != MarkController.NO_SIGN){
					getView().changeProperty(PROPERTY_NAME_ATOM_HOVERED, lastHoveredAtom, MarkController.NO_SIGN);
					setLastHoveredAtom(MarkController.NO_SIGN);
				}
			}
		});
	}
	
	/**
	 * Returns if highlighting is possible.
	 * @return if true atom highlighting is possible, else not.
	 * @see #setHighlightEnabled(boolean)
	 */
	public boolean isHighlightEnabled(){
		return this.highlightEnabled;
	}
	
	/**
	 * Sets if atom highlighting is allowed.
	 * @param highlightEnabled if true then atoms can be highlighted and hover 
	 * events are fired; if false then no highlight will be displayed.
	 * @see #isHighlightEnabled
	 */
	public void setHighlightEnabled(boolean highlightEnabled){
		this.highlightEnabled = highlightEnabled;
	}
	
	/**
	 * Returns an integer constant of how to mark the atom(s).
	 * @return one of {@link MarkController#NO_ATOM_MARK}, {@link MarkController#ATOM_MARK_CIRCLE} 
	 * and {@link MarkController#ATOM_MARK_ATOM_MAP_NUMBER}.
	 * @see #setAtomMarkMode(int)
	 */
	public int getAtomMarkMode(){
		return this.atomMarkMode;
	}
	
	/**
	 * Sets marking to the given mode. No error is displayed if the given mode is wrong 
	 * (e.g. negative) in which case the atom mark mode is not set.
	 * @param mode one of {@link MarkController#NO_ATOM_MARK}, {@link MarkController#ATOM_MARK_CIRCLE} 
	 * and {@link MarkController#ATOM_MARK_ATOM_MAP_NUMBER}.
	 * @see #getAtomMarkMode()
	 */
	public void setAtomMarkMode(int mode){
		
		//check on possible values:
		switch (mode){
		
			case MarkController.NO_ATOM_MARK:
			case MarkController.ATOM_MARK_CIRCLE:
			case MarkController.ATOM_MARK_ATOM_MAP_NUMBER:
				// Stored before the view update so the painter sees the new mode when it repaints.
				this.atomMarkMode = mode;
				
				// Switching to another mode does not hide atom mapping again; it stays visible
				// once turned on.
				if (mode == ATOM_MARK_ATOM_MAP_NUMBER && getView() != null){
					getView().getPainter().getCommon().setAtomMappingVisible(true);
					getView().repaint();
				}
				
				return;
				
			// Any other value leaves the current mode unchanged without an error.
			default:
				return;
		}
	}
	
	/**
	 * Sets the specified in-view atoms to highlight with the given color.
	 * <br>
	 * {@code atomIndexes} and {@code color} should both have a non-null value, 
	 * otherwise no highlight occurs.<br>
	 * 
	 * For atom marking use {@link #markAtoms(Set, Color)}.
	 * @param atomIndexes indexes of in-view atoms to highlight.
	 * @param color color of highlight to use for the atoms.
	 * @see #removeHighLight(Set)
	 * @see #markAtoms(Set, Color)
	 */
	public void highlightAtoms(Set <Integer> atomIndexes, Color color){
							
		// Highlights are not recorded at all while highlighting is disabled, so enabling it later
		// shows nothing from earlier calls.
		if (!hasViewAndMolecule() ||
				!isHighlightEnabled() ||
				atomIndexes == null ||
				atomIndexes.isEmpty() ||
				color == null){
			
			return;
		}
		
		// The checker marks are rebuilt from both maps, so highlights and color marks are
		// repainted together.
		addSigns(atomIndexes, color, getHighlights());		
		
		repaintSigns();
	}
	
	/**
	 * Marks in-view atoms with a colored circle according to the given color.
	 * Does nothing if mark mode is not {@link MarkController#ATOM_MARK_CIRCLE}.
	 * <br>
	 * {@code atomIndexes} and {@code color} should both have a non-null value, 
	 * otherwise no marking will occur.
	 * <br>
	 * For atom highlighting use {@link #highlightAtoms(Set, Color)}.
	 * 
	 * @param atomIndexes indexes of in-view atoms to mark.
	 * @param color with this color the atom will be colored.
	 * @see #removeColorMark(Set)
	 * @see #getAtomMarkMode()
	 */
	public void markAtoms(Set <Integer> atomIndexes, Color color){
										
		if (!hasViewAndMolecule() ||
				getAtomMarkMode() != MarkController.ATOM_MARK_CIRCLE ||
				atomIndexes == null ||
				atomIndexes.isEmpty() ||
				color == null){
			
			return;
		}
		
		addSigns(atomIndexes, color, getColorMarks());
		
		repaintSigns();
	}
	
	/**
	 * Marks in-view atoms with the given mapping number.
	 * Has no effect if mark mode is not {@link MarkController#ATOM_MARK_ATOM_MAP_NUMBER}.
	 * <br>
	 * In case of marking, {@code atomIndexes} should have a non-null value, 
	 * otherwise no marking will occur.
	 * <br>
	 * For atom highlighting and coloring, see {@link #highlightAtoms(Set, Color)} 
	 * and {@link #markAtoms(Set, Color)} methods.
	 * 
	 * @param atomIndexes indexes of in-view atoms to mark.
	 * @param atomMapNumber atom map number to set on the atoms.
	 * @see #markAtoms(Set, Color)
	 * @see #removeNumberMark(Set)
	 * @see #getAtomMarkMode()
	 */
	public void markAtoms(Set <Integer> atomIndexes, int atomMapNumber){
		
		if (!hasViewAndMolecule() || 
				getAtomMarkMode() != MarkController.ATOM_MARK_ATOM_MAP_NUMBER ||
				atomIndexes == null ||
				atomIndexes.isEmpty()){
			
			return;
		}
		
		// Atom indexes refer to the uncontracted molecule, so contraction is lifted while map
		// numbers are written.
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(false);
		}
		
		for (int index: atomIndexes){
			// An index outside the molecule's atom range is not checked here.
			getView().getMolecule().getAtom(index).setAtomMap(atomMapNumber);
		}
		
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(true);
		}
		
		getView().repaint();
	}
	
	//records the atom indexes for the given color: adds them to the set 
	//already stored for the color or stores a copy of the given set for the color.
	//only for creation, see #removeSigns for removal:
	private static final void addSigns(Set <Integer> atomIndexes, Color color, Map <Color, Set <Integer>> signMap){
		
		// The stored set is a copy, so later additions for the same color leave the caller's set
		// as it was.
		if (signMap.containsKey(color)){
			signMap.get(color).addAll(atomIndexes);
		}else{
			// Stores a copy of the given set; removeSigns by equal set matches it by its contents.
			signMap.put(color, new HashSet <Integer>(atomIndexes));
		}
	}
	
	/**
	 * Removes the highlights matching the specified in-view atoms: those with an 
	 * equal atom index set or, if {@link #isUnmarkAndUnhighlightEqualSetsOnly()} 
	 * is false, those containing any of the atoms.
	 * <br>
	 * If atomIndexes parameter is null or empty nothing happens.
	 * 
	 * @param atomIndexes in-view atoms that match with a highlight.
	 */
	public void removeHighLight(Set <Integer> atomIndexes){
		
		// Null or empty input is ignored in both matching modes.
		if (!hasViewAndMolecule() || atomIndexes == null || atomIndexes.isEmpty()){
			return;
		}
		
		// Equal-set mode removes only a set equal to the argument, e.g. (1,2,4) for (1,2,4) but
		// not for (2,4).
		if (isUnmarkAndUnhighlightEqualSetsOnly()){
			removeSigns(atomIndexes, getHighlights());			
		}else{
			// Any-match mode removes every color whose set shares an atom, e.g. (3,2) removes
			// (1,2,4).
			removeAnySigns(atomIndexes, getHighlights());
		}
		
		repaintSigns();
	}
	
	/**
	 * Removes the atoms highlighted with the given color.
	 * @param color color of the atoms to remove.
	 */
	public void removeHighLight(Color color){
		
		if (!hasViewAndMolecule() || color == null){
			return;
		}
		
		// Removes the whole entry for the color, whatever atoms it holds.
		removeSigns(color, getHighlights());
		
		repaintSigns();
	}
	
	/**
	 * Removes the color marks matching the specified in-view atoms: those with an 
	 * equal atom index set or, if {@link #isUnmarkAndUnhighlightEqualSetsOnly()} 
	 * is false, those containing any of the atoms.
	 * <br>
	 * If atomIndexes parameter is null or empty nothing happens.
	 * 
	 * @param atomIndexes in-view atoms that match with a mark.
	 * @see #markAtoms(Set, Color)
	 */
	public void removeColorMark(Set <Integer> atomIndexes){
		
		if (!hasViewAndMolecule() || atomIndexes == null || atomIndexes.isEmpty()){
			return;
		}
		
		if (isUnmarkAndUnhighlightEqualSetsOnly()){
			removeSigns(atomIndexes, getColorMarks());			
		}else{
			removeAnySigns(atomIndexes, getColorMarks());
		}
		
		repaintSigns();
	}
	
	/**
	 * Removes the atoms colored with the given color.
	 * @param color color of the atoms to remove.
	 */
	public void removeColorMark(Color color){
		
		if (!hasViewAndMolecule() || color == null){
			return;
		}
		
		removeSigns(color, getColorMarks());
		
		repaintSigns();
	}
	
	/**
	 * Removes the given atom map number from all atoms of the view molecule.
	 * @param mapNumber atom map number to remove.
	 * @see #markAtoms(Set, int)
	 */
	public void removeNumberMark(int mapNumber){
				
		if (!hasViewAndMolecule()){
			return;
		}
				
		// Map numbers are changed on the uncontracted molecule and contraction restored
		// afterwards.
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(false);
		}
		
		for (MolAtom atom: getView().getMolecule().getAtomArray()){
			if (atom.getAtomMap() == mapNumber){
				// 0 is the value written to clear an atom map; passing 0 as mapNumber therefore
				// changes nothing visible.
				atom.setAtomMap(0);
			}
		}
		
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(true);
		}
		
		getView().repaint();
	}
	
	/**
	 * Clears the atom map number of each given atom, whatever number it has; null or empty input
	 * is ignored.
	 */
	public void removeNumberMark(Set <Integer> markedAtomIndexes){
				
		if (!hasViewAndMolecule() || markedAtomIndexes == null || markedAtomIndexes.isEmpty()){
			return;
		}
				
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(false);
		}
		
		for (int atomIndex: markedAtomIndexes){
			// An index outside the molecule's atom range is not checked here.
			getView().getMolecule().getAtom(atomIndex).setAtomMap(0);
		}
		
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(true);
		}
		
		getView().repaint();
	}
	
	//removal of recorded signs (via a set of atom indexes):
	private static final void removeSigns(Set <Integer> atomIndexes, Map <Color, Set <Integer>> signMap){
		
		Iterator <Map.Entry <Color, Set <Integer>>> signIterator = signMap.entrySet().iterator();
		
		while (signIterator.hasNext()){

			// Set equality compares contents, so a different set instance with the same indexes
			// also matches.
			if (atomIndexes.equals(signIterator.next().getValue())){
				
				//the sign has the same Set instance or equals with an other so
				//will be removed:
				signIterator.remove();
			}
		}
	}
	
	//removal of recorded signs (via a color):
	private static final void removeSigns(Color color, Map <Color, Set <Integer>> signMap){
		
		if (signMap.containsKey(color)){
			signMap.remove(color);
		}
	}
	
	//removal of recorded signs containing any of the atom indexes:
	private static final void removeAnySigns(Set <Integer> atomIndexes, Map <Color, Set <Integer>> signMap){
		
		Iterator <Map.Entry <Color, Set <Integer>>> signIterator = signMap.entrySet().iterator();
		
		while (signIterator.hasNext()){
			
			Map.Entry <Color, Set <Integer>> sign = signIterator.next();
			
			for (int atomIndex: atomIndexes){
				
				// One shared atom suffices; break stops a second remove on the same entry, which
				// the iterator would reject.
				if (sign.getValue().contains(atomIndex)){
					signIterator.remove();
					break;
				}
			}
		}
	}
	
	//the main purpose of this method is to re-create the checker marks of 
	//the document from the recorded highlights and color marks:
	private void repaintSigns(){
		
		if (!hasViewAndMolecule()){
			return;
		}
		
		// Checker marks are built from uncontracted atom indexes, so contraction is lifted while
		// they are created.
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(false);
		}

		// All checker marks of the document are cleared, including any not created by this
		// controller.
		getView().getDocument().clearCheckerMarks();
		
		//not else if! to allow highlighting and marking at the same time:
		
		if (isHighlightEnabled()){
			createSigns(getHighlights());
		}
		// Color marks are kept in the map but not shown while the mode is not ATOM_MARK_CIRCLE.
		if (getAtomMarkMode() == ATOM_MARK_CIRCLE){
			createSigns(getColorMarks());
		}
		
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(true);
		}
		
		getView().repaint();
	}
	
	/**
	 * Better call it only by {@link #repaintSigns()} to ensure not contracted molecule.
	 * <p>
	 * Adds a checker mark to the view's document for each color of the map.
	 * 
	 * @param signs key: color of the mark, value: atom indexes to mark
	 * @see #repaintSigns()
	 */
	private void createSigns(Map <Color, Set <Integer>> signs){
								
		for (Map.Entry <Color, Set <Integer>> sign: signs.entrySet()){
			// One checker mark per color; atoms of the same color share a mark.
			getView().getDocument().addCheckerMark(new MDocument.CheckerMark(	getAtomsFromIndexes(sign.getValue()),
																				null,
																				sign.getKey()));
		}
	}
	
	//returns atom array for the given indexes to in-view molecule:
	private MolAtom[] getAtomsFromIndexes(Set <Integer> indexes){
		
		ArrayList <MolAtom> atoms = new ArrayList <MolAtom>();
		
		for (int index: indexes){
			atoms.add(getView().getMolecule().getAtom(index));
		}
		
		return atoms.toArray(new MolAtom[atoms.size()]);
	}
	
	//convenience methods for get maps for signs:
	private Map <Color, Set <Integer>> getHighlights (){
		
		// Created lazily so the maps exist even before any view or marking.
		if (this.highlights == null){
			this.highlights = new HashMap <Color, Set <Integer>>();
		}
		return this.highlights;
	}
	
	private Map <Color, Set <Integer>> getColorMarks(){
		
		if (this.colorMarks == null){
			this.colorMarks = new HashMap <Color, Set <Integer>>();
		}
		return this.colorMarks;
	}
	
	/**
	 * Removes all highlights.
	 * @see #removeColorMarks()
	 * @see #removeNumberMarks()
	 */
	public void removeHighLights(){
		
		// The map is cleared even without a view; repaintSigns then returns early.
		getHighlights().clear();
		
		repaintSigns();
	}
	
	/**
	 * Removes all colored marks from the view molecule.
	 * @see #removeHighLights()
	 * @see #removeNumberMarks()
	 */
	public void removeColorMarks(){
		
		getColorMarks().clear();
		
		repaintSigns();
	}
	
	/**
	 * Removes all atom map numbers from the view molecule.
	 * @see #removeHighLights()
	 * @see #removeColorMarks()
	 */
	public void removeNumberMarks(){
				
		// Unlike the other removals this does not repaint; clearAll repaints afterwards.
		if (!hasViewAndMolecule()){
			return;
		}
		
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(false);
		}
		
		for (MolAtom atom: getView().getMolecule().getAtomArray()){
			atom.setAtomMap(0);
		}
		
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(true);
		}
	}
	
	/**
	 * Removes all markings (highlighted atoms, colored atoms and atom map numbers) 
	 * from the view molecule.
	 * @see #removeHighLights()
	 * @see #removeColorMarks()
	 * @see #removeNumberMarks()
	 */
	public void clearAll(){
		
		// Order matters only for repainting: each of the first two rebuilds the checker marks.
		removeHighLights();
		removeColorMarks();
		removeNumberMarks();
		
		setLastClickedAtom(MarkController.NO_SIGN);
		setLastHoveredAtom(MarkController.NO_SIGN);
		
		// Throws NullPointerException if no view is set; setView only calls this after the view is
		// assigned.
		getView().repaint();
	}
	
	/**
	 * Records the index of the atom last clicked on, usually by mouse.
	 * @param index index of the atom last clicked at.
	 * @see #getAtomMarkMode()
	 */
	private void setLastClickedAtom(int index){
		
		this.lastClickedAtom = index;
	}
	
	private int getLastHoveredAtom(){
		return this.lastHoveredAtom;
	}
	
	private void setLastHoveredAtom(int index){
		this.lastHoveredAtom = index;
	}
	
	//returns the index of the atom with the highest z coordinate near the 
	//given point, or -1 if there is none:
	private int findTopAtomIndex(Point point){
		
		if (!hasViewAndMolecule()){
			return -1;
		}
		
		MolPainter painter = getView().getPainter();
		
		//chemical bond length:
		int diameter = (int) Math.round((2 * painter.getAtomSize() * painter.getRTransform().getScale() * painter.getScale()) / 1.54);
		// Square centered on the mouse point, so an atom is hit within half the diameter in x and
		// y.
		Rectangle hitBox = new Rectangle(point.x - diameter / 2, point.y - diameter / 2, diameter, diameter);
		
		//atom with highest z coo will be chosen:
		int focused = -1;
		
		boolean isPointFree = false;
		// Double.MIN_VALUE is the smallest positive value, not the most negative; the isPointFree
		// flag makes the first hit win regardless of its z.
		double maxZ = Double.MIN_VALUE;
		
		// Atom indexes refer to the uncontracted molecule, so contraction is lifted for the search.
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(false);
		}
		
		for (int i = 0; i < view.getMolecule().getAtomArray().length; i++){
			
			MolAtom atom = view.getMolecule().getAtom(i);
			
			DPoint3 viewPoint = new DPoint3(atom.getX(), atom.getY(), atom.getZ());
			Point guiPoint = painter.calcGP(viewPoint.x, viewPoint.y, viewPoint.z);
			if (hitBox.contains(guiPoint)){
				
				// Only hit atoms are transformed, to compare their depth in view space.
				painter.getTransformMatrix().transform(viewPoint);
				
				if (!isPointFree){
					maxZ = viewPoint.z;
					isPointFree = true;
					focused = i;
				}else if (viewPoint.z > maxZ){
					maxZ = viewPoint.z;
					focused = i;
				}						
		    }
		}
		
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(true);
		}
		
		return focused;
	}
	
	/**
	 * Returns if unhighlight and unmark methods only remove such highlights and markings 
	 * that correspond to the atom index sets set as parameter. If true, these 
	 * methods compare the parameter atom indexes with the existing atom index
	 * sets and remove marking or highlight if and only if nothing differs.
	 * If false, a match of any parameter atom index and any atom index of
	 * an existing atom index set suffices.
	 * @return the usage of set comparing in {@link #removeColorMark(Set)} and
	 * {@link #removeHighLight(Set)}.
	 * @see #setUnmarkAndUnhighlightEqualSetsOnly(boolean)
	 */
	public boolean isUnmarkAndUnhighlightEqualSetsOnly() {
		return unmarkAndUnhighlightEqualSetsOnly;
	}

	/**
	 * Sets if unhighlight and unmark methods only remove such highlights and markings 
	 * that correspond to the atom index sets set as parameter. If true, these 
	 * methods compare the parameter atom indexes with the existing atom index
	 * sets and remove marking or highlight if and only if nothing differs.
	 * If false, a match of any parameter atom index and any atom index of
	 * an existing atom index set suffices.
	 * @param markEqualSetsOnly the behavior of marking or highlight removing
	 * @see #isUnmarkAndUnhighlightEqualSetsOnly()
	 */
	public void setUnmarkAndUnhighlightEqualSetsOnly(boolean markEqualSetsOnly) {
		this.unmarkAndUnhighlightEqualSetsOnly = markEqualSetsOnly;
	}

	/**
	 * Returns the {@link MarkableMoleculeViewComponent} that this {@code MarkController} works on.
	 * @return {@code MarkableMoleculeViewComponent} to mark and listen 
	 * {@link MouseEvent}s on.
	 * @see #setView(MarkableMoleculeViewComponent)
	 */
	public MarkableMoleculeViewComponent getView() {
		return view;
	}

	/**
	 * <p>
	 * Sets the {@link MarkableMoleculeViewComponent} that this {@code MarkController} works on.
	 * This method also sets this as the given {@link MarkableMoleculeViewComponent}'s {@link MarkController}, 
	 * adds the mouse listeners to it and clears all markings. Null is ignored.
	 * @param view the view to work on
	 * @see #getView()
	 */
	public void setView(MarkableMoleculeViewComponent view) {
		
		if (view != null){
			
			// The view is stored before setMarkController so any call back into getView returns
			// it.
			this.view = view;
			
			//setting this as the MMVC's MarkController:
			if (view.getMarkController() != this){
				// The identity check stops endless mutual calls if the view's setter calls back
				// into setView.
				view.setMarkController(this);
			}
			
			//adds the mouse listeners:
			addListeners();
			
			//no old markings or highlights on the new view:
			clearAll();
		}
	}
	
	//quick check to avoid NullPointerException:
	private boolean hasViewAndMolecule(){
		// Most public methods return early on false, so calls before setView do nothing.
		return getView() != null && getView().getMolecule() != null;
	}
	
	/**
	 * Converts the atom map numbers of the view molecule to color marks with 
	 * a different color for each map number. The atom map numbers are removed 
	 * and the mark mode is set to {@link #ATOM_MARK_CIRCLE}.
	 * <p>
	 * Does nothing and returns null if there is no view or molecule, if the 
	 * mark mode is {@link #ATOM_MARK_ATOM_MAP_NUMBER} or if the molecule has 
	 * no atom map numbers.
	 * @param nonBaseColors colors the generated colors are generated with respect 
	 * to; if null then the base colors and base molecule colors are used.
	 * 
	 * @return copy of the color marks or null if nothing was done.
	 * @see #removeNumberMarks()
	 * @see #markAtoms(Set, Color)
	 */
	public Map <Color, Set <Integer>> convertNumberMarksToColorMarks(Collection <Color> nonBaseColors){
		
		// Only ATOM_MARK_ATOM_MAP_NUMBER is refused; NO_ATOM_MARK is accepted and switched to
		// ATOM_MARK_CIRCLE.
		if (!hasViewAndMolecule() || getAtomMarkMode() == ATOM_MARK_ATOM_MAP_NUMBER){
			return null;
		}
											
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(false);
		}
		
		// This also sets every map number to 0, so the numbers are gone even if no colors are
		// assigned.
		List <NumberMark> numberMarks = createNumberMarkList();
		
		if (numberMarks.isEmpty()){
			// Contraction is restored before returning, as at the end of the method.
			if (getView().isContractVisibleMolecule()){
				getView().getMolecule().setGUIContracted(true);
			}
			return null;
		}
		
		List <Color> newColors = 
				ColorGenerator.generateColors(	numberMarks.size(), 
												nonBaseColors == null ? 
														ColorGenerator.gatherBaseColorsAndBaseMoleculeColors(true): nonBaseColors);
				
		// Iterates over the generated colors; the code assumes generateColors returns exactly one
		// per number mark.
		for (int i = 0; i < newColors.size(); i++){
			// Put replaces an existing entry of the same color rather than merging with it.
			getColorMarks().put(newColors.get(i), numberMarks.get(i).getIndexes());
		}
		
		// Set before repaintSigns, which shows color marks only in ATOM_MARK_CIRCLE mode.
		setAtomMarkMode(ATOM_MARK_CIRCLE);
		
		repaintSigns();
		
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(true);
		}
		
		//copy of the color marks so the result is not changed by this MarkController:
		Map <Color, Set <Integer>> result = new HashMap <Color, Set <Integer>>();
		// Only the map is copied; the index sets are shared with this controller.
		result.putAll(getColorMarks());
		
		return result;
	}
	
	//creates a list of NumberMarks, one for each atom map number of the 
	//current molecule, and removes the atom map numbers from the atoms:
	private List <NumberMark> createNumberMarkList(){
		
		// The caller already checks these conditions, so null is never returned to it.
		if (!hasViewAndMolecule() || getAtomMarkMode() == ATOM_MARK_ATOM_MAP_NUMBER){
			return null;
		}
		
		List <NumberMark> numberMarks = new ArrayList <NumberMark>();
		
		MolAtom[] atoms = getView().getMolecule().getAtomArray();
		
		boolean foundIndex;//for looking for the map number in the existing marks
		for (int i = 0; i < atoms.length; i++){
			
			if (atoms[i].getAtomMap() != 0){
				
				foundIndex = false;//to determine if adding a new element is a must:
				// Does not break after a match; map numbers are unique in the list, so at most one
				// mark matches.
				for (NumberMark mark: numberMarks){
					
					if (mark.getMarkIndex() == atoms[i].getAtomMap()){		
						mark.add(i);
						foundIndex = true;
					}
				}
				
				if (!foundIndex){
					numberMarks.add(new NumberMark(atoms[i].getAtomMap(), i));
				}
				
				// The map number is cleared as it is collected, so this method changes the
				// molecule.
				atoms[i].setAtomMap(0);
			}
		}
		
		if (!numberMarks.isEmpty()){
			// Sorted by map number so the generated colors are assigned in ascending number order.
			Collections.sort(numberMarks, new NumberMarkComparator());
		}
		
		return numberMarks;	
	}
	
	//works as a private "Map.Entry" in #createNumberMarkList
	private class NumberMark{
		
		private int markIndex;
		private Set <Integer> indexes;
		
		private NumberMark (int index, int firstValue){
			this.markIndex	= index;
			this.indexes	= new HashSet <Integer>();
			this.indexes.add(firstValue);
		}
		
		private void add (int atomIndex){
			getIndexes().add(atomIndex);
		}
		
		private Set <Integer> getIndexes(){
			return this.indexes;
		}
		
		/**
		 * Returns index of marking mapping.
		 * @return marking mapping value
		 */
		private Integer getMarkIndex(){
			return this.markIndex;
		}
	}
	
	//to sort List <NumberMark> by atom map number:
	private class NumberMarkComparator implements Comparator <NumberMark>{
		
		@Override
		public int compare(NumberMark map1, NumberMark map2){
			
			// Integer comparison, so map numbers sort numerically, e.g. 2 before 10.
			return map1.getMarkIndex().compareTo(map2.getMarkIndex());
		}
	}
	
	/**
	 * Converts the current color marks in the view's molecule to atom map numbers, 
	 * numbering the color sets from 1. The color marks are cleared and the mark 
	 * mode is set to {@link #ATOM_MARK_ATOM_MAP_NUMBER}.
	 * <br>
	 * Conversion is not possible if there is no view or molecule, if the mark 
	 * mode is not {@link #ATOM_MARK_CIRCLE} or if there are no color marks. 
	 * In this case nothing will be executed and null will be returned.
	 * @return map of the atom map numbers to the atom index sets marked with them, 
	 * or null in the cases described above.
	 */
	public Map <Integer, Set <Integer>> convertColorMarksToNumberMarks(){
		
		// Nothing is converted when the mode is not ATOM_MARK_CIRCLE, even if color marks are
		// stored.
		if (!hasViewAndMolecule() || getAtomMarkMode() != ATOM_MARK_CIRCLE || getColorMarks().isEmpty()){
			return null;
		}
							
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(false);
		}
		
		Map <Integer, Set <Integer>> numberMarks = new HashMap<Integer, Set<Integer>>();
		
		int markIndex = 1;
		
		// Numbers follow the HashMap iteration order of the colors, which is not defined, so a
		// color does not keep a stable number.
		for (Set <Integer> atomIndexes: getColorMarks().values()){
			
			for (int atomIndex: atomIndexes){
				// An atom in several color sets ends up with the number of the last set visited.
				getView().getMolecule().getAtom(atomIndex).setAtomMap(markIndex);
			}
			
			// The returned map shares the index sets, which are no longer held here once the color
			// marks are cleared.
			numberMarks.put(markIndex, atomIndexes);
			markIndex++;
		}
				
		if (getView().isContractVisibleMolecule()){
			getView().getMolecule().setGUIContracted(true);
		}
				
		// Also makes the atom mapping visible in the painter.
		setAtomMarkMode(ATOM_MARK_ATOM_MAP_NUMBER);
		
		getColorMarks().clear();
		
		repaintSigns();
		
		return numberMarks;
	}
}
