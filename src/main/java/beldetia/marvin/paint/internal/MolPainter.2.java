package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.List;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

	private MolPainterCommon common;
	private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
	
	private transient Font normalFont = null;
	private transient Font boldFont = null;
	private transient FontMetrics normalFontMetrics = null;
	private transient FontMetrics boldFontMetrics = null;
	private boolean isTransparent = false;
	
	private void paintRgSgRxn(Graphics2D g, MoleculeGraph molg) throws SecurityException {
		
		ColorCollection colors = getColors();
		
		// Holds the lock on common while painting, so the display options read below stay the same
		// for the whole pass.
		synchronized (common) {
			boolean showRgroups = common.isRgDefinitionVisible();
			RxnMolecule rxmol = null;
			RgMoleculeGraphIface rgmol = null;
			if (molg instanceof RxnMolecule) {
				rxmol = (RxnMolecule) molg;
			} else if (molg instanceof RgMoleculeGraphIface) {
				rgmol = (RgMoleculeGraphIface) molg;
				boolean[][] showChiral = createShowChiral(rgmol);
				
				// The fonts are transient and may be null. In that case the stereo and R-group
				// labels are skipped, but the rest is still painted.
				if (boldFont != null) {
					g.setFont(boldFont);
					g.setColor(colors.getForeground());
					FontMetrics fm = boldFontMetrics;
					
					if (common.isAbsLabelVisible()) {
						showAbsStereoLabel(g, rgmol.getRootG(), fm);
						
						if (showRgroups) {
							for (int i = 0; i < rgmol.getRgroupCount(); i++) {
								for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
									MoleculeGraph m = rgmol.getRgroupMemberG(i, j);
									if (m.isAbsStereo() && isChiral(m)) {
										showAbsStereoLabel0(g, m, fm);
									}
								}
							}
						}
					}
						
					if (showRgroups) {
						showRgroupLabels(g, rgmol, showChiral, fm);
					}
				}
								
				// The root of an R-group molecule can itself be a reaction, and then it is painted
				// as a reaction below.
				MoleculeGraph m = rgmol.getRootG();
				if (m instanceof RxnMolecule) {
					rxmol = (RxnMolecule) m;
				}
				
				if (common.isRLogicVisible() && normalFontMetrics != null) {
					showRLogic(g, molg, normalFontMetrics);
				}
			}
			if (common.isAbsLabelVisible() && isChiral(molg)) {
				if (boldFont != null) {
					g.setFont(boldFont);
					g.setColor(colors.getForeground());
					FontMetrics fm = boldFontMetrics;
					
					if (rxmol != null) {
						showAbsStereoLabelForReaction(g, rxmol, fm);
					} else if (rgmol == null && molg.isAbsStereo()) {
						showAbsStereoLabel0(g, molg, fm);
					}
				}
			}
			if (rxmol != null) {
				paintReaction(g, rxmol);
			}

			if (molg instanceof Molecule) {
				Molecule mm = (Molecule) molg;

				if (mm instanceof RgMolecule) {
					RgMolecule rmm = (RgMolecule) mm;
					if (showRgroups) {
						for (int i = rmm.getRgroupCount() - 1; i >= 0; i--) {
							for (int j = rmm.getRgroupMemberCount(i) - 1; j >= 0; j--) {
								MoleculeGraph mg = rmm.getRgroupMemberG(i,j);
								if (mg instanceof Molecule) {
									Molecule molecule = (Molecule) mg;
									if (molecule.getSgroupCount() >= 0) {
										paintSgroupBrackets(g, molecule);
									}
								}
							}
						}
					}
					if (rmm.getRoot().getSgroupCount() >= 0) {
						paintSgroupBrackets(g, rmm.getRoot());
					}
				} else {
					if (mm.getSgroupCount() > 0) {
						paintSgroupBrackets(g, mm);
					}
				}

	        	// Each registry-number line is drawn at the top-left corner, one font height below
	        	// the last.
	        	String[] s = decodeRegno(mm);
	        	if (s != null && normalFontMetrics != null) {
	        		int ascent = normalFontMetrics.getAscent();
	        		int fh = normalFontMetrics.getHeight();
					g.setColor(colors.getForeground());
	        		g.setFont(normalFont);
	        		for (int i = 0; i < s.length; i++) {
	        			g.drawString(s[i], 0, ascent + i * fh);
	        		}
	        	}
			}
		}
	}

	/**
	 * True when at least one atom has nonzero chirality. An empty graph gives false.
	 */
	private static boolean isChiral(MoleculeGraph mol) {
		int na = mol.getAtomCount();
		for (int j = 0; j < na; j++) {
			int ch = mol.getChirality(j);
			if (ch != 0) {
				return true;
			}
		}
		return false;
	}

	private void showAbsStereoLabel(Graphics2D g, MoleculeGraph mol, FontMetrics fm) {
		RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		if (rxmol != null) {
			showAbsStereoLabelForReaction(g, rxmol, fm);
		} else if (!mol.isEmpty() && mol.isAbsStereo() && isChiral(mol)) {
			showAbsStereoLabel0(g, mol, fm);
		}
	}
	
	private void showAbsStereoLabelForReaction(Graphics2D g, RxnMolecule rxmol, FontMetrics fm) {
		// Walks all three component lists of the reaction.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < rxmol.getComponentCount(i); j++) {
				Molecule m = rxmol.getComponent(i, j);
				if (!m.isEmpty() && m.isAbsStereo() && isChiral(m)) {
					showAbsStereoLabel0(g, m, fm);
				}
			}
		}
	}
	
	private void showAbsStereoLabel0(Graphics2D g, MoleculeGraph mol, FontMetrics fm) {
		MoleculeGraph[] molarr = {mol};
		int w = fm.stringWidth("Absolute");
		Rectangle r = getBoundsFor(molarr, imageSize.scale);
		// Right-aligned to the bounds of the molecule, with the baseline half a font height below
		// their top.
		g.drawString("Absolute", r.x + r.width - w, r.y + fm.getHeight() / 2);
	}
	
	private void showRLogic(Graphics2D g, MoleculeGraph mol, FontMetrics fm) {
		MoleculeGraph[] molarr = {mol};
		RgMoleculeGraphIface rgmol = null;
		if (mol instanceof RgMoleculeGraphIface) {
			rgmol = (RgMoleculeGraphIface) mol;
			    
           	int rgnum = rgmol.getRgroupCount();
           	StringBuilder sb = new StringBuilder();
			for(int j = 0; j < rgnum; j++) {
                int rj = rgmol.getRlogic(j);
                String rsj = rgmol.getRlogicRange(j);
                // The low 15 bits of an R-logic value hold the R-group number, bits 16 to 30 hold
                // the number of the R-group it depends on, and bit 31 marks restH. For example,
                // 0x80020001 gives R1, then R2, with restH.
                int RGnum = rj & 0x7fff;
                if ((rj & 0x7fff0000) != 0) {
                    int otherRGnum = (rj & 0x7fff0000) >> 16;
                    // The range is looked up by index, so this assumes the group numbered N sits
                    // at index N - 1.
                    String otherRGRange = rgmol.getRlogicRange(otherRGnum - 1);
                       
                    sb.append("if R" + RGnum + " " + rsj + " then R" + otherRGnum + " " + otherRGRange);
                    if ((rj & 0x80000000) != 0) {
                    	sb.append(", restH");
                	}
                    sb.append(":");
                } else if (rsj.equals(">0")) {
                	if ((rj & 0x80000000) != 0) {
                		sb.append("R" + RGnum + " " + rsj);
                		sb.append(", restH");
                		sb.append(":");
                	}
                } else {
                	sb.append("R" + RGnum + " " + rsj);
                    if ((rj & 0x80000000) != 0) {
                    	sb.append(", restH");
                	}
                    sb.append(":");
                }
            }
			Rectangle r = getBoundsFor(molarr, 1.0);
			String s = sb.toString();
			int j = 0;
			int maxW = 0;
			// Each line ends with ':'. The loop stops at the first ':' at index 0 or when none is
			// left, so an empty builder draws nothing.
			for (int i = s.indexOf(":", 0); i > 0; i = s.indexOf(":", i + 1)) {
				int w = fm.stringWidth(s.substring(j, i));
				maxW = w > maxW ? w : maxW;
				j = i;
			}
			j = 0;
			int line = 0;
			for (int i = s.indexOf(":", 0); i > 0; i = s.indexOf(":", i + 1)) {
				int h = fm.getHeight();
				// Except for the first line, the segment starts one past the previous ':' so the
				// separator is not drawn. All lines share one left edge, maxW plus 8 pixels left
				// of the bounds, and are spaced one font height apart.
				g.drawString(s.substring((j == 0) ? j : j+1, i), r.x - maxW - 8, r.y + h * line + h);
				j = i;
				line++;
			}
		}
	}

	private void showRgroupLabels(Graphics2D g, RgMoleculeGraphIface rgmol, boolean[][] showChiral, FontMetrics fm) {

		int ng = rgmol.getRgroupCount();
		MoleculeGraph[] molarr = new MoleculeGraph[1];

		for (int i = 0; i < ng; i++) {
			int minx = Integer.MAX_VALUE;
			int miny = Integer.MAX_VALUE;
			int maxy = Integer.MIN_VALUE;

			int nmembers = rgmol.getRgroupMemberCount(i);
			for (int j = 0; j < nmembers; j++) {
				MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
				molarr[0] = rgroup;
				Rectangle r = getBoundsFor(molarr, imageSize.scale);
				if (r.x < minx) {
					minx = r.x;
				}
				if (r.y < miny) {
					miny = r.y;
				}
				if (r.y + r.height > maxy) {
					maxy = r.y + r.height;
				}
			}

			// A group with no members leaves minx unchanged and gets no label.
			if (minx != Integer.MAX_VALUE) {
				int rgid = rgmol.getRgroupId(i);
				// An id of 0 gives the unnumbered label "R = ".
				String s = (rgid != 0) ? "R" + rgid + " = " : "R = ";
				int w = fm.stringWidth(s);
				// The label ends at the left edge of the leftmost member and is centred on the
				// vertical span of all members.
				g.drawString(s, minx - w, (miny + maxy) / 2 + fm.getDescent());
			}
		}
	}

	/**
	 * Returns null only for a null argument. With R-group display off, it returns an empty array.
	 * A member is marked only when it has absolute stereo and a chiral atom.
	 */
	private boolean[][] createShowChiral(RgMoleculeGraphIface rgmol) {
		if (rgmol == null) {
			return (boolean[][]) null;
		}

		int dispopts = common.getDispopts();
		
		// R-group display enabled flag
		int enableRgroups = dispopts & 0x4000000;
		int k = (enableRgroups == 0) ? 0 : rgmol.getRgroupCount();
		
		boolean[][] showChiral = new boolean[k][];
	
		for (int i = 0; i < k; i++) {
			int nmembers = rgmol.getRgroupMemberCount(i);
			showChiral[i] = new boolean[nmembers];
			
			for (int j = 0; j < nmembers; j++) {
				MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
				showChiral[i][j] = false;
				if (rgroup.isAbsStereo()) {
					int atno = rgroup.getAtomCount();
					for (int m = 0; m < atno; m++) {
						int ch = rgroup.getChirality(m);
						if (ch != 0) {
							showChiral[i][j] = true;
						}
					}
				}
			}
		}
		return showChiral;
	}

	/**
	 * Fills the {@code objs} array with the objects that will be
	 * painted in the next round.
	 * @param objs The array to fill with objects. Its size must be
	 *             big enough.
	 * @return The number of objects in {@code objs}. 
	 */
	private int fillObjectArray(Object[] objs, MDocument doc, List<MolAtom[]> allIncipientBonds) {
		int i = 0;

		List<MObject> list = doc.getAllObjects();
		int n = list.size();

		for (int j = 0; j < n; j++) {
			MObject o = list.get(j);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct) o;
				MoleculeGraph molg = mcs.getMoleculeGraph();
				if (isTransparent()) { // molecule in the front
					objs[i++] = molg;
					i = fillObjectArray(objs, molg, allIncipientBonds, i);
				} else { // molecule in the background
					i = fillObjectArray(objs, molg, allIncipientBonds, i);
					objs[i++] = molg;
				}
			} else if (o instanceof MMoleculeMovie) {
				MMoleculeMovie mmm = (MMoleculeMovie) o;
				MoleculeGraph molg = mmm.getCurrentMolecule();
				if (isTransparent()) { // molecule in the front
					objs[i++] = molg;
					i = fillObjectArray(objs, molg, allIncipientBonds, i);
				} else { // molecule in the background
					i = fillObjectArray(objs, molg, allIncipientBonds, i);
					objs[i++] = molg;
				}
			} else if (isVisibleObject(common, o, doc)) {
				objs[i++] = o;
			}
		}
		
		if (allIncipientBonds != null) {
			for (int j = 0; j < allIncipientBonds.size(); j++) {
				objs[i++] = allIncipientBonds.get(j);
			}
		}
		
		return i;
	}
	
	private int fillAtoms(MoleculeGraph umol, Object[] objs, int nobjs) {
		int na = umol.getAtomCount();
		for (int i = 0; i < na; i++) {
			MolAtom a = umol.getAtom(i);
			if (common.isSetVisible(a.getSetSeq())) {
				objs[nobjs++] = a;
			}
		}
		return nobjs;
	}
		
	/**
	 * The order in which objects are added decides which are drawn over which. When transparent,
	 * it is the molecule, then atoms, then bonds. Otherwise it is bonds, incipient bonds, atoms,
	 * then the molecule last.
	 */
	private int fillObjectArray(Object[] objs, MoleculeGraph molg, List<MolAtom[]> allIncipientBonds, int nobjs) {

		int dispopts = common.getDispopts();

		// display style bits
		int style = dispopts & 0xe0000;

		int enableRgroups = dispopts & 0x4000000;

		MoleculeGraph umol;
		
		// With R-group display off, only the root graph is used; otherwise the union with the
		// R-group members is used. countObjects must pick the graph in the same way.
		if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
			umol = ((RgMoleculeGraphIface) molg).getRootG();
		} else {
			umol = molg.getGraphUnion();
		}
		
		if (isTransparent()) {
			nobjs = fillAtoms(umol, objs, nobjs);
		}
		
		// With style bits equal to 0x80000, bonds are left out here and in countObjects alike.
		int nb = (style == 524288) ? 0 : umol.getBondCount();
		for (int i = 0; i < nb; i++) {

			MolBond b = umol.getBond(i);
			int g1 = b.getAtom1().getSetSeq();
			int g2 = b.getAtom2().getSetSeq();

			// A bond is added only when the sets of both of its atoms are visible.
			if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
				objs[nobjs++] = umol.getBond(i);
			}
		}

		List<MolAtom[]> incb = findIncipientBondsInMol(allIncipientBonds, molg);
		int nincb = (incb != null) ? incb.size() : 0;
		for (int i = nincb - 1; i >= 0; i--) {
			MolAtom[] atoms = incb.get(i);
			int g1 = atoms[0].getSetSeq();
			int g2 = atoms[1].getSetSeq();
			if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
				objs[nobjs++] = atoms;
			}
		}
		
		if (!isTransparent()) {
			nobjs = fillAtoms(umol, objs, nobjs);
		}
		
		return nobjs;
	}

	/**
	 * This gives the size for the array filled by fillObjectArray. It counts every atom and bond
	 * plus one per structure, before set visibility filters anything, so it can exceed what is
	 * actually filled. The two methods must change together.
	 */
	private int countObjects(MDocument doc, List<MolAtom[]> allIncipientBonds) {
		int nobjs = (allIncipientBonds != null) ? allIncipientBonds.size() : 0;

		List<MObject> list = doc.getAllObjects();
		int n = list.size();

		for (int i = 0; i < n; i++) {
			MObject o = list.get(i);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct) o;
				nobjs += countObjects(mcs.getMoleculeGraph()) + 1;
			} else if (o instanceof MMoleculeMovie) {
				MMoleculeMovie mm = (MMoleculeMovie) o;
				nobjs += countObjects(mm.getCurrentMolecule()) + 1;
			} else if (isVisibleObject(common, o, doc)) {
				nobjs++;
			}
		}

		return nobjs;
	}

	private int countObjects(MoleculeGraph molg) {
		int dispopts = common.getDispopts();
		int style = dispopts & 0xe0000;
		int enableRgroups = dispopts & 0x4000000;

		MoleculeGraph umol;
		if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
			umol = ((RgMoleculeGraphIface) molg).getRootG();
		} else {
			umol = molg.getGraphUnion();
		}

		int na = umol.getAtomCount();
		int nb = (style == 524288) ? 0 : umol.getBondCount();
		return na + nb;
	}

	public void paintMultipage(Graphics2D g, MDocument doc) {
		DPoint3 p1 = new DPoint3();
		DPoint3 p2 = new DPoint3();

		g.setColor(getMultipageColor());
		if (doc == null) {
			return;
		}

		PageSettings ps = doc.getPageSettings();
		if (!ps.isMultiPageEnabled()) {
			return;
		}

		// Draws one more line than there are columns so that both outer edges are drawn. For
		// example, 2 columns give 3 vertical lines.
		for (int i = 0; i < ps.getColumnCount()+1; i++) {
			p1.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
			p1.y = ps.getUpperLeftPoint().y;
			p1.z = ps.getUpperLeftPoint().z;

			p2.x = ps.getUpperLeftPoint().x + i * ps.getWidth();
			p2.y = ps.getUpperLeftPoint().y + ps.getHeight() * ps.getRowCount();
			p2.z = ps.getUpperLeftPoint().z;

			// The coordinates are read back from the points after calcGP, so it works on them in
			// place.
			calcGP(p1);
			calcGP(p2);

			g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil((p1.y)),
					(int)Math.ceil((p2.x)), (int)Math.ceil((p2.y)));
		}		

		for (int i = 0; i < ps.getRowCount()+1; i++) {
			p1.x = ps.getUpperLeftPoint().x;
			p1.y = ps.getUpperLeftPoint().y + i * ps.getHeight();
			p1.z = ps.getUpperLeftPoint().z;

			p2.x = ps.getUpperLeftPoint().x + ps.getWidth() * ps.getColumnCount();
			p2.y = ps.getUpperLeftPoint().y + i * ps.getHeight(); 
			p2.z = ps.getUpperLeftPoint().z;

			calcGP(p1);
			calcGP(p2);

			g.drawLine((int)Math.ceil((p1.x)), (int)Math.ceil((p1.y)),
					(int)Math.ceil((p2.x)), (int)Math.ceil((p2.y)));
		}
		paintMargin(g, ps);
		paintSelectedPage(g, doc);
	}

	private void paintMargin(Graphics2D g, PageSettings ps) {
		// Clones are used because calcGP changes its argument, and the upper-left point of the
		// page settings must stay as it is.
		DPoint3 upperLeft = (DPoint3) ps.getUpperLeftPoint().clone();
		calcGP(upperLeft);
		DPoint3 p1 = (DPoint3) ps.getUpperLeftPoint().clone();
		DPoint3 p2 = (DPoint3) ps.getUpperLeftPoint().clone();
		DPoint3 p3 = (DPoint3) ps.getUpperLeftPoint().clone();
		DPoint3 p4 = (DPoint3) ps.getUpperLeftPoint().clone();

		// Each page gets a rectangle inset by its four margins, with p1 to p4 as its top-left,
		// top-right, bottom-left and bottom-right corners.
		for (int column = 0; column < ps.getColumnCount(); column++) {
			for (int row = 0; row < ps.getRowCount(); row++) {

				p1.x = ps.getUpperLeftPoint().x + column * ps.getWidth() + ps.getLeftMargin();
				p1.y = ps.getUpperLeftPoint().y + row * ps.getHeight() + ps.getTopMargin();

				p2.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth() - ps.getRightMargin();
				p2.y = ps.getUpperLeftPoint().y + row * ps.getHeight() + ps.getTopMargin();

				p3.x = ps.getUpperLeftPoint().x + column * ps.getWidth() + ps.getLeftMargin();
				p3.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight() - ps.getBottomMargin();

				p4.x = ps.getUpperLeftPoint().x + (column + 1) * ps.getWidth() - ps.getRightMargin();
				p4.y = ps.getUpperLeftPoint().y + (row + 1) * ps.getHeight() - ps.getBottomMargin();

				p1.z = p2.z = p3.z = p4.z = ps.getUpperLeftPoint().z;

				calcGP(p1);
				calcGP(p2);
				calcGP(p3);
				calcGP(p4);

				g.setColor(getCommon().getMultipageMarginColor());

				g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
				g.drawLine((int)Math.ceil(p2.x), (int)Math.ceil(p2.y), (int)Math.ceil(p4.x), (int)Math.ceil(p4.y));
				g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p3.x), (int)Math.ceil(p3.y));
				g.drawLine((int)Math.ceil(p3.x), (int)Math.ceil(p3.y), (int)Math.ceil(p4.x), (int)Math.ceil(p4.y));
			}
		}
	}
}
