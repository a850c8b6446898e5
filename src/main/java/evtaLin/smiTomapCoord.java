package evtaLin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IRingSet;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Finds a molecule's place on a map: its 42 MQN counts (molecular quantum numbers) projected
 * onto the map's two axes. The axes come from the resource /maps/&lt;db&gt;.&lt;map&gt;.txt:
 * lines "x w1..w42" and "y w1..w42" (weights of the counts) and "xrange min max",
 * "yrange min max" (the axis values at the map's edges; y grows upwards).
 *
 * The counts, in order (Kekule structure, hydrogens not counted as atoms):
 * atoms c f cl br i s p, acyclic N, cyclic N, acyclic O, cyclic O, heavy atoms;
 * acceptor sites (O 2, N 1), acceptor atoms (O, uncharged N), donor sites (H on N, O), donor
 * atoms, negative charges, positive charges; bonds acyclic single/double/triple, cyclic
 * single/double/triple, rotatable; acyclic nodes of 1, 2, 3, 4 heavy neighbours, cyclic nodes
 * of 2, 3, 4; smallest-set rings of size 3 to 9 and 10 or more; atoms and bonds shared by
 * rings.
 */
public class smiTomapCoord {

    public static final int MQN_COUNT = 42;

    private final String smiles;
    private final String dbName;
    private final String mapName;
    /**
     * Width and height in pixels of the square map; coordinates run from 0 to mapSize - 1.
     */
    private final int mapSize;

    public smiTomapCoord(String smiles, String dbName, String mapName, int mapSize) {
        this.smiles = smiles;
        this.dbName = dbName;
        this.mapName = mapName;
        this.mapSize = mapSize;
    }

    /** Returns {x, y}, inside the map. */
    public int[] getCoordForYourMol() throws CDKException, IOException {
        // A SMILES that does not parse throws CDKException here.
        int[] mqn = mqn(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
        double[][] axes = readMap();
        double vx = 0, vy = 0;
        for (int i = 0; i < MQN_COUNT; i++) {
            vx += axes[0][i] * mqn[i];
            vy += axes[1][i] * mqn[i];
        }
        // Linear scaling: with xrange 0..100 and mapSize 500, vx 50 gives round(0.5 * 499) = 250.
        int x = (int) Math.round((vx - axes[2][0]) / (axes[2][1] - axes[2][0]) * (mapSize - 1));
        // y is measured down from ymax because screen rows grow downwards; vy = ymax gives row 0.
        int y = (int) Math.round((axes[3][1] - vy) / (axes[3][1] - axes[3][0]) * (mapSize - 1));
        // Values outside the ranges land on the edge of the map.
        return new int[] {clamp(x), clamp(y)};
    }

    private int clamp(int v) {
        return Math.max(0, Math.min(mapSize - 1, v));
    }

    /** Rows: x weights, y weights, {xmin, xmax}, {ymin, ymax}. */
    private double[][] readMap() throws IOException {
        String res = "/maps/" + dbName + "." + mapName + ".txt";
        InputStream in = smiTomapCoord.class.getResourceAsStream(res);
        if (in == null) {
            throw new IOException("No map data " + res);
        }
        double[][] axes = new double[4][];
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Fields are separated by whitespace; the first field names the row.
                String[] f = line.trim().split("\\s+");
                int row = f[0].equals("x") ? 0 : f[0].equals("y") ? 1 : f[0].equals("xrange") ? 2 : f[0].equals("yrange") ? 3 : -1;
                // Lines with another first word are ignored; a repeated key replaces the earlier
                // row.
                if (row < 0) {
                    continue;
                }
                axes[row] = new double[f.length - 1];
                for (int i = 1; i < f.length; i++) {
                    axes[row][i - 1] = Double.parseDouble(f[i]);
                }
            }
        }
        // Every row must be present and of its exact length, or the map is rejected.
        if (axes[0] == null || axes[0].length != MQN_COUNT || axes[1] == null || axes[1].length != MQN_COUNT
                || axes[2] == null || axes[2].length != 2 || axes[3] == null || axes[3].length != 2) {
            throw new IOException("Bad map data " + res);
        }
        return axes;
    }

    /** The 42 MQN counts of the molecule, in the order of the class comment. */
    static int[] mqn(IAtomContainer mol) {
        int[] q = new int[MQN_COUNT];
        // The ring flags must be set before the isInRing checks below.
        Cycles.markRingAtomsAndBonds(mol);
        for (IAtom a : mol.atoms()) {
            String s = a.getSymbol();
            // Explicit hydrogens and atoms without an atomic number are not counted as atoms.
            if (a.getAtomicNumber() == null || a.getAtomicNumber() <= 1) {
                continue;
            }
            boolean ring = a.isInRing();
            int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
            int deg = 0;
            for (IAtom nb : mol.getConnectedAtomsList(a)) {
                if (nb.getAtomicNumber() != null && nb.getAtomicNumber() > 1) {
                    deg++;
                } else {
                    // Hydrogen neighbours, and those without an atomic number, are added to the H
                    // count.
                    h++;
                }
            }
            int charge = a.getFormalCharge() == null ? 0 : a.getFormalCharge();
            switch (s) {
                case "C": q[0]++; break;
                case "F": q[1]++; break;
                case "Cl": q[2]++; break;
                case "Br": q[3]++; break;
                case "I": q[4]++; break;
                case "S": q[5]++; break;
                case "P": q[6]++; break;
                // N and O split on ring membership: acyclic at 7 and 9, cyclic at 8 and 10.
                case "N": q[ring ? 8 : 7]++; break;
                case "O": q[ring ? 10 : 9]++; break;
                default: break;
            }
            q[11]++;
            if (s.equals("O")) {
                // Each O counts as 2 acceptor sites; an N counts only when it is not positive.
                q[12] += 2;
                q[13]++;
            } else if (s.equals("N") && charge <= 0) {
                q[12]++;
                q[13]++;
            }
            if ((s.equals("N") || s.equals("O")) && h > 0) {
                q[14] += h;
                q[15]++;
            }
            if (charge < 0) {
                // A negative charge adds its size, so a -2 atom adds 2.
                q[16] -= charge;
            } else if (charge > 0) {
                q[17] += charge;
            }
            // Acyclic nodes with 1 to 4 heavy neighbours go to 25..28, cyclic ones with 2 to 4 to
            // 29..31.
            if (!ring && deg >= 1 && deg <= 4) {
                q[24 + deg]++;
            } else if (ring && deg >= 2 && deg <= 4) {
                q[27 + deg]++;
            }
        }
        for (IBond b : mol.bonds()) {
            IAtom a1 = b.getBegin(), a2 = b.getEnd();
            // Bonds to hydrogen are skipped.
            if (a1.getAtomicNumber() <= 1 || a2.getAtomicNumber() <= 1) {
                continue;
            }
            // A missing order counts as single; orders outside 1..3 add no bond count.
            int order = b.getOrder() == null ? 1 : b.getOrder().numeric();
            if (order >= 1 && order <= 3) {
                // Acyclic orders 1 to 3 go to 18..20, cyclic ones to 21..23.
                q[(b.isInRing() ? 21 : 18) + order - 1]++;
            }
            // Rotatable: an acyclic single bond between two atoms that each have another heavy
            // neighbour.
            if (!b.isInRing() && order == 1 && heavyDegree(mol, a1) > 1 && heavyDegree(mol, a2) > 1) {
                q[24]++;
            }
        }
        IRingSet rings = Cycles.sssr(mol).toRingSet();
        for (IAtomContainer r : rings.atomContainers()) {
            int size = r.getAtomCount();
            // Ring size 3 goes to 32, 9 to 38, and 10 or more to 39.
            q[size >= 10 ? 39 : 29 + size]++;
        }
        for (IAtom a : mol.atoms()) {
            // An atom or bond in more than one smallest ring counts as shared.
            if (rings.getRings(a).getAtomContainerCount() > 1) {
                q[40]++;
            }
        }
        for (IBond b : mol.bonds()) {
            if (rings.getRings(b).getAtomContainerCount() > 1) {
                q[41]++;
            }
        }
        return q;
    }

    /**
     * Counts only neighbours heavier than hydrogen.
     */
    private static int heavyDegree(IAtomContainer mol, IAtom a) {
        int d = 0;
        for (IAtom nb : mol.getConnectedAtomsList(a)) {
            if (nb.getAtomicNumber() > 1) {
                d++;
            }
        }
        return d;
    }
}
