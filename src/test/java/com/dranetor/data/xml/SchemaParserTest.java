/*
 * Tests SchemaParser against small inline schemas: compiling to an XmlBeans type system, mapping
 * elements and named types to TableInfo paths and fields in modes 1, 3 and 4 with storeAsTable
 * false and true, SOAP-encoded arrays, and keeping or clearing the type system. describe turns the
 * resulting tables into one text block, so each assertEquals checks paths, repeating flags and
 * field flags together. The schema constants and the stream and parseError helpers are shared with
 * LocatedMessageTest.
 */
package com.dranetor.data.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlException;
import org.junit.Test;

public class SchemaParserTest
{
    static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:enc='http://schemas.xmlsoap.org/soap/encoding/' xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'>\n";
    static final String MALFORMED = XS + "<xs:element name='a' type='xs:string'>\n</xs:schema>\n";
    /**
     * Gives one element per case: a plain simple field, an optional unbounded one, a complex child
     * with maxOccurs 3, attribute-only and simple-content children, mixed content, an anyAttribute
     * wildcard and a required attribute; then a named type reusing the name order, named complex
     * and simple types, and a top-level simple element.
     */
    static final String ORDER = XS
        + "<xs:element name='order'><xs:complexType><xs:sequence>"
        + "<xs:element name='id' type='xs:int'/>"
        + "<xs:element name='tag' type='xs:string' minOccurs='0' maxOccurs='unbounded'/>"
        + "<xs:element name='line' maxOccurs='3'><xs:complexType><xs:sequence><xs:element name='qty' type='xs:int'/></xs:sequence></xs:complexType></xs:element>"
        + "<xs:element name='flag'><xs:complexType><xs:attribute name='on' type='xs:boolean'/></xs:complexType></xs:element>"
        + "<xs:element name='price'><xs:complexType><xs:simpleContent><xs:extension base='xs:decimal'><xs:attribute name='cur' type='xs:string'/></xs:extension></xs:simpleContent></xs:complexType></xs:element>"
        + "<xs:element name='note'><xs:complexType mixed='true'><xs:sequence><xs:element name='b' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
        + "<xs:element name='ext'><xs:complexType><xs:anyAttribute processContents='skip'/></xs:complexType></xs:element>"
        + "</xs:sequence><xs:attribute name='date' type='xs:date' use='required'/></xs:complexType></xs:element>"
        + "<xs:complexType name='order'><xs:sequence><xs:element name='x' type='xs:int'/></xs:sequence></xs:complexType>"
        + "<xs:complexType name='Addr'><xs:sequence><xs:element name='city' type='xs:string'/></xs:sequence></xs:complexType>"
        + "<xs:simpleType name='Code'><xs:restriction base='xs:string'/></xs:simpleType>"
        + "<xs:element name='version' type='xs:string'/></xs:schema>";
    static final String ROWSET = XS
        + "<xs:element name='xml'><xs:complexType><xs:sequence><xs:element name='data'><xs:complexType><xs:sequence>"
        + "<xs:element name='row'><xs:complexType><xs:attribute name='id' type='xs:int'/></xs:complexType></xs:element>"
        + "<xs:element name='val'><xs:complexType><xs:simpleContent><xs:extension base='xs:int'/></xs:simpleContent></xs:complexType></xs:element>"
        + "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>";

    static InputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One line a table: its path, * when it repeats, then its fields: @ for an attribute, * for
     * multi-valued, ? for minOccurs 0.
     */
    static String describe(TableInfo tables[])
    {
        StringBuilder text = new StringBuilder();
        for(TableInfo table : tables)
        {
            // E.g. table [order, flag] with its optional attribute on prints "[order, flag]:
            // @on?".
            text.append(Arrays.toString(table.getPath())).append(table.isRepeating() ? "*" : "").append(':');
            for(FieldInfo field : table.getFields())
                text.append(' ').append(field.isAttribute() ? "@" : "").append(field.getName().getLocalPart()).append(field.isMultiValued() ? "*" : "").append(field.getMinOccurs() == 0 ? "?" : "");
            text.append('\n');
        }
        return text.toString();
    }

    static SchemaException parseError(SchemaParser parser, String schema, String key)
    {
        try
        {
            parser.parse(new InputStream[] { stream(schema) }, false);
            fail("parse should fail");
        }
        catch(SchemaException e)
        {
            // SchemaException puts the key's resource text first, so the prefix identifies the
            // error.
            assertTrue(e.getMessage(), e.getMessage().startsWith(AppLogs.resources.getString(key)));
            return e;
        }
        // Only satisfies the compiler, since fail throws.
        return null;
    }

    @Test
    public void compileSchemasReturnsTypeSystemOrFailsWithKey() throws Exception
    {
        // ORDER has no target namespace, so the element is found by its unqualified name.
        assertNotNull(SchemaParser.compileSchemas(new InputStream[] { stream(ORDER) }).findElement(new QName("order")));
        try
        {
            SchemaParser.compileSchemas(new InputStream[] { stream(MALFORMED) });
            fail();
        }
        catch(SchemaException e)
        {
            assertTrue(e.getInnerException() instanceof XmlException);
            assertTrue(e.getMessage().startsWith(AppLogs.resources.getString("InvalidSchema")));
        }
        // A stream whose read always throws gives OpenSchemaFailed rather than InvalidSchema, with
        // the IOException's message after a space.
        InputStream unreadable = new InputStream()
        {
            public int read() throws IOException
            {
                throw new IOException("unreadable");
            }
        };
        try
        {
            SchemaParser.compileSchemas(new InputStream[] { unreadable });
            fail();
        }
        catch(SchemaException e)
        {
            assertEquals(AppLogs.resources.getString("OpenSchemaFailed") + " unreadable", e.getMessage());
        }
    }

    @Test
    public void parseMapsSchemaToTables() throws Exception
    {
        // Named type order adds no second [order] table, since the element already holds that
        // path. In [order], line, flag and price become child tables while mixed note and wildcard
        // ext stay fields; simple content and simple types yield a body field; required date has
        // no ?, and line is no repeating table despite maxOccurs 3.
        assertEquals("[order]: id tag*? note ext @date\n"
            + "[order, line]: qty\n"
            + "[order, flag]: @on?\n"
            + "[order, price]: body @cur?\n"
            + "[Addr]: city\n"
            + "[Code]: body?\n"
            + "[version]: body?\n", describe(new SchemaParser(1).parse(new InputStream[] { stream(ORDER) }, false)));
        // An empty schema yields no table and fails with Schema_NoAnyComplexField.
        parseError(new SchemaParser(1), XS + "</xs:schema>", "Schema_NoAnyComplexField");
    }

    @Test
    public void storeAsTableMakesRepeatingValuesChildTables() throws Exception
    {
        String tables = describe(new SchemaParser(1).parse(new InputStream[] { stream(ORDER) }, true));
        // With storeAsTable true, tag leaves the order fields and becomes a repeating child table
        // [order, tag] with one optional body field, listed before [order, line].
        assertTrue(tables, tables.startsWith("[order]: id note ext @date\n[order, tag]*: body?\n[order, line]: qty\n"));
    }

    @Test
    public void soapArraysGiveFieldsOrChildTables() throws Exception
    {
        // Defines arrayType in the SOAP encoding namespace so the enc:arrayType references
        // resolve.
        String encoding = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='http://schemas.xmlsoap.org/soap/encoding/'><xs:attribute name='arrayType' type='xs:string'/></xs:schema>";
        String arrays = XS + "<xs:import namespace='http://schemas.xmlsoap.org/soap/encoding/'/>"
            + "<xs:complexType name='Item'><xs:sequence><xs:element name='qty' type='xs:int'/></xs:sequence></xs:complexType>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='names'><xs:complexType><xs:attribute ref='enc:arrayType' wsdl:arrayType='xs:string[]'/></xs:complexType></xs:element>"
            + "<xs:element name='items'><xs:complexType><xs:attribute ref='enc:arrayType' wsdl:arrayType='Item[]'/></xs:complexType></xs:element>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
        String items = "[order, items]:\n[order, items, Item]: qty\n";
        // Without storeAsTable, the string array names gives a multi-valued optional field string,
        // while the Item array items gives a child table [order, items, Item] with Item's fields;
        // Item also stays a top-level table.
        assertEquals("[order]:\n[order, names]: string*?\n" + items + "[Item]: qty\n",
            describe(new SchemaParser(1).parse(new InputStream[] { stream(arrays), stream(encoding) }, false)));
        // With storeAsTable, names instead gets a repeating child table whose step is the XML
        // Schema string QName.
        assertEquals("[order]:\n[order, names]:\n[order, names, {http://www.w3.org/2001/XMLSchema}string]*: body?\n" + items + "[Item]: qty\n",
            describe(new SchemaParser(1).parse(new InputStream[] { stream(arrays), stream(encoding) }, true)));
    }

    @Test
    public void inlineModeNamesTopLevelTables() throws Exception
    {
        SchemaParser parser = new SchemaParser(3);
        // The root table name becomes the namespace of the top-level step only; the child step
        // line stays unqualified.
        parser.setRootTableName("urn:inline");
        String tables = describe(parser.parse(new InputStream[] { stream(ORDER) }, false));
        assertTrue(tables, tables.startsWith("[{urn:inline}order]: id tag*? note ext @date\n[{urn:inline}order, line]: qty\n"));
    }

    @Test
    public void rowsetModeMarksDataTablesAndTheirChildren() throws Exception
    {
        SchemaParser parser = new SchemaParser(4);
        parser.setRowsetSchemaRef("#Rows");
        // In mode 4, data gets the rowset namespace shown, the steps below it take the rowset
        // schema ref #Rows as namespace, and xml stays unqualified.
        assertEquals("[xml]:\n"
            + "[xml, {urn:schemas-microsoft-com:rowset}data]:\n"
            + "[xml, {urn:schemas-microsoft-com:rowset}data, {#Rows}row]: @id?\n"
            + "[xml, {urn:schemas-microsoft-com:rowset}data, {#Rows}val]: body\n", describe(parser.parse(new InputStream[] { stream(ROWSET) }, false)));
    }

    @Test
    public void typeSystemIsKeptAfterParseAndClearedOnFailure() throws Exception
    {
        SchemaParser parser = new SchemaParser(1);
        parser.parse(new InputStream[] { stream(ORDER) }, false);
        // The type system stays after a good parse; a failed parse on the same parser leaves it
        // null.
        assertNotNull(parser.getTypeSystem().findType(new QName("Addr")));
        parseError(parser, MALFORMED, "InvalidSchema");
        assertNull(parser.getTypeSystem());
    }
}
