/*
 * Base for pluggable label parts: AtomLabeller passes each one the molecule through setMol, then
 * calls isVisible and appendLabel for each atom.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public abstract class AtomLabelProp {
	public abstract void appendLabel(StringBuffer mylab, MolAtom a, int index);

	/** Called when the molecule is set. */
	public void setMol(MoleculeGraph mol) {} 

	public boolean isVisible(MolAtom a) { return true; }
}
