import java.nio.file.Files;
import java.nio.file.Paths;

// Plays the test tool: writes one results file with one requested object, what it returned
// and a chart's MD5, then prints the file's path.
public class SaveResultsExample{
	
	public static void main(String[] args) throws Exception{
		// Five arguments are needed; otherwise the tool exits with status 2 before any file is
		// written.
		if (args.length < 5){
			System.err.println("usage: SaveResultsExample <resultDir> <testName> <qvsVersion> <documentPath> <chartFile>");
			System.exit(2);
		}
		saveResults results = new saveResults();
		
		// Name the run and start its file
		results.setDirFilename(args[0], args[1], args[2]);
		String file = results.getDirFilename();
		results.createFile(results.getSubDir(), file, args[3], args[2], args[1]);
		
		// One requested object: a list box selection and what came back
		results.requestedObjectTagOpen(file, "select", "LB01", "2026", "1", "1");
		results.returnedObjectsAndValues(file, "TX01", "Text", "Total sales", "Normal", "<value name=\"text\" value=\"1234\"/>");
		
		// The chart, recorded by the MD5 of its image
		results.setChecksum(Files.readAllBytes(Paths.get(args[4])));
		results.returnedChartMD5(file, "chart,CH01,Bar chart,Sales by year,Normal");
		
		results.reqestedObjectTagClose(file);
		results.addClosingTag(file);
		
		System.out.println(file);
	}
}
