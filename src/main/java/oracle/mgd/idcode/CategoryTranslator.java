/*
 * Holds the schemes of one category by scheme name and translates identifiers between the levels
 * of a scheme. refreshCategory builds a new map from scheme documents through Parser.parseScheme
 * and then swaps it in whole. parse finds the one level whose prefix and option pattern match and
 * reads the regex groups into an IDCode. It then records the scheme name and option key and runs
 * the EXTRACT rules. format finds the scheme again through that recorded "scheme" field, picks the
 * level by type and the option by key, runs the FORMAT rules and writes the option's grammar.
 * translate chains the two, so format depends on the fields that parse adds.
 */
package oracle.mgd.idcode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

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
import oracle.xml.parser.schema.XSDException;

/**
 * The schemes of one category by name, and the parse and format of identifiers through them.
 */
public class CategoryTranslator
{
  /**
   * Passed to each IDCode that parse creates.
   */
  String categoryId;
  /**
   * Maps scheme name to Scheme; refreshCategory assigns a whole new map rather than editing this
   * one.
   */
  HashMap schemes = new HashMap();

  public CategoryTranslator(String categoryId)
  {
    this.categoryId = categoryId;
  }

  /**
   * The array holds one CLOB a scheme document; the category's schemes become these.
   */
  public void refreshCategory(XMLSchema schema, ARRAY xmlSchemes, Map lookupTableContents, Map lookupTableUseLocals)
    throws SQLException, XSDException
  {
    // The cast expects the host to hand in a CLOB[]; any other array type throws
    // ClassCastException here.
    CLOB[] clobs = (CLOB[])xmlSchemes.getArray();
    // Built aside and assigned only after every document has parsed, so a failing document leaves
    // the previous schemes in use.
    HashMap newSchemes = new HashMap();
    for (int i = 0; i < clobs.length; i++) {
      Scheme scheme = Parser.parseScheme(clobs[i].getAsciiStream(), schema, lookupTableContents, lookupTableUseLocals);
      // When two documents carry the same scheme name, the later one replaces the earlier.
      newSchemes.put(scheme.name, scheme);
    }
    schemes = newSchemes;
  }

  /**
   * The same from files, with no lookup tables.
   */
  public void refreshCategory(XMLSchema schema, File[] xmlFiles) throws IOException, XSDException
  {
    HashMap newSchemes = new HashMap();
    for (int i = 0; i < xmlFiles.length; i++) {
      // The finally closes each stream even when parseScheme throws; a null schema makes
      // parseScheme skip validation.
      InputStream in = new FileInputStream(xmlFiles[i]);
      try {
        Scheme scheme = Parser.parseScheme(in, schema, null, null);
        newSchemes.put(scheme.name, scheme);
      } finally {
        in.close();
      }
    }
    schemes = newSchemes;
  }

  /**
   * Reads the identifier at the one level of any scheme whose prefix and an option's pattern
   * match it.
   */
  public IDCode parse(String identifier, String parameterList)
    throws TDTOptionNotFound, TDTLevelNotFound, TDTUndefinedField, TDTRuleEvaluationFailed, TDTTooManyMatchingLevels, TDTFieldValidationException
  {
    // The parameters go in first so that the option key and the required parsing parameters can be
    // read from them; a regex group of the same name added later overwrites them.
    IDCode idcode = new IDCode(categoryId);
    idcode.addParameters(parameterList, true);

    Scheme scheme = null;
    Scheme.Level level = null;
    List options = null;
    // Every level of every scheme is tried, with no early exit, so that a second match anywhere is
    // caught.
    for (Iterator s = schemes.values().iterator(); s.hasNext();) {
      Scheme candidate = (Scheme)s.next();
      for (Iterator l = candidate.levels.iterator(); l.hasNext();) {
        Scheme.Level candidateLevel = (Scheme.Level)l.next();
        // An absent prefixMatch is "", which every identifier starts with.
        if (!identifier.startsWith(candidateLevel.prefixMatch))
          continue;
        List matching = new ArrayList();
        for (Iterator o = candidateLevel.options.iterator(); o.hasNext();) {
          Scheme.Option option = (Scheme.Option)o.next();
          // matches() demands that the whole identifier fit the pattern, not just a prefix.
          if (option.pattern.matcher(identifier).matches())
            matching.add(option);
        }
        // A level whose prefix fits but none of whose patterns do is skipped rather than refused.
        if (matching.isEmpty())
          continue;
        if (level != null)
          throw new TDTTooManyMatchingLevels("More than one level matches " + identifier);
        scheme = candidate;
        level = candidateLevel;
        options = matching;
      }
    }
    if (level == null)
      throw new TDTLevelNotFound("No level matches " + identifier);

    // No groups have been read yet, so required parsing parameters can only come from
    // parameterList.
    requireFields(idcode, level.requiredParsingParameters);
    Scheme.Option option = (Scheme.Option)options.get(0);
    // A single matching option is used without its key; with several, a missing key field makes
    // findOption get null and throw TDTOptionNotFound.
    if (options.size() > 1)
      option = findOption(options, idcode.getField(scheme.optionKey));

    // A fresh matcher must run matches() before group() can be called; the result is already known
    // to be true.
    Matcher matcher = option.pattern.matcher(identifier);
    matcher.matches();
    // The level type must be exactly "BINARY" for Field.read to turn bit text into a decimal
    // value.
    boolean binary = level.type.equals("BINARY");
    for (Iterator f = option.fields.iterator(); f.hasNext();) {
      Scheme.Field field = (Scheme.Field)f.next();
      // seq is the regex group number, counted from 1.
      idcode.addField(field.name, field.read(matcher.group(field.seq), binary));
    }
    // format later finds the scheme through this field.
    idcode.addField("scheme", scheme.name);
    // A caller-given key is kept; otherwise the chosen option's key is stored under the scheme's
    // optionKey name, as companyprefixlength=7 in the test's field list.
    if (idcode.getField(scheme.optionKey) == null)
      idcode.addField(scheme.optionKey, option.optionKey);

    // Runs last, so the EXTRACT rules can read every field and parameter.
    runRules(idcode, scheme, option, true);
    return idcode;
  }

  /**
   * Writes the identifier at the level of its scheme whose type is outputFormat. The parameter
   * list adds fields and changes none.
   */
  public String format(IDCode idcode, String parameterList, String outputFormat)
    throws TDTSchemeNotFound, TDTOptionNotFound, TDTLevelNotFound, TDTUndefinedField, TDTRuleEvaluationFailed, TDTFieldValidationException
  {
    // With override false the fields already present win: passing filter=5 over a parsed filter=3
    // still yields the filter=3 bits.
    idcode.addParameters(parameterList, false);
    // With no scheme field, get(null) on the HashMap gives null, which leads to TDTSchemeNotFound.
    Scheme scheme = (Scheme)schemes.get(idcode.getField("scheme"));
    if (scheme == null)
      throw new TDTSchemeNotFound("Scheme not found: " + idcode.getField("scheme"));

    Scheme.Level level = null;
    // There is no break, so if several levels share the type the last one is used.
    for (Iterator l = scheme.levels.iterator(); l.hasNext();) {
      Scheme.Level candidate = (Scheme.Level)l.next();
      if (candidate.type.equals(outputFormat))
        level = candidate;
    }
    if (level == null)
      throw new TDTLevelNotFound("Level " + outputFormat + " not found in scheme " + scheme.name);

    String key = idcode.getField(scheme.optionKey);
    // With no option-key field, the key searched for is the scheme's optionKey attribute itself; a
    // key that no option of this level carries throws TDTOptionNotFound.
    Scheme.Option option = findOption(level.options, key == null ? scheme.optionKey : key);
    // The check comes before the rules run, so a required field cannot be supplied by a FORMAT
    // rule.
    requireFields(idcode, level.requiredFormattingParameters);
    // Runs before writing, so grammar tokens can name fields that the FORMAT rules create.
    runRules(idcode, scheme, option, false);

    boolean binary = level.type.equals("BINARY");
    StringBuffer sb = new StringBuffer();
    // Tokens split on spaces only; a quoted token such as '00110101' loses its first and last
    // characters, so a literal cannot contain a space.
    StringTokenizer tok = new StringTokenizer(option.grammar, " ");
    while (tok.hasMoreTokens()) {
      String token = tok.nextToken();
      if (token.startsWith("'")) {
        sb.append(token.substring(1, token.length() - 1));
        continue;
      }
      // Each token that is not a literal names a field that must exist.
      requireFields(idcode, token);
      Scheme.Field field = option.getField(token);
      String value = idcode.getField(token);
      // A token that names no field of the option, such as one made by a rule, is written as it
      // stands; option fields are validated, and at a binary level they become bits padded to
      // bitLength.
      sb.append(field == null ? value : field.write(value, binary));
    }
    return sb.toString();
  }

  public String translate(String identifier, String parameterList, String outputFormat)
    throws TDTSchemeNotFound, TDTOptionNotFound, TDTLevelNotFound, TDTUndefinedField, TDTRuleEvaluationFailed, TDTTooManyMatchingLevels, TDTFieldValidationException
  {
    // format receives no parameters, so everything it needs must already be in parse's result or
    // in parameterList.
    return format(parse(identifier, parameterList), null, outputFormat);
  }

  /**
   * Returns the first option whose key equals optionKey; a null key matches none.
   */
  private static Scheme.Option findOption(List options, String optionKey) throws TDTOptionNotFound
  {
    for (Iterator o = options.iterator(); o.hasNext();) {
      Scheme.Option option = (Scheme.Option)o.next();
      if (option.optionKey.equals(optionKey))
        return option;
    }
    throw new TDTOptionNotFound("No option for option key " + optionKey);
  }

  /**
   * Names are separated by commas or spaces.
   */
  private static void requireFields(IDCode idcode, String names) throws TDTUndefinedField
  {
    // An absent attribute is "", which requires nothing; "filter tagLength,x" requires three
    // names.
    StringTokenizer tok = new StringTokenizer(names, " ,");
    while (tok.hasMoreTokens()) {
      String name = tok.nextToken();
      if (idcode.getField(name) == null)
        throw new TDTUndefinedField("Field " + name + " is not defined");
    }
  }

  /**
   * Runs the option's EXTRACT or FORMAT rules in seq order; a field that exists is kept.
   */
  private static void runRules(IDCode idcode, Scheme scheme, Scheme.Option option, boolean extract)
    throws TDTRuleEvaluationFailed
  {
    // The rules are already sorted by seq; a TDTRuleEvaluationFailed from any rule ends the whole
    // call.
    for (Iterator r = option.rules.iterator(); r.hasNext();) {
      Rule rule = (Rule)r.next();
      if (rule.isExtract() == extract)
        rule.eval(idcode, false, scheme.lookupTableContents, scheme.lookupTableUseLocals);
    }
  }
}
