package beldetia.struc.sgroup;
public class MultipleSgroup extends beldetia.struc.Sgroup { }
