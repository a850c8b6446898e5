package beldetia.marvin.sketch.modules;

import beldetia.struc.graphics.MBracket;

/**
 * SM for MBracket: draws a pair of brackets as RectangleSM draws a rectangle. The module argument
 * names the bracket type (ROUND, SQUARE, BRACES, CHEVRONS), as the Insert bracket actions load it.
 */
public class BracketSM extends RectangleSM {

    private static final long serialVersionUID = 1L;

    public BracketSM() {
        this("SQUARE");
    }

    public BracketSM(String type) {
        super(createBracket(type));
    }

    public BracketSM(BracketSM so) {
        super(so);
    }

    /**
     * Only BRACES and CHEVRONS are matched, ignoring case. Any other name, such as ROUND or
     * SQUARE, is stored unchanged as the "type" attribute.
     */
    private static MBracket createBracket(String type) {
        MBracket b = new MBracket();
        if ("BRACES".equalsIgnoreCase(type)) {
            b.setType(MBracket.CURLY);
        } else if ("CHEVRONS".equalsIgnoreCase(type)) {
            b.setType(MBracket.CHEVRON);
        } else {
            b.setAttribute("type", type);
        }
        return b;
    }

    @Override
    public Object clone() {
        return new BracketSM(this);
    }
}
