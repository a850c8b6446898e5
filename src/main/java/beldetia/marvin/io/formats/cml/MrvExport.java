package beldetia.marvin.io.formats.cml;

public class MrvExport extends CMLExport {
}
