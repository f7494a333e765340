/*
 * Keeps a static registry of CategoryTranslator objects keyed by category id and routes parse,
 * format and translate calls to the one registered for a category, throwing TDTCategoryNotFound
 * when none is. A category must be loaded before it can be used, through a refreshCategory
 * overload (from database CLOBs and ARRAYs, or from file names) or through refreshCategories (from
 * a directory and XSD named in the config resource bundle). Lookup-table contents and use-local
 * flags passed with the database calls build up in two shared static maps keyed by lowercased URL.
 * Those maps are handed to the translator and to Parser. The class also converts a version 0.04
 * source tag-data-translation document into the TagDataTranslation form used here, and serializes
 * DOM nodes back to text.
 */
package oracle.mgd.idcode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import oracle.mgd.idcode.exceptions.TDTCategoryNotFound;
import oracle.mgd.idcode.exceptions.TDTFieldValidationException;
import oracle.mgd.idcode.exceptions.TDTLevelNotFound;
import oracle.mgd.idcode.exceptions.TDTOptionNotFound;
import oracle.mgd.idcode.exceptions.TDTRuleEvaluationFailed;
import oracle.mgd.idcode.exceptions.TDTSchemeNotFound;
import oracle.mgd.idcode.exceptions.TDTTooManyMatchingLevels;
import oracle.mgd.idcode.exceptions.TDTUndefinedField;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IDCodeTranslator
{
	/**
	 * Category id to its CategoryTranslator; filled by the refresh methods, cleared per id by
	 * removeCategory, and read by getTranslator.
	 */
	private static HashMap categoryTranslators = new HashMap();
	/**
	 * Lowercased lookup-table URL to the CLOB holding that table's XML. setLookupTable adds an
	 * entry only when the URL is absent, so the first content registered for a URL is the one
	 * kept.
	 */
	private static HashMap lookupTableContentMap = new HashMap();
	/**
	 * Lowercased lookup-table URL to its use-local flag string, filled alongside the content map
	 * with the same first-wins rule.
	 */
	private static HashMap lookupTableUseLocalMap = new HashMap();


  public static Document inputStreamToDocument(InputStream in)
  {
    return inputSourceToDocument(new InputSource(in));
  }

  /**
   * Returns null instead of throwing when the builder cannot be made or parsing fails, so callers
   * receive null for unreadable input.
   */
  public static Document inputSourceToDocument(InputSource in)
  {
    Document doc = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setIgnoringElementContentWhitespace(true);
    factory.setNamespaceAware(true);
    try
    {
      // Features must be set on the factory before newDocumentBuilder for the resulting builder to
      // apply them.
      disallowDTD(factory);
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(in);
    }
    catch (Exception e)
    {
    }
    return doc;
  }

  /**
   * Tries each hardening option separately, so a factory that rejects one option still gets the
   * others.
   */
  private static void setSecureProcessing(TransformerFactory factory)
  {
    try
    {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (Exception e) {
    }
    try {
      factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
    } catch (Exception e) {
    }
    try {
      factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
    } catch (Exception e) {
    }
    try {
      factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
    } catch (Exception e){
    }
  }

  /**
   * Makes the parser reject any document containing a DOCTYPE declaration; a factory that does not
   * recognize the feature is left as it was.
   */
  private static void disallowDTD(DocumentBuilderFactory factory) {
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (Exception e) {
    }
  }

  private static void disallowDTD(XPathFactory factory) {
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (Exception e) {
    }
  }

  /**
   * Parses the source document from epcClob, converts it, and writes the serialized result into
   * oracleClob from position 1. If any step fails, the stack trace is printed and oracleClob is
   * returned without the write.
   */
  public static CLOB epcToOracleScheme(CLOB epcClob, CLOB oracleClob) {
	    try {
	      Document epcDoc = inputStreamToDocument(epcClob.getAsciiStream());
	      Document oracleDoc = epcToOracleScheme(epcDoc);

	      oracleClob.setString(1L, nodeToString(oracleDoc));
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }

	    return oracleClob;
	}

	/**
	 * Builds a new document whose TagDataTranslation root copies the source root's version and
	 * date and holds a deep copy of the source's first scheme element. tagLength is stripped from
	 * that scheme and from each level's requiredFormattingParameters, and non-integer
	 * decimalMaximum attributes are dropped. Any error, including an unsupported version, prints a
	 * stack trace and returns whatever document was built so far, or null if the builder could not
	 * be made.
	 */
	public static Document epcToOracleScheme(Document epcDoc) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		disallowDTD(factory);
		Document oracleDoc = null;

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			oracleDoc = builder.newDocument();

			Element epcRoot = epcDoc.getDocumentElement();

			String epcVersion = epcRoot.getAttribute("version");
			if (!(epcVersion.equalsIgnoreCase("0.04")))
				throw new Exception("Version " + epcVersion + " of EPCglobal tag data translation is not supported");

			// Only the first scheme element of the source is taken; any later ones are not copied.
			Element epcScheme = (Element)epcRoot.getElementsByTagName("scheme").item(0);	

			Element oracleRoot = oracleDoc.createElementNS("oracle.mgd.idcode", "TagDataTranslation");		
			oracleDoc.appendChild(oracleRoot);

			oracleRoot.setAttribute("version", epcVersion);
			oracleRoot.setAttribute("date", epcRoot.getAttribute("date"));
			oracleRoot.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

			// importNode copies the whole subtree into oracleDoc, so the edits below leave epcDoc
			// unchanged.
			Element oracleScheme = (Element)oracleDoc.importNode(epcScheme, true);
			
			//Drop the default namespace declaration copied from the source scheme
			if (oracleScheme.hasAttribute("xmlns"))
				oracleScheme.removeAttribute("xmlns");
			
			oracleRoot.appendChild(oracleScheme);
			
			oracleScheme.removeAttribute("tagLength");
			
			/**Removing "tagLength" from every requiredFormattingParameters list**/
			NodeList nodes = oracleScheme.getElementsByTagName("level");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element elem = (Element)nodes.item(i);
				Attr attr = elem.getAttributeNode("requiredFormattingParameters");
				if (attr != null) {
					String param = null;
					boolean isFirst = true;
					StringBuffer sb = new StringBuffer();
					String value = attr.getNodeValue();
					// Tokens are split on spaces and commas and rejoined with commas only, so "a,
					// tagLength ,b" becomes "a,b". If every token is tagLength, the attribute is
					// set to an empty value.
					StringTokenizer st = new StringTokenizer(value, " ,");
					while (st.hasMoreTokens()) {
						param = st.nextToken();
						if (!(param.equalsIgnoreCase("tagLength"))) {
							if (!(isFirst))
								sb.append(',');
							
							sb.append(param);
							isFirst = false;
						}
					}		
					attr.setValue(sb.toString());
				}
			}
			
			/**
			 *  Removing all decimalMaximum values that are not numbers
			 */
			
			nodes = oracleScheme.getElementsByTagName("field");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element elem = (Element)nodes.item(i);
				Attr attr = elem.getAttributeNode("decimalMaximum");
				if (attr != null) {
					String value = attr.getValue();
					try {
						// Any value Long cannot parse, such as a decimal fraction or a number
						// above Long.MAX_VALUE, has its attribute removed.
						Long.parseLong(value);
					} catch (NumberFormatException ex) {
						elem.removeAttribute("decimalMaximum");
					}			
					
				}
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return oracleDoc;
	}
	
	/**
	 * Creates the category's translator on first use and merges the supplied lookup tables into
	 * the shared maps. It then reloads the category from the schema CLOB and the scheme ARRAY,
	 * reusing the same translator object across refreshes.
	 */
	public static void refreshCategory(String categoryId, CLOB xmlSchema /*oracle.sql.CLOB*/, ARRAY xmlSchemes /*oracle.sql.ARRAY*/, ARRAY lookupTableUrls, ARRAY lookupTableContents, ARRAY lookupTableUseLocals) throws SQLException, XSDException
	{
		if (!categoryTranslators.containsKey(categoryId)) {
			categoryTranslators.put(categoryId, new CategoryTranslator(categoryId));
		}
		CategoryTranslator translator = (CategoryTranslator)categoryTranslators.get(categoryId);
		setLookupTable(lookupTableUrls, lookupTableContents, lookupTableUseLocals);
		translator.refreshCategory(xmlSchemaFromCLOB(xmlSchema), xmlSchemes, lookupTableContentMap, lookupTableUseLocalMap);
	}
	
	/**
	 * Reads three parallel arrays by index. The loop stops at the first null URL, and a URL
	 * already present keeps its earlier content and flag. Nothing is done when the URL array is
	 * null or empty.
	 */
	private static void setLookupTable(ARRAY lookupTableUrls, ARRAY lookupTableContents, ARRAY lookupTableUseLocals) throws SQLException {
		if ((lookupTableUrls != null) && (lookupTableUrls.length() > 0)) {
			String[] urls = (String[])lookupTableUrls.getArray();
			CLOB[] contents = (CLOB[])lookupTableContents.getArray();
			String[] useLocals = (String[])lookupTableUseLocals.getArray();

			for (int i = 0; (i < urls.length) && (urls[i] != null); i++) {
				String urlLower = urls[i].toLowerCase();
				if (!(lookupTableContentMap.containsKey(urlLower)))
					lookupTableContentMap.put(urlLower, contents[i]);
				
				if (!(lookupTableUseLocalMap.containsKey(urlLower)))
					lookupTableUseLocalMap.put(urlLower, useLocals[i]);				
			}
		}
	}

	/**
	 * File-based variant: builds File objects from the given names and reloads the category with a
	 * null schema.
	 */
	public static void refreshCategory(String categoryId, String xsdFileName, String[] xmlFileNames) throws Exception
	{
		if (!categoryTranslators.containsKey(categoryId)) {
			categoryTranslators.put(categoryId, new CategoryTranslator(categoryId));
		}
		CategoryTranslator translator = (CategoryTranslator)categoryTranslators.get(categoryId);

		int fileCount = xmlFileNames.length;
		File[] xmlFiles = new File[fileCount];
		for (int i=0; i<fileCount; i++)
		{
			xmlFiles[i] = new File(xmlFileNames[i]);
		}

		translator.refreshCategory(null, xmlFiles);

		categoryTranslators.put(categoryId, translator);
	}
	
	/**
	 * Removing an id that is not registered has no effect.
	 */
	public static void removeCategory(String categoryId) throws Exception
	{
		categoryTranslators.remove(categoryId);
	}

	/**
	 * Re/loads scheme information from the configured XML directory and schema XSD file
	 */
	public static void refreshCategories(String categoryId) throws Exception
	{
		// Reads xmlDirectory and schemaFileName from the config bundle; a missing key throws
		// MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("oracle.mgd.idcode.config", Locale.getDefault());
		// A fresh translator is loaded and only replaces the registered one after loading
		// succeeds, so a failed reload leaves the previous category in place.
		CategoryTranslator translator = new CategoryTranslator(categoryId);

		String xmlDirectory = bundle.getString("xmlDirectory");
		String schemaFileName = bundle.getString("schemaFileName");

		File dir = new File(xmlDirectory);
		// Only names ending in ".xml" are loaded as scheme files, and the check is case-sensitive.
		FilenameFilter fileFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		};

		File schemaFile = new File(dir, schemaFileName);
		XMLSchema schemadoc;
		// try-with-resources closes the schema stream once the XSD has been built.
		try (FileInputStream schemaFileIS = new FileInputStream(schemaFile)) {
			InputSource schemaIS = new InputSource(schemaFileIS);

			XSDBuilder builder = new XSDBuilder();
			schemadoc = builder.build(schemaIS);
		}

		File[] xmlFiles = dir.listFiles(fileFilter);
		translator.refreshCategory(schemadoc, xmlFiles);

		categoryTranslators.put(categoryId, translator);
	}

	//xmlScheme should be a good scheme. 
	//would return null if anything is bad, e.g. scheme is invalid or is not under a good schema, 
	//or schema is bad 
	public static String validateScheme(CLOB xmlSchema,  CLOB xmlScheme, ARRAY lookupTableUrls, ARRAY lookupTableContents, ARRAY lookupTableUseLocals)
	{
	    // On success the result is the scheme name, level types and components joined by
	    // semicolons. The lookup tables given here stay in the shared maps afterwards.
	    try {
	        XMLSchema schemadoc = xmlSchemaFromCLOB(xmlSchema);
			
			setLookupTable(lookupTableUrls, lookupTableContents, lookupTableUseLocals);
	        Scheme scheme = Parser.parseScheme(xmlScheme.getAsciiStream(), schemadoc, lookupTableContentMap, lookupTableUseLocalMap);

	        return scheme.name + ";" + scheme.getLevelTypes() + ";" + scheme.getComponents();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	public static IDCode parse(String categoryId, String identifier, String parameterList)
		throws TDTCategoryNotFound, TDTOptionNotFound, TDTLevelNotFound, TDTUndefinedField, TDTRuleEvaluationFailed, TDTTooManyMatchingLevels, TDTFieldValidationException
	{
		return getTranslator(categoryId).parse(identifier, parameterList);
	}

	public static String parseToFieldList(String categoryId, String identifier, String parameterList)
	  throws TDTCategoryNotFound, TDTOptionNotFound, TDTLevelNotFound, TDTUndefinedField, TDTRuleEvaluationFailed, TDTTooManyMatchingLevels, TDTFieldValidationException
	{
	  // Parses the identifier, then renders the resulting IDCode as a field list string.
	  return getTranslator(categoryId).parse(identifier, parameterList).toFieldList();
	}

	public static String format(IDCode idcode, String parameterList, String outputFormat)
		throws TDTCategoryNotFound, TDTSchemeNotFound, TDTOptionNotFound, TDTLevelNotFound, TDTUndefinedField, TDTRuleEvaluationFailed, TDTTooManyMatchingLevels, TDTFieldValidationException
	{
		// The category is taken from the IDCode itself, so it must name a loaded category.
		String categoryId = idcode.categoryId;
		return getTranslator(categoryId).format(idcode, parameterList, outputFormat);
	}

	public static String format(String categoryId, String fieldList, String parameterList, String outputFormat)
		throws TDTCategoryNotFound, TDTSchemeNotFound, TDTOptionNotFound, TDTLevelNotFound, TDTUndefinedField, TDTRuleEvaluationFailed, TDTTooManyMatchingLevels, TDTFieldValidationException
	{
	  // Wraps the field list in a new IDCode for the category so that it follows the same
	  // formatting path as the IDCode overload.
	  IDCode idCode = new IDCode(categoryId);
	  idCode.addParameters(fieldList, false);
	  return getTranslator(categoryId).format(idCode, parameterList, outputFormat);
	}

	public static String translate(String categoryId, String identifier, String parameterList, String outputFormat)
		throws TDTCategoryNotFound, TDTSchemeNotFound, TDTOptionNotFound, TDTLevelNotFound, TDTUndefinedField, TDTRuleEvaluationFailed, TDTTooManyMatchingLevels, TDTFieldValidationException
	{
		return getTranslator(categoryId).translate(identifier, parameterList, outputFormat);
	}

	/**
	 * Single lookup point for all translation calls; an unknown or removed id raises
	 * TDTCategoryNotFound naming the id.
	 */
	private static CategoryTranslator getTranslator(String categoryId) throws TDTCategoryNotFound
	{
		CategoryTranslator translator = (CategoryTranslator)categoryTranslators.get(categoryId);

		if (translator == null) {
			throw new TDTCategoryNotFound("Category not found: " + categoryId);
		}

		return translator;
	}

  /**
   * Reads the CLOB as an ASCII stream and compiles it into an XMLSchema; build errors surface as
   * XSDException.
   */
  private static XMLSchema xmlSchemaFromCLOB(CLOB clob) throws SQLException, XSDException {
	 InputSource schemaIS = new InputSource(clob.asciiStreamValue());
	 XSDBuilder builder = new XSDBuilder();
	 return builder.build(schemaIS);
  }

  /**
   * Serializes with an identity transform (newTransformer without a stylesheet) into out. Failures
   * are printed, leaving whatever had been written in out.
   */
  private static void nodeToStream(Node node, OutputStream out) {
    TransformerFactory tFactory = TransformerFactory.newInstance();

    setSecureProcessing(tFactory);
    try {
      Transformer transformer = tFactory.newTransformer();
      DOMSource source = new DOMSource(node);
      StreamResult result = new StreamResult(out);
      transformer.transform(source, result);
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static String nodeToString (Node node) {
    OutputStream out = new ByteArrayOutputStream();
    nodeToStream(node, out);
    // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
    return out.toString();
  }


}
