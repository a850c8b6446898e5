package beldetia.marvin.util;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Color generation.
 *
 */
public final class ColorGenerator {

    /**
     * Generate colors with the given algorithm.
     * @param amount the required amount of colors. The actual amount
     * may be less because of the algorithm (lack of space).
     * @return the selected colors as a List
     */
    public static final List<Color> generateColors(int amount, Collection<Color> forbiddenColors) {
        // A new creator is made on every call because the creator keeps per-run state in fields,
        // so one instance must not be shared between calls.
        DistantColorCreator generator = new  DistantColorCreator();
        return generator.generateColors(amount, forbiddenColors);
    }
    
    /**
     * Generate colors with the given algorithm.
     * @param amount the required amount of colors. The actual amount
     * may be less because of the algorithm (lack of space).
     * @return the selected colors as a List
     */
    public static final List<Color> generateColors(int amount) {
        // A null forbidden collection means no color is excluded.
        return generateColors(amount, null);
    }

    /**
     * Base colors.
     * @return HashSet
     */
    public static final Collection<Color> gatherBaseColors() {
        // Each call returns a new mutable set, so callers may add to it without affecting later
        // calls.
        Collection<Color> rval = new HashSet<Color>();
        
        rval.add(Color.BLACK);
        rval.add(Color.WHITE);
        rval.add(Color.RED);
        rval.add(Color.GREEN);
        rval.add(Color.BLUE);
        rval.add(Color.CYAN);
        rval.add(Color.MAGENTA);
        rval.add(Color.YELLOW);
        
        return rval;
    }
    
    /**
     * Base colors to adapt to the background color.
     * @return HashSet
     */
    public static final Collection<Color> gatherBaseMoleculeColors(boolean onLightBackground) {
        // Color.RED, Color.WHITE and Color.BLACK appear in both branches; the set keeps each color
        // once.
        Collection<Color> rval = new HashSet<Color>();
        
        if (onLightBackground) {
            rval.add(new Color(51, 51, 51));
            rval.add(new Color(51, 51, 153));
            rval.add(Color.RED);
            rval.add(new Color(153, 102, 0));
            rval.add(new Color(102, 102, 0));
            rval.add(new Color(0, 153, 0));
            rval.add(new Color(102, 51, 51));
            rval.add(new Color(102, 0, 153));
            rval.add(Color.WHITE);         
            rval.add(Color.BLACK);    
        } else {
            rval.add(Color.WHITE);
            rval.add(Color.BLACK);
            rval.add(new Color(204, 204, 204));
            rval.add(new Color(153, 153, 255));
            rval.add(Color.RED);
            rval.add(new Color(255, 153, 51));
            rval.add(new Color(255, 170, 0));
            rval.add(new Color(255, 204, 51));
            rval.add(Color.GREEN);
            rval.add(new Color(153, 51, 51));
            rval.add(new Color(204, 51, 255));
        }
        
        return rval;
    }
    
    /**
     * Combined base colors.
     * @return HashSet
     */
    public static final Collection<Color> gatherBaseColorsAndBaseMoleculeColors(boolean onLightBackground) {
        // The base set is fresh and mutable, so the molecule colors can be added to it directly;
        // duplicates collapse because it is a HashSet.
        Collection<Color> colors = gatherBaseColors();
        colors.addAll(gatherBaseMoleculeColors(onLightBackground));

        return colors;
    }
    
    /**
     * Black and white.
     * @return HashSet
     */
    public static final Collection<Color> gatherBlackAndWhite() {
        // Only two colors are returned, so passing this as the forbidden set leaves most of the
        // RGB space free.
        Collection<Color> colors = new HashSet<Color>();        
        colors.add(Color.BLACK);
        colors.add(Color.WHITE);

        return colors;
    }
}
