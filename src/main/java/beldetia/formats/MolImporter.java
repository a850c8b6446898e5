package beldetia.formats;

public class MolImporter  {
}
