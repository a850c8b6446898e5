/*
 * Orders and merges vectors of Molecule objects by a position number stored on each molecule.
 * assignIndices stores each element's vector position as an Integer under the "DD_Index" property.
 * mergeMoleculeVectors merges b into a by those numbers and expects both vectors to be in
 * ascending order already. Every merge call uses the same static buffer.
 */
package beldetia.util;

import beldetia.struc.Molecule;

import java.util.Vector;

/* 
	 VectorUtil class provides a static method abstraction for Vector content merges.
*/

public class VectorUtil {
	private static Vector tempVector = new Vector();
	private static String indexName = "DD_Index";

	public static void assignIndices(final Vector v) {
		Molecule m;
		Integer integer = null;

		for (int i = 0; i < v.size(); i++) {
			m = (Molecule)v.elementAt(i);
			integer = new Integer(i);
			m.setPropertyObject(indexName, integer);
		}
	}

	public static void mergeMoleculeVectors(final Vector a, final Vector b) {
		int i = 0;
		int j = 0;
		int aLength = a.size();
		int bLength = b.size();
		Molecule tm = null;
		Integer ti = null;

		// An empty b leaves a unchanged. An empty a takes all of b, and b is emptied. After a real
		// merge, b is left as it was.
		if (bLength == 0) {
			return;
		}

		if (aLength == 0) {
			a.addAll(b);
			b.clear();
			return;
		}

		tm = (Molecule)a.elementAt(i);
		ti = (Integer)tm.getPropertyObject(indexName);
		int a_i = ti.intValue();

		tm = (Molecule)b.elementAt(j);
		ti = (Integer)tm.getPropertyObject(indexName);
		int b_j = ti.intValue();

		tempVector.clear();
		tempVector.ensureCapacity(a.size() + b.size());

		while ((i < aLength) || (j < bLength)) {

			if (i < aLength && (j >= bLength || a_i <= b_j)) {

				// When the numbers are equal, a's element is kept and b's is skipped: a=[0,2] and
				// b=[1,2] give a0, then b1, then only a's 2.
				if (j < bLength && a_i >= b_j) {
					tempVector.addElement(a.elementAt(i));
					i++;
					j++;
					if (j < bLength) {
						tm = (Molecule)b.elementAt(j);
						ti = (Integer)tm.getPropertyObject(indexName);
						b_j = ti.intValue();
					}

					if (i < aLength) {
						tm = (Molecule)a.elementAt(i);
						ti = (Integer)tm.getPropertyObject(indexName);
						a_i = ti.intValue();
					}

				}
				else {
					tempVector.addElement(a.elementAt(i));
					i++;
					if (i < aLength) {
						tm = (Molecule)a.elementAt(i);
						ti = (Integer)tm.getPropertyObject(indexName);
						a_i = ti.intValue();
					}
				}
			}
			else {
				tempVector.addElement(b.elementAt(j));
				j++;
				if (j < bLength) {
					tm = (Molecule)b.elementAt(j);
					ti = (Integer)tm.getPropertyObject(indexName);
					b_j = ti.intValue();
				}

			}
		}

		a.clear();
		a.addAll(tempVector);
	}
}
