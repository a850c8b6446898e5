/*
 * Creates the editor module for polylines by handing a new MPolyline to LineSM and copies modules
 * through the copy constructor for clone. Its own serialized section holds only a version byte.
 */
package beldetia.marvin.sketch.modules;

import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SM for MPolyline.
 */
public class PolylineSM extends LineSM {

    private static final long serialVersionUID = 4787981184558760404L;

    public PolylineSM() {
        super(new MPolyline(), 1);
    }

    public PolylineSM(PolylineSM so) {
        super(so);
    }

    @Override
    public Object clone() {
        return new PolylineSM(this);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
    }

    /**
     * Any version byte above 0 is rejected, so a stream in a later format fails instead of being
     * misread.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
    }
}
