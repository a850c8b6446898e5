package beldetia.marvin.util;

/**
 * Copy options
 * @deprecated
 */

@Deprecated
public interface CopyOptConstants {
    /** @deprecated */
    @Deprecated
    public final static String COPY_AS_TEXT="text";
    /** @deprecated */
    @Deprecated
    public final static String COPY_AS_IMAGE_BITMAP="bitmap";
    /** @deprecated */
    @Deprecated
    public final static String COPY_AS_OLE="ole";
    /** @deprecated */
    @Deprecated
    public final static String COPY_AS_IMAGE_EMF="emf";
    /** @deprecated */
    @Deprecated
    public final static String FMT_STRUCTURE="structure";
    /** @deprecated */
    @Deprecated
    public final static String FMT_MRV="mrv";
    /** @deprecated */
    @Deprecated
    public final static String FMT_MOL="mol";
    /** @deprecated */
    @Deprecated
    public final static String FMT_RXN="rxn";
    /** @deprecated */
    @Deprecated
    public final static String FMT_EMF="emf";
    /** @deprecated */
    @Deprecated
    public final static String FMT_IMAGE="image";
    /** @deprecated */
    @Deprecated
    public final static String FMT_PLAINTEXT="PlainText";
    /** @deprecated */
    @Deprecated
    public final static String FMT_STRING="String";
    /** @deprecated */
    @Deprecated
    public final static String FMT_SMILES="smiles";
    /** @deprecated */
    @Deprecated
    public final static String FMT_OLE="ole";
}
