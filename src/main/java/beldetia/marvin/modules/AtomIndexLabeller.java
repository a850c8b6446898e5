package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;

/** Atom label part of View > Atom Numbers: the 1-based atom number. */
public class AtomIndexLabeller extends AtomLabelProp {
    @Override
    public void appendLabel(StringBuffer sb, MolAtom a, int index) {
        // Index 0 gives "1,", and the comma separates label parts.
        sb.append(index + 1).append(",");
    }
}
