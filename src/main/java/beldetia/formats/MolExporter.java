package beldetia.formats;

public class MolExporter  {
}
