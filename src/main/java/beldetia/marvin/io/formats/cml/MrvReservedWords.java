package beldetia.marvin.io.formats.cml;

public interface MrvReservedWords  {
}
