/*
 * The single operation StarterFileImport calls on each import, once per polling pass.
 */
package ru.garveza.fileImport;

public interface IFileImport
{
	public void importFiles() throws Exception;
}
