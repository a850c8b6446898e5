package beldetia.core.util.differ;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;

import java.util.SortedMap;
import java.util.TreeMap;

class MObjectDifferFactory {

	/**
	 * This {@link MObjectDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.MPoint}</li>
	 * </ul>
	 * The {@link MPoint} basic attributes are:<br>
	 * <code>location</code>.
	 *
	 */
	private class MPointDiffer extends MObjectDiffer{
		public String diff(MObject atom1, MObject atom2) {
			// Runs the base MObject checks first, so color differences are reported before
			// location differences.
			String result = super.diff(atom1, atom2);
			if(result != null) {
				return result;
			}
			
			result = compareLocation(((MPoint)atom1), ((MPoint)atom2));
			if(result != null) {
				return result;
			}
			
			return null;
		}
		protected String compareLocation(MPoint atom1, MPoint atom2) {
			// Compares the locations with equals, so coordinates must match exactly. MAtomSetPoint
			// and MEFlowBasePoint differs override this step to skip the location.
			if (!(atom1.getLocation().equals(atom2.getLocation()))) {
				return
						DifferUtils.getAttributeDifferenceString("mpoint location",
								atom1.getLocation(), atom2.getLocation());
			}
			return null;
		}
	}
	/**
	 * This {@link MPointDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.MPoint}</li>
	 * <li>{@link beldetia.struc.graphics.MAtomSetPoint}</li>
	 * </ul>
	 * The {@link MAtomSetPoint} basic attributes are:<br>
	 * <code>atom</code>, <code>weight</code> (array).
	 * The location is not compared.
	 *
	 */
	private class MAtomSetPointDiffer extends MPointDiffer {

		@Override
		public String diff(MObject point1, MObject point2) {
			String result = super.diff(point1, point2);
			if (result != null) {
				return result;
			}
			result = compareAtomsAndWeights((MAtomSetPoint)point1, (MAtomSetPoint)point2);
			if (result != null) {
				return result;
			}			
					
			return null;
		}
		@Override
		protected String compareLocation(MPoint atom1, MPoint atom2) {
			return null;			
		}

		//Sorted by atomnumber to avoid ordering
		protected String compareAtomsAndWeights(MAtomSetPoint atom1, MAtomSetPoint atom2) {
			MolAtom[] a1 = atom1.getAtoms();
			MolAtom[] a2 = atom2.getAtoms();
			double[] w1 = atom1.getWeights();
			double[] w2 = atom2.getWeights();
			double nullWeight = 0.0;
			if((a1 == null) && (a2 == null)) {
				return null;
			} else if((a1 != null) && (a2 != null)){
				SortedMap<Integer, Double> atomIndexToWeightMap1 = new TreeMap<Integer, Double>();
				SortedMap<Integer, Double> atomIndexToWeightMap2 = new TreeMap<Integer, Double>();
				for(int i=0; i<a1.length; i++) {
					// Keys are the atom's index in its parent, so the comparison ignores the order
					// in which atoms were added. A duplicate atom collapses into one key, and the
					// later weight wins. With no weight array every atom gets 0.0, so a point
					// without weights equals one whose weights are all 0.0.
					atomIndexToWeightMap1.put(new Integer(((MolAtom)a1[i]).getParent().indexOf(a1[i])), (w1==null)? nullWeight:(Double)w1[i]);
				}
				for(int i=0; i<a2.length; i++) {
					atomIndexToWeightMap2.put(new Integer(a2[i].getParent().indexOf(a2[i])), (w2==null)? nullWeight:(Double)w2[i]);
				}
				
				// Compares the index sets first; if they differ, the per-atom weight loop below
				// would call get on a missing key and return null.
				if(atomIndexToWeightMap1.keySet().equals(atomIndexToWeightMap2.keySet()) == false) {
					return
							DifferUtils.getAttributeDifferenceString("matomsetpoint atom indexes",
									atomIndexToWeightMap1.keySet(), atomIndexToWeightMap2.keySet());
				}
				
				for(int atomIndex: atomIndexToWeightMap1.keySet()) {
					// Double.equals compares exact bit patterns, so 0.1+0.2 and 0.3 differ. Unlike
					// ==, it treats NaN as equal to NaN and 0.0 as different from -0.0.
					if(atomIndexToWeightMap1.get(atomIndex).equals(atomIndexToWeightMap2.get(atomIndex)) == false){
						return
								DifferUtils.getAttributeDifferenceString("matomsetpoint " + atomIndex + "th atom weight",
										atomIndexToWeightMap1.get(atomIndex), atomIndexToWeightMap2.get(atomIndex));
					}
				}

			} else {
				if(a1 == null) {
					return
							DifferUtils.getAttributeDifferenceString("matomsetpoint atom", "null",
									"not null");
				} else {
					return
							DifferUtils.getAttributeDifferenceString("matomsetpoint atom", "not null",
									"null");
				}
			}
			return null;
		}
	}
	/**
	 * This {@link MPointDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.MPoint}</li>
	 * <li>{@link beldetia.struc.graphics.MEFlowBasePoint}</li>
	 * </ul>
	 * The {@link MEFlowBasePoint} basic attributes are:<br>
	 * <code>atom</code>, <code>otherend</code>.
	 * The location is not compared.
	 *
	 */
	private class MEFlowBasePointDiffer extends MPointDiffer {
		public String diff(MObject atom1, MObject atom2) {
			String result = super.diff(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareAtoms(((MEFlowBasePoint)atom1), ((MEFlowBasePoint)atom2));
			if(result != null) {
				return result;
			}	
			return null;
		}

		@Override
		protected String compareLocation(MPoint atom1, MPoint atom2) {
			return null;
		}

		protected String compareAtoms(MEFlowBasePoint atom1, MEFlowBasePoint atom2) {
			MolAtom na1 = atom1.getAtom();
			MolAtom na2 = atom2.getAtom();
			if((na1 == null) && (na2 == null)) {
				return null;
			} else if((na1!= null) && (na2!= null)) {
				// Atoms are matched by their index in their own parent, not by identity, so atoms
				// from two separate molecule copies can compare equal.
				if(na1.getParent().indexOf(na1)!=(na2.getParent().indexOf(na2))) {
					return 
							DifferUtils.getAttributeDifferenceString("eflowbasepoint atoms",
									na1.getParent().indexOf(na1), na2.getParent().indexOf(na2));
				}
				
				MPoint p1 = atom1.getOtherEnd();
				MPoint p2 = atom2.getOtherEnd();
				
				// A fresh factory is used, with this factory's ignoreSelection setting.
				MObjectDifferFactory factory = new MObjectDifferFactory();
				factory.ignoreSelection(ignoreSelection);
				String result = factory.diff(p1,p2);
				if(result != null) {
					return result;
				}
			} else {
				if(na1== null) {
					return
							DifferUtils.getAttributeDifferenceString("eflowbasepoint atom", "null",
									"not null");
				} else {
					return
							DifferUtils.getAttributeDifferenceString("eflowbasepoint atom", "not null",
									"null");
				}
			}
			
			return null;
		}
	}

	/** If set to <code>true</code>, the {@link MObjectDiffer} doesn't compare selection states.
	 *
	 * @param ignoreSelection  a boolean
	 */
	public void ignoreSelection(boolean ignoreSelection) {
		this.ignoreSelection = ignoreSelection;
	}

	/**
	 * Holds the differ chosen by the most recent diff call. It is overwritten on every call, so a
	 * factory instance should not be used from several threads at once.
	 */
	protected MObjectDiffer differ = null;
	protected boolean ignoreSelection = false;

	/**
	 * Compares the two {@link java.lang.Object}-s depending on their type.<br>
	 * <code>differ</code> will be initialized by the appropriate differ:
	 * <ul>
	 * <li>{@link MObjectDiffer}</li>
	 * <li>{@link MPointDiffer}</li>
	 * <li>{@link MPolylineDiffer}</li>
	 * <li>{@link MRoundedRectangleDiffer}</li>
	 * <li>{@link MRectangleDiffer}</li>
	 * <li>{@link MBracketDiffer}</li>
	 * <li>{@link MRArrowDiffer}</li>
	 * <li>{@link MAssignerDiffer}</li>
	 * <li>{@link MEFlowBasePointDiffer}</li>
	 * <li>{@link MAtomSetPointDiffer}</li>
	 * </ul>
	 * @param atom1	first MObject
	 * @param atom2	 second MObject
	 * @return a description of the difference if there is any, otherwise <code>null</code>
	 */
	String diff(MObject atom1, MObject atom2) {
		// Two nulls count as equal. Exactly one null is reported as a difference, and neither
		// object is dereferenced in that case.
		if((atom1 == null) && (atom2 == null)){
			return null;
		} else if((atom1 != null) && (atom2 != null)) {
			if(compareType(atom1, atom2) == false) {
				return
						DifferUtils.getAttributeDifferenceString("mobject dynamic type", atom1
								.getClass().getName(), atom2.getClass().getName());
			}
			// Selection is checked here, before the differ is picked. The MObjectDiffer chain
			// itself never looks at selection.
			if(!ignoreSelection && (compareSelection(atom1, atom2)==false)){
				return
						DifferUtils.getAttributeDifferenceString("selection", atom1
								.isSelected(), atom2.isSelected());
			}

			// Subclasses must be tested before their superclasses: MBracket and MRoundedRectangle
			// before MRectangle, and each MPolyline kind before the plain MPolyline case.
			// Otherwise a more general differ would be picked and the subtype's own attributes
			// would be skipped.
			if (atom1 instanceof MPolyline) {
				if (atom1 instanceof MRArrow) {
					differ = new MRArrowDiffer();
				} else if (atom1 instanceof MAssigner) {
					differ = new MAssignerDiffer();
				} else if (atom1 instanceof MRectangle) {
					if (atom1 instanceof MBracket) {
						differ = new MBracketDiffer();
					} else if(atom1 instanceof MRoundedRectangle) {
						differ = new MRoundedRectangleDiffer();
					} else {
						differ = new MRectangleDiffer();
					}
				} else {
					differ = new MPolylineDiffer();
				}
			} else if (atom1 instanceof MPoint) {

				// MAtomSetPoint and MEFlowBasePoint are checked before the generic MPoint branch
				// so that their own differs, which skip the location, are used.
				if (atom1 instanceof MAtomSetPoint) {
					differ = new MAtomSetPointDiffer();
				} else if (atom1 instanceof MEFlowBasePoint) {
					differ = new MEFlowBasePointDiffer();
				} else {
					differ = new MPointDiffer();
				}
			} else {
				differ = new MObjectDiffer();
			}

			// Only atom1's type selects the differ. This is sound only because compareType above
			// has already required both objects to have the same runtime class.
			return differ.diff(atom1, atom2);
		} else {
			if(atom1 == null) {
				return
						DifferUtils.getAttributeDifferenceString("mobject", "null",
								"not null");
			} else {
				return
						DifferUtils.getAttributeDifferenceString("mobject", "not null",
								"null");
			}
		}
	}
	/**
	 * Returns whether or not the two {@link java.lang.Object}-s are equal. 
	 * Calls {@link #diff(MObject, MObject) diff}
	 * and tests if the result is <code>null</code>. 
	 * @param atom1 first MObject
	 * @param atom2 second MObject
	 * @return      <code>true</code> if the two other {@link java.lang.Object}-s are equal, otherwise <code>false</code>
	 */
	boolean equals(MObject atom1, MObject atom2) {
		// True only when diff finds no difference. This reuses, and overwrites, the differ field.
		return diff(atom1, atom2) == null;
	}

	// compares the runtime class names by reference
	protected static boolean compareType(MObject atom1, MObject atom2) {
		// Compares the name strings by reference. This relies on Class.getName returning the same
		// string instance for a class; two classes with the same name from different class loaders
		// also pass.
		if(atom1.getClass().getName() != atom2.getClass().getName()) {
			return false;
		}
		return true;
	}

	protected boolean compareSelection(MObject atom1, MObject atom2) {
		if(atom1.isSelected() == atom2.isSelected()) {
			return true;
		}
		return false;
	}

	/**
	 * This is the most basic {@link MObjectDiffer}. It handles the following
	 * type of {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * </ul>
	 * The {@link MObject} basic attributes are:<br>
	 * <code>color</code>, <code>background</code> and
	 * <code>linecolor</code>.
	 *
	 */
	private class MObjectDiffer {
		/**
		 * This field is shared across calls. A new differ is created for each factory diff call,
		 * so concurrent use of one differ instance would mix up results.
		 */
		protected String result = null;

		public String diff(MObject atom1, MObject atom2) {
			// Checks run in a fixed order: color, then line color, then background. Only the first
			// difference found is returned.
			result = compareColor(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareLineColor(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareBackground(atom1, atom2);
			if(result != null) {
				return result;
			}
									
			return null;
		}
		public boolean equals(MObject atom1, MObject atom2) {
			return diff(atom1, atom2) == null;
		}

		protected String compareBackground(MObject atom1, MObject atom2) {
			// Either both backgrounds are null, or the first is non-null and equals the second. A
			// null first value with a non-null second value is reported as different.
			if(!( (atom1.getBackground() == null && atom2.getBackground() == null) ||
					atom1.getBackground() != null && atom1.getBackground().equals(atom2.getBackground())
					)
					) {
				return
						DifferUtils.getAttributeDifferenceString("mobject background", atom1
								.getBackground(), atom2.getBackground());
			}
			return null;		

		}
		protected String compareLineColor(MObject atom1, MObject atom2) {
			if(!( (atom1.getLineColor() == null && atom2.getLineColor() == null) ||
					(atom1.getLineColor() != null && atom1.getLineColor().equals(atom2.getLineColor()))
					)
					) {
				return
						DifferUtils.getAttributeDifferenceString("mobject line color", atom1
								.getLineColor(), atom2.getLineColor());
			}


			return null;		

		}
		protected String compareColor(MObject atom1, MObject atom2) {

			if(!( (atom1.getColor() == null && atom2.getColor() == null) ||
					(atom1.getColor() != null && atom1.getColor().equals(atom2.getColor()))
					)
					) {

				return
						DifferUtils.getAttributeDifferenceString("mobject color", atom1
								.getColor(), atom2.getColor());
			}
			return null;
		}

	}
	/**
	 * This {@link MObjectDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.graphics.MPolyline}</li>
	 * </ul>
	 * The {@link MPolyline} basic attributes are:<br>
	 * <code>thichness</code>, <code>arcangle</code>, <code>arrows</code>,
	 * <code>points</code> (array).
	 * @see MPoint
	 *
	 */
	private class MPolylineDiffer extends MObjectDiffer{

		public String diff(MObject atom1, MObject atom2) {
			String result = super.diff(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareThickness(((MPolyline)atom1), ((MPolyline)atom2));
			if(result != null) {
				return result;
			}
			result = compareArcAngle(((MPolyline)atom1), ((MPolyline)atom2));
			if(result != null) {
				return result;
			}		
			result = compareArrows(((MPolyline)atom1), ((MPolyline)atom2));
			if(result != null) {
				return result;
			}		
			result = comparePoints(((MPolyline)atom1), ((MPolyline)atom2));
			if(result != null) {
				return result;
			}


			return null;
		}
		protected String comparePoints(MPolyline atom1, MPolyline atom2) {
			// Head and tail skips are compared before the points themselves.
			if(atom1.getSkip(atom1.HEAD) != atom2.getSkip(atom2.HEAD)) {
				return
						DifferUtils.getAttributeDifferenceString("mpolyline head skip",
								atom1.getSkip(atom1.HEAD), atom2.getSkip(atom2.HEAD));

			}

			if(atom1.getSkip(atom1.TAIL) != atom2.getSkip(atom2.TAIL)) {
				return 
						DifferUtils.getAttributeDifferenceString("mpolyline tail skip",
								atom1.getSkip(atom1.TAIL), atom2.getSkip(atom2.TAIL));

			}
			// The point counts must match before the loop, because getPoint(i) is called on both
			// polylines with the same index.
			if (atom1.getPointCount() != atom2.getPointCount()) {
				return 
						DifferUtils.getAttributeDifferenceString("mpolyline point coount",
								atom1.getPointCount(), atom2.getPointCount());

			}
			for(int i=0 ; i<atom1.getPointCount(); i++) {
				MPoint p1 = atom1.getPoint(i);
				MPoint p2 = atom2.getPoint(i);

				// Each point goes through a new factory that uses this factory's
				// ignoreSelection setting.
				MObjectDifferFactory factory = new MObjectDifferFactory();
				factory.ignoreSelection(ignoreSelection);
				String result = factory.diff(p1,p2);
				if(result != null) {
					return result;
				}
			}
			return null;

		}
		protected String compareArrows(MPolyline atom1, MPolyline atom2) {

			// Arrow lengths and widths are compared with ==, so values must match exactly. Any
			// mismatch reports all six arrow values at once, not just the one that differs.
			if(!(atom1.getArrowFlags(atom1.HEAD) == atom2.getArrowFlags(atom2.HEAD) &&
					atom1.getArrowFlags(atom1.TAIL) == atom2.getArrowFlags(atom2.TAIL) &&
					atom1.getArrowLength(atom1.HEAD) == atom2.getArrowLength(atom2.HEAD) &&
					atom1.getArrowLength(atom1.TAIL) == atom2.getArrowLength(atom2.TAIL) &&
					atom1.getArrowWidth(atom1.HEAD) == atom2.getArrowWidth(atom2.HEAD) &&
					atom1.getArrowWidth(atom1.TAIL) == atom2.getArrowWidth(atom2.TAIL)
			)) {
				return "mpolyline arrows\n arrowFlags Head: 1: " + atom1.getArrowFlags(atom1.HEAD) + " 2: " + atom2.getArrowFlags(atom2.HEAD) + 
						"\n arrowFlags Tail: 1: " + atom1.getArrowFlags(atom1.TAIL) + " 2: " + atom2.getArrowFlags(atom2.TAIL) + 
						"\n arrowLegth: HEAD 1:" + atom1.getArrowLength(atom1.HEAD) + " 2: " + atom2.getArrowLength(atom2.HEAD)+
						"\n arrowLength TAIL 1:" + atom1.getArrowLength(atom1.TAIL) + " 2: " + atom2.getArrowLength(atom2.TAIL)+
						"\n arrowWidth Head 1:" + atom1.getArrowWidth(atom1.HEAD) + " 2: " + atom2.getArrowWidth(atom2.HEAD)+
						"\n arrowWidth Tail 1:" + atom1.getArrowWidth(atom1.TAIL) + " 2: " + atom2.getArrowWidth(atom2.TAIL);
			}

			return null;
		}
		protected String compareArcAngle(MPolyline atom1, MPolyline atom2) {

			if(atom1.getArcAngle() != atom2.getArcAngle()) {
				return 
						DifferUtils.getAttributeDifferenceString("mpolyline arc angle",
								atom1.getArcAngle(), atom2.getArcAngle());
			}

			return null;
		}
		protected String compareThickness(MPolyline atom1, MPolyline atom2) {

			if(atom1.getThickness()!= atom2.getThickness() ) {
				return 
						DifferUtils.getAttributeDifferenceString("mpolyline thickness",
								atom1.getThickness(), atom2.getThickness());
			}
			return null;
		}


	}
	/**
	 * This {@link MPolylineDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.graphics.MPolyline}</li>
	 * <li>{@link beldetia.struc.graphics.MRectangle}</li>
	 * </ul>
	 * The {@link MRectangle} basic attributes are:<br>
	 * <code>tcenter</code>, <code>toption</code>.
	 * @see MRoundedRectangleDiffer
	 *
	 */
	private class MRectangleDiffer extends MPolylineDiffer{
		public String diff(MObject atom1, MObject atom2) {
			String result = super.diff(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareOptions(((MRectangle)atom1), ((MRectangle)atom2));
			if(result != null) {
				return result;
			}			

			return null;
		}
		protected String compareOptions(MRectangle atom1, MRectangle atom2) {

			if(atom1.getTCenter() != atom2.getTCenter()) {
				return 
						DifferUtils.getAttributeDifferenceString("mrectangle t center",
								atom1.getTCenter(), atom2.getTCenter());
			}

			if(atom1.getTOption() != atom2.getTOption()){
				return 
						DifferUtils.getAttributeDifferenceString("mrectangle t option",
								atom1.getTOption(), atom2.getTOption());
			}

			return null;
		}
	}
	/**
	 * This {@link MRectangleDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.graphics.MPolyline}</li>
	 * <li>{@link beldetia.struc.graphics.MRectangle}</li>
	 * <li>{@link beldetia.struc.graphics.MBracket}</li>
	 * </ul>
	 * The {@link MBracket} basic attributes are:<br>
	 * <code>bracketorientation</code>, <code>type</code>.
	 * @see MPolylineDiffer
	 *
	 */
	private class MBracketDiffer extends MRectangleDiffer{
		public String diff(MObject atom1, MObject atom2) {
			String result = super.diff(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareBracketOptions(((MBracket)atom1), ((MBracket)atom2));
			if(result != null) {
				return result;
			}			

			return null;
		}
		protected String compareBracketOptions(MBracket atom1, MBracket atom2) {
			if(atom1.getBracketOrientation() != atom2.getBracketOrientation()) {
				return 
						DifferUtils.getAttributeDifferenceString("mbracket orientation",
								atom1.getBracketOrientation(), atom2.getBracketOrientation());
			}

			if(atom1.getType() != atom2.getType()){
				return 
						DifferUtils.getAttributeDifferenceString("mbracket type",
								atom1.getType(), atom2.getType());
			}

			return null;
		}

	}
	/**
	 * This {@link MRectangleDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.graphics.MPolyline}</li>
	 * <li>{@link beldetia.struc.graphics.MRectangle}</li>
	 * <li>{@link beldetia.struc.graphics.MRoundedRectangle}</li>
	 * </ul>
	 * The {@link MRoundedRectangle} basic attributes are:<br>
	 * <code>arcwidth</code>, <code>archeight</code>.
	 * @see MRArrowDiffer
	 *
	 */
	private class MRoundedRectangleDiffer extends MRectangleDiffer{

		public String diff(MObject atom1, MObject atom2) {
			String result = super.diff(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareArcOptions(((MRoundedRectangle)atom1), ((MRoundedRectangle)atom2));
			if(result != null) {
				return result;
			}			

			return null;
		}
		protected String compareArcOptions(MRoundedRectangle atom1, MRoundedRectangle atom2) {
			if(atom1.getArcWidth() != atom2.getArcWidth()) {
				return 
						DifferUtils.getAttributeDifferenceString("mroundedrectangle arc width",
								atom1.getArcWidth(), atom2.getArcWidth());
			}

			if(atom1.getArcHeight() != atom2.getArcHeight()){
				return 
						DifferUtils.getAttributeDifferenceString("mroundedrectangle arc height",
								atom1.getArcHeight(), atom2.getArcHeight());
			}

			return null;
		}

	}
	/**
	 * This {@link MPolylineDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.graphics.MPolyline}</li>
	 * <li>{@link beldetia.struc.graphics.MRArrow}</li>
	 * </ul>
	 * The {@link MRArrow} basic attributes are:<br>
	 * <code>type</code>.
	 * @see MRectangleDiffer
	 *
	 */
	private class MRArrowDiffer extends MPolylineDiffer{
		public String diff(MObject atom1, MObject atom2) {
			String result = super.diff(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareArrowType(((MRArrow)atom1), ((MRArrow)atom2));
			if(result != null) {
				return result;
			}			

			return null;
		}
		protected String compareArrowType(MRArrow atom1, MRArrow atom2) {
			if(atom1.getType() != atom2.getType()) {
				return 
						DifferUtils.getAttributeDifferenceString("mrarrow type",
								atom1.getType(), atom2.getType());
			}

			return null;
		}

	}
	/**
	 * This {@link MPolylineDiffer} handles the following type of
	 * {@link java.lang.Object}-s:
	 * <ul>
	 * <li>{@link beldetia.struc.MObject}</li>
	 * <li>{@link beldetia.struc.graphics.MPolyline}</li>
	 * <li>{@link beldetia.struc.graphics.MAssigner}</li>
	 * </ul>
	 * The {@link MAssigner} basic attributes are:<br>
	 * <code>order</code>.
	 * @see MRectangleDiffer
	 *
	 */	
	private class MAssignerDiffer extends MPolylineDiffer{
		public String diff(MObject atom1, MObject atom2) {
			String result = super.diff(atom1, atom2);
			if(result != null) {
				return result;
			}
			result = compareOrder(((MAssigner)atom1), ((MAssigner)atom2));
			if(result != null) {
				return result;
			}			

			return null;
		}
		protected String compareOrder(MAssigner atom1, MAssigner atom2) {
			if(atom1.getOrder() != atom2.getOrder()) {
				return 
						DifferUtils.getAttributeDifferenceString("massigner order",
								atom1.getOrder(), atom2.getOrder());
			}

			return null;
		}
	}


}
