/*
 * Pure checks for push data. They validate Firebase client options, build product links and
 * campaign ids only from restricted character sets, and clean text for display.
 */
package com.melrivo.store;

public final class PushPolicy {
    public static final String CONFIG_URL = "https://shop.example/api/push-config";
    public static final String ORDERS_URL = "https://shop.example/notifications";
    public static final String TOPIC = "melrivo_customers_v1";

    private PushPolicy() {}

    /**
     * All four values must be present and match fixed shapes. The sender id must also equal the
     * second colon-separated field of the application id: for "1:123:android:abcdef12" it must be
     * "123".
     */
    public static boolean validOptions(String applicationId, String apiKey, String projectId, String senderId) {
        return applicationId != null && apiKey != null && projectId != null && senderId != null
                && applicationId.matches("1:[0-9]{1,24}:android:[a-fA-F0-9]{8,64}")
                && apiKey.matches("AIza[A-Za-z0-9_-]{35}")
                && projectId.matches("[a-z][a-z0-9-]{4,28}[a-z0-9]")
                && senderId.matches("[0-9]{1,24}")
                && applicationId.split(":")[1].equals(senderId);
    }

    public static String productUrl(String productId) {
        return productId != null && productId.matches("[A-Za-z0-9_-]{1,160}")
                ? "https://shop.example/product/" + productId : null;
    }

    public static String campaignId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}") ? value : null;
    }

    /**
     * Turns newline, carriage return and tab into spaces, and drops other control characters and
     * the Unicode bidirectional embedding, override and isolate marks. It stops once maximum
     * characters are kept and drops a trailing high surrogate cut from its pair. Trimming can
     * leave fewer than maximum characters.
     */
    public static String displayText(String value, int maximum) {
        if (value == null) return "";
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < value.length() && output.length() < maximum; index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character)) {
                if (character == '\n' || character == '\r' || character == '\t') output.append(' ');
            } else if (character < 0x202A || character > 0x202E) {
                if (character < 0x2066 || character > 0x2069) output.append(character);
            }
        }
        if (output.length() > 0 && Character.isHighSurrogate(output.charAt(output.length() - 1))) {
            output.setLength(output.length() - 1);
        }
        return output.toString().trim();
    }
}
