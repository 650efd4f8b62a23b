/*
 * Gathers timestamped tagged lines and VIN lines into one in-memory string. writeCurrentLogToFile
 * encrypts that string with AES/CBC under fixed key and IV bytes, saves it to app-private storage
 * and resets the buffer. The remaining methods list, prune, decrypt, email and scan those files
 * for VIN lines. grandLog and numVins are static state shared by appendLog, appendVin, clearLog
 * and writeCurrentLogToFile, with no locking between them.
 */
package com.pelretro.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelretro.common.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LogManager
{
	private static final String logPrefix = "Log_";
	private static final String vinLinePrefix = "_VIN_:";

	/**
	 * SimpleDateFormat is not thread-safe, and these three instances are shared by every caller.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");
	private static final SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy.MM");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	private static String grandLog = "";
	private static int numVins = 0;


	/**
	 * The write path and both read paths (decryptToString and extractVinsFrom) use these same
	 * bytes, so changing them leaves files written earlier undecryptable.
	 */
	private static final byte[] kbytes = Utils.bytesFromHexString("FEED 76BE EF23 DEAD FEAD 189B 2456 D3A5");
	private static final byte[] ivbytes = Utils.bytesFromHexString("F7DFE8721353E8B4 4587F4639428B68A");

	public static File writeCurrentLogToFile(Context context, String vin)
	{
		// The name has the form Log_yyyy.MM.dd-HH.mm.ss_<numVins>_<vin>.log, and a null vin is
		// written as "null". getLogList and deleteOldLogs rely on the Log_ prefix and the leading
		// yyyy.MM.
		String fileName = logPrefix + dateFormat.format(new Date()) + "_" + numVins + "_" + vin + ".log";
		// openFileOutput writes into getFilesDir, so this File names the same file. It is returned
		// even when the write failed.
		File logFile = new File(context.getFilesDir(), fileName);
		try
		{
			// If encrypt returns null, write throws; the catch below absorbs that, and no file is
			// written.
			byte[] encrypted = LogManager.encrypt(grandLog.getBytes(StandardCharsets.UTF_8), kbytes, ivbytes);
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(encrypted);
			outputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The buffer is reset whether or not the write succeeded, so text from a failed write is
		// lost.
		clearLog();
		return logFile;
	}

	public static void appendLog(String tag, String data)
	{
		// Null input is dropped without being logged anywhere.
		if (tag == null || data == null)
		{
			return;
		}

		MLog.v(tag, data);
		// Each line reads time, two tabs, tag, colon, two tabs, data; if getCurrentTime returns
		// null, the time shows as "null".
		LogManager.grandLog += getCurrentTime() + "\t\t" + tag + ":" + "\t\t" + data + "\n";
	}

	/**
	 * VIN lines carry no timestamp and begin with vinLinePrefix, which is what extractVinsFrom
	 * searches for. numVins counts calls, so the same VIN appended twice counts as 2.
	 */
	public static void appendVin(String key, String value)
	{
		LogManager.grandLog += vinLinePrefix + key + ":" + value + "\n";
		++numVins;
	}

	public static String getCurrentTime()
	{
		try
		{
			return timeFormat.format(new Date());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of plaintext become 32 bytes and 32
	 * bytes become 48. Any failure, such as a key length AES rejects, prints the stack trace and
	 * returns null.
	 */
	public static byte[] encrypt(byte[] plaintext, byte[] key, byte[] IV)
	{
		try
		{
			// Get Cipher Instance
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// Create SecretKeySpec
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

			// The IV is padded with zeros or cut to 16 bytes: an 8-byte IV gives those 8 bytes
			// followed by 8 zeros.
			byte[] ivCopy = new byte[16]; // 128-bit IV
			System.arraycopy(IV, 0, ivCopy, 0, IV.length <= 16 ? IV.length : 16);

			// Create IvParameterSpec
			IvParameterSpec ivSpec = new IvParameterSpec(ivCopy);

			// Initialize Cipher for ENCRYPT_MODE
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

			// Perform Encryption
			return cipher.doFinal(plaintext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * This mirrors encrypt. A wrong key or IV, or truncated data, makes doFinal throw, and the
	 * method then returns null.
	 */
	public static byte[] decrypt(byte[] cipherText, byte[] key, byte[] IV)
	{
		try
		{
			// Get Cipher Instance
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// Create SecretKeySpec
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

			byte[] ivCopy = new byte[16]; // 128-bit IV
			System.arraycopy(IV, 0, ivCopy, 0, IV.length <= 16 ? IV.length : 16);

			// Create IvParameterSpec
			IvParameterSpec ivSpec = new IvParameterSpec(ivCopy);

			// Initialize Cipher for DECRYPT_MODE
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			// Perform Decryption
			return cipher.doFinal(cipherText);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static String decryptToString(Activity ac, File inFile)
	{
		String   fileName = inFile.getName();
		// The file is read from the external-cache copy rather than from inFile. If the copy
		// fails, the read below finds no file or an old copy.
		File cacheFile = new File(ac.getExternalCacheDir(), fileName);
		try
		{
			copyFile(inFile, cacheFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		int size = (int) cacheFile.length();
		byte[] bytes = new byte[size];
		try
		{
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(cacheFile));
			buf.read(bytes, 0, bytes.length);
			buf.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		byte[] decrypted = LogManager.decrypt(bytes, kbytes, ivbytes);
		// A copy that failed or a corrupt file does not decrypt: like decrypt, this returns null.
		if (decrypted == null)
		{
			return null;
		}
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	public static void deleteOldLogs(Context context)
	{
		Date currentTime = new Date();
		Calendar calendar = Calendar.getInstance();
		// Only the month and year of this date are used later, so day clamping (the 31st moving
		// back to the end of a shorter month) has no effect.
		calendar.add(Calendar.MONTH, -1);
		Date previousDate = calendar.getTime();

		// Matches names starting Log_yyyy.MM. Calendar.add rolls the year back, so in January the
		// kept prefixes are this January and last December.
		String shortFileName1 = logPrefix + shortFormat.format(currentTime);
		String shortFileName2 = logPrefix + shortFormat.format(previousDate);

		// Keep only logs from the current and the previous month
		ArrayList<String> logs = getLogList(context);
		for (String fileName: logs)
		{
			if (fileName.startsWith(shortFileName1) || fileName.startsWith(shortFileName2))
			{
				continue;
			}
			// Any Log_ file whose month prefix matches neither kept month is deleted, including
			// files from months later than now.
			context.deleteFile(fileName);
		}
	}

	public static void deleteAllLogs(Context context)
	{
		ArrayList<String> logs = getLogList(context);
		for (String fileName: logs)
		{
			context.deleteFile(fileName);
		}
	}

	public static void clearLog()
	{
		grandLog = "";
		numVins = 0;
	}

	public static ArrayList<String> getLogList(Context context)
	{
		String[] list = context.fileList();

		ArrayList<String> ret = new ArrayList<String>();
		// The list is walked from the last entry to the first, so the result holds the Log_ names
		// in reverse fileList order.
		int N = list.length - 1;
		for (int i = N; i >= 0; --i)
		{
			String string = list[i];
			if (string.startsWith(logPrefix))
			{
				ret.add(string);
			}
		}

		return ret;
	}

	public static File fileFromName(Context ac, String fileName)
	{
		return new File(ac.getFilesDir(), fileName);
	}

	/**
	 * The log is copied to external cache so that FileProvider can build a content URI for it
	 * under the authority packageName + ".provider". The read-permission flag lets the chosen mail
	 * app open that URI. The chooser is started with request code 1, and a toast is shown when no
	 * activity can handle it.
	 */
	public static void sendMail(Activity ac, String fileName)
	{
		File file = fileFromName(ac, fileName);
		File cacheFile = new File(ac.getExternalCacheDir(), fileName);
		try
		{
			copyFile(file, cacheFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		String[] recipients = { "" };

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, recipients);
		email.putExtra(Intent.EXTRA_SUBJECT, "VinReader Report");
		email.putExtra(Intent.EXTRA_TEXT, "");
		Uri uri = FileProvider.getUriForFile(ac,ac.getPackageName() + ".provider", cacheFile);
		email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		email.putExtra(Intent.EXTRA_STREAM, uri);
		try
		{
			ac.startActivityForResult(Intent.createChooser(email, "Send email..."), 1);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(ac, R.string.alert_no_email_installed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Overwrites dst with a single transferTo call. Try-with-resources closes both channels even
	 * when the transfer throws.
	 */
	public static void copyFile(File src, File dst) throws IOException
	{
		try (FileChannel inChannel = new FileInputStream(src).getChannel();
			 FileChannel outChannel = new FileOutputStream(dst).getChannel())
		{
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	/**
	 * Returns the text after vinLinePrefix on each VIN line, which is key:value as written by
	 * appendVin. Any exception, including a failed decrypt, is absorbed, and an empty list is
	 * returned.
	 */
	public static ArrayList<String> extractVinsFrom(String fileName, Context ac)
	{
		ArrayList<String> ret = new ArrayList<String>();
		File file = fileFromName(ac, fileName);

		try (InputStream is = new FileInputStream(file))
		{
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			byte[] bytes = decrypt(buffer, kbytes, ivbytes);
			String string = new String(bytes);
			for (String line: string.split("\n"))
			{
				if (line.startsWith(vinLinePrefix))
				{
					ret.add(line.substring(vinLinePrefix.length()));
				}
			}
		}
		catch (Exception e)
		{
		}

		return ret;
	}
}
