/*
 * Creates, reads and checks license data for the application server, plus small file and hex
 * helpers. writeLicenseFile checks an optional register code against MD5 hashes of the host codes
 * from getRegisterCodes. It then packs the LicenseInfo fields into a big-endian, length-prefixed
 * byte layout behind a fixed int marker and passes the result through ByteCipher.encrypt.
 * readLicense reverses this, falling back to readSerializedLicense for the Java serialization
 * layout when decryption fails or the marker differs. Either way, the loaded key must equal the
 * masked SHA hex of toLicenseText(). Text licenses go through readFilteredLines before
 * LicenseParser.parseLicense.
 */
package com.talvazo.appserv.lic.util;

import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.exception.LicenseRegisterCodeException;
import com.talvazo.appserv.lic.exception.UnsupportExpireCalcException;
import com.talvazo.appserv.lic.exception.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.support.appserver.LicenseKind;
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;
import com.talvazo.appserv.lic.support.appserver.RegisterType;
import com.talvazo.appserv.lic.message.LicenseMessages;
import com.talvazo.appserv.lic.d.network.RegisterCodeProvider;
import com.talvazo.appserv.lic.d.hardware.WindowsRegisterCodeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class LicenseUtils {

	static {
		String[] alphabet = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8",
				"9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
				"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
				"Z" };

		Random ran = new Random();
	}

	/**
	 * 获取主机注册码
	 * @return
	 */
	public static List<String> getRegisterCodes() throws LicenseRegisterCodeException {
		// Filled from one of two providers, chosen by the platform's path separator.
		List<String> registerCodes = null;

		// get register codes for the current platform
		if (File.separator.equals("/")) {
			/* Unix-like */
			registerCodes = RegisterCodeProvider.getAddresses();
		} else {
			/* Windows */
			registerCodes = WindowsRegisterCodeProvider.getPciAddresses();
		}

		// Null and empty lists are treated alike, so callers such as verifyRegisterCode can rely
		// on at least one code.
		if (registerCodes == null || registerCodes.size() == 0) {
		    // Failed to obtain register codes from mac addresses
            String err = LicenseMessages.getInstance().getMessage("auth.registercode.no.macaddr");
			throw new LicenseRegisterCodeException(err);
		}

		return registerCodes;
	}

	/**
	 * 追加一行文本到文件末尾
	 * 
	 * @param filePath
	 * @param str
	 */
	public static void appendLine(String filePath, String str) {
		// Kept outside the try so the finally block can close it even when seek or write fails.
		RandomAccessFile raf = null;
		try {
			// Mode "rw" creates the file when it is absent, so the first append also creates the
			// file.
			raf = new RandomAccessFile(filePath, "rw");
			// 将文件记录指针定位到文件末尾
			raf.seek(raf.length());
			// Each call adds exactly one UTF-8 line; a str that already ends in "\n" yields an
			// empty line after it.
			raf.write((str + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Failures are only printed, so callers get no signal that the line was not written.
			e.printStackTrace();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * XORs every byte from index 8 onward with 0x5A, in place.
	 * 
	 * @param bs
	 * @return
	 */
	public static byte[] xorBytes(byte[] bs) {
		// Starting at index 8 leaves the first eight bytes unmasked; an array of 8 bytes or fewer
		// comes back unchanged. With a 20-byte SHA digest, bytes 8 to 19 are flipped, e.g. 0x00
		// becomes 0x5A.
		for (int i = 8; i < bs.length; i++) {
			bs[i] = (byte) (bs[i] ^ 0x5a);
		}
		return bs;
	}

	/**
	 * Passes only if some host code hashes to the given value, so a license bound to one machine
	 * fails on any host whose codes all differ.
	 */
	public static void verifyRegisterCode(String registerCode)
			throws LicenseInvalidException, LicenseRegisterCodeException {
		List<String> registerCodes = getRegisterCodes();
		boolean pass = false;
		for (String s : registerCodes) {
			// The hash is upper-case hex from toHex and equals() is case-sensitive, so a
			// lower-case registerCode never matches. s.getBytes() uses the platform default
			// charset.
			String x = toHex(md5(s.getBytes()));
			if (x.equals(registerCode)) {
				pass = true;
				break;
			}
		}
		if (!pass) {
		    String err = LicenseMessages.getInstance().getMessage("auth.registercode.invalid");
		    throw new LicenseInvalidException(err);
		}
	}

	/**
	 * Field order here must match readLicense exactly; inserting, removing or reordering a field
	 * makes existing files unreadable.
	 */
	public static void writeLicenseFile(LicenseInfo licenseInfo, String filePath) throws LicenseInvalidException, LicenseRegisterCodeException {
		/* 1 验证注册码 */
		String registerCode = licenseInfo.getRegisterCode();
		// A null or empty register code skips host binding, so the license is written without
		// checking the machine.
		if (registerCode != null && !"".equals(registerCode)) {
			verifyRegisterCode(registerCode);
		}

		/* 2 生成license文件 */
		byte[] bs = null;
		// Any existing file at the path is removed first, so a failed write leaves no old license
		// behind.
		File f = new File(filePath);
		if (f.exists()) {
			f.delete();
		}
		try (FileOutputStream fos = new FileOutputStream(f)) {
			// The stream starts with this 4-byte marker; readLicense uses it to choose between
			// this layout and the serialized one.
			bs = intToBytes(-889274797);
			byte[] newBytes = Arrays.copyOf(bs, bs.length);
			bs = newBytes;
			// Each string field is appended as a 4-byte length followed by its UTF-8 bytes, see
			// encodeString.
			byte[] da = encodeString(licenseInfo.getProductTitle());
			newBytes = Arrays.copyOf(bs, bs.length + da.length);
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;

			da = encodeString(licenseInfo.getProductVersion());
			newBytes = Arrays.copyOf(bs, bs.length + da.length);
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

            bs = newBytes;

            da = encodeString(licenseInfo.getProductType());
            newBytes = Arrays.copyOf(bs, bs.length + da.length);
            System.arraycopy(da, 0, newBytes, bs.length, da.length);

            bs = newBytes;
			// Int fields take a fixed 4 bytes with no length prefix.
			newBytes = Arrays.copyOf(bs, bs.length + 4);
			// The enum is stored by ordinal, so reordering LicenseKind constants changes what
			// existing files decode to.
			da = intToBytes(licenseInfo.getLicenseType().ordinal());
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;
			da = encodeString(licenseInfo.getRegisterCode());
			newBytes = Arrays.copyOf(bs, bs.length + da.length);
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;
			da = encodeString(licenseInfo.getExpiryDate());
			newBytes = Arrays.copyOf(bs, bs.length + da.length);
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;
			newBytes = Arrays.copyOf(bs, bs.length + 4);
			da = intToBytes(licenseInfo.getExitInterval());
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;
			da = encodeString(licenseInfo.getRegisterFeature());
			newBytes = Arrays.copyOf(bs, bs.length + da.length);
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;
			da = encodeString(licenseInfo.getCustomerName());
			newBytes = Arrays.copyOf(bs, bs.length + da.length);
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

            bs = newBytes;
            da = encodeString(licenseInfo.getRegisterDescription());
            newBytes = Arrays.copyOf(bs, bs.length + da.length);
            System.arraycopy(da, 0, newBytes, bs.length, da.length);

            bs = newBytes;
            da = encodeString(licenseInfo.getSerialNumber());
            newBytes = Arrays.copyOf(bs, bs.length + da.length);
            System.arraycopy(da, 0, newBytes, bs.length, da.length);

            bs = newBytes;
            newBytes = Arrays.copyOf(bs, bs.length + 4);
            // Stored by ordinal, like the license type; readLicense maps it back through
            // RegisterType.values().
            da = intToBytes(licenseInfo.getTermType().ordinal());
            System.arraycopy(da, 0, newBytes, bs.length, da.length);

            bs = newBytes;
			newBytes = Arrays.copyOf(bs, bs.length + 4);
			da = intToBytes(licenseInfo.getExpiryInterval());
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;
			newBytes = Arrays.copyOf(bs, bs.length + 4);
			da = intToBytes(licenseInfo.getMaxThreadCount());
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;
			da = encodeString(licenseInfo.getProjectName());
			newBytes = Arrays.copyOf(bs, bs.length + da.length);
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

			bs = newBytes;
			newBytes = Arrays.copyOf(bs, bs.length + 4);
			da = intToBytes(licenseInfo.getRank());
			System.arraycopy(da, 0, newBytes, bs.length, da.length);

            bs = newBytes;
            // The key is written last and is not part of the data it checks; readLicense
            // recomputes it from toLicenseText().
            da = encodeString(licenseInfo.getLicenseKey());
            newBytes = Arrays.copyOf(bs, bs.length + da.length);
            System.arraycopy(da, 0, newBytes, bs.length, da.length);

			/* 保护the license content */
			bs = ByteCipher.encrypt(newBytes);
			// Only the enciphered bytes reach the file; the plain layout never touches disk.
			fos.write(bs);
		} catch (Throwable t) {
			// Every failure, including I/O errors and register-code rejections thrown inside the
			// try, surfaces as LicenseInvalidException carrying only the cause's message.
			throw new LicenseInvalidException(t.getMessage());
		}
	}

	/**
	 * Example: "AB" gives 00 00 00 02 41 42. Null writes length 0 with no bytes, which readString
	 * reads back as "", so null and "" are indistinguishable after a round trip.
	 */
	private static byte[] encodeString(String s) {
		if (s == null)
			return intToBytes(0);

		byte[] sdx = s.getBytes(StandardCharsets.UTF_8);
		int len = sdx.length;
		byte[] ret = new byte[4 + len];
		byte[] lenx = intToBytes(len);
		System.arraycopy(lenx, 0, ret, 0, 4);
		System.arraycopy(sdx, 0, ret, 4, len);
		return ret;
	}

	/**
	 * Big-endian: 258 gives 00 00 01 02, and -1 gives FF FF FF FF.
	 */
	private static byte[] intToBytes(int value) {
		byte[] src = new byte[4];
		src[0] = (byte) ((value >>> 24) & 0xFF);
		src[1] = (byte) ((value >> 16) & 0xFF);
		src[2] = (byte) ((value >> 8) & 0xFF);
		src[3] = (byte) (value & 0xFF);
		return src;
	}

	/**
	 * Inverse of intToBytes, advancing the buffer by 4. For bytes 00 00 01 02, the shifts are 24,
	 * 16, 8 and 0, giving 1<<8 plus 2, which is 258. A buffer with fewer than 4 bytes left throws
	 * BufferUnderflowException.
	 */
	private static int readInt(ByteBuffer bf) {
		byte[] tmx = new byte[4];
		bf.get(tmx);
		int re = 0;
		for (int i = 0; i < 4; i++) {
			re = re + ((tmx[i] & 0xff) << ((3 - i) << 3));
		}
		return re;
	}

	/**
	 * Writes the content to the file, replacing any existing content.
	 * 
	 * @throws IOException
	 */
	public static void writeText(String filePath, String content) throws IOException {
		// FileWriter uses the platform default charset, unlike the UTF-8 used elsewhere in this
		// class.
		try (FileWriter fr = new FileWriter(filePath)) {
			fr.write(content);
		}
	}

	/**
	 * 加载许可证文件
	 * 
	 * @param licenseFilePath
	 * @return
	 * @throws LicenseInvalidException
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static LicenseInfo readLicense(String licenseFilePath)
			throws LicenseInvalidException, UnsupportedEncodingException, NoSuchAlgorithmException {
		File f = new File(licenseFilePath);

		// read the license file
		ByteBuffer bf = null;
		try (FileInputStream fis = new FileInputStream(f)) {
			// A file longer than Integer.MAX_VALUE makes toIntExact throw, which is caught below
			// and leads to the serialized-format path.
			byte[] bs = new byte[Math.toIntExact(f.length())];
			fis.read(bs);
			bs = ByteCipher.decrypt(bs);
			bf = ByteBuffer.wrap(bs);
		} catch (Exception e2) {
			// fall back to the serialized format below
		}
		LicenseInfo licenseInfo = null;
		// The marker read also moves the buffer past the header, so the field reads below start at
		// the product title.
		if (bf == null || readInt(bf) != -889274797) {
			licenseInfo = readSerializedLicense(licenseFilePath);
		} else {
			licenseInfo = new LicenseInfo();
			licenseInfo.setProductTitle(readString(bf));
			licenseInfo.setProductVersion(readString(bf));
			licenseInfo.setProductType(readString(bf));
			int um = readInt(bf);
			// An ordinal outside LicenseKind.values() throws ArrayIndexOutOfBoundsException here,
			// which is not turned into LicenseInvalidException.
			licenseInfo.setLicenseType(LicenseKind.values()[um]);
			licenseInfo.setRegisterCode(readString(bf));
			licenseInfo.setExpiryDate(readString(bf));
			licenseInfo.setExitInterval(readInt(bf));
			licenseInfo.setRegisterFeature(readString(bf));
			licenseInfo.setCustomerName(readString(bf));
			
			licenseInfo.setRegisterDescription(readString(bf));

			licenseInfo.setSerialNumber(readString(bf));
			int termTypeN = readInt(bf);
			licenseInfo.setTermType(RegisterType.values()[termTypeN]);
			licenseInfo.setExpiryInterval(readInt(bf));
			licenseInfo.setMaxThreadCount(readInt(bf));
			licenseInfo.setProjectName(readString(bf));
			licenseInfo.setRank(readInt(bf));
			licenseInfo.setLicenseKey(readString(bf));

		}

		// the license key must match the XOR-masked SHA digest of the description
		String x = licenseInfo.toLicenseText();
		// Both layouts are checked the same way, so a legacy file must also carry a key in the
		// masked-digest form.
		byte[] ff = x.getBytes("utf-8");
		// The expected key is 40 upper-case hex chars: a 20-byte SHA-1 digest with bytes 8 onward
		// XORed by xorBytes.
		String x2 = toHex(xorBytes(sha(ff)));
		
		// Both sides are trimmed, so surrounding whitespace in the stored key does not cause a
		// mismatch.
		if (!licenseInfo.getLicenseKey().trim().equals(x2.trim())) {
		    String err = LicenseMessages.getInstance().getMessage("lic.tampered");
			throw new LicenseInvalidException(err);
		}

		return licenseInfo;
	}

	/**
	 * A length of zero or less yields "" without reading further, which covers the null case from
	 * encodeString.
	 */
	private static String readString(ByteBuffer bf) {
		int len = readInt(bf);
		if (len <= 0)
			return "";
		byte[] ss = new byte[len];
		bf.get(ss);
		return new String(ss, StandardCharsets.UTF_8);
	}

	/**
	 * The legacy layout keeps a different field order from the binary one. Register and expiry
	 * types are given to LicenseParser as text and not as ordinals.
	 */
	private static LicenseInfo readSerializedLicense(String filePath) throws LicenseInvalidException {
		try {
			try (ObjectInputStream oos = new ObjectInputStream( Files.newInputStream( Paths.get(filePath)))) {
				LicenseInfo licenseInfo = new LicenseInfo();
				// 读取旧的Java序列化格式

				licenseInfo.setProductTitle((String) oos.readObject());
				licenseInfo.setProductVersion((String) oos.readObject());
				// toTrimmedString turns a null object into "" before the parser sees it.
				LicenseParser.applyRegisterType(licenseInfo, toTrimmedString(oos.readObject()));
				licenseInfo.setSerialNumber((String) oos.readObject());
				licenseInfo.setRegisterCode((String) oos.readObject());
				// The expiry type is stored as a raw int and passed on in decimal form, e.g. 2
				// becomes "2".
				LicenseParser.applyExpiryType(licenseInfo, String.valueOf(oos.readInt()));
				licenseInfo.setExpiryInterval(oos.readInt());
				licenseInfo.setExpiryDate((String)oos.readObject());
				licenseInfo.setExitInterval(oos.readInt());
				licenseInfo.setRegisterFeature((String)oos.readObject());
				licenseInfo.setMaxThreadCount(oos.readInt());
				licenseInfo.setCustomerName((String)oos.readObject());


                licenseInfo.setRegisterDescription((String)oos.readObject());
                licenseInfo.setLicenseKey((String)oos.readObject());
				licenseInfo.setProjectName((String)oos.readObject());

				licenseInfo.setRank(oos.readInt());
				// The trailing productType field may be absent.
				try {
				    // Files without this trailing object end in EOFException, which is swallowed
				    // so productType keeps its default.
				    String productType = (String)oos.readObject();
				    if (productType != null) {
				        licenseInfo.setProductType(productType);
				    }
				} catch (EOFException eof) {
				}
				return licenseInfo;
			}
		} catch (Throwable e) {
			// A LicenseInvalidException passes through unchanged; anything else becomes the
			// generic tampered-license message.
			if (e instanceof LicenseInvalidException) {
				throw (LicenseInvalidException) e;
			} else {
			    String err = LicenseMessages.getInstance().getMessage("lic.tampered");
				throw new LicenseInvalidException(err);
			}
		}
	}

	/**
	 * Convert spec bytes array to hexadecimal string
	 *
	 *
	 * 指定字节码转换为其对应的16进制表示
	 *
	 * @param bytes
	 *            byte 字节码
	 * @return 转换后的16进制字符串
	 */
	public static String toHex(byte[] bytes) {
		// Two upper-case digits per byte, e.g. {0x0A, -1} gives "0AFF"; an empty array gives "".
		StringBuilder ret = new StringBuilder();
		for (byte b : bytes) {
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				ret.append("0").append(hex);
			} else {
				ret.append(hex);
			}
		}
		return ret.toString().toUpperCase();
	}

	/**
	 * Parse hexadecimal string to a bytes array
	 * 
	 * @param s
	 * 		hexadecimal string
	 * @return 
	 * 		bytes array
	 */
	public static byte[] fromHex(String s) {
		// chars
		char[] s2 = s.toCharArray();
		// A trailing odd character is dropped by the integer division. Input must be upper-case
		// hex as produced by toHex, since other characters give indexOf -1 and a wrong byte.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			char hc = s2[2 * i];
			char lc = s2[2 * i + 1];
			int hx = "0123456789ABCDEF".indexOf(hc) << 4;
			int lx = "0123456789ABCDEF".indexOf(lc);
			bytes[i] = (byte) (hx + lx);
		}
		return bytes;
	}

	// MD5 digest; returns the input unchanged if the digest fails
	public static byte[] md5(byte[] ea) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(ea);
			byte[] abc = digest.digest();
			return abc;
		} catch (Exception e) {
			String msg = e.getMessage();
			System.out.println(msg);
			return ea;
		}
	}

	// Algorithm sha = SHA1
	public static byte[] sha(byte[] ea) throws NoSuchAlgorithmException {
		// Throws NoSuchAlgorithmException, unlike md5, which swallows failures.
		MessageDigest digest = MessageDigest.getInstance("SHA");
		digest.update(ea);
		byte[] abc = digest.digest();
		return abc;
	}

	/**
	 * readFileAsString
	 * 
	 * @param name
	 * @return
	 */
	public static String readFileAsString(String name) throws UnsupportedEncodingException {
		byte[] bt = null;

		try (FileInputStream licenseFile = new FileInputStream(name)) {
			// available() sizes the buffer for the whole file in one read.
			bt = new byte[licenseFile.available()];
			licenseFile.read(bt);
		} catch (Throwable t) {
			// On any failure bt stays null unless the buffer was already allocated, so null means
			// the file could not be opened or sized.
			System.out.println("Failed to read string from file " + name);
		}

		if (bt == null) {
			return null;
		} else {
			return new String(bt, "utf-8");
		}
	}

	/**
	 * Null becomes "", so callers can call equals and startsWith without null checks.
	 */
	public static final String toTrimmedString(Object o) {
		if (o == null)
			return "";
		else
			return o.toString().trim();
	}

	public static final String filterText(String orig) throws IOException {
		return readFilteredLines(new StringReader(orig));
	}

	/**
	 * 加载许可证资源文件
	 * 
	 * @param templateName
	 * @return
	 * @throws LicenseInvalidException
	 * @throws UnsupportRegisterTypeException
	 * @throws UnsupportExpireCalcException
	 * @throws NoSuchAlgorithmException
	 */
	public static LicenseInfo loadLicenseResource(String templateName)
			throws LicenseInvalidException, UnsupportExpireCalcException, UnsupportRegisterTypeException, IOException, NoSuchAlgorithmException {
		templateName = templateName + ".txt";
		InputStream bis = LicenseUtils.class.getClassLoader().getResourceAsStream(templateName);
		if (bis == null) {
			throw new LicenseInvalidException(String.format(
					"Install license file path:%s does" + " not exist.", templateName));
		}
		// The InputStreamReader, and so the resource stream, is closed by the try-with-resources
		// in readFilteredLines.
		String content = readFilteredLines(new InputStreamReader(bis, "utf-8"));
		if (content.trim().equals("")) {
			throw new LicenseInvalidException(String.format(
					"Install license file path:%s does not" + " match with %s",
					templateName, templateName));
		}
		// Parsing gets one joined string with comments and blank lines removed.
		return LicenseParser.parseLicense(content);
	}

	private static String readFilteredLines(Reader rs) throws IOException {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader in = new BufferedReader(rs)) {
			String str = null;
			while ((str = in.readLine()) != null) {
				str = toTrimmedString(str);

				if ("".equals(str) || str.startsWith("#") || str.startsWith("/*") || str.startsWith(" */")
						|| str.startsWith("*")) {
					continue;
				}
				sb.append(str);
			}
		}
		return toTrimmedString(sb.toString());
	}

	/**
	 * Uses the same line filter as readFilteredLines but keeps each remaining line as its own list
	 * entry.
	 */
	public static List<String> readRegisterCodes(File file)
			throws LicenseInvalidException, IOException {
		String path = file.getAbsolutePath();
		List<String> lines = new ArrayList<String>();
		try (FileInputStream bis = new FileInputStream(path)) {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(bis, "utf-8"))) {
				String str;

				while ((str = in.readLine()) != null) {
					str = toTrimmedString(str);

					if ("".equals(str) || str.startsWith("#")
							|| str.startsWith("/*") || str.startsWith(" */")
							|| str.startsWith("*")) {
						continue;
					}
					lines.add(str);
				}
			}
		}
		// A file with only blanks or comment lines counts as illegal, the same as an empty one.
		if (lines.isEmpty()) {
		    String err = LicenseMessages.getInstance().getMessage("license.legality");
			throw new LicenseInvalidException(err);
		}

		return lines;
	}

	public static LicenseInfo readLicenseFile(File file) throws LicenseInvalidException, UnsupportExpireCalcException, UnsupportRegisterTypeException, IOException, NoSuchAlgorithmException {
		String path = file.getAbsolutePath();
		FileInputStream bis = new FileInputStream(path);
		// The stream is closed when readFilteredLines closes its reader chain.
		String content = readFilteredLines(new InputStreamReader(bis, "utf-8"));
		if (content.trim().equals("")) {
		    String err = LicenseMessages.getInstance().getMessage("license.legality");
			throw new LicenseInvalidException(err);
		}
		return LicenseParser.parseLicense(content);
	}

	public static String readTemplate() {
		InputStream bis = null;
		String templateName = "bes.reg.template";
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		try {
			// Class.getResourceAsStream resolves this relative name against the class's own
			// package. loadLicenseResource's class-loader lookup resolves from the classpath root
			// instead.
			bis = LicenseUtils.class.getResourceAsStream(templateName);
			if (bis == null) {
				throw new IOException("Could not find appserver license template file.");
			}
			in = new BufferedReader(new InputStreamReader(bis, "utf-8"));
			String line = null;

			while ((line = in.readLine()) != null) {
				// Each line gets "\n" back, so line breaks are normalised to "\n".
				sb.append(line).append("\n");
			}

		} catch (Throwable t) {
			System.out.println("Read " + templateName + " error: " + t.getMessage());
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {

			}

			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {

			}
		}

		// Returns whatever was read before any failure, and "" when the template is missing.
		return sb.toString();
	}

	/**
	 * Null gives "" without calling ByteCipher.
	 */
	public static String toHexUtf8(String s) throws UnsupportedEncodingException {
		if (s == null)
			return "";
		else
			return ByteCipher.encode(s.getBytes("utf-8"));
	}

	public static void copyFile(File sourceFile, File targetFile) throws IOException {
	    try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(sourceFile.toPath()));
	            ) {
	        try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
	        	ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
	        	FileChannel outputChannel = fileOutputStream.getChannel();
	        	// Copies sourceFile.length() bytes, starting at offset 0 of the freshly truncated
	        	// target.
	        	outputChannel.transferFrom(inputChannel, 0, sourceFile.length());
	        }
	    }
	}
}
