package beldetia.struc.sgroup;
public interface Expandable { }
