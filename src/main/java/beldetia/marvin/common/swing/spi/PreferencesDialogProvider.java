package beldetia.marvin.common.swing.spi;

public abstract class PreferencesDialogProvider {
    public interface ServiceContainer {}
    public interface CheckerContainer {}
}
