package beldetia.formats.recognizer;

import beldetia.naming.n2s.CASNumberConverter;
import beldetia.naming.n2s.Dictionary;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;

import java.util.ArrayList;

/**
 * Drops the "name" format on the first line that holds a character names never use, or when too
 * few lines decode as names.
 */
public class NameRecognizer extends Recognizer {
    
    private static final int NOT_NAME = 0;
    private static final int MAYBE_NAME = 1;
    private static final int SURELY_NAME = 2;
    
    public NameRecognizer(String fmt){}
    
    @Override
    public boolean needsMore() {
        // Keeps reading until at least two lines have decoded as names; one match alone is not
        // taken as enough evidence.
        return (sureNames <= 1);
    }

    private int sureNames = 0;

    @Override
    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        int res = isNameLine(line);

        if (res == SURELY_NAME)
            sureNames++;
        if (recognitionFailed(res, linenum)) {
            reclist.remove("name");
        }
    }
    
    private boolean recognitionFailed(int res, int linenum) {
        if (res == NOT_NAME)
            return true;
        // Past line 10 with at most one decoded name, the candidate is dropped even if every line
        // could still be a name.
        if (linenum > 10 && sureNames <= 1) // we expect to find the name quickly, not at the end of the file 
            return true;
        // On the last line, a file of one line needs one decoded name and longer files need two;
        // otherwise the format is dropped.
        if (isLastLine() && sureNames < Math.min(linenum, 2)) // either we found all names or only one name found
            return true;
        return false;
    }
    
    /**
     * NOT_NAME       if line contains at least one not acceptable character
     * MAYBE_NAME     if every character is acceptable
     * SURELY_NAME    if name can be decoded
     **/
    private int isNameLine(String line) {
        int tab = line.indexOf('\t');
        if (tab != -1) {
            // Only the text before the first tab counts, so "aspirin<TAB>data" is judged on
            // "aspirin" alone.
            line = line.substring(0, tab).trim(); // we extract the primary name
            if (line.length() == 0) // empty but not null - not a name
                return NOT_NAME;
        }
        String[] names = line.split(";");
        // Names are checked from last to first, and the first one that is either rejected or
        // decoded decides the whole line.
        for (int i = names.length;--i >= 0;) {
            int isName = evaluateName(names[i]);
            if (isName == NOT_NAME || isName == SURELY_NAME)
                return isName;
        }
        return MAYBE_NAME;
    }
    
    public static boolean isName(String name) {
        return evaluateName(name) == SURELY_NAME;
    }
    
    /**
     * NOT_NAME       if string contains at least one not acceptable character
     * MAYBE_NAME     if every character is acceptable
     * SURELY_NAME    if name can be decoded
     **/
    private static int evaluateName(String name) {
        if (!canBeName(name))
            return NOT_NAME;
        if (isSurelyName(name))
            return SURELY_NAME;
        return MAYBE_NAME;
    }
        
    private static boolean canBeName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isNameChar(c))
                return false;
        }
        return true;
    }
    
    private static boolean isNameChar(char c) {
        if (Character.isLetter(c)) {
            return true;
        } else if (Character.isDigit(c)) {
            return true;
        } else if (" -+()[]{},.:?$^\'\u2032\"\n\u200b".indexOf(c) != -1) {
            // contains only these special characters
            return true;
        }   
        return false;
    }

    public static boolean isSurelyName(String name) {
        // An empty name counts as decoded, so a line such as "a;" ends up SURELY_NAME on its empty
        // last part.
        if (name.length() == 0) {
            return true;
        }
        if (noNeedToTry(name)) {
            return false;
        }
        if (CASNumberConverter.isCASNumber(name)) {
            return true;
        }
        // Lexing and parsing run on the standardized form, and any exception from them only means
        // this route failed, so the dictionaries are tried next.
        name = Standardize.get(name);
        try {
            // case kept: OPSIN tells the locant N from the prefix n
            ArrayList<Token> tokens = NameLexer.parse(name, true);
            new RevolutionParser().parse(tokens);
            return true;
        } catch (Exception e) {
        }
        if (Dictionary.getTraditionalDict().find(name) != null)
            return true;
        if (Dictionary.getUserDict().find(name) != null)
            return true;
        return false;
    }
    
    static boolean noNeedToTry(String line) {                
        if (line == null)
            return true;
        
        if (SMILESRecognizer.canBeSMILES(line))
            return true;
        
        // The line cannot be empty here, or charAt(0) throws StringIndexOutOfBoundsException.
        char firstChar = line.charAt(0);        
        
        if (firstChar == '<') {             // believed to be XML
            return true;
        } 
        
        if (line.startsWith("  Marvin"))     // believed to be MRV
            return true;
        
        return false;
    }
}
