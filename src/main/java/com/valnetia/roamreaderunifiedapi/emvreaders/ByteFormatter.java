package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * Conversions between bytes and their hex or ASCII text.
 */
public final class ByteFormatter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteFormatter() {
    }

    public static String toHexString(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Java bytes are signed. Shifting sign-extends, and the 0x0F mask keeps only the high
            // digit, so 0xA5 becomes "A5".
            text.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return text.toString();
    }

    /**
     * Printable ASCII as is, every other byte as '.'.
     */
    public static String toAsciiString(byte[] data) {
        StringBuilder text = new StringBuilder(data.length);
        for (byte b : data) {
            // Bytes from 0x80 up are negative here, so they fail the range check and become '.'.
            text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return text.toString();
    }

    /**
     * @param hex an even number of hex digits
     */
    public static byte[] hexStringToByteArray(String hex) {
        // With an odd length the last digit is dropped: "ABC" gives one byte, 0xAB. A non-hex pair
        // throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
