/*
 * Reorders the first nobjs entries of an object array in place by ascending screen z. zsort packs
 * each object's z key, a type flag and its original index into one long. It sorts the longs with a
 * quicksort that hands ranges of up to four elements to brute, then reads the indices back out to
 * permute the objects. The working arrays are fields reused across calls and grow only when nobjs
 * exceeds their length, so zsort is synchronized. modfunc unpacks a five-element argument array
 * into zsort's parameters.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Sorts the drawable objects of a molecule by their screen z coordinate.
 */
public class Threedim extends MarvinModule {
	private Object[] zobjtmp = null;
	private Object[] zobjclean = null;
	private long[] zranks = null;
	private static final int INDEX_NBITS = 31; //number of bits used to index the zranks array 
	/**
	 * Shift is by 64 - 31 = 33, leaving the low 31 bits set, which matches the index field of a
	 * rank.
	 */
	private static final long INDEX_MASK = -1l >>> 64 - INDEX_NBITS;
	private static final long Z_MASK = Integer.MAX_VALUE;
	/**
	 * Subtracting this adds 2^30 + 0.5, so truncation to long rounds z to the nearest integer
	 * offset by 2^30, e.g. z = 2.3 gives 1073741826.
	 */
	private final static double Z_MIN = -1024d * 1024d * 1024d - 0.5;

	public Threedim() {
	}

	/**
	 * @param arg Object[]:
	 *                    array[0]	molg -> MoleculeGraph
	 *   				  array[1]	screen coordinates -> DPoint3[]
	 *                    array[2]	nobjs -> int
	 *                    array[3]	objs to sort -> Object[]
	 *                    array[4]	transform -> CTransform3D
	 * @return null
	 */
	@Override
	public Object modfunc(Object arg) {
		if ((arg instanceof Object[])) {
			Object[] args = (Object[]) arg;
			MoleculeGraph mol = (MoleculeGraph) args[0];
			DPoint3[] screenCoords = (DPoint3[]) args[1];
			int nobjs = ((Integer) args[2]).intValue();
			Object[] objs = (Object[]) args[3];
			CTransform3D tscr = (CTransform3D) args[4];
			zsort(mol, screenCoords, nobjs, objs, tscr);
		}
		return null;
	}

	public synchronized void zsort(MoleculeGraph mol, DPoint3[] screenCoords, int nobjs, Object[] objs, CTransform3D tscr) {
		if (zranks == null || zranks.length < nobjs) {
			zranks = new long[nobjs];
		}
		long[] ranks = zranks;
		DPoint3 pscr = new DPoint3();

		if (ranks != null) {
			for (int i = 0; i < nobjs; ++i) {
				// rank: z key shifted above bit 31, bit 31 set for bonds and
				// graphical objects, object index in the low 31 bits
				Object obj = objs[i];
				if (obj instanceof MolAtom) {
					MolAtom a = (MolAtom) obj;
					DPoint3 p = screenCoords[mol.indexOf(a)];
					// The mask keeps 31 bits of the shifted z, and the key is then placed above
					// the index and the flag bit.
					long iz = (long) (p.z - Z_MIN) & Z_MASK;
					// Atoms leave bit 31 clear, so at equal z an atom sorts before a bond or
					// graphical object. The index in the low bits makes every rank unique.
					ranks[i] = (iz << (INDEX_NBITS + 1)) | i;
				} else if ((obj instanceof MolBond) || (obj instanceof MolAtom[])) {
					MolAtom a1 = null;
					MolAtom a2 = null;
					if (obj instanceof MolBond) {
						MolBond b = (MolBond) obj;
						a1 = b.getAtom1();
						a2 = b.getAtom2();
					} else {
						MolAtom[] atoms = (MolAtom[]) objs[i];
						a1 = atoms[0];
						a2 = atoms[1];
					}
					int nz = 0;
					double z = 0;
					if (a1 != null) {
						DPoint3 p1 = screenCoords[mol.indexOf(a1)];
						z += p1.z;
						++nz;
					}
					if (a2 != null) {
						DPoint3 p2 = screenCoords[mol.indexOf(a2)];
						z += p2.z;
						++nz;
					}
					// With both atoms null, nz stays 0 and z stays 0 instead of dividing by zero.
					if (nz != 0) {
						z /= nz;
					}
					long iz = (long) (z - Z_MIN) & Z_MASK;
					ranks[i] = (1L << INDEX_NBITS) | (iz << (INDEX_NBITS + 1)) | i;
				} else if (obj instanceof MObject) {
					MObject mo = (MObject) obj;
					mo.calcCenter(pscr, tscr);
					long iz = (long) (pscr.z - Z_MIN) & Z_MASK;
					ranks[i] = (1L << INDEX_NBITS) | (iz << (INDEX_NBITS + 1)) | i;
				} else {
					// Any other object is assumed to be a MoleculeGraph, whose center is mapped to
					// screen space with tscr before its z is read.
					MoleculeGraph molg = (MoleculeGraph) obj;
					molg.calcCenter(pscr);
					tscr.transform(pscr);
					long iz = (long) (pscr.z - Z_MIN) & Z_MASK;
					ranks[i] = (iz << (INDEX_NBITS + 1)) | i;
				}
			}
		}
		// With nobjs of 0, hi is -1 and brute is reached with a negative span, which changes
		// nothing.
		qsort(ranks, 0, nobjs - 1);
		if (zobjtmp == null || zobjtmp.length < nobjs) {
			zobjtmp = new Object[nobjs];
			zobjclean = new Object[nobjs];
		}
		for (int i = 0; i < nobjs; ++i) {
			// The low 31 bits give the object's position before sorting.
			zobjtmp[i] = objs[(int) (ranks[i] & INDEX_MASK)];
		}
		System.arraycopy(zobjtmp, 0, objs, 0, nobjs);
		// zobjclean is only ever allocated, so it holds nulls, and this clears zobjtmp so it keeps
		// no references to the sorted objects.
		System.arraycopy(zobjclean, 0, zobjtmp, 0, nobjs);
	}

	private static final void qsort(long[] ranks, int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;
		if (hi - lo <= 3) {
			brute(ranks, lo, hi);
			return;
		}
		long mid = ranks[(lo + hi) / 2];
		while (lo < hi) {
			while (lo < hi && ranks[lo] < mid) {
				lo++;
			}
			while (lo < hi && ranks[hi] > mid) {
				hi--;
			}
			if (lo < hi) {
				long r = ranks[lo];
				ranks[lo] = ranks[hi];
				ranks[hi] = r;
			}
		}
		if (hi < lo) {
			int t = hi;
			hi = lo;
			lo = t;
		}
		qsort(ranks, lo0, lo);
		// When the partition ends at lo0, the right call starts one past it so the range shrinks
		// and recursion ends.
		qsort(ranks, lo == lo0 ? lo + 1 : lo, hi0);

	}

	/**
	 * Spans of 1 to 3 are sorted by moving the minimum to the front, and for a span of 3 also the
	 * maximum to the end, then recursing on the inner range. A span of 0 or less is left
	 * unchanged.
	 */
	private static final void brute(long[] ranks, int lo, int hi) {

		int d = hi - lo;
		if (d == 1) {
			if (ranks[hi] < ranks[lo]) {
				long r = ranks[lo];
				ranks[lo] = ranks[hi];
				ranks[hi] = r;
			}
		} else {
			if (d == 2) {
				int pmin = (ranks[lo] < ranks[lo + 1]) ? lo : lo + 1;
				if (ranks[pmin] >= ranks[lo + 2]) {
					pmin = lo + 2;
				}
				if (pmin != lo) {
					long r = ranks[lo];
					ranks[lo] = ranks[pmin];
					ranks[pmin] = r;
				}
				brute(ranks, lo + 1, hi);
			} else if (d == 3) {
				int pmin = (ranks[lo] < ranks[lo + 1]) ? lo : lo + 1;
				if (ranks[pmin] >= ranks[lo + 2]) {
					pmin = lo + 2;
				}
				if (ranks[pmin] >= ranks[lo + 3]) {
					pmin = lo + 3;
				}
				if (pmin != lo) {
					long r = ranks[lo];
					ranks[lo] = ranks[pmin];
					ranks[pmin] = r;
				}
				int pmax = (ranks[hi] > ranks[hi - 1]) ? hi : hi - 1;
				if (ranks[pmax] <= ranks[hi - 2]) {
					pmax = hi - 2;
				}
				if (pmax != hi) {
					long r = ranks[hi];
					ranks[hi] = ranks[pmax];
					ranks[pmax] = r;
				}
				brute(ranks, lo + 1, hi - 1);
			}
		}
	}
}
