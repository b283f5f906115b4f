/*
 * Copies, deletes, reads and writes files and bitmaps on local storage, and unpacks the APK's
 * bundled assets into a directory. The copy entry points feed executeCopyFile, which walks a
 * source tree and passes each regular file through copy to writeFile. deepFile does the same for
 * assets, opening each asset leaf and handing its stream to writeFile. writeFile and the public
 * saveStream close the input stream they are given, so callers must not reuse it afterwards. The
 * read helpers return null instead of throwing when a file cannot be opened or read.
 */
package com.ld.game.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	public static void copyFile(String fromPath, String toPath) throws IOException {

		copyFile(new File(fromPath), new File(toPath));
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		deleteFile(file);
	}

	/**
	 * A path that is not a regular file goes to deleteDirectory, which does nothing if the path
	 * does not exist.
	 */
	public static void deleteFile(File file) {
		if (file.isFile()) {
			file.delete();
		} else {
			deleteDirectory(file);
		}
	}

	/**
	 * Recurses depth first so that each directory is emptied before its own delete, since
	 * File.delete fails on a non-empty directory.
	 */
	public static void deleteDirectory(File file) {

		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteDirectory(files[i]);
				}
			}
			file.delete();
		}
	}

	/**
	 * Strips the parent path, so the source's own name is kept under the destination. Copying /a/b
	 * to /x gives /x/b/c for /a/b/c.
	 */
	public static void copyFile(File fromPath, File toPath) throws IOException {
		String fromeParentPath = fromPath.getParent();
		executeCopyFile(fromeParentPath, fromPath, toPath);

	}

	/**
	 * Strips the source's own path, so only its contents land under the destination. Copying /a/b
	 * to /x gives /x/c for /a/b/c. For a regular file the remainder is empty, and the target is
	 * toPath itself.
	 */
	public static void copyFileOnlyChildFile(File fromPath, File toPath) throws IOException {
		String fromeParentPath = fromPath.getAbsolutePath();
		executeCopyFile(fromeParentPath, fromPath, toPath);
	}

	/**
	 * Each recursive call passes the same prefix and destination, so every entry's target is built
	 * from its full path and not from its depth.
	 */
	public static void executeCopyFile(String fromeParentPath, File fromPath, File toPath) throws IOException {
		// A regular file is copied as the only entry. listFiles returns null for a path that is
		// not a readable directory, and the loop then throws.
		File[] files = fromPath.isFile() ? new File[] { fromPath } : fromPath.listFiles();
		for (File file : files) {
			// Only the leading prefix is swapped, so a prefix repeated deeper in the path stays.
			File target = new File(toPath.getAbsolutePath() + file.getAbsolutePath().substring(fromeParentPath.length()));

			// Directories are created here before recursing, because writeFile opens a
			// FileOutputStream, and that does not create missing parent directories.
			if (file.isDirectory()) {
				if (!target.exists()) {
					target.mkdirs();
				}
				executeCopyFile(fromeParentPath, file, toPath);
			} else {
				copy(file.getAbsoluteFile(), target);
			}
		}
	}

	/**
	 * Unpacks the asset path into the app's internal files directory and keeps its relative
	 * layout.
	 */
	public static void deepFileToData(Context mContext, String path) throws IOException {

		deepFile(mContext, path, mContext.getFilesDir().getAbsolutePath());

	}

	/**
	 * AssetManager.list gives an empty array both for a file and for an empty directory, so an
	 * empty asset directory is handled as a file and its open throws.
	 */
	public static void deepFile(Context mContext, String path, String toPath) throws IOException {

		String[] list = mContext.getAssets().list(path);
		if (list.length > 0) {// 如果是目录
			File file = new File(toPath + File.separator + path);
			file.mkdirs();
			for (String string : list) {
				// The child name is appended for the recursive call. The line after that call then
				// cuts it off again, so "img" becomes "img/a.png" and then returns to "img" before
				// the next child.
				path = path + File.separator + string;
				deepFile(mContext, path, toPath);
				path = path.substring(0, path.lastIndexOf('/'));
			}
		} else {// 如果是文件
			InputStream open = mContext.getAssets().open(path);
			writeFile(open, new File(toPath + File.separator + path));
		}
	}

	private static void copy(File fromePath, File toPath) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(fromePath));
		writeFile(is, toPath);
	}

	/**
	 * 写文件读取-写入
	 */
	public static void writeFile(InputStream is, File toPath) throws IOException {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(toPath));

			byte[] buf = new byte[1024];// 内部数组读取

			int length = -1;

			while ((length = is.read(buf)) != -1) {

				os.write(buf, 0, length);
			}
			os.flush();

		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 从一个文件中读取出String 适用于比较小的文本
	 *
	 * @param path 文件路径
	 * @return 文本内容
	 */
	public static String getString(String path) {
		return getString(new File(path));
	}

	/**
	 * Decodes with the platform default charset and keeps line breaks. It returns null if the file
	 * cannot be opened or read.
	 */
	public static String getString(File path) {
		String result = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(path));
			if (br == null)
				return result;
			StringBuilder sb = new StringBuilder();

			char[] chr = new char[1024];

			while (true) {
				int length = br.read(chr);
				if (length == -1) {
					break;
				}
				String data = new String(chr, 0, length);
				sb.append(data);
			}
			result = sb.toString();
		} catch (IOException e) {

		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * 从一个文件中按行读出String（不含换行符） 适用于比较小的文件
	 * 
	 * @param path 文件路径
	 * @return 文本内容，读取失败时为null
	 */
	public static String getStreamString(String path) {
		return getStreamString(new File(path));
	}

	/**
	 * readLine drops every line terminator, so a file holding "a\nb" returns "ab". Any exception
	 * gives null.
	 */
	public static String getStreamString(File path) {
		BufferedReader fileReader = null;
		String sTempOneLine;
		String result = null;
		try {
			fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			StringBuffer tStringBuffer = new StringBuffer();
			while ((sTempOneLine = fileReader.readLine()) != null) {
				tStringBuffer.append(sTempOneLine);
			}
			result = tStringBuffer.toString();
		} catch (Exception e) {
		} finally {
			try {
				if (fileReader != null)
					fileReader.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * 从一个文件中获取流信息，读取文件文件的信息
	 */
	public static InputStream getFile(File file) {
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
		}
		return inputStream;
	}

	public static InputStream getFile(String path) {
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(new File(path)));
		} catch (FileNotFoundException e) {
		}
		return inputStream;
	}

	/**
	 * Returns null if the file cannot be opened, or if BitmapFactory cannot decode its bytes. The
	 * stream is closed either way.
	 */
	public static Bitmap getBitmap(File file) {
		InputStream inputStream = getFile(file);
		if (inputStream != null) {
			try {
				return BitmapFactory.decodeStream(inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		} else
			return null;
	}

	public static Bitmap getBitmap(String path) {
		if (path == null)
			return null;
		else
			return getBitmap(new File(path));
	}

	/**
	 * Encodes as JPEG at quality 100, so any transparency is lost. The whole encoded image is held
	 * in memory before it is written, and write errors propagate.
	 */
	public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArray = baos.toByteArray();
		saveStream(path, byteArray);
	}

	/**
	 * 保存流的数据，可以是图片
	 */
	public static void saveStream(String path, InputStream stream) {
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(new File(path)));
			byte buf[] = new byte[1024];
			int length;
			while ((length = stream.read(buf)) != -1) {
				os.write(buf, 0, length);
			}
			os.flush();
		} catch (Exception e) {
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}

	private static void saveStream(String path, byte[] byteArray) throws IOException {
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(new File(path)));
			os.write(byteArray, 0, byteArray.length);
			os.flush();
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
		}
	}

}
