package oracle.mgd.idcode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The fields of one identifier of a category, by name, in the order they were added.
 */
public class IDCode
{
  String categoryId;
  Map fields = new LinkedHashMap();

  public IDCode(String categoryId)
  {
    this.categoryId = categoryId;
  }

  /**
   * Returns null when the field is absent.
   */
  public String getField(String name)
  {
    return (String)fields.get(name);
  }

  public void addField(String name, String value)
  {
    fields.put(name, value);
  }

  /**
   * Adds the fields of a list such as "filter=3;companyprefixlength=7". A null list and entries
   * without a name are skipped. With override false a field that already exists keeps its value.
   */
  public void addParameters(String list, boolean override)
  {
    if (list == null) return;
    StringTokenizer tok = new StringTokenizer(list, ";");
    while (tok.hasMoreTokens()) {
      String entry = tok.nextToken();
      int eq = entry.indexOf('=');
      if (eq > 0) {
        String name = entry.substring(0, eq).trim();
        if (override || getField(name) == null)
          addField(name, entry.substring(eq + 1).trim());
      }
    }
  }

  /**
   * Writes the fields in the form that addParameters reads.
   */
  public String toFieldList()
  {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      if (sb.length() > 0)
        sb.append(';');
      sb.append(entry.getKey()).append('=').append(entry.getValue());
    }
    return sb.toString();
  }
}
