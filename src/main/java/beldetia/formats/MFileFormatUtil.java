package beldetia.formats;

public class MFileFormatUtil  {
}
