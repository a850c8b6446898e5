package beldetia.marvin.modules.datatransfer.transferables;

public abstract class StructureTransferable  {
}
