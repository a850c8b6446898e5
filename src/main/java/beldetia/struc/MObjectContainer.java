package beldetia.struc;

import java.util.List;

/** Something that holds graphics objects: a document, or a molecule with brackets and arrows. */
public interface MObjectContainer {
    /**
     * Every graphics object held, the brackets and arrows of a molecule included.
     */
    List<MObject> getAllObjects();
}
