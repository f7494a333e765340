/*
 * Checked exception: no level matches in parse, or no level of the requested type in format.
 */
package oracle.mgd.idcode.exceptions;

public class TDTLevelNotFound extends Exception
{
  public TDTLevelNotFound(String message)
  {
    super(message);
  }
}
