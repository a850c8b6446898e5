package beldetia.marvin.io.image.exporter;

public class JpegExport  {
}
