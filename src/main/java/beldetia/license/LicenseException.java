/*
 * Carries the product and environment of a failed license check. The message is built from the
 * shared handler when the exception is created, so it reflects whatever read state was recorded by
 * then.
 */
package beldetia.license;

/**
 * Thrown when a product is used without a valid license.
 */
public class LicenseException extends RuntimeException {

    private final String product;
    private final String environment;

    public LicenseException(String product, String environment) {
        super(LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(product));
        this.product = product;
        this.environment = environment;
    }

    public String getProduct() {
        return product;
    }

    public String getEnvironment() {
        return environment;
    }
}
