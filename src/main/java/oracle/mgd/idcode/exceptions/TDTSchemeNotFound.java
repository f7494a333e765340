/*
 * Checked exception thrown by format when the scheme field names no loaded scheme.
 */
package oracle.mgd.idcode.exceptions;

public class TDTSchemeNotFound extends Exception
{
  public TDTSchemeNotFound(String message)
  {
    super(message);
  }
}
