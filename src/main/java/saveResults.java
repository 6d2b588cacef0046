/*
 * Builds an XML results file by appending text fragments to a file on disk, one call per element.
 * setDirFilename derives a run directory and file path from a test name, a trimmed version string
 * and the current time. createFile makes the directory and writes the XML declaration and an
 * opening testresult tag. The other writers append nested requestedobject and returnedobject
 * elements, and addClosingTag ends the root. Each writer reopens the file in append mode, so the
 * tags nest only if callers issue the open and close calls in matching order; setChecksum must run
 * before returnedChartMD5, which reads the stored hash.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class saveResults{
	
	// Results file names & directories
	private String dirFilename = "";
	/**
	 * Set by setDirFilename; createFile takes its directory as a parameter rather than reading
	 * this field.
	 */
	private String resultSubDir = "";
	
	/**
	 * Holds 32 lowercase hex characters after setChecksum; until then it is empty, so a chart
	 * element would carry an empty md5.
	 */
	private String checksumMD5 = "";
	private String versionQVS = "";
	private String docName = "";
	
	/* Timestamps*/
	
	private String getTimestamp (String sdFormat){
		
		// Uses the default time zone and the caller's pattern; a new formatter is built on each
		// call.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(sdFormat);
		String dateTime = sdf.format(cal.getTime());
	
		return dateTime;
	}
	
	// Set & get QVS version (everything before the last dot)
	public void setVersionQVS (String qvsVer){
		// Only the last dot-separated segment is dropped: "12.1.345" becomes "12.1", while "12"
		// with no dot is kept whole.
		if (qvsVer.contains(".")){
		versionQVS = qvsVer.substring(0, qvsVer.lastIndexOf("."));
		}else versionQVS = qvsVer;
	}
	public String getVersionQVS(){
		return versionQVS;
	}
	
	
	//**** SET RESULT FILES DIR ***** (TIMESTAMP)
	public void setDirFilename(String resultDir, String testName, String qvsVer){
		// Also stores the trimmed version in the field, so getVersionQVS returns the same value
		// afterwards.
		setVersionQVS(qvsVer);
		qvsVer = getVersionQVS();
		// The clock is read once, so the directory and the file name carry the same stamp.
		// Example: directory "T-12.1-0315102359", file "T-12.1-0315102359.xml".
		String runName = testName + "-" + qvsVer + "-" + getTimestamp("MMddHHmmss");
		resultSubDir = resultDir + File.separator + runName;
		dirFilename = resultSubDir + File.separator + runName + ".xml";
	}
	
	//****** GET RESULT FILES DIR******
	public String getDirFilename(){
		return dirFilename;
	}
	
	public String getSubDir(){
		return resultSubDir;
	}
	
	//****** SPLIT & RETURN STRINGS *****
	public String[] splitBySepatator(String str, String separator){
		// String.split treats the separator as a regular expression and drops trailing empty
		// strings; the "/" and "," used here have no special regex meaning.
		String[] result = str.split(separator);
		return result;
	}
	
	// Setting doc name
	public void setDocName(String dName){
		// Example: "reports/sales/doc.qvw" yields "doc.qvw", and a trailing slash is ignored
		// because split drops the trailing empty string.
		String[] array = splitBySepatator(dName, "/");
		docName = array[array.length-1]; // in case not in root folder, always take name at the end
	}
	
	// Getting doc name
	public String getDocName(){
		return docName;
	}
	
	/**** CREATE RESULTS FILE (TIMESTAMP)***/
	
	public void createFile(String regSubDir, String regFilename, String documentName, String qvsVer, String testName) {	
		
		// Runs before the header is written, because the header reads the name back through
		// getDocName.
		setDocName(documentName);
		
		File file = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		Writer w = null;
		
		// mkdirs also creates missing parents; errors are swallowed, so a directory failure shows
		// up later as an IOException from createNewFile.
		try{	// Check if subfolder with results exists, if no - create it
			
			boolean exists = new File(regSubDir).exists();
			if(!exists){
			new File(regSubDir).mkdirs();
			}
						
		} catch (Exception ex){
		}
		
		try {
			
			file = new File(regFilename);
			// createNewFile returns false when the file already exists, so an existing results
			// file is left untouched and gets no second header.
			boolean successF = file.createNewFile();
			
			if (successF){				
									
					fos = new FileOutputStream(file);
					// "UTF8" is Java's alias for UTF-8, matching the encoding named in the XML
					// declaration.
					osw = new OutputStreamWriter(fos, "UTF8");
					bw = new BufferedWriter(osw);
					w = bw;

				if (qvsVer.equalsIgnoreCase("VERSION_not_found")){ // if no version found - put "NoVersion", otherwise the version number
					qvsVer = "NoVersion";
				}
				
				// The testresult root is left open here and is closed by addClosingTag; this
				// timestamp is read now, with a different pattern than the directory stamp.
				w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\n" + "<testresult testname=\"" + testName
						+ "\" QVSversion= \"" + qvsVer 
						+ "\" Document=\"" + getDocName() + "\" timeStamp=\"" + getTimestamp("yyyy-MM-dd-HHmmss") 
						 + "\">" + "\n");
				w.flush();
				
			}
			
		} catch (IOException e) {
			System.out.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			
		} finally {
			// Closing the BufferedWriter also closes the OutputStreamWriter and FileOutputStream
			// beneath it.
			if (w != null) {
				try {
					w.close();
					
				} catch (IOException e) {
					// nothing to do if error occurs here
				}			
			}
		}
	}
	
	
/**
 * Opens a requestedobject element and leaves it open for returned objects; reqestedObjectTagClose
 * must follow. If the file is missing, only a message is printed.
 */
public void requestedObjectTagOpen(String regFilename, String action, String requestedObj, String sentValue, String threadIter, String testLoopCounter){
		
		File file = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		Writer w = null;
		
		file = new File (regFilename);
		
			if(!file.exists()){
				 System.out.println("File does not exist");
			} 
			else{
							
				try {
					
					// The true flag appends, so earlier elements are kept.
					fos = new FileOutputStream (file, true);
					osw = new OutputStreamWriter(fos,"UTF8");
					bw = new BufferedWriter(osw);
					w = bw;
					
					w.append("\t" + "<requestedobject action=\"" + action + "\"" + " id=\"" + requestedObj + "\"" + " inputValue=\"" + sentValue + "\"" + " threadIteration=\"" + threadIter 
							+"\"" + " testLoop=\"" + testLoopCounter +"\">"+ "\n");
					 
					w.flush();
					
				} catch (IOException e) {
					System.out.println("ERROR: " + e.getMessage());
					e.printStackTrace();
					
				} finally {
					if (w != null) {
						try {
							w.close();
							
						} catch (IOException e) {
							// nothing to do if error occurs here
						}			
					}
				}
			
			}
		
	}
	
// Returned objects and values 
public void returnedObjectsAndValues(String regFilename, String returnedObj, String objType, String objHelpText, String objMode, String resultValues){
		
		File file = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		Writer w = null;
		
		file = new File (regFilename);
			if(!file.exists()){
				 System.out.println("File does not exist");
			} 
			else{			
				try {
					
					fos = new FileOutputStream (file, true);
					osw = new OutputStreamWriter(fos,"UTF8");
					bw = new BufferedWriter(osw);
					w = bw;
					
					
									
					// Nested one level deeper than requestedobject, so it belongs inside an open
					// requestedobject element.
					w.append("\t\t" + "<returnedobject id=\"" + returnedObj + "\"" + " type=\"" + objType + "\"" + " help=\"" + objHelpText + "\"" + " mode=\"" + objMode + "\">" 
					+ "\n");
					
					// resultValues is written verbatim on its own line, so the caller supplies
					// ready-made markup.
					w.append("\t\t\t" + resultValues + "\n");
					
					w.append("\t\t" + "</returnedobject>" + "\n");
							
					w.flush();
					
				} catch (IOException e) {
					System.out.println("ERROR: " + e.getMessage());
					e.printStackTrace();
					
				} finally {
					if (w != null) {
						try {
							w.close();
							
						} catch (IOException e) {
							// nothing to do if error occurs here
						}			
					}
				}
			}	
	}

// compute and store MD5 checksum
public void setChecksum(byte[] aBytes) {	
	MessageDigest algorithm = null;
	
	try {
		// If MD5 is unavailable the whole JVM exits, rather than leaving the checksum unset.
		algorithm = MessageDigest.getInstance("MD5");
		
	} catch (NoSuchAlgorithmException nsae) {
		System.out.println("Cannot find digest algorithm");
		System.exit(1);
	}
	
	algorithm.reset();
	algorithm.update(aBytes);
	byte[] messageDigest = algorithm.digest();
	StringBuffer hexString = new StringBuffer();
	for (int i = 0; i < messageDigest.length; i++) {
		// Masking with 0xFF stops sign extension: byte -1 gives "ff" rather than "ffffffff", and
		// byte 10 gives "a", padded below to "0a".
		String hex = Integer.toHexString(0xFF & messageDigest[i]);
		if (hex.length() == 1)
			hexString.append('0');
		hexString.append(hex);
	}
	checksumMD5 = hexString.toString();
	}

	// getting checksum
	public String getChecksum(){
		return checksumMD5;
	}

	
// Charts as MD5 
public void returnedChartMD5(String regFilename, String chartObjTypeHelp){
		
		File file = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		Writer w = null;
		
		file = new File (regFilename);		
		
			if(!file.exists()){
				 System.out.println("File does not exist");
			} 
			else{
				
				// Expects five comma-separated fields; field 0 is not written and fields 1 to 4
				// become id, type, help and mode.
				String[] attribValues = splitBySepatator(chartObjTypeHelp, ",");				
							
				try {
					
					fos = new FileOutputStream (file, true);
					osw = new OutputStreamWriter(fos,"UTF8");
					bw = new BufferedWriter(osw);
					w = bw;
					
					// Any other count, for example a help text that itself contains a comma, falls
					// through to an element with empty attributes and an empty md5.
					if (attribValues.length == 5){
					
					// returned object
					w.append("\t\t" + "<returnedobject id=\"" + attribValues[1] + "\"" + " type=\"" + attribValues[2] + "\"" + " help=\"" + attribValues[3] + "\"" + 
								" mode=\"" + attribValues[4] + "\">" 
					+ "\n");				
					
					// values
					w.append("\t\t\t" + "<value name=\"checksum\" md5=\"" + checksumMD5 + "\"/>" + "\n");		
					
					// closing tag
					w.append("\t\t" + "</returnedobject>" + "\n");				
					}
					
					else{
				// unexpected attribute count - write an object with empty attributes
					w.append("\t\t" + "<returnedobject id=\"\"" + " type=\"\"" + " help=\"\"" + " mode=\"\"" + ">" + "\n");
					w.append("\t\t\t" + "<value name=\"checksum\" md5=\"\"" + "/>"+ "\n"); 					
					w.append("\t\t" + "</returnedobject>" + "\n");
				}
							
					w.flush();
					
				} catch (IOException e) {
					System.out.println("ERROR: " + e.getMessage());
					e.printStackTrace();
					
				} finally {
					if (w != null) {
						try {
							w.close();
							
						} catch (IOException e) {
							// nothing to do if error occurs here
						}			
					}
				}
			}		
	}

//Closing request tag
public void reqestedObjectTagClose (String regFilename){
	
	File file = null;
	FileOutputStream fos = null;
	OutputStreamWriter osw = null;
	BufferedWriter bw = null;
	Writer w = null;
	
	file = new File (regFilename);	
	
	if(!file.exists()){
		 System.out.println("File does not exist");
	} 
	else{				
							
		try {
		
			fos = new FileOutputStream (file, true);
			osw = new OutputStreamWriter(fos,"UTF8");
			bw = new BufferedWriter(osw);
			w = bw;
			
			// Single-tab indent matches the opening tag written by requestedObjectTagOpen.
			w.append("\t" + "</requestedobject>" + "\n");
			
			w.flush();
		
		} catch (IOException e) {
		System.out.println("ERROR: " + e.getMessage());
		e.printStackTrace();		
		
		} finally {
			if (w != null) {
			try {
				w.close();		
			} catch (IOException e) {
			// nothing to do if error occurs here
		}			
		}
	  }
		
	}	
}

// Adding closing testresult tag
public void addClosingTag(String regFilename){
	
	File file = null;
	FileOutputStream fos = null;
	OutputStreamWriter osw = null;
	BufferedWriter bw = null;
	Writer w = null;
	
	file = new File (regFilename);	
	
	if(!file.exists()){
		 System.out.println("File does not exist");
	} 
	else{
		try {
		
			fos = new FileOutputStream (file, true);
			osw = new OutputStreamWriter(fos,"UTF8");
			bw = new BufferedWriter(osw);
			w = bw;
			// Written without a trailing newline; after this the document is complete, so any
			// later append would land outside the root.
			w.append("</testresult>");

			
			w.flush();
		
		} catch (IOException e) {
		System.out.println("ERROR: " + e.getMessage());
		e.printStackTrace();		
		
		} finally {
			if (w != null) {
			try {
				w.close();		
			} catch (IOException e) {
			// nothing to do if error occurs here
		}			
		}
	  }
		
	}	
}

}
