/*
 * Tests the saveResults writer of XML test-result files, using files under a JUnit temporary
 * folder. Each test names a run with setDirFilename, starts the file with createFile, and appends
 * requested and returned objects to it. It then checks the output, either as raw text or by
 * parsing it with DOM. The last test redirects System.out to count the messages printed when the
 * target file is absent.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class saveResultsTest{
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * JUnit 4 builds a new test-class instance for every test method, so naming state never
	 * carries over between tests.
	 */
	private final saveResults results = new saveResults();
	
	private static String read(String filename) throws Exception{
		return new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.UTF_8);
	}
	
	// Names a run in a folder that does not exist yet and starts its file
	private String startRun(String qvsVer) throws Exception{
		results.setDirFilename(tmp.getRoot() + File.separator + "out", "Load", qvsVer);
		// The Document attribute keeps only the last path segment, so Sales.qvw is expected rather
		// than the full path.
		results.createFile(results.getSubDir(), results.getDirFilename(), "/Apps/Sales/Sales.qvw", qvsVer, "Load");
		return results.getDirFilename();
	}
	
	@Test
	public void namingARunCutsTheVersionAndPutsTheFileInsideItsFolder(){
		// Only the first three dot-separated parts are kept, and a shorter version such as "12"
		// passes through unchanged.
		results.setVersionQVS("11.20.12018.0");
		assertEquals("11.20.12018", results.getVersionQVS());
		results.setVersionQVS("12");
		assertEquals("12", results.getVersionQVS());
		
		results.setDirFilename("res", "Load", "12.10.20100");
		String sep = File.separator;
		// The run folder is dir, separator, then testName-major.minor-followed by ten digits, for
		// example res/Load-12.10-and ten digits.
		assertTrue(results.getSubDir(), results.getSubDir().matches("res" + sep + "Load-12\\.10-\\d{10}"));
		// Skipping four characters drops "res" and the separator, leaving just the run name.
		String runName = results.getSubDir().substring(4);
		assertEquals(results.getSubDir() + sep + runName + ".xml", results.getDirFilename());
	}
	
	@Test
	public void startingTheFileWritesTheHeaderOnce() throws Exception{
		String file = startRun("11.20.12018.0");
		assertTrue(new File(results.getSubDir()).isDirectory());
		String text = read(file);
		assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<testresult testname=\"Load\""
				+ " QVSversion= \"11.20.12018.0\" Document=\"Sales.qvw\" timeStamp=\""));
		
		// an existing file is left untouched
		results.createFile(results.getSubDir(), file, "/Other.qvw", "13.1", "Other");
		assertEquals(text, read(file));
		
		// A version of VERSION_not_found is written as NoVersion.
		String noVersion = read(startRun("VERSION_not_found"));
		assertTrue(noVersion, noVersion.contains("QVSversion= \"NoVersion\""));
	}
	
	@Test
	public void aWholeRunIsOneWellFormedDocument() throws Exception{
		String file = startRun("11.20.12018.0");
		results.requestedObjectTagOpen(file, "select", "LB01", "2026", "1", "1");
		results.returnedObjectsAndValues(file, "TX01", "Text", "Total", "Normal", "<value name=\"text\" value=\"1234\"/>");
		results.reqestedObjectTagClose(file);
		results.requestedObjectTagOpen(file, "click", "BU01", "", "1", "2");
		// MD5 of "abc" starts with the byte 0x01, which must keep its leading zero
		results.setChecksum("abc".getBytes(StandardCharsets.UTF_8));
		results.returnedChartMD5(file, "chart,CH01,Bar chart,Sales,Normal");
		results.reqestedObjectTagClose(file);
		results.addClosingTag(file);
		
		// Parsing throws if the appended pieces do not form one well-formed document.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
		assertEquals("Load", doc.getDocumentElement().getAttribute("testname"));
		NodeList requested = doc.getElementsByTagName("requestedobject");
		assertEquals(2, requested.getLength());
		assertEquals("BU01", ((Element) requested.item(1)).getAttribute("id"));
		Element chart = (Element) ((Element) requested.item(1)).getElementsByTagName("returnedobject").item(0);
		assertEquals("CH01", chart.getAttribute("id"));
		assertEquals("Normal", chart.getAttribute("mode"));
		Element value = (Element) chart.getElementsByTagName("value").item(0);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", value.getAttribute("md5"));
		assertEquals("1234", ((Element) doc.getElementsByTagName("value").item(0)).getAttribute("value"));
	}
	
	@Test
	public void aChartWithoutFiveFieldsGetsEmptyAttributes() throws Exception{
		String file = startRun("11.20.12018.0");
		results.setChecksum("abc".getBytes(StandardCharsets.UTF_8));
		// Only four comma-separated fields are given, so every attribute, and even the md5, comes
		// out empty despite the checksum being set.
		results.returnedChartMD5(file, "chart,CH01,Bar chart,Sales");
		assertTrue(read(file).endsWith("\t\t<returnedobject id=\"\" type=\"\" help=\"\" mode=\"\">\n"
				+ "\t\t\t<value name=\"checksum\" md5=\"\"/>\n\t\t</returnedobject>\n"));
	}
	
	@Test
	public void appendingToAMissingFileWritesNothing(){
		String file = new File(tmp.getRoot(), "missing.xml").getPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush is on, so every println reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			results.requestedObjectTagOpen(file, "select", "LB01", "2026", "1", "1");
			results.returnedObjectsAndValues(file, "TX01", "Text", "Total", "Normal", "");
			results.returnedChartMD5(file, "chart,CH01,Bar chart,Sales,Normal");
			results.reqestedObjectTagClose(file);
			results.addClosingTag(file);
		} finally {
			// Restoring System.out in finally keeps a failing call from leaving the console
			// redirected for later tests.
			System.setOut(console);
		}
		// A split limit of minus one keeps trailing empty pieces, so the piece count minus one
		// equals the number of matches: one per call, five in all.
		assertEquals(5, out.toString().split("File does not exist", -1).length - 1);
		assertFalse(new File(file).exists());
	}
}
