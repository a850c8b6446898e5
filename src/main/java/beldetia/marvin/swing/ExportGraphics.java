package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Graphics2D;

/**
 * An export target (vector image) that hands out a Graphics2D through its export module.
 */
public interface ExportGraphics {
    Graphics2D getGraphics2D(CallbackIface exportModule);
}
