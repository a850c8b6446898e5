package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Atom label creation class.
 * It checks the visibility of atom symbols, labels and hydrogens, and builds the label
 * by using the AtomLabelProp objects created from the display options.
 * <p>If any of the atomLabellers indicate that a label should be visible,
 * then labels for all labellers will be printed.
 */
public class AtomLabeller {

    public static final int SYMBOL_VISIBLE = 0x00000001;
    public static final int LABEL_VISIBLE =  0x00000002;
    public static final int H_VISIBLE =      0x00000004;
    private MolPainterCommon painterCommon;
    private AtomLabelProp[] atomLabellers;
    private int atomLabellerCount;

    /**
     * Creates an AtomLabeller initialized to use the display options
     * of the given painter common.
     * <p>An {@link beldetia.marvin.paint.internal.AtomStereoGroupLabeller AtomStereoGroupLabeller}
     * is always added.
     */
    public AtomLabeller(MolPainterCommon painterCommon) {
        this.painterCommon = painterCommon;
        int dispOptsExt = painterCommon.getDispoptsExt();
        int dispOpts = painterCommon.getDispopts();
        // The capacity count starts at 1 for the stereo group labeller, which is always added.
        // Each later check must match an addLabeller call below, or addLabeller has to grow the
        // array.
        int al = 1;
        if ((dispOptsExt & DispOptConsts.ATPROP_FLAG) != 0) {
            ++al;
        }
        if ((dispOpts & DispOptConsts.ATNUM_FLAG) != 0) {
            ++al;
        }
        if ((dispOpts & DispOptConsts.GRINV_FLAG) != 0) {
            ++al;
        }
        if (painterCommon.isAtomMappingVisible()) {
            ++al;
        }
        atomLabellers = new AtomLabelProp[al];
        // The property labeller is added when isAtomPropertiesVisible is true, but the array slot
        // for it was counted from ATPROP_FLAG. If the two disagree, the array grows with a warning
        // or keeps an unused null slot.
        if (painterCommon.isAtomPropertiesVisible()) {
            addLabeller(new AtomPropertyLabeller());
        }
        if ((dispOpts & DispOptConsts.ATNUM_FLAG) != 0) {
            addLabeller("AtomIndexLabeller");
        }
        addLabeller(new AtomStereoGroupLabeller());
        if (painterCommon.isAtomMappingVisible()) {
            addLabeller(new AtomMapLabeller());
        }
        if ((dispOpts & DispOptConsts.GRINV_FLAG) != 0) {
            addLabeller("AtomGrinvLabeller");
        }
    }

    /** Informs the atom labellers about the molecule. */
    public void setMol(MoleculeGraph mol) {
		for(int i = 0; i < atomLabellerCount; i++) {
			atomLabellers[i].setMol(mol);
		}
    }

    private void addLabeller(String modname){
        // Loads the labeller by module name at run time; failing to load it is fatal.
        AtomLabelProp l = (AtomLabelProp)MarvinModule.load(modname,null);
        if(l == null){
            throw new RuntimeException("cannot load atom labeller module "+modname);
        }
        addLabeller(l);
    }
    private void addLabeller(AtomLabelProp l) {
        // Grows the array one slot at a time and prints a warning, because a full array means the
        // capacity count in the constructor was off.
        if(atomLabellerCount>=atomLabellers.length){
            AtomLabelProp[] tmp = new AtomLabelProp[atomLabellerCount+1];
            System.arraycopy(atomLabellers,0,tmp,0,atomLabellerCount);
            atomLabellers = tmp;
            System.err.println("WARNING: atom labeller array size increased to "+
                               atomLabellerCount+" by "+l);
        }
        atomLabellers[atomLabellerCount++] = l;
    }



    /*
     * Builds the label text of the atom.
     * Valence properties are removed from the query label unless they are visible.
     */
    public String getLabels(MolAtom atom, int atomIndex) {
        StringBuffer labBuf = new StringBuffer();
        // The label is wrapped as "_{...}". A length of 2 means only "_{" has been written so far,
        // so nothing has been added.
        labBuf.append("_{");
        String qlab = atom.getQueryLabel();
        if( !painterCommon.isValencePropertyVisible() ) {
            // Removes valence tokens like "v3" or "v12,", then tidies the parentheses and commas
            // left behind. For example, "(v3,H2)" becomes "(H2)", and "(v3)" is removed entirely.
            qlab = qlab.replaceAll("v[0-9]{1,2},{0,1}", "");
            qlab = qlab.replaceAll("\\(,", "\\(");
            qlab = qlab.replaceAll(",\\)", "\\)");
            qlab = qlab.replaceAll("\\(\\),{0,1}", "");
        }

        labBuf.append(qlab);
        if (labBuf.length()>2){
            labBuf.append(';');
        }
        // This loop covers the whole array length, not just atomLabellerCount, so any unfilled
        // slot would be null here.
        for (int i = 0; i < atomLabellers.length; i++) {
            atomLabellers[i].appendLabel(labBuf, atom, atomIndex);
        }
        if (atom.getMaxRepetitions() != 1) {
            labBuf.append("(L");
            labBuf.append(atom.getMinRepetitions());
            labBuf.append('-');
            labBuf.append(atom.getMaxRepetitions());
            labBuf.append("),");
        }
        if (atom.getExtraLabel() != null && !atom.getExtraLabel().equals("")){
            labBuf.append(atom.getExtraLabel());
            labBuf.append(",");
        }
        int length = labBuf.length();
        // A lone "_{" gives an empty result. Otherwise one trailing ',' or ';' is dropped before
        // the brace closes, e.g. "_{or1," becomes "_{or1}".
        if (length > 2){
            if (labBuf.charAt(length-1) == ',' || labBuf.charAt(length-1) == ';'){
                labBuf = new StringBuffer(labBuf.toString().substring(0,length-1));
            }
            labBuf.append("}");
            return labBuf.toString();
        }
        return "";
    }

    /**
     * Returns a bitmask that answers if the atom symbol, a label and
     * the H-s should be painted.
     * <ul><li>Hydrogens are only painted up to the sticks rendering style.
     * <li>In 3D, atom symbols are only painted if 3D atom symbols are enabled,
     * unless the atom has a radical.
     * <li>The label is painted if any of the atom labellers makes it visible,
     * or the atom has a query label, an extra label or repetitions.
     * </ul>
     * @return  A bitmask with SYMBOL_VISIBLE bit set if the atom symbol should be painted.
     *          Bits LABEL_VISIBLE and H_VISIBLE indicate label and H visibility as well.
     */
    public int getLabelVisibility(MolAtom a, int nb, int dim) {
        final MolPainterCommon pc = this.painterCommon;
        int ret = 0;
        int style = pc.getRenderingStyle();
		int hcount = a.getImplicitHcount() + a.getExplicitHcount();
		boolean hydrit = false;
		// Rendering styles are ordered values, so wireframe, wireknobs and sticks show hydrogens,
		// while ballstick and spacefill do not.
		if(style <= DispOptConsts.STICKS) {
			hydrit = isHvisible(a) && hcount != 0;
			if(hydrit) {
				ret |= H_VISIBLE;
			}
		}
        int atno = a.getAtno();
        // The valence error counts if it is shown in general together with errors, or if it is
        // shown in the view, and in both cases only when the atom actually has one.
        boolean valenceerr = (pc.isValenceErrorVisible() && pc.isErrorVisible() || pc.isValenceErrorVisibleInView()) && a.hasValenceError();
        // Show symbol if not 3D or 3D symbols are enabled, and:
        // 1. atom is neither carbon nor atno 0
        // 2. nb is 0
        // 3. atom has a visible charge
        // 4. hydrogens are visible and the atom has implicit H
        // 5. atom is selected
        // 6. atom has valence error
        // 7. atom has alias string (unexpanded abbreviation)
        // 8. atom with mass number
        // Show symbol in any case for an atom with radical.
        if (((dim != 3 || pc.isAtomSymbolsVisible3D())
                && (atno != 6 && atno != 0
                       || nb == 0
                       || (a.getCharge() != 0 && LonePairPainter.isChargeVisible(a))
                       || (hydrit && a.getImplicitHcount() != 0)
                       || a.isSelected()
                       || valenceerr
                       || a.getAliasstr() != null
                       || a.getMassno() != 0)) ||
                a.getRadical() != 0) {
            ret |= SYMBOL_VISIBLE;
        }
        // Show Label if one of the AtomLabellers shows label text
        if(isLabelVisible(a)) {
            ret |= LABEL_VISIBLE;
        }
        return ret;
    }

    /**
     * Returns true if any of the atom labellers makes the label visible,
     * or the atom has a query label, an extra label or a maximum repetition count other than 1.
     */
    private boolean isLabelVisible(MolAtom a){
        // check if any is visible
        for(int i=0; i<atomLabellers.length; i++){
            if(atomLabellers[i].isVisible(a)) return true;
        }

        // if none of above matches then if there is a symbol label or a maxreps!=1 show label symbol anyways
        return !(a.getQueryLabel().equals("") && a.getExtraLabel() == null &&
                a.getMaxRepetitions() == 1);
    }

    /**
     * Returns if it is necessary to consider and paint implicit
     * hydrogens at the atom.
     */
    private boolean isHvisible(MolAtom a) {
        int atno = a.getAtno();
        int   n  = a.getBondCount() - a.getExplicitHcount();
        // Takes the IMPLICITH_ state from the low two bits of the display options.
        int   h  = painterCommon.getDispopts() & DispOptConsts.IMPLICITH_MASK;

        // "all" shows every atom. "hetero" and above show atoms other than carbon, or carbon
        // carrying a charge, radical or mass number. "heteroterm" also shows terminal atoms,
        // meaning at most one bond apart from explicit H bonds.
        return h == DispOptConsts.IMPLICITH_ALL || (h >= DispOptConsts.IMPLICITH_HETERO &&
                (atno != 6 || a.getCharge() != 0 || a.getRadical() != 0 || a.getMassno() != 0)) ||
                (h == DispOptConsts.IMPLICITH_HETEROTERM && n <= 1);
    }


}
