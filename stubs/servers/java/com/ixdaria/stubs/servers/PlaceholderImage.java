// Part of the support and account API stand-ins: the user images they serve (getDefaultUserImage,
// getUserImage), a plain figure on a colour picked from the user id, written as a PNG.
package com.ixdaria.stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class PlaceholderImage {

    static final int MinSize = 8;
    static final int MaxSize = 512;

    private PlaceholderImage() {
    }

    /**
     * A size x size PNG: a light head and shoulders on a background whose hue comes from userId.
     * The size is clamped to MinSize..MaxSize.
     */
    static byte[] png(long userId, int size) {
        size = Math.max(MinSize, Math.min(MaxSize, size));

        int background = hsvToRgb((int)Math.floorMod(userId * 67L, 360L), 0.55, 0.75);
        int figure = 0xF2F2F2;

        double centerX = size / 2.0;
        double headY = size * 0.38;
        double headRadius = size * 0.19;
        double shouldersY = size * 1.02;
        double shouldersRadiusX = size * 0.36;
        double shouldersRadiusY = size * 0.38;

        byte[] raw = new byte[size * (1 + size * 4)];
        int offset = 0;
        for (int y = 0; y < size; y++) {
            raw[offset++] = 0;    // filter: none
            for (int x = 0; x < size; x++) {
                double px = x + 0.5;
                double py = y + 0.5;
                double headX = (px - centerX) / headRadius;
                double headYDistance = (py - headY) / headRadius;
                double shouldersX = (px - centerX) / shouldersRadiusX;
                double shouldersYDistance = (py - shouldersY) / shouldersRadiusY;
                boolean inFigure = headX * headX + headYDistance * headYDistance <= 1.0
                        || shouldersX * shouldersX + shouldersYDistance * shouldersYDistance <= 1.0;

                int rgb = inFigure ? figure : background;
                raw[offset++] = (byte)(rgb >> 16);
                raw[offset++] = (byte)(rgb >> 8);
                raw[offset++] = (byte)rgb;
                raw[offset++] = (byte)0xFF;
            }
        }

        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(size);
            headerData.writeInt(size);
            headerData.writeByte(8);    // bits per sample
            headerData.writeByte(6);    // RGBA
            headerData.writeByte(0);    // deflate
            headerData.writeByte(0);    // adaptive filtering
            headerData.writeByte(0);    // no interlace
            writeChunk(png, "IHDR", header.toByteArray());

            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
                deflater.write(raw);
            }
            writeChunk(png, "IDAT", compressed.toByteArray());
            writeChunk(png, "IEND", new byte[0]);

            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);

        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);

        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int)crc.getValue());
    }

    private static int hsvToRgb(int hue, double saturation, double value) {
        double chroma = value * saturation;
        double h = hue / 60.0;
        double x = chroma * (1 - Math.abs(h % 2 - 1));
        double r = 0, g = 0, b = 0;
        if (h < 1) { r = chroma; g = x; }
        else if (h < 2) { r = x; g = chroma; }
        else if (h < 3) { g = chroma; b = x; }
        else if (h < 4) { g = x; b = chroma; }
        else if (h < 5) { r = x; b = chroma; }
        else { r = chroma; b = x; }
        double m = value - chroma;
        return ((int)Math.round((r + m) * 255) << 16) | ((int)Math.round((g + m) * 255) << 8) | (int)Math.round((b + m) * 255);
    }
}
