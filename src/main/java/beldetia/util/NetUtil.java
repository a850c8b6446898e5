package beldetia.util;

public class NetUtil {
}
