package beldetia.marvin.util;

import java.io.Serializable;

/**
 * Size information class.
 * Used for keeping image size related information
 */
@Deprecated
public class MolImageSize implements Cloneable, Serializable {
    private static final long serialVersionUID = -5798208351774983109L;

    /**
     * image width
     */
    @Deprecated
    public int    width;
    
    /**
     * image height
     */
    @Deprecated
    public int    height;
    
    /**
     * image scale
     */
    @Deprecated
    public double scale;
   
    /**
     * Constructor.
     */
    @Deprecated
    public MolImageSize() {
	    width  = 0;
	    height = 0;
	    scale  = 0;
    } 
	 
    /**
     * Constructor.
     * 
     * @param   w     width of molecule image
     * @param   h     height of molecule image
     * @param   s     scale of molecule image
     */
    @Deprecated
    public MolImageSize(int w, int h, double s) {
        width  = w;
        height = h;
        scale  = s;
    }
    
    /**
     * Copy constructor.
     * 
     * @param   other   image size to copied
     */
    @Deprecated
    public MolImageSize(MolImageSize other) {
	width = other.width;
	height = other.height;
	scale = other.scale;
    }
    
    /**
     * Converts image size to string.
     * 
     * @return string holding image size information
     */
    @Override
    @Deprecated
    public String toString() {
        return "w"+width+",h"+height+",scale"+scale;
    }

    /**
     * Clone.
     */
    @Override
    @Deprecated
    public Object clone() {
        return new MolImageSize(width, height, scale);
    }
}
