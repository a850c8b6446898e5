package beldetia.struc;

public interface StereoConstants {
    /**
     * The parity constants reuse low bits, so ODD shares its value with TETRAHEDRAL and EVEN with
     * ALLENE; they are separate value groups.
     */
    int PARITY_TETRAHEDRAL = 1 << 0;

    int PARITY_ALLENE = 1 << 1;

    int PARITY_ODD = 1 << 0;

    int PARITY_EVEN = 1 << 1;

    int PARITY_UNSPEC = 1 << 2;

    int PARITY_EITHER = PARITY_ODD | PARITY_EVEN;

    int PARITY_MASK = PARITY_EITHER | PARITY_UNSPEC;


    //---getChiralitySupport() constants

    int CHIRALITYSUPPORT_NONE = 0;

    int CHIRALITYSUPPORT_SELECTED = 1;

    int CHIRALITYSUPPORT_ALL = 2;


    //---chirality constants

    //absolute chiralities

    int CHIRALITY_R = (1 << 3);

    int CHIRALITY_S = (1 << 4);

    int CHIRALITY_r = (1 << 5);

    int CHIRALITY_s = (1 << 6);

    int CHIRALITY_P = (1 << 7);

    int CHIRALITY_M = (1 << 8);


    //relative chiralities

    int SYN = (1 << 9);

    int ANTI = (1 << 10);

    int ENDO = (1 << 11);

    int EXO = (1 << 12);


    /**
     * Only R and S are covered; the lowercase, P/M and relative values fall outside this mask.
     */
    int CHIRALITY_MASK = (CHIRALITY_R | CHIRALITY_S);

    /**
     * These bits equal CHIRALITY_r and CHIRALITY_s, so an atom stereo value and a chirality value
     * must not share one field.
     */
    int ATOMSTEREO_MASK = (1 << 5) | (1 << 6);

    int ATOMSTEREO_NONE = 0;

    int ATOMSTEREO_SPECIFIC = 1 << 5;

    int ATOMSTEREO_EITHER = 1 << 6;

    //--bond stereo constants

    int TRANS = 0x40;
    int CIS = 0x80;

    /**
     * Unspecified cis/trans value for stereo bond.
     */
    int CTUNSPEC = (1 << 8);

    /**
     * bitmask for both TRANS, CIS, CTUNSPEC
     */
    int CTUMASK = TRANS | CIS | CTUNSPEC;

    /** Unknown cis/trans value for stereo bond. */
    int CTUNKNOWN = (1 << 9);

    int DBS_ALL = 0;

    int DBS_MARKED = 1;

    int DBS_NONE = 2;

    int STGRP_NONE = 0;

    int STGRP_ABS = 1;

    int STGRP_OR = 2;

    int STGRP_AND = 3;
}
