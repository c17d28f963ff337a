package com.dx.android;

final class Base64Decoder {
	private static final byte[] decodeTable;
	static {
		byte[] encodeTable = { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D',
				(byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I',
				(byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
				(byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S',
				(byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
				(byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c',
				(byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h',
				(byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm',
				(byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r',
				(byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w',
				(byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
				(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
				(byte) '7', (byte) '8', (byte) '9', (byte) '+', (byte) '/' };
		// Indexed by ASCII code 0..127. A value of -1 marks a character outside the alphabet.
		decodeTable = new byte[128];
		int i = 0;
		for (i = 0; i < 128; i++) {
			decodeTable[i] = -1;
		}
		for (i = 'A'; i <= 'Z'; i++) {
			decodeTable[i] = (byte) (i - 'A');
		}
		for (i = 'a'; i <= 'z'; i++) {
			decodeTable[i] = (byte) (i - 'a' + 26);
		}
		for (i = '0'; i <= '9'; i++) {
			decodeTable[i] = (byte) (i - '0' + 52);
		}
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}

	static byte[] decode(String s) {
		StringBuilder sb = new StringBuilder();
		byte[] dArr = null;
		int i = 0;
		int len = s.length();
		// Keep only Base64 alphabet characters and padding
		for (i = 0; i < len; i++) {
			byte c = (byte) s.charAt(i);
			// '=' is kept even though its table entry is -1, because the sizing and final-group
			// steps look for it.
			boolean isIn = c == '=' || (c >= 0 && c < 128) && (decodeTable[c] != -1);
			if (isIn) {
				sb.append(s.charAt(i));
			}
		}
		s = sb.toString();
		// Worked example: an 8-character string ending "==" gives (8/4-1)*3+1 = 4 bytes, one
		// ending in a single '=' gives 5, and one with no padding gives 6.
		if (s.charAt(s.length() - 2) == '=') {
			dArr = new byte[(((s.length() / 4) - 1) * 3) + 1];
		} else if (s.charAt(s.length() - 1) == '=') {
			dArr = new byte[(((s.length() / 4) - 1) * 3) + 2];
		} else {
			dArr = new byte[(s.length() / 4) * 3];
		}
		int p = 0, dp = 0;
		byte b1, b2, b3, b4;
		// Stops before the last group (p < length-4), which the padding branches below decode.
		for (p = 0; p < s.length() - 4; p += 4, dp += 3) {
			b1 = decodeTable[s.charAt(p)];
			b2 = decodeTable[s.charAt(p + 1)];
			b3 = decodeTable[s.charAt(p + 2)];
			b4 = decodeTable[s.charAt(p + 3)];
			// Four 6-bit values give three bytes. The first byte is b1's 6 bits plus b2's top 2,
			// the second is b2's low 4 plus b3's top 4, and the third is b3's low 2 plus b4. The
			// byte cast drops the bits shifted above 8.
			dArr[dp] = (byte) (b1 << 2 | (b2 >> 4));
			dArr[dp + 1] = (byte) (b2 << 4 | (b3 >> 2));
			dArr[dp + 2] = (byte) (b3 << 6 | (b4));
		}
		// With two '=' only the first two characters carry data, giving one byte. With one '='
		// three characters give two bytes.
		if (s.charAt(s.length() - 2) == '=') {
			b1 = decodeTable[s.charAt(s.length() - 4)];
			b2 = decodeTable[s.charAt(s.length() - 3)];
			dArr[dArr.length - 1] = (byte) (b1 << 2 | (b2 >> 4));
		} else if (s.charAt(s.length() - 1) == '=') {
			b1 = decodeTable[s.charAt(s.length() - 4)];
			b2 = decodeTable[s.charAt(s.length() - 3)];
			b3 = decodeTable[s.charAt(s.length() - 2)];
			dArr[dArr.length - 2] = (byte) (b1 << 2 | (b2 >> 4));
			dArr[dArr.length - 1] = (byte) (b2 << 4 | (b3 >> 2));
		} else {
			b1 = decodeTable[s.charAt(s.length() - 4)];
			b2 = decodeTable[s.charAt(s.length() - 3)];
			b3 = decodeTable[s.charAt(s.length() - 2)];
			b4 = decodeTable[s.charAt(s.length() - 1)];
			dArr[dArr.length - 3] = (byte) (b1 << 2 | (b2 >> 4));
			dArr[dArr.length - 2] = (byte) (b2 << 4 | (b3 >> 2));
			dArr[dArr.length - 1] = (byte) (b3 << 6 | (b4));
		}
		return dArr;
	}
}
