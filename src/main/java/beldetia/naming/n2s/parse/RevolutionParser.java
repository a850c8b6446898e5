package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Token;
import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

import java.util.List;

/**
 * Parses a systematic chemical name; the name is handed to OPSIN.
 */
public class RevolutionParser {

    /**
     * Returns the SMILES of the named structure.
     * @throws IllegalArgumentException if the words are not a name OPSIN understands
     */
    public String parse(List<Token> tokens) {
        // The words are joined back with single spaces, the separator NameLexer split them on.
        StringBuilder name = new StringBuilder();
        for (Token t : tokens) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(t.getText());
        }
        OpsinResult r = NameToStructure.getInstance().parseChemicalName(name.toString());
        // A result without SMILES also counts as a failure, so null is never returned.
        if (r.getStatus() == OpsinResult.OPSIN_RESULT_STATUS.FAILURE || r.getSmiles() == null) {
            throw new IllegalArgumentException(r.getMessage());
        }
        return r.getSmiles();
    }
}
