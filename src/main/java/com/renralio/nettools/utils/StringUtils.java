package com.renralio.nettools.utils;

import java.io.UnsupportedEncodingException;

public class StringUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex digits, two a byte, no spaces: {0x48, 0x65} gives "4865".
     */
    public static String bytes2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Two hex digits a byte, in either case. Characters that are not hex digits are skipped, and a
     * last digit without a partner is a byte of its own: "4g8 6" gives {0x48, 0x06}.
     */
    public static byte[] hexString2Bytes(String hex) {
        String digits = hex.replaceAll("[^0-9a-fA-F]", "");
        byte[] data = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            data[i / 2] = (byte) ((data[i / 2] << 4) | Character.digit(digits.charAt(i), 16));
        }
        return data;
    }

    public static String bytes2String(byte[] data, String charset) {
        try {
            return new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
