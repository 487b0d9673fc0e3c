/*
 * Filters files by matching each file name, case-insensitively, against a regular expression, and
 * lets directories through or not according to a flag. It extends Swing's FileFilter and also
 * implements java.io.FileFilter, so one instance serves both a file chooser and File.listFiles.
 * Every shorter constructor delegates to the three-argument one, with all files and directories
 * allowed by default.
 */
package ru.garveza.fileImport;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

class FileMaskFilter extends FileFilter implements java.io.FileFilter
{
	private Pattern pattern;
	private String description;
	private boolean allowDirectories;

	public FileMaskFilter()
	{
		this(".*", "All Files", true);
	}

	public FileMaskFilter(String regex)
	{
		this(regex, "Filenames matching /" + regex + "/", true);
	}

	public FileMaskFilter(String regex, String description)
	{
		this(regex, description, true);
	}

	public FileMaskFilter(String regex, boolean allowDirectories)
	{
		this(regex, "Filenames matching /" + regex + "/", allowDirectories);
	}

	public FileMaskFilter(String regex, String description, boolean allowDirectories)
	{
		pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		this.description = description;
		this.allowDirectories = allowDirectories;
	}

	/**
	 * The whole name must match, not just a part: "(.*)\.txt" accepts "a.TXT" but rejects
	 * "a.txt.bak". Directories skip the pattern and pass only when allowDirectories is set.
	 */
	public boolean accept(File file)
	{
		if (file.isDirectory())
		{
			if (allowDirectories) return true;
			else return false;
		}
		else return pattern.matcher(file.getName()).matches();
	}

	public String getDescription()
	{
		return description;
	}

	public String getPattern()
	{
		return pattern.pattern();
	}

}
