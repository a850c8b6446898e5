// Stand-in for com.objectplanet.chart.LineChart of the ObjectPlanet chart library (served by no registry):
// a plain Swing line chart with a title, a value range axis, sample labels, one line per series and a legend
// of series labels and images. Clicking a line or a legend entry reports a ChartSample to the item listeners.
package com.objectplanet.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;

public class LineChart extends JComponent implements ItemSelectable {

    /** Legend positions as used by the callers: 0 right, 1 left, 2 top, 3 bottom. */
    private static final int LEGEND_LEFT = 1, LEGEND_TOP = 2, LEGEND_BOTTOM = 3;
    private static final int PICK_DISTANCE = 6;

    private final List<String> sampleLabels = new ArrayList<>();
    private final List<List<Double>> values = new ArrayList<>();
    private final Map<String, Image> images = new HashMap<>();
    private final Map<String, Font> fonts = new HashMap<>();
    private final Map<String, String> labels = new HashMap<>();
    private final List<ItemListener> itemListeners = new ArrayList<>();
    private String[] seriesLabels = new String[0];
    private Color[] seriesLabelColors = new Color[0];
    private String[] legendImages = new String[0];
    private int[] lineWidths = new int[0];
    private int[] highlightSizes = new int[0];
    private boolean[] valueLabelsOn = new boolean[0];
    private Color[] sampleColors = {Color.red, Color.blue, Color.green.darker(), Color.orange, Color.magenta};
    private int sampleCount = 0;
    private int firstVisible = 0;
    private int visibleCount = -1;
    private int rangeDecimals = 1;
    private int sampleDecimals = 2;
    private double lowerRange = 0, upperRange = 100;
    private double currentLower = Double.NaN, currentUpper = Double.NaN;
    private String title = "";
    private boolean titleOn, legendOn, seriesLabelsOn, sampleLabelsOn, sampleHighlightOn;
    private boolean automaticRepaintOn, autoLabelSpacingOn;
    private int legendPosition = 0;
    private final List<Rectangle> legendBoxes = new ArrayList<>();
    private Rectangle plot = new Rectangle();
    private int hoverSeries = -1, hoverSample = -1;

    public LineChart() {
        setOpaque(true);
        setBackground(Color.white);
        setPreferredSize(new Dimension(500, 350));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int s = seriesAt(e.getX(), e.getY());
                if (s >= 0) {
                    ItemEvent ev = new ItemEvent(LineChart.this, ItemEvent.ITEM_STATE_CHANGED,
                            new ChartSample(s), ItemEvent.SELECTED);
                    for (ItemListener l : new ArrayList<>(itemListeners)) {
                        l.itemStateChanged(ev);
                    }
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int[] hit = pointAt(e.getX(), e.getY());
                if (hit[0] != hoverSeries || hit[1] != hoverSample) {
                    hoverSeries = hit[0];
                    hoverSample = hit[1];
                    repaint();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    // Styles of the original library: this stand-in has one look, so these settings do not change it.
    public void setValueLabelStyle(int style) {
    }

    public void setSampleLabelStyle(int style) {
    }

    public void setSeriesLabelStyle(int style) {
    }

    public void setFloatingOnLegendOn(boolean on) {
    }

    public void setSampleHighlightStyle(int series, int style, int size) {
        highlightSizes[series] = size;
        changed();
    }

    public void setSampleDecimalCount(int count) {
        sampleDecimals = count;
    }

    /**
     * This stub ignores the series index and keeps one decimal count shared by every series, so a
     * call for one series changes the value labels of all of them, whereas the library sets the
     * count for the given series only.
     */
    public void setSampleDecimalCount(int series, int count) {
        sampleDecimals = count;
    }

    public void setRangeDecimalCount(int count) {
        rangeDecimals = count;
        changed();
    }

    public void setSampleLabelsOn(boolean on) {
        sampleLabelsOn = on;
        changed();
    }

    public void setAutomaticRepaintOn(boolean on) {
        automaticRepaintOn = on;
    }

    public void setAutoLabelSpacingOn(boolean on) {
        autoLabelSpacingOn = on;
        changed();
    }

    public void setTitleOn(boolean on) {
        titleOn = on;
        changed();
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    /** Sets a named font, e.g. "legendFont" or "titleFont". */
    public void setFont(String name, Font font) {
        fonts.put(name, font);
        changed();
    }

    /** Sets a named label, e.g. "SampleAxisLabel" or "RangeAxisLabel". */
    public void setLabel(String name, String label) {
        labels.put(name, label);
        changed();
    }

    public void setLegendPosition(int position) {
        legendPosition = position;
        changed();
    }

    public void setLegendOn(boolean on) {
        legendOn = on;
        changed();
    }

    public void setSeriesLabelsOn(boolean on) {
        seriesLabelsOn = on;
        changed();
    }

    public void setSampleHighlightOn(boolean on) {
        sampleHighlightOn = on;
        changed();
    }

    /** Sets the number of samples in each series; appending beyond it drops the oldest sample. */
    public void setSampleCount(int count) {
        sampleCount = count;
        trim(sampleLabels);
        for (List<Double> v : values) {
            trim(v);
        }
        changed();
    }

    public void setVisibleSamples(int first, int count) {
        firstVisible = first;
        visibleCount = count;
        changed();
    }

    public void appendSampleLabel(String label, boolean repaint) {
        sampleLabels.add(label);
        trim(sampleLabels);
        if (repaint) {
            changed();
        }
    }

    public void setSeriesCount(int count) {
        while (values.size() < count) {
            values.add(new ArrayList<>());
        }
        while (values.size() > count) {
            values.remove(values.size() - 1);
        }
        seriesLabels = java.util.Arrays.copyOf(seriesLabels, count);
        seriesLabelColors = java.util.Arrays.copyOf(seriesLabelColors, count);
        legendImages = java.util.Arrays.copyOf(legendImages, count);
        lineWidths = java.util.Arrays.copyOf(lineWidths, count);
        highlightSizes = java.util.Arrays.copyOf(highlightSizes, count);
        valueLabelsOn = java.util.Arrays.copyOf(valueLabelsOn, count);
        changed();
    }

    public void setSampleColors(Color[] colors) {
        sampleColors = colors.clone();
        changed();
    }

    public void setSeriesLabelColor(int series, Color color) {
        seriesLabelColors[series] = color;
        changed();
    }

    public void setLineWidth(int series, int width) {
        lineWidths[series] = width;
        changed();
    }

    public void appendSampleValue(int series, double value, boolean repaint) {
        List<Double> v = values.get(series);
        v.add(value);
        trim(v);
        if (repaint) {
            changed();
        }
    }

    public void setValueLabelsOn(int series, boolean on) {
        valueLabelsOn[series] = on;
        changed();
    }

    public void addImage(String name, Image image) {
        images.put(name, image);
    }

    public void setLegendImage(int series, String imageName) {
        legendImages[series] = imageName;
        changed();
    }

    public void setSeriesLabel(int series, String label) {
        seriesLabels[series] = label;
        changed();
    }

    public void setSeriesLabels(String[] labels) {
        for (int i = 0; i < labels.length && i < seriesLabels.length; i++) {
            seriesLabels[i] = labels[i];
        }
        changed();
    }

    /** Smallest value of the series, or of all series for -1; 0 when there are no values. */
    public double getMinValue(int series) {
        double min = Double.POSITIVE_INFINITY;
        for (int s = 0; s < values.size(); s++) {
            if (series < 0 || series == s) {
                for (double d : values.get(s)) {
                    min = Math.min(min, d);
                }
            }
        }
        return min == Double.POSITIVE_INFINITY ? 0 : min;
    }

    /** Largest value of the series, or of all series for -1; 0 when there are no values. */
    public double getMaxValue(int series) {
        double max = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < values.size(); s++) {
            if (series < 0 || series == s) {
                for (double d : values.get(s)) {
                    max = Math.max(max, d);
                }
            }
        }
        return max == Double.NEGATIVE_INFINITY ? 0 : max;
    }

    /**
     * This setter and the three range setters below ignore the axis index, so a call for any axis
     * moves the single range axis this stub draws, whereas the library keeps these settings per
     * range axis.
     */
    public void setLowerRange(int axis, double min) {
        lowerRange = min;
        changed();
    }

    public void setRange(int axis, double max) {
        upperRange = max;
        changed();
    }

    public void setCurrentLowerRange(int axis, double min) {
        currentLower = min;
        changed();
    }

    public void setCurrentRange(int axis, double max) {
        currentUpper = max;
        changed();
    }

    public void addItemListener(ItemListener l) {
        itemListeners.add(l);
    }

    public void removeItemListener(ItemListener l) {
        itemListeners.remove(l);
    }

    @Override
    public Object[] getSelectedObjects() {
        return null;
    }

    /** Renders the chart into a new image of the given size. */
    public Image getImage(int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        paintChart(g, width, height);
        g.dispose();
        return img;
    }

    @Override
    protected void paintComponent(Graphics g) {
        paintChart((Graphics2D) g.create(), getWidth(), getHeight());
    }

    private void paintChart(Graphics2D g, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);
        Font base = getFont() != null ? getFont() : new Font("Dialog", Font.PLAIN, 12);
        g.setFont(base);
        FontMetrics fm = g.getFontMetrics();
        Color fg = getForeground() != null ? getForeground() : Color.black;
        int top = 10, left = 10, right = w - 10, bottom = h - 10;
        if (titleOn && title != null && !title.isEmpty()) {
            g.setFont(fonts.getOrDefault("titleFont", base.deriveFont(Font.BOLD, base.getSize() + 2f)));
            FontMetrics tfm = g.getFontMetrics();
            g.setColor(fg);
            g.drawString(title, (w - tfm.stringWidth(title)) / 2, top + tfm.getAscent());
            top += tfm.getHeight() + 5;
        }
        Rectangle legend = layoutLegend(g, w, h, top, left, right, bottom);
        if (legend != null) {
            switch (legendPosition) {
            case LEGEND_LEFT: left = legend.x + legend.width + 10; break;
            case LEGEND_TOP: top = legend.y + legend.height + 10; break;
            case LEGEND_BOTTOM: bottom = legend.y - 10; break;
            default: right = legend.x - 10;
            }
            paintLegend(g);
        }
        g.setFont(base);
        String xLabel = labels.get("SampleAxisLabel");
        String yLabel = labels.get("RangeAxisLabel");
        int labelBase = bottom;
        right -= sampleLabelsOn && !sampleLabels.isEmpty() ? fm.stringWidth(sampleLabels.get(sampleLabels.size() - 1)) / 2 : 0;
        double lo = lower(), hi = upper();
        String maxLabel = format(hi, rangeDecimals).length() > format(lo, rangeDecimals).length()
                ? format(hi, rangeDecimals) : format(lo, rangeDecimals);
        left += fm.stringWidth(maxLabel) + 6 + (yLabel != null ? fm.getHeight() : 0);
        bottom -= (sampleLabelsOn ? fm.getHeight() + 4 : 0) + (xLabel != null ? fm.getHeight() : 0);
        plot = new Rectangle(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
        // range axis with 5 intervals
        for (int i = 0; i <= 5; i++) {
            double v = lo + (hi - lo) * i / 5;
            int y = yOf(v);
            g.setColor(Color.lightGray);
            g.drawLine(plot.x, y, plot.x + plot.width, y);
            g.setColor(fg);
            String s = format(v, rangeDecimals);
            g.drawString(s, plot.x - 4 - fm.stringWidth(s), y + fm.getAscent() / 2);
        }
        g.drawRect(plot.x, plot.y, plot.width, plot.height);
        if (yLabel != null) {
            Graphics2D gr = (Graphics2D) g.create();
            gr.rotate(-Math.PI / 2);
            gr.drawString(yLabel, -(plot.y + (plot.height + fm.stringWidth(yLabel)) / 2), 10 + fm.getAscent());
            gr.dispose();
        }
        int n = visibleSamples();
        if (sampleLabelsOn) {
            int step = 1;
            if (autoLabelSpacingOn) {
                int widest = 1;
                for (String s : sampleLabels) {
                    widest = Math.max(widest, fm.stringWidth(s) + 6);
                }
                step = Math.max(1, (int) Math.ceil(widest / (double) Math.max(1, plot.width / Math.max(1, n))));
            }
            for (int i = 0; i < n; i += step) {
                int k = firstVisible + i;
                if (k < sampleLabels.size()) {
                    String s = sampleLabels.get(k);
                    g.drawString(s, xOf(i, n) - fm.stringWidth(s) / 2, plot.y + plot.height + 2 + fm.getAscent());
                }
            }
        }
        if (xLabel != null) {
            g.drawString(xLabel, plot.x + (plot.width - fm.stringWidth(xLabel)) / 2, labelBase - fm.getDescent());
        }
        Graphics2D clip = (Graphics2D) g.create();
        clip.clipRect(plot.x, plot.y, plot.width + 1, plot.height + 1);
        for (int s = 0; s < values.size(); s++) {
            List<Double> v = values.get(s);
            clip.setColor(seriesColor(s));
            clip.setStroke(new BasicStroke(Math.max(1, lineWidths[s])));
            int px = 0, py = 0;
            for (int i = 0; i < n && firstVisible + i < v.size(); i++) {
                int x = xOf(i, n), y = yOf(v.get(firstVisible + i));
                if (i > 0) {
                    clip.drawLine(px, py, x, y);
                }
                if (sampleHighlightOn && highlightSizes[s] > 0) {
                    int d = highlightSizes[s];
                    clip.fillOval(x - d / 2, y - d / 2, d, d);
                }
                px = x;
                py = y;
            }
        }
        clip.dispose();
        if (hoverSeries >= 0 && hoverSeries < values.size() && valueLabelsOn[hoverSeries]
                && firstVisible + hoverSample < values.get(hoverSeries).size()) {
            int k = firstVisible + hoverSample;
            String s = format(values.get(hoverSeries).get(k), sampleDecimals);
            int x = xOf(hoverSample, n), y = yOf(values.get(hoverSeries).get(k));
            g.setColor(new Color(255, 255, 225));
            g.fillRect(x + 4, y - fm.getHeight() - 4, fm.stringWidth(s) + 6, fm.getHeight() + 2);
            g.setColor(seriesColor(hoverSeries));
            g.drawRect(x + 4, y - fm.getHeight() - 4, fm.stringWidth(s) + 6, fm.getHeight() + 2);
            g.drawString(s, x + 7, y - 4 - fm.getDescent());
        }
        g.dispose();
    }

    /** Works out the legend boxes (one per series) and returns the area they take, or null. */
    private Rectangle layoutLegend(Graphics2D g, int w, int h, int top, int left, int right, int bottom) {
        legendBoxes.clear();
        if (!legendOn || values.isEmpty()) {
            return null;
        }
        g.setFont(fonts.getOrDefault("legendFont", g.getFont()));
        FontMetrics fm = g.getFontMetrics();
        List<Dimension> sizes = new ArrayList<>();
        for (int s = 0; s < values.size(); s++) {
            Image img = legendImages[s] != null ? images.get(legendImages[s]) : null;
            String label = seriesLabelsOn && seriesLabels[s] != null ? seriesLabels[s] : "";
            int iw = img != null ? img.getWidth(null) : 0, ih = img != null ? img.getHeight(null) : 0;
            sizes.add(new Dimension(12 + 4 + fm.stringWidth(label) + (iw > 0 ? iw + 4 : 0),
                    Math.max(fm.getHeight(), ih)));
        }
        boolean horizontal = legendPosition == LEGEND_TOP || legendPosition == LEGEND_BOTTOM;
        int tw = 0, th = 0;
        for (Dimension d : sizes) {
            tw = horizontal ? tw + d.width + 10 : Math.max(tw, d.width);
            th = horizontal ? Math.max(th, d.height) : th + d.height + 4;
        }
        int x = legendPosition == LEGEND_LEFT ? left : horizontal ? Math.max(left, (w - tw) / 2) : right - tw;
        int y = legendPosition == LEGEND_TOP ? top : legendPosition == LEGEND_BOTTOM ? bottom - th : top;
        Rectangle area = new Rectangle(x, y, tw, th);
        for (Dimension d : sizes) {
            legendBoxes.add(new Rectangle(x, y, d.width, d.height));
            if (horizontal) {
                x += d.width + 10;
            } else {
                y += d.height + 4;
            }
        }
        return area;
    }

    private void paintLegend(Graphics2D g) {
        FontMetrics fm = g.getFontMetrics();
        for (int s = 0; s < legendBoxes.size(); s++) {
            Rectangle r = legendBoxes.get(s);
            int cy = r.y + r.height / 2;
            g.setColor(seriesColor(s));
            g.fillRect(r.x, cy - 6, 12, 12);
            int x = r.x + 16;
            Image img = legendImages[s] != null ? images.get(legendImages[s]) : null;
            if (img != null && img.getWidth(null) > 0) {
                g.drawImage(img, x, r.y, null);
                x += img.getWidth(null) + 4;
            }
            if (seriesLabelsOn && seriesLabels[s] != null) {
                g.setColor(seriesLabelColors[s] != null ? seriesLabelColors[s] : Color.black);
                g.drawString(seriesLabels[s], x, cy + fm.getAscent() / 2 - 1);
            }
        }
    }

    /** Series under the point: a legend entry or a sample point near it; -1 if none. */
    private int seriesAt(int x, int y) {
        for (int s = 0; s < legendBoxes.size(); s++) {
            if (legendBoxes.get(s).contains(x, y)) {
                return s;
            }
        }
        return pointAt(x, y)[0];
    }

    /** {series, visible sample index} of the sample point nearest to (x,y) within PICK_DISTANCE. */
    private int[] pointAt(int x, int y) {
        int[] best = {-1, -1};
        double bestD = PICK_DISTANCE;
        int n = visibleSamples();
        for (int s = 0; s < values.size(); s++) {
            List<Double> v = values.get(s);
            for (int i = 0; i < n && firstVisible + i < v.size(); i++) {
                double d = Math.hypot(xOf(i, n) - x, yOf(v.get(firstVisible + i)) - y);
                if (d <= bestD) {
                    bestD = d;
                    best = new int[] {s, i};
                }
            }
        }
        return best;
    }

    private int visibleSamples() {
        int total = Math.max(sampleLabels.size(), sampleCount);
        return visibleCount < 0 ? total - firstVisible : Math.min(visibleCount, total - firstVisible);
    }

    private int xOf(int i, int n) {
        return n <= 1 ? plot.x + plot.width / 2 : plot.x + (int) Math.round(i * plot.width / (double) (n - 1));
    }

    private int yOf(double v) {
        double lo = lower(), hi = upper();
        double f = hi > lo ? (v - lo) / (hi - lo) : 0.5;
        return plot.y + plot.height - (int) Math.round(f * plot.height);
    }

    private double lower() {
        return Double.isNaN(currentLower) ? lowerRange : currentLower;
    }

    private double upper() {
        return Double.isNaN(currentUpper) ? upperRange : currentUpper;
    }

    private Color seriesColor(int s) {
        return sampleColors.length == 0 ? Color.black : sampleColors[s % sampleColors.length];
    }

    private void trim(List<?> list) {
        while (sampleCount > 0 && list.size() > sampleCount) {
            list.remove(0);
        }
    }

    private static String format(double v, int decimals) {
        return String.format(java.util.Locale.ROOT, "%." + Math.max(0, decimals) + "f", v);
    }

    private void changed() {
        if (automaticRepaintOn) {
            repaint();
        }
    }
}
