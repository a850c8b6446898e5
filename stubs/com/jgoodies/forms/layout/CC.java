// Stand-in for a com.jgoodies.forms.layout.CC, which no JGoodies Forms version has (the CC factory lives in
// com.jgoodies.forms.factories from 1.6 on): static CellConstraints factory for the caller that imports it here.
package com.jgoodies.forms.layout;

public final class CC {

    private CC() {
    }

    public static CellConstraints xy(int col, int row) {
        return new CellConstraints().xy(col, row);
    }
}
