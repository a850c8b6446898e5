package beldetia.marvin.io.util;

public class OSRA  {
}
