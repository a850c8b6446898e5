/*
 * Keeps hydrogen positions keyed by atom index instead of by atom object, so they can be written
 * as text and later mapped onto the atoms of a molecule. The map constructor turns atoms into
 * indexes through the molecule, and getMap turns indexes back into atoms. toString and the string
 * constructor are inverse forms, and cloning goes through that round trip.
 */
package beldetia.struc.prop;

import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The 3D coordinates of the hydrogens removed from heavy atoms, kept by atom index so that
 * adding the hydrogens again can put them back. String form: "i:x,y,z;x,y,z|j:...".
 */
public class MHCoords3DProp extends MProp {
    private static final long serialVersionUID = 1L;

    /**
     * Sorted by index, so toString writes atoms in ascending index order.
     */
    private final TreeMap<Integer, DPoint3[]> coords = new TreeMap<Integer, DPoint3[]>();

    /** Stores the map of atoms of mol to their hydrogen positions. */
    public MHCoords3DProp(Map<MolAtom, DPoint3[]> map, MoleculeGraph mol) {
        for (Map.Entry<MolAtom, DPoint3[]> e : map.entrySet()) {
            // Atoms not found in mol give a negative index and are left out.
            int i = mol.indexOf(e.getKey());
            if (i >= 0) {
                coords.put(i, e.getValue());
            }
        }
    }

    public MHCoords3DProp(String s) {
        try {
            // Atom entries are split on '|', and blank entries are skipped, so an empty string
            // yields no coordinates.
            for (String atom : s.trim().split("\\|")) {
                if (atom.trim().length() == 0) {
                    continue;
                }
                // Without a ':' k is -1 and substring(0, -1) throws, which ends up as
                // IllegalArgumentException.
                int k = atom.indexOf(':');
                String[] pts = atom.substring(k + 1).split(";");
                DPoint3[] p = new DPoint3[pts.length];
                for (int j = 0; j < pts.length; j++) {
                    String[] c = pts[j].split(",");
                    // Each point needs at least three comma-separated parts; "3:0,1,2;1.5,0,0"
                    // gives atom 3 two points, and a point with two parts throws an index
                    // exception.
                    p[j] = new DPoint3(Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim()),
                                       Double.parseDouble(c[2].trim()));
                }
                coords.put(Integer.parseInt(atom.substring(0, k).trim()), p);
            }
        } catch (RuntimeException ex) {
            // Any parse failure, whether a number, a missing part or a missing colon, is reported
            // as one IllegalArgumentException.
            throw new IllegalArgumentException("invalid hydrogen coordinates: " + s);
        }
    }

    /** The hydrogen positions by the atoms of mol; atoms beyond its size are left out. */
    public Map<MolAtom, DPoint3[]> getMap(MoleculeGraph mol) {
        Map<MolAtom, DPoint3[]> m = new HashMap<MolAtom, DPoint3[]>();
        for (Map.Entry<Integer, DPoint3[]> e : coords.entrySet()) {
            // Indexes at or beyond the atom count are skipped, e.g. index 5 in a 5-atom molecule.
            if (e.getKey() < mol.getAtomCount()) {
                m.put(mol.getAtom(e.getKey()), e.getValue());
            }
        }
        return m;
    }

    public Object getPropValue() {
        return coords;
    }

    public String getPropType() {
        return "MHCoords3D";
    }

    public boolean isValid() {
        // Valid only when at least one atom has coordinates.
        return !coords.isEmpty();
    }

    public MProp cloneProp() {
        // The round trip through text gives the clone new point objects and arrays.
        return new MHCoords3DProp(toString());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, DPoint3[]> e : coords.entrySet()) {
            sb.append(sb.length() > 0 ? "|" : "").append(e.getKey()).append(':');
            DPoint3[] p = e.getValue();
            for (int j = 0; j < p.length; j++) {
                // Points are separated by ';' and coordinates by ',', matching what the string
                // constructor splits.
                sb.append(j > 0 ? ";" : "").append(p[j].x).append(',').append(p[j].y).append(',').append(p[j].z);
            }
        }
        return sb.toString();
    }
}
