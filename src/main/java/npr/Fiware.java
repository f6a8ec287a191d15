/*
 * Builds a Fiware context-update request for one entity and posts it over HTTP. The constructor or
 * setters hold the entity type, id, pattern flag, attribute values and endpoint URL.
 * createWriteMsg turns these, plus a gateway and camera id, into a JSON body with a
 * contextElements array and an APPEND update action. writeToFiware sends that body as a POST and
 * then disconnects.
 */
package npr;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class Fiware
{
	private String type;
	private String id;
	private boolean isPattern;
	private String[] attributes;
	private String url;
	
	public Fiware(String type, String id, boolean isPattern, String[] attributes, String url)
	{
		this.type = type;
		this.id = id;
		this.isPattern = isPattern;
		// The array is kept by reference, so changes the caller makes to it later show up in the
		// next message.
		this.attributes = attributes;
		this.url = url;
	}
	
	public void writeToFiware(String gatewayid, String cameraid) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Output must be enabled before getOutputStream is called, or the connection will not hand
		// out a body stream.
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("ACCEPT", "application/json");
		con.setRequestMethod("POST");
		try (OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream()))
		{
			String output = createWriteMsg(gatewayid, cameraid);
			out.write(output);
			out.flush();
			// Reading the response code makes the request complete and waits for the server's
			// reply; neither the status nor the reply body is used afterwards.
			con.getResponseCode();
		}
		finally
		{
			con.disconnect();
		}
	}
	
	/**
	 * Expects at least four attributes: indices 0 to 3 fill plate-number, image-name, confidence
	 * and time-date. Gateway and camera come from the parameters, so any further array entries are
	 * ignored. Quotes and backslashes in values are escaped, and isPattern is written as a quoted
	 * string such as "false".
	 */
	public String createWriteMsg (String gatewayid, String cameraid)
	{
		String output = "{ "
		+ "\"contextElements\":"
		+"[{ "
		+"\"type\":\""+quote(getType())+"\","
		+"\"isPattern\":\""+getIsPattern() +"\","
		+"\"id\":\""+quote(getID())+"\", "
		+"\"attributes\":["
		+"{\"name\":\"" +"plate-number"+"\",\"type\":\"string\",\"value\":\"" +quote(attributes[0])+"\"},"
		+"{\"name\":\"" +"image-name"+"\",\"type\":\"string\",\"value\":\"" +quote(attributes[1])+"\"},"
		+"{\"name\":\"" +"confidence"+"\",\"type\":\"float\",\"value\":\"" +quote(attributes[2])+"\"},"
		+"{\"name\":\"" +"time-date"+"\",\"type\":\"string\",\"value\":\"" +quote(attributes[3])+"\"},"
		+"{\"name\":\"" +"gateway"+"\",\"type\":\"string\",\"value\":\"" +quote(gatewayid)+"\"},"
		+"{\"name\":\"" +"camera"+"\",\"type\":\"string\",\"value\":\"" +quote(cameraid)+"\"}"
		+"]"
		+"}],"
		+" \"updateAction\":\"APPEND\"}";
		return output;
	}
	
	private static String quote(String value)
	{
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again; for example a"b\c becomes a\"b\\c. A null value throws NullPointerException.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getID()
	{
		return id;
	}
	
	public boolean getIsPattern()
	{
		return isPattern;
	}
	
	public String[] getAttributes()
	{
		return attributes;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	
	public void setID(String id)
	{
		this.id = id;
	}
	
	
	public void setIsPattern(boolean isPattern)
	{
		this.isPattern = isPattern;
	}
	
	public void setAttributes(String[] attributes)
	{
		this.attributes = attributes;
	}
}
