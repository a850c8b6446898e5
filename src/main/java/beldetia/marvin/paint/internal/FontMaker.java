package beldetia.marvin.paint.internal;

import java.awt.Font;

/**
 * Utility class to create fonts of a given style and size from a base font.
 * Generated font objects are cached as soon as they were
 * generated, so next time when same font was required, the cache will be returned
 */
public class FontMaker{
    private static Object fontcacheLock = new Object();
    /**
     * Indexed by AWT style (PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3), then by point size; each
     * row grows on demand.
     */
    private static Font[][] fontcache = new Font[4][];
    public static void staticReset(){
        // Rows become empty arrays rather than null, so the next makeFont takes the grow-and-copy
        // path instead of the null path.
        fontcache = new Font[4][0];
    }
    public static Font makeFont(int style, int size, Font base){
        synchronized(fontcacheLock){
            Font[] fonts = fontcache[style];
            if(fonts == null){
                // A new row covers sizes 0..size only; larger sizes later trigger a grow-and-copy.
                fontcache[style] = fonts = new Font[size+1];
            }else if(size >= fonts.length){
                fonts = new Font[size+1];
                System.arraycopy(fontcache[style],0,fonts,0,fontcache[style].length);
                fontcache[style] = fonts;
            }

            // reuse the cached font only if it belongs to the same base font
            Font f = fonts[size];
            // One slot per style and size, so a request with a different base font replaces the
            // cached entry instead of keeping both.
            if(f == null || f != null && !f.getFontName().equals(base.getFontName())) {
                f = new Font(base.getName(),style,size);

                fonts[size] = f;
            }
            return f;
        }
    }
    public static Font[] initFonts(Font[] sourceFonts,double scale,double atomSize,Font base){
        double[] scales = new double[4];
        int[] styles = new int[4];

        scales[0] = scale;
        scales[1] = scale;
        scales[2] = scale/1.3;
        scales[3] = scale/1.3;

        styles[3] = Font.PLAIN;
        styles[2] = Font.PLAIN;
        styles[0] = Font.PLAIN;
        styles[1] = Font.ITALIC;

        Font[] fts = new Font[6];
        //keep the abbreviation fonts if defined
        System.arraycopy(sourceFonts,0,fts,0,sourceFonts.length);
        for(int i = 0;i <= 3;i++){
            // Rounded to the nearest point: atomSize 12 and scale 1 give 12, while scale/1.3 gives
            // (int)(9.23+0.5) = 9.
            int sz = (int)(atomSize*scales[i]+0.5);

            //cap very big sizes
            if(sz > 1200) {
                sz = 1200;
            }

            // A negative scale or a size that rounds below 1 leaves the slot null instead of
            // creating an unusable font.
            if(scales[i] < 0 || sz < 1 ){
                fts[i] = null;
            }else{
                // Slots copied from sourceFonts are kept when their size already matches.
                if(fts[i] == null || fts[i].getSize() != sz){
                    fts[i] = makeFont(styles[i],sz,base);
                }
            }
        }
        // The main font is dropped unless the italic and both small fonts exist, so callers can
        // test fts[0] alone.
        if(fts[1] == null || fts[2] == null || fts[3] == null){
            fts[0] = null;
        }

        if(fts[0] != null){
            fts[4] = makeFont(Font.BOLD,fts[0].getSize(),base);
            // Large bold font at 1.5 times the main size, in integer arithmetic: size 12 gives 18.
            fts[5] = makeFont(Font.BOLD,fts[0].getSize()*18/12,base);
        }
        return fts;
    }
}
