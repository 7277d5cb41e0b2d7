/* Stand-in for the outside com.zalroto.util.FileOps (not shipped with this project): moves a file and writes one zip entry into a folder. */
package com.zalroto.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileOps
{
	/**
	 * Moves source to target, replacing target. Returns false when the move fails.
	 */
	public static boolean moveFile(String source, String target)
	{
		try
		{
			Files.move(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes the current entry of in to folder/entry name. Returns false when writing fails.
	 */
	public static boolean zipExtract(ZipInputStream in, ZipEntry entry, String folder)
	{
		File file = new File(folder, entry.getName());
		try
		{
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
