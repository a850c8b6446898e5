package beldetia.marvin.util;

public class MolLoader  {
}
