package beldetia.marvin.common.swing;

public class CommonStatusBar extends javax.swing.JPanel {
    public interface PageActionProvider {}
}
