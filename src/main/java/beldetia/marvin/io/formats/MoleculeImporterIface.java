package beldetia.marvin.io.formats;

public interface MoleculeImporterIface  {
}
