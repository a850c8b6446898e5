package beldetia.marvin.io.formats;

/**
 * Marks the Graphics2D implementations that draw into OLE (Windows metafile) output, where
 * some effects are painted differently.
 */
public interface OleGraphics2DIface {
}
