/*
 * Reports device resources: free space of the data, external and system partitions in whole MiB,
 * Java heap figures in KB, screen metrics and the airplane-mode setting. takeScreenshot renders a
 * view through BitmapUtils.create and saves it as a JPEG in the log folder. Failures are logged
 * and lead to null metrics or default values rather than exceptions.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Utilitário para os recursos do dispositivo.
 */
public class DeviceUtils {
	public final static int MBYTES = 1024 * 1024;
	public final static int KBYTES = 1024;
	
	/**
	 * Heap snapshot in KB filled by getMemoryStatistics; UsedSize stays -1 if reading the runtime
	 * failed before it was set.
	 */
	public static class MemoryInfo {
		public long FreeSize = 0L;
		public long TotalSize = 0L;
		public long UsedSize = -1L;
		
		@Override
		public String toString() {
			long percUsed = TotalSize > 0? (UsedSize / TotalSize) : 0;
			return String.format("Free memory=%sKB [%s] (TotalSize=%sKB, UsedSize=%sKB)", FreeSize, percUsed, TotalSize, UsedSize);
		}
	}
	
	public static long getFreeInternalMemory() {
		return getFreeMemory(Environment.getDataDirectory());
	}
	
	public static long getFreeExternalMemory() {
		return getFreeMemory(Environment.getExternalStorageDirectory());
	}
	
	public static long getFreeSystemMemory() {
		return getFreeMemory(Environment.getRootDirectory());
	}
	
	/**
	 * Available blocks times block size, divided by MBYTES and truncated; e.g. 262,144 blocks of
	 * 4096 bytes is 1 GiB, returned as 1024. The product is computed in long, so large partitions
	 * don't overflow.
	 */
	public static long getFreeMemory(File path) {
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		return availableBlocks * blockSize / MBYTES;
	}
	
	public static MemoryInfo getMemoryStatistics()
	{
		MemoryInfo memory = new MemoryInfo();
		
		try
		{
			Runtime rt = Runtime.getRuntime();
			
			// totalMemory is the heap currently reserved by the runtime, not the maximum it may
			// grow to.
			memory.FreeSize = rt.freeMemory() / KBYTES;
			memory.TotalSize = rt.totalMemory() / KBYTES;
			memory.UsedSize = memory.TotalSize - memory.FreeSize;
		}
		catch(Exception e)
		{
			QLog.e(IntentUtils.class, e);
		}
			
		return memory;
	}
	
	/**
	 * Fills metrics from the default display; returns null if any step of the lookup throws.
	 */
	public static DisplayMetrics getScreenResolution(Context context)
	{
		DisplayMetrics metrics = null;
		try
		{
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			@SuppressWarnings("deprecation")
			Display display = wm.getDefaultDisplay();
			metrics = new DisplayMetrics();
			display.getMetrics(metrics);
		}
		catch(Exception e)
		{
			QLog.e(DeviceUtils.class, e);
			metrics = null;
		}
		return metrics;
	}
	
	/**
	 * Width under 640 px counts as low; when metrics can't be read the answer is false.
	 */
	public static boolean hasLowResolution()
	{
		DisplayMetrics metrics = getScreenResolution(AppBase.getInstance());
		if (metrics == null) {
			return false;
		}
		return metrics.widthPixels < 640 ? true : false;
	}
	
	/**
	 * The file name carries the current epoch milliseconds, so screenshots taken in different
	 * milliseconds don't overwrite each other. Write errors are logged and the File is still
	 * returned, so it may be missing or incomplete.
	 */
	public static File takeScreenshot(Context context, View v)
	{
		Bitmap bmp = BitmapUtils.create(context, v);

		File imageOut = new File(FileUtils.getLogFolder() + File.separator + "screen_" + System.currentTimeMillis() + ".jpeg");
		
		OutputStream fout = null;
		try
		{
			fout = new FileOutputStream(imageOut);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
		}
		catch (FileNotFoundException e)
		{
			QLog.e(DeviceUtils.class, e);
		}
		catch (IOException e)
		{
			QLog.e(DeviceUtils.class, e);
		}
		finally
		{
			try
			{
				if (fout != null)
					fout.close();
			}
			catch (Exception ignore) {
			}
		}

		return imageOut;
	}

	/**
	 * Positive when the device clock is past suppliedDate, negative when it is before, and 0 when
	 * they are equal or suppliedDate is null.
	 */
	public static int compareSystemClock(Date suppliedDate) {
		int result = 0;
		if (suppliedDate == null) return result;
		Date systemDate = new Date();
		result = systemDate.compareTo(suppliedDate);
		return result;
	}

	/**
	 * Reads the global airplane-mode setting, treating a missing value as off.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}
}
