package oracle.xml.parser.schema;

/**
 * Stand-in for the host database's schema exception, not its own class.
 */
public class XSDException extends Exception
{
  public XSDException(String message)
  {
    super(message);
  }
}
