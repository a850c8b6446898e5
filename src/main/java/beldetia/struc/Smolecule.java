/*
 * Declares a read-only, index-based view of a molecule, in which atoms and bonds are addressed by
 * integer index and offer per-atom properties, neighbour lookup and bond types. The A_ constants
 * are single-bit flags, one per atom property, and can be combined with OR.
 */
package beldetia.struc;

public interface Smolecule extends Incomplecule {
    int A_BOND = 1 << 0;
    int A_CHARGE = 1 << 1;
    int A_RADICAL = 1 << 2;
    int A_HYBRIDIZATION = 1 << 3;
    int A_MASSNO = 1 << 4;
    int A_IMPLH = 1 << 5;
    int A_EXPLH = 1 << 6;
    int A_VALENCE = 1 << 7;
    int A_ATOMMAP = 1 << 8;
    int A_RGROUP = 1 << 9;
    int A_PARITY = 1 << 10;
    int A_CHIRALITY = 1 << 11;
    /**
     * Combines the parity and chirality bits, giving 1024 | 2048 = 3072.
     */
    int A_ASTEREO = A_PARITY | A_CHIRALITY;

    /**
     * Equals 4095, the low twelve bits, so it covers every flag from A_BOND to A_CHIRALITY.
     */
    int A_ALL = (1 << 12) - 1;

    /**
     * Equals 32767, the same value as RG_ID_MASK in SelectionRgMolecule.
     */
    int RGROUP_MAX = 0x7fff;


    int getArrayFlags();

    int getAtomType(int i);

    int getCharge(int i);

    int getRadical(int i);

    int getMassno(int i);

    int getHybridizationState(int i);

    int getQPropAsInt(int atom, String key);

    boolean inAtomList(int atom, int type);

    int getImplicitHcount(int i);

    int getImplicitHcount();

    int getExplicitHcount(int i);

    int getHcount(int i);

    int getValence(int i);

    int getAtomMap(int i);

    int getRgroupId(int i);

    int getParity(int i);

    int getChirality(int i);

    int getAtomStereo(int i);

    int getNeighborCount(int i);

    int getNeighbor(int from, int num);

    boolean areNeighbors(int cix, int dix);

    int getAtom1(int i);

    int getAtom2(int i);

    Gearch gearch();

    int getBondIndex(int from, int to);

    int getBondType(int i);

    int getBondType(int from, int to);

    int getBondFlags(int i);
}
