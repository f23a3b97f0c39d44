/*
 * Holds the display and alert settings for one sensor, keyed by an id string, and stores them as a
 * small XML file on external storage. The constructor calls loadProperties. If the file exists, it
 * is read through DOM and XPath. If there is no file, or any exception is thrown while reading,
 * every field is filled by getDefaultProperties, a long ladder of exact id comparisons on top of a
 * shared base. saveProperties writes the same element names that loadProperties reads. Three
 * parallel arrays describe value ranges: chkForAlert and getColor scan their upper bounds, and
 * getAlertTxt and getAlertCol index the result.
 */
package si.torvenia.senseview.library;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Most fields are public and mutable, so callers edit them directly and call saveProperties to
 * keep the change. After such edits the caller must keep thresholds, colors and alerts the same
 * length, because the save loop and the lookups index all three with one row number.
 */
public class SenseViewSensorProperties {
	/**
	 * Fallback for missingdatacolor, used both by the base defaults and by the load catch. The
	 * file stores it as hex, so loading goes through Long. Integer.toHexString of this constant
	 * gives "ff7f7f7f", which is larger than Integer.MAX_VALUE, so Integer.parseInt with radix 16
	 * would throw. Long.parseLong followed by an int cast restores the same 32 bits.
	 */
	public static final int default_missingdatacolor = 0xFF7F7F7F;
	/**
	 * Base value for markmissingdata and the load catch fallback. Boolean.parseBoolean never
	 * throws, so a file with no markmissingdata element loads false, not this value.
	 */
	public static final boolean default_markmissingdata = true;
	
	/**
	 * Id used to pick the defaults branch and to name the file in getXMLLocation. It starts as the
	 * constructor argument, but loadProperties replaces it with the file's own id element. After a
	 * load it therefore reflects the file, which can differ from the name the file was found
	 * under.
	 */
	private String id;
	public String name;
	public String shortname; 
	public String unit; 
	/**
	 * Stored and saved as given. The base is 1000 and branches override it. No method in this
	 * class computes with it, so zero or odd values pass through unchanged.
	 */
	public int interval;
	public boolean calculatevirtualinterval;
	public boolean displaynumber;
	public int decimals;
	/**
	 * Base 1000. A few high-rate branches raise it, and like interval it is only stored and
	 * round-tripped through the file here.
	 */
	public int maxpoints;
	/**
	 * Free text. The defaults use "Line", "Point" and "Column", but nothing here checks the value
	 * against a fixed set, so any string read from a file is kept.
	 */
	public String charttype;
	/**
	 * setyrange, minyrange and maxyrange are parsed as one unit on load. If either bound fails to
	 * parse, all three reset together, so a true setyrange is never left paired with unparsed
	 * bounds.
	 */
	public boolean setyrange, showalerts, markmissingdata;
	public double minyrange, maxyrange;
	public int missingdatacolor;
	/**
	 * One row per range as [from, to]. chkForAlert and getColor read only index 1, the upper
	 * bound, and scan rows in order, so rows must be sorted by ascending upper bound. The from
	 * value is only loaded and saved. Every defaults set ends with Double.POSITIVE_INFINITY so
	 * that its last row catches any remaining finite value.
	 */
	public double[][] thresholds; 
	/**
	 * Parallel to thresholds, one [color, background] pair per row. getColor and getAlertCol read
	 * only column 0. Column 1 is carried through load, save and changeSensorColoring but is not
	 * returned by any method here.
	 */
	public int[][] colors;
	/**
	 * Parallel to thresholds. saveProperties takes its row count from this array's length, and
	 * getAlertTxt indexes it with a row number such as a non-negative result of chkForAlert.
	 */
	public String[] alerts;

	/**
	 * default_color fills the single base row and is getColor's answer when no row matches. It
	 * must be known before loading, so the constructor sets it first. prevVal is the last value
	 * given to chkForAlert and starts at 0, so the first call measures a crossing from 0. Neither
	 * field is saved to the file.
	 */
	private int default_color=0; private double prevVal=0;
	
	/**
	 * Folder name under the app's parent folder on external storage. saveProperties creates it and
	 * getXMLLocation builds paths inside it, so both must use this one constant.
	 */
	private final static String sensorPropertiesDir = "sensors";
	
	/**
	 * default_color is assigned before loadProperties runs because getDefaultProperties copies it
	 * into colors on the defaults path. Reversing the order would bake 0 into the base color row.
	 */
	public SenseViewSensorProperties(String id, int default_color){
		this.default_color = default_color;
		// A null id throws NullPointerException at length(), and the catch turns that into the
		// same placeholder that an empty id gets. The placeholder matches no defaults branch, so
		// such an instance gets the base values and a file named after the placeholder.
		try{ this.id=id; if(this.id.length()<1) this.id="XXXDEF";}catch(Exception e3){ this.id="XXXDEF";}
		// When this returns, every public field has been set, either from the file or by
		// getDefaultProperties, which assigns all of them.
		loadProperties();
	}
	
	//gets the properties for the given sensor from the xml file, if it exists; otherwise loads the defaults
	private void loadProperties(){
		// One catch covers the whole load. Any exception from file access, parsing or a numeric
		// field discards the partly read values, and getDefaultProperties overwrites every public
		// field. id is not reset there, so a failure after the id element was read picks the
		// defaults branch for the file's id, not for the constructor argument.
		try{
		// Checking first lets a sensor with no file go straight to defaults without raising and
		// catching an exception.
		if(xmlExists()){
    		File inputFile=new File(getXMLLocation());
	        // The stream is opened outside the inner try, so a missing or unreadable file throws
	        // FileNotFoundException straight to the outer catch, and there is nothing yet to
	        // close.
	        InputStream input=new FileInputStream(inputFile);
	        Document doc;
	        // The finally releases the stream whether parse succeeds or throws. All XPath work
	        // below runs on the in-memory Document after the file is closed.
	        try{
	        
	        // A new factory is created for each load, so the feature setting below applies only to
	        // this parse and leaves other factories unchanged.
	        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	        //reject DOCTYPE declarations where the parser supports it (no external entities)
	        try{ builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }catch(ParserConfigurationException pce){}
	        // Reached even when the setFeature call failed, because its
	        // ParserConfigurationException is swallowed. In that case the builder parses with the
	        // parser's own settings.
	        DocumentBuilder builder=builderFactory.newDocumentBuilder();
	        // No encoding is given and the saved files carry no XML declaration, so the parser
	        // assumes UTF-8. On Android getBytes() in saveProperties also encodes UTF-8, which
	        // keeps unit text such as degree signs readable after a round trip.
	        doc=builder.parse(new InputSource(input));
	        }finally{ input.close(); }
	        // Evaluating with XPathConstants.STRING returns an element's text content, or an empty
	        // string when the path matches nothing. A missing element is therefore not an
	        // exception by itself, only when the text is handed to a numeric parser.
	        XPathFactory xPathfactory = XPathFactory.newInstance();
	        XPath xpath = xPathfactory.newXPath();
        
			// Replaces the constructor id with the file's value. An absent id element leaves id
			// empty, and later getXMLLocation and saveProperties calls then use that empty id to
			// build the path.
			id = (String)xpath.evaluate("/sensor/id", doc, XPathConstants.STRING);
			name = (String)xpath.evaluate("/sensor/name", doc, XPathConstants.STRING);
			shortname = (String)xpath.evaluate("/sensor/shortname", doc, XPathConstants.STRING);
			unit = (String)xpath.evaluate("/sensor/unit", doc, XPathConstants.STRING);
			// Integer.parseInt throws on empty or non-numeric text, and there is no local catch. A
			// file missing interval, decimals or maxpoints therefore sends the whole load to
			// defaults, which makes these three elements required.
			interval = Integer.parseInt((String)xpath.evaluate("/sensor/interval", doc, XPathConstants.STRING));
			// parseBoolean returns true only for "true", ignoring case. A missing or misspelled
			// value loads as false, and the catch only guards the evaluation call itself.
			try{calculatevirtualinterval = Boolean.parseBoolean((String)xpath.evaluate("/sensor/calculatevirtualinterval", doc, XPathConstants.STRING));}catch(Exception e3){calculatevirtualinterval=false;}
			// Unguarded like interval, but parseBoolean cannot throw, so a missing displaynumber
			// element quietly gives false rather than failing the load.
			displaynumber = Boolean.parseBoolean((String)xpath.evaluate("/sensor/displaynumber", doc, XPathConstants.STRING));
			// Required. Empty text makes the load fall back to defaults, the same as a bad
			// interval.
			decimals = Integer.parseInt((String)xpath.evaluate("/sensor/decimals", doc, XPathConstants.STRING));
			// Required as well. A value such as 2600 loads unchanged, since no range is enforced.
			maxpoints = Integer.parseInt((String)xpath.evaluate("/sensor/maxpoints", doc, XPathConstants.STRING));
			// evaluate gives "" for a missing element instead of throwing, so such a file loads an
			// empty charttype rather than "Line". The catch fires only if the evaluation itself
			// fails.
			try{charttype = (String)xpath.evaluate("/sensor/charttype", doc, XPathConstants.STRING);}catch(Exception e3){charttype="Line";}
			// If minyrange or maxyrange is absent or not a number, Double.parseDouble throws and
			// the catch turns the y range off with both bounds 0, even when setyrange read true.
			try{setyrange = Boolean.parseBoolean((String)xpath.evaluate("/sensor/setyrange", doc, XPathConstants.STRING));
				minyrange = Double.parseDouble((String)xpath.evaluate("/sensor/minyrange", doc, XPathConstants.STRING));
				maxyrange = Double.parseDouble((String)xpath.evaluate("/sensor/maxyrange", doc, XPathConstants.STRING));
			}catch(Exception e3){setyrange=false; minyrange=0; maxyrange=0;}
			// Unguarded, but parseBoolean cannot throw. A missing element gives false, the same as
			// the base default.
			showalerts = Boolean.parseBoolean((String)xpath.evaluate("/sensor/showalerts", doc, XPathConstants.STRING));
			// A missing element gives "", and parseBoolean("") is false. This field therefore
			// falls to default_markmissingdata only when evaluate itself throws, not when the
			// element is simply absent.
			try{markmissingdata = Boolean.parseBoolean((String)xpath.evaluate("/sensor/markmissingdata", doc, XPathConstants.STRING));}catch(Exception e3){markmissingdata = default_markmissingdata;}
			// Hex written by saveProperties is parsed as a long, then cast. "ffff0000" gives
			// 4294901760, and the int cast keeps the low 32 bits, -65536, the value that was
			// written. Empty or non-hex text throws, and the default color is used.
			try{missingdatacolor = (int)Long.parseLong((String)xpath.evaluate("/sensor/missingdatacolor", doc, XPathConstants.STRING),16);}catch(Exception ex4){missingdatacolor = default_missingdatacolor;}
			
			//retrieve the thresholds (if any): these are all under the category /sensor/thresholds/threshold
			//in order to allow for an arbitrary number of thresholds to be included, instead of using a 
			//hard code (e.g. for i<10) we firstly count how many thresholds we have
			int threshcount = Integer.parseInt((String)xpath.evaluate("count(/sensor/thresholds/threshold)", doc, XPathConstants.STRING));
			// threshcount comes from XPath count(), whose string form is a plain integer such as
			// "3", which parseInt accepts. All three arrays are sized from it, so they match in
			// length after a load. Zero threshold elements give empty arrays, for which getColor
			// returns default_color and chkForAlert returns -1.
			thresholds = new double[threshcount][2];
			colors = new int[threshcount][2];
			alerts = new String[threshcount];
			// Rows are filled in document order. Any parse failure inside the loop abandons the
			// partly filled arrays, because the outer catch replaces them with defaults.
			for(int i=0; i<threshcount; i++){
				// XPath positions are 1-based, hence i+1. The * step matches any child element of
				// thresholds by position, so counted threshold elements line up with positions
				// only while thresholds has no other children. "-Infinity" and "Infinity", as
				// written by Double.toString, parse back to the infinities.
				thresholds[i][0] = Double.parseDouble((String)xpath.evaluate("/sensor/thresholds/*["+(i+1)+"]/from", doc, XPathConstants.STRING));
				thresholds[i][1] = Double.parseDouble((String)xpath.evaluate("/sensor/thresholds/*["+(i+1)+"]/to", doc, XPathConstants.STRING));
				// Same long-then-int parse as missingdatacolor, but with no local fallback. One
				// bad color in any row sends the entire load to defaults.
				colors[i][0] = (int)Long.parseLong((String)xpath.evaluate("/sensor/thresholds/*["+(i+1)+"]/color", doc, XPathConstants.STRING),16);
				colors[i][1] = (int)Long.parseLong((String)xpath.evaluate("/sensor/thresholds/*["+(i+1)+"]/bgcolor", doc, XPathConstants.STRING),16);
				// Alert text is taken as read. A missing alert element gives an empty string, not
				// an exception, so the row still loads.
				alerts[i] =  (String)xpath.evaluate("/sensor/thresholds/*["+(i+1)+"]/alert", doc, XPathConstants.STRING);
			}
		}else{
			// No file: values come only from the defaults ladder, and nothing is written to disk.
			// The file appears only after an explicit saveProperties call.
			getDefaultProperties();
		}
		}catch(Exception ex){
			//file not found, error while parsing - load defaults
			getDefaultProperties();
		}
	}
	
	//saves the current properties to xml under SenseView/sensors
	//if the file exists, it is owerwritten!
	public void saveProperties(){
		// Every exception is swallowed, including a missing parent folder, an unwritable location
		// or mismatched array lengths. Callers get no signal whether the file was written.
		try{
	        //create the folder if it does not exist
	        File propertiesDir=new File(Environment.getExternalStorageDirectory().toString()+"/SenseView/"+sensorPropertiesDir);
	        // mkdir creates only the last path component. This step succeeds only when the parent
	        // folder already exists; otherwise opening the stream below fails and the catch ends
	        // the save.
	        if(!propertiesDir.exists())
	        propertiesDir.mkdir();
	        
	        // The path comes from the current id, which a load may have replaced with the file's
	        // own id element.
	        File senXML=new File(getXMLLocation());
	        // append=false truncates an existing file, so the new content fully replaces the old
	        // settings instead of merging with them.
	        FileOutputStream outStreamTxt=new FileOutputStream(senXML, false); 
	        // The finally closes the stream even when a write throws partway, in which case the
	        // file holds only what was written before the failure.
	        try{
	        // Values are placed directly between tags with no surrounding spaces. This matters
	        // because parseInt, parseDouble and Long.parseLong on load reject text padded with
	        // whitespace. The tabs and line breaks sit only between elements.
	        String newline = "\r\n";
	        // Element names and nesting must match the XPath expressions in loadProperties.
	        // Renaming an element on one side makes that field fall back, or makes the whole load
	        // fail for required fields.
	        outStreamTxt.write(("<sensor>"+newline).getBytes());
		        outStreamTxt.write(("\t<id>"+id+"</id>"+newline).getBytes());
		        outStreamTxt.write(("\t<name>"+name+"</name>"+newline).getBytes());
		        outStreamTxt.write(("\t<shortname>"+shortname+"</shortname>"+newline).getBytes());
		        outStreamTxt.write(("\t<unit>"+unit+"</unit>"+newline).getBytes());
		        // Ints and booleans are converted by string concatenation into forms such as 1000
		        // and true, which parseInt and parseBoolean read back unchanged.
		        outStreamTxt.write(("\t<interval>"+interval+"</interval>"+newline).getBytes());
		        outStreamTxt.write(("\t<calculatevirtualinterval>"+calculatevirtualinterval+"</calculatevirtualinterval>"+newline).getBytes());
		        outStreamTxt.write(("\t<displaynumber>"+displaynumber+"</displaynumber>"+newline).getBytes());
		        outStreamTxt.write(("\t<decimals>"+decimals+"</decimals>"+newline).getBytes());
		        outStreamTxt.write(("\t<maxpoints>"+maxpoints+"</maxpoints>"+newline).getBytes());
		        outStreamTxt.write(("\t<charttype>"+charttype+"</charttype>"+newline).getBytes());
		        outStreamTxt.write(("\t<setyrange>"+setyrange+"</setyrange>"+newline).getBytes());
		        // Doubles are written with Double.toString, for example -1.0 or 0.0, which
		        // Double.parseDouble accepts on the next load.
		        outStreamTxt.write(("\t<minyrange>"+minyrange+"</minyrange>"+newline).getBytes());
		        outStreamTxt.write(("\t<maxyrange>"+maxyrange+"</maxyrange>"+newline).getBytes());
		        outStreamTxt.write(("\t<showalerts>"+showalerts+"</showalerts>"+newline).getBytes());
		        outStreamTxt.write(("\t<markmissingdata>"+markmissingdata+"</markmissingdata>"+newline).getBytes());
		        // Integer.toHexString writes the two's-complement bits with no sign or prefix. The
		        // default gives "ff7f7f7f", which is exactly what the radix-16 long parse on load
		        // expects.
		        outStreamTxt.write(("\t<missingdatacolor>"+Integer.toHexString(missingdatacolor)+"</missingdatacolor>"+newline).getBytes());
		        // The thresholds container is always written, even for zero rows. In that case
		        // count() reads 0 on load and yields empty arrays.
		        outStreamTxt.write(("\t<thresholds>"+newline).getBytes());
		        //save thresholds (if any): these are all under /sensor/thresholds/
		        //and the number of thresholds can be variable
		        int threshcount = alerts.length;
		        // The row count comes from alerts.length and the same i indexes thresholds and
		        // colors. If either of those is shorter, an index exception stops the save inside
		        // the try.
		        for(int i=0; i<threshcount; i++){
			        outStreamTxt.write(("\t\t<threshold>"+newline).getBytes());	
					        // Open-ended bounds come out as "-Infinity" or "Infinity" here, which
					        // loadProperties parses back to the same values.
					        outStreamTxt.write(("\t\t\t<from>"+thresholds[i][0]+"</from>"+newline).getBytes());
					        outStreamTxt.write(("\t\t\t<to>"+thresholds[i][1]+"</to>"+newline).getBytes());
					        // A zero background, as in the call-type defaults, is written as "0"
					        // and parses back to 0.
					        outStreamTxt.write(("\t\t\t<color>"+Integer.toHexString(colors[i][0])+"</color>"+newline).getBytes());
					        outStreamTxt.write(("\t\t\t<bgcolor>"+Integer.toHexString(colors[i][1])+"</bgcolor>"+newline).getBytes());
					        // Alert text is written as is, so an empty alert, as produced by the
					        // two-color changeSensorColoring overload, becomes an empty element
					        // that loads back as "".
					        outStreamTxt.write(("\t\t\t<alert>"+alerts[i]+"</alert>"+newline).getBytes());
			        outStreamTxt.write(("\t\t</threshold>"+newline).getBytes());
		        }
		        // Closing tags are written after the loop, so a save that fails mid-row never
		        // reaches them.
		        outStreamTxt.write(("\t</thresholds>"+newline).getBytes());
	        // The root element closes last. A file cut short before this line fails to parse on
	        // the next load, which then falls back to defaults.
	        outStreamTxt.write(("</sensor>"+newline).getBytes());
	        
	        outStreamTxt.flush();
	        }finally{ outStreamTxt.close(); }
		}catch(Exception ex){
			//ignore - just don't save the file
		}
	}
	
	//sets appropriate default values depending on the sensor
	//this is necessary in order to have some predefined values for new sensors
    private void getDefaultProperties(){
    	// Every field is assigned a base value first, so each branch below lists only what differs
    	// for its id. An id that matches no branch keeps this base, including the name "/".
    	name="/"; shortname=""; unit=""; interval=1000; calculatevirtualinterval=false; displaynumber=true; decimals=0; maxpoints=1000;
    	// The base range set is one row from -Infinity to +Infinity. getColor returns
    	// default_color for any finite value, and chkForAlert never reports a crossing, because
    	// the only upper bound cannot be exceeded.
    	charttype="Line"; setyrange=false; minyrange=0; maxyrange=0; showalerts=false; markmissingdata=default_markmissingdata; missingdatacolor=default_missingdatacolor; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY} };
    	// The single color row pairs default_color with a 0 background, and alerts has one entry,
    	// so 0 is the only valid row for getAlertTxt and getAlertCol.
    	colors = new int[][] { { default_color, 0 } }; alerts = new String[] { "normal" };
    	// compareTo(...)==0 is exact, case-sensitive string equality. The ladder is one if/else-if
    	// chain, so at most one branch runs, and moving branches cannot change results as long as
    	// the literals stay distinct. This branch fixes the y axis at -1 to 2 and uses point
    	// charts.
    	if(this.id.compareTo("Event@Application")==0){
    		//Event@Application-type sensor: special label, point-graph style
    		this.name = "Application Event"; this.shortname = "AppEvent"; this.charttype = "Point"; this.setyrange=true; this.minyrange=-1; this.maxyrange=2;
    	}else
    		//Zephyr BioHarness sensors
    		if(this.id.compareTo("HeartRate@ZephyrBioHarness")==0){
    			// Five rows with upper bounds 60, 70, 85, 140 and +Infinity, in the ascending
    			// order the lookups need. getColor(100) passes 60, 70 and 85, stops at 140, and
    			// returns colors[3][0]. A rise from 80 to 100 makes chkForAlert return 3, the
    			// "heart rate high" entry.
    			this.name = "Zephyr Heart Rate"; this.shortname = "HeartR"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
        		// Rows 0 and 4, and rows 1 and 3, use the same pairs, making the scheme symmetric
        		// around the middle row. Only the first value of each pair is read by getColor.
        		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
        		// Five texts, one per row. Every later heart-rate branch repeats the same bounds
        		// and colors, so changing one set leaves the others as they are.
        		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
    		}else
    		if(this.id.compareTo("HeartRateMin@ZephyrBioHarness")==0){
    			// Differs from base only in labels, unit and calculatevirtualinterval. The max,
    			// average and standard deviation branches that follow set the same flag with
    			// otherwise matching values.
    			this.name = "Zephyr Heart Rate Min/Interval"; this.shortname = "HR MIN"; this.unit = "bpm"; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("HeartRateMax@ZephyrBioHarness")==0){
    			this.name = "Zephyr Heart Rate Max/Interval"; this.shortname = "HR MAX"; this.unit = "bpm"; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("HeartRateAverage@ZephyrBioHarness")==0){
    			this.name = "Zephyr Heart Rate Average/Interval"; this.shortname = "HR AVG"; this.unit = "bpm"; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("HeartRateStandardDeviation@ZephyrBioHarness")==0){
    			// The last of the heart-rate interval statistics. Like its siblings, it keeps the
    			// single base range row, so no alerts come from it.
    			this.name = "Zephyr Heart Rate Standard Deviation/Interval"; this.shortname = "HR STD"; this.unit = "bpm"; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("RespirationRate@ZephyrBioHarness")==0){
    			// decimals 1 here and in each respiration variant after it. decimals is only
    			// stored and saved by this class.
    			this.name = "Zephyr Respiration Rate"; this.shortname = "BreathR"; this.unit = "bpm"; this.decimals=1;
    		}else
    		if(this.id.compareTo("RespirationRateMin@ZephyrBioHarness")==0){
    			this.name = "Zephyr Respiration Rate Min/Interval"; this.shortname = "BR MIN"; this.unit = "bpm"; this.decimals=1; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("RespirationRateMax@ZephyrBioHarness")==0){
    			// Same pattern as the heart-rate statistics but with one decimal. The
    			// calculatevirtualinterval flag is what separates these variants from the plain
    			// respiration branch.
    			this.name = "Zephyr Respiration Rate Max/Interval"; this.shortname = "BR MAX"; this.unit = "bpm"; this.decimals=1; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("RespirationRateAverage@ZephyrBioHarness")==0){
    			this.name = "Zephyr Respiration Rate Average/Interval"; this.shortname = "BR AVG"; this.unit = "bpm"; this.decimals=1; this.calculatevirtualinterval=true;
    		}else
      		if(this.id.compareTo("RespirationRateStandardDeviation@ZephyrBioHarness")==0){
    			// Sets decimals before unit, unlike its siblings. Assignment order within a branch
    			// has no effect, since each field is written once.
    			this.name = "Zephyr Respiration Rate Standard Deviation/Interval"; this.shortname = "BR STD"; this.decimals=1; this.unit = "bpm"; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("Posture@ZephyrBioHarness")==0){
    			this.name = "Zephyr Posture"; this.shortname = "Posture"; this.showalerts = true;
    			// Five rows symmetric about 0 with bounds -60, -30, 30 and 60. getColor(-45) fails
    			// at -60, stops at -30 and returns row 1, while getColor(0) lands in row 2.
    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, -60}, {-60, -30}, {-30, 30}, {30, 60}, {60, Double.POSITIVE_INFINITY} };
    			colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 } };
    			// Mirrored rows share alert text, so only the index from chkForAlert, not the
    			// text, tells which side was entered.
    			alerts = new String[] { "posture laying", "posture leaning", "posture standing", "posture leaning", "posture laying" };
    		}else
    		if(this.id.compareTo("Activity@ZephyrBioHarness")==0){
    			// Activity values use two decimals. The interval-statistics variants after it add
    			// calculatevirtualinterval and keep the same decimals.
    			this.name = "Zephyr Activity"; this.shortname = "Activity"; this.decimals=2;
    		}else
    		if(this.id.compareTo("ActivityMin@ZephyrBioHarness")==0){
    			// Like the other minimum-per-interval branches: flag on, ranges left at base.
    			this.name = "Zephyr Activity Min/Interval"; this.shortname = "Act.MIN"; this.decimals=2; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("ActivityMax@ZephyrBioHarness")==0){
    			this.name = "Zephyr Activity Max/Interval"; this.shortname = "Act.MAX"; this.decimals=2; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("ActivityAverage@ZephyrBioHarness")==0){
    			this.name = "Zephyr Activity Average/Interval"; this.shortname = "Act.AVG"; this.decimals=2; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("ActivityStandardDeviation@ZephyrBioHarness")==0){
    			// Closes the activity group. No activity branch defines ranges, so their colors
    			// always come from default_color.
    			this.name = "Zephyr Activity Standard Deviation/Interval"; this.shortname = "Act.STD"; this.decimals=2; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("TemperatureSkin@ZephyrBioHarness")==0){
    			// The unit contains a non-ASCII degree sign, which saveProperties encodes with the
    			// default charset and the parser decodes as UTF-8.
    			this.name = "Zephyr Skin Temperature °C"; this.shortname = "SkinTemp"; this.unit = "°C"; this.decimals=1;
    		}else
    		if(this.id.compareTo("BatteryStatus@ZephyrBioHarness")==0){
    			// showalerts is turned on together with a real range set, unlike most branches,
    			// which leave both at base.
    			this.name = "Zephyr Battery Status"; this.shortname = "ZepBatt"; this.unit = "%"; this.showalerts = true;
	    		// Three rows split at 10 and 30. A drop from 35 to 8 crosses both bounds, and
	    		// chkForAlert returns 0, the critically low text, because the downward pass ends
	    		// on the lowest crossed row.
	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
	    		alerts = new String[] { "zephyr battery critically low", "zephyr battery low", "zephyr battery normal"  };
    		}else
    		if(this.id.compareTo("HeartRateDataOK@ZephyrBioHarness")==0){
    			this.name = "Zephyr HR Data OK"; this.shortname = "HRDataOK";  this.showalerts = true;
    			// Two rows split at 0.5, so a flag value of 0 falls strictly inside row 0 and 1
    			// falls inside row 1. Neither integer sits on a boundary.
    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
    			colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFF00FF00, 0x3F00FF00 }  };
    			alerts = new String[] { "Problem with HR Data", "HR Data OK"  };
    		}else
    		if(this.id.compareTo("AccelerometerX@ZephyrBioHarness")==0){
    			// interval 20 here and in the next three axis branches, well below the base 1000.
    			// Ranges stay at base.
    			this.name = "Zephyr Accelerometer X"; this.shortname = "AccelX"; this.interval=20;
    		}else
    		if(this.id.compareTo("AccelerometerY@ZephyrBioHarness")==0){
    			this.name = "Zephyr Accelerometer Y"; this.shortname = "AccelY"; this.interval=20;
    		}else
    		if(this.id.compareTo("AccelerometerZ@ZephyrBioHarness")==0){
    			this.name = "Zephyr Accelerometer Z"; this.shortname = "AccelZ"; this.interval=20;
    		}else
    		if(this.id.compareTo("AccelerometerAbsolute@ZephyrBioHarness")==0){
    			// Same interval as the single axes. Its distinct id gives it a separate file, so
    			// edits to one axis do not affect this one.
    			this.name = "Zephyr Accelerometer Absolute Value"; this.shortname = "AccelAbs"; this.interval=20;
    		}else
    		if(this.id.compareTo("Pedometer@ZephyrBioHarness")==0){
    			// Uses interval 60000, the largest value any branch in this ladder sets.
    			this.name = "Zephyr Pedometer (calculated from accelerometer)"; this.shortname = "PedoMet";  this.unit = "step/min"; this.interval=60000;
    		}else
    		if(this.id.compareTo("ECG@ZephyrBioHarness")==0){
    			// interval 4 with displaynumber false, and maxpoints raised to 3000 from the base
    			// 1000.
    			this.name = "Zephyr ECG";  this.shortname = "ECG"; this.interval = 4; this.displaynumber = false; this.maxpoints=3000;
    		}else
    		if(this.id.compareTo("RToR@ZephyrBioHarness")==0){
    			// interval 56, repeated by the absolute variant. The distinct variant below uses
    			// 750 instead.
    			this.name = "Zephyr R to R"; this.shortname = "RtoR"; this.unit = "ms"; this.interval=56;
    		}else
    		if(this.id.compareTo("RToRAbsolute@ZephyrBioHarness")==0){
    			this.name = "Zephyr R to R (absolute)"; this.shortname = "RtoRAbs"; this.unit = "ms"; this.interval=56;
    		}else
    		if(this.id.compareTo("RToRAbsoluteDistinct@ZephyrBioHarness")==0){
    			// 750 is 60000 divided by 80, so interval here is a count of milliseconds.
    			this.name = "Zephyr R to R (absolute, distinct)"; this.shortname = "RtoRDist"; this.unit = "ms"; this.interval=750; //interval for 80bpm 
    		}else
    		if(this.id.compareTo("TemperatureDeviceInternal@ZephyrBioHarness")==0){
    			// One decimal, matching the other temperature branches of this group. Its
    			// statistics variants differ only by calculatevirtualinterval.
    			this.name = "Zephyr Device Internal Temperature °C"; this.shortname = "Dev.Temp"; this.unit = "°C"; this.decimals=1;
    		}else
    		if(this.id.compareTo("TemperatureDeviceInternalMin@ZephyrBioHarness")==0){
    			this.name = "Zephyr Device Internal Temperature °C Min/Interval"; this.shortname = "DT MIN"; this.unit = "°C"; this.decimals=1; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("TemperatureDeviceInternalMax@ZephyrBioHarness")==0){
    			this.name = "Zephyr Device Internal Temperature °C Max/Interval"; this.shortname = "DT MAX"; this.unit = "°C"; this.decimals=1; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("TemperatureDeviceInternalAverage@ZephyrBioHarness")==0){
    			this.name = "Zephyr Device Internal Temperature °C Average/Interval"; this.shortname = "DT AVG"; this.unit = "°C"; this.decimals=1; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("TemperatureDeviceInternalStandardDeviation@ZephyrBioHarness")==0){
    			this.name = "Zephyr Device Internal Temperature °C Standard Deviation/Interval"; this.shortname = "DT STD"; this.unit = "°C"; this.decimals=1; this.calculatevirtualinterval=true;
    		}else
    		if(this.id.compareTo("TemperatureEstimatedCore@ZephyrBioHarness")==0){
    			// Plain estimated value: one decimal and no interval flag, unlike the
    			// device-temperature statistics just above.
    			this.name = "Zephyr Estimated Core Temperature °C"; this.shortname = "Est.Temp"; this.unit = "°C"; this.decimals=1;
    		}else
    		//Android phone sensors
    		if(this.id.compareTo("AccelerometerX@Android")==0){
    			// Start of the branches for the phone's own sensors. Each sets labels, a unit and
    			// usually an interval, and leaves the ranges at the single base row.
    			this.name = "Android Accelerometer X"; this.shortname = "AccelX"; this.unit = "m/s^2"; this.interval=50; this.decimals=1;
    		}else
    		if(this.id.compareTo("AccelerometerY@Android")==0){
    			this.name = "Android Accelerometer Y"; this.shortname = "AccelY"; this.unit = "m/s^2"; this.interval=50; this.decimals=1;
    		}else
    		if(this.id.compareTo("AccelerometerZ@Android")==0){
    			this.name = "Android Accelerometer Z"; this.shortname = "AccelZ"; this.unit = "m/s^2"; this.interval=50; this.decimals=1;
    		}else
    		if(this.id.compareTo("AccelerometerAbsolute@Android")==0){
    			// interval 50 and one decimal, shared with the three axis branches above.
    			this.name = "Android Accelerometer Absolute Value"; this.shortname = "AccelAbs"; this.unit = "m/s^2";  this.interval=50; this.decimals=1;
    		}else
    		if(this.id.compareTo("MagneticFieldX@Android")==0){
    			// The magnetic and orientation branches share interval 200 and keep the base
    			// decimals of 0.
    			this.name = "Android Magnetic Field X"; this.shortname = "MagFldX"; this.unit = "uT"; this.interval=200; 
    		}else
    		if(this.id.compareTo("MagneticFieldY@Android")==0){
    			this.name = "Android Magnetic Field Y"; this.shortname = "MagFldY"; this.unit = "uT"; this.interval=200; 
    		}else
    		if(this.id.compareTo("MagneticFieldZ@Android")==0){
    			this.name = "Android Magnetic Field Z"; this.shortname = "MagFldZ"; this.unit = "uT"; this.interval=200; 
    		}else
    		if(this.id.compareTo("OrientationAzimuth@Android")==0){
    			this.name = "Android Orientation Azimuth"; this.shortname = "OrientAz"; this.unit = "°"; this.interval=200; 
    		}else
    		if(this.id.compareTo("OrientationPitch@Android")==0){
    			this.name = "Android Orientation Pitch"; this.shortname = "OrientPi"; this.unit = "°"; this.interval=200; 
    		}else
    		if(this.id.compareTo("OrientationRoll@Android")==0){
    			this.name = "Android Orientation Roll"; this.shortname = "OrientRo"; this.unit = "°"; this.interval=200; 
    		}else
    		if(this.id.compareTo("GPSLatitude@Android")==0){
    			// One decimal for latitude and longitude. Altitude and accuracy below keep 0.
    			this.name = "Android GPS Latitude"; this.shortname = "Lat";  this.unit = "°"; this.decimals = 1;
    		}else
    		if(this.id.compareTo("GPSLongitude@Android")==0){
    			this.name = "Android GPS Longitude"; this.shortname = "Long";  this.unit = "°"; this.decimals = 1;
    		}else
    		if(this.id.compareTo("GPSAltitude@Android")==0){
    			// Sets no decimals, so altitude shows whole values through the base decimals of 0.
    			this.name = "Android GPS Altitude m"; this.shortname = "Alt";  this.unit = "m";
    		}else
    		if(this.id.compareTo("GPSAccuracy@Android")==0){
    			this.name = "Android GPS Accuracy m"; this.shortname = "Accuracy";  this.unit = "m";
    		}else
    		if(this.id.compareTo("GPSSpeed@Android")==0){
    			// Speed and distance use one decimal, and their imperial twins further down do the
    			// same.
    			this.name = "Android GPS Speed km/h"; this.shortname = "Speed";  this.unit = "km/h";  this.decimals = 1;
    		}else
    		if(this.id.compareTo("GPSDistance@Android")==0){
    			this.name = "Android GPS Distance km"; this.shortname = "Distance";  this.unit = "km"; this.decimals = 1;
    		}else
    		if(this.id.compareTo("Light@Android")==0){
    			this.name = "Android Light"; this.shortname = "Light";  this.unit = "lux";
    		}else
    		if(this.id.compareTo("Proximity@Android")==0){
    			this.name = "Android Proximity"; this.shortname = "Proxim";  this.unit = "cm";
    		}else
    		if(this.id.compareTo("TemperatureAmbient@Android")==0){
    			// The ambient and device temperatures keep 0 decimals, unlike most temperature
    			// branches elsewhere in the ladder.
    			this.name = "Android Ambient Temperature °C"; this.shortname = "Amb.Temp"; this.unit = "°C";
    		}else
    		if(this.id.compareTo("TemperatureDevice@Android")==0){
    			this.name = "Android Device Temperature °C"; this.shortname = "Dev.Temp"; this.unit = "°C";
    		}else
    		if(this.id.compareTo("Pressure@Android")==0){
    			this.name = "Android Pressure"; this.shortname = "Pressure"; this.unit = "mbar";
    		}else
    		if(this.id.compareTo("Humidity@Android")==0){
    			this.name = "Android Relative Humidity"; this.shortname = "R.Humid"; this.unit = "%";
    		}else
    		if(this.id.compareTo("StepDetector@Android")==0){
    			// Point chart with base unit and interval. The step count branch below keeps Line.
    			this.name = "Android Step Detector"; this.shortname = "Step det."; this.charttype = "Point";
    		}else
    		if(this.id.compareTo("StepCount@Android")==0){
    			// Sets only the two labels. Unit, interval and decimals all stay at base.
    			this.name = "Android Step Count since the last reboot while activated"; this.shortname = "Step count"; 
    		}else
    		if(this.id.compareTo("BatteryLevel@Android")==0){
    			this.name = "Android Battery Level"; this.shortname = "Bat.Lev"; this.unit = "%";
    			this.showalerts = true;
	    		// Same 10 and 30 split and colors as the other battery branches. Only the alert
	    		// texts differ, and they are the only field that tells which battery entered a
	    		// row.
	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
	    		alerts = new String[] { "phone battery critically low", "phone battery low", "phone battery normal"  };
    		}else
    		if(this.id.compareTo("BatteryTemperature@Android")==0){
    			// One decimal, while the voltage branch below uses two.
    			this.name = "Android Battery Temperature"; this.shortname = "Bat.Temp"; this.unit = "°C"; this.decimals=1;
    		}else
    		if(this.id.compareTo("BatteryVoltage@Android")==0){
    			this.name = "Android Battery Voltage"; this.shortname = "Bat.Volt"; this.unit = "V"; this.decimals=2;
    		}else
    		if(this.id.compareTo("SignalStrengthGSM@Android")==0){
    			// dBm with 0 decimals. The WIFI and Bluetooth branches below repeat this pattern.
    			this.name = "Android GSM Signal Strength"; this.shortname = "GSM Sig."; this.unit = "dBm";
    		}else
    		if(this.id.compareTo("SignalStrengthWIFI@Android")==0){
    			this.name = "Android WIFI Signal Strength"; this.shortname = "WIFI Sig"; this.unit = "dBm";
    		}else
    		if(this.id.compareTo("SignalStrengthBluetooth@Android")==0){
    			this.name = "Android Bluetooth Signal Strength"; this.shortname = "BT Sig."; this.unit = "dBm";
    		}else
    		if(this.id.compareTo("MicrophoneLevel@Android")==0){
    			// interval 100 with one decimal. The recording branch below uses 10000 and a point
    			// chart instead.
    			this.name = "Android Microphone Level"; this.shortname = "Mic. Lvl"; this.unit = "%"; this.interval=100; this.decimals=1;
    		}else
    		if(this.id.compareTo("MicrophoneRecording@Android")==0){
    			// The unit is set, but the point chart and the long interval are what mark this
    			// entry apart from the level branch.
    			this.name = "Android Microphone Audio Recording"; this.shortname = "Mic. Rec"; this.unit = "%"; this.interval=10000; this.charttype="Point";
    		}else
    		if(this.id.compareTo("GravityX@Android")==0){
    			// interval 20 with one decimal, the same for the gravity, gyroscope, linear
    			// acceleration and rotation-vector axes that follow.
    			this.name = "Android Gravity X"; this.shortname = "Grav.X"; this.unit = "m/s^2"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("GravityY@Android")==0){
    			this.name = "Android Gravity Y"; this.shortname = "Grav.Y"; this.unit = "m/s^2"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("GravityZ@Android")==0){
    			this.name = "Android Gravity Z"; this.shortname = "Grav.Z"; this.unit = "m/s^2"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("GyroscopeX@Android")==0){
    			// Same timing as gravity. Only the unit and labels differ.
    			this.name = "Android Gyroscope X"; this.shortname = "Gyr.X"; this.unit = "rad/s"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("GyroscopeY@Android")==0){
    			this.name = "Android Gyroscope Y"; this.shortname = "Gyr.Y"; this.unit = "rad/s"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("GyroscopeZ@Android")==0){
    			this.name = "Android Gyroscope Z"; this.shortname = "Gyr.Z"; this.unit = "rad/s"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("LinearAccelerationX@Android")==0){
    			// Identical settings to the gyroscope axes except for unit and labels.
    			this.name = "Android Linear Acceleration X"; this.shortname = "LAccX"; this.unit = "m/s^2"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("LinearAccelerationY@Android")==0){
    			this.name = "Android Linear Acceleration Y"; this.shortname = "LAccY"; this.unit = "m/s^2"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("LinearAccelerationZ@Android")==0){
    			this.name = "Android Linear Acceleration Z"; this.shortname = "LAccZ"; this.unit = "m/s^2"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("RotationVectorX@Android")==0){
    			// No unit is set, so the base empty string is saved for the rotation-vector axes.
    			this.name = "Android Rotation Vector X"; this.shortname = "RotVX"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("RotationVectorY@Android")==0){
    			this.name = "Android Rotation Vector Y"; this.shortname = "RotVY"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("RotationVectorZ@Android")==0){
    			this.name = "Android Rotation Vector Z"; this.shortname = "RotVZ"; this.interval=20; this.decimals=1;
    		}else
    		if(this.id.compareTo("PhoneCalls@Android")==0){
    			// showalerts is set false explicitly, matching the base, so these ranges serve
    			// coloring only.
    			this.name = "Android Phone Calls"; this.shortname = "Calls"; this.unit = "";
    			this.showalerts = false;
	    		// Four rows split at 0.5, 1.5 and 2.5, so the integer codes 0 to 3 each fall
	    		// strictly inside one row. getColor(2) fails at 0.5 and 1.5, stops at 2.5, and
	    		// returns the color paired with "outgoing call".
	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, 1.5}, {1.5, 2.5}, {2.5, Double.POSITIVE_INFINITY} };
	    		// All four backgrounds are 0, and saveProperties writes each as "0".
	    		colors = new int[][] { { 0xFFFFFFFF, 0x00000000 }, { 0xFF00FF00, 0x00000000 }, { 0xFF0000FF, 0x00000000 }, { 0xFFFF0000, 0x00000000 } };
	    		alerts = new String[] { "no call", "incoming call", "outgoing call", "missed call" };
	    		// The fixed y range 0 to 4 spans all four codes. The incoming, outgoing and missed
	    		// branches below copy these arrays and axis settings unchanged.
	    		this.charttype="Point"; this.setyrange=true; this.minyrange = 0; this.maxyrange = 4; 
    		}else
    		if(this.id.compareTo("PhoneCallsIncoming@Android")==0){
    			this.name = "Android Phone Incoming Calls"; this.shortname = "Incoming"; this.unit = "";
    			this.showalerts = false;
	    		// Same four rows as the combined branch, so the alert texts still include all four
	    		// call types even though the id names one.
	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, 1.5}, {1.5, 2.5}, {2.5, Double.POSITIVE_INFINITY} };
	    		colors = new int[][] { { 0xFFFFFFFF, 0x00000000 }, { 0xFF00FF00, 0x00000000 }, { 0xFF0000FF, 0x00000000 }, { 0xFFFF0000, 0x00000000 } };
	    		alerts = new String[] { "no call", "incoming call", "outgoing call", "missed call" };
	    		this.charttype="Point"; this.setyrange=true; this.minyrange = 0; this.maxyrange = 4; 
    		}else
    		if(this.id.compareTo("PhoneCallsOutgoing@Android")==0){
    			this.name = "Android Phone Outgoing Calls"; this.shortname = "Outgoing"; this.unit = "";
    			this.showalerts = false;
	    		// Identical arrays again. Only name, shortname and id differ.
	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, 1.5}, {1.5, 2.5}, {2.5, Double.POSITIVE_INFINITY} };
	    		colors = new int[][] { { 0xFFFFFFFF, 0x00000000 }, { 0xFF00FF00, 0x00000000 }, { 0xFF0000FF, 0x00000000 }, { 0xFFFF0000, 0x00000000 } };
	    		alerts = new String[] { "no call", "incoming call", "outgoing call", "missed call" };
	    		this.charttype="Point"; this.setyrange=true; this.minyrange = 0; this.maxyrange = 4; 
    		}else
    		if(this.id.compareTo("PhoneCallsMissed@Android")==0){
    			this.name = "Android Phone Missed Calls"; this.shortname = "Missed"; this.unit = "";
    			this.showalerts = false;
	    		// The last of the four call branches, with the same arrays and axis.
	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, 1.5}, {1.5, 2.5}, {2.5, Double.POSITIVE_INFINITY} };
	    		colors = new int[][] { { 0xFFFFFFFF, 0x00000000 }, { 0xFF00FF00, 0x00000000 }, { 0xFF0000FF, 0x00000000 }, { 0xFFFF0000, 0x00000000 } };
	    		alerts = new String[] { "no call", "incoming call", "outgoing call", "missed call" };
	    		this.charttype="Point"; this.setyrange=true; this.minyrange = 0; this.maxyrange = 4; 
    		}else
    		if(this.id.compareTo("SMSIncoming@Android")==0){
    			// Fixed y range 0 to 2 and point chart, but the ranges stay at the single base
    			// row, so no per-value colors apply.
    			this.name = "Android Incoming SMS"; this.shortname = "SMS In"; this.unit = ""; this.charttype="Point"; this.setyrange=true; this.minyrange = 0; this.maxyrange = 2; 
    		}else
    		if(this.id.compareTo("SMSOutgoing@Android")==0){
    			// Mirrors the incoming branch, with the same axis and base ranges.
    			this.name = "Android Outgoing SMS"; this.shortname = "SMS Out"; this.unit = ""; this.charttype="Point"; this.setyrange=true; this.minyrange = 0; this.maxyrange = 2; 
    		}else
    			//Zephyr HxM sensors
    			if(this.id.compareTo("HeartRate@ZephyrHxM")==0){
    	    		// Repeats the five-row heart-rate set with the generic alert texts.
    	    		this.name = "Zephyr HxM Heart Rate"; this.shortname = "HeartR"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
    			}else
    			if(this.id.compareTo("Distance@ZephyrHxM")==0){
    				// Labels and unit only. The imperial distance branch later uses yards with one
    				// decimal.
    				this.name = "Zephyr HxM Distance m"; this.shortname = "Dist"; this.unit = "m";
    			}else
    			if(this.id.compareTo("Speed@ZephyrHxM")==0){
    				this.name = "Zephyr HxM Instantaneous Speed m/s"; this.shortname = "Speed"; this.unit = "m/s"; this.decimals=1;
    			}else
    			if(this.id.compareTo("Strides@ZephyrHxM")==0){
    				this.name = "Zephyr HxM Strides"; this.shortname = "Strides"; this.unit = "#";
    			}else
    			if(this.id.compareTo("BatteryCharge@ZephyrHxM")==0){
    				// Battery set with 10 and 30 bounds and its own alert wording.
    				this.name = "Zephyr HxM Battery Charge"; this.shortname = "ZepBatt"; this.unit = "%"; this.showalerts = true;
    	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
    	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
    	    		alerts = new String[] { "zephyr battery critically low", "zephyr battery low", "zephyr battery normal"  };
    			}else
    			if(this.id.compareTo("RToR@ZephyrHxM")==0){
    				// Same interval as the other distinct RR branch earlier in the ladder.
    				this.name = "Zephyr HxM R to R"; this.shortname = "RtoR"; this.unit = "ms"; this.interval=750; //interval for 80bpm
           	//Zephyr HxM sensors: short IDs for devices 1 to 4
    			}else
    			if(this.id.compareTo("Z1HHSDHR")==0){
        			// The numbered short-id branches from here come in sets of six (heart rate,
        			// distance, speed, strides, battery, RR), with the number added to name,
        			// shortname and alert texts.
        			this.id = "Z1HHSDHR"; this.name = "Zephyr HxM 1 Heart Rate"; this.shortname = "HeartR1"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
            		alerts = new String[] { "heart rate 1 critically low", "heart rate 1 low", "heart rate 1 normal", "heart rate 1 high", "heart rate 1 critically high" };
    			}else
    			if(this.id.compareTo("Z1HHSDDI")==0){
    				// Distance for this number. It has no ranges, like the unnumbered distance
    				// branch.
    				this.id = "Z1HHSDDI"; this.name = "Zephyr HxM 1 Distance"; this.shortname = "Dist1"; this.unit = "m";
    			}else
    			if(this.id.compareTo("Z1HHSDSP")==0){
    				this.id = "Z1HHSDSP"; this.name = "Zephyr HxM 1 Instantaneous Speed"; this.shortname = "Speed1"; this.unit = "m/s"; this.decimals=1;
    			}else
    			if(this.id.compareTo("Z1HHSDST")==0){
    				this.id = "Z1HHSDST"; this.name = "Zephyr HxM 1 Strides"; this.shortname = "Strides1"; this.unit = "#";
    			}else
    			if(this.id.compareTo("Z1HHSDBC")==0){
    				// Battery texts carry the number, so alerts from several devices can be told
    				// apart by text.
    				this.id = "Z1HHSDBC"; this.name = "Zephyr HxM 1 Battery Charge"; this.shortname = "ZepBatt1"; this.unit = "%"; this.showalerts = true;
        	    	thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    	colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    	alerts = new String[] { "zephyr 1 battery critically low", "zephyr 1 battery low", "zephyr 1 battery normal"  };
    			}else
    			if(this.id.compareTo("Z1HHSDRR")==0){
    				// RR for this number, with interval 750 as in the unnumbered branch.
    				this.id = "Z1HHSDRR"; this.name = "Zephyr HxM 1 R to R"; this.shortname = "RtoR1"; this.unit = "ms"; this.interval=750; //interval for 80bpm
    			}else
    			if(this.id.compareTo("Z2HHSDHR")==0){
    				// Second set, identical to the first except for the digit in the labels and
    				// texts.
    				this.id = "Z2HHSDHR"; this.name = "Zephyr HxM 2 Heart Rate"; this.shortname = "HeartR2"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
            		alerts = new String[] { "heart rate 2 critically low", "heart rate 2 low", "heart rate 2 normal", "heart rate 2 high", "heart rate 2 critically high" };
    			}else
    			if(this.id.compareTo("Z2HHSDDI")==0){
    				this.id = "Z2HHSDDI"; this.name = "Zephyr HxM 2 Distance"; this.shortname = "Dist2"; this.unit = "m";
    			}else
    			if(this.id.compareTo("Z2HHSDSP")==0){
    				this.id = "Z2HHSDSP"; this.name = "Zephyr HxM 2 Instantaneous Speed"; this.shortname = "Speed2"; this.unit = "m/s"; this.decimals=1;
    			}else
    			if(this.id.compareTo("Z2HHSDST")==0){
    				this.id = "Z2HHSDST"; this.name = "Zephyr HxM 2 Strides"; this.shortname = "Strides2"; this.unit = "#";
    			}else
    			if(this.id.compareTo("Z2HHSDBC")==0){
    				this.id = "Z2HHSDBC"; this.name = "Zephyr HxM 2 Battery Charge"; this.shortname = "ZepBatt2"; this.unit = "%"; this.showalerts = true;
        	    	thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    	colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    	alerts = new String[] { "zephyr 2 battery critically low", "zephyr 2 battery low", "zephyr 2 battery normal"  };
    			}else
    			if(this.id.compareTo("Z2HHSDRR")==0){
    				this.id = "Z2HHSDRR"; this.name = "Zephyr HxM 2 R to R"; this.shortname = "RtoR2"; this.unit = "ms"; this.interval=750; //interval for 80bpm
    			}else
    			if(this.id.compareTo("Z3HHSDHR")==0){
    				// Third set, again differing only by the digit.
    				this.id = "Z3HHSDHR"; this.name = "Zephyr HxM 3 Heart Rate"; this.shortname = "HeartR3"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
            		alerts = new String[] { "heart rate 3 critically low", "heart rate 3 low", "heart rate 3 normal", "heart rate 3 high", "heart rate 3 critically high" };
    			}else
    			if(this.id.compareTo("Z3HHSDDI")==0){
    				this.id = "Z3HHSDDI"; this.name = "Zephyr HxM 3 Distance"; this.shortname = "Dist3"; this.unit = "m";
    			}else
    			if(this.id.compareTo("Z3HHSDSP")==0){
    				this.id = "Z3HHSDSP"; this.name = "Zephyr HxM 3 Instantaneous Speed"; this.shortname = "Speed3"; this.unit = "m/s"; this.decimals=1;
    			}else
    			if(this.id.compareTo("Z3HHSDST")==0){
    				this.id = "Z3HHSDST"; this.name = "Zephyr HxM 3 Strides"; this.shortname = "Strides3"; this.unit = "#";
    			}else
    			if(this.id.compareTo("Z3HHSDBC")==0){
    				this.id = "Z3HHSDBC"; this.name = "Zephyr HxM 3 Battery Charge"; this.shortname = "ZepBatt3"; this.unit = "%"; this.showalerts = true;
        	    	thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    	colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    	alerts = new String[] { "zephyr 3 battery critically low", "zephyr 3 battery low", "zephyr 3 battery normal"  };
    			}else
    			if(this.id.compareTo("Z3HHSDRR")==0){
    				this.id = "Z3HHSDRR"; this.name = "Zephyr HxM 3 R to R"; this.shortname = "RtoR3"; this.unit = "ms"; this.interval=750; //interval for 80bpm
    			}else
    			if(this.id.compareTo("Z4HHSDHR")==0){
    				// Fourth and last numbered set in this group.
    				this.id = "Z4HHSDHR"; this.name = "Zephyr HxM 4 Heart Rate"; this.shortname = "HeartR4"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
            		alerts = new String[] { "heart rate 4 critically low", "heart rate 4 low", "heart rate 4 normal", "heart rate 4 high", "heart rate 4 critically high" };
    			}else
    			if(this.id.compareTo("Z4HHSDDI")==0){
    				this.id = "Z4HHSDDI"; this.name = "Zephyr HxM 4 Distance"; this.shortname = "Dist4"; this.unit = "m";
    			}else
    			if(this.id.compareTo("Z4HHSDSP")==0){
    				this.id = "Z4HHSDSP"; this.name = "Zephyr HxM 4 Instantaneous Speed"; this.shortname = "Speed4"; this.unit = "m/s"; this.decimals=1;
    			}else
    			if(this.id.compareTo("Z4HHSDST")==0){
    				this.id = "Z4HHSDST"; this.name = "Zephyr HxM 4 Strides"; this.shortname = "Strides4"; this.unit = "#";
    			}else
    			if(this.id.compareTo("Z4HHSDBC")==0){
    				this.id = "Z4HHSDBC"; this.name = "Zephyr HxM 4 Battery Charge"; this.shortname = "ZepBatt4"; this.unit = "%"; this.showalerts = true;
        	    	thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    	colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    	alerts = new String[] { "zephyr 4 battery critically low", "zephyr 4 battery low", "zephyr 4 battery normal"  };
    			}else
    			if(this.id.compareTo("Z4HHSDRR")==0){
    				// Closes the numbered sets. All four RR entries share interval 750.
    				this.id = "Z4HHSDRR"; this.name = "Zephyr HxM 4 R to R"; this.shortname = "RtoR4"; this.unit = "ms"; this.interval=750; //interval for 80bpm
    			}else
    			//TI SensorTag Sensors
       			if(this.id.compareTo("TemperatureAmbient@TISensorTag")==0){
        			// One decimal. The object temperature below matches it, and the imperial twins
        			// later do too.
        			this.name = "TI SensorTag Ambient Temperature °C"; this.shortname = "Amb.Temp"; this.unit = "°C"; this.decimals=1;
        		}else
        		if(this.id.compareTo("TemperatureObject@TISensorTag")==0){
        			this.name = "TI SensorTag Object Temperature °C"; this.shortname = "Obj.Temp"; this.unit = "°C"; this.decimals=1;
        		}else
        		if(this.id.compareTo("AccelerometerX@TISensorTag")==0){
        			// Unit "g" with two decimals, repeated by the Y and Z branches.
        			this.name = "TI SensorTag Accelerometer X"; this.shortname = "ACCX"; this.unit="g"; this.decimals=2; 
        		}else
        		if(this.id.compareTo("AccelerometerY@TISensorTag")==0){
        			this.name = "TI SensorTag Accelerometer Y"; this.shortname = "ACCY"; this.unit="g"; this.decimals=2;
        		}else
        		if(this.id.compareTo("AccelerometerZ@TISensorTag")==0){
        			this.name = "TI SensorTag Accelerometer Z"; this.shortname = "ACCZ"; this.unit="g"; this.decimals=2;
        		}else
        		if(this.id.compareTo("MagnetometerX@TISensorTag")==0){
        			this.name = "TI SensorTag Magnetometer X"; this.shortname = "MagX"; this.unit="uT"; 
        		}else
        		if(this.id.compareTo("MagnetometerY@TISensorTag")==0){
        			this.name = "TI SensorTag Magnetometer Y"; this.shortname = "MagY"; this.unit="uT"; 
        		}else
        		if(this.id.compareTo("MagnetometerZ@TISensorTag")==0){
        			this.name = "TI SensorTag Magnetometer Z"; this.shortname = "MagZ"; this.unit="uT"; 
        		}else
        		if(this.id.compareTo("GyroscopeX@TISensorTag")==0){
        			// Gyroscope axes keep the base interval and 0 decimals.
        			this.name = "TI SensorTag Gyroscope X"; this.shortname = "GyroX"; this.unit="°/s"; 
        		}else
        		if(this.id.compareTo("GyroscopeY@TISensorTag")==0){
        			this.name = "TI SensorTag Gyroscope Y"; this.shortname = "GyroY"; this.unit="°/s"; 
        		}else
        		if(this.id.compareTo("GyroscopeZ@TISensorTag")==0){
        			this.name = "TI SensorTag Gyroscope Z"; this.shortname = "GyroZ"; this.unit="°/s"; 
        		}else
        		if(this.id.compareTo("Humidity@TISensorTag")==0){
        			// Unit only. Interval and decimals stay at base.
        			this.name = "TI SensorTag Humidity"; this.shortname = "Humid";  this.unit="%"; 
        		}else
        		if(this.id.compareTo("Pressure@TISensorTag")==0){
        			// interval 3000, the only change here beyond labels and unit.
        			this.name = "TI SensorTag Barometric Pressure"; this.shortname = "Pressure"; this.unit = "hPa"; this.interval=3000; 
        		}else
	    		if(this.id.compareTo("ButtonLeft@TISensorTag")==0){
	    			// No unit is set, so the base empty unit and the single base range apply to
	    			// both button branches.
	    			this.name = "TI SensorTag Left Button"; this.shortname = "LBtn";
	    		}else
	    		if(this.id.compareTo("ButtonRight@TISensorTag")==0){
	    			this.name = "TI SensorTag Right Button"; this.shortname = "RBtn";
	    		}else	
	    			//Bluetooth SIG Heart Rate Profile
	    			if(this.id.compareTo("HeartRate@BLEHeartRate")==0){
		    			// Heart-rate set again with the generic texts. Unlike the numbered battery
		    			// branches, the numbered heart-rate branches below also keep generic
		    			// texts.
		    			this.name = "BLE Heart Rate Sensor Heart Rate"; this.shortname = "HeartR"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
		    		}else
		    		if(this.id.compareTo("ContactDetected@BLEHeartRate")==0){
		    			// Labels only. The value is colored by default_color through the base
		    			// range.
		    			this.name = "BLE Heart Rate Sensor Contact Detected"; this.shortname = "Contact"; 
		    		}else
		    		if(this.id.compareTo("EnergyExpended@BLEHeartRate")==0){
		    			// Energy in kJ, with base decimals of 0.
		    			this.name = "BLE Heart Rate Sensor Energy Expended"; this.shortname = "Energy"; this.unit = "kJ";
		    		}else
		    		if(this.id.compareTo("RToR@BLEHeartRate")==0){
		    			// interval 0 is stored as given. No method here divides by interval or
		    			// checks its sign.
		    			this.name = "BLE Heart Rate Sensor RR Interval"; this.shortname = "RtoR"; this.unit = "ms"; this.interval=0; 
		    		}else
	    			if(this.id.compareTo("BatteryLevel@BLEHeartRate")==0){
	    				// Battery set with wording specific to this sensor.
	    				this.name = "BLE Heart Rate Sensor Battery Level"; this.shortname = "HRSBatt"; this.unit = "%"; this.showalerts = true;
	    	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
	    	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
	    	    		alerts = new String[] { "BLE HR sensor battery critically low", "BLE HR sensor battery low", "BLE HR sensor battery normal"  };
	    			}else
	    				//BLE Heart Rate Sensors
	    			if(this.id.compareTo("L1HHRMHR")==0){
		    			// The heart-rate texts here carry no number, unlike the battery texts
		    			// below, so for these entries only name and shortname distinguish the
		    			// devices.
		    			this.id = "L1HHRMHR"; this.name = "BLE Heart Rate Sensor 1 Heart Rate"; this.shortname = "HeartR1"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
	    			}else
		    		if(this.id.compareTo("L1HHRMCD")==0){
		    			this.id = "L1HHRMCD"; this.name = "BLE Heart Rate Sensor 1 Contact Detected"; this.shortname = "Contact1"; 
		    		}else
		    		if(this.id.compareTo("L1HHRMEE")==0){
		    			this.id = "L1HHRMEE"; this.name = "BLE Heart Rate Sensor 1 Energy Expended"; this.shortname = "Energy1"; this.unit = "kJ";
		    		}else
		    		if(this.id.compareTo("L1HHRMRR")==0){
		    			// Same zero interval as the unnumbered RR branch.
		    			this.id = "L1HHRMRR"; this.name = "BLE Heart Rate Sensor 1 RR Interval"; this.shortname = "RtoR1"; this.unit = "ms"; this.interval=0; 
		    		}else
	    			if(this.id.compareTo("L1HBAT")==0){
	    				// The battery texts include the number, in contrast to the heart-rate
	    				// texts of the same set.
	    				this.id = "L1HBAT"; this.name = "BLE Heart Rate Sensor 1 Battery Level"; this.shortname = "HRSBatt1"; this.unit = "%"; this.showalerts = true;
        	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    		alerts = new String[] { "BLE HR sensor 1 battery critically low", "BLE HR sensor 1 battery low", "BLE HR sensor 1 battery normal"  };
	    			}else
	        		if(this.id.compareTo("L2HHRMHR")==0){
		    			// Second numbered heart-rate entry. It reuses the generic alert texts as
		    			// well.
		    			this.id = "L2HHRMHR"; this.name = "BLE Heart Rate Sensor 2 Heart Rate"; this.shortname = "HeartR2"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
	    			}else
		    		if(this.id.compareTo("L2HHRMCD")==0){
		    			this.id = "L2HHRMCD"; this.name = "BLE Heart Rate Sensor 2 Contact Detected"; this.shortname = "Contact2"; 
		    		}else
		    		if(this.id.compareTo("L2HHRMEE")==0){
		    			this.id = "L2HHRMEE"; this.name = "BLE Heart Rate Sensor 2 Energy Expended"; this.shortname = "Energy2"; this.unit = "kJ";
		    		}else
		    		if(this.id.compareTo("L2HHRMRR")==0){
		    			this.id = "L2HHRMRR"; this.name = "BLE Heart Rate Sensor 2 RR Interval"; this.shortname = "RtoR2"; this.unit = "ms"; this.interval=0; 
		    		}else
	    			if(this.id.compareTo("L2HBAT")==0){
	    				// Battery texts for number 2.
	    				this.id = "L2HBAT"; this.name = "BLE Heart Rate Sensor 2 Battery Level"; this.shortname = "HRSBatt2"; this.unit = "%"; this.showalerts = true;
        	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    		alerts = new String[] { "BLE HR sensor 2 battery critically low", "BLE HR sensor 2 battery low", "BLE HR sensor 2 battery normal"  };
	    			}else
	        		if(this.id.compareTo("L3HHRMHR")==0){
		    			this.id = "L3HHRMHR"; this.name = "BLE Heart Rate Sensor 3 Heart Rate"; this.shortname = "HeartR3"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
	    			}else
		    		if(this.id.compareTo("L3HHRMCD")==0){
		    			this.id = "L3HHRMCD"; this.name = "BLE Heart Rate Sensor 3 Contact Detected"; this.shortname = "Contact3"; 
		    		}else
		    		if(this.id.compareTo("L3HHRMEE")==0){
		    			this.id = "L3HHRMEE"; this.name = "BLE Heart Rate Sensor 3 Energy Expended"; this.shortname = "Energy3"; this.unit = "kJ";
		    		}else
		    		if(this.id.compareTo("L3HHRMRR")==0){
		    			this.id = "L3HHRMRR"; this.name = "BLE Heart Rate Sensor 3 RR Interval"; this.shortname = "RtoR3"; this.unit = "ms"; this.interval=0; 
		    		}else
	    			if(this.id.compareTo("L3HBAT")==0){
	    				this.id = "L3HBAT"; this.name = "BLE Heart Rate Sensor 3 Battery Level"; this.shortname = "HRSBatt3"; this.unit = "%"; this.showalerts = true;
        	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    		alerts = new String[] { "BLE HR sensor 3 battery critically low", "BLE HR sensor 3 battery low", "BLE HR sensor 3 battery normal"  };
	    			}else
	        		if(this.id.compareTo("L4HHRMHR")==0){
		    			// Fourth and last numbered heart-rate entry.
		    			this.id = "L4HHRMHR"; this.name = "BLE Heart Rate Sensor 4 Heart Rate"; this.shortname = "HeartR4"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
	    			}else
		    		if(this.id.compareTo("L4HHRMCD")==0){
		    			this.id = "L4HHRMCD"; this.name = "BLE Heart Rate Sensor 4 Contact Detected"; this.shortname = "Contact4"; 
		    		}else
		    		if(this.id.compareTo("L4HHRMEE")==0){
		    			this.id = "L4HHRMEE"; this.name = "BLE Heart Rate Sensor 4 Energy Expended"; this.shortname = "Energy4"; this.unit = "kJ";
		    		}else
		    		if(this.id.compareTo("L4HHRMRR")==0){
		    			// The last of the zero-interval RR branches in this group.
		    			this.id = "L4HHRMRR"; this.name = "BLE Heart Rate Sensor 4 RR Interval"; this.shortname = "RtoR4"; this.unit = "ms"; this.interval=0; 
		    		}else
	    			if(this.id.compareTo("L4HBAT")==0){
	    				// Battery texts for number 4, ending the numbered sets.
	    				this.id = "L4HBAT"; this.name = "BLE Heart Rate Sensor 4 Battery Level"; this.shortname = "HRSBatt4"; this.unit = "%"; this.showalerts = true;
        	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    		alerts = new String[] { "BLE HR sensor 4 battery critically low", "BLE HR sensor 4 battery low", "BLE HR sensor 4 battery normal"  };
	    			}else
		    		//Sensordrone Sensors
		    		if(this.id.compareTo("Altitude@SensorDrone")==0){
		    			// From here many branches set only labels, unit and sometimes decimals,
		    			// with no ranges.
		    			this.name = "Sensordrone Altitude"; this.shortname = "Alti"; this.unit = "m"; 
		    		}else
		    		if(this.id.compareTo("BatteryVoltage@SensorDrone")==0){
		    			this.name = "Sensordrone Battery Voltage"; this.shortname = "BatVol"; this.unit = "V";
		    		}else
		    		if(this.id.compareTo("Capacitance@SensorDrone")==0){
		    			this.name = "Sensordrone Capacitance"; this.shortname = "Capaci"; this.unit = "pF"; this.decimals=2;
		    		}else
		    		if(this.id.compareTo("ExternalADC@SensorDrone")==0){
		    			this.name = "Sensordrone External ADC"; this.shortname = "extADC"; this.unit = "V";
		    		}else
		    		if(this.id.compareTo("Humidity@SensorDrone")==0){
		    			this.name = "Sensordrone Humidity"; this.shortname = "Humid"; this.unit = "%";
		    		}else
		    		if(this.id.compareTo("TemperatureIR@SensorDrone")==0){
		    			this.name = "Sensordrone IR Temperature"; this.shortname = "IR Temp"; this.unit = "°C";
		    		}else
		    		if(this.id.compareTo("GasOxidizing@SensorDrone")==0){
		    			// Two decimals here, while the reducing-gas branch below keeps 0.
		    			this.name = "Sensordrone Oxidizing Gas"; this.shortname = "OxidGas"; this.unit = "kOhm"; this.decimals=2;
		    		}else
		    		if(this.id.compareTo("GasPrecision@SensorDrone")==0){
		    			this.name = "Sensordrone Precision Gas"; this.shortname = "PrecGas"; this.unit = "ppmCO";
		    		}else
		    		if(this.id.compareTo("GasReducing@SensorDrone")==0){
		    			this.name = "Sensordrone Reducing Gas"; this.shortname = "ReduGas"; this.unit = "kOhm";
		    		}else
		    		if(this.id.compareTo("Pressure@SensorDrone")==0){
		    			// One decimal for pressure.
		    			this.name = "Sensordrone Pressure"; this.shortname = "Pressure"; this.unit = "kPa"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("RGBCRed@SensorDrone")==0){
		    			// The color-channel branches set no unit, so the base empty unit is saved
		    			// for them.
		    			this.name = "Sensordrone RGBC Red"; this.shortname = "RGBCRed";
		    		}else
		    		if(this.id.compareTo("RGBCGreen@SensorDrone")==0){
		    			this.name = "Sensordrone RGBC Green"; this.shortname = "RGBCGrn";
		    		}else
		    		if(this.id.compareTo("RGBCBlue@SensorDrone")==0){
		    			this.name = "Sensordrone RGBC Blue"; this.shortname = "RGBCBlu";
		    		}else
		    		if(this.id.compareTo("RGBCClear@SensorDrone")==0){
		    			this.name = "Sensordrone RGBC Clear"; this.shortname = "RGBCClr";
		    		}else
		    		if(this.id.compareTo("RGBCLuminosity@SensorDrone")==0){
		    			this.name = "Sensordrone RGBC Luminosity"; this.shortname = "RGBCLum";
		    		}else
		    		if(this.id.compareTo("RGBCColorTemperature@SensorDrone")==0){
		    			// Two decimals, with the unit text stored as given.
		    			this.name = "Sensordrone RGBC Color Temperature"; this.shortname = "RGBCTemp";  this.unit = "kK"; this.decimals=2;
		    		}else
		    		if(this.id.compareTo("Temperature@SensorDrone")==0){
		    			this.name = "Sensordrone Temperature °C"; this.shortname = "Temp"; this.unit = "°C";
		    		}else
		    		//OBD-II
		    		if(this.id.compareTo("Speed@OnBoardDiagnostics")==0){
		    			// Speed in km/h with base decimals. The imperial twin later swaps only the
		    			// unit and name.
		    			this.name = "OBD Speed"; this.shortname = "Speed"; this.unit="km/h"; 
		    		}else
		    		if(this.id.compareTo("RevolutionsPerMinute@OnBoardDiagnostics")==0){
		    			// One decimal with the scaled unit text as given. This class does no
		    			// scaling of values itself.
		    			this.name = "OBD revolutions per minute"; this.shortname = "RPM"; this.decimals=1; this.unit="1000xrpm"; 
		    		}else
		    		if(this.id.compareTo("AverageEngineLoad@OnBoardDiagnostics")==0){
		    			this.name = "OBD average engine load"; this.shortname = "load"; this.unit="%"; 
		    		}else
		    		if(this.id.compareTo("MAFAirFlowRate@OnBoardDiagnostics")==0){
		    			this.name = "OBD MAF air flow rate"; this.shortname = "MAF"; this.unit="grams/sec"; 
		    		}else
		    		if(this.id.compareTo("BarometricPressure@OnBoardDiagnostics")==0){
		    			this.name = "OBD barometric pressure"; this.shortname = "Pres."; this.unit="kPa"; 
		    		}else
		    		if(this.id.compareTo("RelativeThrottlePosition@OnBoardDiagnostics")==0){
		    			this.name = "OBD realtive throttle position"; this.shortname = "Throt."; this.unit="%"; 
		    		}else
		    		if(this.id.compareTo("TemperatureAmbientAir@OnBoardDiagnostics")==0){
		    			this.name = "OBD ambient air temperature"; this.shortname = "ATemp"; this.unit="°C"; 
		    		}else
		    		if(this.id.compareTo("FuelRate@OnBoardDiagnostics")==0){
		    			this.name = "OBD fuel rate"; this.shortname = "Fuel"; this.unit="L/h"; 
		    		}else
		    		if(this.id.compareTo("TemperatureIntakeAir@OnBoardDiagnostics")==0){
		    			this.name = "OBD intake air temperature"; this.shortname = "ITemp"; this.unit="°C"; 
		    		}else
		    		if(this.id.compareTo("HybridBattery@OnBoardDiagnostics")==0){
		    			this.name = "OBD hybrid battery remaining"; this.shortname = "Batt."; this.unit="%"; 
		    		}else
		    		if(this.id.compareTo("TemperatureEngineCoolant@OnBoardDiagnostics")==0){
		    			// The Celsius and Fahrenheit branches share the shortname "CTemp".
		    			// Shortnames are not unique across ids, so they cannot serve as keys.
		    			this.name = "OBD Engine coolant temperature °C"; this.shortname = "CTemp"; this.unit = "°C";
		    		}else
		    		if(this.id.compareTo("TemperatureEngineCoolantImperial@OnBoardDiagnostics")==0){
		    			// Imperial ids are separate branches with their own unit text. No values
		    			// are converted by this class.
		    			this.name = "OBD Engine coolant temperature °F"; this.shortname = "CTemp"; this.unit = "°F";
		    		}else
		    		if(this.id.compareTo("FuelPressure@OnBoardDiagnostics")==0){
		    			this.name = "OBD fuel pressure"; this.shortname = "FPres"; this.unit = "kPa";
		    		}else
		    		if(this.id.compareTo("RunTimeSinceEngineStart@OnBoardDiagnostics")==0){
		    			this.name = "OBD run time since engine start"; this.shortname = "RTime"; this.unit = "min";
		    		}else
		    		if(this.id.compareTo("DistanceTraveledWithMalfunction@OnBoardDiagnostics")==0){
		    			// The km and mi variants share a shortname as well, differing only in name
		    			// and unit.
		    			this.name = "OBD distance traveled with malfuntion indicator lamp on measured in km"; this.shortname = "MIL dist."; this.unit = "km";
		    		}else
		    		if(this.id.compareTo("DistanceTraveledWithMalfunctionImperial@OnBoardDiagnostics")==0){
		    			this.name = "OBD distance traveled with malfuntion indicator lamp on measured in mi"; this.shortname = "MIL dist."; this.unit = "mi";
		    		}else
		    		if(this.id.compareTo("TemperatureEngineOil@OnBoardDiagnostics")==0){
		    			this.name = "OBD engine oil temperature °C"; this.shortname = "OTemp"; this.unit = "°C";
		    		}else
		    		if(this.id.compareTo("TemperatureEngineOilImperial@OnBoardDiagnostics")==0){
		    			this.name = "OBD engine oil temperature °F"; this.shortname = "OTemp"; this.unit = "°F";
		    		}else
		    		if(this.id.compareTo("CommandedEGR@OnBoardDiagnostics")==0){
		    			this.name = "OBD commanded EGR"; this.shortname = "CommEGR"; this.unit = "%";
		    		}else
		    		if(this.id.compareTo("CommandedEvaporativePurge@OnBoardDiagnostics")==0){
		    			this.name = "OBD commanded evaporative purge"; this.shortname = "CommEvP"; this.unit = "%";
		    		}else
		    		if(this.id.compareTo("FuelLevelInput@OnBoardDiagnostics")==0){
		    			// Percentage unit, with base interval and decimals.
		    			this.name = "OBD fuel level input"; this.shortname = "F Lvl In"; this.unit = "%";
		    		}else
		    		//Mytech blood pressure monitor sensors
		    		if(this.id.compareTo("SystolicBloodPressure@MytechBloodPressure")==0){
		    			// Point chart, shared by all three entries of this group.
		    			this.name = "Mytech systolic blood pressure"; this.shortname = "Sys."; this.unit = "mmHg"; this.charttype = "Point"; 
		    		}else
		    		if(this.id.compareTo("DiastolicBloodPressure@MytechBloodPressure")==0){
		    			this.name = "Mytech diastolic blood pressure"; this.shortname = "Dia."; this.unit = "mmHg"; this.charttype = "Point"; 
		    		}else
		    		if(this.id.compareTo("HeartRate@MytechBloodPressure")==0){
		    			this.name = "Mytech heart rate"; this.shortname = "MyT HR"; this.unit="/min"; this.charttype = "Point"; 
		    		}else
		    		//Fitbit sensors
		    		if(this.id.compareTo("ActivitiesSteps@Fitbit")==0){
		    			// Every entry of this group uses interval 60000 and Column charts; only
		    			// labels and unit vary.
		    			this.name = "Fitbit Steps"; this.shortname = "Steps"; this.unit="#"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerSteps@Fitbit")==0){
		    			this.name = "Fitbit Tracker Steps"; this.shortname = "TSteps"; this.unit="#"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesDistance@Fitbit")==0){
		    			this.name = "Fitbit Distance"; this.shortname = "Distance"; this.unit="m"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerDistance@Fitbit")==0){
		    			this.name = "Fitbit Tracker Distance"; this.shortname = "TDistance"; this.unit="m"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesCalories@Fitbit")==0){
		    			this.name = "Fitbit Calories"; this.shortname = "Calories"; this.unit="cal"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerCalories@Fitbit")==0){
		    			this.name = "Fitbit Tracker Calories"; this.shortname = "TCalories"; this.unit="cal"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesCaloriesBMR@Fitbit")==0){
		    			this.name = "Fitbit Calories BMR"; this.shortname = "Cal BMR"; this.unit="cal"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesFloors@Fitbit")==0){
		    			// Same column and interval settings. The tracker twin follows with its own
		    			// id and file.
		    			this.name = "Fitbit Floores"; this.shortname = "Floors"; this.unit="#"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerFloors@Fitbit")==0){
		    			this.name = "Fitbit Tracker Flores"; this.shortname = "TFloors"; this.unit="#"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesElevation@Fitbit")==0){
		    			this.name = "Fitbit Elevation"; this.shortname = "Elevation"; this.unit="m"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerElevation@Fitbit")==0){
		    			this.name = "Fitbit Tracker Elevation"; this.shortname = "TElevation"; this.unit="m"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesMinutesSedentary@Fitbit")==0){
		    			this.name = "Fitbit Minutes Sedentary"; this.shortname = "Sedentary"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerMinutesSedentary@Fitbit")==0){
		    			this.name = "Fitbit Tracker Minutes Sedentary"; this.shortname = "TSedentary"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesMinutesLightlyActive@Fitbit")==0){
		    			this.name = "Fitbit Minutes Lightly Active"; this.shortname = "LightAct"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerMinutesLightlyActive@Fitbit")==0){
		    			this.name = "Fitbit Tracker Minutes Lightly Active"; this.shortname = "TLightAct"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesMinutesFairlyActive@Fitbit")==0){
		    			this.name = "Fitbit Minutes Fairly Active"; this.shortname = "FairlyAct"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerMinutesFairlyActive@Fitbit")==0){
		    			this.name = "Fitbit Tracker Minutes Fairly Active"; this.shortname = "TFairlyAct"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesMinutesVeryActive@Fitbit")==0){
		    			this.name = "Fitbit Minutes Very Active"; this.shortname = "VeryAct"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerMinutesVeryActive@Fitbit")==0){
		    			this.name = "Fitbit Tracker Minutes Very Active"; this.shortname = "TVeryAct"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesActivityCalories@Fitbit")==0){
		    			this.name = "Fitbit Activity Calories"; this.shortname = "Act.Cal"; this.unit="cal"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("ActivitiesTrackerActivityCalories@Fitbit")==0){
		    			this.name = "Fitbit Tracker Activity Calories"; this.shortname = "TAct.Cal"; this.unit="cal"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("FoodsLogCaloriesIn@Fitbit")==0){
		    			this.name = "Fitbit Calories In"; this.shortname = "Cal.In"; this.unit="cal"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("FoodsLogWater@Fitbit")==0){
		    			// Unit "L" with base decimals of 0.
		    			this.name = "Fitbit Water"; this.shortname = "Water"; this.unit="L"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("SleepTimeInBed@Fitbit")==0){
		    			// Hours as unit with 0 decimals. Only whole values come through decimals
		    			// here.
		    			this.name = "Fitbit Time In Bed"; this.shortname = "Time Bed"; this.unit="h"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("SleepMinutesAsleep@Fitbit")==0){
		    			this.name = "Fitbit Minutes Asleep"; this.shortname = "Min asleep"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("SleepAwakeningsCount@Fitbit")==0){
		    			this.name = "Fitbit Awakenings"; this.shortname = "Awakens"; this.unit="#"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("SleepMinutesAwake@Fitbit")==0){
		    			this.name = "Fitbit Minutes Awake"; this.shortname = "Min awake"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("SleepMinutesToFallAsleep@Fitbit")==0){
		    			// Sets both shortname and unit to empty strings. They save as empty
		    			// elements and load back as "".
		    			this.name = "Fitbit Minutes To Fall Asleep"; this.shortname = ""; this.unit=""; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("SleepMinutesAfterWakeup@Fitbit")==0){
		    			this.name = "Fitbit Minutes After Wakeup"; this.shortname = "Min after"; this.unit="min"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("SleepEfficiency@Fitbit")==0){
		    			// Empty unit, unlike its sleep siblings.
		    			this.name = "Fitbit Sleep Efficiency"; this.shortname = "Sleep Eff"; this.unit=""; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("BodyWeight@Fitbit")==0){
		    			this.name = "Fitbit Body Weight"; this.shortname = "Weight"; this.unit="kg"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("BodyBMI@Fitbit")==0){
		    			this.name = "Fitbit Body Mass Index"; this.shortname = "BMI"; this.unit="bmi"; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		if(this.id.compareTo("BodyFat@Fitbit")==0){
		    			// Empty unit and 0 decimals, with the same column settings as the rest of
		    			// the group.
		    			this.name = "Fitbit Body Fat"; this.shortname = "Fat"; this.unit=""; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		//imperial unit variants
		    		//Zephyr BioHarness - Skin, Device temperature, Estimated Core Temperature in Fahrenheit
		    		if(this.id.compareTo("TemperatureSkinImperial@ZephyrBioHarness")==0){
		    			// The imperial temperature variants set interval 1000 explicitly, the same
		    			// as the base value.
		    			this.name = "Zephyr Skin Temperature °F"; this.shortname = "Temp°F"; this.unit = "°F"; this.interval=1000; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("TemperatureDeviceInternalImperial@ZephyrBioHarness")==0){
		    			this.name = "Zephyr Internal Device Temperature °F"; this.shortname = "Dev.Temp°F"; this.unit = "°F"; this.interval=1000; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("TemperatureDeviceInternalMinImperial@ZephyrBioHarness")==0){
		    			// The imperial statistics variants keep calculatevirtualinterval, matching
		    			// their Celsius counterparts.
		    			this.name = "Zephyr Internal Device Temperature °F Min/Interval"; this.shortname = "DT MIN°F"; this.unit = "°F"; this.interval=1000; this.decimals=1; this.calculatevirtualinterval=true;
		    		}else
		    		if(this.id.compareTo("TemperatureDeviceInternalMaxImperial@ZephyrBioHarness")==0){
		    			this.name = "Zephyr Internal Device Temperature °F Max/Interval"; this.shortname = "DT MAX°F"; this.unit = "°F"; this.interval=1000; this.decimals=1; this.calculatevirtualinterval=true;
		    		}else
		    		if(this.id.compareTo("TemperatureDeviceInternalAverageImperial@ZephyrBioHarness")==0){
		    			this.name = "Zephyr Internal Device Temperature °F Average/Interval"; this.shortname = "DT AVG°F"; this.unit = "°F"; this.interval=1000; this.decimals=1; this.calculatevirtualinterval=true;
		    		}else
		    		if(this.id.compareTo("TemperatureDeviceInternalStandardDeviationImperial@ZephyrBioHarness")==0){
		    			this.name = "Zephyr Internal Device Temperature °F Standard Deviation/Interval"; this.shortname = "DT STD°F"; this.unit = "°F"; this.interval=1000; this.decimals=1; this.calculatevirtualinterval=true;
		    		}else
		    		if(this.id.compareTo("TemperatureEstimatedCoreImperial@ZephyrBioHarness")==0){
		    			// Ends the imperial temperature group, with one decimal and no interval
		    			// flag.
		    			this.name = "Zephyr Estimated Core Temperature °F"; this.shortname = "Est.Temp°F"; this.unit = "°F"; this.interval=1000; this.decimals=1;
		    		}else
		    		//Zephyr HxM - Distance and/or Speed in imperial units
		    		if(this.id.compareTo("DistanceImperial@ZephyrHxM")==0){
		    			// Yards with one decimal, whereas the metre variant keeps 0.
		    			this.name = "Zephyr HxM Distance yd"; this.shortname = "Dist yd"; this.unit = "yd"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("SpeedImperial@ZephyrHxM")==0){
		    			this.name = "Zephyr HxM Instantaneous Speed ft/s"; this.shortname = "Speed"; this.unit = "ft/s"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("Z1HVIMDI")==0){
		    			// Numbered imperial entries share the shortname "Dist yd" or "Speed"
		    			// across all four numbers.
		    			this.id = "Z1HVIMDI"; this.name = "Zephyr HxM 1 Distance yd"; this.shortname = "Dist yd"; this.unit = "yd"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("Z1HVIMSP")==0){
		    			this.id = "Z1HVIMSP"; this.name = "Zephyr HxM 1 Instantaneous Speed ft/s"; this.shortname = "Speed"; this.unit = "ft/s"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("Z2HVIMDI")==0){
		    			this.id = "Z2HVIMDI"; this.name = "Zephyr HxM 2 Distance yd"; this.shortname = "Dist yd"; this.unit = "yd"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("Z2HVIMSP")==0){
		    			this.id = "Z2HVIMSP"; this.name = "Zephyr HxM 2 Instantaneous Speed ft/s"; this.shortname = "Speed"; this.unit = "ft/s"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("Z3HVIMDI")==0){
		    			this.id = "Z3HVIMDI"; this.name = "Zephyr HxM 3 Distance yd"; this.shortname = "Dist yd"; this.unit = "yd"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("Z3HVIMSP")==0){
		    			this.id = "Z3HVIMSP"; this.name = "Zephyr HxM 3 Instantaneous Speed ft/s"; this.shortname = "Speed"; this.unit = "ft/s"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("Z4HVIMDI")==0){
		    			this.id = "Z4HVIMDI"; this.name = "Zephyr HxM 4 Distance yd"; this.shortname = "Dist yd"; this.unit = "yd"; this.decimals=1;
		    		}else
		    		if(this.id.compareTo("Z4HVIMSP")==0){
		    			// Last numbered imperial entry.
		    			this.id = "Z4HVIMSP"; this.name = "Zephyr HxM 4 Instantaneous Speed ft/s"; this.shortname = "Speed"; this.unit = "ft/s"; this.decimals=1;
		    		}else
		    		//TI SensorTag - ambient and object temperature in Fahrenheit
		    		if(this.id.compareTo("TemperatureAmbientImperial@TISensorTag")==0){
			       		// One decimal in Fahrenheit, matching the Celsius branch.
			       		this.name = "TI SensorTag Ambient Temperature °F"; this.shortname = "Amb.Temp"; this.unit = "°F"; this.decimals=1;
			       	}else
			       	if(this.id.compareTo("TemperatureObjectImperial@TISensorTag")==0){
			       		this.name = "TI SensorTag Object Temperature °F"; this.shortname = "Obj.Temp"; this.unit = "°F"; this.decimals=1;
			       	}else
		    		//Sensordrone - Altitude in yards, IR and ambient Temperature in Fahrenheit
		    		if(this.id.compareTo("AltitudeImperial@SensorDrone")==0){
		    			// Yards with base decimals of 0.
		    			this.name = "Sensordrone Altitude yd"; this.shortname = "Alti"; this.unit = "yd"; 
		    		}else
		    		if(this.id.compareTo("TemperatureIRImperial@SensorDrone")==0){
		    			this.name = "Sensordrone IR Temperature °F"; this.shortname = "IR Temp"; this.unit = "°F";
		    		}else
		    		if(this.id.compareTo("TemperatureImperial@SensorDrone")==0){
		    			this.name = "Sensordrone Temperature °F"; this.shortname = "Temp"; this.unit = "°F";
		    		}else
		    		//OBD-II - Speed in Imperial units, ambient air temperature, intake air temperature and fuel rate in Imperial units 
		    		if(this.id.compareTo("SpeedImperial@OnBoardDiagnostics")==0){
		    			// Speed variant with unit text only. The value itself is not converted
		    			// here.
		    			this.name = "OBD Speed mi/h"; this.shortname = "Speed"; this.unit="mi/h"; 
		    		}else
		    		if(this.id.compareTo("TemperatureAmbientAirImperial@OnBoardDiagnostics")==0){
		    			this.name = "OBD ambient air temperature °F"; this.shortname = "ATemp"; this.unit="°F"; 
		    		}else
		    		if(this.id.compareTo("FuelRateImperial@OnBoardDiagnostics")==0){
		    			this.name = "OBD fuel rate gal/h"; this.shortname = "Fuel"; this.unit="gal/h"; 
		    		}else
		    		if(this.id.compareTo("TemperatureIntakeAirImperial@OnBoardDiagnostics")==0){
		    			// Intake temperature in Fahrenheit with base decimals.
		    			this.name = "OBD intake air temperature °F"; this.shortname = "ITemp"; this.unit = "°F";
		    		}else
		    		//Android - GPS values and temperatures in Imperial units
		    		if(this.id.compareTo("GPSAltitudeImperial@Android")==0){
		    			// The imperial GPS entries mirror their metric branches' decimals.
		    			this.name = "Android GPS Altitude ft"; this.shortname = "Alt";  this.unit = "ft";
		    		}else
		    		if(this.id.compareTo("GPSAccuracyImperial@Android")==0){
		    			this.name = "Android GPS Accuracy ft"; this.shortname = "Accuracy";  this.unit = "ft";
		    		}else
		    		if(this.id.compareTo("GPSSpeedImperial@Android")==0){
		    			this.name = "Android GPS Speed mph"; this.shortname = "Speed";  this.unit = "mph";  this.decimals = 1;
		    		}else
		    		if(this.id.compareTo("GPSDistanceImperial@Android")==0){
		    			// One decimal, as in the kilometre variant.
		    			this.name = "Android GPS Distance mi"; this.shortname = "Distance";  this.unit = "mi"; this.decimals = 1;
		    		}else
		    		if(this.id.compareTo("TemperatureAmbientImperial@Android")==0){
		    			this.name = "Android Ambient Temperature °F"; this.shortname = "Amb.Temp"; this.unit = "°F";
		    		}else
		    		if(this.id.compareTo("TemperatureDeviceImperial@Android")==0){
		    			this.name = "Android Device Temperature °F"; this.shortname = "Dev.Temp"; this.unit = "°F";
		    		}else
		    		//Armour39 Heart Rate monitors
		    		if(this.id.compareTo("A39HRMHR")==0){
		    			// Heart-rate set with generic texts and base interval.
		    			this.id = "A39HRMHR"; this.name = "Armour39 Heart Rate"; this.shortname = "HeartR"; this.unit = "bpm"; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
	    			}else 
		    		if(this.id.compareTo("A39HRMCD")==0){
		    			// Labels only.
		    			this.id = "A39HRMCD"; this.name = "Armour39 Contact Detected"; this.shortname = "Contact"; 
		    		}else
		    		if(this.id.compareTo("A39HRMRR")==0){
		    			// Zero interval, as for the other RR branches with this setting.
		    			this.id = "A39HRMRR"; this.name = "Armour39 RR Interval"; this.shortname = "RtoR"; this.unit = "ms"; this.interval=0; 
		    		}else
		    		if(this.id.compareTo("A39BAT")==0){
		    			// Battery set with its own wording.
		    			this.id = "A39BAT"; this.name = "Armour39 Battery Level"; this.shortname = "A39Batt"; this.unit = "%"; this.showalerts = true;
        	    		thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 10}, {10, 30}, {30, Double.POSITIVE_INFINITY}  };
        	    		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }  };
        	    		alerts = new String[] { "Armour39 battery critically low", "Armour39 battery low", "Armour39 battery normal"  };
	    			}else
			    	//Armour39 Workout system
		    		if(this.id.compareTo("A39WRKST")==0){
		    			// interval 5000 for each entry of this workout group.
		    			this.id = "A39WRKST"; this.name = "Armour39 Steps"; this.shortname = "Steps"; this.unit = "#"; this.interval = 5000;
		    		}else
			    	if(this.id.compareTo("A39WRKCA")==0){
			    		this.id = "A39WRKCA"; this.name = "Armour39 Calories"; this.shortname = "Calories"; this.unit = "cal"; this.interval = 5000;
		    		}else
			    	if(this.id.compareTo("A39WRKWP")==0){
			    		// Two decimals, with no unit set.
			    		this.id = "A39WRKWP"; this.name = "Armour39 WILLpower"; this.shortname = "WILLpwr"; this.interval = 5000; this.decimals=2;
		    		}else
			   		if(this.id.compareTo("A39WRKPO")==0){
			   			this.id = "A39WRKPO"; this.name = "Armour39 Posture"; this.shortname = "Posture"; this.interval = 5000;
		    		}else
			    	if(this.id.compareTo("A39WRKSR")==0){
			    		this.id = "A39WRKSR"; this.name = "Armour39 Stride Rate"; this.shortname = "Str.Rate"; this.interval = 5000; 
		    		}else
			    	if(this.id.compareTo("A39HRA")==0){
			    		// Heart-rate ranges with interval 5000. The same five bounds apply to an
			    		// averaged value.
			    		this.id = "A39HRA"; this.name = "Armour39 Average Heart Rate"; this.shortname = "Avg.HR"; this.unit = "bpm"; this.interval = 5000; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
	    			}else
		    		if(this.id.compareTo("A39SUMAV")==0){
		    			// Summary entries switch to interval 60000 but keep the same ranges and
		    			// texts.
		    			this.id = "A39SUMAV"; this.name = "Armour39 Summary Average Heart Rate"; this.shortname = "SumAvgHR"; this.unit = "bpm"; this.interval = 60000; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
	    			}else
		    		if(this.id.compareTo("A39SUMMA")==0){
		    			this.id = "A39SUMMA"; this.name = "Armour39 Summary Max Heart Rate"; this.shortname = "SumMaxHR"; this.unit = "bpm"; this.interval = 60000; this.showalerts = true; thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 60}, {60, 70}, {70, 85}, {85, 140}, {140, Double.POSITIVE_INFINITY}  };
	            		colors = new int[][] { { 0xFFFF0000, 0x3FFF0000 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFFFF00, 0x3FFFFF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
	            		alerts = new String[] { "heart rate critically low", "heart rate low", "heart rate normal", "heart rate high", "heart rate critically high" };
	    			}else
			    	if(this.id.compareTo("A39SUMTI")==0){
			    		// Seconds as unit, with no ranges.
			    		this.id = "A39SUMTI"; this.name = "Armour39 Summary Workout Time"; this.shortname = "SumTime"; this.unit = "s"; this.interval = 60000;
			    	}else
		    		if(this.id.compareTo("Picture@Camera")==0){
		    			// Column chart with interval 60000, like the daily-summary group earlier.
		    			this.name = "Camera picture"; this.shortname = "CameraPic"; this.unit=""; this.interval=60000; this.charttype = "Column"; 
		    		}else
		    		//Schiller FD12 ECG channels: 9 channels
		    		if(this.id.compareTo("SFDECGC1")==0){
		    			// Nine channel branches, identical except for the digit. interval 4 and
		    			// displaynumber false, but maxpoints stays at base 1000, unlike the 3000
		    			// of the earlier ECG branch.
		    			this.id = "SFDECGC1"; this.name = "Schiller FD12 ECG Channel 1";  this.shortname = "ECG C1"; this.interval = 4; this.displaynumber = false;
		    		}else
		    		if(this.id.compareTo("SFDECGC2")==0){
		    			this.id = "SFDECGC2"; this.name = "Schiller FD12 ECG Channel 2";  this.shortname = "ECG C2"; this.interval = 4; this.displaynumber = false;
		    		}else
		    		if(this.id.compareTo("SFDECGC3")==0){
		    			this.id = "SFDECGC3"; this.name = "Schiller FD12 ECG Channel 3";  this.shortname = "ECG C3"; this.interval = 4; this.displaynumber = false;
		    		}else
		    		if(this.id.compareTo("SFDECGC4")==0){
		    			this.id = "SFDECGC4"; this.name = "Schiller FD12 ECG Channel 4";  this.shortname = "ECG C4"; this.interval = 4; this.displaynumber = false;
		    		}else
		    		if(this.id.compareTo("SFDECGC5")==0){
		    			this.id = "SFDECGC5"; this.name = "Schiller FD12 ECG Channel 5";  this.shortname = "ECG C5"; this.interval = 4; this.displaynumber = false;
		    		}else
		    		if(this.id.compareTo("SFDECGC6")==0){
		    			this.id = "SFDECGC6"; this.name = "Schiller FD12 ECG Channel 6";  this.shortname = "ECG C6"; this.interval = 4; this.displaynumber = false;
		    		}else
		    		if(this.id.compareTo("SFDECGC7")==0){
		    			this.id = "SFDECGC7"; this.name = "Schiller FD12 ECG Channel 7";  this.shortname = "ECG C7"; this.interval = 4; this.displaynumber = false;
		    		}else
		    		if(this.id.compareTo("SFDECGC8")==0){
		    			this.id = "SFDECGC8"; this.name = "Schiller FD12 ECG Channel 8";  this.shortname = "ECG C8"; this.interval = 4; this.displaynumber = false;
		    		}else
		    		if(this.id.compareTo("SFDECGC9")==0){
		    			// Last channel.
		    			this.id = "SFDECGC9"; this.name = "Schiller FD12 ECG Channel 9";  this.shortname = "ECG C9"; this.interval = 4; this.displaynumber = false;
		    		}else
		    			//iNeedMD ECG
		    			if(this.id.compareTo("LeadV1@iNeedMDECG")==0){
        	    			// Lead branches use interval 2, the smallest non-zero interval in the
        	    			// ladder, and maxpoints 2600.
        	    			this.name = "iNeedMD ECG V1 Lead"; this.shortname = "ECG V1"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadV2@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG V2 Lead"; this.shortname = "ECG V2"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadV3@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG V3 Lead"; this.shortname = "ECG V3"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadV4@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG V4 Lead"; this.shortname = "ECG V4"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadV5@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG V5 Lead"; this.shortname = "ECG V5"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadV6@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG V6 Lead"; this.shortname = "ECG V6"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadI@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG I Lead"; this.shortname = "ECG I"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadII@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG II Lead"; this.shortname = "ECG II"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadIII@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG III Lead"; this.shortname = "ECG III"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadaVL@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG aVL Lead"; this.shortname = "ECG aVL"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadaVR@iNeedMDECG")==0){
        	    			this.name = "iNeedMD ECG aVR Lead"; this.shortname = "ECG aVR"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    			if(this.id.compareTo("LeadaVF@iNeedMDECG")==0){
        	    			// Last lead branch.
        	    			this.name = "iNeedMD ECG aVF Lead"; this.shortname = "ECG aVF"; this.interval=2; this.displaynumber = false; this.maxpoints=2600;
                		}else
		    				if(this.id.compareTo("LooseLeadV1@iNeedMDECG")==0){
            	    			// The loose-lead branches set ranges but leave showalerts at the
            	    			// base false.
            	    			this.name = "iNeedMD ECG Loose V1 Lead"; this.shortname = "Loose V1";
            	    			// Two rows split at 0.5, so 0 selects row 0 and 1 selects row 1.
            	    			// The color order is reversed relative to the data-OK branch
            	    			// earlier.
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		// Row 0 holds the OK text and row 1 the loose text, so a rise from
					    		// 0 to 1 makes chkForAlert return 1.
					    		alerts = new String[] { "Lead V1 OK", "Lead V1 loose"  };
                			}else
		    				if(this.id.compareTo("LooseLeadV2@iNeedMDECG")==0){
            	    			this.name = "iNeedMD ECG Loose V2 Lead"; this.shortname = "Loose V2";
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		alerts = new String[] { "Lead V2 OK", "Lead V2 loose"  };
                			}else
		    				if(this.id.compareTo("LooseLeadV3@iNeedMDECG")==0){
            	    			this.name = "iNeedMD ECG Loose V3 Lead"; this.shortname = "Loose V3";
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		alerts = new String[] { "Lead V3 OK", "Lead V3 loose"  };
                			}else
		    				if(this.id.compareTo("LooseLeadV4@iNeedMDECG")==0){
            	    			this.name = "iNeedMD ECG Loose V4 Lead"; this.shortname = "Loose V4";
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		alerts = new String[] { "Lead V4 OK", "Lead V4 loose"  };
                			}else
		    				if(this.id.compareTo("LooseLeadV5@iNeedMDECG")==0){
            	    			this.name = "iNeedMD ECG Loose V5 Lead"; this.shortname = "Loose V5";
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		alerts = new String[] { "Lead V5 OK", "Lead V5 loose"  };
                			}else
		    				if(this.id.compareTo("LooseLeadV6@iNeedMDECG")==0){
            	    			this.name = "iNeedMD ECG Loose V6 Lead"; this.shortname = "Loose V6";
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		alerts = new String[] { "Lead V6 OK", "Lead V6 loose"  };
                			}else
		    				if(this.id.compareTo("LooseLeadLL@iNeedMDECG")==0){
            	    			this.name = "iNeedMD ECG Loose LL Lead"; this.shortname = "Loose LL";
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		alerts = new String[] { "Lead LL OK", "Lead LL loose"  };
                			}else
		    				if(this.id.compareTo("LooseLeadLA@iNeedMDECG")==0){
            	    			this.name = "iNeedMD ECG Loose LA Lead"; this.shortname = "Loose LA";
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		alerts = new String[] { "Lead LA OK", "Lead LA loose"  };
                			}else
		    				if(this.id.compareTo("LooseLeadRA@iNeedMDECG")==0){
            	    			this.name = "iNeedMD ECG Loose RA Lead"; this.shortname = "Loose RA";
            	    			thresholds = new double[][] { {Double.NEGATIVE_INFINITY, 0.5}, {0.5, Double.POSITIVE_INFINITY}  };
		                		colors = new int[][] { { 0xFF00FF00, 0x3F00FF00 }, { 0xFFFF0000, 0x3FFF0000 }  };
					    		// Last loose-lead branch, with the same split and colors.
					    		alerts = new String[] { "Lead RA OK", "Lead RA loose"  };
                			}else
		    			if(this.id.compareTo("BatteryVoltage@iNeedMDECG")==0){
        	    			// Two decimals for voltage.
        	    			this.name = "iNeedMD ECG Battery Voltage"; this.shortname = "Battery"; this.unit = "V"; this.decimals = 2;
                		}else
		    			if(this.id.compareTo("Temperature@iNeedMDECG")==0){
        	    			// Celsius unit with base decimals.
        	    			this.name = "iNeedMD ECG Temperature"; this.shortname = "Temp"; this.unit = "°C";
                		}else
        		    //ActivePERS sensors: battery level, panic, fall, clear alarm, total steps
        			if(this.id.compareTo("BatteryLevel@ActivePERS")==0){
        	    			// interval 60000 and no unit, so the base empty unit is kept.
        	    			this.name = "ActivePERS Battery Level"; this.shortname = "Battery"; this.interval=60000;
        	    	}else
        			if(this.id.compareTo("Panic@ActivePERS")==0){
    	    			// Point chart with interval 60000. The fall and clear-alarm branches below
    	    			// match it.
    	    			this.name = "ActivePERS Panic"; this.shortname = "Panic"; this.interval=60000; this.charttype = "Point"; 
    	    		}else
        			if(this.id.compareTo("FallDetected@ActivePERS")==0){
    	    			this.name = "ActivePERS Fall Detected"; this.shortname = "Fall"; this.interval=60000; this.charttype = "Point";
    	    		}else
        			if(this.id.compareTo("ClearAlarm@ActivePERS")==0){
    	    			this.name = "ActivePERS Clear Alarm"; this.shortname = "ClrAlarm"; this.interval=60000; this.charttype = "Point";
    	    		}else
        			if(this.id.compareTo("TotalSteps@ActivePERS")==0){
    	    			// decimals=0 restates the base value.
    	    			this.name = "ActivePERS Total Steps"; this.shortname = "TotSteps"; this.unit = "#"; this.interval=60000; this.decimals=0;
    	    		}else
    	    		//ECG signal from VC HealthPatch
        			if(this.id.compareTo("ECG@VCHealthPatch")==0){
            			// interval 8, displaynumber false and two decimals.
            			this.name = "VC HealthPatch ECG Signal"; this.shortname = "ECG"; this.unit = "mV"; this.interval = 8; this.displaynumber = false; this.decimals=2;                		
                	}else
                	//Battery level from VC HealthPatch
        			if(this.id.compareTo("BatteryLevel@VCHealthPatch")==0){
            			// interval 4000, shared by several patch entries below.
            			this.name = "VC HealthPatch Battery Level"; this.shortname = "Batt.lvl"; this.unit = "%"; this.interval = 4000;                		
                	}else
        			if(this.id.compareTo("HeartRate@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Heart Rate"; this.shortname = "HeartR"; this.unit = "bpm"; this.interval = 4000;                		
                	}else
                	if(this.id.compareTo("StepCount@VCHealthPatch")==0){
            			// No interval is set, so the base 1000 applies, unlike most neighbouring
            			// entries.
            			this.name = "VC HealthPatch Step Count"; this.shortname = "Steps"; this.unit = "#";                		
                	}else
                	if(this.id.compareTo("Activity@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Activity"; this.shortname = "Activity";                		
                	}else
                	if(this.id.compareTo("StressLevel@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Stress Level"; this.shortname = "Stress"; this.unit = "%";  this.interval = 4000;                		
                	}else
                	if(this.id.compareTo("EnergyExpenditureRate@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Energy Expenditure Rate"; this.shortname = "EnergyER"; this.unit = "kCal/h";  this.interval = 4000;                		
                	}else
                	if(this.id.compareTo("EnergyExpended@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Energy Expended"; this.shortname = "EnergyEx"; this.unit = "kCal";  this.interval = 4000;                		
                	}else
                	if(this.id.compareTo("Impedance@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Impedance"; this.shortname = "Impedance"; this.unit = "au";  this.interval = 4000;                		
                	}else
                	if(this.id.compareTo("Posture@VCHealthPatch")==0){
            			// Labels only. This posture entry has no ranges, unlike the five-row
            			// posture branch earlier.
            			this.name = "VC HealthPatch Posture"; this.shortname = "Posture";                		
                	}else
                	if(this.id.compareTo("AccelerometerX@VCHealthPatch")==0){
            			// interval 32 for all three axes, with unit "mg".
            			this.name = "VC HealthPatch Accelerometer X"; this.shortname = "Acc.X"; this.unit = "mg";  this.interval = 32;                		
                	}else
                	if(this.id.compareTo("AccelerometerY@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Accelerometer Y"; this.shortname = "Acc.Y"; this.unit = "mg";  this.interval = 32;                		
                	}else
                	if(this.id.compareTo("AccelerometerZ@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Accelerometer Z"; this.shortname = "Acc.Z"; this.unit = "mg";  this.interval = 32;                		
                	}else
                	if(this.id.compareTo("RespirationRate@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Respiration Rate"; this.shortname = "Respir."; this.unit = "bpm";  this.interval = 4000;                		
                	}else
                	if(this.id.compareTo("RtoR@VCHealthPatch")==0){
            			// interval 750, as for RR elsewhere, but without ranges.
            			this.name = "VC HealthPatch RR Interval"; this.shortname = "RtR"; this.unit = "ms";  this.interval = 750;                		
                	}else
                	if(this.id.compareTo("SkinTemperature@VCHealthPatch")==0){
            			this.name = "VC HealthPatch Skin Temperature"; this.shortname = "SkinTemp"; this.unit = "°C";  this.interval = 4000; this.decimals=1;
                	}else
                	if(this.id.compareTo("FallEvent@VCHealthPatch")==0){
            			// Point chart with interval 60000.
            			this.name = "VC HealthPatch Fall Event"; this.shortname = "Fall"; this.interval = 60000; this.charttype = "Point";               		
                	}else
                	if(this.id.compareTo("GlucoseLevel@MyGlucoHealth")==0){
            			// One decimal and point chart. The event branch below keeps 0 decimals.
            			this.name = "MyGlucoHealth Glucose Level"; this.shortname = "Glucose"; this.unit = "mmol/L"; this.interval = 60000; this.decimals=1; this.charttype = "Point";              		
                	}else
                	if(this.id.compareTo("GlucoseEvent@MyGlucoHealth")==0){
            			this.name = "MyGlucoHealth Glucose Event"; this.shortname = "Event"; this.interval = 60000; this.charttype = "Point";               		
                	}else
                	if(this.id.compareTo("DailySteps@ActivePERS")==0){
                		// The last four branches differ only in name and shortname.
                		this.name = "ActivePERS Daily Steps"; this.shortname = "D.Steps"; this.unit = "#"; this.charttype = "Point"; this.interval = 60000; this.decimals=0;           		
                	}else
                	if(this.id.compareTo("WeeklySteps@ActivePERS")==0){
                		this.name = "ActivePERS Weekly Steps"; this.shortname = "W.Steps"; this.unit = "#"; this.charttype = "Point"; this.interval = 60000; this.decimals=0;               		
                	}else
                	if(this.id.compareTo("MonthlySteps@ActivePERS")==0){
                		this.name = "ActivePERS Monthly Steps"; this.shortname = "M.Steps"; this.unit = "#"; this.charttype = "Point"; this.interval = 60000; this.decimals=0;               		
                	}else
                	if(this.id.compareTo("YearlySteps@ActivePERS")==0){
                		// Final branch with no trailing else. An id that matches nothing falls
                		// through here with the base values still in place.
                		this.name = "ActivePERS Yearly Steps"; this.shortname = "Y.Steps"; this.unit = "#"; this.charttype = "Point"; this.interval = 60000; this.decimals=0;               		
                	}
    }
    
    //checks if a threshold boundary has been crossed since the previous value;
    //returns the index of the newly entered range, or -1 if no boundary was crossed
    public int chkForAlert(double newVal){
    	// -1 means no crossing. It is also returned when thresholds is null, in which case prevVal
    	// is not updated.
    	int index=-1;
    	// Guards only against null. With an empty array both loops are skipped, the result is -1,
    	// and prevVal is still updated.
    	if(thresholds!=null){
	    	// Upward pass: for each upper bound that newVal exceeds but prevVal does not, the
	    	// candidate is the row above, i+1. The ascending loop keeps the last one, so a jump
	    	// reports the highest row entered. With heart-rate bounds and prevVal 0, newVal 75
	    	// passes 60 and 70, so index ends at 2. Every defaults set ends with +Infinity, which
	    	// is never exceeded, so i+1 stays inside those arrays.
	    	for(int i=0; i<thresholds.length; i++) if(prevVal<=thresholds[i][1] && newVal>thresholds[i][1]) index=i+1;
	    	// Downward pass: a bound at or below prevVal and above newVal marks row i as entered,
	    	// and iterating from the top keeps the lowest. The passes exclude each other because
	    	// one needs newVal greater than prevVal and the other smaller, so equal values return
	    	// -1. prevVal 75 and newVal 65 cross only 70, giving 1.
	    	for(int i=thresholds.length-1; i>=0; i--) if(prevVal>=thresholds[i][1] && newVal<thresholds[i][1]) index=i;
	    	// Updated after both passes so that each compares against the same previous value. The
	    	// next call then measures from this one.
	    	prevVal=newVal;
    	}
    	// A value resting exactly on a bound counts as the lower row, which matches getColor's use
    	// of <= on the same bound.
    	return index;
    }
    
    /**
     * alertblock must be a valid row. Passing -1 from chkForAlert directly throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getAlertTxt(int alertblock){ return alerts[alertblock]; }
    
    /**
     * Returns the foreground column of the row. No method here returns column 1.
     */
    public int getAlertCol(int alertblock){ return colors[alertblock][0]; }
    
    /**
     * After a load this may differ from the constructor argument, since loadProperties takes the
     * id from the file.
     */
    public String getId(){ return id; }
    
    public String getXMLLocation(){
    	// The path is rebuilt on every call, so it follows any change to id. The id goes into the
    	// file name unchanged, including characters such as "@".
    	return Environment.getExternalStorageDirectory().toString()+"/SenseView/"+sensorPropertiesDir+"/"+id+".xml";
    }
    
    //checks if a configuration XML file exists for this sensor
    public boolean xmlExists(){
    	// Tests the path only. An existing file that cannot be read or parsed still returns true,
    	// and loadProperties then falls back in its catch.
    	File senXML=new File(getXMLLocation());
    	return senXML.exists();
    }
    
    //changes the sensor color display scheme and saves it to the XML file
    public void changeSensorColoring(boolean overwriteIfXMLFileAlreadyExists, double[][] thresholds, int[][] colors, String[] alerts){
    	// Writes when no file exists, or unconditionally when overwrite is requested; otherwise
    	// the call does nothing.
    	if(!xmlExists() || overwriteIfXMLFileAlreadyExists){
	    	//modify only if we are forced to (overwrite) or the file does not exist - we don't want to modify the users settings!
	    	SenseViewSensorProperties sp=new SenseViewSensorProperties(this.id, this.default_color);
	    	// A separate instance loads the current file or defaults, so fields other than the
	    	// three arrays are saved as they are on disk, not as edited on this object. This
	    	// object's arrays are untouched until a new instance is made. The passed arrays are
	    	// stored by reference and must be equal in length for the save loop.
	    	sp.thresholds = thresholds; sp.colors = colors; sp.alerts = alerts;
	    	// saveProperties swallows its errors, so this method gives no sign of failure either.
	    	sp.saveProperties();
    	}
    }
    
    public void changeSensorColoring(boolean overwriteIfXMLFileAlreadyExists, int color, int bgcolor){
    		// Wraps one -Infinity to +Infinity row, so every finite value gets color. bgcolor is
    		// stored alongside it, the alert text is empty, and chkForAlert cannot report a
    		// crossing for this set.
    		changeSensorColoring(overwriteIfXMLFileAlreadyExists, new double[][] { {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY} }, new int[][] { { color, bgcolor } }, new String[] { "" });
    }
    
    //returns the color for a given value
    public int getColor(double value){
    	// default_color is returned when no upper bound is at or above value. With a trailing
    	// +Infinity row that happens only for NaN, since every comparison with NaN is false, or
    	// for an empty thresholds array.
    	int col=this.default_color;
    	// The first match wins, so rows must be in ascending upper-bound order. With bounds 10, 30
    	// and +Infinity, a value of 10 picks row 0 and 10.5 picks row 1. Unlike chkForAlert, this
    	// loop has no null check on thresholds.
    	for(int i = 0; i<thresholds.length; i++)
    		if(value<=thresholds[i][1]){col = colors[i][0]; break;}
    	// Only column 0 of the matched row is returned, the same value getAlertCol gives for that
    	// row.
    	return col;
    }
}
