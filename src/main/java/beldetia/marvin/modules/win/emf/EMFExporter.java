/*
 * Declares an enhanced metafile exporter that takes a molecule string, its format and parameters,
 * and gives bytes or a file.
 */
package beldetia.marvin.modules.win.emf;

/**
 * Exports structures as Windows enhanced metafiles.
 */
public interface EMFExporter {
    byte[] exportToEMFBinary();

    void exportToFile(String targetFileName);

    boolean isUsable();

    void release();

    void setFormat(String format);

    void setMolecule(String molString);

    void setParams(String params);
}
