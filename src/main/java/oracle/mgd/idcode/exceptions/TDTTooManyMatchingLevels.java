/*
 * Checked exception thrown by parse when a second level also matches.
 */
package oracle.mgd.idcode.exceptions;

public class TDTTooManyMatchingLevels extends Exception
{
  public TDTTooManyMatchingLevels(String message)
  {
    super(message);
  }
}
