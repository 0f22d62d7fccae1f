package obvatia.zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipUtils {

	/**
	 * Encrypt and archive the list of files (and folders) into outputZipFile, using standard zip encryption
	 * with the given password.
	 * @param filesList
	 * @param outputZipFile
	 * @param zipPassword
	 * @throws AbsZipException
	 */
	public static final void encryptAndArchiveFiles(File[] filesList, File outputZipFile, String zipPassword) throws AbsZipException{
		try {
			ZipFile zipFile = new ZipFile(outputZipFile);
			 
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
			 
			//Set the compression level. This value has to be in between 0 to 9
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
	        parameters.setPassword(zipPassword);            
			 
			if (filesList!=null){
				ArrayList filesToAdd = new ArrayList(filesList.length);
				 
				for (int i=0;i<filesList.length;i++){																									
			    	filesToAdd.add(filesList[i]);											
					if (filesList[i].isDirectory()){
						zipFile.addFolder(filesList[i], parameters);
					}else{						
						zipFile.addFile(filesList[i], parameters);
					}					
				}
			}
		} catch (ZipException e) {
			throw new AbsZipException(e.getMessage(), e);					
		}				
	}
	
	/**
	 * Decrypt and decompress the file, then return the extracted files list.
	 * @param inputZipFile
	 * @param zipPassword
	 * @param parentDestinationPath
	 * @return
	 * @throws AbsZipException
	 */	
	public static final ArrayList<File> decryptZipFile(File inputZipFile, String zipPassword, File parentDestinationPath) throws AbsZipException{
		ArrayList<File> filesList = null;
		try {
			ZipFile zipFile = new ZipFile(inputZipFile);
			if (zipFile.isEncrypted()){
				zipFile.setPassword(zipPassword);
			}
			
			List fileHeaderList = zipFile.getFileHeaders();
			String parentPath = parentDestinationPath.getPath();
			FileHeader fileHeader = null;
			filesList = new ArrayList<File>();
			for (int i = 0; i < fileHeaderList.size(); i++) {
				fileHeader = ((FileHeader)fileHeaderList.get(i));
				if (!isInsideFolder(parentDestinationPath, fileHeader.getFileName())){
					throw new ZipException("Zip entry is outside of the destination folder: " + fileHeader.getFileName());
				}
				zipFile.extractFile(fileHeader, parentPath);
				if (!fileHeader.isDirectory()){
					String fileName = parentPath+System.getProperty("file.separator")+fileHeader.getFileName();
					filesList.add(new File(fileName));
				}
			}
		}catch (ZipException e) {
			throw new AbsZipException(e.getMessage(), e);				
		}catch (IOException e) {
			throw new AbsZipException(e.getMessage(), e);
		}	
		return filesList;
	}

	private static boolean isInsideFolder(File folder, String entryName) throws IOException {
		File base = folder.getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = new File(base, entryName).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
}
