package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import com.objectplanet.chart.ChartSample;
import com.objectplanet.chart.LineChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;

/**
 * An adapter class to make the ObjectPlanet line chart a plugin module for Marvin.
 */
public class MChart extends MarvinModule {

    /**
     * Some predefined colors.
     */
    private static Color[] SERIES_COLORS = new Color[]{
        new Color(0xff6600), // orange
        new Color(0x50a07c), // green
        new Color(0x50649b), // blue
        new Color(0xa8182a), // red
        new Color(0x872a82), // violet
        new Color(0xf81cf4), // pink
        new Color(0x9076C8), // lila
        new Color(0xa8561a), // brown
        new Color(0x48d6b8), // turquoise

        new Color(0x646464) // grey
    };

    /**
     * Colors for series. When these colors are set, the text labels colors and
     * value labels colors will be equal with the colors set.
     */
    private Color[] colors = SERIES_COLORS;

    // Chart metrics

    /**
     * Floating point rounding constant used to detect if range min == max.
     */
    private static double EPSILON = 0.01;

    /**
     * MChart legend fonts.
     */
    private static Font LEGEND_FONT = new Font("Arial", Font.BOLD, 24),
            SMALL_LEGEND_FONT = new Font("Arial", Font.BOLD, 14);

    /**
     * MChart background color. Darkish blue.
     */
    private static Color BG_COLOR = new Color(0xa4aecc);

    /**
     * Legend image size used for a small number of series.
     */
    private static int IMG_SIZE = 100;

    /**
     * Counting the image size based on series count.
     *
     * @param count number of series.
     * @return legend image max dimension in pixels.
     */
    private static int calcImageSize(final int count) {
        // Up to 5 series use the fixed 100 px size. From 6 to 50 series, 500 px is shared between
        // them, less 3 px each: 6 series give 500/6 - 3 = 80 px, and 20 series give 22 px.
        if (count <= 5) {
            return IMG_SIZE;
        } else if (count <= 50) {
            return 500 / count - 3;
        } else {
            return 10;
        }
    }

// Member variables

    /**
     * The chart object.
     */
    private LineChart chart = null;

    /**
     * Sample labels precision (based on the number of digits in the labels).
     * All the labels must have same precision!
     */
    private int precision = 2;

    /**
     * Legend molecules.
     */
    private Molecule[] legendMols = null;

    /**
     * Legend texts.
     */
    private String[] legendTexts = null;

    /**
     * The module constructor.
     */
    public MChart() {
        super();
        this.chart = new LineChart();
        this.chart.setValueLabelStyle(3);
        // Two decimals here matches the starting value of the precision field.
        this.chart.setSampleDecimalCount(2);
        this.chart.setRangeDecimalCount(1);
        this.chart.setSampleLabelsOn(true);
        this.chart.setSampleLabelStyle(4);
        this.chart.setAutomaticRepaintOn(true);
        this.chart.setAutoLabelSpacingOn(true);
        this.chart.setBackground(BG_COLOR);
        this.chart.setTitleOn(true);
        this.chart.setFont("legendFont", LEGEND_FONT);
        this.chart.setSeriesLabelStyle(3);
        this.chart.setLegendPosition(0);
        this.chart.setFloatingOnLegendOn(true);
        this.chart.setSampleHighlightOn(true);
    }

    /**
     * Calls the appropriate function in the embedded chart object by method name and parameters.
     *
     * @param arg params for the call (first must be the method name, second
     *            is the parameter (if needed) to call the method with).
     * @return null, or for getter method names the corresponding value.
     */
    @Override
    public Object modfunc(final Object arg) {
        // The argument must be an Object[] whose first element is the method name as a String.
        // Other shapes fail with ClassCastException. Names match case-insensitively, and an
        // unknown name falls through and returns null.
        final Object[] args = (Object[]) arg;
        final String method = (String) args[0];
        final Object param = args.length > 1 ? args[1] : null;

        if (method.equalsIgnoreCase("setTitle")) {
            this.chart.setTitle((String) param);

        } else if (method.equalsIgnoreCase("setSampleLabels")) {  // all samples must have same precision
            final String[] labels = (String[]) param;
            final int n = labels.length;
            // The sample count and visible window are set before appending, so there is room for
            // exactly n labels.
            this.chart.setSampleCount(n);
            this.chart.setVisibleSamples(0, n);
            for (int i = 0; i < n; i++) {
                this.chart.appendSampleLabel(this.stripEndingZeros(labels[i]), true);
            }
            // The sample axis title is always "pH", whatever the labels are.
            this.chart.setLabel("SampleAxisLabel", "pH");
            // Precision comes from the raw labels, not the stripped ones, so "7.50" counts as 2
            // decimals even though it is shown as "7.5". setSampleValues reads this field later,
            // so labels must be set before values.
            this.precision = this.getDecimalCount(labels);
            this.chart.setRangeDecimalCount(this.precision);

        } else if (method.equalsIgnoreCase("setSampleValues")) {
            final double[][] v = (double[][]) param;
            final int count = v.length;
            this.chart.setSeriesCount(count);
            this.chart.setSampleColors(this.colors);
            for (int index = 0; index < count; index++) {
                final double[] values = v[index];
                this.chart.setSampleDecimalCount(index, this.precision);
                // Colors are reused in a cycle. With the 10 default colors, series 10 gets
                // colors[0]. A setSeriesColors call only affects later setSampleValues or
                // setLegendImages calls.
                this.chart.setSeriesLabelColor(index, this.colors[index % this.colors.length]);
                this.chart.setLineWidth(index, 2);
                for (int i = 0; i < values.length; i++) {
                    this.chart.appendSampleValue(index, values[i], true);
                }
                this.chart.setSampleHighlightStyle(index, 7, 8);
                this.chart.setValueLabelsOn(index, true);
            }

        } else if (method.equalsIgnoreCase("setLegendImages")) {
            this.legendMols = (Molecule[]) param;
            final int count = this.legendMols.length;
            final int imgsize = MChart.calcImageSize(count);
            for (int index = 0; index < count; index++) {
                final Molecule mol = this.legendMols[index];
                if (mol != null) {
                    final byte[] bytes = mol.toBinFormat("jpeg:w" + imgsize);
                    final ImageIcon icon = new ImageIcon(bytes);
                    this.chart.addImage("" + index, icon.getImage());
                    this.chart.setLegendImage(index, "" + index);
                }
                // Series labels are 1-based: series 0 is labelled "1". The image key is the
                // 0-based index as text. A null molecule gets no image but still gets a label and
                // a color.
                this.chart.setSeriesLabel(index, "" + (index + 1)); // SeriesLabels by default same as ImageLabels
                this.chart.setSeriesLabelColor(index, this.colors[index % this.colors.length]);
            }
            this.chart.setLegendOn(true);
            this.chart.setSeriesLabelsOn(true);

        } else if (method.equalsIgnoreCase("setLegendTexts")) {
            this.legendTexts = (String[]) param;

        } else if (method.equalsIgnoreCase("setLegendLabels")) {
            final String[] labels = (String[]) param;
            this.chart.setSeriesLabels(labels);
            // This replaces the large legend font and legend position set in the constructor.
            this.chart.setFont("legendFont", MChart.SMALL_LEGEND_FONT);
            this.chart.setLegendPosition(3);
            this.chart.setLegendOn(true);
            this.chart.setSeriesLabelsOn(true);

        } else if (method.equalsIgnoreCase("setSampleHighlightOn")) {
            final Boolean b = (Boolean) param;
            // Unboxing a null param throws NullPointerException.
            this.chart.setSampleHighlightOn(b);

        } else if (method.equalsIgnoreCase("setSeriesColors")) {
            this.colors = (Color[]) param;

        } else if (method.equalsIgnoreCase("setRange")) { // [min, max]
            // The range only ever widens to cover the data of all series (-1). If it spans less
            // than EPSILON, it is rounded out to whole numbers. If it is still flat, it grows by 1
            // each way: data 5.0..5.0 with [5, 5] gives 4..6, and 5.2..5.205 gives 5..6.
            double min = Math.min(this.chart.getMinValue(-1), ((double[]) param)[0]);
            double max = Math.max(this.chart.getMaxValue(-1), ((double[]) param)[1]);
            if (max - min < MChart.EPSILON) {
                min = Math.floor(min);
                max = Math.ceil(max);
                if (max - min < MChart.EPSILON) {
                    min--;
                    max++;
                }
            }
            // Both the range limits and the current range of range index 0 get the same bounds.
            this.chart.setLowerRange(0, min);
            this.chart.setRange(0, max);
            this.chart.setCurrentLowerRange(0, min);
            this.chart.setCurrentRange(0, max);

        } else if (method.equalsIgnoreCase("setRangeDecimalCount")) {
            this.chart.setRangeDecimalCount(((Integer) param).intValue());

        } else if (method.equalsIgnoreCase("addItemListener")) {
            this.chart.addItemListener((ItemListener) param);

        } else if (method.equalsIgnoreCase("removeItemListener")) {
            this.chart.removeItemListener((ItemListener) param);

        } else if (method.equalsIgnoreCase("getSeries")) {
            return new Integer(((ChartSample) param).getSeries());

        } else if (method.equalsIgnoreCase("getLegendMols")) {
            return this.legendMols;

        } else if (method.equalsIgnoreCase("getLegendTexts")) {
            return this.legendTexts;

        } else if (method.equalsIgnoreCase("getChartComponent")) {
            return this.chart;

        } else if (method.equalsIgnoreCase("getChartImage")) {
            // Width and height are read straight from args[1] and args[2], so this call needs
            // three elements.
            final int width = ((Integer) args[1]).intValue();
            final int height = ((Integer) args[2]).intValue();

            return this.chart.getImage(width, height);
        }

        return null;
    }

    /**
     * Given the labels determines the number of digits of the labels.
     *
     * @param labels chart labels.
     * @return the max digit count in the given labels.
     */
    private int getDecimalCount(final String[] labels) {
        int count = 0;
        // An empty array and a non-numeric first label both give 2. Only the first label is tested
        // for being numeric. Otherwise the result is the most digits after the last '.': {"7",
        // "7.25", "7.5"} gives 2, and all-integer labels give 0.
        if (labels.length > 0) {
            final String str = labels[0];
            try {
                Double.parseDouble(str);
            } catch (final NumberFormatException e) {
                return 2;
            }

            for (int i = 0; i < labels.length; i++) {
                final int k = labels[i].lastIndexOf(".");
                if (k >= 0) {
                    count = Math.max((labels[i].length() - 1) - k, count);
                }
            }
            return count;
        }
        return 2;
    }

    /**
     * Strips the ending zeros.
     *
     * @param str string to strip.
     * @return the input string without the ending zeros.
     */
    private String stripEndingZeros(final String str) {
        try {
            final double d = Double.parseDouble(str);
            // Double.toString adds or keeps one decimal: "7.50" becomes "7.5", and "7" becomes
            // "7.0". Text that does not parse comes back unchanged.
            return String.valueOf(d);
        } catch (final NumberFormatException e) {
            return str;
        }
    }

}
