/*
 * Checked exception thrown by requireFields when a required field is absent.
 */
package oracle.mgd.idcode.exceptions;

public class TDTUndefinedField extends Exception
{
  public TDTUndefinedField(String message)
  {
    super(message);
  }
}
