/*
 * Checked exception thrown by findOption when no option carries the key.
 */
package oracle.mgd.idcode.exceptions;

public class TDTOptionNotFound extends Exception
{
  public TDTOptionNotFound(String message)
  {
    super(message);
  }
}
