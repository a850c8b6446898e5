/*
 * Computes coordinates when a superatom Sgroup is contracted into its single placeholder atom or
 * expanded back into its member atoms, and shifts the neighbouring fragments to fit. Callers set
 * the molecule, Sgroup graph, connecting bonds and options through the setters before calling
 * contract, expand or expandSgroups; these fields are the state every method reads. Candidate
 * placements (translations, rotations, a mirror) are applied, scored with GeomUtil.calcBadness and
 * kept only if the score drops, otherwise the saved coordinates (and, for the mirror, bond flags)
 * are put back. With option bit 8 set, scoring and saving are skipped and the first candidate
 * stays.
 */
package beldetia.core.calculations;

import beldetia.core.util.GeomUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

public class SuperatomSgroupCoords {
	private MoleculeGraph molecule = null;
	/**
	 * Bonds joining the Sgroup to the rest of the molecule; their count picks the branch in
	 * contract and expand (zero, one, or several). In contract their inner end is the superatom
	 * itself, in expand a member atom of sgroupGraph.
	 */
	private MolBond[] sgroupBonds = null;
	private MoleculeGraph sgroupGraph = null;
	/**
	 * Bit 8 selects simple positioning: no scoring and no coordinate saving. setOptions makes bit
	 * 1 imply bit 8.
	 */
	private int options = 0;
	/**
	 * Moved by the same accepted transforms as sgroupGraph in expandSgroups, so it must be set
	 * before that method is called.
	 */
	private SelectionMolecule otherSgroup = null;

	public void setMolecule(MoleculeGraph molecule) {
		this.molecule = molecule;
	}

	public void setSgroupGraph(MoleculeGraph molecule) {
		this.sgroupGraph = molecule;
	}

	public void setSgroupBonds(MolBond[] bonds) {
		this.sgroupBonds = bonds;
	}


	public void setOptions(int options) {
		this.options = options;
		// Only bit 8 is tested elsewhere, so bit 1 acts purely as a way to switch it on.
		if ((this.options & 1) != 0)
			this.options |= 8;
	}

	public void setOtherSgroup(SelectionMolecule molecule) {
		this.otherSgroup = molecule;
	}


	/**
	 * Requires a SuperatomSgroup whose attach-atom array has at least sgroupBonds.length entries,
	 * because the centroid loop indexes it up to that count.
	 */
	public void contract(Sgroup sgroup) {

		SgroupAtom sa = ((SuperatomSgroup)sgroup).getSuperAtom();
		if (sgroupBonds.length == 1) {

			SuperatomSgroup sg = (SuperatomSgroup)sa.getSgroup();
			MolAtom[] attachatoms = sg.getAttachAtoms();
			sa.setLocation(attachatoms[0].getLocation());
		}
		else {
			if (sgroupBonds.length == 0) {
				sa.setLocation(sgroupGraph.calcCenter());
			}
			else {

				// Position the Sgroup atom to the centroid of the connected atoms
				SuperatomSgroup sg = (SuperatomSgroup)sa.getSgroup();
				double x = 0, y = 0, z = 0;
				int n = sgroupBonds.length;
				MolAtom[] attachatoms = sg.getAttachAtoms();
				for (int i = 0; i < n; i++) {
					DPoint3 p = attachatoms[i].getLocation();
					x += p.x;
					y += p.y;
					z += p.z;
				}
				// Example: attach atoms at (0,0,0), (2,0,0) and (1,3,0) give the superatom
				// position (1,1,0).
				sa.setXYZ(x / n, y / n, z / n);
			}


			// Fragments reached by a single bond are pulled in by translateUnconnectedParts; the
			// returned list holds only bonds whose outer atoms share a fragment with another
			// connecting bond.
			List<MolBond> skipped = translateUnconnectedParts(sa);


			// Reposition fragments that are attached through exactly two connecting bonds
			int[] fragIds = molecule.getFragIds(1);
			// For each bond, counts the earlier bonds leading to the same fragment; only fragments
			// joined by exactly two bonds are repositioned, while those joined by three or more
			// stay where they are.
			for (int j1 = skipped.size() - 1; j1 >= 0; j1--) {
				MolBond b1 = skipped.get(j1);
				MolAtom a1 = b1.getOtherAtom(sa);
				int i1 = molecule.indexOf(a1);
				int id1 = fragIds[i1];

				MolBond b2 = null;
				int n2 = 1;
				int j2 = -1;
				for (int k = j1 - 1; k >= 0; k--) {
					MolBond b = skipped.get(k);
					MolAtom a = b.getOtherAtom(sa);
					int i = molecule.indexOf(a);
					int id = fragIds[i];

					if (id1 == id) {
						b2 = b;
						j2 = k;
						n2++;
					}
				}

				if (n2 == 2) {
					contract2ConnectedAtoms(sa, b1, b2);
					// j2 is always below j1, so removing j1 first leaves index j2 pointing at the
					// same bond.
					skipped.remove(j1);
					skipped.remove(j2);
					j1--;
				}
			}
		}
	}

	/**
	 * With one connecting bond the member attachment atom is moved onto the superatom and the
	 * graph turned to face outward; otherwise the graph is centred on the superatom, aligned when
	 * there are two bonds, and the outer fragments are moved.
	 */
	public void expand(SgroupAtom sa) {
		if (sgroupBonds.length == 1) { // Expand superatom with one connecting bond

			MolAtom a = getAtomInSgroup(sgroupBonds[0], sa);
			DPoint3 p = a.getLocation();
			DPoint3 psg = sa.getLocation();


			// Translate sgroup graph to have position at the center of the superatom
			CTransform3D t0 = new CTransform3D();
			t0.setTranslation(psg.x - p.x, psg.y - p.y, psg.z - p.z);
			sgroupGraph.transform(t0);
			// p is used below as the rotation centre and as the origin of alpha, so it is set to
			// the superatom position the attachment atom now occupies.
			p.x = psg.x;
			p.y = psg.y;
			p.z = psg.z;


			// Align sgroup graph so it points away from the bond connection atom to the outside
			MolAtom aa = sgroupBonds[0].getOtherAtom(a);
			// alpha is the direction from the attachment atom to the outer atom; beta is the
			// bisector of the widest angle between the attachment atom's bonds (start largest[0]
			// plus half its size largest[1]). Rotating by alpha - beta turns that bisector onto
			// alpha; e.g. alpha = 0 and largest = (π/2, π) give beta = π and phi = -π.
			double alpha = p.angle2D(aa.getX(), aa.getY());
			double[] largest = GeomUtil.getLargestBondAngle2D(a);
			double beta = largest[0] + largest[1] / 2;

			int nb = a.getBondCount();

			double phi = alpha - beta;
			double[] badness = new double[1];
			badness[0] = Double.MAX_VALUE;
			if ((options & 8) != 0) { // Simple positioning option requested
				t0.setIdentity();
				t0.setRotation(0, 0, 1.0, phi);
				t0.setRotationCenter(p);
				sgroupGraph.transform(t0);
			}
			else if (nb == 1) { // The attachment atom has a single bond
								// Rotate 60 deg clockwise
				phi -= Math.PI / 3;
				t0.setIdentity();
				t0.setRotation(0, 0, 1.0, phi);
				t0.setRotationCenter(p);
				sgroupGraph.transform(t0);
			}
			else {

				// dphi is the even spacing for nb bonds. If the widest angle is within 10% of it
				// the bonds are evenly spread, so nb rotations offset by π/12 are scored; e.g. nb
				// = 3 gives dphi ≈ 2.094, and a widest angle of 2.0 differs by 0.094 < 0.209.
				double dphi = 2 * Math.PI / nb;
				CTransform3D t1 = new CTransform3D();
				double[] savedcoords = createSavedCoordsArray(sgroupGraph);
				int[] savedbflags = createSavedBondFlagsArray(sgroupGraph);


				if (Math.abs(largest[1] - dphi) < 0.1 * dphi) {
					double gamma = Math.PI / 12;
					phi += gamma;
					tryRotations(badness, t0, t1, p, phi, dphi, nb, savedcoords);
				}
				else { // The largest angle is not equal to the angle determined by the number of bonds
					   // Rotate sgroup graph so its bond angles are centered on the connection bond
					t0.setIdentity();
					t0.setRotation(0, 0, 1.0, phi);
					t0.setRotationCenter(p);
					sgroupGraph.transform(t0);
					// Records the score of this single placement so tryMirror has a value to beat.
					badness[0] = GeomUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
				}


				// Mirror through connection bond
				tryMirror(badness, t0, t1, alpha, p, savedcoords, savedbflags);
			}
		}
		else {

			// Translate sgroup graph to have position at the center of the superatom
			DPoint3 center = sgroupGraph.calcCenter();
			// Reached with zero or at least two connecting bonds; the graph's centre is moved onto
			// the superatom position.
			DPoint3 origin = sa.getLocation();
			double dx = origin.x - center.x;
			double dy = origin.y - center.y;
			double dz = origin.z - center.z;
			CTransform3D t = new CTransform3D();
			t.setTranslation(dx, dy, dz);
			sgroupGraph.transform(t);


			// With two connecting bonds, rotate the sgroup graph to line up with the outer atoms
			if (sgroupBonds.length == 2) {

				// Find the sgroup atoms of the connecting bonds
				MolAtom a1 = getAtomInSgroup(sgroupBonds[0], sa);
				MolAtom a2 = getAtomInSgroup(sgroupBonds[1], sa);


				// Find the outer atoms of the connecting bonds
				MolAtom aa1 = sgroupBonds[0].getOtherAtom(a1);
				MolAtom aa2 = sgroupBonds[1].getOtherAtom(a2);


				// Calculate the directions aa1 -> aa2 and a1 -> a2
				DPoint3 p1 = a1.getLocation();
				DPoint3 pp1 = aa1.getLocation();
				// Example: outer atoms lying straight up from each other (alpha = π/2) and inner
				// atoms lying along x (beta = 0) give a quarter turn about the superatom.
				double alpha = pp1.angle2D(aa2.getX(), aa2.getY());
				double beta = p1.angle2D(a2.getX(), a2.getY());


				// Rotate so that a1 -> a2 points the same way as aa1 -> aa2
				t.setIdentity();
				t.setRotation(0, 0, 1.0, alpha - beta);
				t.setRotationCenter(origin);
				sgroupGraph.transform(t);
			}



			// Runs after the rotation so the distances to the sgroup-side atoms are measured from
			// their final positions.
			List<MolBond> skipped = translateUnconnectedParts(sa);


			int[] fragIds = molecule.getFragIds(1);
			for (int j1 = skipped.size() - 1; j1 >= 0; j1--) {
				MolBond b1 = skipped.get(j1);
				MolAtom aa1 = b1.getAtom1();
				MolAtom a1 = b1.getAtom2();

				// A bond's atom order is not fixed, so the ends are swapped when needed to leave
				// a1 outside and aa1 inside the Sgroup graph.
				if (sgroupGraph.contains(a1)) {
					MolAtom tmp = a1;
					a1 = aa1;
					aa1 = tmp;
				}

				int i1 = molecule.indexOf(a1);
				int id1 = fragIds[i1];

				MolAtom aa2 = null;
				MolBond b2 = null;

				int n2 = 1;
				int j2 = -1;
				for (int k = j1 - 1; k >= 0; k--) {
					MolBond b = skipped.get(k);
					MolAtom aa = b.getAtom1();
					MolAtom a = b.getAtom2();
					if (sgroupGraph.contains(a)) {
						MolAtom tmp = a;
						a = aa;
						aa = tmp;
					}

					int i = molecule.indexOf(a);
					int id = fragIds[i];

					if (id1 == id) {
						aa2 = aa;
						b2 = b;
						j2 = k;
						n2++;
					}
				}

				if (n2 == 2) {
					// Bonds whose fragment has exactly two connections get the two-circle
					// placement of expand2ConnectedAtoms.
					expand2ConnectedAtoms(aa1, b1, aa2, b2);
					skipped.remove(j1);
					skipped.remove(j2);
					j1--;
				}
			}

		}
	}

	/**
	 * Repeats the one-bond branch of expand, but applies each accepted transform to otherSgroup as
	 * well; with any other bond count it changes nothing.
	 */
	public void expandSgroups(SgroupAtom sa) {
		if (sgroupBonds.length == 1) { // Expand superatom with one connecting bond

			MolAtom a = getAtomInSgroup(sgroupBonds[0], sa);
			DPoint3 p = a.getLocation();
			DPoint3 psg = sa.getLocation();


			// Translate sgroup graph to have position at the center of the superatom
			CTransform3D t0 = new CTransform3D();
			t0.setTranslation(psg.x - p.x, psg.y - p.y, psg.z - p.z);

			sgroupGraph.transform(t0);
			otherSgroup.transform(t0);

			p.x = psg.x;
			p.y = psg.y;
			p.z = psg.z;


			// Align sgroup graph so it points away from the bond connection atom to the outside
			MolAtom aa = sgroupBonds[0].getOtherAtom(a);
			double alpha = p.angle2D(aa.getX(), aa.getY());
			double[] largest = GeomUtil.getLargestBondAngle2D(a);
			double beta = largest[0] + largest[1] / 2;

			int nb = a.getBondCount();


			double phi = alpha - beta;
			double[] badness = new double[1];
			badness[0] = Double.MAX_VALUE;
			
			if ((options & 8) != 0) { // Simple positioning option requested
				t0.setIdentity();
				t0.setRotation(0, 0, 1.0, phi);
				t0.setRotationCenter(p);

				sgroupGraph.transform(t0);
				otherSgroup.transform(t0);

			}
			else if (nb == 1) { // The attachment atom has a single bond
			   // Rotate 60 deg clockwise
				phi -= Math.PI / 3;
				t0.setIdentity();
				t0.setRotation(0, 0, 1.0, phi);
				t0.setRotationCenter(p);

				sgroupGraph.transform(t0);
				otherSgroup.transform(t0);
			}
			else {

				double dphi = 2 * Math.PI / nb;
				CTransform3D t1 = new CTransform3D();
				double[] savedcoords = createSavedCoordsArray(sgroupGraph);
				int[] savedbflags = createSavedBondFlagsArray(sgroupGraph);


				if (Math.abs(largest[1] - dphi) < 0.1 * dphi) {
					double gamma = Math.PI / 12;
					phi += gamma;
					// A true result leaves the winning rotation in t0, so the same t0 moves
					// otherSgroup; on false sgroupGraph is unchanged and otherSgroup must not
					// move.
					boolean rotated = tryRotations(badness, t0, t1, p, phi, dphi, nb, savedcoords);
					if(rotated) {
						otherSgroup.transform(t0);
					}
				}
				else { // The largest angle is not equal to the angle determined by the number of bonds
					// Rotate sgroup graph so its bond angles are centered on the connection bond
					t0.setIdentity();
					t0.setRotation(0, 0, 1.0, phi);
					t0.setRotationCenter(p);

					sgroupGraph.transform(t0);
					otherSgroup.transform(t0);

					badness[0] = GeomUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
				}


				// Mirror through connection bond
				boolean mirrored = tryMirror(badness, t0, t1, alpha, p, savedcoords, savedbflags);
				// On success t0 holds the mirror transform just applied to sgroupGraph.
				if(mirrored) {
					otherSgroup.transform(t0);
				}
			}
		}

	}	
	
	public void expand(SuperatomSgroup sgroup) {
		expand(sgroup.getSuperAtom());
	}

	// -------------------------------------------------------------------
	// private methods

	private void expand2ConnectedAtoms(MolAtom aa1, MolBond b1, MolAtom aa2, MolBond b2) {

		// Shifts the outer fragment g in the xy plane so both bonds get their desired lengths:
		// with shift s, |d1 + s|² = R1² and |d2 + s|² = R2², where d is outer minus inner
		// position. Subtracting the two gives the linear relation below; substituting y = (a -
		// b·x) / c into the first gives the quadratic in x.
		MolAtom a1 = b1.getOtherAtom(aa1);
		MolAtom a2 = b2.getOtherAtom(aa2);
		DPoint3 pa1 = aa1.getLocation();
		DPoint3 pa2 = aa2.getLocation();
		DPoint3 p1 = a1.getLocation();
		DPoint3 p2 = a2.getLocation();
		double dx1a1 = p1.x - pa1.x;
		double dy1a1 = p1.y - pa1.y;
		double dz1a1 = p1.z - pa1.z;
		double dx2a2 = p2.x - pa2.x;
		double dy2a2 = p2.y - pa2.y;
		double dz2a2 = p2.z - pa2.z;
		double dr1a1sq = dx1a1 * dx1a1 + dy1a1 * dy1a1 + dz1a1 * dz1a1;
		double dr2a2sq = dx2a2 * dx2a2 + dy2a2 * dy2a2 + dz2a2 * dz2a2;
		double R1 = molecule.getDesiredLength(b1);
		double R2 = molecule.getDesiredLength(b2);

		// a := R1^2 - R2^2 - dr1a1sq + dr2a2sq
		// b := 2 * (dx1a1 - dx2a2)
		// c := 2 * (dy1a1 - dy2a2)
		// The shift (x, y) satisfies a == b * x + c * y


		double a = R1 * R1 - R2 * R2 - dr1a1sq + dr2a2sq;
		double b = 2 * (dx1a1 - dx2a2);
		double c = 2 * (dy1a1 - dy2a2);

		double c0 = c * c * (R1 * R1 - dr1a1sq) - a * a - 2 * c * a * dy1a1;
		double c1 = 2 * (a * b - c * c * dx1a1 + b * c * dy1a1);
		double c2 = -b * b - c * c;

		// c2 * x^2 + c1 * x + c0 = 0

		double d = c1 * c1 - 4 * c0 * c2;

		// eps2 is (1.54e-6)²; roots are tried only when the discriminant reaches eps2 cubed and
		// the leading coefficient is not near zero.
		double eps2 = 2.3716e-12;

		SelectionMolecule g = new SelectionMolecule();
		molecule.findFrag(molecule.indexOf(a1), 1, g);
		double[] badness = new double[1];
		badness[0] = Double.MAX_VALUE;
		double[] savedcoords = createSavedCoordsArray(g);

		DPoint3 testdr = new DPoint3(0, 0, 0);
		// The zero shift is scored first as the baseline, so a root is kept only if it lowers the
		// badness; in simple mode it is the only candidate.
		tryNewPosition(badness, testdr, g, null, savedcoords);
		if (   (options & 8) == 0 
			&& d >= eps2 * eps2 * eps2 && Math.abs(c2) > eps2) {
			d = Math.sqrt(d);

			double x = (-c1 - d) / (2 * c2);
			double y = (a - b * x) / c;
			testdr = new DPoint3(x, y, 0);
			tryNewPosition(badness, testdr, g, null, savedcoords);

			x = (-c1 + d) / (2 * c2);
			y = (a - b * x) / c;
			testdr = new DPoint3(x, y, 0);
			tryNewPosition(badness, testdr, g, null, savedcoords);
		}
	}

	/**
	 * Pairs connecting bonds by the fragment of their outer atoms; every unpaired bond's fragment
	 * is translated so its outer atom sits 1.54 from the sgroup-side atom, in the direction it had
	 * from the superatom.
	 */
	private List<MolBond> translateUnconnectedParts(SgroupAtom sa) {

		// Collect connecting bonds whose outer atoms lie in the same fragment
		int[] fragIds = molecule.getFragIds(1);
		List<MolBond> skipped = new ArrayList<MolBond>();
		for (int i = 0; i < sgroupBonds.length; i++) {
			MolBond b1 = sgroupBonds[i];
			MolAtom aa1 = getAtomInSgroup(b1, sa);
			MolAtom a1 = b1.getOtherAtom(aa1);
			int i1 = molecule.indexOf(a1);

			for (int j = i + 1; j < sgroupBonds.length; j++) {
				MolBond b2 = sgroupBonds[j];
				MolAtom aa2 = getAtomInSgroup(b2, sa);
				MolAtom a2 = b2.getOtherAtom(aa2);
				int i2 = molecule.indexOf(a2);

				if (fragIds[i1] == fragIds[i2]) {
					if (!skipped.contains(b1)) skipped.add(b1);
					if (!skipped.contains(b2)) skipped.add(b2);
				}
			}
		}



		// When every bond is paired nothing is moved here; the pairs are handled by the caller.
		if (skipped.size() != sgroupBonds.length) {
			DPoint3 psg = sa.getLocation();
			// Move each remaining fragment so its outer atom lies at bond length from its sgroup atom
			MolAtom ag1 = getAtomInSgroup(sgroupBonds[0], sa);
			MolAtom a1 = sgroupBonds[0].getOtherAtom(ag1);
			int i1 = molecule.indexOf(a1);
			DPoint3 p1 = a1.getLocation();

			CTransform3D t = new CTransform3D();

			for (int i = 0; i < sgroupBonds.length; i++) {
				MolBond b = sgroupBonds[i];
				if (skipped.contains(b)) continue;

				MolAtom ag = getAtomInSgroup(b, sa);
				MolAtom a = b.getOtherAtom(ag);
				molecule.indexOf(a);



				DPoint3 pg = ag.getLocation();
				DPoint3 p = a.getLocation();
				SelectionMolecule g = new SelectionMolecule();
				molecule.findFrag(molecule.indexOf(a), 1, g);
				double dx = p.x - psg.x;
				double dy = p.y - psg.y;
				double dz = p.z - psg.z;
				double dr = Math.sqrt(dx * dx + dy * dy + dz * dz);
				// epsilon is (1.54e-3)²; an outer atom that close to the superatom gives no usable
				// direction, so its fragment is left in place.
				double epsilon = 1.54 * .001;
				epsilon = epsilon * epsilon;
				if (dr > epsilon) {
					// New outer position = pg + unit(p - psg)·1.54. Example: psg = (0,0,0), pg =
					// (1,0,0), p = (3,0,0) gives q ≈ -0.487, shift ≈ (-1.46,0,0) plus (1,0,0), so
					// p lands at (2.54,0,0).
					double q = 1.54 / dr - 1;
					dx *= q;
					dy *= q;
					dz *= q;
					dx += pg.x - psg.x;
					dy += pg.y - psg.y;
					dz += pg.z - psg.z;
					t.setTranslation(dx, dy, dz);
					g.transform(t);
				}


			}
		}

		return skipped;
	}

	/**
	 * Tries translations of the fragment holding both outer atoms: by the offset from the attach
	 * atoms' midpoint to the superatom, by the offset from the outer atoms' midpoint, and by two
	 * offsets that leave both outer atoms 1.54 from the superatom.
	 */
	private void contract2ConnectedAtoms(SgroupAtom sa, MolBond b1, MolBond b2) {
		SuperatomSgroup sg = (SuperatomSgroup)sa.getSgroup();
		MolAtom attachatoms[] = sg.getAttachAtoms();
		MolAtom aa1 = attachatoms[sa.indexOf(b1)];
		MolAtom aa2 = attachatoms[sa.indexOf(b2)];

		MolAtom a1 = b1.getOtherAtom(sa);
		MolAtom a2 = b2.getOtherAtom(sa);


		SelectionMolecule g = new SelectionMolecule();
		molecule.findFrag(molecule.indexOf(a1), 1, g);
		
		DPoint3 p1 = aa1.getLocation();
		DPoint3 p2 = aa2.getLocation();
		DPoint3 pos = sa.getLocation();
		DPoint3 testpos = new DPoint3(
			(p1.x + p2.x) / 2,
			(p1.y + p2.y) / 2,
			(p1.z + p2.z) / 2
		);

		double[] badness = new double[1];
		badness[0] = Double.MAX_VALUE;
		double[] savedcoords = createSavedCoordsArray(g);

		tryNewPosition(badness, minus(pos, testpos), g, sa, savedcoords);

		if ((options & 8) != 0) {
			return;
		}
		
		// Rereads the outer atoms after the first candidate, which may have moved the fragment.
		a1.getLocation(p1);
		a2.getLocation(p2);
		
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		double dz = p2.z - p1.z;
		double dr = Math.sqrt(dx * dx + dy * dy + dz * dz);

		DPoint3 q0 = new DPoint3(
			(p1.x + p2.x) / 2,
			(p1.y + p2.y) / 2,
			(p1.z + p2.z) / 2
		);
		testpos = q0;
		tryNewPosition(badness, minus(pos, testpos), g, sa, savedcoords);

		double rxy = Math.sqrt(dx * dx + dy * dy);
		double ex = -dy / rxy;
		double ey = dx / rxy;


		if (dr / 2 < 1.54) {
			// 2.3716 is 1.54², so r² + (dr/2)² = 1.54², with ex, ey the xy unit normal to a1→a2;
			// e.g. dr = 2 gives r ≈ 1.171.
			double r = Math.sqrt(2.3716 - dr * dr / 4);
			testpos = new DPoint3(q0.x + ex * r, q0.y + ey * r, q0.z);
			tryNewPosition(badness, minus(pos, testpos), g, sa, savedcoords);
			testpos = new DPoint3(q0.x - ex * r, q0.y - ey * r, q0.z);
			tryNewPosition(badness, minus(pos, testpos), g, sa, savedcoords);
		}
	}

	/**
	 * badness is a one-element in/out holder for the best score so far; the translation is kept
	 * only if its score is lower, otherwise g is restored from the coordinates saved at entry.
	 */
	private boolean tryNewPosition(double[] badness, DPoint3 dr, SelectionMolecule g, SgroupAtom sa, double[] savedcoords) {
		saveCoords(g, savedcoords);
		CTransform3D t = new CTransform3D();
		t.setTranslation(dr.x, dr.y, dr.z);
		g.transform(t);
		
		if ((options & 8) != 0) { // Simple positioning option requested
			return true;
		}
		
		double b = GeomUtil.calcBadness(molecule, g, sa, sgroupBonds);
		if (b < badness[0]) {
			badness[0] = b;
			return true;
		}
		else {
			restoreCoords(g, savedcoords);
			return false;
		}
	}

	/**
	 * Each rotation starts from the same saved coordinates; t0 is overwritten only by an improving
	 * rotation, and the graph is transformed by it once after the loop.
	 */
	private boolean tryRotations(double[] badness, CTransform3D t0, CTransform3D t1, DPoint3 p, double phi0, double dphi, int n, double[] savedcoords) {
		saveCoords(sgroupGraph, savedcoords);
		double minbadness = badness[0];
		double phi = phi0;
		
		
		t1.setIdentity();
		for (int i = 0; i < n; i++) {
			t1.setRotation(0, 0, 1.0, phi);
			t1.setRotationCenter(p);

			sgroupGraph.transform(t1);
			double b = GeomUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
			if (b < minbadness) {
				t0.set(t1);
				minbadness = b;
			}
			restoreCoords(sgroupGraph, savedcoords);
			phi += dphi;
		}

		if (minbadness < badness[0]) {
			sgroupGraph.transform(t0);
			badness[0] = minbadness;
			return true;
		}
		else
			return false;
	}

	private boolean tryMirror(double[] badness, CTransform3D t0, CTransform3D t1, double phi, DPoint3 p, double[] savedcoords, int[] savedbflags) {

		saveCoords(sgroupGraph, savedcoords);
		saveBondFlags(sgroupGraph, savedbflags);

		// Mirror through connection bond
		t0.setIdentity();
		// Combines a rotation by -phi, a flip of y (m11 = -1) and a rotation by phi about p,
		// reflecting the graph across the line through p at angle phi, the direction of the
		// connection bond.
		t0.setRotation(0, 0, 1.0, -phi);

		t1.setIdentity();
		t1.m11 = -1;
		t1.mul(t0);
		t0.setRotation(0, 0, 1.0, phi);
		t0.mul(t1);
		t0.setRotationCenter(p);
		sgroupGraph.transform(t0);

		double b = GeomUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
		// Example: with current badness 100 the mirror is kept only below 99.9; otherwise
		// coordinates and bond flags are both put back.
		if (b < badness[0] * .999) { // Prefer non-mirror by 0.1%
			badness[0] = b;
			return true;
		}
		else {
			restoreCoords(sgroupGraph, savedcoords);
			restoreBondFlags(sgroupGraph, savedbflags);
			return false;
		}
	}

	/**
	 * Returns the Sgroup-side end of a bond: the superatom when contracted, a member atom of
	 * sgroupGraph when expanded, or null when neither end qualifies.
	 */
	private MolAtom getAtomInSgroup(MolBond b, SgroupAtom sa) {
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();

		if (a1 == sa || a2 == sa)
			return sa;
		else if (sgroupGraph.contains(a1))
			return a1;
		else if (sgroupGraph.contains(a2))
			return a2;
		else
			return null;
	}


	private static DPoint3 minus(DPoint3 p, DPoint3 q) {
		return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
	}

	/**
	 * In simple mode no arrays are made and the save/restore helpers do nothing, matching
	 * tryNewPosition returning before any restore.
	 */
	private double[] createSavedCoordsArray(MoleculeGraph g) {
		if ((options & 8) == 0)
			return GeomUtil.createSavedCoordsArray(g);
		else
			return null;
	}


	private void saveCoords(MoleculeGraph g, double[] coords) {
		if ((options & 8) == 0)
			GeomUtil.saveCoords(g, coords);
	}

	private void restoreCoords(MoleculeGraph g, double[] coords) {
		if ((options & 8) == 0)
			GeomUtil.restoreCoords(g, coords);
	}
	
	/**
	 * One slot per bond of g; save and restore read the bond count again and assume it has not
	 * changed.
	 */
	private int[] createSavedBondFlagsArray(MoleculeGraph g) {
		if((options & 8) == 0) {
			int nb = g.getBondCount();
			return new int[nb];
		}
		else {
			return null;
		}
	}
	
	private void saveBondFlags(MoleculeGraph g, int[] bflags) {

		if ((options & 8) == 0) {
			int nb = g.getBondCount();
			for (int i = 0; i < nb; i++) {
				bflags[i] = g.getBond(i).getFlags();
			}
		}
	}

	private void restoreBondFlags(MoleculeGraph g, int[] bflags) {
		if ((options & 8) == 0) {
			int nb = g.getBondCount();
			int k = 0;
			for (int i = 0; i < nb; i++) {
				g.getBond(i).setFlags(bflags[i]);
			}
		}
	}

}
