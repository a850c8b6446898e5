package beldetia.struc.sgroup;
public class SuperatomSgroup extends beldetia.struc.Sgroup { }
