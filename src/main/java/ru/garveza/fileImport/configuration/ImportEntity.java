/*
 * JPA entity mapping one row of table importFiles: a named file import with its search directory
 * and mask, success and error directories, encoding, delimiter, format and column bounds, plus its
 * owned MnemonicEntity rows. The mapping annotations sit on the getters, so the provider reads and
 * writes state through these accessors rather than through the fields.
 */
package ru.garveza.fileImport.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import ru.garveza.ImportSettings;

@Entity
@Table(name="importFiles")
public class ImportEntity implements Serializable{
	private static final long serialVersionUID = 6220872309803755702L;
	private int id;
	private String name;
	private String searchDir;
	private boolean useSubDir = false;
	private String fileMask;
	private String successDir;
	private String errorDir;
	private String encoding;
	/**
	 * Integer rather than int, so these two columns can hold null.
	 */
	private Integer topColon;
	private Integer bottomColon;
	private String delimeter;
	private ImportSettings.Format format;
	private List<MnemonicEntity> mnemonics = new ArrayList<MnemonicEntity>();
	
	@Column(name="name", length = 1000)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Column(name="searchDir", length = 1000)
	public String getSearchDir() {
		return searchDir;
	}
	public void setSearchDir(String searchDir) {
		this.searchDir = searchDir;
	}
	
	@Column(name="useSubDir")
	public boolean isUseSubDir() {
		return useSubDir;
	}
	public void setUseSubDir(boolean useSubDir) {
		this.useSubDir = useSubDir;
	}
	
	@Column(name="fileMask", length = 1000)
	public String getFileMask() {
		return fileMask;
	}
	public void setFileMask(String fileMask) {
		this.fileMask = fileMask;
	}
	
	@Column(name="successDir", length = 1000)
	public String getSuccessDir() {
		return successDir;
	}
	public void setSuccessDir(String successDir) {
		this.successDir = successDir;
	}
	
	@Column(name="errorDir", length = 1000)
	public String getErrorDir() {
		return errorDir;
	}
	public void setErrorDir(String errorDir) {
		this.errorDir = errorDir;
	}
	
	/**
	 * No generator is declared, so the caller must set the id before persisting.
	 */
	@Id
	@Column(name="id")
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	@Column(name="encoding", length = 50)
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	@Column(name="topColon")
	public Integer getTopColon() {
		return topColon;
	}
	public void setTopColon(Integer topColon) {
		this.topColon = topColon;
	}
	
	@Column(name="bottomColon")
	public Integer getBottomColon() {
		return bottomColon;
	}
	public void setBottomColon(Integer bottomColon) {
		this.bottomColon = bottomColon;
	}
	
	@Column(name="delimeter", length = 50)
	public String getDelimeter() {
		return delimeter;
	}
	public void setDelimeter(String delimeter) {
		this.delimeter = delimeter;
	}
	
	@Column(name="format")
	public ImportSettings.Format getFormat() {
		return format;
	}
	public void setFormat(ImportSettings.Format format) {
		this.format = format;
	}
	
	/**
	 * MnemonicEntity owns the link through its importEntity property. Persist, merge and remove of
	 * this entity cascade to the list, which loads on first access.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "importEntity")
	public List<MnemonicEntity> getMnemonics() {
		return mnemonics;
	}
	/**
	 * Replaces the list reference itself; the initial empty list keeps new entities from holding
	 * null.
	 */
	public void setMnemonics(List<MnemonicEntity> mnemonics) {
		this.mnemonics = mnemonics;
	}
	

}
