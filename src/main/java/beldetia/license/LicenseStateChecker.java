package beldetia.license;

import beldetia.marvin.version.VersionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Functions collection for real time based
 * License state checking.
 */
public class LicenseStateChecker {

    /**
     * The expiration fields are shared static scratch state that every check overwrites. Calls
     * running at the same time on different licenses can read each other's values.
     */
    private static long versionTime = 0;
    private static long expiration;
    private static long supportExpiration;
    private static long exactExpiration;

    /**
     * Get the expiration time of the given license.
     *
     * @param lic License to check.
     *
     * @return Expiration time.
     */
    public static long setExpirationTime(License lic) {
        setExpirationInMs(lic);
        return expiration;
    }

    private static void setExpirationInMs(License lic) {
        expiration = 0;
        supportExpiration = 0;
        exactExpiration = 0;
        setExpirationInMs(lic, true);
        setExpirationInMs(lic, false);
    }

    private static void setExpirationInMs(License lic, boolean upgrade) {
        String date = upgrade ?
                lic.getSupportExpirationDate() : lic.getExpirationDate();
        // A date of "Never" in any letter case maps to Long.MAX_VALUE, which skips parsing and the
        // grace period. A null date throws NullPointerException.
        if (date.toLowerCase().equals("never")) {
            if (upgrade) {
                supportExpiration = Long.MAX_VALUE;
            } else {
                expiration = Long.MAX_VALUE;
                exactExpiration = Long.MAX_VALUE;
            }
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date exp = null;
        try {
            exp = sdf.parse(date);
        } catch (ParseException ex) {
            // A malformed date surfaces as an unchecked exception from every expiry check.
            throw new RuntimeException(ex);
        }
        //A grace period is added to the given date:
        //7 days for evaluation licenses, 30 days otherwise.
        Calendar expDate = Calendar.getInstance();
        expDate.setTime(exp);
        if (!upgrade) {
            // exactExpiration is the printed date with no grace added. The span between it and
            // expiration is the "about to expire" window. For example, 2024-01-01 for a
            // non-evaluation term gives a window until 2024-01-31.
            exactExpiration = expDate.getTimeInMillis();
        }
        // The grace period is 7 days for "Evaluation", compared with case, and 30 days for every
        // other term.
        if (lic.getLicenseTerm().equals("Evaluation")) {
            expDate.add(Calendar.DATE, 7);
        } else {
            expDate.add(Calendar.DATE, 30);
        }
        if (upgrade) {
            supportExpiration = expDate.getTimeInMillis();
        } else {
            expiration = expDate.getTimeInMillis();
        }
    }
    
    /**
     * Determines whether the given License
     * is expired or not considering the given
     * timestamp.
     *
     * @param lic License to check.
     * @param timeStamp Timestamp of the check.
     *
     * @return If the License is expired or not.
     */
    public static boolean isExpired(License lic, long timeStamp) {
        setExpirationInMs(lic);
        return timeStamp > expiration;
    }

    /**
     * Determines whether the given License
     * is expired or not.
     *
     * @param lic License to check.
     *
     * @return If the License is expired or not.
     */
    public static boolean isExpired(License lic) {
        return isExpired(lic, System.currentTimeMillis());
    }

    /**
     * Determines whether the given License
     * is about to expire or not.
     *
     * @param lic License to check.
     * @param timeStamp Timestamp of the check.
     *
     * @return If the License is about to expire or not.
     */
    public static boolean isAboutToExpire(License lic, long timeStamp) {
        setExpirationInMs(lic);
        //timestamp less than expiration means the license has not expired yet
        //timestamp bigger than exact expiration means the license has expired in fact
        return timeStamp > exactExpiration && timeStamp < expiration;
    }

    /**
     * Determines whether the given License
     * is about to expire or not.
     *
     * @param lic License to check.
     *
     * @return If the License is about to expire or not.
     */
    public static boolean isAboutToExpire(License lic) {
        return isAboutToExpire(lic, System.currentTimeMillis());
    }

    /**
     * Determines whether the given License's
     * upgrade period is expired or not compared to the build date.
     *
     * @param lic License to check.
     *
     * @return If the upgrade period is expired or not.
     */
    public static boolean isUpgradeExpired(License lic) {
        setExpirationInMs(lic);
        // Checked against the build date, not the current time, so an upgrade check gives the same
        // result whatever the clock says.
        return getVersionTime() > supportExpiration;
    }

    /*
     * Returns the timestamp of the current version.
     */
    private static long getVersionTime() {
        // The parsed build date is cached. A build date that parses to the epoch, 0, would be
        // parsed again each time.
        if (versionTime == 0) {
            String buildDate = VersionInfo.buildDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date version = null;
            try {
                version = sdf.parse(buildDate);
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            }
            versionTime = version.getTime();
        }
        return versionTime;
    }

    /**
     * Returns a description of the current validation state
     * of the given license
     *
     * @param lic License to check
     *
     * @return Validation state.
     */
    public static String getValidationState(License lic) {
        long now = System.currentTimeMillis();
        // The cached state is reused for 36000 ms, which is 36 seconds.
        if (now - lic.lastStateUpdate < 36000) {
            //Recently updated state is reused
            return lic.getStateText();
        }
        setValidationState(lic, now);
        return lic.getStateText();
    }

    /*
     * Updates the validation state of the license
     * using the given time.
     */
    private static void setValidationState(License lic, long timeStamp) {
        // Even after the recursive call with the current time, the code carries on with timeStamp
        // 0 and sets the state a second time.
        if (timeStamp == 0) {
            setValidationState(lic, System.currentTimeMillis());
        }
        if (isExpired(lic, timeStamp)) {
            lic.setState(3);
        } else if (isAboutToExpire(lic, timeStamp)) {
            lic.setState(4);
        } else if (!lic.validated) { //Other constraints fulfilled
            lic.setState(2);
        } else {
            lic.setState(1);
        }
    }
}
