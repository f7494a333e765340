package oracle.xml.parser.schema;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the host database's schema builder, not its own class: it builds the schema with
 * the JDK's javax.xml.validation.
 */
public class XSDBuilder
{
  public XMLSchema build(InputSource in) throws XSDException
  {
    try {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      return new XMLSchema(factory.newSchema(new SAXSource(in)));
    } catch (SAXException e) {
      throw new XSDException(e.getMessage());
    }
  }
}
