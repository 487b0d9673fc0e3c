package ru.garveza.fileImport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the lines of a file in the named encoding (the default one when null).
 */
public class FileHelper
{
	public static List<String> getContentsToList(File file, String encoding) throws IOException
	{
		// Copied into an ArrayList so callers get a list they can change.
		return new ArrayList<String>(Files.readAllLines(file.toPath(), charset(encoding)));
	}

	public static void setContentsFromList(File file, List<String> contents, String encoding) throws IOException
	{
		Files.write(file.toPath(), contents, charset(encoding));
	}

	private static Charset charset(String encoding)
	{
		// An unknown encoding name makes Charset.forName throw.
		return encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
	}
}
