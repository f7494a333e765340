/*
 * Checked exception that runRules passes on from a rule that fails.
 */
package oracle.mgd.idcode.exceptions;

public class TDTRuleEvaluationFailed extends Exception
{
  public TDTRuleEvaluationFailed(String message)
  {
    super(message);
  }
}
