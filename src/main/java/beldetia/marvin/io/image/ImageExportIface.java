package beldetia.marvin.io.image;

public interface ImageExportIface  {
}
