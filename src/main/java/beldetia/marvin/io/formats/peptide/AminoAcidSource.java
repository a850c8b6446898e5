package beldetia.marvin.io.formats.peptide;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The amino acid residues known to the peptide import: three letter name and L-residue
 * SMILES, starting with the backbone N (first attachment) and ending with the carbonyl
 * "C(=O)" (second attachment); "H" and "OH" are the terminal groups.
 */
public class AminoAcidSource {
    /**
     * Created lazily; getInstance is synchronized, so only one instance is built.
     */
    private static AminoAcidSource instance;

    private final Map<String, String> residues = new LinkedHashMap<>();

    private AminoAcidSource() {
        // The entries come in name and SMILES pairs, so the array length must stay even. Joining
        // residues links each C(=O) to the next N: "NCC(=O)" + "N[C@@H](C)C(=O)" + "O" is Gly-Ala.
        String[] t = {
            "Ala", "N[C@@H](C)C(=O)", "Arg", "N[C@@H](CCCNC(N)=N)C(=O)",
            "Asn", "N[C@@H](CC(N)=O)C(=O)", "Asp", "N[C@@H](CC(O)=O)C(=O)",
            "Cys", "N[C@@H](CS)C(=O)", "Gln", "N[C@@H](CCC(N)=O)C(=O)",
            "Glu", "N[C@@H](CCC(O)=O)C(=O)", "Gly", "NCC(=O)",
            "His", "N[C@@H](Cc1c[nH]cn1)C(=O)", "Ile", "N[C@@H]([C@@H](C)CC)C(=O)",
            "Leu", "N[C@@H](CC(C)C)C(=O)", "Lys", "N[C@@H](CCCCN)C(=O)",
            "Met", "N[C@@H](CCSC)C(=O)", "Phe", "N[C@@H](Cc1ccccc1)C(=O)",
            "Pro", "N1CCC[C@H]1C(=O)", "Ser", "N[C@@H](CO)C(=O)",
            "Thr", "N[C@@H]([C@H](O)C)C(=O)", "Trp", "N[C@@H](Cc1c[nH]c2ccccc12)C(=O)",
            "Tyr", "N[C@@H](Cc1ccc(O)cc1)C(=O)", "Val", "N[C@@H](C(C)C)C(=O)",
            "H", "[H]", "OH", "O"};
        // The LinkedHashMap keeps the listed order for getImportNamesWithThreeLetters; a repeated
        // name would keep its later SMILES.
        for (int i = 0; i < t.length; i += 2) {
            residues.put(t[i], t[i + 1]);
        }
    }

    public static synchronized AminoAcidSource getInstance() {
        if (instance == null) {
            instance = new AminoAcidSource();
        }
        return instance;
    }

    /** The names that can be imported, three letter residues and the terminal groups. */
    public String[] getImportNamesWithThreeLetters() {
        // This includes the terminal groups "H" and "OH", which are not three letters long.
        return residues.keySet().toArray(new String[0]);
    }

    /** The L-residue SMILES of a name, or null. */
    String getSmiles(String name) {
        // The lookup is exact and case-sensitive: "ala" gives null.
        return residues.get(name);
    }
}
