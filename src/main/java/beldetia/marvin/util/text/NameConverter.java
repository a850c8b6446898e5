package beldetia.marvin.util.text;

public class NameConverter  {
}
