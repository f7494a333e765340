/*
 * Turns one scheme document into a Scheme tree. It reads the stream into a DOM through
 * IDCodeTranslator, validates it against the schema when one is given, then walks the scheme,
 * level, option, field and rule elements in document order. The lookup-table maps are not read
 * from the document; they are attached as given, for the rules to use. Each option's rules are
 * sorted by seq, and CategoryTranslator runs them in that order.
 */
package oracle.mgd.idcode;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.dom.DOMSource;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a scheme document of this package's format into a Scheme.
 */
public class Parser
{
  /**
   * Validates the document against schema when one is given. A document that cannot be read or
   * that the schema refuses throws XSDException.
   */
  public static Scheme parseScheme(InputStream in, XMLSchema schema, Map lookupTableContents, Map lookupTableUseLocals)
    throws XSDException
  {
    // A null result stands for input that could not be read as XML.
    Document doc = IDCodeTranslator.inputStreamToDocument(in);
    if (doc == null)
      throw new XSDException("The scheme is not a readable XML document");
    if (schema != null) {
      try {
        // Any failure from the validator is rethrown as XSDException that carries only its
        // message.
        schema.newValidator().validate(new DOMSource(doc));
      } catch (Exception ex) {
        throw new XSDException(ex.getMessage());
      }
    }

    // Only the first scheme element is read.
    Element schemeElem = (Element)doc.getElementsByTagName("scheme").item(0);
    Scheme scheme = new Scheme();
    scheme.name = schemeElem.getAttribute("name");
    // getAttribute returns "" for an absent attribute, so missing names and keys become empty
    // strings rather than null.
    scheme.optionKey = schemeElem.getAttribute("optionKey");
    scheme.lookupTableContents = lookupTableContents;
    scheme.lookupTableUseLocals = lookupTableUseLocals;

    // getElementsByTagName searches all descendants, not only direct children, and returns them in
    // document order.
    NodeList levels = schemeElem.getElementsByTagName("level");
    for (int i = 0; i < levels.getLength(); i++) {
      Element levelElem = (Element)levels.item(i);
      Scheme.Level level = new Scheme.Level();
      level.type = levelElem.getAttribute("type");
      level.prefixMatch = levelElem.getAttribute("prefixMatch");
      level.requiredParsingParameters = levelElem.getAttribute("requiredParsingParameters");
      level.requiredFormattingParameters = levelElem.getAttribute("requiredFormattingParameters");
      scheme.levels.add(level);

      NodeList options = levelElem.getElementsByTagName("option");
      for (int j = 0; j < options.getLength(); j++) {
        Element optionElem = (Element)options.item(j);
        Scheme.Option option = new Scheme.Option();
        option.optionKey = optionElem.getAttribute("optionKey");
        // The pattern is compiled once here; a malformed regex throws the unchecked
        // PatternSyntaxException out of parseScheme.
        option.pattern = Pattern.compile(optionElem.getAttribute("pattern"));
        option.grammar = optionElem.getAttribute("grammar");
        level.options.add(option);

        NodeList fields = optionElem.getElementsByTagName("field");
        for (int k = 0; k < fields.getLength(); k++) {
          Element fieldElem = (Element)fields.item(k);
          Scheme.Field field = new Scheme.Field();
          // seq is the regex group that Field.read takes its text from; an absent seq gives "",
          // which Integer.parseInt refuses.
          field.seq = Integer.parseInt(fieldElem.getAttribute("seq"));
          field.name = fieldElem.getAttribute("name");
          // These stay null when absent, so Field.read skips the character check and the padding.
          field.characterSet = attribute(fieldElem, "characterSet");
          field.padChar = attribute(fieldElem, "padChar");
          // Absent lengths keep 0 and absent bounds stay null, which Field.read and Field.write
          // treat as no limit or no bits.
          if (fieldElem.hasAttribute("bitLength"))
            field.bitLength = Integer.parseInt(fieldElem.getAttribute("bitLength"));
          if (fieldElem.hasAttribute("length"))
            field.length = Integer.parseInt(fieldElem.getAttribute("length"));
          if (fieldElem.hasAttribute("decimalMinimum"))
            field.decimalMinimum = Long.valueOf(fieldElem.getAttribute("decimalMinimum"));
          if (fieldElem.hasAttribute("decimalMaximum"))
            field.decimalMaximum = Long.valueOf(fieldElem.getAttribute("decimalMaximum"));
          option.fields.add(field);
        }

        NodeList rules = optionElem.getElementsByTagName("rule");
        for (int k = 0; k < rules.getLength(); k++) {
          Element ruleElem = (Element)rules.item(k);
          // Absent rule attributes arrive as "".
          option.rules.add(new Rule(ruleElem.getAttribute("type"), ruleElem.getAttribute("inputFormat"),
            Integer.parseInt(ruleElem.getAttribute("seq")), ruleElem.getAttribute("newFieldName"),
            ruleElem.getAttribute("characterSet"), ruleElem.getAttribute("function"), ruleElem.getAttribute("tableURI"),
            ruleElem.getAttribute("tableXPath"), ruleElem.getAttribute("tableParams")));
        }
        // Collections.sort is stable, so rules with equal seq keep their document order.
        Collections.sort(option.rules, new Comparator() {
          public int compare(Object a, Object b) {
            return ((Rule)a).seq - ((Rule)b).seq;
          }
        });
      }
    }
    return scheme;
  }

  /**
   * Returns null when the attribute is absent.
   */
  private static String attribute(Element elem, String name)
  {
    return elem.hasAttribute(name) ? elem.getAttribute(name) : null;
  }
}
