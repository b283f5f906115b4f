/*
 * Serves game files kept under the app's files directory at update/game/files to other components
 * through openFile. All other provider operations do nothing and return 0, null or false. openFile
 * lowercases the directory part of the URI path and keeps the file name's case. It then resolves
 * the path under the base directory and refuses any path whose canonical form falls outside that
 * directory.
 */
package com.ld.game.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ld.game.debug.TLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ResourceProvider extends ContentProvider {
	private static final String TAG = "ResourceProvider.java";


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		String path = uri.getPath();
		TLog.i(TAG, path);
		
		//将目录转化为小写
		int lastIndex = path.lastIndexOf("/");
		// Only the part before the last slash is lowercased. For example, "/Img/Bg.PNG" gives
		// lastIndex 4, and the result is "/img" + "/Bg.PNG".
		path = path.substring(0, lastIndex).toLowerCase() + path.substring(lastIndex, path.length());
		File baseDir = new File(getContext().getFilesDir().getAbsolutePath() + "/update/game/files/");
		File file = new File(getContext().getFilesDir().getAbsolutePath() + "/update/game/files/" + path);
		boolean inside;
		try {
			// If canonicalisation fails, the file is treated as outside the base directory and
			// rejected below.
			inside = isInside(baseDir, file);
		} catch (IOException e) {
			inside = false;
		}
		if (!inside) {
			throw new FileNotFoundException(uri.toString());
		}
		ParcelFileDescriptor provider = null;
		try {
			// The requested mode is not consulted, so the descriptor is always opened read-write.
			provider = ParcelFileDescriptor.open(file,  ParcelFileDescriptor.MODE_READ_WRITE);
		} catch (FileNotFoundException e) {
			TLog.e(TAG, "Error finding: " + "\n" + e.toString() + file.toString() );
			throw e;
		}
		return provider;
	}

	private static boolean isInside(File baseDir, File file) throws IOException {
		// The trailing separator makes the prefix test match whole directories only, so a sibling
		// such as ".../files2/x" does not pass as being inside ".../files".
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	
	
}
