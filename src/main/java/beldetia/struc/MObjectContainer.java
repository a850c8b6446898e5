package beldetia.struc;

/** Something that holds graphics objects, for example a document. */
public interface MObjectContainer {
    MObject[] getAllObjects();
}
