package com.solvivan.maxbuddy.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

class InitialSetup {
	private final static Log log = LogFactory.getLog(InitialSetup.class);
	
	interface Callback {
		/**
		 * Called during setup process.
		 * @param status progress message
		 */
		void callback(String status);
	}
	
	private static class ConfigurationSet {
		List<FileSet> fileSets = new LinkedList<InitialSetup.FileSet>();
	}

	private static class FileSet {
		URL digestSource;
		List<URL> fileList = new LinkedList<URL>();
	}

	private final Callback _callback;

	InitialSetup(Callback callback) {
		_callback = callback;
	}

	/**
	 * Do initial setup. Connects to server to download needed libraries if
	 * necessary. This method will block until it finishes (or we are
	 * screwed).
	 * 
	 * @return local files of the library set to use
	 */
	List<File> doSetup() throws Exception {
		log.debug("doSetup()");
		// Get the config xml file
		File xmlFile = updateXML();

		ConfigurationSet cs = loadXML(xmlFile);
		FileSet fs = verifyCS(cs);
		if (fs == null) {
			fs = downloadCS(cs);
		}
		List<File> extList = new LinkedList<File>();
		for (URL url : fs.fileList) {
			extList.add(toExtFile(url));
		}
		return extList;
	}

	private FileSet downloadCS(ConfigurationSet cs) {
		log.debug("downloadCS()");
		Collections.shuffle(cs.fileSets);
		// Try each FileSet one by one
		for (FileSet fs : cs.fileSets) {
			try {
				log.debug("downloading digest list " + fs.digestSource);
				@SuppressWarnings("unchecked")
				List<String> lines;
				try (InputStream in = fs.digestSource.openStream()) {
					lines = IOUtils.readLines(in);
				}
				// downloads + digest check
				for (URL url : fs.fileList) {
					File f = toExtFile(url);
					
					try {
						downloadFile(url, f);
					} catch (IOException ex) {
						// clean up
						f.delete();
						throw ex;
					}
					
					// hash verification
					if (!verifyHash(lines, f)) {
						// don't keep a corrupted file that would pass verifyFS later
						f.delete();
						throw new IOException("Hash mismatch");
					}
				}
				return fs;
			} catch (IOException e) {
				log.error("Download error", e);
				// continue trying downloading from next set
			}
		}
		throw new RuntimeException("Failed to download required libraries");
	}
	
	/**
	 * Compares the MD5 of the file against the digest list and returns true
	 * if it contains the MD5.
	 * @param lines digest list
	 * @param f file to check
	 * @return true if the MD5 of the file is found in the digest list
	 * @throws IOException if the file can't be read
	 */
	private boolean verifyHash(List<String> lines, File f) throws IOException {
		log.debug("verifyHash("+f+")");
		String hash;
		try (InputStream in = FileUtils.openInputStream(f)) {
			hash = DigestUtils.md5Hex(in);
		}
		log.debug("md5 = "+hash);
		for (String line : lines) {
			if (line.contains(hash)) return true;
		}
		return false;
	}

	private FileSet verifyCS(ConfigurationSet cs) {
		log.debug("verifyCS()");
		for (FileSet fs : cs.fileSets) {
			if (verifyFS(fs)) {
				return fs;
			}
		}
		return null;
	}

	private boolean verifyFS(FileSet fs) {
		log.debug("verifyFS()");
		for (URL url : fs.fileList) {
			File local = toExtFile(url);
			log.debug("Test " + local);
			if (!local.isFile()) {
				return false;
			}
		}
		return true;
	}

	private File toExtFile(URL url) {
		return new File(Launcher.EXT_DIR, url.getFile());
	}

	private ConfigurationSet loadXML(final File xmlFile) throws Exception {
		Document doc;
		try {
			doc = new SAXBuilder().build(xmlFile);
		} catch (Exception e) {
			log.error("Error parsing xml, redownloading...", e);
			// File was corrupted, delete and re-download
			xmlFile.delete();
			doc = new SAXBuilder().build(updateXML());
		}
		Element root = doc.getRootElement();
		ConfigurationSet cs = new ConfigurationSet();
		for (Element set : root.getChildren("set")) {
			FileSet fs = new FileSet();
			// Get the digest source URL
			fs.digestSource = new URL(set.getAttributeValue("checksums"));
			for (Element ext : set.getChildren("ext")) {
				fs.fileList.add(new URL(ext.getText()));
			}
			cs.fileSets.add(fs);
		}
		return cs;
	}

	/**
	 * Makes sure the configuration xml file exists. Will block if it doesn't
	 * exist and needs to be downloaded; if it exists, it is refreshed in the
	 * background.
	 * @throws Exception 
	 */
	private File updateXML() throws Exception {
		log.debug("updateXML()");
		URL url = new URL(Launcher.PARAMETERS.getProperty("link.url"));
		log.debug("URL: " + url);
		File f = new File(Launcher.EXT_DIR, url.getFile());
		if (!f.isFile()) {
			return downloadFile(url, f);
		} else {
			backgroundDownloadFile(url, f);
			return f;
		}
	}
	
	private void backgroundDownloadFile(final URL url, final File f) {
		log.debug("backgroundDownloadFile("+url+", "+f.getAbsolutePath()+")");
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					try {
						// wait a little for more interesting work to complete first
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
					downloadFile(new URL(url.toExternalForm()+"?bg"), f);
				} catch (IOException e) {
					log.error("Background download failed", e);
				}
			}
		}, "DownloadThread:"+url.toExternalForm()).start();
	}

	private File downloadFile(URL url, File f) throws IOException {
		log.debug("downloadFile("+url+", "+f.getAbsolutePath()+")");
		_callback.callback("Download " + new File(url.getFile()).getName());

		// Download to a temp file
		File temp = File.createTempFile("~maxbuddy", ".download");
		temp.deleteOnExit();
		try {
			FileUtils.copyInputStreamToFile(url.openStream(), temp);
			FileUtils.copyFile(temp, f);
		} finally {
			temp.delete();
		}
		return f;
	}
}
