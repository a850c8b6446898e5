package beldetia.struc.sgroup;
public class DataSgroup extends beldetia.struc.Sgroup { }
