/*
 * Wraps one MFont, given directly or parsed from its string form by MFont.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.graphics.MFont;

/** A font property, written as "family,style,size". */
public class MFontProp extends MProp {
    private static final long serialVersionUID = 1L;

    private final MFont font;

    public MFontProp(MFont f) {
        font = f;
    }

    public MFontProp(String s) {
        try {
            // Only a NumberFormatException from MFont's parser is turned into
            // IllegalArgumentException; any other exception passes through unchanged.
            font = new MFont(s);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("invalid font: " + s);
        }
    }

    public MFont getFont() {
        return font;
    }

    public Object getPropValue() {
        return font;
    }

    public String getPropType() {
        return "mfont";
    }

    public String getPropXSDType() {
        return "mfont";
    }

    public MProp cloneProp() {
        // The clone shares the same MFont instance.
        return new MFontProp(font);
    }
}
