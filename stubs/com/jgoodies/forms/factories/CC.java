// Stand-in for com.jgoodies.forms.factories.CC of JGoodies Forms 1.6 (the build uses com.jgoodies:forms 1.2.1,
// whose FormFactory and ButtonBarFactory the callers need and which has no CC): static CellConstraints factory.
package com.jgoodies.forms.factories;

import com.jgoodies.forms.layout.CellConstraints;

public final class CC {

    private CC() {
    }

    public static CellConstraints xy(int col, int row) {
        return new CellConstraints().xy(col, row);
    }

    public static CellConstraints xyw(int col, int row, int colSpan) {
        return new CellConstraints().xyw(col, row, colSpan);
    }
}
