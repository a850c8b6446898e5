package beldetia.struc;
public interface Incomplecule { }
