/*
 * Part of the server STAND-IN: draws a captcha's digits as a PNG of seven-segment digits, dark on
 * light, with no fonts needed.
 */
package com.evvirex.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class CaptchaImage {
    /** Segments a to g (bits 0 to 6) lit for each digit. */
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /** Each segment's rectangle in a 16 x 30 cell: x, y, width, height. */
    private static final int[][] SEGMENTS = {
            {3, 0, 10, 3}, {13, 3, 3, 11}, {13, 16, 3, 11}, {3, 27, 10, 3}, {0, 16, 3, 11}, {0, 3, 3, 11}, {3, 13, 10, 3}};

    private CaptchaImage() {
    }

    static byte[] draw(String digits) {
        BufferedImage image = new BufferedImage(8 + 24 * digits.length(), 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xF2F2F2);
            }
        }
        for (int i = 0; i < digits.length(); i++) {
            int lit = DIGITS[digits.charAt(i) - '0'];
            for (int s = 0; s < SEGMENTS.length; s++) {
                if ((lit & (1 << s)) == 0) {
                    continue;
                }
                int[] r = SEGMENTS[s];
                for (int x = 0; x < r[2]; x++) {
                    for (int y = 0; y < r[3]; y++) {
                        image.setRGB(8 + 24 * i + r[0] + x, 5 + r[1] + y, 0x1A237E);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
