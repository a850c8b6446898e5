package beldetia.struc;
public interface Gearch { }
