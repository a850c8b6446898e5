/*
 * Holds the two-letter codes that name VMN attribute kinds, and the bit masks that select fields
 * from their packed integer values. VMNAttributeUtil reads each field by masking and then shifting
 * right by the mask's lowest set bit.
 */
package beldetia.marvin.util;

public class VMNAttribute {

    static public final String CarbonRing = "CR";
    static public final String Peptide = "DL";
    static public final String Polymer = "PA";
    static public final String DeuteriumTritium = "DT";
    static public final String AbnormalMass = "AM";
    static public final String AbnormalValence = "AV";
    static public final String Multiplier = "MU";
    static public final String Numerotation = "NU";
    static public final String Position = "SP";

    //CarbonRing options
    static public final int	CR_MON   = 2<<12; //8192
    /**
     * CR_MON (2<<12) equals 1<<13, one bit above CR_FU, and CR_LO (2<<9) equals 1<<10. Each
     * carbon-ring mask is a single bit, so a field reads as 0 or 1.
     */
    static public final int	CR_FU    = 1<<12;
    static public final int	CR_LO    = 2<<9;  //1024
    static public final int	CR_MID   = 1<<9;
    static public final int	CR_HI    = 1<<8;
    static public final int	CR_UNS   = 1<<5;
    static public final int	CR_SAT   = 1<<4;
    static public final int	CR_BRA   = 1<<1;
    static public final int	CR_STR   = 1;

    // Peptide options
    static public final int	DL_DL = 1; 
    static public final int	DL_L = 1<<1;
    static public final int	DL_D = 1<<2;

    // Polymer options
    static public final int PA_MC = 1<<4;
    static public final int PA_XL = 1<<3;
    static public final int PA_EG = 1<<2;
    static public final int PA_DE = 1<<1;
    static public final int PA_GM = 1;

    // Deuterium/Tritium options
    static public final int	DT_DEU = 0xFF<<8;
    /**
     * Deuterium takes bits 8–15 and tritium bits 0–7, so 0x0203 means 2 deuterium and 3 tritium.
     */
    static public final int	DT_TRI = 0xFF;

    // Multiplier options
    static public final int MU_MIN = 0xFFF0;
    /**
     * MU_MIN covers bits 4–15 and MU_MAX bits 0–3, so 0x0025 gives a minimum of 2 and a maximum of
     * 5.
     */
    static public final int MU_MAX = 0xF;
}
