package beldetia.marvin.io.formats;

public abstract class AbstractMRecordReader implements beldetia.marvin.io.MRecordReader {
}
