/*
 * Compiles a Chemical Terms expression once into a tree of evaluation closures, then evaluates
 * that tree against a context as often as needed. The constructor tokenizes the text, and a
 * recursive-descent parser (parseOr down to parsePrimary) reads the tokens through the shared pos
 * cursor and builds Node lambdas; every token must be consumed. Evaluation walks those closures,
 * and call takes reaction counts from a ReactionContext and molecule properties from the Molecule
 * or from a CDK container built from it. Value types are checked only at evaluation, by num, bool,
 * arith and compare.
 */
package beldetia.jep;

import beldetia.calculations.clean.CdkConvert;
import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.descriptors.molecular.HBondAcceptorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondDonorCountDescriptor;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A compiled Chemical Terms expression. The language: numbers, 'strings' or "strings",
 * + - * / ^, comparisons (&lt; &lt;= &gt; &gt;= == !=), &amp;&amp; || !, parentheses and
 * functions. Molecule functions: atomCount() (with implicit H), atomCount(atno or symbol),
 * bondCount(), ringCount(), aromaticAtomCount(), fragmentCount(), mass(), formula(),
 * donorCount(), acceptorCount(), match(SMARTS). Reaction functions: reactantCount(),
 * productCount(). Any context: abs, sqrt, round, min, max. Molecule properties are computed by
 * the CDK.
 */
public class ChemJEP {

    /**
     * Function names are checked against these lists at parse time: an unknown name is rejected,
     * and molecule or reaction functions are refused when the compile-time context class cannot
     * supply them; math functions pass for any context.
     */
    private static final List<String> MOL_FUNCTIONS = Arrays.asList("atomCount", "bondCount", "ringCount",
            "aromaticAtomCount", "fragmentCount", "mass", "formula", "donorCount", "acceptorCount", "match");
    private static final List<String> RXN_FUNCTIONS = Arrays.asList("reactantCount", "productCount");
    private static final List<String> MATH_FUNCTIONS = Arrays.asList("abs", "sqrt", "round", "min", "max");

    /**
     * One compiled subexpression; eval can still throw ParseException at evaluation time when a
     * value has the wrong type for its operator or function.
     */
    private interface Node {
        Object eval(ChemContext c) throws ParseException;
    }

    private final String expression;
    private final Node root;
    /**
     * Parse state used only while the constructor runs: the token array and the index of the next
     * unread token, advanced by accept and parsePrimary.
     */
    private String[] tokens;
    private int pos;

    /**
     * A null contextClass skips the context check of function names, so only syntax and known
     * names are verified. Leftover tokens mean the grammar stopped early: for "1 2" it parses 1,
     * leaves 2 and throws here.
     */
    ChemJEP(String expression, Class<? extends ChemContext> contextClass) throws ParseException {
        this.expression = expression;
        tokens = tokenize(expression);
        pos = 0;
        root = parseOr(contextClass);
        if (pos < tokens.length) {
            throw new ParseException("Unexpected \"" + tokens[pos] + "\" in " + expression);
        }
    }

    public Object evaluate(ChemContext c) throws ParseException {
        return root.eval(c);
    }

    public String toString() {
        return expression;
    }

    /**
     * String tokens keep a leading double quote as a marker, so 'CC' and "CC" both become "CC and
     * are never taken for an identifier.
     */
    private static String[] tokenize(String s) throws ParseException {
        ArrayList<String> t = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || c == '.') {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'
                        || ((s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < s.length()))) {
                    j++;
                }
                t.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                    j++;
                }
                t.add(s.substring(i, j));
                i = j;
            } else if (c == '"' || c == '\'') {
                // A string runs to the next occurrence of the same quote; there is no escape, so
                // that quote character cannot appear inside it.
                int j = s.indexOf(c, i + 1);
                if (j < 0) {
                    throw new ParseException("Unterminated string in " + s);
                }
                t.add("\"" + s.substring(i + 1, j));
                i = j + 1;
            } else {
                // Two-character operators are tried first so that <= is not split into < and =; a
                // lone = or & matches nothing and is rejected.
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (Arrays.asList("<=", ">=", "==", "!=", "&&", "||").contains(two)) {
                    t.add(two);
                    i += 2;
                } else if ("+-*/^()<>!,".indexOf(c) >= 0) {
                    t.add(String.valueOf(c));
                    i++;
                } else {
                    throw new ParseException("Unexpected character '" + c + "' in " + s);
                }
            }
        }
        return t.toArray(new String[t.size()]);
    }

    private boolean accept(String t) {
        if (pos < tokens.length && tokens[pos].equals(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) throws ParseException {
        if (!accept(t)) {
            throw new ParseException("\"" + t + "\" expected in " + expression);
        }
    }

    /**
     * Precedence from lowest: ||, &&, one comparison, + and -, * and /, then unary - and ! with ^
     * binding tighter. The operands are copied into a and b because l is reassigned in the loop
     * and lambdas need effectively final variables; Java's || leaves the right side unevaluated
     * when the left is true.
     */
    private Node parseOr(Class<? extends ChemContext> cc) throws ParseException {
        Node l = parseAnd(cc);
        while (accept("||")) {
            Node a = l, b = parseAnd(cc);
            l = c -> bool(a.eval(c)) || bool(b.eval(c));
        }
        return l;
    }

    private Node parseAnd(Class<? extends ChemContext> cc) throws ParseException {
        Node l = parseCompare(cc);
        while (accept("&&")) {
            Node a = l, b = parseCompare(cc);
            l = c -> bool(a.eval(c)) && bool(b.eval(c));
        }
        return l;
    }

    /**
     * Only one comparison is allowed: after the first operator it returns, so in 1 < 2 < 3 the
     * second < stays unread and the constructor throws.
     */
    private Node parseCompare(Class<? extends ChemContext> cc) throws ParseException {
        Node l = parseSum(cc);
        for (String op : new String[] {"<=", ">=", "==", "!=", "<", ">"}) {
            if (accept(op)) {
                Node a = l, b = parseSum(cc);
                return c -> compare(op, a.eval(c), b.eval(c));
            }
        }
        return l;
    }

    /**
     * Left-associative: each new node wraps the previous l, so 10 - 3 - 2 builds (10 - 3) - 2 = 5.
     */
    private Node parseSum(Class<? extends ChemContext> cc) throws ParseException {
        Node l = parseProduct(cc);
        while (true) {
            Node a = l;
            if (accept("+")) {
                Node b = parseProduct(cc);
                l = c -> arith('+', a.eval(c), b.eval(c));
            } else if (accept("-")) {
                Node b = parseProduct(cc);
                l = c -> arith('-', a.eval(c), b.eval(c));
            } else {
                return l;
            }
        }
    }

    /**
     * Groups left to right the same way: 8 / 4 / 2 gives 1.0.
     */
    private Node parseProduct(Class<? extends ChemContext> cc) throws ParseException {
        Node l = parseUnary(cc);
        while (true) {
            Node a = l;
            if (accept("*")) {
                Node b = parseUnary(cc);
                l = c -> arith('*', a.eval(c), b.eval(c));
            } else if (accept("/")) {
                Node b = parseUnary(cc);
                l = c -> arith('/', a.eval(c), b.eval(c));
            } else {
                return l;
            }
        }
    }

    /**
     * Unary minus applies to everything after it, so -2^2 is -(2^2) = -4.0, and ^ takes a unary
     * operand on its right, making it right-associative: 2^3^2 = 2^9 = 512.0. Negation computes 0
     * - x, so an Integer operand stays Integer.
     */
    private Node parseUnary(Class<? extends ChemContext> cc) throws ParseException {
        if (accept("-")) {
            Node a = parseUnary(cc);
            return c -> arith('-', 0, a.eval(c));
        }
        if (accept("!")) {
            Node a = parseUnary(cc);
            return c -> !bool(a.eval(c));
        }
        Node base = parsePrimary(cc);
        if (accept("^")) {
            Node e = parseUnary(cc);
            return c -> arith('^', base.eval(c), e.eval(c));
        }
        return base;
    }

    /**
     * A token is resolved in this order: parenthesis, string literal, number, boolean, function
     * call. An identifier is accepted only as a function name followed by (, so there are no
     * variables.
     */
    private Node parsePrimary(Class<? extends ChemContext> cc) throws ParseException {
        if (pos >= tokens.length) {
            throw new ParseException("Unexpected end of " + expression);
        }
        String t = tokens[pos++];
        if (t.equals("(")) {
            Node n = parseOr(cc);
            expect(")");
            return n;
        }
        if (t.startsWith("\"")) {
            String s = t.substring(1);
            return c -> s;
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
            try {
                // All-digit tokens become Integer and anything else Double: 12 is Integer, 12.0
                // and 1e3 are Double. An all-digit value beyond the int range or a group such as
                // 1.2.3 raises NumberFormatException and is reported as a bad number.
                Number v = t.matches("\\d+") ? (Number) Integer.valueOf(t) : (Number) Double.valueOf(t);
                return c -> v;
            } catch (NumberFormatException e) {
                throw new ParseException("Bad number " + t + " in " + expression);
            }
        }
        if (t.equals("true") || t.equals("false")) {
            Boolean b = Boolean.valueOf(t);
            return c -> b;
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
            throw new ParseException("Unexpected \"" + t + "\" in " + expression);
        }
        expect("(");
        ArrayList<Node> args = new ArrayList<Node>();
        // Arguments are parsed before the name is checked, and their count is not checked here; a
        // missing numeric argument only fails in num at evaluation.
        if (!accept(")")) {
            do {
                args.add(parseOr(cc));
            } while (accept(","));
            expect(")");
        }
        boolean mol = MOL_FUNCTIONS.contains(t), rxn = RXN_FUNCTIONS.contains(t);
        if (!mol && !rxn && !MATH_FUNCTIONS.contains(t)) {
            throw new ParseException("Unknown function: " + t);
        }
        if (cc != null && ((mol && !MolContext.class.isAssignableFrom(cc))
                || (rxn && !ReactionContext.class.isAssignableFrom(cc)))) {
            throw new ParseException("Function " + t + " is not defined for " + cc.getSimpleName());
        }
        Node[] a = args.toArray(new Node[args.size()]);
        return c -> call(t, a, c);
    }

    /**
     * All arguments are evaluated left to right before dispatch. Math and reaction functions are
     * answered from the values or the ReactionContext; the rest need a MolContext, and its
     * molecule is converted to a configured CDK container on each call.
     */
    private static Object call(String f, Node[] args, ChemContext c) throws ParseException {
        Object[] v = new Object[args.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = args[i].eval(c);
        }
        switch (f) {
            case "abs": return Math.abs(num(v, 0));
            case "sqrt": return Math.sqrt(num(v, 0));
            case "round": return (int) Math.round(num(v, 0));
            case "min": return Math.min(num(v, 0), num(v, 1));
            case "max": return Math.max(num(v, 0), num(v, 1));
            case "reactantCount": return ((ReactionContext) c).getReactants().length;
            case "productCount": return ((ReactionContext) c).getProducts().length;
            default: break;
        }
        if (!(c instanceof MolContext)) {
            throw new ParseException("Function " + f + " needs a molecule.");
        }
        Molecule mol = ((MolContext) c).getMolecule();
        IAtomContainer ac = CdkConvert.configure(CdkConvert.toCdk(mol));
        switch (f) {
            case "bondCount": return mol.getBondCount();
            case "ringCount": return mol.getSSSR().length;
            case "fragmentCount": return mol.getFragCount();
            case "mass": return AtomContainerManipulator.getMass(ac, AtomContainerManipulator.MolWeight);
            case "formula": return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(ac));
            case "donorCount": return ((IntegerResult) new HBondDonorCountDescriptor().calculate(ac).getValue()).intValue();
            case "acceptorCount": return ((IntegerResult) new HBondAcceptorCountDescriptor().calculate(ac).getValue()).intValue();
            // Takes exactly one string argument, the SMARTS pattern, and returns a Boolean telling
            // whether it matches the molecule.
            case "match":
                if (v.length != 1 || !(v[0] instanceof String)) {
                    throw new ParseException("match needs a SMARTS string.");
                }
                try {
                    return SmartsPattern.create((String) v[0]).matches(ac);
                } catch (IllegalArgumentException e) {
                    throw new ParseException("Bad SMARTS: " + v[0]);
                }
            case "aromaticAtomCount": {
                int n = 0;
                for (IAtom a : ac.atoms()) {
                    n += a.isAromatic() ? 1 : 0;
                }
                return n;
            }
            // Only atomCount reaches here, since parsePrimary rejects unknown names. With no
            // argument each atom counts with its implicit hydrogens; with an atomic number or
            // symbol only matching atoms count, plus the implicit hydrogens when the argument
            // means hydrogen. For ethanol held as C, C, O with implicit H: atomCount() = 3 + 6 =
            // 9, atomCount("C") = 2, atomCount(1) = 6.
            default: { // atomCount
                int n = 0;
                for (IAtom a : ac.atoms()) {
                    int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
                    if (v.length == 0) {
                        n += 1 + h;
                    } else {
                        boolean same = v[0] instanceof Number ? a.getAtomicNumber() == ((Number) v[0]).intValue()
                                : String.valueOf(v[0]).equals(a.getSymbol());
                        n += same ? 1 : 0;
                        boolean hydrogen = v[0] instanceof Number ? ((Number) v[0]).intValue() == 1 : "H".equals(v[0]);
                        n += hydrogen ? h : 0;
                    }
                }
                return n;
            }
        }
    }

    /**
     * Strings are not converted, so sqrt('4') fails, and a missing argument, as in min(1), fails
     * here at evaluation.
     */
    private static double num(Object[] v, int i) throws ParseException {
        if (i >= v.length || !(v[i] instanceof Number)) {
            throw new ParseException("Number expected as argument " + (i + 1) + ".");
        }
        return ((Number) v[i]).doubleValue();
    }

    /**
     * Numbers act as booleans with zero as false, so 0.0 || 2 is true; strings are rejected.
     */
    private static boolean bool(Object o) throws ParseException {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        throw new ParseException("Boolean expected: " + o);
    }

    /**
     * A String on either side turns + into concatenation: 'n=' + 3 gives n=3. Otherwise + - * keep
     * Integer when both operands are Integer (2 * 3 = 6), while / and ^ always give Double: 7 / 2
     * = 3.5, 2 ^ 3 = 8.0.
     */
    private static Object arith(char op, Object a, Object b) throws ParseException {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return String.valueOf(a) + b;
        }
        if (!(a instanceof Number) || !(b instanceof Number)) {
            throw new ParseException("Numbers expected: " + a + " " + op + " " + b);
        }
        double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
        boolean ints = a instanceof Integer && b instanceof Integer;
        switch (op) {
            case '+': return ints ? (Object) (int) (x + y) : (Object) (x + y);
            case '-': return ints ? (Object) (int) (x - y) : (Object) (x - y);
            case '*': return ints ? (Object) (int) (x * y) : (Object) (x * y);
            case '/': return x / y;
            default: return Math.pow(x, y);
        }
    }

    /**
     * Two numbers compare by value whatever their types, so 2 == 2.0 is true. Other pairs allow
     * only == and !=, which compare string forms: 3 == '3' and true == 'true' are both true.
     */
    private static Boolean compare(String op, Object a, Object b) throws ParseException {
        if (a instanceof Number && b instanceof Number) {
            int r = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            switch (op) {
                case "<": return r < 0;
                case "<=": return r <= 0;
                case ">": return r > 0;
                case ">=": return r >= 0;
                case "==": return r == 0;
                default: return r != 0;
            }
        }
        if (op.equals("==")) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
        if (op.equals("!=")) {
            return !String.valueOf(a).equals(String.valueOf(b));
        }
        throw new ParseException("Cannot compare " + a + " " + op + " " + b);
    }
}
