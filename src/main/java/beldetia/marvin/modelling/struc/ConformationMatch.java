package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Selects the distinct low energy conformations from a structure stream. A candidate (optimized
 * first with opt) is dropped if its energy is above the lowest by more than the energy window;
 * if its heavy atom RMS distance after superposition to a kept one is below the match limit, the
 * lower energy one of the two is kept. The search stops after countLimit candidates in a row
 * without a new conformation, at the end of the stream, at the maximum number of conformations
 * or when cancelled. Kept conformations carry their energy in the "energy" property.
 */
public class ConformationMatch {

    private final StructureStream stream;
    private final Molecule mol;
    /**
     * Must be set before run(), because every candidate is scored with it.
     */
    private ForceField ff;
    private double energyWindow = Double.POSITIVE_INFINITY;
    private boolean opt = false;
    private boolean hasConformations = false;
    private boolean automatic = false;
    private Canceller canceller = null;
    private int maxNumberOfConformations = Integer.MAX_VALUE;
    private long countLimit = 100;
    private double matchLimit = 0.4;

    private final ArrayList<Molecule> kept = new ArrayList<Molecule>();
    private final ArrayList<Double> energies = new ArrayList<Double>();
    private final ArrayList<Molecule> handedOut = new ArrayList<Molecule>();

    public ConformationMatch(StructureStream stream, Molecule mol) {
        this.stream = stream;
        this.mol = mol;
    }

    public void setFf(ForceField ff) { this.ff = ff; }
    public void setEnergyWindow(double w) { energyWindow = w; }
    public void setOpt(boolean opt) { this.opt = opt; }
    /** The stream gives ready conformations (read from a file), not generated ones. */
    public void setHasConformations(boolean b) { hasConformations = b; }
    /** Automatic mode: the count limit is already scaled by the caller. */
    public void setAutomatic(boolean b) { automatic = b; }
    public void setCanceller(Canceller c) { canceller = c; }
    public void setMaxNumberOfConformations(int n) { maxNumberOfConformations = n; }
    public void setCountLimit(long n) { countLimit = n; }
    public void setMatchLimit(double d) { matchLimit = d; }

    /**
     * Runs on the caller's thread. consider() and the getters are synchronized, so results can be
     * fetched from another thread meanwhile.
     */
    public void run() {
        // Counts candidates in a row that did not become new conformations. It is reset on each
        // new one.
        long misses = 0;
        while (stream.hasNext() && misses < countLimit && (canceller == null || !canceller.isCancelled())) {
            Molecule c = stream.next();
            if (c == null) {
                break;
            }
            // With opt, the candidate's coordinates are changed by the optimization before it is
            // compared.
            double e = opt ? ff.optimize(c) : ff.energy(c);
            if (consider(c, e)) {
                misses = 0;
            } else {
                misses++;
            }
            // Ready conformations from files are all read. The maximum ends the loop only for
            // generated streams, while consider() still refuses new ones at the maximum.
            if (!hasConformations && kept.size() >= maxNumberOfConformations) {
                break;
            }
        }
    }

    /** True if c became a new conformation. */
    private synchronized boolean consider(Molecule c, double e) {
        // With nothing kept, lowest is infinite, so the first candidate always passes the window.
        double lowest = Double.POSITIVE_INFINITY;
        for (double x : energies) {
            lowest = Math.min(lowest, x);
        }
        if (e > lowest + energyWindow) {
            return false;
        }
        // A match with a kept one never counts as new. If the candidate is lower in energy it
        // takes that place, and a new lowest can push others out of the window.
        for (int i = 0; i < kept.size(); i++) {
            if (rms(kept.get(i), c) < matchLimit) {
                if (e < energies.get(i)) {
                    c.setProperty("energy", Double.toString(e));
                    kept.set(i, c);
                    energies.set(i, e);
                    for (int j = kept.size() - 1; j >= 0; j--) {
                        if (energies.get(j) > Math.min(lowest, e) + energyWindow) {
                            kept.remove(j);
                            energies.remove(j);
                        }
                    }
                }
                return false;
            }
        }
        if (kept.size() >= maxNumberOfConformations) {
            return false;
        }
        c.setProperty("energy", Double.toString(e));
        kept.add(c);
        energies.add(e);
        // drop the ones that fell out of the window
        double low = Math.min(lowest, e);
        // Example: window 3, kept energies 0 and 2.5, new one at -1. The limit becomes 2, so the
        // 2.5 one is dropped.
        for (int i = kept.size() - 1; i >= 0; i--) {
            if (energies.get(i) > low + energyWindow) {
                kept.remove(i);
                energies.remove(i);
            }
        }
        return kept.contains(c);
    }

    /** The conformations kept so far and not returned by an earlier call. */
    public synchronized Molecule[] getRemainingConformations() {
        // A kept conformation that was replaced by a lower energy match is a new object, so it is
        // returned again.
        ArrayList<Molecule> r = new ArrayList<Molecule>();
        for (Molecule m : kept) {
            // handedOut grows with every returned conformation and is never cleared.
            if (!handedOut.contains(m)) {
                r.add(m);
                handedOut.add(m);
            }
        }
        return r.toArray(new Molecule[r.size()]);
    }

    /** The kept conformations in increasing energy. */
    public synchronized Molecule[] getConformations() {
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < kept.size(); i++) {
            order.add(i);
        }
        // List.sort is stable, so equal energies keep the order in which they were kept.
        order.sort(Comparator.comparingDouble(energies::get));
        Molecule[] r = new Molecule[order.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = kept.get(order.get(i));
        }
        return r;
    }

    /** Heavy atom RMS distance after optimal superposition (Kabsch); infinite if not comparable. */
    static double rms(Molecule a, Molecule b) {
        // Atoms are paired by index, so both need the same atom order. Extra atoms of the longer
        // molecule are ignored.
        int n = Math.min(a.getAtomCount(), b.getAtomCount());
        ArrayList<double[]> p = new ArrayList<double[]>();
        ArrayList<double[]> q = new ArrayList<double[]>();
        for (int i = 0; i < n; i++) {
            MolAtom x = a.getAtom(i);
            MolAtom y = b.getAtom(i);
            if (x.getAtno() != y.getAtno()) {
                // Different elements at one index can never match.
                return Double.POSITIVE_INFINITY;
            }
            if (x.getAtno() != 1) {
                p.add(new double[] {x.getX(), x.getY(), x.getZ()});
                q.add(new double[] {y.getX(), y.getY(), y.getZ()});
            }
        }
        // Without heavy atoms the lists are empty and the result is infinite, so such molecules
        // never match.
        return Superposition.rms(p, q);
    }
}
