/*
 * Stand-in for ftp4j's FTPFile, which no registry serves: a listed file's name and modification date.
 */
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile {
	private final String _name;
	private final Date _modifiedDate;

	FTPFile(String name, Date modifiedDate) {
		_name = name;
		_modifiedDate = modifiedDate;
	}

	public String getName() {
		return _name;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}
}
