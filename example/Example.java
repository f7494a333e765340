// Plays the host database's part, no more: hands a scheme document and the schema in as CLOBs,
// refreshes a category with them, and prints one translation.
// java -cp target/classes example/Example.java SCHEME_FILE IDENTIFIER PARAMETER_LIST OUTPUT_LEVEL
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.mgd.idcode.IDCodeTranslator;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;

public class Example
{
  public static void main(String[] args) throws Exception
  {
    CLOB xsd = new CLOB(Files.readString(Path.of("xml/TagDataTranslation.xsd")));
    CLOB scheme = new CLOB(Files.readString(Path.of(args[0])));
    IDCodeTranslator.refreshCategory("EPC", xsd, new ARRAY(new CLOB[] {scheme}), null, null, null);
    System.out.println(IDCodeTranslator.translate("EPC", args[1], args[2], args[3]));
  }
}
