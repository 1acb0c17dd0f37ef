/*
 * Gathers static helpers: little-endian int, hex and Base64 conversions, a 00 01 FF..FF 00 padding
 * scheme, SM4 string encryption through Sm4TextCipher, device identification and a small file
 * cache. The cache stores single-entry HashMap<String, String> objects, keyed and named PUBKEY,
 * Denrandom or SignCert, using Java serialization. Files live under an external-storage folder
 * built from the package name, docName, and floderName plus version. A save and its matching load
 * must use the same docName, floderName and version to reach the same file. Reads admit only
 * HashMap and String, and the two cache methods are synchronized on the class so reads and writes
 * do not interleave.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import standin.Sm4TextCipher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quatetix.saas.R;

public class SdkCacheUtils {
	/**
	 * Little-endian: bytes[0] is the lowest byte, so {01 02 00 00} gives 513. Needs at least 4
	 * bytes and is the inverse of intToBytes.
	 */
	public static int bytesToInt(byte[] bytes) {
		int ret1 = bytes[0] & 255;
		int ret2 = (bytes[1] & 255) << 8;
		int ret3 = (bytes[2] & 255) << 16;
		int ret4 = (bytes[3] & 255) << 24;
		return ret1 | ret2 | ret3 | ret4;
	}

	public static String getDeviceModel() {
		String temp = android.os.Build.MODEL + "_"
				+ android.os.Build.VERSION.RELEASE;
		// Longer strings are cut to their first 254 characters.
		if (temp.length() > 255) {
			temp = temp.substring(0, 254);
		}
		return temp;
	}

	/**
	 * A fresh cipher per call keeps no key state between calls. decryptString must use the same
	 * key and output setting to reverse the result.
	 */
	static String encryptString(String src, String key) {
		Sm4TextCipher cipher = new Sm4TextCipher();
		cipher.setKey(key);
		cipher.setHexOutput(false);
		return cipher.encrypt(src);
	}

	/**
	 * Returns null when storage is unmounted, the file is absent or reading fails; callers read
	 * the value under the key "PUBKEY".
	 */
	static HashMap<String, String> loadPubKeyStore(Context context, String docName, String floderName, int version) {
		return (HashMap<String, String>) readObjectFromCache(context, docName, "PUBKEY", floderName, version);
	}

	/**
	 * Lists only the names of subdirectories directly below the app's cache root, that is, the
	 * docName folders. Returns null when storage is unmounted or the folder cannot be listed, and
	 * an empty list when it holds no folders.
	 */
	public static List<String> listAppDataDirs(Context context) {
		String storagePath = getExternalStoragePath();
		if (storagePath == null) {
			return null;
		}
		List<String> ret = new ArrayList<String>();
		String pathName = storagePath + File.separator + "Android"
				+ File.separator + "Data" + File.separator + "Data"
				+ File.separator + getAppPackageName(context);
		File folder = new File(pathName);
		if (folder.listFiles() == null) {
			return null;
		}
		File[] filesTemp = folder.listFiles();
		for (File file : filesTemp) {
			if (file.isDirectory()) {
				ret.add(file.getName());
			}
		}
		return ret;
	}

	/**
	 * Creates the file when missing and then overwrites any existing content, since
	 * FileOutputStream opens without append; the parent folder must already exist.
	 */
	public static void writeBytesToFile(byte[] value, String filePathAndName)
			throws Exception {
		File theFile = new File(filePathAndName);
		if (!theFile.exists()) {
			if (!theFile.createNewFile()) {
				throw new Exception("create file failed");
			}
		}
		FileOutputStream out = new FileOutputStream(theFile);
		try {
			out.write(value);
		} finally {
			out.close();
		}
	}

	// Serializes obj to <storage>/Android/Data/Data/<package>/<docName>/<floderName><version>/<subName>.Data
	private synchronized static boolean saveObjectToCache(Context context, String docName, Object obj,
			String subName, String floderName, int version) {
		// Any failure, from missing storage to a write error, yields false rather than an
		// exception; an existing file is replaced, not appended to.
		String storagePath = getExternalStoragePath();
		if (storagePath == null) {
			return false;
		}
		String pathName = storagePath + File.separator + "Android"
				+ File.separator + "Data" + File.separator + "Data"
				+ File.separator + getAppPackageName(context);

		// The version is appended directly to floderName, so floderName "v" with version 2 gives
		// the folder "v2".
		String fullFolderName = pathName + File.separator + docName + File.separator + floderName + version;
		File file = new File(fullFolderName);
		if (!file.exists()) {
			if (!file.mkdirs())
				return false;
		}

		String fullFileName = fullFolderName + File.separator + subName + ".Data";
		File fileA = new File(fullFileName);

		FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;
		try {
			if (!fileA.exists()) {
				boolean createRet = false;
				try {
					createRet = fileA.createNewFile();
				} catch (Exception e) {
					return false;
				}
				if (!createRet) {
					return false;
				}
			}

			fileOut = new FileOutputStream(fileA);
			objOut = new ObjectOutputStream(fileOut);
			objOut.writeObject(obj);
			objOut.flush();
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (objOut != null) {
					objOut.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
			}
		}
		return true;
	}

	/**
	 * Wraps the value in a one-entry map whose key matches the file name, so
	 * loadPubKeyStore(...).get("PUBKEY") returns it when called with the same docName, floderName
	 * and version.
	 */
	static boolean savePubKey(Context context, String docName, String pubKey, String floderName, int version) {
		HashMap<String, String> viewValue = new HashMap<String, String>();
		viewValue.put("PUBKEY", pubKey);
		return saveObjectToCache(context, docName, viewValue, "PUBKEY", floderName, version);
	}

	/**
	 * Null and "" both count as empty; isEmpty is an alias for this.
	 */
	static boolean isNullOrEmpty(String str) {
		if ((str == null) || str.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isEmpty(String str) {
		return isNullOrEmpty(str);
	}

	/**
	 * Writes two lowercase hex digits per byte; masking with 0xff turns a negative byte such as -1
	 * into "ff", so {0x0A, 0xFF} gives "0aff".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		// The length is halved with rounding down, so a trailing odd character is ignored and
		// "abc" gives {0xab}; any non-hex pair makes the whole call return null.
		byte[] result = new byte[hex.length() / 2];
		try {
			for (int i = 0; i < result.length; i++) {
				result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		// Stores the lowest byte first, so 513 gives {01 02 00 00}, matching bytesToInt.
		bytes[0] = (byte) (value & 0xff);
		bytes[1] = (byte) ((value >> 8) & 0xff);
		bytes[2] = (byte) ((value >> 16) & 0xff);
		bytes[3] = (byte) ((value >> 24) & 0xff);
		return bytes;
	}

	// Pads src as 00 01 FF..FF 00 <src> to the byte length of cypBitsLen
	static byte[] padBytes(byte[] src, int cypBitsLen) {
		// Example: cypBitsLen 64 gives 8 bytes, and src {AA BB} becomes 00 01 FF FF FF 00 AA BB,
		// with the loop filling indexes 2 to 4. The layout holds when src has at most
		// paddStringLen - 3 bytes.
		int paddStringLen = (cypBitsLen + 7) / 8;
		byte[] result = new byte[paddStringLen];
		result[0] = 0;
		result[1] = 1;
		for (int i = 2; i < (paddStringLen - src.length - 1); i++) {
			result[i] = -1;
		}
		result[paddStringLen - src.length - 1] = 0;
		System.arraycopy(src, 0, result, paddStringLen - src.length,
				src.length);
		return result;
	}

	/**
	 * Null whenever external storage is not mounted; every cache method treats that as a failed
	 * read or write.
	 */
	private static String getExternalStoragePath() {
		File sdDir = null;
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		if (sdDir != null) {
			return sdDir.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Returns "" for a null context. When R.bool.did_with_name is true, the package name is
	 * appended to ANDROID_ID so the id differs per app; a missing resource counts as false.
	 */
	public static String getDeviceId(final Context context) {
		if (context == null) {
			return "";
		}
		boolean withname = false;
		try {
			withname = context.getResources().getBoolean(R.bool.did_with_name);
		} catch (final Exception ignored) {
		}
		if (withname) {
			return Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID) + context.getPackageName();
		} else {
			return Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
	}

	static String decryptString(String src, String key) {
		Sm4TextCipher cipher = new Sm4TextCipher();
		cipher.setKey(key);
		cipher.setHexOutput(false);
		return cipher.decrypt(src);
	}

	/**
	 * Same cache pattern as the public key, under the file and key "Denrandom".
	 */
	static HashMap<String, String> loadDenrandom(Context context, String docName, String floderName, int version) {
		return (HashMap<String, String>) readObjectFromCache(context, docName, "Denrandom", floderName, version);
	}

	static boolean saveDenrandom(Context context, String docName, String denrandom, String floderName, int version) {
		HashMap<String, String> viewValue = new HashMap<String, String>();
		viewValue.put("Denrandom", denrandom);
		return saveObjectToCache(context, docName, viewValue, "Denrandom", floderName, version);
	}

	/**
	 * Decodes without line wrapping; malformed input makes the call return null instead of
	 * throwing.
	 */
	public static byte[] base64Decode(String src) {
		byte[] result = null;
		try {
			result = Base64.decode(src, Base64.NO_WRAP);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	// Strips the 00 01 FF..FF 00 padding written by padBytes
	static byte[] unpadBytes(byte[] src) {
		byte[] result = null;
		if ((src[1] == 1) || (src[0] == 0)) {
		} else {
			return null;
		}
		// Example: 00 01 FF FF FF 00 AA BB stops the scan at index 5, so resultLen is 8 - 5 - 1 =
		// 2 and the result is AA BB.
		int paddStart = 2;
		for (; src[paddStart] == -1; paddStart++)
			;
		// A byte after the FF run that is not 00 gives null.
		if (src[paddStart] != 0) {
			return null;
		}
		int resultLen = src.length - paddStart - 1;
		result = new byte[resultLen];
		System.arraycopy(src, paddStart + 1, result, 0, resultLen);
		return result;
	}

	/**
	 * Falls back to "NoPackageName" when the context or its package name is null, or when the
	 * package manager lookup fails; this name is part of every cache path.
	 */
	public static String getAppPackageName(Context context) {
		String packageName = "NoPackageName";
		if (context == null || context.getPackageName() == null) {
			return packageName;
		}
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if (packageInfo != null) {
			packageName = packageInfo.packageName;
		}
		return packageName;
	}

	/**
	 * NO_WRAP keeps the output on one line, matching base64Decode.
	 */
	static String base64Encode(byte[] src) {
		return Base64.encodeToString(src, Base64.NO_WRAP);
	}

	/**
	 * Same cache pattern under the file and key "SignCert"; hasCacheFiles does not check this
	 * file.
	 */
	static HashMap<String, String> loadSignCert(Context context, String docName, String floderName, int version) {
		return (HashMap<String, String>) readObjectFromCache(context, docName, "SignCert", floderName, version);
	}

	static boolean saveSignCert(Context context, String docName, String signCert, String floderName, int version) {
		HashMap<String, String> viewValue = new HashMap<String, String>();
		viewValue.put("SignCert", signCert);
		return saveObjectToCache(context, docName, viewValue, "SignCert", floderName, version);
	}

	/**
	 * Missing storage, a missing file, an I/O error or a class rejected by the stream filter all
	 * return null. InvalidClassException is an IOException, so rejected content goes through the
	 * IOException branch.
	 */
	private synchronized static Object readObjectFromCache(Context context,
			String docName, String subName, String floderName, int version) {
		String storagePath = getExternalStoragePath();
		if (storagePath == null) {
			return null;
		}
		String pathName = storagePath + File.separator + "Android"
				+ File.separator + "Data" + File.separator + "Data"
				+ File.separator + getAppPackageName(context);

		String fullFolderName = pathName + File.separator + docName
				+ File.separator + floderName + version;
		String fullFileName = fullFolderName + File.separator + subName
				+ ".Data";

		File fileA = new File(fullFileName);
		if (fileA.exists()) {
			Object obj = null;
			FileInputStream fileIn = null;
			try {
				fileIn = new FileInputStream(fileA);
				ObjectInputStream objIn = newCacheObjectInputStream(fileIn);
				obj = objIn.readObject();
				fileIn.close();

				objIn.close();
			} catch (IOException e) {
				return null;
			} catch (ClassNotFoundException e) {
				return null;
			} finally {
				try {
					if (fileIn != null) {
						fileIn.close();
					}
				} catch (IOException e) {
				}
			}
			return obj;

		} else {
			return null;
		}
	}

	// Cache files only ever hold HashMap<String, String> values
	private static ObjectInputStream newCacheObjectInputStream(InputStream in) throws IOException {
		// resolveClass checks each class name before loading it, so a stream naming any class
		// other than HashMap or String fails with InvalidClassException and no other class is
		// resolved.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!HashMap.class.getName().equals(name)
						&& !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in cache file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * True only when both the Denrandom and PUBKEY files exist in the versioned folder; their
	 * contents are not read or checked.
	 */
	static boolean hasCacheFiles(Context context, String docName, String floderName, int version) {
		String storagePath = getExternalStoragePath();
		if (storagePath == null) {
			return false;
		}
		String pathName = storagePath + File.separator + "Android"
				+ File.separator + "Data" + File.separator + "Data"
				+ File.separator + getAppPackageName(context);

		String fullFolderName = pathName + File.separator + docName
				+ File.separator + floderName + version;
		String fullFileName1 = fullFolderName + File.separator + "Denrandom"
				+ ".Data";
		String fullFileName2 = fullFolderName + File.separator + "PUBKEY"
				+ ".Data";

		File fileA = new File(fullFileName1);
		File fileB = new File(fullFileName2);
		if (fileA.exists() && fileB.exists()) {
			return true;
		}
		return false;
	}
}
