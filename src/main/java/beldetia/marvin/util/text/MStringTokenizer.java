package beldetia.marvin.util.text;

public class MStringTokenizer  {
}
