package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Path based hashed fingerprints for screening: every linear path of up to a given number of
 * bonds (atom symbols, charges and bond types along the path, the smaller of the two
 * directions) sets a number of bits chosen by its hash.
 */
public class ScreenMol {

    /**
     * @param numberOfBytes size of the fingerprint
     * @param numberOfBonds max number of bonds of a path
     * @param numberOfOnes bits set per path
     * @param flags unused bits of options, -1 for the defaults
     * @param withH whether explicit hydrogen atoms are part of paths
     */
    public static byte[] fingerprint(Molecule mol, int numberOfBytes, int numberOfBonds, int numberOfOnes,
            int flags, boolean withH) {
        // A zero-size fingerprint is returned empty, before any walk.
        byte[] fp = new byte[numberOfBytes];
        int nbits = numberOfBytes * 8;
        if (nbits == 0) {
            return fp;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Hydrogen start atoms are skipped unless withH is set.
            if (withH || mol.getAtom(i).getAtno() != 1) {
                walk(mol, mol.getAtom(i), new boolean[mol.getAtomCount()], new StringBuilder(), new StringBuilder(),
                        numberOfBonds, numberOfOnes, fp, nbits, withH);
            }
        }
        return fp;
    }

    private static void walk(Molecule mol, MolAtom a, boolean[] used, StringBuilder fwd, StringBuilder rev,
            int bondsLeft, int ones, byte[] fp, int nbits, boolean withH) {
        int idx = mol.indexOf(a);
        used[idx] = true;
        String label = label(a);
        int fl = fwd.length(), rl = rev.length();
        fwd.append(label);
        rev.insert(0, label);
        String f = fwd.toString(), r = rev.toString();
        // Hashing the smaller of the two reading directions gives a path the same bits whichever
        // end it was walked from. The seeded Random makes those bits repeatable.
        long seed = (f.compareTo(r) <= 0 ? f : r).hashCode();
        java.util.Random rnd = new java.util.Random(seed);
        for (int k = 0; k < ones; k++) {
            // Draws may coincide, so a path can set fewer than ones bits.
            int bit = rnd.nextInt(nbits);
            // Bit 19 goes to byte 2 (19 >> 3) with mask 8 (1 << (19 & 7)).
            fp[bit >> 3] |= (byte) (1 << (bit & 7));
        }
        if (bondsLeft > 0) {
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                MolAtom o = b.getOtherAtom(a);
                // Atoms already on the path are skipped, so only simple paths are walked and a
                // ring is never closed.
                if (!used[mol.indexOf(o)] && (withH || o.getAtno() != 1)) {
                    String bl = "-" + b.getType() + "-";
                    fwd.append(bl);
                    rev.insert(0, bl);
                    walk(mol, o, used, fwd, rev, bondsLeft - 1, ones, fp, nbits, withH);
                    fwd.setLength(fwd.length() - bl.length());
                    rev.delete(0, bl.length());
                }
            }
        }
        // Undoes this atom's label and mark, so that sibling branches of the caller see the path
        // as it was.
        fwd.setLength(fl);
        rev.delete(0, rev.length() - rl);
        used[idx] = false;
    }

    private static String label(MolAtom a) {
        return a.getAtno() + (a.getCharge() == 0 ? "" : "c" + a.getCharge());
    }
}
