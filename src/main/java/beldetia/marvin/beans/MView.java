/*
 * Wraps an MViewPane as an Externalizable bean, and hands both reading and writing of the
 * serialized form to that pane.
 */
package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MView implements Externalizable {

    private static final long serialVersionUID = 0L;
    private MViewPane viewPane;

    /**
     * Externalization creates the instance through this public no-argument constructor before
     * readExternal, so it must create the pane that readExternal then fills.
     */
    public MView() {
        viewPane = new MViewPane();
    }

    public MView(MViewPane pane) {
        viewPane = pane;
    }

    public MViewPane getMViewPane() {
        return viewPane;
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        viewPane.readExternal(in);
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        viewPane.writeExternal(out);
    }
}
