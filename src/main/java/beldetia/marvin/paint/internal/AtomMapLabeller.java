/*
 * Appends the atom map number and the reaction stereo marker, each followed by a comma that
 * AtomLabeller trims.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

class AtomMapLabeller extends AtomLabelProp {

    public boolean isVisible(MolAtom a) {
        return a.getAtomMap() != 0 && !isInQueryLabel(a) || a.getReactionStereo() != 0;
    }

    public void appendLabel(StringBuffer sb, MolAtom a, int index) {
		int map = a.getAtomMap();
	    if(map != 0 && !isInQueryLabel(a)) {
	        sb.append(map);
	        sb.append(",");
	    }

	    int rxnstereo = a.getReactionStereo(); 
	    if(rxnstereo != 0) {
	        // A value of 1 gives "Inv"; any other non-zero value gives "Ret".
	        sb.append(rxnstereo==1?"Inv":"Ret");
	        sb.append(",");
	    }		
		
	}

    /**
     * Example: the query label "(s:7)" has the digit 7 second from the end and contains a colon,
     * so the map is skipped.
     */
    private boolean isInQueryLabel(MolAtom a){
        String qlab = a.getQueryLabel();
        return qlab != null &&
            qlab.length() >= 2 &&
            Character.isDigit(qlab.charAt(qlab.length()-2)) &&
            qlab.lastIndexOf(':') != -1;
    }

}
