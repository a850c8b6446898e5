package beldetia.marvin.beans;

public class MViewPane extends MarvinPane {}
