package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Stand-in for the host database's CLOB type, not the database's own class: character data held
 * in memory, with the calls this library makes on it.
 */
public class CLOB
{
  private StringBuffer text;

  public CLOB(String text)
  {
    this.text = new StringBuffer(text);
  }

  /**
   * Writes str over the text from pos, counted from 1, and grows the text where str runs past it.
   */
  public int setString(long pos, String str) throws SQLException
  {
    int start = (int)pos - 1;
    text.replace(start, Math.min(start + str.length(), text.length()), str);
    return str.length();
  }

  public InputStream getAsciiStream() throws SQLException
  {
    return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
  }

  public InputStream asciiStreamValue() throws SQLException
  {
    return getAsciiStream();
  }
}
