package beldetia.marvin.modules.datatransfer;

public class MarvinImageTransfer  {
}
