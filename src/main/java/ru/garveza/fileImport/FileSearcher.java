package ru.garveza.fileImport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Поиск указанных файлов для дальнейшей обработки файлов
 */
public class FileSearcher
{
	/**
	 * папка где ищутся файлы
	 */
	private File searchDir;

	/**
	 * successDir and errorDir are plain paths resolved when a file is accepted; they are created
	 * on demand.
	 */
	public FileSearcher(File searchDir, boolean useSubDir, String fileMask, String successDir, String errorDir)
	{
		super();
		this.searchDir = searchDir;
		this.useSubDir = useSubDir;
		this.fileMask = fileMask;
		this.successDir = successDir;
		this.errorDir = errorDir;
	}

	/**
	 * флаг искать файлы в подкаталогах
	 */
	private boolean useSubDir = false;
	/**
	 * маска искомых файлов
	 */
	private String fileMask;
	/**
	 * папка для файлов, если обработка прошла успешно
	 */
	private String successDir;
	/**
	 * папка для файлов, если обработка прошла неуспешно
	 */
	private String errorDir;

	private List<File> findFiles;

	/**
	 * Маска ищет файлы соответствующие шаблону. Использует new FileMaskFilter(...) для отбора файлов.
	 * 
	 * @return
	 */
	public List<File> searchFiles()
	{
		// A fresh list on each call, so results from an earlier scan never leak into the next one.
		findFiles = new ArrayList<File>();
		searchFiles(searchDir);
		return findFiles;
	}

	/**
	 * Рекурсивный поиск файлов с учетом флага useSubDir
	 * 
	 * @param aDir
	 */
	private void searchFiles(final File aDir)
	{
		// The wildcard mask becomes a regex here, e.g. "*.txt" turns into "(.*)\.txt"; directories
		// pass the filter only when useSubDir is set.
		File[] files = aDir.listFiles(new FileMaskFilter(convertSpecials(fileMask, ANY_CHAR, defaultSpecials), // для
																												// fileMask
																												// устанавливаются
																												// специальные
																												// значения
				useSubDir)); // если стоит флаг useSubDir, то включаем
												// поддиректории
		if (files != null)
		{
			for (File file : files)
			{
				if (!file.isDirectory())
				{ // Если это не диретория, то добавляем в список полученных
					findFiles.add(file);
				}
				else if (useSubDir)
				{ // Если это директория и флаг поиска в поддиректориях стоит,
					// то тоже проверяем
					searchFiles(file);
				}
			}
		}
	}

	/**
	 * Принять файл в подкаталог success или error после обработки
	 * 
	 * @param workFile
	 * @param boolean isSuccess
	 * @throws DataLinkException
	 */
	public void acceptFile(File workFile, boolean isSuccess) throws DataLinkException
	{
		try
		{
			File dest = null;
			// Missing target folders are created, so an unset subfolder never makes the move fail.
			if (isSuccess)
			{
				dest = new File(successDir);
				if (!dest.exists()) dest.mkdirs();
			}
			else
			{
				dest = new File(errorDir);
				if (!dest.exists()) dest.mkdirs();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Files are grouped in a per-day subfolder, e.g. successDir/20240131/name.txt.
			dest = new File(dest, sdf.format(new Date()));
			if (!dest.exists()) dest.mkdirs();
			// An older file with the same name is replaced only by a move that succeeds; a failed
			// move throws and leaves both files where they were.
			Files.move(workFile.toPath(), new File(dest, workFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Clears a same-named copy left in the root search folder when the file was found
			// there.
			if (searchDir.equals(workFile.getParentFile())) new File(searchDir, workFile.getName()).delete();
		}
		catch (Exception e)
		{
			throw new DataLinkException(workFile.getAbsolutePath() + ": acceptFile", e);
		}
	}

	public static final String WORD_CHAR = "\\w";
	public static final String ANY_CHAR = ".";

	/**
	 * Regex metacharacters escaped literally; '*' and '?' are missing because they are wildcards.
	 */
	private static final String defaultSpecials = "[]().{}+|^$\\";
	private static final String defaultWcClass = ANY_CHAR;

	/**
	 * Converts the simple wildcard pattern allowing the metacharacters * and ? metacharacters to a regular expression
	 * 
	 * @param input The wildcard to be converted to a regular expression.
	 * @param wcClass The class of characters to represent each * and ? wildcard. Regex metachars shouldn't be used but are
	 *          not forbidden.
	 * @param specials The metacharacters that should be "escaped" with backslashes before use. Note that brackets, braces and
	 *          parentheses need to be escaped if they are not matched in input.
	 * @return The converted regular expression.
	 */
	protected static String convertSpecials(final String input, final String wcClass, final String specials)
	{
		final int len = input.length();
		final StringBuffer sb = new StringBuffer();

		for (int i = 0; i < len; i++)
		{
			final char c = input.charAt(i);
			switch (c)
			{
			// wildcard meta-characters, "?" allows only 1,
			// "*" allows 0 or more consecutively
				case '?':
					// Each wildcard sits in its own group, so groups are numbered in mask order.
					sb.append("(").append(wcClass).append(")");
					break;
				case '*':
					sb.append("(").append(wcClass).append("*)");
					break;
				default:
					// escape any special characters
					if (specials.indexOf(c) >= 0) sb.append('\\');
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
