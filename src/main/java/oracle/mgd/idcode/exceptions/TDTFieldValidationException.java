/*
 * Checked exception thrown by Scheme.Field when a value fails its field's checks.
 */
package oracle.mgd.idcode.exceptions;

public class TDTFieldValidationException extends Exception
{
  public TDTFieldValidationException(String message)
  {
    super(message);
  }
}
