package com.inet.report.logging;

import com.inet.report.BaseUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A rotator to archive log files as ZIP files in their current directory.
 */
public class LogFileRotator implements LogObserver{
	
	private File file;
	private final int maxSize;
	private final int maxFiles;
	private boolean archivingFailed;
	
	/**
	 * Creates a logfile rotator
	 * @param logFile is the file that will be archived
	 * @param maxSize in mbyte. Archiving happens when the file gets bigger than this
	 */
	public LogFileRotator(File logFile, int maxSize, int maxFiles) {
		this.file = logFile;
		this.maxSize = maxSize;
		this.maxFiles = maxFiles;
	}

	/**
	 * This method is called from time to time by the logger. Subclasses can overwrite this
	 * method to archive the log file <code> file</code>.
	 * 
	 * This default implementation zips the file and places it in the same directory as the file
	 * with the suffix ".<int>.zip"
	 */
	public void checkArchive() {
		final long length = file.length();
		if (archivingFailed || length/1024L/1024.0F <= maxSize)
			return;
		final String archive = file.getParent()+File.separator + file.getName();
		String destination = null;
		File zip = null;
		try {
			int i = 1;
			while (zip == null || zip.exists()) {
				destination = archive + "." + i + ".zip";
				zip = new File(destination);
				i++;
			}
			zipFile(file, zip);
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write(new byte[0]);
				out.close();
			}catch(IOException e){
				BaseUtils.error("unable to clear log file! stopping archiving...");
				archivingFailed = true;
			}
			if(maxFiles > 0){
				deleteOldArchives();
			}
		} catch(IOException e) {
			BaseUtils.error("unable to archive log file to "+destination);
		}
	}
	
	private void zipFile(File input, File output) throws IOException {
		final FileOutputStream fileOut = new FileOutputStream(output);
		final ZipOutputStream zip = new ZipOutputStream(fileOut);
		try {
			zip.putNextEntry(new ZipEntry(input.getName()));
			BufferedInputStream bufferIn = new BufferedInputStream(new FileInputStream(input), 1024);
			byte[] data = new byte[1024];
			int bytes;
			while ((bytes = bufferIn.read(data, 0, 1024)) != -1) {
				zip.write(data, 0, bytes);
			}
			zip.closeEntry();
			zip.finish();
			zip.flush();
			fileOut.flush();
			bufferIn.close();
		} finally{
			zip.close();
			fileOut.close();
		}
	}
	
	/**
	 * Deletes oldest Archived Files.
	 */
	private void deleteOldArchives(){
		final File dir = file.getParentFile();
		String[] list = dir.list(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.startsWith(file.getName()) && name.matches(".*\\.\\d+\\.zip");
			}
		});
		Arrays.sort(list, new Comparator<String>() {
			public int compare(String o1, String o2) {
				long i = new File(dir, o1).lastModified() - new File(dir, o2).lastModified();
				return Long.signum(i);
			}
		});
		if (list.length > maxFiles && maxFiles > 0) {
			int length = list.length - maxFiles;
			for (int i = 0; i < length; i++) {
				if (!new File(dir, list[i]).delete()) {
					BaseUtils.error("unable to delete old log file " + list[i]);
				}
			}
		}
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getMaxFiles() {
		return maxFiles;
	}

	public File getFile() {
		return file;
	}
}
