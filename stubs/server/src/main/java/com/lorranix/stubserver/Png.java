package com.lorranix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Solid-colour placeholder images, written as PNG (8-bit RGB) at the size asked for. */
final class Png {
	private Png() {
	}

	/** rrggbb, lightened by shade (0 = as is, 1 = white). */
	static byte[] solid(String hex, double shade, int width, int height) {
		int rgb = parse(hex);
		int r = mix((rgb >> 16) & 0xFF, shade);
		int g = mix((rgb >> 8) & 0xFF, shade);
		int b = mix(rgb & 0xFF, shade);
		width = Math.max(1, Math.min(width, 800));
		height = Math.max(1, Math.min(height, 800));
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
				byte[] row = new byte[1 + width * 3];
				for (int x = 0; x < width; x++) {
					row[1 + x * 3] = (byte) r;
					row[2 + x * 3] = (byte) g;
					row[3 + x * 3] = (byte) b;
				}
				for (int y = 0; y < height; y++) {
					z.write(row);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(width);
			d.writeInt(height);
			d.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int mix(int c, double shade) {
		return (int) Math.round(c + (255 - c) * Math.max(0, Math.min(shade, 1)));
	}

	private static int parse(String hex) {
		String h = hex == null ? "" : hex.replace("#", "").trim();
		try {
			return h.length() == 6 ? Integer.parseInt(h, 16) : 0x808080;
		} catch (NumberFormatException e) {
			return 0x808080;
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
