/*
 * Declares operations on a MolAtom that test for, or attach, SMARTS or query strings, one of them
 * taking a matcher id.
 */
package beldetia.core.spi;

import beldetia.struc.MolAtom;

public interface SmartsAtomQuerifierIface {

    public boolean hasSMARTSPropsExcluding(MolAtom matom, String excludekey);

    public void setSMARTS(MolAtom atom, String smiles);

    public void setQuerystr(MolAtom atom, String querystr, int matcherId);

}
