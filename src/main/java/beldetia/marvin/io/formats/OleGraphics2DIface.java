package beldetia.marvin.io.formats;

public interface OleGraphics2DIface  {
}
