package beldetia.marvin.common.swing.modules;

public class FreeLoadSave {}
