package beldetia.marvin.util;

public class MolImportUtil  {
}
