package beldetia.core.calculations;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;
import java.util.Vector;

public final class Parity implements StereoConstants{
    private MoleculeGraph mol = null;
    private MoleculeGraph origmol = null;
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;
    private int[][] ctab = null;
    private BondTable btab = null;
    int[] stereoInfo = null;
    private int[] hydrogenInfo = null;
    private MoleculeGraph arommol = null;
    private boolean stereocalculated = false;
    private boolean axchiralityCalculated = false;
    private int[] chirality = null;
    private int[] ez = null;
    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;
    private boolean useOnlyFirstAtom = true;



    /**
     *  Set parity from an array containing parities for all atoms.
     *
     *  @param  parity     parity changes
     *
     *  @return was setting successful
     *
     */
    boolean setParity2D(int[] parity) {
        // The atoms in parity must match the molecule one for one; molecules with fewer than four
        // atoms are never changed.
        if(parity.length!=mol.getAtomCount() || mol.getAtomCount()<4){
            return false;
        }
        // A. reset canhaveparity based on current wedges
        correctCanhaveparity(stereoInfo,parity);

        // B. reset flags
        resetUpDownFlags(mol);

        // C. store wedged atoms as current canhaveparity
        for(int i=0;i<mol.getAtomCount();i++){
            if(mol.getAtom(i).hasWedgedBond()){
                // Bit 0x20 of stereoInfo records that the atom now has a wedged bond.
                stereoInfo[i]|=0x20;
            }else{
                stereoInfo[i]&=~0x20;
            }
        }

        // D. find clusters of atoms that are to be covarianced
        Vector<int[]> chiralClusters = findChiralClusters(parity);

        // E. set chirality
        boolean [] isBridgeAtom = setBridgeAtoms(parity,mol);

        boolean[] bondSwap = new boolean[mol.getBondCount()];
        int[] bondFlags=getBondFlags(mol);

        for(int i=0;i<chiralClusters.size();i++){
            int[] cluster = (int[])chiralClusters.elementAt(i);
            boolean[] twoWedge = new boolean[cluster.length];

            MolBond[][] bondArray =
                    setupStereoBonds(cluster,isBridgeAtom,stereoInfo,ringCount,atomInSmallestRing,
                                     parity, bondSwap, twoWedge,mol,ctab,btab,useOnlyFirstAtom);

            // On failure the bonds reversed so far are put back and the unchanged state is copied
            // to the original, so a failed call leaves the wedges as they were.
            if( !setStereoAtoms(bondArray,cluster,0,parity,mol,stereoInfo)){
                restoreWedges(mol,bondFlags,bondSwap);
                copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
                return false;
            }
            setupSecondWedge(twoWedge,bondArray,cluster,parity,bondSwap,mol);
        }

        // F. copy the results back to the original molecule
        copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,bondSwap);

        return true;
    }



    static void resetUpDownFlags(MoleculeGraph m){
        for(int i = m.getBondCount()-1; i >= 0; i--){
            MolBond b = m.getBond(i);
            // Clears both up/down bits (0x30) except when both are set together; the value 48 is
            // the same mask.
            if((b.getFlags()&0x30)!=48){
                b.setFlags(0,48);
            }
        }
    }

    static void resetUpDownFlags(int[] idxes, MoleculeGraph m){
        if(idxes==null){
            resetUpDownFlags(m);
            return;
        }
        BitSet ids = new BitSet();
        for(int i=0;i<idxes.length;i++){
            ids.set(idxes[i]);
        }
        for(int i = m.getBondCount()-1; i >= 0; i--){
            MolBond b = m.getBond(i);
            // Only bonds whose first atom is in idxes are reset, because a wedge belongs to its
            // first atom. A null idxes resets every bond.
            if(ids.get(m.indexOf(b.getAtom1())) && (b.getFlags()&0x30)!=48){
                b.setFlags(0,48);
            }
        }
    }


    public boolean setParity(int idxAtom, int val){

        if (mol.getAtomCount()<4) {
            return false;
        }

        stereocalculated = false;
        axchiralityCalculated=false;


        // With no coordinates the parity is stored straight in the atom flags (mask 7) and marked
        // in bit 0x200; no wedge search takes place.
        if(mol.getDim()==0){
            MolAtom a = mol.getAtom(idxAtom);
            a.setFlags(val, 7);

            stereoInfo[idxAtom]|= 0x200;

            // treat all atoms as dirty
            mol.incGrinvCCOnly();
            copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
        }
        else if(mol.getDim()==2){
            //get current parity
            int c = getParity(idxAtom);
            // Nothing changes when the atom already has the requested parity.
            if(c==val){
                return true;
            }
            // create parity array
            int[] parity = new int[mol.getAtomCount()];
            for(int i=0;i<mol.getAtomCount();i++){
                parity[i]=getParity(i);
            }
            parity[idxAtom]=val;
            //find the smallest connected cluster containing idxAtom
            int [] cluster = findChiralClusters(parity,idxAtom,mol, ctab);

            // reset all up down flags that can block a parity change
            for (int i=0;i<cluster.length;i++){
                MolAtom a = mol.getAtom(cluster[i]);
                for(int j=0;j<a.getBondCount();j++){
                    MolBond b = a.getBond(j);
                    if((b.getFlags()&0x30)!=48){
                        b.setFlags(0,48);
                    }
                }
                if(mol.getAtom(cluster[i]).hasWedgedBond()){
                    stereoInfo[cluster[i]]|=0x20;
                }else{
                    stereoInfo[cluster[i]]&=~0x20;
                }
            }

            boolean[] isBridgeAtom = setBridgeAtoms(parity,mol);
            boolean[] bondSwap = new boolean[mol.getBondCount()];
            int[] bondFlags=getBondFlags(mol);

            boolean[] twoWedge = new boolean[cluster.length];

            // rearrange bonds and set flags
            MolBond[][] bondArray =
                    setupStereoBonds(cluster,isBridgeAtom,stereoInfo,ringCount,atomInSmallestRing,
                                     parity, bondSwap, twoWedge,mol,ctab,btab,useOnlyFirstAtom);

            if( !setStereoAtoms(bondArray,cluster,0,parity,mol,stereoInfo)){
                restoreWedges(mol,bondFlags,bondSwap);
                copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,null);
                return false;
            }

            // we look for a place where two up or down bonds might be placed
            setupSecondWedge(twoWedge,bondArray,cluster,parity,bondSwap,mol);

            //restore canhaveparity
            for (int i=0;i<cluster.length;i++){
                // Bit 0x200 is kept only where the new local parity is defined (1 or 2).
                int lp=mol.getLocalParity(cluster[i]);
                stereoInfo[cluster[i]]&=~0x200;
                if(lp==1 || lp==2){
                    stereoInfo[cluster[i]]|=0x200;
                }
            }

            // copy the results back to the original molecule
            copyInfoToOriginal(mol,origmol,atomIndexToExpanded,bondIndexToExpanded,bondSwap);
        }
        return true;
    }


    /**
     *  Find smallest group of atoms that should be covarianced.
     *
     */
    static int[] findChiralClusters(int[] parity, int idx, MoleculeGraph m, int[][] ctab){
        int[] chirc = new int[m.getAtomCount()];
        for (int i=0;i<chirc.length;i++){
            // Atoms with parity 1 or 2 get the number of neighbours that have any positive parity;
            // all other atoms get -1 and are never added to a cluster.
            if(parity[i]>0 && parity[i]!=3) {
                // calculate connectivity of chiral atoms!
                int chiralConn = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    int aNu = ctab[i][j];
                    if (parity[aNu] > 0) {
                        chiralConn++;
                    }
                }
                chirc[i] = chiralConn;
            }else{
                chirc[i] = -1;
            }
        }

        // mark the start atom as already visited
        chirc[idx]=-1;

        int[] cluster = new int[1];
        cluster[0]=idx;

        for (int i=0;i<cluster.length;i++){
            // cluster grows inside this loop, so cluster.length is read again on each pass; this
            // makes the loop a breadth-first search over neighbours whose chirc is not -1.
            cluster = findChiralAtoms(i,chirc,cluster, ctab);
        }
        return cluster;
    }

    /**
     *  Finds all connected chiral atoms
     *
     */
    Vector<int[]> findChiralClusters(int[] parity){
        Vector<int[]> r = new Vector<int[]>();
        int startatom;

        int[] chirc = new int[mol.getAtomCount()];
        for (int i=0;i<chirc.length;i++){
            if(parity[i]>0 && parity[i]!=3) {
                // calculate connectivity of chiral atoms!
                int chiralConn = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    int aNu = ctab[i][j];
                    if (parity[aNu] > 0) {
                        chiralConn++;
                    }
                }
               chirc[i] = chiralConn;
            }else{
                chirc[i] = -1;
            }
        }

        // Repeats until every chiral atom is in a cluster, each time starting from the atom that
        // findMaxNu picks from the values still above -1.
        while((startatom = findMaxNu(chirc))>-1)
        {
            chirc[startatom]=-1;
            int[] cluster = new int[1];
            cluster[0]=startatom;
            for (int i=0;i<cluster.length;i++){
                cluster =findChiralAtoms(i,chirc,cluster, ctab);
            }
            r.addElement(cluster);
        }
        return r;
    }

    /**
     *  Appends the not yet visited neighbours of the i-th cluster atom to the cluster
     *  and marks them as visited.
     */
    static int[] findChiralAtoms(int i, int[] chirc, int[] cluster, int[][] ctab) {
        int aNu = cluster[i];
        int plusAtom=0;
        for (int j=0;j<ctab[aNu].length;j++){
            int nextANu = ctab[aNu][j];
            if(chirc[nextANu]>-1){
                plusAtom++;
            }
        }
        // temp is sized in a first pass so the second pass can fill it without resizing; visited
        // atoms are marked -1 in place.
        int[] temp = new int[cluster.length+plusAtom];
        System.arraycopy(cluster,0,temp,0,cluster.length);
        int n=0;
        for (int j=0;j<ctab[aNu].length;j++){
            int nextANu = ctab[aNu][j];
            if(chirc[nextANu]>-1){
                chirc[nextANu]=-1;
                temp[cluster.length+n] = nextANu;
                n++;
            }
        }
        return temp;
    }

    /**
    * Counts for each atom the neighbours that have parity; an atom with more than one
    * such neighbour is marked as a bridge atom.
    *
    */
    static boolean[] setBridgeAtoms(int[] p, MoleculeGraph m){
    boolean[] ba = new boolean[m.getAtomCount()];

    int[][] ctab = m.getCtab();
    for(int i=0;i<m.getAtomCount();i++){
        int neighbourWithParity = 0;
        for (int j=0;j<ctab[i].length;j++){
            if(p[ctab[i][j]]>0){
                neighbourWithParity++;
            }
        }
        // More than one neighbour with positive parity makes the atom a bridge between chiral
        // centres.
        if(neighbourWithParity>1){
            ba[i] = true;
        }
    }
    return ba;
}

    /**
     *
     *  The aim is to provide an array of MolBonds that belongs to the current (i. th) chiral atom.
     *  - Only single bonds not yet used by another chiral atom are taken.
     *  - The order of the bonds is important, since this defines the rest parity.
     * @return the candidate bonds for each atom of the cluster
     */
    static MolBond[][] setupStereoBonds(final int[] c,
                                 final boolean[] isBridgeAtom,
                                 final int[] stereoInfo,
                                 final int[] ringCount, final int[] atomInSmallestRing,final int[] parity,
                                 final boolean[] swap, final boolean[] twoWedge,
                                 final MoleculeGraph m,
                                 final int[][] ctab,
                                 final BondTable btab,
                                 final boolean useF){
        // create output
        MolBond[][] bondArray = new MolBond[c.length][];

        // bonds already assigned to a chiral atom
        boolean[] usedbonds = new boolean[m.getBondCount()];

        // for each chiral atom
        for(int i=0;i<c.length;i++){
            int aNu = c[i];
            MolAtom a = m.getAtom(aNu);
            int[] ct = ctab[aNu];
            //get single bonds
            //--------------------
            int k = 0;

            int tmp[] = new int[a.getBondCount()];
            int chainLigandNo=0;
            for(int j=0;j<ct.length;j++){
                int a2 =ct[j];
                int bNu = btab.getBondIndex(aNu,a2);
                MolBond b =a.getBond(j);
                // A bond is taken only if it is single and not yet claimed by an earlier atom of
                // the cluster, so no bond is wedged for two centres. Unless useF is set, bonds to
                // atoms of parity 3 are also left out.
                if(b.getType()==1 && !usedbonds[bNu] && (useF || parity[a2]!=3) ) {
                        tmp[k++]=j;
                        usedbonds[bNu]=true;
                }
                // Counts non-ring neighbours; more than one such ligand on a four-connected atom
                // makes it a candidate for a second wedge.
                if(ringCount[a2]==0){
                    chainLigandNo++;
                }
            }
            int[] temp = new int[k];
            System.arraycopy(tmp,0,temp,0,k);

            //rearrange bonds
            //--------------------
            int n = 0;
            // 1. rearrange bonds to terminal
            n = rearrangeBondToTerminal(m,temp,n,a,ct,stereoInfo);

            // 2. By atno: priority order for ring and nonring members
            n = rearrangeBondBasedOnAtno(m,temp,n,a,ct,stereoInfo,ringCount,true,useF);
            // 3. Bridge atom
            n = rearrangeBridgeBond(m,temp,n,a,ct,stereoInfo,isBridgeAtom);
            // 4. Smallest ring atom
            n = rearrangeSmallestRingBond(m,temp,n,a,ct,stereoInfo,atomInSmallestRing);
            // 5. Check by atno: priority order for ring and nonring members
            n = rearrangeBondBasedOnAtno(m,temp,n,a,ct,stereoInfo,ringCount,false,useF);

            //reorder bonds
            //--------------------
            for(int j=0;j<k;j++){
                int lidx=temp[j];
                MolBond b = a.getBond(lidx);
                int a2 =ct[lidx];
                int bNu = btab.getBondIndex(aNu,a2);
                // Makes the chiral atom the first atom of each candidate bond, because a wedge
                // points from its first atom; bondSwap records this so restoreWedges can undo it.
                swapBond(a,b,bNu,swap);
            }

            MolBond[] potBonds = new MolBond[k];
            for(int j=0;j<k;j++){
                potBonds[j]=a.getBond(temp[j]);
            }
            bondArray[i]=potBonds;
            // Two wedges are wanted only for defined-parity atoms with exactly four neighbours and
            // at least two chain ligands.
            twoWedge[i] = (parity[aNu] != 3 && ct.length == 4 && chainLigandNo > 1);
        }
        return bondArray;
    }


    /**
     *  Steps for all combination of stereo active bond configurations
     *  @param i   is the actual index we look for
     *  @return true if parity is OK
     */
    static boolean setStereoAtoms(MolBond[][] bondarray,
                                    final int[] c,
                                    final int i,
                                    final int[] parity,
                                    final MoleculeGraph m,
                                    final int[] stereoInfo){
        MolBond[] bonds = bondarray[i];

        boolean OK = true;
        // Backtracking search: for atom i the bond configuration is stepped until its own parity
        // holds, then the later atoms are solved recursively; if they fail, atom i steps to its
        // next configuration and tries again.
        do{
             if (parityCheck(i,c,parity,m)){
                // perform the same for the next atom if any
                if(i+1<c.length){
                    OK=setStereoAtoms(bondarray,c,i+1,parity,m,stereoInfo);
                    // if parity is not OK then step it and continue the loop.
                    if(!OK){
                        // No wedge configuration is left for this atom, so the 0x20 bit is cleared
                        // and the failure goes back to the previous atom of the cluster.
                        if( !MolBond.stepWedge(bonds) ){
                            stereoInfo[c[i]]&=~0x20;
                            return false;
                        }else{
                            stereoInfo[c[i]]|=0x20;
                        }
                    }
                }
                // if this is the last
                if(OK){
                    return true;
                }
            }else{
                if(! MolBond.stepWedge(bonds)){
                    stereoInfo[c[i]]&=~0x20;
                    return  false;
                }else{
                    stereoInfo[c[i]]|=0x20;
                }
            }
        }while(true);
    }


    /**
     *  Two wedges are needed for 4 substituted chiral carbon atom
     */
    static boolean setupSecondWedge( boolean[] twoWedge,
                                            MolBond[][] bondarray,
                                            int[] c,
                                            int[] parity,
                                            boolean[] swap,
                                            MoleculeGraph m) {
        boolean allSuccess =true;
        for(int i=c.length-1;i>=0;i--){
            if(twoWedge[i]){
                MolBond[] bonds = bondarray[i];
                if(bonds.length>1){
                    MolBond b0 = bonds[0];
                    MolBond b1 = bonds[1];
                    if((b0.getFlags()&0x30)!=0 &&
                        (b1.getFlags()&0x30)==0){
                        boolean parityOK=false;
                        boolean moreStep=false;
                        swapBond(m.getAtom(c[i]),b1,m.indexOf(b1),swap);
                        do{
                            moreStep = b1.stepWedge();
                            parityOK = parityCheck(i,c,parity,m);
                        }while(moreStep && !parityOK);
                        allSuccess&=parityOK;
                    }
                }
            }
        }
        return allSuccess;
    }


    /**
     *  Gives back calculated chirality for idxAtom
     */
    public int getChirality(int idxAtom){
        if (mol.getAtomCount()<4) {
            return 0;
        }

        boolean isAllene=false;
        // An atom with two bonds is treated as the centre of an allene-like axis and takes a
        // separate path.
        isAllene=mol.getAtom(idxAtom).getBondCount()==2;
        if(isAllene){
            return  getAlleneLikeChirality(idxAtom);
        }

        stereogenicCenterCalculation();

        if (mol.getDim()!=2){
            return (stereoInfo[idxAtom] & 8 ) > 0 ? chirality[idxAtom]  : 0;
        }else{
            // In 2D a stereo-capable atom reports its chirality only when it has a wedge (0x20);
            // without one it reports 3.
            return (stereoInfo[idxAtom] & 8 ) > 0 ? (stereoInfo[idxAtom] & 0x20 ) > 0 ? chirality[idxAtom] : 3 : 0;
        }
    }


    public boolean setChirality(int idxAtom, int val){
        int c = getChirality(idxAtom);

        if (mol.getDim()>2){
            return false;
        }
        if(c==val){
            return true;
        }
        boolean success = false;

        // A single chirality bit in 0x18 is wanted. Parities 1 and 2 are tried in turn; if neither
        // gives val, the parity is cleared and false is returned.
        if((val&0x18)!=0 && val!=0x18){ // a single chirality value is requested
            int p=getParity(idxAtom);
            if((c&0x18)!=0){   // the atom already has a chirality: invert the parity
                // Exchanging parity 1 and 2 by XOR with 3 flips the chirality already present.
                success =setParity(idxAtom,p^3);
            }else{
                success =setParity(idxAtom,1);
                c= getChirality(idxAtom);
                if(c!= val){
                    success =setParity(idxAtom,2);
                }
            }
            if(getChirality(idxAtom)!=val){
                setParity(idxAtom,0);
                success = false;
            }

        }else{
            success = setParity(idxAtom,val);   // set wedge if any
        }
        return success;
    }


    private void stereogenicCenterCalculation(){
        if(stereocalculated){
            return;
        }
        // The calculation works on an aromatized clone with S-groups expanded, so the bonds and
        // flags of mol are not changed by aromatize.
        arommol = (MoleculeGraph)mol.clone();
        if(arommol instanceof Molecule){
            ((Molecule)arommol).expandSgroups();
        }
        arommol.aromatize();

        MoleculeGraph m = arommol;

        replaceDoubleBondsForTH(m);
        fillHydrogenInfo(hydrogenInfo,m);

        int ac = m.getAtomCount();
        int bc = m.getBondCount();
        ez= new int[bc];
        int[] grinv0 = new int[ac];
        m.getGrinv(grinv0,9);

        IntVector tmp1 = new IntVector(ac);//for constitutional
        IntVector tmp2 = new IntVector(ac);//for actual (topographical)

        //>>1. find chiral atoms----------------------------------------------------------------------
        for (int i=0;i<ac;i++){
            if((stereoInfo[i] & 8 ) >0 && bondConditionForParity(m.getAtom(i)) ){
                // Atoms whose neighbours have equal graph invariants can only be resolved after
                // the other centres are known, so they go to the topographical list; all others
                // are resolved at once.
                if(hasEqualGriv(ctab[i],grinv0)){
                    tmp2.add(i);
                }else{
                    tmp1.add(i);
                }
            }
        }
        int[] constitutionalTH = tmp1.toArray();
        int[] topographicalTH = tmp2.toArray();

        tmp1.clear();tmp2.clear();

        //>>2. find EZ bonds----------------------------------------------------------------------
        boolean[] grDiffer = new boolean[2];
        int[] sssrSize = m.getSmallestRingSizeForIdx();
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);

            int t = b.getType();
            if (t == 2 || t == 4 || t == 7) {
                grDiffer[0] = false;
                grDiffer[1] = false;
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                int idx1 = m.indexOf(a1);
                int idx2 = m.indexOf(a2);

                //skip small ring
                int minRS1 = sssrSize[idx1];
                int minRS2 = sssrSize[idx2];

                if (checkLigandAndBonds(a1, ctab[idx1], idx2, 0, grDiffer, grinv0, hydrogenInfo,  idx1) &&
                    checkLigandAndBonds(a2, ctab[idx2], idx1, 1, grDiffer, grinv0, hydrogenInfo,  idx2)
                   && (minRS1 == 0 || minRS1 >= 8 || minRS2 == 0 || minRS2 >= 8)
                   ) {
                    if(grDiffer[0] && grDiffer[1]){
                        tmp1.add(i);
                    }else{
                        tmp2.add(i);
                    }
                }
            }
        }
        int[] constitutionalEZ = tmp1.toArray();
        int[] topographicalEZ = tmp2.toArray();

        //>>3. calculate configuration for constitutional chiral atoms and EZ bonds

        calculateTHChirality(m,constitutionalTH,ctab,stereoInfo,ringCount,useOnlyFirstAtom, chirality, //<<storage
                null, //<<ezAtoms
                hydrogenInfo);
        int[] ez_atoms = new int[ac];
        calculateEZ(m,constitutionalEZ,ctab,null, ez_atoms, ez,hydrogenInfo,stereoInfo);

        //>>4. calculate configuration for actual chiral atoms and EZ bonds
        boolean changed=false;
        // Each topographical pass can use chirality and E/Z results found by the passes before it,
        // so the loop repeats until a pass finds nothing new. It ends because every processed
        // entry in idxes is set to -1 and is never visited again.
        do{
            changed=false;

            if(calculateTHChirality(m,topographicalTH,ctab,stereoInfo,ringCount,useOnlyFirstAtom,
                                     chirality,ez_atoms,hydrogenInfo))
            {
                changed|=true;
            }

            if(calculateEZ(m,topographicalEZ,ctab,chirality,ez_atoms, ez,hydrogenInfo,stereoInfo))
            {
                changed|=true;
            }
        }while(changed);

        closeSgroups(mol);
        stereocalculated=true;
    }

    private static boolean calculateTHChirality(MoleculeGraph m, int[] idxes, int[][] ctab, int[] stereoInfo,
                                              int[] ringCount, boolean useOnlyFirstAtom, int[] chirality,
                                              int[] ez, int[] hinfo) {
        boolean success = false;
        boolean[] pseudo_asymm = new boolean[1];
        int dim =m.getDim();
        for(int i=0;i<idxes.length;i++){
            pseudo_asymm[0]=false;
            int idx = idxes[i];
            if(idx>=0){
                int[] an = ctab[idx];
                int c=0;
                if(!hasAmbiguousLigand(an, m)) {
                    int[] order = null;
                    if ((stereoInfo[idx] & 0x200) > 0) {
                        if (ez == null) { //constitutional first
                            order = orderCIPConstitutional(an, idx, m, hinfo);
                        } else {    //actualCIP
                            order = orderCIPTopographical(an, idx, m, chirality, ez, pseudo_asymm, hinfo, stereoInfo);
                        }
                    }
                    c = calculateChiralirtyFromOrder(order, dim, m, idx, an, ringCount, useOnlyFirstAtom, pseudo_asymm[0]);
                }
                // A zero result is stored as 3 so that the atom counts as evaluated but with no
                // defined chirality.
                chirality[idx]= c==0 ? 3 : c;
                success |= c!=0;
                // Marks the entry as done so that the repeated topographical passes skip it; the
                // caller's array is changed by this.
                idxes[i] = -1;
            }
        }
        return success;
    }

    private static boolean hasAmbiguousLigand(int[] idxes, MoleculeGraph m) {
        for(int idx:idxes){
            MolAtom a = m.getAtom(idx);
            // A neighbour with atomic number above 109 makes CIP ranking impossible, so the centre
            // is given no chirality.
            if(a.getAtno()>109){
                return true;
            }
        }
        return false;
    }


    private static boolean calculateEZ(MoleculeGraph m, int[] idxes, final int[][] ctab, final int[] chirality, int[] ezAtoms, int[] ezBonds, int[] hinfo, int[] stereoInfo) {
        boolean success = false;

        for(int i=0;i<idxes.length;i++){
            int idx = idxes[i];
            if(idx >=0){
                MolBond b = m.getBond(idx);
                MolAtom a2=b.getAtom1();
                int i2 = m.indexOf(a2);
                MolAtom a3=b.getAtom2();
                int i3 = m.indexOf(a3);
                MolAtom a1 = getCTLigand(i2,ctab[i2],i3,m,chirality,ezAtoms,hinfo,stereoInfo);//a1
                if(a1!=null){
                    MolAtom a4= getCTLigand(i3,ctab[i3],i2,m,chirality,ezAtoms,hinfo,stereoInfo);//a4
                    if(a4!=null){
                        int ct = m.getStereo2(b,a1,a4);
                        ezBonds[idx]=ct;
                        ezAtoms[i2]= ct;
                        ezAtoms[i3]= ct;

                        success |=ct!=0;
                        // Only bonds that got both reference ligands are marked done; the others
                        // stay in the list for the next pass, when more chirality may be known.
                        idxes[i]=-1;

                    }
                }
            }
        }
        return success;
    }

    static int getLocalChirality(MoleculeGraph m, int idx, int[] calculatedChirality, int[] ez, int[] ringCount, boolean useOnlyFirstAtom, boolean topographical, int[] hinfo) {
        int ptype = m.getParityType(idx);
        if(ptype==0){
            return 0;
        }
        MolAtom atom = m.getAtom(idx);
        int dim=m.getDim();
        int []an = m.getCtab()[idx];
        int [] order = null;
        // In 2D a centre without a wedged bond gets no ranking order; other dimensions always
        // compute one.
        if((dim==2 && atom.hasWedgedBond()) || dim!=2){
            if(topographical){  //topographical
                order = orderCIPTopographical(an, idx, m, calculatedChirality, ez, null,hinfo,null);
            }else{              //constitutional
                order = orderCIPConstitutional(an,idx,m,hinfo);
            }
        }
        return calculateChiralirtyFromOrder(order,dim,m,idx,an,ringCount,useOnlyFirstAtom,false);
    }

}
