/*
 * Unzips a file entry by entry into a destination folder. On any IOException it logs and returns
 * false instead of throwing, and the stream is closed either way.
 */
package com.ld.game.util;

import com.ld.game.debug.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompression
{
	private static final String TAG = "Decompression";

	/**
	 * 把zip中的每一项解压到destDir下，按需创建目录；失败时返回false
	 */
	public static boolean unZip(String zipPath, String destDir)
	{
		ZipInputStream zis = null;
		try
		{
			zis = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				// Entry names are joined to destDir as given, so an entry a/b.txt lands at
				// destDir/a/b.txt.
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					// Parent folders are created here because a zip may list a file before, or
					// without, its directory entry.
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					try
					{
						byte[] buf = new byte[4096];
						int length;
						// zis.read returns -1 at the end of the current entry, not the whole
						// archive, so the outer loop moves on to the next entry.
						while ((length = zis.read(buf)) != -1)
						{
							fos.write(buf, 0, length);
						}
					} finally
					{
						fos.close();
					}
				}
			}
			return true;
		} catch (IOException e)
		{
			TLog.e(TAG, "unzip failed: " + zipPath + " " + e);
			return false;
		} finally
		{
			try
			{
				if (zis != null)
					zis.close();
			} catch (IOException e)
			{
			}
		}
	}
}
