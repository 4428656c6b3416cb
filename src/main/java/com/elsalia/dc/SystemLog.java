/*
 * Buffers log lines in memory and writes them to numbered text files on external storage, and can
 * copy those files to a USB path. init must run first: it loads the file number and flush count
 * from SharedPreferences and creates the buffer. Each addLog adds a timestamped line marked S when
 * bDirection is true and R otherwise. At 100 buffered lines, saveFile writes them out and the
 * buffer is cleared. ExportLogfile flushes, copies every log file and then logcat.txt, and reports
 * through ExportListener.
 */
package com.elsalia.dc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SystemLog {

	private static ArrayList<LogFormat> saLog;

	/**
	 * sFileCount picks the file name log_<n>.txt and sFileIndex counts flushes into that file;
	 * both persist in SharedPreferences.
	 */
	private static int sFileCount = 0;
	private static int sFileIndex = 0;
	private static Context sContext;

	public static final String PREFS_LOG = "LOGFILE";
	private static final int LOG_FILE_COUNT = 100;
	private static final int LOG_FILE_INDEX_COUNT = 100;
	private static final int LOG_SAVE_COUNT = 100;
	public static final int EXPORT_FILE_RESULT_SUCCESS = 0;
	public static final int EXPORT_FILE_RESULT_DONT_HAVE_FILE = 1;
	public static final int EXPORT_FILE_RESULT_FILE_COPY_ERROR = 2;
	public static final int EXPORT_FILE_RESULT_USER_BREAK = 3;

	public static final String APPPATH = "/mnt/media_rw/udisk";

	private static boolean sbInterruptExport = false;

	static class LogFormat {
		String strTime;
		String strDirection;
		String strAddress;
		String strPackage;
	}

	public static void init(Context context) {
		sContext = context;
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_LOG,
				Context.MODE_PRIVATE);
		sFileCount = settings.getInt("LogFileCount", 0);
		sFileIndex = settings.getInt("LogFileIndex", 0);
		saLog = new ArrayList<LogFormat>();
	}

	public static void addLog(boolean bDirection, String strAddress,
			byte[] byPackage) {
		Time time = new Time();
		time.setToNow();
		String strTime = time.format("%y-%m-%d %H:%M:%S");
		String strDiction;
		if (bDirection)
			strDiction = "S";
		else
			strDiction = "R";
		String strValue = "";
		// Bytes become uppercase two-digit hex with no separator, so {0x55, 0x0A} gives 550A.
		for (int i = 0; i < byPackage.length; i++) {
			strValue += String.format("%02X", byPackage[i]);
		}
		LogFormat logitem = new LogFormat();
		logitem.strTime = strTime;
		logitem.strDirection = strDiction;
		logitem.strAddress = strAddress;
		logitem.strPackage = strValue;

		saLog.add(logitem);

		if (saLog.size() >= LOG_SAVE_COUNT) {
			saveFile();
			saLog.clear();
		}
	}

	public static void addLog(boolean bDirection, String strAddress,
			String strLine) {
		Time time = new Time();
		time.setToNow();
		String strTime = time.format("%y-%m-%d %H:%M:%S");
		String strDiction;
		if (bDirection)
			strDiction = "S";
		else
			strDiction = "R";

		LogFormat logitem = new LogFormat();
		logitem.strTime = strTime;
		logitem.strDirection = strDiction;
		logitem.strAddress = strAddress;
		logitem.strPackage = strLine;

		// Only this overload replaces a null address with an empty string; the byte overload keeps
		// null, which is written as the text null.
		if (logitem.strAddress == null)
			logitem.strAddress = "";

		saLog.add(logitem);

		if (saLog.size() >= LOG_SAVE_COUNT) {
			saveFile();
			saLog.clear();
		}
	}

	public static void allWrite() {
		saveFile();
		saLog.clear();
	}

	private static void saveFile() {
		String strfilename = String.format("log_%d.txt", sFileCount);
		String strFullname = Environment.getExternalStorageDirectory() + "/"
				+ strfilename;
		FileWriter FWriter = null;
		boolean bAdd;
		// The first flush into a file truncates it, so reusing a number after wrap-around
		// overwrites the old contents; later flushes append.
		if (sFileIndex == 0) // at the head of file
			bAdd = false;
		else
			bAdd = true;

		try {
			FWriter = new FileWriter(strFullname, bAdd);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		BufferedWriter bw = new BufferedWriter(FWriter);

		for (int i = 0; i < saLog.size(); i++) {
			LogFormat item = saLog.get(i);
			String strLine = item.strTime + " " + item.strDirection + " "
					+ item.strAddress + " " + item.strPackage;
			try {
				// Each entry is written with CRLF and then a newLine separator, so every entry is
				// followed by two line breaks.
				bw.write(strLine + "\r\n");
				bw.newLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			bw.close();
			FWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// After 99 flushes into one file (when the index reaches 99) the next number is used. File
		// numbers wrap from 99 back to 0, so names run from log_0 to log_98.
		sFileIndex++;
		if (sFileIndex >= LOG_FILE_INDEX_COUNT - 1) {
			sFileIndex = 0;
			sFileCount++;
		}
		if (sFileCount >= LOG_FILE_COUNT - 1) {
			sFileCount = 0;
		}

		// Counters are saved after every flush, so numbering continues across restarts.
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_LOG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("LogFileCount", sFileCount);
		editor.putInt("LogFileIndex", sFileIndex);
		editor.commit();

	}

	/**
	 * Matches any name containing both log_ and txt in the external storage root and copies each
	 * to APPPATH. The loop stops when the interrupt flag is set, or at a copy failure when a
	 * listener is given. logcat.txt is copied only when the last file copy succeeded, and its own
	 * copy result is not checked.
	 */
	public static void ExportLogfile(ExportListener listner) {
		allWrite();
		File fDir = Environment.getExternalStorageDirectory();
		File[] file = fDir.listFiles();
		if(file==null){
			if(listner!=null)
				listner.exportResult(EXPORT_FILE_RESULT_DONT_HAVE_FILE);
			return;
		}
		ArrayList<String> lstFile = new ArrayList<String>();
		for (int i = 0; i < file.length; i++) {
			String strFilename = file[i].getName();
			if (strFilename.contains("log_") && strFilename.contains("txt")) {
				lstFile.add(strFilename);
			}
		}
		if (lstFile.isEmpty()) {
			if (listner != null)
				listner.exportResult(EXPORT_FILE_RESULT_DONT_HAVE_FILE);
			return;
		}

		boolean bFinish = false;
		for (int i = 0; i < lstFile.size(); i++) {
			String strOldFile = Environment.getExternalStorageDirectory() + "/"
					+ lstFile.get(i);
			String strnewFile = APPPATH + "/" + lstFile.get(i);
			bFinish = copyFile(strOldFile, strnewFile);
			if (!bFinish && listner != null) {
				listner.exportResult(EXPORT_FILE_RESULT_FILE_COPY_ERROR);
				break;
			}
			if(sbInterruptExport){
				bFinish = false;
				if(listner!=null)
					listner.exportResult(EXPORT_FILE_RESULT_USER_BREAK);
				break;
			}
		}
		if (bFinish) {
			String strfilename = String.format("logcat.txt");
			String strFullname = Environment.getExternalStorageDirectory() + "/"
					+ strfilename;
			String strnewFile = APPPATH + "/" + strfilename;
			copyFile(strFullname, strnewFile);
			if (listner != null)
				listner.exportResult(EXPORT_FILE_RESULT_SUCCESS);
		}
	}

	/**
	 * Creates missing parent folders and the target file, then opens the target for output, which
	 * truncates it, and transfers the whole source through FileChannels. Any IO error returns
	 * false; otherwise the result is true.
	 */
	static boolean copyFile(String strOldFile, String strNewFile) {
		File srcFile = new File(strOldFile);
		File destFile = new File(strNewFile);
		if (!destFile.getParentFile().exists())
			destFile.getParentFile().mkdirs();
		if (!destFile.exists()) {
			try {
				destFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(srcFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
			if(source!=null)
				source.close();
			if(destination!=null)
				destination.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (source != null)
					source.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (destination != null)
					destination.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;

	}
	public interface ExportListener {
		void exportResult(int nResult);
	}
	
	public static void setInterruptExport(boolean interruptExport) {
		sbInterruptExport = interruptExport;
	}
}
