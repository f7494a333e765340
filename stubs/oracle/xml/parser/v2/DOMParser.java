package oracle.xml.parser.v2;

/**
 * Stand-in for the host database's DOM parser, not its own class: it holds the whitespace setting
 * that its callers give.
 */
public class DOMParser
{
  private boolean preserveWhitespace = true;

  public void setPreserveWhitespace(boolean preserveWhitespace)
  {
    this.preserveWhitespace = preserveWhitespace;
  }
}
