package com.renvovo.mobile.android.lib.xml.rest;

import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * API Response XML processing
 * 
 */
public class RestResponseXMLPuller
{
	/**
	 * DOTALL with a greedy .* lets status="ok" match anywhere after an opening rsp tag, across
	 * lines and in later elements; "OK" matches too.
	 */
	private static Pattern m_okStatusPattern = Pattern.compile("<\\s*rsp.*status\\s*=\\s*\"ok\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Code must be the first attribute after "error" and made only of decimal digits.
	 */
	private static Pattern m_errorCodePattern = Pattern.compile("<\\s*error\\s+code\\s*=\\s*\"(\\d+)\"\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * With several message elements, the greedy .* captures from the first opening tag to the last
	 * closing tag, inner tags included.
	 */
	private static Pattern m_errorMessagePattern = Pattern.compile("<\\s*message\\s*>(.*)<\\s*/\\s*message\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Check if the xml status is "ok"
	 * @param in_responseXML The XML response from the server
	 * @return true if "ok"; else false
	 */
	public static boolean isResponseStatusOk(String in_responseXML) 
	{
		Matcher m = m_okStatusPattern.matcher(in_responseXML);
		return m.find();
	}

	/**
	 * Get error code
	 * @param in_responseXML The XML response from the server
	 * @return code or -1 if unknown
	 */
	public static int getErrorCode(String in_responseXML)
	{
		// Stays -1 when no error element matches, or when the digits overflow int, e.g.
		// "99999999999".
		int errorCode = -1;
		
		try
		{
			Matcher m = m_errorCodePattern.matcher(in_responseXML);
			if (m.find())
			{
				String codeStr = m.group(1);
				errorCode = Integer.parseInt(codeStr);
			}
		}
		catch(NumberFormatException e)
		{
			// nothing to do
		}
		
		return errorCode;
	}
	
	/**
	 * Get error message
	 * @param in_responseXML The XML response from the server
	 * @return message or ""; won't be null
	 */
	public static String getErrorMessage(String in_responseXML)
	{
		String errorMsg = "";
		
		Matcher m = m_errorMessagePattern.matcher(in_responseXML);
		if (m.find())
		{
			// The captured text is returned as is, without unescaping.
			errorMsg = m.group(1);
		}
		return errorMsg;
	}
	
	/**
	 * Collects the unescaped attributes of the pushed entity element
	 * @param in_pushXML The pushed XML
	 * @return attribute names mapped to their values
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Map<String, String> parsePush(String in_pushXML) throws XmlPullParserException, IOException
	{
		Map<String, String> actionAttributes = new HashMap<String, String>();
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		// parse the incoming XML file with XmlPullParser
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(in_pushXML));
		
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			// parse out all elements
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = xpp.getName();
				// Attributes of every matching element go into one map, so a repeated name keeps
				// the last value.
				if (tagName.equalsIgnoreCase(Entity.getEntityName(Entity.ALARM)))
				{
					for (int i = 0; i < xpp.getAttributeCount(); ++i)
					{
						String attr = xpp.getAttributeName(i);
						String value = xpp.getAttributeValue(i);
						String formattedValue = XMLUtils.xmlUnEscape(value);
						actionAttributes.put(attr, formattedValue);
					}
				}
			}

			eventType = xpp.next();
		}

		// Empty when no matching element appears.
		return actionAttributes;
	}

}
