/*
 * Gives every atom type a fixed int code: the elements take their atomic numbers, 1 through 110,
 * and the list, lone pair, any, hetero, R-group, S-group and pseudo types take codes from 128 to
 * 136. Because the two ranges do not overlap, one int can hold either kind, and a code above 110
 * is never an element. The fields of an interface are also implicitly static, so they are read as
 * AtomTypeConstants.NAME or picked up by an implementing class. They are compile-time constants,
 * which Java copies into the classes that use them, so changing a value requires recompiling those
 * classes too.
 */
package beldetia.util;

/**
 * Constants for atom types (either atomic number, pseudo atom or query atom)
 */
public interface AtomTypeConstants {
    /**
     * Element codes equal the atomic number: HYDROGEN_ATOM is 1, and each constant below adds one,
     * in periodic-table order.
     */
    public final int HYDROGEN_ATOM = 1;

    public final int HELIUM_ATOM = 2;

    public final int LITHIUM_ATOM = 3;

    public final int BERYLLIUM_ATOM = 4;

    public final int BORON_ATOM = 5;

    public final int CARBON_ATOM = 6;

    public final int NITROGEN_ATOM = 7;

    public final int OXYGEN_ATOM = 8;

    public final int FLUORINE_ATOM = 9;

    public final int NEON_ATOM = 10;

    public final int SODIUM_ATOM = 11;

    public final int MAGNESIUM_ATOM = 12;

    public final int ALUMINIUM_ATOM = 13;

    public final int SILICON_ATOM = 14;

    public final int PHOSPHORUS_ATOM = 15;

    public final int SULFUR_ATOM = 16;

    public final int CHLORINE_ATOM = 17;

    public final int ARGON_ATOM = 18;

    public final int POTASSIUM_ATOM = 19;

    public final int CALCIUM_ATOM = 20;

    public final int SCANDIUM_ATOM = 21;

    public final int TITANIUM_ATOM = 22;

    public final int VANADIUM_ATOM = 23;

    public final int CHROMIUM_ATOM = 24;

    public final int MANGANESE_ATOM = 25;

    public final int IRON_ATOM = 26;

    public final int COBALT_ATOM = 27;

    public final int NICKEL_ATOM = 28;

    public final int COPPER_ATOM = 29;

    public final int ZINC_ATOM = 30;

    public final int GALLIUM_ATOM = 31;

    public final int GERMANIUM_ATOM = 32;

    public final int ARSENIC_ATOM = 33;

    public final int SELENIUM_ATOM = 34;

    public final int BROMINE_ATOM = 35;

    public final int KRYPTON_ATOM = 36;

    public final int RUBIDIUM_ATOM = 37;

    public final int STRONTIUM_ATOM = 38;

    public final int YTTRIUM_ATOM = 39;

    public final int ZIRCONIUM_ATOM = 40;

    public final int NIOBIUM_ATOM = 41;

    public final int MOLYBDENUM_ATOM = 42;

    public final int TECHNETIUM_ATOM = 43;

    public final int RUTHENIUM_ATOM = 44;

    public final int RHODIUM_ATOM = 45;

    public final int PALLADIUM_ATOM = 46;

    public final int SILVER_ATOM = 47;

    public final int CADMIUM_ATOM = 48;

    public final int INDIUM_ATOM = 49;

    public final int TIN_ATOM = 50;

    public final int ANTIMONY_ATOM = 51;

    public final int TELLURIUM_ATOM = 52;

    public final int IODINE_ATOM = 53;

    public final int XENON_ATOM = 54;

    public final int CAESIUM_ATOM = 55;

    public final int BARIUM_ATOM = 56;

    /**
     * The lanthanides run without a gap from 57 here to LUTETIUM_ATOM at 71, followed by
     * HAFNIUM_ATOM at 72.
     */
    public final int LANTHANUM_ATOM = 57;

    public final int CERIUM_ATOM = 58;

    public final int PRASEODYMIUM_ATOM = 59;

    public final int NEODYMIUM_ATOM = 60;

    public final int PROMETHIUM_ATOM = 61;

    public final int SAMARIUM_ATOM = 62;

    public final int EUROPIUM_ATOM = 63;

    public final int GADOLINIUM_ATOM = 64;

    public final int TERBIUM_ATOM = 65;

    public final int DYSPROSIUM_ATOM = 66;

    public final int HOLMIUM_ATOM = 67;

    public final int ERBIUM_ATOM = 68;

    public final int THULIUM_ATOM = 69;

    public final int YTTERBIUM_ATOM = 70;

    public final int LUTETIUM_ATOM = 71;

    public final int HAFNIUM_ATOM = 72;

    public final int TANTALUM_ATOM = 73;

    public final int TUNGSTEN_ATOM = 74;

    public final int RHENIUM_ATOM = 75;

    public final int OSMIUM_ATOM = 76;

    public final int IRIDIUM_ATOM = 77;

    public final int PLATINUM_ATOM = 78;

    public final int GOLD_ATOM = 79;

    public final int MERCURY_ATOM = 80;

    public final int THALLIUM_ATOM = 81;

    public final int LEAD_ATOM = 82;

    public final int BISMUTH_ATOM = 83;

    public final int POLONIUM_ATOM = 84;

    public final int ASTATINE_ATOM = 85;

    public final int RADON_ATOM = 86;

    public final int FRANCIUM_ATOM = 87;

    public final int RADIUM_ATOM = 88;

    public final int ACTINIUM_ATOM = 89;

    public final int THORIUM_ATOM = 90;

    public final int PROTACTINIUM_ATOM = 91;

    public final int URANIUM_ATOM = 92;

    public final int NEPTUNIUM_ATOM = 93;

    public final int PLUTONIUM_ATOM = 94;

    public final int AMERICIUM_ATOM = 95;

    public final int CURIUM_ATOM = 96;

    public final int BERKELIUM_ATOM = 97;

    public final int CALIFORNIUM_ATOM = 98;

    public final int EINSTEINIUM_ATOM = 99;

    public final int FERMIUM_ATOM = 100;

    public final int MENDELEVIUM_ATOM = 101;

    public final int NOBELIUM_ATOM = 102;

    public final int LAWRENCIUM_ATOM = 103;

    public final int RUTHERFORDIUM_ATOM = 104;

    public final int DUBNIUM_ATOM = 105;

    public final int SEABORGIUM_ATOM = 106;

    public final int BOHRIUM_ATOM = 107;

    public final int HASSIUM_ATOM = 108;

    public final int MEITNERIUM_ATOM = 109;

    /**
     * Highest element code. Codes 111 to 127 are unassigned, so a new element constant can take
     * the next number there without reaching the query codes.
     */
    public final int DARMSTADTIUM_ATOM = 110;

    /**
     * The non-element codes start at 128. LIST and NOTLIST take 128 and 129, next to each other.
     */
    public final int LIST = 128;

    public final int NOTLIST = 129;

    public final int LONE_PAIR = 130;

    public final int ANY = 131;

    /**
     * No constant uses 133: HETERO is 132 and RGROUP is 134, so a new code must avoid every value
     * already listed to stay unique.
     */
    public final int HETERO = 132;

    public final int RGROUP = 134;

    public final int SGROUP = 135;

    /**
     * PSEUDO at 136 is the highest code, so every value here is between 1 and 136.
     */
    public final int PSEUDO = 136;

}
