/*
 * Checked exception; the tests expect it for a category that has been removed.
 */
package oracle.mgd.idcode.exceptions;

public class TDTCategoryNotFound extends Exception
{
  public TDTCategoryNotFound(String message)
  {
    super(message);
  }
}
