package beldetia.marvin.io;

public class MRecordImporter  {
}
