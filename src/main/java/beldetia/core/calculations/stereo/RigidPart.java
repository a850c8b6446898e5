/*
 * Shared contract for rigid fragments, a double bond or a ring bond set, queried by atom and bond
 * index.
 */
package beldetia.core.calculations.stereo;

import beldetia.struc.DPoint3;

public interface RigidPart {
    
    public int getOppositeAtom(int atomIndex);
    public boolean containsAtom(int atomIndex);
    public boolean containsBond(int bondIndex);
    public void transform(DPoint3 v, int fromAtomIdx, int toAtomIdx);
    public boolean hasCommonBond(RigidPart rigidPart);
    
}
