/*
 * Watches a webcam, a live stream or a set of image files for one licence plate. main stores the
 * eleven arguments in static fields and then calls runNPR without end. Each pass recognises plates
 * with OpenALPR through doNPR. A candidate equal to the searched plate goes through foundMatch to
 * saveResult, which prints it, appends it to a log file and posts it to Fiware. The frame counter
 * and the saved-image counter are static, so they carry over between passes, and main must fill
 * the settings before runNPR reads them.
 */
package npr;

import com.openalpr.jni.Alpr;
import com.openalpr.jni.AlprException;
import com.openalpr.jni.AlprPlate;
import com.openalpr.jni.AlprPlateResult;
import com.openalpr.jni.AlprResults;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.videoio.VideoCapture;

public class NPR 
{
    //Relevant Paths to files and folders
    private static String stillswrite = "/app/npr/videoStills/";
    private static String stillsfound = "/app/npr/matchFound/";
    /**
     * Match log; saveResult appends to it on each match and never truncates it.
     */
    private static String loghelpfile = "/app/npr/output/output.txt";
    
    //Alpr
    private static String country;
    private static String configfile;
    private static String runtimeDataDir;
    
    //Command line settings
    private static int inputMethod;
    private static String readFrom;
    private static String npCheck = "";
    
    //Fiware Settings
	private static String fiwareURL;
	private static String fiwareType;
	private static String fiwareid;
	private static String gatewayid;
	private static String cameraid;
	
	/**
	 * Frames saved to the stills folder since the last cleanup; clearFolders compares it with its
	 * limit and resets it.
	 */
	private static int imagesSaved;
	/**
	 * Counts frames read from the webcam or stream, so that each is written under its own name.
	 */
	private static int count;
    //Method of loading Native library
    static{
    	 // The OpenCV native library must be loaded before any Mat or VideoCapture is built, so it
    	 // is loaded when the class loads.
    	 System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    public static void main(String[] argv) throws Exception
    {
		// Exactly eleven arguments are required; any other count prints the usage text and exits
		// with status 1. A non-numeric fourth argument throws NumberFormatException.
		if (argv.length == 11 )
		{
			country = argv[0];
			configfile = argv[1];
			runtimeDataDir = argv[2];
			inputMethod = Integer.parseInt(argv[3]);
			readFrom = argv[4];
			npCheck = argv[5];
			fiwareURL = argv[6];
			fiwareType = argv[7];
			fiwareid = argv[8];
			gatewayid = argv[9];
			cameraid = argv[10];
			imagesSaved = 0;
		}
		else
		{	
			System.err.println("Program requires 11 arguments:  \n1)Country/Region Code - Enter eu for Europe or us for United States"+
			"\n2 Path to openalpr.conf file (Should be /etc/openalpr/openalpr.conf"+
			"\n3)Path to Runtime Data Directory (Should be /usr/share/openalpr/runtime_data)"+
			"\n4)Input type - Webcam(0), URL of Live Stream(1) or saved video file or a directory of still images(2) "+
			"\n5)If input option 1 or 2 chosen, specify the location of the video file, directory of still images or the URL of live stream here "+
			"\n6)License plate to search for "+
			"\n7)URL of which Fiware to update "+
			"\n8)Type of element of Fiware datapoint (E.g. Car) "+
			"\n9)ID of element in Fiware (E.g. Car1) "+
			"\n10)Gateway ID"+
			"\n11)Camera ID");
			System.exit(1);
		}

		// Inputs 0 and 1 take one frame per call, while input 2 processes the same files again on
		// every pass.
		while(true)
		{
			runNPR();
		}

    
    }
    
    public static void runNPR() throws IOException, AlprException, InterruptedException
    {
    	//Alpr Object
    	Alpr alpr = new Alpr(country, configfile, runtimeDataDir);
        // Number of candidate readings kept per detected plate
        alpr.setTopN(5);
        alpr.setDefaultRegion("md");
        
        VideoCapture cap;
        if (inputMethod == 0 || inputMethod == 1)
        {
        	cap = new VideoCapture();
        	
        	if (inputMethod == 0)
        	{
        		cap.open(0);
        	}
        	else if (inputMethod == 1)
        	{
        		cap.open(readFrom);
        	}
        	//get NPR
            	//Mat allows for image processing
        	Mat image = new Mat();
        	// If no frame can be read, nothing is saved or checked, but the pause and release
        	// below still run.
        	if(cap.read(image) == false)
        	{
        		System.err.println("--Error reading image frame!");
        	}
        	else
        	{
			count++;  
			String imgName = "img"+count+".jpg";
			String imgfile = stillswrite+imgName;
			Imgcodecs.imwrite(imgfile, image);
			
			Path path = Paths.get(imgfile);
			File file = path.toFile();
			// This check skips recognition when imwrite did not produce a file.
			boolean fileExists = file.exists();
			if (fileExists)
			{
				boolean match = doNPR(path, alpr);
				if (match == true)
				{
					// The matching frame is written a second time, into matchFound, under the same
					// name, such as img7.jpg.
					Imgcodecs.imwrite(stillsfound+imgName, image);
				}
			}
            //Still images are saved to videoStills; the folder is cleaned once 10 have been saved
			clearFolders(10);
			imagesSaved++;
        	}
            
            // Each pass opens the source, reads one frame and releases it, so this pause sets the
            // capture rate at about one frame per second plus recognition time.
            Thread.sleep(1000);
            alpr.unload();
            cap.release();
        }
        
        else if (inputMethod == 2)
        {	
        	// These placeholders replace the command-line ids for the rest of the run, and they
        	// reach both the log and Fiware.
        	gatewayid = "N/A";
        	cameraid = "N/A";
			Path path = Paths.get(readFrom);
			File file = path.toFile();
			if (file.exists() && file.isDirectory())
			{
				//Loop through directory of files
    			File[] allFiles = file.listFiles();
		    	for(File f: allFiles)
		    	{
		    		if(f.isFile())//skip subdirectories
		    		{
		    			path = Paths.get(f.getPath());
		    			doNPR(path, alpr);
		    		}
		    	}
			}
			else
			{
				// A path that is not a directory is read as a single image file.
				doNPR(path, alpr);
			}
        	alpr.unload();
        }
       
    }
    
    /**
     * Returns true if a candidate equals the searched plate. Each such candidate is logged and
     * posted.
     */
    public static boolean doNPR(Path path, Alpr alpr) throws IOException, AlprException
    {
        // The whole file is read into memory and handed to the recogniser as encoded image bytes.
        byte[] imagedata = Files.readAllBytes(path);
        AlprResults results = alpr.recognize(imagedata);
		boolean isMatch = false;
        for (AlprPlateResult result : results.getPlates()) 
        {
        	for (AlprPlate plate : result.getTopNPlates()) 
	    	{
	        	// A searched plate that also fits a region template is marked with '*'.
	        	if (plate.isMatchesTemplate() && plate.getCharacters().contentEquals(npCheck))
	        	{
	        		System.out.print("  * ");
					isMatch = true;
					// foundMatch runs once for each matching candidate, and isMatch is never reset
					// to false after a match.
					foundMatch(isMatch,path,results,plate);
	        	}
	        	else
	        	{
					if (plate.getCharacters().contentEquals(npCheck))
					{
						isMatch = true;
						foundMatch(isMatch,path,results,plate);
					}
				}
            }
        		
        }
		return isMatch;
    }
    
    public static void foundMatch(boolean isMatch, Path path, AlprResults results,  AlprPlate plate) throws IOException
    {
		if (isMatch)
		{
			System.out.println("\n---MATCH FOUND ---");
			// Keeps the text after the last '/', so /app/npr/videoStills/img7.jpg gives img7.jpg.
			String imgName = path.toString().substring(path.toString().lastIndexOf("/")+1);
			System.out.println("Image: " +imgName +" Located in: /app/npr/matchFound " +" \nImage Size: " +results.getImgWidth() +"x" +results.getImgHeight());
			System.out.println("Found " + results.getPlates().size() + " results");
			System.out.format("  %-15s%-8s\n", "Plate Number", "Confidence");
			System.out.print("  - ");
			System.out.format("%-15s%-8f\n", plate.getCharacters(), plate.getOverallConfidence());
			System.out.println("\nGateway: " + gatewayid);
			System.out.println("Camera:  " + cameraid);
			Date dateTime = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String currdateTime = dateFormat.format(dateTime);
			System.out.print("At " + currdateTime +"\n");
			
			saveResult(path, results, plate);
		}
    }

    public static void saveResult(Path path, AlprResults results, AlprPlate plate) throws IOException
    {
    	Date dateTime = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String currdateTime = dateFormat.format(dateTime);
		// The log is opened in append mode, so each match is added after the entries already
		// there.
		BufferedWriter out = new BufferedWriter(new FileWriter(loghelpfile, true));
    	out.write("\n---MATCH FOUND ---\n");
		if (inputMethod == 0)
		{
			out.write("\n--PROCESSING FROM WEBCAM--");
		}
		else if (inputMethod == 1)
		{
			out.write("\n--PROCESSING LIVE STREAM--");
			out.write("\nURL: "+readFrom);
		}
		else if (inputMethod == 2)
		{
			out.write("\n--PROCESSING STILL IMAGES--");
		}

		out.write("Image: " + path.toString() +" \nImage Size: " +results.getImgWidth() +"x" +results.getImgHeight());
		out.write("\nFound " + results.getPlates().size() + " results");
        out.write(String.format("  %-15s%-8s\n", "\nPlate Number", "Confidence"));
        out.write("  - ");
        out.write(String.format("%-15s%-8f\n", plate.getCharacters(), plate.getOverallConfidence()));
        out.write("\nGateway: " + gatewayid +"\n");
        out.write("Camera:  " + cameraid);
        out.write("\nAt " + currdateTime +"\n");
        out.close();
        // The log and the Fiware time-date attribute share the one time string taken in this
        // method, though it may differ from the time foundMatch printed.
        String [] attributes = {plate.getCharacters(), path.toString(), String.valueOf( plate.getOverallConfidence()), currdateTime, "2", "1"};
        Fiware fw = new Fiware(fiwareType, fiwareid, false, attributes, fiwareURL);

    	//send result to Fiware
		fw.writeToFiware(gatewayid, cameraid);
    }
    

	public static void clearFolders(int checkFolder) throws IOException
	{
		if (imagesSaved == checkFolder)
		{
			Path path = Paths.get(stillswrite);
			File folderToClean = path.toFile();
			// Deletes everything inside videoStills but keeps the folder itself; matchFound is not
			// touched.
			FileUtils.cleanDirectory(folderToClean); 
			imagesSaved = 0;
		}
	}
   
}
