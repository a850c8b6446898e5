package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

/**
 * Paints label about an atom if it's in a stereo group.
 */
class AtomStereoGroupLabeller extends AtomLabelProp {

    public boolean isVisible(MolAtom a) {
        return a.getStereoGroupType() != 0;
    }
    
    public void appendLabel(StringBuffer sb, MolAtom a, int index) {
        int stgrp = a.getStereoGroupType(); 
        if (stgrp != 0){
            String s;

            // 2: "or" group, 3: "and" group, otherwise absolute
            if (stgrp == 2){
                // The group number is appended only for "or" and "and" groups. Every other nonzero
                // type is shown as "abs".
                s = "or" + a.getStereoGroupNumber();
            } else if (stgrp == 3){
                s = "and" + a.getStereoGroupNumber();
            } else {
                s = "abs";
            }
            
            sb.append(s);
            sb.append(',');
        }
    }  
}
