package com.seltavio.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import sun.net.util.IPAddressUtil;

/**
 * Helper methods for validation.
 */
public final class ValidationUtils {

    /**
     * Name of the resource bundle file (without extension) that contains localized messages for this class.
     */
    private static final String RESOURCE_BUNDLE = "com.seltavio.common.util.ValidationUtils";

    /**
     * The resource bundle used by this class.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    /**
     * The value used for ephemeral local port assignment.
     */
    public static final int EPHEMERAL_PORT_VALUE = 0;

    /**
     * The minimum port value that can be used for listening ports.
     */
    public static final int MIN_PORT_VALUE = 1;

    /**
     * The maximum port value that can be used for listening ports.
     */
    public static final int MAX_PORT_VALUE = 65535;

    /**
     * Private constructor to prevent instantiating this class.
     */
    private ValidationUtils() {
    }

    /**
     * Validates a String for a null value and length.
     *
     * @param pValue The value to validate
     * @param pAllowNull If true, a null value is considered valid.
     * @param pTrim If true, the value is trimmed before its length is checked.
     * @param pMinLength The minimum allowed length
     * @param pMaxLength The maximum allowed length
     * @param pValidationErrors Optional StringBuilder to receive user-friendly error messages that can be displayed as the result of
     *                          failed validations. If provided, this will contain details about any error(s) during validation.
     * @param pDisplayName Optional name to use for this String in error messages.
     * @return false if any validation errors occurred.
     */
    public static boolean validateString(final String pValue, final boolean pAllowNull, final boolean pTrim,
                                         final int pMinLength, final int pMaxLength,
                                         final StringBuilder pValidationErrors, final String pDisplayName) {
        // Null is settled before trimming, so an allowed null passes even when pMinLength is above
        // zero.
        if (pValue == null) {
            if (!pAllowNull) {
                if (pValidationErrors != null) {
                    // Messages are appended without a separator to whatever the builder already
                    // holds. A null pDisplayName is formatted as "null".
                    pValidationErrors.append(
                            MessageFormat.format(resourceBundle.getString("StringNullErrorMessage"),
                                                 pDisplayName));
                }
                return false;
            }

            // Null is permitted, so there is nothing more to check.
            return true;
        }

        // Trimming affects only the length checks. The error messages quote the original untrimmed
        // value.
        final String processedValue = pTrim?pValue.trim():pValue;

        // Both bounds are inclusive and the minimum is checked first, so at most one message is
        // appended per call.
        if (processedValue.length() < pMinLength) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("StringMinErrorMessage"),
                                             pDisplayName, pMinLength, pValue));
            }
            return false;
        }
        if (processedValue.length() > pMaxLength) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("StringMaxErrorMessage"),
                                             pDisplayName, pMaxLength, pValue));
            }
            return false;
        }

        return true;
    }

    /**
     * Validates a number to determine if it is within a permitted range.
     *
     * @param pValue The number to validate
     * @param pMinValue The minimum allowed value
     * @param pMaxValue The maximum allowed value
     * @param pValidationErrors Optional StringBuilder to receive user-friendly error messages that can be displayed as the result of
     *                          failed validations. If provided, this will contain details about any error(s) during validation.
     * @param pDisplayName Optional name to use for this number in error messages.
     * @return false if any validation errors occurred.
     */
    public static boolean validateInt(final int pValue, final int pMinValue, final int pMaxValue,
                                      final StringBuilder pValidationErrors,
                                      final String pDisplayName) {
        // Both bounds are inclusive. MessageFormat formats the numbers with the default locale's
        // grouping, so 65535 may appear as "65,535".
        if (pValue < pMinValue) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("NumberMinErrorMessage"),
                                             pDisplayName, pMinValue, pValue));
            }
            return false;
        }
        if (pValue > pMaxValue) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("NumberMaxErrorMessage"),
                                             pDisplayName, pMaxValue, pValue));
            }
            return false;
        }

        return true;
    }

    /**
     * Validates any numeric value to determine if it is a valid port number. This allows ephemeral port values (0), which is
     * suitable for client-side use cases and server ports that are dynamically assigned by the system.
     *
     * @param pPort The port number to validate
     * @param pValidationErrors Optional StringBuilder to receive user-friendly error messages that can be displayed as the result of
     *                          failed validations. If provided, this will contain details about any error(s) during validation.
     * @param pDisplayName Optional name to use for this port value in error messages.
     * @return false if any validation errors occurred.
     */
    public static boolean validatePort(final int pPort, final StringBuilder pValidationErrors, final String pDisplayName) {
        // Same as passing pAllowEphemeral true, so 0 through 65535 are accepted.
        return validatePort(pPort, true, pValidationErrors, pDisplayName);
    }

    /**
     * Validates any numeric value to determine if it is a valid port number.
     *
     * @param pPort The port number to validate
     * @param pAllowEphemeral If true, the ephemeral port value (0) is accepted.
     * @param pValidationErrors Optional StringBuilder to receive user-friendly error messages that can be displayed as the result of
     *                          failed validations. If provided, this will contain details about any error(s) during validation.
     * @param pDisplayName Optional name to use for this port value in error messages.
     * @return false if any validation errors occurred.
     */
    public static boolean validatePort(final int pPort, final boolean pAllowEphemeral,
                                       final StringBuilder pValidationErrors, final String pDisplayName) {
        // With ephemeral ports disallowed the range is 1 through 65535. 65536 and negative values
        // fail either way.
        if (pAllowEphemeral) {
            return validateInt(pPort, EPHEMERAL_PORT_VALUE, MAX_PORT_VALUE, pValidationErrors, pDisplayName);
        }
        return validateInt(pPort, MIN_PORT_VALUE, MAX_PORT_VALUE, pValidationErrors, pDisplayName);
    }

    /**
     * Ensures that the address family named by an "all addresses" tag is enabled.
     *
     * @param pAddress The address tag to validate
     * @param pValidationErrors Optional StringBuilder to receive user-friendly error messages that can be displayed as the result of
     *                          failed validations. If provided, this will contain details about any error(s) during validation.
     * @param pDisplayName Optional name to use for this IP address value in error messages.
     * @return false if any validation errors occurred.
     */
    public static boolean ensureIPAddressFamilyEnabled(final String pAddress, final StringBuilder pValidationErrors,
                                                       final String pDisplayName) {
        // A null tag is reported as a validation error, while an unknown non-null tag is thrown
        // below as an IllegalArgumentException.
        if (pAddress == null) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("InetAddressNullErrorMessage"),
                                             pDisplayName));
            }
            return false;
        }

        // Tags are compared exactly and case-sensitively, so "allipv4" throws.
        if (!pAddress.equals("AllIPv4")
            && !pAddress.equals("AllIPv6")
            && !pAddress.equals("All")) {
            throw new IllegalArgumentException("pAddress must be either " +
                                               "ALL_IP4_ADDRESSES_TAG or ALL_IP6_ADDRESSES_TAG");
        }

        // "All" skips both family checks and always passes once it gets here.
        if (pAddress.equals("AllIPv4") && InetAddressUtils.isIPv4Disabled()) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("InetAddressInvalidAddressFamily"),
                                             pDisplayName, pAddress));
            }
            return false;
        }
        if (pAddress.equals("AllIPv6") && InetAddressUtils.isIPv6Disabled()) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("InetAddressInvalidAddressFamily"),
                                             pDisplayName, pAddress));
            }
            return false;
        }

        return true;
    }


    /**
     * Ensures that a specific IP address exists on the local host.
     *
     * @param pAddress The IP address to validate
     * @param pValidationErrors Optional StringBuilder to receive user-friendly error messages that can be displayed as the result of
     *                          failed validations. If provided, this will contain details about any error(s) during validation.
     * @param pDisplayName Optional name to use for this IP address value in error messages.
     * @return false if any validation errors occurred.
     */
    public static boolean ensureIPAddressExists(final String pAddress,
                                                final StringBuilder pValidationErrors, final String pDisplayName) {
        // Checked here so that InetAddressUtils.doesIPAddressExist is never called with null.
        if (pAddress == null) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("InetAddressNullErrorMessage"),
                                             pDisplayName));
            }
            return false;
        }

        if (!InetAddressUtils.doesIPAddressExist(pAddress)) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("InetAddressDoesNotExist"),
                                             pDisplayName, pAddress));
            }
            return false;
        }

        return true;
    }

    /**
     * Validate a string to determine if it's a valid IP address.
     *
     * @param pAddress The IP address to validate
     * @param pValidationErrors Optional StringBuilder to receive user-friendly error messages that can be displayed as the result of
     *                          failed validations. If provided, this will contain details about any error(s) during validation.
     * @param pDisplayName Optional name to use for this IP address value in error messages.
     * @return false if any validation errors occurred.
     */
    public static boolean validateIPAddressNotation(final String pAddress,
                                                    final StringBuilder pValidationErrors, final String pDisplayName) {
        // Null gets its own message instead of the invalid-notation one.
        if (pAddress == null) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("InetAddressNullErrorMessage"),
                                             pDisplayName));
            }
            return false;
        }

        if (!validateIPAddressNotation(pAddress)) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("InetAddressInvalidNotationErrorMessage"),
                                             pDisplayName, pAddress));
            }
            return false;
        }

        return true;
    }

    /**
     * Validate a string to determine if it's a valid IP address notation.
     *
     * @param pAddress The IP address to validate
     * @return false if the address is not a valid IP notation.
     */
    public static boolean validateIPAddressNotation(final String pAddress) {
        // Checked again because this overload is public and can be called directly.
        if (pAddress == null) {
            return false;
        }

        // Only literal IPv4 or IPv6 notation passes, so host names are rejected.
        if (!IPAddressUtil.isIPv4LiteralAddress(pAddress) && !IPAddressUtil.isIPv6LiteralAddress(pAddress)) {
            return false;
        }

        return true;
    }

    /**
     * Validates a number to determine if it is within a permitted range.
     *
     * @param pValue The number to validate
     * @param pMinValue The minimum allowed value
     * @param pMaxValue The maximum allowed value
     * @param pValidationErrors Optional StringBuilder to receive user-friendly error messages that can be displayed as the result of
     *                          failed validations. If provided, this will contain details about any error(s) during validation.
     * @param pDisplayName Optional name to use for this number in error messages.
     * @return false if any validation errors occurred.
     */
    public static boolean validateLong(final long pValue, final long pMinValue, final long pMaxValue,
                                      final StringBuilder pValidationErrors,
                                      final String pDisplayName) {
        // Same rules as validateInt with long bounds: both bounds are inclusive and the minimum is
        // checked first.
        if (pValue < pMinValue) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("NumberMinErrorMessage"),
                                             pDisplayName, pMinValue, pValue));
            }
            return false;
        }
        if (pValue > pMaxValue) {
            if (pValidationErrors != null) {
                pValidationErrors.append(
                        MessageFormat.format(resourceBundle.getString("NumberMaxErrorMessage"),
                                             pDisplayName, pMaxValue, pValue));
            }
            return false;
        }

        return true;
    }

}
