package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.KeyboardInput;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * The keys of the canvas: Delete and Backspace remove the selection, Escape drops the typed
 * text; typed characters go to the edited text box if there is one, otherwise to the keyboard
 * input (element symbols and group names).
 */
public class SketchKeyBindings extends KeyAdapter {

    private final SketchPanel panel;
    private final KeyboardInput keyboardInput;
    private MObjectEditor textBoxEditor;

    public SketchKeyBindings(SketchPanel panel, KeyboardInput keyboardInput, MObjectEditor textBoxEditor) {
        this.panel = panel;
        this.keyboardInput = keyboardInput;
        this.textBoxEditor = textBoxEditor;
        // Registers itself on the canvas on construction.
        panel.getCanvas().addKeyListener(this);
    }

    public void setTextBoxEditor(MObjectEditor editor) {
        textBoxEditor = editor;
    }

    private boolean isTextEditing() {
        return textBoxEditor instanceof TextEditor && panel.getEditor().getFocusedMTextBox() != null;
    }

    public void keyPressed(KeyEvent e) {
        if (isTextEditing()) {
            // While a text box is edited, Delete and Backspace stay with the text editor.
            return;
        }
        int code = e.getKeyCode();
        // Delete always removes a selection. Backspace does so only when no typed text is pending,
        // so otherwise it edits that text.
        if ((code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE && keyboardInput.getString().length() == 0)
                && panel.getEditor().hasSelection()) {
            panel.doDeleteSelection();
            e.consume();
        }
    }

    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (isTextEditing()) {
            // Control characters, the DEL character and Ctrl combinations are not added to the
            // text. They are also not passed on to the keyboard input.
            if (c >= ' ' && c != KeyEvent.VK_DELETE && !e.isControlDown()) {
                ((TextEditor) textBoxEditor).addString(String.valueOf(c));
                e.consume();
            }
            return;
        }
        keyboardInput.keyTyped(e);
    }
}
