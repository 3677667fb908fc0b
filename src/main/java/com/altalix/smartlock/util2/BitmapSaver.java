/*
 * Compresses a Bitmap to JPEG at quality 100 and writes the bytes to a file. It returns the file's
 * path, or an empty string on any failure. If no directory is given, saveBytes picks a folder
 * under external storage named with the current yyyyMMddHHmmss timestamp and creates it if needed.
 */
package com.altalix.smartlock.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapSaver {

	public static String saveBitmap(Context context, String filename, Bitmap bitmap) {
		return saveBitmapNamed(context, "", filename, bitmap);
	}

	public static String saveBitmapNamed(Context context, String path, String filename, Bitmap bitmap) {
		byte[] jpeg = bitmapToJpeg(bitmap);
		return saveBytes(context, path, filename, jpeg);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	public static String saveBytes(Context context, String path, String filename, byte[] data) {
		String fileFullPath = "";		
		FileOutputStream fos = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",Locale.CHINA);
		String date = sdf.format(new Date());

		try {
			// Null, empty or whitespace-only paths all choose the default timestamped folder, so
			// two saves in different seconds land in different folders.
			if (path == null || path.trim().length() == 0){
				path = Environment.getExternalStorageDirectory() + "/XiaoCao/" + date + "/";
			}

			File destDir = new File(path);
			if (!destDir.exists()){
				destDir.mkdirs();
			}
			// 拼凑保存图片的路径
			fileFullPath = new File(path, "" + filename).getPath();
			fos = new FileOutputStream(new File(path, "" + filename));

			fos.write(data);

			fos.close();

		} catch (Exception e) {
			Log.e("BitmapSaver", "saveBytes failed: " + fileFullPath, e);
			// fileFullPath was set before the write, so it is cleared here so that an empty result
			// always signals failure.
			fileFullPath = "";
		} finally {
			// Covers a write that throws before the close in the try; closing a second time after
			// success does no harm.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return fileFullPath;
	}		

}
