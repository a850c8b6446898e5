// Stand-in for com.objectplanet.chart.ChartSample of the ObjectPlanet chart library (served by no registry):
// the sample a LineChart reports to its item listeners when the user clicks a line or a legend entry.
package com.objectplanet.chart;

public class ChartSample {

    private final int series;

    public ChartSample(int series) {
        this.series = series;
    }

    /** Returns the index of the series the sample belongs to. */
    public int getSeries() {
        return series;
    }
}
