package beldetia.marvin.io;

public abstract class MolImportModule  {
}
