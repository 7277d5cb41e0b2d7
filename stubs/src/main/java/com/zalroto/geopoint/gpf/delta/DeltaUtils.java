/* Stand-in for the outside com.zalroto.geopoint.gpf.delta.DeltaUtils (not shipped with this project):
 * rebuilds a data file from its old version and a bsdiff patch, handing on to io.sigpipe:jbsdiff. */
package com.zalroto.geopoint.gpf.delta;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.compress.compressors.CompressorException;

public class DeltaUtils
{
	/**
	 * Writes to outFile what patchFile (as io.sigpipe.jbsdiff.Diff writes it) makes of oldFile.
	 * A patch that is no bsdiff patch is an IOException.
	 */
	public static void mergeFileAndPatchToFile(File oldFile, File patchFile, File outFile) throws IOException
	{
		byte[] old = Files.readAllBytes(oldFile.toPath());
		byte[] patch = Files.readAllBytes(patchFile.toPath());
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
		try
		{
			Patch.patch(old, patch, out);
		}
		catch (CompressorException | InvalidHeaderException e)
		{
			throw new IOException("Can't apply patch " + patchFile + ": " + e.getMessage(), e);
		}
		finally
		{
			out.close();
		}
	}
}
