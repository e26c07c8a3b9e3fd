/*
 * Stand-in for ftp4j's FTPClient, which no registry serves: the members this program calls,
 * handing the FTP work on to Apache commons-net.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
	private final org.apache.commons.net.ftp.FTPClient _ftp = new org.apache.commons.net.ftp.FTPClient();

	public void connect(String host, int port) throws Exception {
		_ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode())) {
			_ftp.disconnect();
			throw refused("connect");
		}
	}

	public void login(String username, String password) throws Exception {
		if (!_ftp.login(username, password)) throw refused("login");
		// Binary is fixed at login here; ftp4j by default picks text or binary per file extension.
		_ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void changeDirectory(String path) throws Exception {
		if (!_ftp.changeWorkingDirectory(path)) throw refused("cwd " + path);
	}

	public String currentDirectory() throws Exception {
		return _ftp.printWorkingDirectory();
	}

	/**
	 * Until this is called, commons-net stays in active mode; ftp4j starts passive.
	 */
	public void setPassive(boolean passive) {
		if (passive) _ftp.enterLocalPassiveMode();
		else _ftp.enterLocalActiveMode();
	}

	public FTPFile[] list() throws Exception {
		org.apache.commons.net.ftp.FTPFile[] files = _ftp.listFiles();
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++)
			result[i] = new FTPFile(files[i].getName(), files[i].getTimestamp().getTime());
		return result;
	}

	public void download(String remoteFileName, File localFile) throws Exception {
		try (OutputStream out = FileUtils.openOutputStream(localFile)) {
			if (!_ftp.retrieveFile(remoteFileName, out)) throw refused("retr " + remoteFileName);
		}
	}

	public void disconnect(boolean sendQuitCommand) throws Exception {
		try {
			if (sendQuitCommand) _ftp.logout();
		} finally {
			_ftp.disconnect();
		}
	}

	/**
	 * Failures surface as IOException here, not as ftp4j's FTPException.
	 */
	private IOException refused(String what) {
		return new IOException("FTP " + what + " refused: " + _ftp.getReplyString());
	}
}
