package oracle.mgd.idcode;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.mgd.idcode.exceptions.TDTFieldValidationException;

/**
 * One scheme of a category, such as SGTIN-96: its levels in document order, each with its
 * options, and the lookup tables that its rules read.
 */
public class Scheme
{
  String name;
  String optionKey;
  List levels = new ArrayList();
  Map lookupTableContents;
  Map lookupTableUseLocals;

  /**
   * The level types joined with commas in document order.
   */
  public String getLevelTypes()
  {
    StringBuffer sb = new StringBuffer();
    for (Iterator l = levels.iterator(); l.hasNext();) {
      if (sb.length() > 0)
        sb.append(',');
      sb.append(((Level)l.next()).type);
    }
    return sb.toString();
  }

  /**
   * The distinct field names of all options joined with commas in document order.
   */
  public String getComponents()
  {
    List names = new ArrayList();
    for (Iterator l = levels.iterator(); l.hasNext();) {
      for (Iterator o = ((Level)l.next()).options.iterator(); o.hasNext();) {
        for (Iterator f = ((Option)o.next()).fields.iterator(); f.hasNext();) {
          String fieldName = ((Field)f.next()).name;
          if (!names.contains(fieldName))
            names.add(fieldName);
        }
      }
    }
    return String.join(",", names);
  }

  /**
   * One representation of the scheme's identifiers, such as BINARY. Absent attributes are "".
   */
  static class Level
  {
    String type;
    String prefixMatch;
    String requiredParsingParameters;
    String requiredFormattingParameters;
    List options = new ArrayList();
  }

  /**
   * The pattern that reads an identifier of a level and the grammar that writes it; rules are
   * in seq order.
   */
  static class Option
  {
    String optionKey;
    Pattern pattern;
    String grammar;
    List fields = new ArrayList();
    List rules = new ArrayList();

    Field getField(String fieldName)
    {
      for (Iterator f = fields.iterator(); f.hasNext();) {
        Field field = (Field)f.next();
        if (field.name.equals(fieldName))
          return field;
      }
      return null;
    }
  }

  /**
   * A field of an option; regex group seq holds its text. Absent bounds are null, an absent
   * bitLength or length 0.
   */
  static class Field
  {
    int seq;
    String name;
    int bitLength;
    String characterSet;
    Long decimalMinimum;
    Long decimalMaximum;
    int length;
    String padChar;

    /**
     * Validates the field's text as it stands at its level and returns its value: at a binary
     * level the bits as an unsigned decimal number, padded with padChar up to length.
     */
    String read(String text, boolean binary) throws TDTFieldValidationException
    {
      if (characterSet != null && !text.matches(characterSet))
        throw new TDTFieldValidationException("Field " + name + " value " + text + " does not match " + characterSet);
      String value = binary ? new BigInteger(text, 2).toString() : text;
      try {
        if ((decimalMinimum != null && Long.parseLong(value) < decimalMinimum.longValue())
            || (decimalMaximum != null && Long.parseLong(value) > decimalMaximum.longValue()))
          throw new TDTFieldValidationException("Field " + name + " value " + value + " is out of bounds");
      } catch (NumberFormatException ex) {
        throw new TDTFieldValidationException("Field " + name + " value " + value + " is not a number");
      }
      while (padChar != null && value.length() < length)
        value = padChar + value;
      return value;
    }

    /**
     * Returns the text of the value at its level: at a binary level its bits, left-padded with 0
     * to bitLength.
     */
    String write(String value, boolean binary) throws TDTFieldValidationException
    {
      if (!binary)
        return read(value, false);
      String bits;
      try {
        bits = new BigInteger(value).toString(2);
      } catch (NumberFormatException ex) {
        throw new TDTFieldValidationException("Field " + name + " value " + value + " is not a number");
      }
      if (bits.length() > bitLength)
        throw new TDTFieldValidationException("Field " + name + " value " + value + " needs more than " + bitLength + " bits");
      while (bits.length() < bitLength)
        bits = "0" + bits;
      return bits;
    }
  }
}
