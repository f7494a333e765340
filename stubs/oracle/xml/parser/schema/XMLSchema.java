package oracle.xml.parser.schema;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

/**
 * Stand-in for the host database's compiled XML schema, not its own class: it hands on to a
 * schema that the JDK built.
 */
public class XMLSchema extends Schema
{
  private Schema schema;

  XMLSchema(Schema schema)
  {
    this.schema = schema;
  }

  public Validator newValidator()
  {
    return schema.newValidator();
  }

  public ValidatorHandler newValidatorHandler()
  {
    return schema.newValidatorHandler();
  }
}
