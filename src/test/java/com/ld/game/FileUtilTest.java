/*
 * Checks that copyFileOnlyChildFile keeps the nesting when a subfolder's relative path repeats the
 * source folder's own absolute path.
 */
package com.ld.game;

import static org.junit.Assert.*;

import com.ld.game.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copyKeepsAFolderThatRepeatsTheSourcePath() throws Exception
	{
		File from = folder.newFolder("from");
		File to = folder.newFolder("to");
		// Nesting the absolute path under from gives a child path that itself contains the source
		// path, and the copy must keep that whole path under to.
		File repeated = new File(from, from.getAbsolutePath());
		repeated.mkdirs();
		new File(repeated, "a.txt").createNewFile();
		FileUtil.copyFileOnlyChildFile(from, to);
		assertTrue(new File(to, from.getAbsolutePath() + "/a.txt").isFile());
	}
}
