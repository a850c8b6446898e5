package beldetia.marvin.paint.internal;

import beldetia.common.util.text.SimpleTeX;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

/**
 * Utility class which takes the state of text and stores it for rendering
 */
public class TextGraphics{

    /**
     * INIT
     */
    public static final int INIT = 0;
    /**
     * DRAW
     */
    public static final int DRAW = 1;
    /**
     * CLEAR
     */
    public static final int CLEAR = 2;
    /**
     * CLEARSEL
     */
    public static final int CLEARSEL = 3;//clear under selection

    private SimpleTeX tex;

    /**
     * Indexed by char; characters at 256 and above are filtered out before lookup.
     */
    private static final boolean[] DESCENT_IMPORTANT = new boolean[256];

    static{
        // Characters whose descent reaches below the baseline, so the cleared area must include
        // the descent.
        String s = "fgjpq()";
        for(int i = 0;i < s.length();i++){
            DESCENT_IMPORTANT[s.charAt(i)] = true;
        }
    }
    /**
     *
     *
     * @param text java.lang.String
     * @param lcenter int[]
     */
    public TextGraphics(String text,int[] lcenter){
        // lcenter[0] is passed as the alignment hint; -1 when absent. The constructor then writes
        // slots 3 and 4, so lcenter needs at least 5 elements here and 7 in draw.
        tex = new SimpleTeX(text,(lcenter != null ? lcenter[0] : -1));
        if(lcenter != null){
            lcenter[3] = tex.getAlignStringIndex();
            lcenter[4] = tex.getAlignCharIndex();
        }
    }
    /**
     *
     *
     * @param cmd int
     * @param x int
     * @param y0 int
     * @param g Graphics2D
     * @param rfont Font
     * @param rfm FontMetrics
     * @param ifont Font
     * @param ifm FontMetrics
     * @param smallFont Font
     * @param sfm FontMetrics
     * @param lcenter int[]
     * @param color Color
     * @return int maximal width in the low 16 bits, height increase in the high bits
     */
    public int draw(int cmd,int x,int y0,Graphics2D g,
                    Font rfont,FontMetrics rfm,Font ifont,FontMetrics ifm,
                    Font smallFont,FontMetrics sfm,int[] lcenter,
                    Color color){
        return draw(cmd,x,y0,g,rfont,rfm,ifont,ifm,smallFont,sfm,lcenter,
                    false,null,color);
    }
    /**
     *
     *
     * @param cmd int
     * @param x int
     * @param y0 int
     * @param g Graphics2D
     * @param rfont Font
     * @param rfm FontMetrics
     * @param ifont Font
     * @param ifm FontMetrics
     * @param smallFont Font
     * @param sfm FontMetrics
     * @param lcenter int[]
     * @param isRightName boolean
     * @param labels list collecting the label areas to clear
     * @param color Color
     * @return int maximal width in the low 16 bits, height increase in the high bits
     */
    public int draw(int cmd,int x,int y0,Graphics2D g,
                    Font rfont,FontMetrics rfm,Font ifont,FontMetrics ifm,
                    Font smallFont,FontMetrics sfm,int[] lcenter,boolean isRightName,ArrayList<RoundRectangle2D> labels,
                    Color color){
        int sascent2 = Math.round(sfm.getAscent()/2);

        int m = 0;
        int[] xarr = new int[4];
        xarr[2] = 0;//superscript
        xarr[1] = 0;//subscript
        xarr[0] = 0;//normal
        int maxx = 0,maxxIndent = 0,maxy = y0,deltay = 0;
        int cumulativeWidth = 0;
        int y = 0;
        for (int i = 0; i < tex.getStringCount(); i++) {
            String s = tex.getString(i);
            Font f;
            int w,h;
            boolean indentLater = false;
            // A leading tab aligns the segment under the indent found earlier (lcenter[5]); during
            // INIT the indent is not known yet, so the width is only recorded.
            if(s.length() > 0 && s.charAt(0) == '\t'){
                s = s.substring(1);
                if(cmd == INIT){
                    indentLater = true;
                }else{
                    int i1 = lcenter[5];
                    xarr[2] = i1;
                    xarr[1] = i1;
                    xarr[0] = i1;
                }
            }
            m = tex.getAttributes(i);
            FontMetrics fm;
            // Bits 0-1: 1 subscript, 2 superscript; bit 2 small font, bit 3 italic; bits 4-5 line
            // breaks.
            int m3 = m & 3;
            if(m3 != 0) {
                //subscript or superscript
                f = smallFont;
                fm = sfm;
                // Superscript moves up by half the small ascent, subscript down by the same
                // amount.
                y = (m3==2 ? y0-sascent2 : y0+sascent2);
                if(y > maxy) {
                    maxy = y;
                }
            }else{
                if((m&8) != 0){
                    f = ifont;
                    fm = ifm;
                }else if ((m&4) != 0){
                    f = smallFont;
                    fm = sfm;
                }else {
                    f = rfont;
                    fm = rfm;
                }
                y = y0;
            }
            w = Math.round(fm.stringWidth(s));
            cumulativeWidth += w;
            h = Math.round(fm.getAscent());
            if(w>0){
                if(cmd == CLEAR || cmd == CLEARSEL){
                    for(int j = 0;j < s.length();j++){
                        char c = s.charAt(j);
                        if(c < DESCENT_IMPORTANT.length && DESCENT_IMPORTANT[c]){
                            h += Math.round(fm.getDescent());
                            break;
                        }
                    }
                    // Converts the baseline y into the top of the box to clear.
                    y -= Math.round(fm.getAscent());
                    if(cmd == CLEAR){
                        // With a list and no color the areas are collected for later clearing;
                        // with neither nothing is cleared.
                        if(labels!=null && color==null )
                            labels.add( new RoundRectangle2D.Double(
                                x+xarr[m3],y,w*1.1,h*1.3,w*0.75,h*0.75) );
                        else if(color!=null)
                            clearRect(g,x+xarr[m3],y,w,h,color);
                    }else if(cmd==CLEARSEL){
                        g.fillRoundRect(x+xarr[m3],y,(int)Math.round(w*1.1),
                                        (int)Math.round(h*1.3),(int)Math.round(w*0.75),(int)Math.round(h*0.75));
                    }
                }else if(cmd == TextGraphics.DRAW){
                    g.setFont(f);
                    g.drawString(s,x+xarr[m3],y);
                }
            }
            if(lcenter != null){
                if(i == lcenter[3]){
                    int i0 = lcenter[4],i1;
                    i1 = i0+lcenter[1];
                    if(i1 > s.length()) {
                        i1 = s.length();
                    }
                    if(i0 > 0) {
                        // Width of the aligned characters, at most lcenter[1] of them; lcenter[5]
                        // gets the x offset where they start.
                        lcenter[6] = Math.round(fm.stringWidth(s.substring(i0,i1)))
                ;
                        lcenter[5] = (isRightName ?
                                      Math.round(fm.stringWidth(s.substring(0, i0))) :
                                      cumulativeWidth - lcenter[6]);
                    }else{
                        lcenter[5] = xarr[0];
                        lcenter[6] = (i1 < s.length() ?
                                      Math.round(fm.stringWidth(s.substring(0, i1))) :
                                      w);
                    }
                }
            }

            // Normal text moves all three cursors together; sub and superscripts advance
            // independently and the normal cursor resumes after the wider of them.
            if(m3 == 0){//normal text
                xarr[0] += w;
                xarr[2] = xarr[0];
                xarr[1] = xarr[0];
            }else{
                xarr[m3] += w;
                xarr[0] = Math.max(xarr[1],xarr[2]);
            }
            if(xarr[0] > maxx) {
                maxx = xarr[0];
            }
            if(indentLater){
                if(xarr[0] > maxxIndent) {
                    maxxIndent = xarr[0];
                }
            }
            // 0x10 breaks the line by one ascent; 0x20 also adds the descent. Cursors return to
            // the left edge.
            if((m&0x30) != 0){
                int dy = Math.round(rfm.getAscent());
                if((m&0x20) != 0) {
                    dy += Math.round(rfm.getDescent());
                }
                maxy = y0 += dy;
                deltay += dy;

                xarr[2] = 0;//superscript
                xarr[1] = 0;//subscript
                xarr[0] = 0;//normal
            }
        }
        if (cmd == TextGraphics.INIT && lcenter != null) {
            maxxIndent += lcenter[5];
            if(maxxIndent>maxx){
                maxx = maxxIndent;
            }
        }
        // Packed result: width in the low 16 bits, height increase above them, so widths of 65536
        // or more corrupt the height.
        return maxx | (deltay << 16);
    }
    private void clearRect(Graphics2D g,int x, int y, int w, int h,Color color){
        g.setColor(color);
        g.fillRoundRect(x,y,(int)(w*1.1),(int)(h*1.3),(int)(w*0.75),(int)(h*0.75));
    }
}
