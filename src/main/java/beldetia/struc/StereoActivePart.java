/*
 * Pairs the index of a stereo-active atom with an array of ligand atom indices. equals compares
 * both directly, while equalsTo first maps this side's indices through a map. The ligand array is
 * stored and returned without copying.
 */
package beldetia.struc;

import beldetia.common.util.ArrayTools;

/**
 * Representation of a stereo active part of a molecule.
 */
public class StereoActivePart {
    private int stereoActiveAtomIndex = -1;

    private int[] ligandAtomIndexes = null;

    public StereoActivePart(int stereoActiveIdx, int[] ligandIndexes) {
        this.stereoActiveAtomIndex = stereoActiveIdx;
        this.ligandAtomIndexes = ligandIndexes;
    }

    public int getStereoActiveAtom() {
        return this.stereoActiveAtomIndex;
    }

    public int[] getLigands() {
        return this.ligandAtomIndexes;
    }

    @Override
    public boolean equals(final Object o) {
        if (o != null && o instanceof StereoActivePart) {
            StereoActivePart other = (StereoActivePart)o;
            return (this.stereoActiveAtomIndex == other.stereoActiveAtomIndex) && ArrayTools.equalsArrays(other.ligandAtomIndexes, this.ligandAtomIndexes);
        } else {
            return false;
        }
    }

    /**
     * Maps the indices of this instance with the given map and then checks equality
     * with the other instance.
     */
    public boolean equalsTo(final Object o, final int[] map) {
        if (o != null && o instanceof StereoActivePart) {
            StereoActivePart other = (StereoActivePart)o;
            // The map is indexed by this side's atom indices, so it must cover the centre and
            // every ligand. Only this side is mapped, and the other side's indices are used as
            // they are.
            if (map[this.stereoActiveAtomIndex] != other.stereoActiveAtomIndex) {
                return false;
            }
            if (this.ligandAtomIndexes.length != other.ligandAtomIndexes.length) {
                return false;
            }
            // For example, this part 2{0,1} with map {5,6,7} becomes centre 7 with ligands {5,6},
            // which then matches another part 7{5,6}.
            int[] mappedLigands = new int[this.ligandAtomIndexes.length];
            for (int i = 0; i < this.ligandAtomIndexes.length; i++) {
                mappedLigands[i] = map[this.ligandAtomIndexes[i]];
            }
            return ArrayTools.equalsArrays(other.ligandAtomIndexes, mappedLigands);
        } else {
            return false;
        }
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.stereoActiveAtomIndex);
        sb.append("{");
        for (int i : this.ligandAtomIndexes) {
            sb.append(i);
            sb.append(",");
        }
        if (this.ligandAtomIndexes.length > 0) {
            // Drops the comma after the last ligand, giving text such as "3{1,4,5}"; with no
            // ligands the result is "3{}".
            sb.deleteCharAt(sb.lastIndexOf(","));
        }
        sb.append("}");

        return sb.toString();
    }


    @Override
    public int hashCode() {
        // Adds 17 times the centre to the sum of the ligands, so ligand order does not change the
        // hash; for example, 2{0,1} hashes to 34 + 0 + 1 = 35.
        int result = 17 * this.stereoActiveAtomIndex;
        for (int i : this.ligandAtomIndexes) {
            result += i;
        }

        return result;
    }
}
