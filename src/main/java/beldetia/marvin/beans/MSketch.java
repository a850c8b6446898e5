/*
 * Wraps an MSketchPane as an Externalizable bean, and hands both reading and writing of the
 * serialized form to that pane.
 */
package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MSketch implements Externalizable {

    private static final long serialVersionUID = 0L;
    private MSketchPane sketchPane;

    /**
     * Externalization creates the instance through this public no-argument constructor before
     * readExternal, so it must create the pane that readExternal then fills.
     */
    public MSketch() {
        sketchPane = new MSketchPane();
    }

    public MSketch(MSketchPane pane) {
        sketchPane = pane;
    }

    public MSketchPane getMSketchPane() {
        return sketchPane;
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        sketchPane.readExternal(in);
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        sketchPane.writeExternal(out);
    }
}
