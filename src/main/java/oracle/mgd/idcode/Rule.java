/*
 * Holds one tag-data-translation rule and applies it to an IDCode. eval dispatches on the prefix
 * of the function text to LENGTH, SUBSTR, CONCAT, GS1CHECKSUM or TABLELOOKUP, and each reads named
 * fields from the IDCode and stores its result under newFieldName. Arguments are taken from the
 * function text by stripping the function name and parentheses and splitting on commas.
 * TABLELOOKUP instead evaluates tableXPath against lookup-table XML that is held as CLOBs in a map
 * keyed by lowercased URI. Static helpers set or clear JVM-wide proxy system properties.
 */
package oracle.mgd.idcode;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import oracle.mgd.idcode.exceptions.TDTRuleEvaluationFailed;
import oracle.sql.CLOB;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Rule
{
  /**
   * Compared case-sensitively against type by isExtract; any other type value counts as not
   * extract.
   */
  public static String RULE_TYPE_EXTRACT = "EXTRACT";
  public static String RULE_TYPE_FORMAT = "FORMAT";
  String type;
  String inputFormat;
  int seq;
  String newFieldName;
  String characterSet;
  String function;
  String tableURI;
  /**
   * XPath for TABLELOOKUP in which $1, $2 and so on stand for the fields named in tableParams.
   */
  String tableXPath;
  /**
   * Space-separated field names; the n-th name supplies the value for $n in tableXPath.
   */
  String tableParams;

  public Rule(String type, String inputFormat, int seq, String newFieldName, String characterSet, String function, String tableURI, String tableXPath, String tableParams)
  {
    this.type = type;
    this.inputFormat = inputFormat;
    this.seq = seq;
    this.newFieldName = newFieldName;
    this.characterSet = characterSet;
    this.function = function;
    this.tableURI = tableURI;
    this.tableXPath = tableXPath;
    this.tableParams = tableParams;
  }

  public boolean isExtract() {
    return this.type.equals(RULE_TYPE_EXTRACT);
  }

	/**
	 * With override false, a rule whose target field is already set is skipped. A failure is
	 * rethrown only when the field was absent before; if it existed, the error is swallowed and
	 * the old value kept. Only TDTRuleEvaluationFailed is caught, so runtime exceptions such as
	 * NumberFormatException or StringIndexOutOfBoundsException pass straight out.
	 */
	public void eval(IDCode epc, boolean override, Map lookupTableContents, Map lookupTableUseLocals)
		throws TDTRuleEvaluationFailed
	{
		boolean fieldExists = epc.getField(this.newFieldName) != null;

		//If override==false, then only apply the rule if the field does not already exist
		if (override || !fieldExists)
		{
			try
			{
				// Dispatch is by the prefix of the function text, e.g. "SUBSTR(x,1)" goes to
				// evalSUBSTR; text matching no prefix is reported as an unknown rule.
				if (function.startsWith("TABLELOOKUP")) {
					evalTABLELOOKUP(epc, lookupTableContents, lookupTableUseLocals); return;
				}
				if (function.startsWith("LENGTH")) {
					evalLENGTH(epc); return;
				}
				if (function.startsWith("SUBSTR")) {
					evalSUBSTR(epc); return;
				}
				if (function.startsWith("CONCAT")) {
					evalCONCAT(epc); return;
				}
				if (function.startsWith("GS1CHECKSUM")) {
					evalGS1CHECKSUM(epc); return;
				}

				throw new TDTRuleEvaluationFailed("Unknown rule: " + function);
			}
			catch (TDTRuleEvaluationFailed ex)
			{
				if (!fieldExists) {
					ex.printStackTrace();
					throw new TDTRuleEvaluationFailed(ex.getMessage());
				}
			}
		}
	}
  /**
   * Computes a GS1 check digit by weighting characters at even indexes, counting from the left, by
   * 3. For "0614141" the weighted sum is 23, giving (10 + (-23 % 10)) % 10 = 7, and a sum that is a
   * multiple of 10 gives 0. Every character must be a decimal digit; otherwise
   * NumberFormatException leaves eval unwrapped.
   */
  private void evalGS1CHECKSUM(IDCode epc) throws TDTRuleEvaluationFailed {
    // replaceAll removes every ')', so "GS1CHECKSUM(gtin)" yields the field name gtin.
    String fieldName = this.function.replaceFirst("GS1CHECKSUM\\(", "").replaceAll("\\)", "");
    String fieldValue = epc.getField(fieldName);
    if (fieldValue == null) {
      throw new TDTRuleEvaluationFailed("Unable to find value for parameter " + fieldName + " during GS1CHECKSUM rule evaluation");
    }

    char[] chars = fieldValue.toCharArray();
    int checkDig = 0;
    for (int i = 0; i < chars.length; i++) {
      if (i % 2 == 0)
        checkDig -= 3 * Integer.parseInt(chars[i] + "");
      else {
        checkDig -= Integer.parseInt(chars[i] + "");
      }
    }
    if (checkDig >= 0)
      checkDig %= 10;
    else {
      checkDig = (10 + checkDig % 10) % 10;
    }

    epc.addField(this.newFieldName, checkDig + "");
  }

  private void evalLENGTH(IDCode epc)
    throws TDTRuleEvaluationFailed
  {
    // Stores the character count as decimal text, e.g. a field holding "0614141" gives "7".
    String fieldName = this.function.replaceFirst("LENGTH\\(", "").replaceAll("\\)", "");
    String fieldValue = epc.getField(fieldName);
    if (fieldValue == null) {
      throw new TDTRuleEvaluationFailed("Unable to find value for parameter " + fieldName + " during LENGTH rule evaluation");
    }

    epc.addField(this.newFieldName, fieldValue.length() + "");
  }

  private void evalSUBSTR(IDCode epc)
    throws TDTRuleEvaluationFailed
  {
    // The third argument is a length, not an end index: SUBSTR(f,2,3) on "0614141" takes indexes 2
    // to 4 and gives "141". Tokens are not trimmed, so the numeric arguments must have no
    // surrounding spaces.
    String commaSeparatedParams = this.function.replaceFirst("SUBSTR\\(", "").replaceAll("\\)", "");
    StringTokenizer tok = new StringTokenizer(commaSeparatedParams, ",");
    if (tok.countTokens() == 3) {
      String fieldName = tok.nextToken();
      int beginIndex = Integer.parseInt(tok.nextToken());
      int endIndex = beginIndex + Integer.parseInt(tok.nextToken());
      String fieldValue = epc.getField(fieldName);

      if (fieldValue != null) {
        epc.addField(this.newFieldName, fieldValue.substring(beginIndex, endIndex));
      }
      else
        throw new TDTRuleEvaluationFailed("Unable to find value for parameter " + fieldName + " during SUBSTR rule evaluation");
    }
    else if (tok.countTokens() == 2) {
      String fieldName = tok.nextToken();
      int beginIndex = Integer.parseInt(tok.nextToken());
      String fieldValue = epc.getField(fieldName);

      if (fieldValue != null)
        epc.addField(this.newFieldName, fieldValue.substring(beginIndex));
      else
        throw new TDTRuleEvaluationFailed("Unable to find value for parameter " + fieldName + " during SUBSTR rule evaluation");
    }
    else {
      throw new TDTRuleEvaluationFailed("The SUBSTR function must contain two or three arguments");
    }
  }

  private void evalCONCAT(IDCode epc)
    throws TDTRuleEvaluationFailed
  {
    // Joins the fields in argument order, e.g. CONCAT(a,b) with a="12" and b="34" gives "1234". A
    // missing field aborts before anything is added, and "CONCAT()" stores an empty string.
    String commaSeparatedParams = this.function.replaceFirst("CONCAT\\(", "").replaceAll("\\)", "");
    StringTokenizer tok = new StringTokenizer(commaSeparatedParams, ",");
    String s = "";
    while (tok.hasMoreTokens()) {
      String fieldName = tok.nextToken();
      String fieldValue = epc.getField(fieldName);
      if (fieldValue != null)
        s = s + fieldValue;
      else {
        throw new TDTRuleEvaluationFailed("Unable to find value for parameter " + fieldName + " during CONCAT rule evaluation");
      }

    }

    epc.addField(this.newFieldName, s);
  }
  
/**
 * System properties are process-wide, so this clears the proxy for all code in the JVM that reads
 * these keys.
 */
public static void removeProxy() 
 {
    System.getProperties().put("proxySet",	"false");

    System.getProperties().remove("proxyPort");
    System.getProperties().remove("proxyHost");
}

/**
 * Sets proxySet, proxyHost and proxyPort in the JVM-wide system properties.
 */
public static void setProxy(String proxyHost, String proxyPort)
{
System.getProperties().put("proxySet",	"true");
System.getProperties().put("proxyPort", proxyPort);
       System.getProperties().put("proxyHost", proxyHost);    
}


  private void evalTABLELOOKUP(IDCode epc, Map lookupTableContents, Map lookupTableUseLocals)
    throws TDTRuleEvaluationFailed
  {
    // Only the number of arguments is checked; the table URI, XPath and parameters themselves come
    // from the rule's own fields.
    String fields = this.function.replaceFirst("TABLELOOKUP\\(", "");
    StringTokenizer fieldsTok = new StringTokenizer(fields, ",");

    if (fieldsTok.countTokens() != 4) {
      throw new TDTRuleEvaluationFailed("Invalid TABLELOOKUP function format; must contain 4 parameters");
    }
    
    String finalXPath = this.tableXPath;
    // Each $n in tableXPath, with or without matching quotes around it, becomes the XPath variable
    // $pn, bound to the value of the field named by the n-th tableParams entry. E.g. tableParams
    // "a b" with //row[@k='$1']/@v becomes //row[@k=$p1]/@v, with p1 set to field a. The (?![0-9])
    // lookahead keeps $1 from matching inside $10. Field values are passed as variable values
    // rather than spliced into the expression text.
    String[] tableParamsParsed = this.tableParams.split(" ");
    final Map paramValues = new HashMap();
    for (int i = 0; i < tableParamsParsed.length; i++) {
      String varName = "p" + (i + 1);
      String pattern = "(['\"]?)\\$" + (i + 1) + "(?![0-9])\\1";
      finalXPath = finalXPath.replaceAll(pattern, "\\$" + varName);
      paramValues.put(varName, epc.getField(tableParamsParsed[i]));
    }
    
    // Lowercased to match the keys that setLookupTable stores.
    String uri = this.tableURI.toLowerCase();
    InputStream is = getLocalContentStream(lookupTableContents, uri);
	if (is == null) throw new TDTRuleEvaluationFailed("Getting the content of the lookup table failed."); 
	try {
	  Document doc = IDCodeTranslator.inputStreamToDocument(is);
	  XPathFactory xPathFactory = XPathFactory.newInstance();
	  disallowDTD(xPathFactory);
	  XPath xPath = xPathFactory.newXPath();
	  xPath.setXPathVariableResolver(new XPathVariableResolver() {
	    public Object resolveVariable(QName variableName) {
	      return paramValues.get(variableName.getLocalPart());
	    }
	  });
	  XPathExpression expression = xPath.compile(finalXPath);
	  NodeList nl = (NodeList)expression.evaluate(doc, XPathConstants.NODESET);
	  // Takes the value of the first matched node; attribute and text nodes give their content.
	  // When nothing matches, the resulting exception is reported as TDTRuleEvaluationFailed.
	  String returnedVal = nl.item(0).getNodeValue();
	  epc.addField(this.newFieldName, returnedVal);
	} catch (Exception ex) {
		ex.printStackTrace();
		throw new TDTRuleEvaluationFailed(ex.getClass() + " " + ex.getMessage());
	}	
  }

  private static void disallowDTD(XPathFactory factory) {
	    try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
		}
	  }
   
  /**
   * True unless the URI's flag is "N" in any case after trimming; a URI with no flag counts as
   * true.
   */
  private boolean useLocal(Map lookupTableUseLocals, String uri)
  {
    String v = (String)lookupTableUseLocals.get(uri);
    if ((v != null) && (v.trim().equalsIgnoreCase("N"))) return false;
     
    return true;
  }
  
  /**
   * Returns null when the map is null, the URI has no entry, or the CLOB cannot be read;
   * evalTABLELOOKUP turns a null result into a rule failure.
   */
  private InputStream getLocalContentStream(Map lookupTableContents, String uri)
  {
    InputStream is = null;
    
    if (lookupTableContents != null)
    {     
      CLOB content = (CLOB)lookupTableContents.get(uri);
      if (content != null)
      {  
        try
        {
          is = content.getAsciiStream(); 
        }
        catch (SQLException ex)
        {
          ex.printStackTrace();
        }
      }
    }
    
    return is;
  }
}
