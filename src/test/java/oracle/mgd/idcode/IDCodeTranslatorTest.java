/*
 * Exercises IDCodeTranslator's static calls the way the host makes them, against the SGTIN-96
 * scheme file and small inline schemes. The tests check exact output strings and each exception
 * type. Categories are held by IDCodeTranslator across tests, so each test that uses "EPC"
 * refreshes it first. The four constants are one identifier at different levels, tied together by
 * the translations asserted in translatesBetweenLevels.
 */
package oracle.mgd.idcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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

import org.junit.Test;

/**
 * The jobs of IDCodeTranslator, called as the host calls them, and the rules and errors they
 * rest on.
 */
public class IDCodeTranslatorTest
{
  /**
   * The BINARY level of the same identifier that PURE, TAG and GTIN hold.
   */
  static final String BITS = "001100000111010000100101011110111111011100011001010011100100000000000000000000000001101010000101";
  static final String PURE = "urn:epc:id:sgtin:0614141.812345.6789";
  static final String TAG = "urn:epc:tag:sgtin-96:3.0614141.812345.6789";
  /**
   * The LEGACY level reads and writes a field list rather than a URN.
   */
  static final String GTIN = "gtin=80614141123458;serial=6789";

  static String read(String path) throws Exception
  {
    return Files.readString(Path.of(path));
  }

  static CLOB xsd() throws Exception
  {
    return new CLOB(read("xml/TagDataTranslation.xsd"));
  }

  /** Refreshes the category from scheme documents in CLOBs, validated against the schema. */
  static void refresh(String categoryId, String... schemes) throws Exception
  {
    // Each string becomes its own CLOB, so every argument is one scheme of the category.
    CLOB[] clobs = new CLOB[schemes.length];
    for (int i = 0; i < schemes.length; i++)
      clobs[i] = new CLOB(schemes[i]);
    // Passing no lookup tables is enough for SGTIN-96.
    IDCodeTranslator.refreshCategory(categoryId, xsd(), new ARRAY(clobs), null, null, null);
  }

  @Test
  public void translatesBetweenLevels() throws Exception
  {
    refresh("EPC", read("xml/SGTIN-96.xml"));
    // PURE carries no filter and the BINARY level requires one, so it comes in the parameter list;
    // compare the failure tested at 794.
    assertEquals(BITS, IDCodeTranslator.translate("EPC", PURE, "filter=3", "BINARY"));
    assertEquals(TAG, IDCodeTranslator.translate("EPC", BITS, null, "TAG_ENCODING"));
    assertEquals(GTIN, IDCodeTranslator.translate("EPC", BITS, null, "LEGACY"));
    // Reading GTIN needs companyprefixlength, and writing BINARY needs filter.
    assertEquals(BITS, IDCodeTranslator.translate("EPC", GTIN, "companyprefixlength=7;filter=3", "BINARY"));
    assertEquals(PURE, IDCodeTranslator.translate("EPC", TAG, null, "PURE_IDENTITY"));
  }

  @Test
  public void parsesAndFormatsBothWays() throws Exception
  {
    refresh("EPC", read("xml/SGTIN-96.xml"));
    IDCode idcode = IDCodeTranslator.parse("EPC", PURE, null);
    // format's parameter list supplies the filter that PURE lacks.
    assertEquals(TAG, IDCodeTranslator.format(idcode, "filter=3", "TAG_ENCODING"));
    String fields = IDCodeTranslator.parseToFieldList("EPC", PURE, "filter=3");
    // The order follows insertion: the parameter first, then the regex groups, then the scheme
    // name and the option key that parse stores under the scheme's optionKey name.
    assertEquals("filter=3;companyprefix=0614141;itemref=812345;serial=6789;scheme=SGTIN-96;companyprefixlength=7", fields);
    // filter=5 is ignored because format keeps fields that already exist, so the output is still
    // BITS.
    assertEquals(BITS, IDCodeTranslator.format("EPC", fields, "filter=5", "BINARY"));
  }

  @Test
  public void refreshesFromFilesAndRemoves() throws Exception
  {
    // A null schema loads the files without validation.
    IDCodeTranslator.refreshCategory("FILES", null, new String[] {"xml/SGTIN-96.xml"});
    assertEquals(PURE, IDCodeTranslator.translate("FILES", BITS, null, "PURE_IDENTITY"));
    IDCodeTranslator.removeCategory("FILES");
    // After removal, a call naming the category throws TDTCategoryNotFound.
    assertThrows(TDTCategoryNotFound.class, () -> IDCodeTranslator.parse("FILES", BITS, null));
  }

  @Test
  public void refreshesFromTheConfiguredDirectory() throws Exception
  {
    // The expected TAG needs SGTIN-96 among the configured schemes.
    IDCodeTranslator.refreshCategories("CONFIGURED");
    assertEquals(TAG, IDCodeTranslator.translate("CONFIGURED", GTIN, "companyprefixlength=7;filter=3", "TAG_ENCODING"));
  }

  @Test
  public void validatesSchemes() throws Exception
  {
    String scheme = read("xml/SGTIN-96.xml");
    // The result is the scheme name, its level types and its field names, joined in the same way
    // as Scheme.getLevelTypes and getComponents.
    assertEquals("SGTIN-96;BINARY,TAG_ENCODING,PURE_IDENTITY,LEGACY;filter,companyprefix,itemref,serial,gtin",
      IDCodeTranslator.validateScheme(xsd(), new CLOB(scheme), null, null, null));
    // Dropping a level's type makes schema validation fail; validateScheme then returns null
    // rather than throwing, as it does for text that is not XML.
    assertNull(IDCodeTranslator.validateScheme(xsd(), new CLOB(scheme.replace("type=\"LEGACY\"", "")), null, null, null));
    assertNull(IDCodeTranslator.validateScheme(xsd(), new CLOB("not xml"), null, null, null));
  }

  @Test
  public void convertsEpcSchemes() throws Exception
  {
    // A comment before the root element must not hide the root.
    String epc = "<!-- GID --><epcTagDataTranslation version=\"0.04\" date=\"2005-04-18T16:05:00Z\">"
      + "<scheme name=\"GID-96\" optionKey=\"1\" tagLength=\"96\">"
      + "<level type=\"BINARY\" prefixMatch=\"00110101\" requiredFormattingParameters=\"filter tagLength,x\">"
      + "<option optionKey=\"1\" pattern=\"00110101([01]{28})\" grammar=\"'00110101' manager\">"
      + "<field seq=\"1\" name=\"manager\" bitLength=\"28\" decimalMaximum=\"n/a\"/>"
      + "</option></level></scheme></epcTagDataTranslation>";
    CLOB converted = IDCodeTranslator.epcToOracleScheme(new CLOB(epc), new CLOB(""));
    // Conversion drops tagLength from the parameter list and joins the rest with commas.
    assertTrue(new String(converted.getAsciiStream().readAllBytes()).contains("requiredFormattingParameters=\"filter,x\""));
    // A non-null result shows that the converted document passes the schema.
    assertEquals("GID-96;BINARY;manager", IDCodeTranslator.validateScheme(xsd(), converted, null, null, null));
  }

  @Test
  public void evaluatesRuleFunctions() throws Exception
  {
    String scheme = "<tdt:TagDataTranslation xmlns:tdt=\"oracle.mgd.idcode\" version=\"1\">"
      + "<scheme name=\"RULES\" optionKey=\"1\"><level type=\"ANY\" prefixMatch=\"r:\">"
      + "<option optionKey=\"1\" pattern=\"r:([0-9]+)\" grammar=\"'r:' n\"><field seq=\"1\" name=\"n\"/>"
      + "<rule type=\"EXTRACT\" seq=\"1\" newFieldName=\"name\" function=\"TABLELOOKUP(n,t,n,name)\""
      + " tableURI=\"HTTP://Names\" tableXPath=\"/t/e[@n='$1']/@name\" tableParams=\"n\"/>"
      + "<rule type=\"EXTRACT\" seq=\"2\" newFieldName=\"sub\" function=\"SUBSTR(n,1,2)\"/>"
      + "<rule type=\"EXTRACT\" seq=\"3\" newFieldName=\"cat\" function=\"CONCAT(sub,name)\"/>"
      + "<rule type=\"EXTRACT\" seq=\"4\" newFieldName=\"len\" function=\"LENGTH(cat)\"/>"
      + "<rule type=\"EXTRACT\" seq=\"5\" newFieldName=\"check\" function=\"GS1CHECKSUM(n)\"/>"
      + "<rule type=\"FORMAT\" seq=\"1\" newFieldName=\"x\" function=\"UNKNOWN(n)\"/>"
      + "</option></level></scheme></tdt:TagDataTranslation>";
    // The scheme's table URI and the given one differ only in case, and the expected name=ab shows
    // the lookup still matched. 1=1 appears in the fields because the scheme's optionKey attribute
    // is 1.
    IDCodeTranslator.refreshCategory("RULES", xsd(), new ARRAY(new CLOB[] {new CLOB(scheme)}),
      new ARRAY(new String[] {"http://names"}), new ARRAY(new CLOB[] {new CLOB("<t><e n='0055' name='ab'/></t>")}),
      new ARRAY(new String[] {"Y"}));
    // The weighted sum of 0055 is 20, a multiple of 10: its check digit is 0.
    assertEquals("n=0055;scheme=RULES;1=1;name=ab;sub=05;cat=05ab;len=4;check=0",
      IDCodeTranslator.parseToFieldList("RULES", "r:0055", null));
    // parseToFieldList runs only EXTRACT rules and succeeds; translate also runs the FORMAT rule
    // with the unknown function, which fails.
    assertThrows(TDTRuleEvaluationFailed.class, () -> IDCodeTranslator.translate("RULES", "r:0055", null, "ANY"));
  }

  @Test
  public void reportsWhatParseAndFormatCannotDo() throws Exception
  {
    refresh("EPC", read("xml/SGTIN-96.xml"));
    // The identifier fits no level's prefix and pattern together.
    assertThrows(TDTLevelNotFound.class, () -> IDCodeTranslator.parse("EPC", "urn:epc:id:sgtin:1", null));
    // The scheme has no level of type ONS.
    assertThrows(TDTLevelNotFound.class, () -> IDCodeTranslator.translate("EPC", PURE, null, "ONS"));
    // Reading GTIN requires companyprefixlength, which is not given.
    assertThrows(TDTUndefinedField.class, () -> IDCodeTranslator.parse("EPC", GTIN, null));
    assertThrows(TDTUndefinedField.class, () -> IDCodeTranslator.translate("EPC", PURE, null, "BINARY"));
    // No option is keyed 6.
    assertThrows(TDTOptionNotFound.class, () -> IDCodeTranslator.translate("EPC", PURE, "companyprefixlength=6", "TAG_ENCODING"));
    // The list has no scheme field, and GID-96 at 797 is not loaded in EPC.
    assertThrows(TDTSchemeNotFound.class, () -> IDCodeTranslator.format("EPC", "serial=1", null, "BINARY"));
    assertThrows(TDTSchemeNotFound.class, () -> IDCodeTranslator.format("EPC", "scheme=GID-96", null, "BINARY"));
  }

  @Test
  public void refusesValuesOutsideTheirFields() throws Exception
  {
    refresh("EPC", read("xml/SGTIN-96.xml"));
    // Parse refuses the serial while reading the fields.
    assertThrows(TDTFieldValidationException.class, () -> IDCodeTranslator.parse("EPC", "urn:epc:id:sgtin:0614141.812345.274877906944", null));
    // The filter value is refused when format writes it at the binary level.
    assertThrows(TDTFieldValidationException.class, () -> IDCodeTranslator.translate("EPC", PURE, "filter=8", "BINARY"));
  }

  @Test
  public void refusesTwoMatchingLevels() throws Exception
  {
    String scheme = read("xml/SGTIN-96.xml");
    // Both schemes are the same except for the name, so each identifier matches a level in each.
    refresh("TWO", scheme, scheme.replace("name=\"SGTIN-96\"", "name=\"COPY\""));
    assertThrows(TDTTooManyMatchingLevels.class, () -> IDCodeTranslator.parse("TWO", PURE, null));
  }
}
