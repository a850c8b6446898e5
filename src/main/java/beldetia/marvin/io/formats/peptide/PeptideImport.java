package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import of peptide sequences, one a line, in three letter ("Ala-Gly-Ser", "H-AlaGlySer-OH",
 * subformat peptide:3) or one letter ("AGS", peptide:1) form; "peptide" tells them apart as the
 * recognizer does. The chain is made of the L-residues of AminoAcidSource, with a free amino
 * and carboxylic acid end.
 */
public class PeptideImport extends SmilesImport {
    /**
     * Index k of ONE_LETTER maps to THREE_LETTER[k] (A to Ala, R to Arg, ...), so both must keep
     * the same order.
     */
    private static final String ONE_LETTER = "ARNDCQEGHILKMFPSTWYV";
    private static final String[] THREE_LETTER = {"Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu",
        "Gly", "His", "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"};

    /** "1", "3" or null (guessed). */
    private String letters;

    @Override
    public void setOptions(String opts) {
        letters = opts;
    }

    @Override
    public boolean readMol(String line, Molecule mol) throws IOException {
        // Only the first whitespace-separated token is read. Leading "H-" and trailing "-OH" are
        // dropped, then every other hyphen: "H-Ala-Gly-OH" becomes "AlaGly".
        String seq = line.trim().split("\\s+")[0];
        String s = seq.startsWith("H-") ? seq.substring(2) : seq;
        s = (s.endsWith("-OH") ? s.substring(0, s.length() - 3) : s).replace("-", "");
        // "3" forces three-letter form, and null lets the recognizer decide on the stripped
        // sequence; any other value, "1" included, reads one-letter codes.
        boolean three = "3".equals(letters)
                || letters == null && PeptideRecognizer.guessPeptideFormat(s).equals("peptide:3");
        AminoAcidSource aas = AminoAcidSource.getInstance();
        StringBuilder smiles = new StringBuilder();
        if (three) {
            // The sequence is cut into three-character chunks. A shorter tail, a wrong case
            // ("ALA") or "H"/"OH" fails here.
            for (int i = 0; i < s.length(); i += 3) {
                String name = s.substring(i, Math.min(i + 3, s.length()));
                String r = name.length() == 3 ? aas.getSmiles(name) : null;
                if (r == null) {
                    throw new MolFormatException("Unknown amino acid " + name + " in " + seq);
                }
                smiles.append(r);
            }
        } else {
            // Only uppercase one-letter codes are accepted.
            for (char c : s.toCharArray()) {
                int k = ONE_LETTER.indexOf(c);
                if (k < 0) {
                    throw new MolFormatException("Unknown amino acid " + c + " in " + seq);
                }
                smiles.append(aas.getSmiles(THREE_LETTER[k]));
            }
        }
        // Nothing left after stripping, as with a blank line or "H--OH", is an error.
        if (smiles.length() == 0) {
            throw new MolFormatException("No amino acid in " + line);
        }
        // The final "O" turns the last C(=O) into the free carboxylic acid end.
        super.readMol(smiles.append("O").toString(), mol);
        // Set after the SMILES import, so the molecule reports "peptide".
        mol.setInputFormat("peptide");
        return true;
    }
}
