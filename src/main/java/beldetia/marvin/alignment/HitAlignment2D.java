/*
 * Fits a molecule onto a pattern in the plane from paired atoms. align centres both on the
 * centroids of their paired atoms. It then finds the best rotation in closed form twice, once as
 * is and once with the molecule's y axis mirrored, and keeps the pose with the lower RMSD.
 * getRotatedMoleculeAndFlipBonds applies that pose to every atom of the molecule, keeping z, and
 * swaps wedge directions when the mirror was chosen. The pattern and the molecule must be set
 * before align.
 */
package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * 2D alignment of a molecule onto a pattern by atom pairs (pattern index, molecule index):
 * the best rotation, with or without mirroring, and translation in the plane.
 */
public class HitAlignment2D {

    private final Molecule pattern;
    private Molecule mol;
    private double cos, sin, rmsd;
    private boolean mirror;
    private double[] cp = new double[2];
    private double[] cm = new double[2];

    public HitAlignment2D(Molecule pattern) {
        this.pattern = pattern;
    }

    public void setMoleculeToRotate(Molecule m) {
        mol = m;
    }

    public void align(int[][] pairs) throws AlignmentException {
        if (pairs.length == 0) {
            throw new AlignmentException("No atoms to align.");
        }
        int n = pairs.length;
        cp = new double[2];
        cm = new double[2];
        for (int[] pr : pairs) {
            MolAtom a = pattern.getAtom(pr[0]);
            MolAtom b = mol.getAtom(pr[1]);
            cp[0] += a.getX() / n;
            cp[1] += a.getY() / n;
            cm[0] += b.getX() / n;
            cm[1] += b.getY() / n;
        }
        // Starting at infinity means the unmirrored try is always kept. The mirrored one replaces
        // it only if lower by more than 1e-9, so ties stay unmirrored.
        rmsd = Double.POSITIVE_INFINITY;
        for (int m = 0; m < 2; m++) {
            double sxx = 0, sxy = 0;
            for (int[] pr : pairs) {
                MolAtom a = pattern.getAtom(pr[0]);
                MolAtom b = mol.getAtom(pr[1]);
                double px = a.getX() - cp[0], py = a.getY() - cp[1];
                double qx = b.getX() - cm[0], qy = (b.getY() - cm[1]) * (m == 1 ? -1 : 1);
                sxx += qx * px + qy * py;
                sxy += qx * py - qy * px;
            }
            // This angle minimises the squared distances. For example, pattern atoms at (1,0) and
            // (-1,0) paired with molecule atoms at (0,1) and (0,-1) give sxx = 0 and sxy = -2.
            // That makes t = -90 degrees, which turns (0,1) onto (1,0) with RMSD 0.
            double t = Math.atan2(sxy, sxx);
            double c = Math.cos(t), s = Math.sin(t), sum = 0;
            for (int[] pr : pairs) {
                MolAtom a = pattern.getAtom(pr[0]);
                MolAtom b = mol.getAtom(pr[1]);
                double qx = b.getX() - cm[0], qy = (b.getY() - cm[1]) * (m == 1 ? -1 : 1);
                double dx = c * qx - s * qy + cp[0] - a.getX();
                double dy = s * qx + c * qy + cp[1] - a.getY();
                sum += dx * dx + dy * dy;
            }
            double r = Math.sqrt(sum / n);
            if (r < rmsd - 1e-9) {
                rmsd = r;
                cos = c;
                sin = s;
                mirror = m == 1;
            }
        }
    }

    public double rmsd() {
        return rmsd;
    }

    /** Moves the molecule to the aligned position; when mirrored, wedges are flipped. */
    public Molecule getRotatedMoleculeAndFlipBonds() {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            double qx = a.getX() - cm[0], qy = (a.getY() - cm[1]) * (mirror ? -1 : 1);
            a.setXYZ(cos * qx - sin * qy + cp[0], sin * qx + cos * qy + cp[1], a.getZ());
        }
        if (mirror) {
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                // Only UP and DOWN wedges in the first stereo field change; other values there are
                // left alone.
                int s = b.getFlags() & MolBond.STEREO1_MASK;
                if (s == MolBond.UP || s == MolBond.DOWN) {
                    b.setFlags(s ^ (MolBond.UP | MolBond.DOWN), MolBond.STEREO1_MASK);
                }
            }
        }
        return mol;
    }
}
