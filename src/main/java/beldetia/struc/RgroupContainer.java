package beldetia.struc;
public class RgroupContainer { }
