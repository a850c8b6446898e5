package beldetia.marvin.modules;

public class AutoMapperException extends Exception {
}
