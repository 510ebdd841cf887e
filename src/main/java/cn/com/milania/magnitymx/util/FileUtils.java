/*
 * Helpers resolve app directories on external storage, build time-stamped names for new media
 * files, and copy a .jpg to a .mdt file next to it. The directory getters check first that storage
 * is mounted, and on failure show a toast and return null, so callers must handle a null File.
 * generateMediaStoragePathName and copyAndRename build on getMediaStoragePath, and
 * getCurrentTaskFile on getTasksStoragePath; the name parts come from LocalConfig. Missing
 * directories are created with mkdirs and its result is not checked.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.LocalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileUtils {
	public final static String MEDIA_ROOT = "Milania";
	public final static String TASKS_ROOT = "tasks";

	/**
	 * Returns DCIM/Milania on external storage and creates it if it is absent. Returns null, with
	 * a toast, when storage is not mounted.
	 */
	public static File getMediaStoragePath(Context context) {
		File mediaStoragePath = null;

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(context, R.string.sdNotMounted, Toast.LENGTH_SHORT).show();
			return null;
		}

		File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (publicDir == null) {
			return null;
		}

		mediaStoragePath = new File(publicDir, MEDIA_ROOT);
		if (!mediaStoragePath.exists()) {
			mediaStoragePath.mkdirs();
		}
		return mediaStoragePath;
	}

	public static File getTaskStoragePath(Context context) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			ToastUtils toastUtils=new ToastUtils();
			toastUtils.showText(MagApp.getInstance().getApplicationContext(),R.string.sdNotMounted);


		}
		return null;
	}

	/**
	 * The name is "01-", a twelve-digit timestamp and a dash, then the name part, then fileExt as
	 * given, so the extension must include its dot; for example fileName "A - B" and ".jpg" give
	 * "01-<timestamp>-A-B.jpg".
	 */
	public static File generateMediaStoragePathName(Context context, String fileName, String fileExt) {
		File mediaFile = getMediaStoragePath(context);
		if (mediaFile == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		LocalConfig config = MagApp.getLocalConfig();

		// prefix + date
		builder.append("01-");
		// Locale.US keeps the timestamp digits ASCII whatever the device locale.
		builder.append(new SimpleDateFormat("yyMMddHHmmss-", Locale.US).format(new Date()));

		// task name

		if (fileName == null || fileName.isEmpty()) {
			// The task name is used only when the last name is non-empty and tasks are enabled.
			// Otherwise the name is "milania".
			if (!config.getTaskLastName().isEmpty() && config.isTaskEnabled()) {
				// Every " - " becomes "-", so "North - Site" turns into "North-Site", and the two
				// names are joined by a single dash.
				builder.append(config.getTaskFirstName().replace(" - ", "-"));
				builder.append("-");
				builder.append(config.getTaskLastName().replace(" - ", "-"));
			} else {
				// Used when there is no last name or tasks are disabled, even if a first name is
				// set.
				builder.append("milania");
			}
		} else {
			builder.append(fileName.replace(" - ", "-"));
		}
		builder.append(fileExt);

		return new File(mediaFile, builder.toString());
	}

	/**
	 * Only delegates to getMediaStoragePath.
	 */
	public static File getMediaStorageDirectory(Context context) {
		return getMediaStoragePath(context);
	}

	/**
	 * Returns milania/mx/tasks under the external storage root and creates it if it is absent.
	 */
	public static File getTasksStoragePath(Context context) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(context, R.string.sdNotMounted, Toast.LENGTH_SHORT).show();
			return null;
		}

		File publicDir = Environment.getExternalStorageDirectory();
		// The path is relative to the storage root, not to DCIM as in getMediaStoragePath.
		publicDir=new File (publicDir,"milania/mx/tasks");
		if (publicDir == null) {
			return null;
		}
		File mediaStoragePath = publicDir;
		if (!mediaStoragePath.exists()) {
			mediaStoragePath.mkdirs();
		}
		return mediaStoragePath;
	}
	/**
	 * Works like getTasksStoragePath, with an "others" folder in place of "tasks".
	 */
	public static File getOthersStoragePath(Context context) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(context, R.string.sdNotMounted, Toast.LENGTH_SHORT).show();
			return null;
		}

		File publicDir = Environment.getExternalStorageDirectory();
		publicDir=new File (publicDir,"milania/mx/others");
		if (publicDir == null) {
			return null;
		}
		File mediaStoragePath = publicDir;
		if (!mediaStoragePath.exists()) {
			mediaStoragePath.mkdirs();
		}
		return mediaStoragePath;
	}
	public static File getCurrentTaskFile(Context context){
		File taskDirFile=getTasksStoragePath(context);

		LocalConfig config = MagApp.getLocalConfig();
		// The task file name uses the same " - " to "-" replacement as generated media names, then
		// gets ".jpg" appended.
		String taskRefPath=config.getTaskName().replace(" - ", "-");
		taskRefPath =taskRefPath  + ".jpg";
		File taskRef=new File (taskDirFile,taskRefPath);
		return taskRef;
	}
	public static String copyAndRename(String srcMatchName) throws IOException {
		File mediaStorageDir = FileUtils.getMediaStorageDirectory(MagApp.getInstance().getApplicationContext());
		File srcFile = new File(mediaStorageDir, srcMatchName);
		// Every ".jpg" in the name is replaced, so "a.jpg" becomes "a.mdt"; a name without ".jpg"
		// maps to itself.
		String dstMatchName = srcMatchName.replace(".jpg", ".mdt");
		File dstFile = new File(mediaStorageDir, dstMatchName);
		// An existing copy is returned as it is and never overwritten or refreshed from the
		// source.
		if (dstFile.exists()) {
			return dstFile.getAbsolutePath();
		}
		// Try-with-resources closes both streams even when a read or write fails, and the
		// IOException reaches the caller.
		try (InputStream is = new FileInputStream(srcFile);
			 OutputStream os = new FileOutputStream(dstFile)) {
			byte[] buff = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the 1 KB copy loop.
			while ((len = is.read(buff)) > 0) {
				os.write(buff, 0, len);
			}
		}
		return dstFile.getAbsolutePath();
	}
}
