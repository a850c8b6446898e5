/*
 * Writable extension of Smolecule that creates new instances, adds and removes atoms and bonds by
 * index, and sets the per-atom properties that Smolecule only reads.
 */
package beldetia.struc;

public interface WSmolecule extends Smolecule {
    WSmolecule newInstance(int first, int second, int third);

    void reset(int i);

    void addAtom(Smolecule mol, int i);

    void addAtom(int i);

    void addBond(int ato1, int ato2, int type);

    void removeAtom(int idx);

    void removeBond(int idx);

    void setCharge(int i, int charge);

    void setRadical(int i, int radical);

    void setHybridizationState(int i, int state);

    void setMassno(int i, int m);

    void setValence(int i, int level);

    void setImplicitHcount(int i, int h);

    void setRgroupId(int i, int rgid);

    void setAtomMap(int i, int atomMap);

    void setAtomStereo(int i, int s);
}
