package oracle.sql;

import java.sql.SQLException;

/**
 * Stand-in for the host database's ARRAY type, not the database's own class: it wraps the Java
 * array that the host hands in, such as a String[] or a CLOB[].
 */
public class ARRAY
{
  private Object[] array;

  public ARRAY(Object[] array)
  {
    this.array = array;
  }

  public int length() throws SQLException
  {
    return array.length;
  }

  public Object getArray() throws SQLException
  {
    return array;
  }
}
