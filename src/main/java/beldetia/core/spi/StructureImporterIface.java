package beldetia.core.spi;
public interface StructureImporterIface { }
