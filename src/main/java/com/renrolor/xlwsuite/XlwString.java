/*
 * Helpers for the byte and text formats the other classes use: an 8-bit table-driven checksum,
 * splitting of "key=value" lists at single-character delimiters, hex text to and from bytes, and
 * little-endian packing of ints and dotted IPv4 addresses. The methods are static and keep no
 * state. StrRet carries a split result back to callers, which parse a list by passing its left
 * part into the next call until the key comes back empty.
 */
package com.renrolor.xlwsuite;

public class XlwString {
	/**
	 * Folds the first len bytes of ptr through the lookup table, one step per byte. len must not
	 * exceed ptr.length, and len 0 returns 0.
	 */
	public static byte GetCrc8(byte[] ptr, int len) {
		byte crc8 = 0;

		int index = 0;
		while (len-- != 0)
			crc8 = __crc8_tbl[((crc8 ^ ptr[index++]) + 256) % 256];

		return (byte) crc8;
	}

	/**
	 * Holds 256 entries, one per possible index, so every lookup stays in bounds.
	 */
	private static final byte[] __crc8_tbl = {
			(byte) 0x00, (byte) 0x91, (byte) 0xe3, (byte) 0x72, (byte) 0x07,
			(byte) 0x96, (byte) 0xe4, (byte) 0x75, (byte) 0x0e, (byte) 0x9f,
			(byte) 0xed, (byte) 0x7c, (byte) 0x09, (byte) 0x98, (byte) 0xea,
			(byte) 0x7b, (byte) 0x1c, (byte) 0x8d, (byte) 0xff, (byte) 0x6e,
			(byte) 0x1b, (byte) 0x8a, (byte) 0xf8, (byte) 0x69, (byte) 0x12,
			(byte) 0x83, (byte) 0xf1, (byte) 0x60, (byte) 0x15, (byte) 0x84,
			(byte) 0xf6, (byte) 0x67, (byte) 0x38, (byte) 0xa9, (byte) 0xdb,
			(byte) 0x4a, (byte) 0x3f, (byte) 0xae, (byte) 0xdc, (byte) 0x4d,
			(byte) 0x36, (byte) 0xa7, (byte) 0xd5, (byte) 0x44, (byte) 0x31,
			(byte) 0xa0, (byte) 0xd2, (byte) 0x43, (byte) 0x24, (byte) 0xb5,
			(byte) 0xc7, (byte) 0x56, (byte) 0x23, (byte) 0xb2, (byte) 0xc0,
			(byte) 0x51, (byte) 0x2a, (byte) 0xbb, (byte) 0xc9, (byte) 0x58,
			(byte) 0x2d, (byte) 0xbc, (byte) 0xce, (byte) 0x5f, (byte) 0x70,
			(byte) 0xe1, (byte) 0x93, (byte) 0x02, (byte) 0x77, (byte) 0xe6,
			(byte) 0x94, (byte) 0x05, (byte) 0x7e, (byte) 0xef, (byte) 0x9d,
			(byte) 0x0c, (byte) 0x79, (byte) 0xe8, (byte) 0x9a, (byte) 0x0b,
			(byte) 0x6c, (byte) 0xfd, (byte) 0x8f, (byte) 0x1e, (byte) 0x6b,
			(byte) 0xfa, (byte) 0x88, (byte) 0x19, (byte) 0x62, (byte) 0xf3,
			(byte) 0x81, (byte) 0x10, (byte) 0x65, (byte) 0xf4, (byte) 0x86,
			(byte) 0x17, (byte) 0x48, (byte) 0xd9, (byte) 0xab, (byte) 0x3a,
			(byte) 0x4f, (byte) 0xde, (byte) 0xac, (byte) 0x3d, (byte) 0x46,
			(byte) 0xd7, (byte) 0xa5, (byte) 0x34, (byte) 0x41, (byte) 0xd0,
			(byte) 0xa2, (byte) 0x33, (byte) 0x54, (byte) 0xc5, (byte) 0xb7,
			(byte) 0x26, (byte) 0x53, (byte) 0xc2, (byte) 0xb0, (byte) 0x21,
			(byte) 0x5a, (byte) 0xcb, (byte) 0xb9, (byte) 0x28, (byte) 0x5d,
			(byte) 0xcc, (byte) 0xbe, (byte) 0x2f, (byte) 0xe0, (byte) 0x71,
			(byte) 0x03, (byte) 0x92, (byte) 0xe7, (byte) 0x76, (byte) 0x04,
			(byte) 0x95, (byte) 0xee, (byte) 0x7f, (byte) 0x0d, (byte) 0x9c,
			(byte) 0xe9, (byte) 0x78, (byte) 0x0a, (byte) 0x9b, (byte) 0xfc,
			(byte) 0x6d, (byte) 0x1f, (byte) 0x8e, (byte) 0xfb, (byte) 0x6a,
			(byte) 0x18, (byte) 0x89, (byte) 0xf2, (byte) 0x63, (byte) 0x11,
			(byte) 0x80, (byte) 0xf5, (byte) 0x64, (byte) 0x16, (byte) 0x87,
			(byte) 0xd8, (byte) 0x49, (byte) 0x3b, (byte) 0xaa, (byte) 0xdf,
			(byte) 0x4e, (byte) 0x3c, (byte) 0xad, (byte) 0xd6, (byte) 0x47,
			(byte) 0x35, (byte) 0xa4, (byte) 0xd1, (byte) 0x40, (byte) 0x32,
			(byte) 0xa3, (byte) 0xc4, (byte) 0x55, (byte) 0x27, (byte) 0xb6,
			(byte) 0xc3, (byte) 0x52, (byte) 0x20, (byte) 0xb1, (byte) 0xca,
			(byte) 0x5b, (byte) 0x29, (byte) 0xb8, (byte) 0xcd, (byte) 0x5c,
			(byte) 0x2e, (byte) 0xbf, (byte) 0x90, (byte) 0x01, (byte) 0x73,
			(byte) 0xe2, (byte) 0x97, (byte) 0x06, (byte) 0x74, (byte) 0xe5,
			(byte) 0x9e, (byte) 0x0f, (byte) 0x7d, (byte) 0xec, (byte) 0x99,
			(byte) 0x08, (byte) 0x7a, (byte) 0xeb, (byte) 0x8c, (byte) 0x1d,
			(byte) 0x6f, (byte) 0xfe, (byte) 0x8b, (byte) 0x1a, (byte) 0x68,
			(byte) 0xf9, (byte) 0x82, (byte) 0x13, (byte) 0x61, (byte) 0xf0,
			(byte) 0x85, (byte) 0x14, (byte) 0x66, (byte) 0xf7, (byte) 0xa8,
			(byte) 0x39, (byte) 0x4b, (byte) 0xda, (byte) 0xaf, (byte) 0x3e,
			(byte) 0x4c, (byte) 0xdd, (byte) 0xa6, (byte) 0x37, (byte) 0x45,
			(byte) 0xd4, (byte) 0xa1, (byte) 0x30, (byte) 0x42, (byte) 0xd3,
			(byte) 0xb4, (byte) 0x25, (byte) 0x57, (byte) 0xc6, (byte) 0xb3,
			(byte) 0x22, (byte) 0x50, (byte) 0xc1, (byte) 0xba, (byte) 0x2b,
			(byte) 0x59, (byte) 0xc8, (byte) 0xbd, (byte) 0x2c, (byte) 0x5e,
			(byte) 0xcf };

	public static class StrRet {
		String key = "";
		String value = "";
		String left = "";

		StrRet() {
		}
	}

	/**
	 * Splits at the first divid: key is the text before it, and left starts one character past the
	 * match, so it is the rest of the text when divid is one character. For example,
	 * "xcmd_rsp:123:ret=0" with ":" gives key "xcmd_rsp" and left "123:ret=0". With no match, key
	 * is the whole text and left is empty. Nothing is trimmed.
	 */
	public static StrRet StrGetHeadAndCut(String content, String divid) {
		StrRet ret = new StrRet();
		int pos = content.indexOf(divid);
		if (pos < 0) {
			ret.left = "";
			ret.key = content;
		} else {
			ret.key = content.substring(0, pos);
			ret.left = content.substring(pos + 1);
		}

		return ret;
	}

	/**
	 * Cuts off the first pair at divid, then splits that pair at equal. For example, "ret=0,
	 * status=5" with "=" and "," gives key "ret", value "0" and left "status=5". Key, value and
	 * left are trimmed, except a key without an equal sign. Empty content yields an empty key,
	 * which ends the callers' loops.
	 */
	public static StrRet StrGetKeyValueAndCut(String content, String equal,
			String divid) {

		StrRet ret = new StrRet();

		int pos = content.indexOf(divid);
		if (pos < 0)
			ret.left = "";
		else {
			ret.left = content.substring(pos + 1).trim();
			content = content.substring(0, pos);
		}

		pos = content.indexOf(equal);
		if (pos < 0) {
			ret.key = content;
			ret.value = "";
		} else {
			ret.value = content.substring(pos + 1).trim();
			ret.key = content.substring(0, pos).trim();
		}

		return ret;
	}

	/**
	 * Writes two lowercase hex digits per byte, starting at data[offset]. Masking with 0xff turns
	 * a negative byte into 0..255, so 0x80 prints as "80".
	 */
	public static String Bin2HexStr(byte[] data, int offset, int length) {
		String ret = "";
		for (int i = 0; i < length; i++) {
			ret += String.format("%02x", data[i + offset] & 0xff);
		}

		return ret;
	}

	/**
	 * src0 and src1 are ASCII hex digit characters, and each decodes to 0..15. The first moves to
	 * the high nibble, and XOR joins the two because their bits do not overlap; for example, '3'
	 * and 'f' give 0x3f. A non-hex character makes Byte.decode throw NumberFormatException.
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
				.byteValue();
		_b0 <<= 4;
		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
				.byteValue();
		byte ret = (byte) (_b0 ^ _b1);
		return ret;
	}

	/**
	 * Writes src.length()/2 bytes starting at dst[offset]; a trailing odd character is ignored.
	 */
	public static void HexString2Bytes(String src, byte[] dst, int offset) {
		int iLen = src.length();
		byte[] tmp = src.getBytes();
		for (int i = 0; i < iLen / 2; i++) {
			dst[offset + i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
	}

	/**
	 * Copies src.length() bytes of the default-charset encoding and adds no terminator, so dst
	 * needs room for offset plus that length.
	 */
	public static void String2Bytes(String src, byte[] dst, int offset) {
		int iLen = src.length();
		byte[] tmp = src.getBytes();
		for (int i = 0; i < iLen; i++) {
			dst[offset + i] = tmp[i];
		}
	}

	/**
	 * Stores the int little-endian: 0x12345678 becomes 78 56 34 12.
	 */
	public static void Int2Bytes(int src, byte[] dst, int offset) {
		dst[offset] = (byte) (src & 0xff);
		dst[offset + 1] = (byte) (src >> 8 & 0xff);
		dst[offset + 2] = (byte) (src >> 16 & 0xff);
		dst[offset + 3] = (byte) (src >> 24 & 0xff);
	}

	public static String int2Ip(int intIp) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(intIp & 0xFF));
		sb.append(".");
		sb.append(String.valueOf((intIp >> 8) & 0xFF));
		sb.append(".");
		sb.append(String.valueOf((intIp >> 16) & 0xFF));
		sb.append(".");
		sb.append(String.valueOf((intIp >> 24) & 0xFF));
		return sb.toString();
	}

}
