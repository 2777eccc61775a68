/*
 * Holds fixed facts about one site and decides from its product id and version whether the site
 * can use IPv6. The version test reads only the first two dot-separated numbers and compares them
 * against a minimum chosen per product.
 */
package com.seltavio.dmzgateway.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(SiteProperties.class);

    private final long siteId;
    private final String siteName;
    private final String serverHostName;
    private final ProductId productId;
    private final String productVersion;
    private final SiteConfiguration siteConfiguration;

    public SiteProperties(long siteId, String siteName, String serverHostName, long productIdAsInteger, String productVersion, SiteConfiguration siteConfiguration) {
        this.siteId = siteId;
        this.siteName = siteName;
        this.serverHostName = serverHostName;
        // The raw numeric id is converted once here, so getProductId returns the enum form.
        this.productId = ProductId.getProductId(productIdAsInteger);
        this.productVersion = productVersion;
        this.siteConfiguration = siteConfiguration;
    }

    public long getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public ProductId getProductId() {
        return productId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public SiteConfiguration getSiteConfiguration() {
        return siteConfiguration;
    }


    public boolean isSiteIPv6Capable() {
        return isSiteIPv6Capable(getProductId(), getProductVersion());
    }

    /**
     * Either input being null gives false; BAM_SSP is capable at any version, and any product not
     * listed in the switch is not.
     */
    public static boolean isSiteIPv6Capable(final ProductId productId, final String productVersionString) {
        if (productId == null || productVersionString == null) {
            return false;
        }

        boolean result = false;
        switch (productId) {
            // EFT_SERVER and EFT_SERVER_ENTERPRISE share the 6.4 minimum; for example "6.4.2"
            // passes while "6.3" does not.
            case EFT_SERVER:
                // EFT server 6.4 or later
                result = isProductVersionAtLeast(productVersionString, 6, 4);
                break;

            case EFT_SERVER_ENTERPRISE:
                // EFT server 6.4 or later
                result = isProductVersionAtLeast(productVersionString, 6, 4);
                break;

            case MAIL_EXPRESS:
                // Mail Express 3.3 or later
                result = isProductVersionAtLeast(productVersionString, 3, 3);
                break;

            case BAM_SSP:
                result = true;
                break;

            default:
                break;
        }
        LOGGER.debug("isSiteIPv6Capable result for ProductID \"" + productId
                + "\", ProductVersion \"" + productVersionString + "\": " + result);
        return result;
    }

    /**
     * Only the first two tokens count, so "6.10" passes a 6.4 test because 10 >= 4, and "6", with
     * one token, fails.
     */
    private static boolean isProductVersionAtLeast(final String productVersion,
                                                   final int testMajorVersion, final int testMinorVersion) {
        if (productVersion == null) {
            return false;
        }
        String[] productVersionTokens = productVersion.split("\\.");
        if (productVersionTokens.length < 2) {
            return false;
        }

        int majorVersion = 0;
        int minorVersion = 0;
        // A non-numeric token, as in "6.x", is logged as a warning and gives false instead of
        // throwing.
        try {
            majorVersion = Integer.parseInt(productVersionTokens[0]);
            minorVersion = Integer.parseInt(productVersionTokens[1]);
        } catch (NumberFormatException e) {
            LOGGER.warn("Failed to parse a recognizable version number from the provided product version: "
                    + productVersion, e);
            return false;
        }

        // Against 3.3: "2.9" fails on major, "3.2" fails on minor, and "4.0" passes on major
        // alone.
        if (majorVersion < testMajorVersion) {
            return false;
        } else if (majorVersion == testMajorVersion) {
            return minorVersion >= testMinorVersion;
        }
        return true;
    }
}
