package beldetia.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The License object contains the license description data (fields and restrictions), the signature data and the license state.
 */
public class License implements Cloneable {

    //---------------------------------------------------------------------//
    // The actually required fields to collect the license information.    //
    //---------------------------------------------------------------------//
    private static final int FIELD_COUNT = 7;

    // BeldeTiaLicense
    /** The root of the license file. */
    public static final String ROOT = "BeldeTia";
    /** The license tag. */
    public static final String LICENSE_TAG = "License";
    /** The note of the license file. */
    public static final String NOTE = "PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.";

    // BeldeTiaLicense/Software
    /** The name of the software that the user is licensing. */
    public static final String SOFTWARE = "Software";

    // BeldeTiaLicense/License Term
    /** The term of the software that the user is licensing. */
    public static final String LICENSE_TERM = "License Term";


    // BeldeTiaLicense/Licensee
    /** The Licensee attribute of the license. */
    public static final String LICENSEE = "Licensee";

    // BeldeTiaLicense/Number of Users
    /** The Licensed Unit Count(eg. Number of Users). */
    public static final String LICENSED_UNIT_COUNT = "Number of Users";

    // BeldeTiaLicense/Expiration Date
    /** The expiration date of the license or never expires. */
    public static final String EXPIRATION_DATE = "Expiration Date";

    // BeldeTiaLicense/Support Expiration Date
    /** The expiration date of the support subscription. */
    public static final String SUPPORT_EXPIRATION_DATE = "Support Expiration Date";


    // BeldeTiaLicense/Restriction
    /** The subtree for storing a license restriction in the license file. */
    public static final String RESTRICTION = "Restriction";
    /** The restriction whether the application should work Batch only or Single only or both. */
    public static final String SINGLE_BATCH_RESTRICTION = "Single/Batch";
    /** The restriction whether the application should work Batch only or Single only or both. */
    public static final String BSP_RESTRICTION = "B/S/P";
    /** The restriction whether the application should work Batch only or Single only or both. */
    public static final String BSPE_RESTRICTION = "B/S/P/E";
    /** Searches per minute. */
    public static final String SEARCH_PER_MIN_RESTRICTION = "Search/Min";
    /** The restriction whether the application should accept strings only or passwords too. */
    public static final String PASSWORD_ALLOWED = "Password Allowed";
    public static final String PASSWORD_NOT_ALLOWED = "Password Not Allowed";
    public static final String HELD_CONTENT = "Held Content Only";
    /** The license does not allow direct integration with any other product. */
    public static final String INTEGRATION_NOT_ALLOWED = "Integration Not Allowed";
    /** The restriction to define the products that the software is integrated with. */
    public static final String INTEGRATED = "Integrated With";
    /** Using a device as server. */
    public static final String SERVER_USE = "Server Use";


    //---------------------------------------------------------------------//
    // The known values:                                                   //
    //---------------------------------------------------------------------//
    // BeldeTiaLicense/License Term/*
    public static final String BASIC = "Basic";
    public static final String STANDARD = "Standard";
    public static final String PROFESSIONAL = "Professional";
    public static final String ENTERPRISE = "Enterprise";

    public static final String LICENSE_TERM_ANNUAL = "Annual";
    public static final String LICENSE_TERM_PERPETUAL = "Perpetual";
    public static final String LICENSE_TERM_EVALUATION = "Evaluation";
    public static final String LICENSE_TERM_ACADEMIC_RESEARCH = "Academic Research";
    public static final String LICENSE_TERM_ACADEMIC = "Academic";


    // BeldeTiaLicense/Comment
    /** The comment part of the license file. */
    public static final String COMMENT = "Comment";

    // BeldeTiaLicense/Signature
    /** Contains the signature of the license data. */
    public static final String SIGNATURE = "Signature";
    //---------------------------------------------------------------------//
    // Default values:                                                     //
    //---------------------------------------------------------------------//
    // BeldeTiaLicense/Number of Users
    /** The default value for Licensed Unit is unlimited. */
    public static final String DEFAULT_LICENSED_UNIT_COUNT = "Unlimited";

    // BeldeTiaLicense/Restriction/
    /** Default and unlimited value for SEARCH_PER_MIN_RESTRICTION. */
    public static final String SEARCH_PER_MIN_UNLIMITED = "Unlimited";

    // BeldeTiaLicense/Expiration Date
    /** Never expires literal. */
    public static final String NEVER_EXPIRES = "Never";

    // BeldeTiaLicense/Restriction/Server Use
    /** Value allowing server use. */
    public static final String SERVER_USE_ALLOWED = "Allowed";
    /** Value not allowing server use. */
    public static final String SERVER_USE_NOT_ALLOWED = "Not Allowed";

    // BeldeTiaLicense/Validation
    /** The validation key. */
    public static final String VALIDATION = "Validation";
    // BeldeTiaLicense/Validation/*
    /** The valid value of the validation field. */
    public static final String VALID = "Valid";
    /** The invalid value of the validation field. */
    public static final String INVALID = "Invalid";
    /** The expired value of the validation field. */
    public static final String EXPIRED = "Expired";
    /** The about to expire value of the validation field. */
    public static final String ABOUT_TO_EXPIRE = "About to Expire";

    //-----------------------------------------------------------------------------//
    // The integer handling of the validation result                               //   
    //-----------------------------------------------------------------------------//
    public static final int VALID_ID = 1;
    public static final int INVALID_ID = 2;
    public static final int EXPIRED_ID = 3;
    public static final int ABOUT_TO_EXPIRE_ID = 4;

    /**
     * Field name to slot index. Indices must be distinct and run from 0 to FIELD_COUNT - 1. Adding
     * a field also means raising FIELD_COUNT.
     */
    private static HashMap<String, Integer> fields = new HashMap<String, Integer>();
    private static String fieldNames[] = new String[FIELD_COUNT];

    static {
        fields.put(SOFTWARE, Integer.valueOf(0));
        fields.put(LICENSE_TERM, Integer.valueOf(1));
        fields.put(LICENSEE, Integer.valueOf(2));
        fields.put(LICENSED_UNIT_COUNT, Integer.valueOf(3));
        fields.put(EXPIRATION_DATE, Integer.valueOf(4));
        fields.put(SUPPORT_EXPIRATION_DATE, Integer.valueOf(5));
        fields.put(COMMENT, Integer.valueOf(6));

        // Builds the inverse of fields, so fieldNames[i] names slot i and the two tables cannot
        // disagree.
        Iterator i = fields.keySet().iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            int idx = fields.get(name).intValue();
            fieldNames[idx] = name;
        }
    }

    private int fieldCount;
    private String fieldValues[];
    private HashMap<String, String> restrictions = new HashMap<String, String>();
    private String signature = null;
    /**
     * A new license counts as invalid until setState is called.
     */
    private int state = INVALID_ID;
    /**
     * Package-visible bookkeeping. Like signature and state, these take no part in equals or
     * hashCode.
     */
    boolean validated = false;
    long lastStateUpdate = 0L;

    public License() {
        this.fieldCount = FIELD_COUNT;
        this.fieldValues = new String[fieldCount];
    }

    /**
     * super.clone would share the array and the map. Copying both lets setField or setRestriction
     * on the clone leave this license unchanged. The Strings inside are immutable, so a shallow
     * copy is enough.
     */
    public License clone() throws CloneNotSupportedException {
        License clone = (License)super.clone();
        clone.fieldValues = (String[])fieldValues.clone();
        clone.restrictions = (HashMap)restrictions.clone();

        return clone;
    }

    /**
    * Returns the sorted license data.
     */
    public String getLicenseData() {
        ArrayList<String> licenseDataElements = new ArrayList<String>();
        String licenseData = "";

        // Walks fieldCount slots, not the array length. See setFieldCount.
        for (int i = 0; i < fieldCount; i++) {
            if (fieldValues[i] != null) {
                licenseDataElements.add(fieldNames[i] + "=" + fieldValues[i]);
            }
        }

        Iterator ri = restrictions.keySet().iterator();
        while (ri.hasNext()) {
            String r = (String)ri.next();
            licenseDataElements.add(r + "=" + restrictions.get(r));
        }

        // Sorting removes the dependence on HashMap iteration order.
        Collections.sort(licenseDataElements);

        for (int i = 0; i < licenseDataElements.size(); i++) {
            licenseData += licenseDataElements.get(i) + "\n";
        }

        return licenseData;
    }

    /**
     * Unlike getLicenseData, restrictions appear here in HashMap order, so this text is not stable
     * between instances.
     */
    public String toString() {
        String licenseData = "";

        for (int i = 0; i < fieldCount; i++) {
            if (fieldValues[i] != null) {
                licenseData += fieldNames[i] + ": " + fieldValues[i] + "\n";
            }
        }

        Iterator ri = restrictions.keySet().iterator();
        while (ri.hasNext()) {
            String r = (String)ri.next();
            licenseData += r + ": " + restrictions.get(r) + "\n";
        }

        return licenseData;
    }

    /**
     * Get the actual number of fields.
     */
    public int getFieldCount() {
        return fieldCount;
    }

    /**
     * Sets the current number of fields.
     */

    public void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    /**
     * i must be between 0 and FIELD_COUNT - 1.
     */
    public String getFieldName(int i) {
        return fieldNames[i];
    }

    public String getFieldValue(int i) {
        return fieldValues[i];
    }

    /**
     * name must be one of the seven field keys. Any other name, including a restriction name, maps
     * to -1 and throws ArrayIndexOutOfBoundsException.
     */
    public String getFieldValue(String name) {
        return fieldValues[indexOf(name)];
    }

    /**
     * Same rule as getFieldValue(String). Restrictions go through setRestriction instead.
     */
    public void setField(String name, String value) {
        fieldValues[indexOf(name)] = value;
    }

    private int indexOf(String fieldName) {
        return (fields.containsKey(fieldName)) ? fields.get(fieldName).intValue() : -1;
    }

    public String getSoftware() {
        return getFieldValue(SOFTWARE);
    }

    public void setSoftware(String software) {
        setField(SOFTWARE, software);
    }

    public String getLicenseTerm() {
        return getFieldValue(LICENSE_TERM);
    }

    public void setLicenseTerm(String licenseTerm) {
        setField(LICENSE_TERM, licenseTerm);
    }

    public String getLicensee() {
        return getFieldValue(LICENSEE);
    }

    public void setLicensee(String licensee) {
        setField(LICENSEE, licensee);
    }

    public String getLicensedUnitCount() {
        return getFieldValue(LICENSED_UNIT_COUNT);
    }

    public void setLicensedUnitCount(String licensedUnitCount) {
        setField(LICENSED_UNIT_COUNT, licensedUnitCount);
    }

    public String getExpirationDate() {
        return getFieldValue(EXPIRATION_DATE);
    }

    public void setExpirationDate(String expirationDate) {
        setField(EXPIRATION_DATE, expirationDate);
    }

    public String getSupportExpirationDate() {
        return getFieldValue(SUPPORT_EXPIRATION_DATE);
    }

    public void setSupportExpirationDate(String supportExpirationDate) {
        setField(SUPPORT_EXPIRATION_DATE, supportExpirationDate);
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * A repeated name replaces the earlier value.
     */
    public void setRestriction(String name, String value) {
        restrictions.put(name, value);
    }

    /**
     * This is the live key set of the map, so removing names through it removes those
     * restrictions.
     */
    public Set getRestrictionNames() {
        return restrictions.keySet();
    }

    public String getRestriction(String rName) {
        return (String)restrictions.get(rName);
    }

    /**
     * Each line ends with " \n", which has a trailing space, unlike toString.
     */
    public String getRestrictions() {
        String res = "";
        Iterator ri = restrictions.keySet().iterator();

        while (ri.hasNext()) {
            String r = (String)ri.next();
            res += r + ": " + restrictions.get(r) + " \n";
        }

        return res;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Any state outside the four known ids reads as Invalid.
     */
    public String getStateText() {
        switch (state) {
        case VALID_ID:
            return VALID;

        case EXPIRED_ID:
            return EXPIRED;

        case ABOUT_TO_EXPIRE_ID:
            return ABOUT_TO_EXPIRE;

        case INVALID_ID:
        default:
            return INVALID;
        }
    }

    /**
     * Only fieldCount, field values and restrictions are compared. Licenses with the same data are
     * equal even when their signature or state differ.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        License license = (License)o;

        // The whole array is compared below, including slots beyond fieldCount.
        if (fieldCount != license.fieldCount) {
            return false;
        }

        if (!Arrays.equals(fieldValues, license.fieldValues)) {
            return false;
        }

        if (restrictions != null ? !restrictions.equals(license.restrictions) : license.restrictions != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // only the fields compared in equals take part
        int result = fieldCount;
        result = (31 * result) + ((fieldValues != null) ? Arrays.hashCode(fieldValues) : 0);
        result = (31 * result) + ((restrictions != null) ? restrictions.hashCode() : 0);

        return result;
    }
}
