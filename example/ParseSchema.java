/*
 * Command-line tool that opens each XSD file argument as a stream, passes the streams with the
 * mode and storeAsTable flag to SchemaParser, and prints each table's path and fields, or the
 * parser's error message.
 */
import com.dranetor.data.xml.FieldInfo;
import com.dranetor.data.xml.SchemaException;
import com.dranetor.data.xml.SchemaParser;
import com.dranetor.data.xml.TableInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Prints the tables that XSD files describe. Arguments: mode, storeAsTable (true or false), then
 * the XSD files.
 */
public class ParseSchema
{
    public static void main(String args[]) throws Exception
    {
        // The first two arguments are mode and storeAsTable, so streams[i] opens args[i + 2]; e.g.
        // 1 false a.xsd b.xsd gives two streams.
        InputStream streams[] = new InputStream[args.length - 2];
        for(int i = 0; i < streams.length; i++)
            streams[i] = new FileInputStream(args[i + 2]);
        SchemaParser parser = new SchemaParser(Integer.parseInt(args[0]));
        parser.setSource(args[2], null, null, "FromLocal", null);
        try
        {
            for(TableInfo table : parser.parse(streams, Boolean.parseBoolean(args[1])))
            {
                System.out.println("table " + Arrays.toString(table.getPath()) + (table.isRepeating() ? " repeating" : ""));
                for(FieldInfo field : table.getFields())
                    System.out.println("    field " + field.getName() + " type=" + field.getType().getName() + " multiValued=" + field.isMultiValued() + " minOccurs=" + field.getMinOccurs() + " attribute=" + field.isAttribute());
            }
        }
        catch(SchemaException e)
        {
            // The SchemaException message already holds the resource text and any inner message.
            System.out.println(e.getMessage());
        }
    }
}
