/*
 * Finds the painter for a graphics object's class. The class name is looked up in a fixed table of
 * painter class names, and the painter is instantiated reflectively on first request and cached
 * per class in this instance. A class with no table entry inherits the painter of its nearest
 * listed superclass.
 */
package beldetia.marvin.paint.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphicsPresentationChooser
{
    /**
     * Keyed by exact binary class name, so a subclass matches only through the superclass walk in
     * getGraphicsPainter.
     */
    private static final Map<String, String> presenters =
        Collections.unmodifiableMap(createPresentersMap());

    private static Map<String, String> createPresentersMap()
    {
        Map<String, String> result = new HashMap<String, String>(10);
        result.put("beldetia.struc.MPoint", "beldetia.marvin.paint.internal."+
                "graphics.MPointPainter");
        result.put("beldetia.struc.graphics.MAtomSetPoint", "beldetia.marvin.paint.internal."+
                "graphics.MAtomSetPointPainter");
        result.put("beldetia.struc.graphics.MPolyline", "beldetia.marvin.paint.internal."+
                "graphics.MPolylinePainter");
        result.put("beldetia.struc.graphics.MRArrow", "beldetia.marvin.paint.internal."+
                "graphics.MRArrowPainter");
        result.put("beldetia.struc.graphics.MRectangle", "beldetia.marvin.paint.internal."+
                "graphics.MRectanglePainter");
        result.put("beldetia.struc.graphics.MRoundedRectangle", "beldetia.marvin.paint."+
                "internal.graphics.MRoundedRectanglePainter");
        result.put("beldetia.struc.graphics.MEllipse", "beldetia.marvin.paint.internal."+
                "graphics.MEllipsePainter");
        result.put("beldetia.struc.graphics.MBracket", "beldetia.marvin.paint.internal."+
                "graphics.MBracketPainter");
        result.put("beldetia.struc.graphics.MTextBox", "beldetia.marvin.paint.internal."+
                "graphics.MTextBoxPainter");
        result.put("beldetia.struc.graphics.MAssigner", "beldetia.marvin.paint.internal."+
                "graphics.MAssignerPainter");
        return result;
    }

    /**
     * Per-instance cache in which each class maps to one painter object, so every later request
     * for that class gets the same painter back.
     */
    private ConcurrentHashMap<Class<?>, GraphicsPainter> graphicsMap = null;

	public GraphicsPresentationChooser()
	{
        graphicsMap = new ConcurrentHashMap<Class<?>, GraphicsPainter>(10);
	}

    public  GraphicsPainter getGraphicsPainter(Class<?> graphicsClass)
    {
        if (graphicsClass == null) {
            return null;
        }
        if (graphicsMap.containsKey(graphicsClass)) {
            return graphicsMap.get(graphicsClass);
        }
        // When the class is unlisted or instantiation fails, the lookup recurses on the
        // superclass; Object's superclass is null, which ends the walk with a null result.
        GraphicsPainter result = createPainterFor(graphicsClass);
        if (result == null) {
            result = getGraphicsPainter(graphicsClass.getSuperclass());
        }
        // ConcurrentHashMap does not accept null values
        if (result != null) {
            // Misses are not cached, so an unlisted hierarchy is walked again on every call;
            // putIfAbsent keeps the first painter stored if two threads race.
            graphicsMap.putIfAbsent(graphicsClass, result);
        }
        return result;
    }

    private GraphicsPainter createPainterFor(Class<?> graphicsClass)
    {
        if (!presenters.containsKey(graphicsClass.getName())) {
            return null;
        }
        try {
            // Needs a public no-argument constructor; any failure is printed and becomes null,
            // which sends the caller on to the superclass.
            return (GraphicsPainter)Class.forName(presenters.get(graphicsClass.getName())).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
