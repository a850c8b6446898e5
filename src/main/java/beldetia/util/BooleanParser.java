package beldetia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** 
 * Evaluates boolean expressions.
 * <p>
 * The parser expects a boolean expression which may contain whitespaces,
 * parenthesis, the boolean operators <code>or, xor, and, not</code> and
 * the boolean values <code>true, false</code>.
 * <p>
 * Usage:<br>
 * <code>boolean result = BooleanParser.booleanValue(expr);</code><br>
 * In any exceptional case a <code>BadExpressionException</code> is thrown.
 */
public class BooleanParser {

    private static boolean isTrue(String s) throws BadExpressionException {
        // Values are matched without regard to case or surrounding spaces; anything else is
        // rejected.
        s = s.trim().toUpperCase();
        if (s.equals("TRUE"))
            return true;
        if (s.equals("FALSE"))
            return false;
        throw new BadExpressionException();
    }

    private static String notSt(String t1) throws BadExpressionException {
        if (!isTrue(t1)) return "true";
        return "false";
    }

    private static String andSt(String t1, String t2)
        throws BadExpressionException {
        // && skips evaluating t2 when t1 is false, so an invalid t2 is not detected then.
        if (isTrue(t1) && isTrue(t2)) return "true";
        return "false";
    }

    private static String orSt(String t1, String t2)
        throws BadExpressionException {
        // || skips evaluating t2 when t1 is true, so an invalid t2 is not detected then.
        if (isTrue(t1) || isTrue(t2)) return "true";
        return "false";
    }

    private static String xorSt(String t1, String t2)
        throws BadExpressionException {
        if (isTrue(t1) != isTrue(t2)) return "true";
        return "false";
    }

    /**
     * Returns an integer code for the well known operator names
     * (<code>NOT</code>, <code>AND</code>, <code>OR</code>,
     * <code>XOR</code> [case insensitive]), otherwise -1.
     */
    public static int opNum(String s) {
        if (s == null) return -1;
        if (s.length() == 0) return -1;
        s = s.toUpperCase();
        if (s.equals("NOT")) return 0;
        if (s.equals("AND")) return 1;
        if (s.equals("OR")) return 2;
        if (s.equals("XOR")) return 3;
        return -1;
    }

    private static String solve(String s) throws BadExpressionException {
        List<String> words = new ArrayList<>();
        String statement = ""; 
        //The parenthesis scanner loop, inner parts are solved recursively
        int l = 0; //The index of the next '('
        //Search start for the next '(', just after the already solved part
        int p = 0;
        // Parentheses are resolved left to right; p skips the solved text so its result is not
        // scanned again.
        while ((l = s.indexOf('(', p)) >= p) {
            if (l == s.length() - 1) throw new BadExpressionException(); //Unclosed parenthesis at the end
            int lnum = 1, rnum = 0;
            int r = l; //Moves to the matching right parenthesis
            do {
                r++;
                if (s.charAt(r) == '(') lnum++;
                if (s.charAt(r) == ')') rnum++;
                if (r == s.length() - 1 && lnum != rnum) throw new BadExpressionException();
            } while (lnum != rnum && r < s.length());
            if (r == l + 1) throw new BadExpressionException(); //The expression given in parenthesis is void
            String oldPart = s.substring(l + 1, r);
            String s1 = s.substring(0, l);
            String s2 = s.substring(r + 1);
            // The recursive result is padded with spaces so it stays a separate token from its
            // neighbours.
            s = s1 + solve(oldPart);
            p = s.length();
            s += " " + s2;
        }
        StringTokenizer st = new StringTokenizer(s);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            words.add(token);
        }

        //First the negations are solved, right to left
        for (int x = words.size() - 1; x >= 0; x--) {
            String curr = words.get(x);
            // Scanning right to left lets "not not true" resolve the inner negation first.
            if (opNum(curr) == 0) {
                if (x == words.size() - 1) throw new BadExpressionException();
                String next = words.get(x + 1);
                if (opNum(next) >= 0) throw new BadExpressionException();
                String newSt = notSt(next);
                words.set(x, newSt);
                words.remove(x + 1);
            }
        }
        //Then the logical AND is solved
        for (int x = words.size() - 1; x >= 0; x--) {
            String curr = words.get(x);
            if (opNum(curr) == 1) {
                if (x == words.size() - 1) throw new BadExpressionException();
                if (x == 0) throw new BadExpressionException(); //Two operands are needed
                String next = words.get(x + 1);
                String prev = words.get(x - 1);
                if (opNum(next) >= 0) throw new BadExpressionException();
                // Only next is checked for being an operator; prev is not.
                if (opNum(next) >= 0) throw new BadExpressionException();
                String newSt = andSt(prev, next);
                words.set(x - 1, newSt);
                words.remove(x + 1);
                words.remove(x);
            }
        }
        //Finally the logical OR and XOR are solved
        for (int x = 0; x < words.size(); x++) {
            String curr = words.get(x);
            if (opNum(curr) == 2 || opNum(curr) == 3) {
                if (x == words.size() - 1) throw new BadExpressionException();
                if (x == 0) throw new BadExpressionException();
                String next = words.get(x + 1);
                String prev = words.get(x - 1);
                if (opNum(next) >= 0) throw new BadExpressionException();
                if (opNum(next) >= 0) throw new BadExpressionException();
                String newSt = null;
                if (opNum(curr) == 2) newSt = orSt(prev, next);
                else newSt = xorSt(prev, next);
                words.set(x - 1, newSt);
                words.remove(x + 1);
                words.remove(x);
                x--;
            }
        }

        // Any leftover tokens, such as two adjacent values, make the expression invalid.
        if (words.size() != 1)
            throw new BadExpressionException();

        // Spaces keep the result separate from neighbouring text when spliced back by the caller.
        statement = ' ' + words.get(0) + ' ';

        return statement;
    }

    /**
     * Solves the given boolean expression.
     * @param expression The expression to solve
     * @return The value of the expression.
     * @exception BadExpressionException Throwed if the expression contains
     * illegal statement.
     */
    public static boolean booleanValue(String expression)
        throws BadExpressionException {
        String result = solve(expression);
        return isTrue(result);
    }

    public static void main(String[] args) {
        if (args.length > 1) {
            System.err.println("Too many arguments");
            System.exit(1);
        }
        String expression;
        if (args.length == 1) {
            expression = args[0];
        } else {
            // A sample expression used when no argument is given.
            expression = "not(true and (false or true) )";
        }
        String result = null;
        System.out.println("The expression to solve: " + expression);
        try {
            result = solve(expression);
        } catch (BadExpressionException ex) {
            System.err.println("Please check your expression.");
            System.exit(1);
        }
        System.out.println("The result: " + result);
    }

}
