/*
 * Compiles XSD schema streams with XmlBeans into a type system, then walks its document types,
 * global types and global elements to build a flat list of TableInfo objects whose FieldInfo
 * entries are columns. Complex elements become child tables linked to their parent, while simple
 * elements and attributes become fields, or repeating one-field tables when storeAsTable is set
 * and maxOccurs is above one or unbounded. Setters supply the rowset path values, the root table
 * name and a schema source. That source is reopened only when compilation fails with an
 * XmlException, so a readable message can be pulled from the schema text. The tables list is never
 * cleared, so repeated parse calls on one instance add to what earlier calls found.
 */
package com.dranetor.data.xml;

import OCA.OCAdbdll.DbError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.log4j.Level;
import org.apache.xmlbeans.SchemaAttributeModel;
import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.schema.SchemaLocalAttributeImpl;
import org.apache.xmlbeans.soap.SOAPArrayType;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SchemaParser
{

    /**
     * Stores the settings openSchemaReader uses when no stream was given through setInputStream:
     * the inline source only in mode 3, and the local or HTTP location only in mode 1.
     */
    public void setSource(String schemaLocation, String schemaUserName, String schemaPassword, String schemaSourceType, ByteArraySchema inlineSchemaSrc)
    {
        this.schemaLocation = schemaLocation;
        this.schemaUserName = schemaUserName;
        this.schemaPassword = schemaPassword;
        this.schemaSourceType = schemaSourceType;
        inlineSchemaSource = inlineSchemaSrc;
    }

    /**
     * Reopens the schema text only for building error messages; returns null when no source fits
     * the current mode or fetching fails, which makes parse rethrow its original exception.
     */
    private Reader openSchemaReader()
    {
        InputStream schemaIS = null;
        ByteArraySchema schema = null;
        try
        {
            // A stream from setInputStream wins over every configured source; for example mode 0
            // or 4 with no such stream falls to the final branch and returns null.
            if(schemaStream == null)
                if(parseMode == 3 && inlineSchemaSource != null)
                    return inlineSchemaSource.getReader();
                else
                if("FromLocal".equals(schemaSourceType) && parseMode == 1)
                    schemaIS = SchemaFetcher.openLocalSchema(schemaLocation);
                else
                if("FromHttp".equals(schemaSourceType) && parseMode == 1)
                    schemaIS = SchemaFetcher.openHttpSchema(schemaLocation, schemaUserName, schemaPassword);
                else
                    return null;
            else
                schemaIS = schemaStream;
        }
        catch(SchemaException e)
        {
            // A failed fetch is logged and swallowed; the caller sees only the null reader.
            AppLogs.logger.log(Level.INFO, "Access the referenced schema faild.");
            return null;
        }
        if(schemaIS != null)
        {
            byte btArray[] = null;
            ByteArrayOutputStream ouStream = new ByteArrayOutputStream();
            boolean isEOF = false;
            try(InputStream fetchedIS = schemaIS == schemaStream ? null : schemaIS)
            {
                // Reads byte by byte until read returns -1, buffering the whole schema in memory
                // before it is wrapped. A stream fetched from the source is closed here; one from
                // setInputStream is left to its caller.
                do
                {
                    if(isEOF)
                        break;
                    int b = schemaIS.read();
                    if(b == -1)
                        isEOF = true;
                    else
                        ouStream.write(b);
                } while(true);
                btArray = ouStream.toByteArray();
            }
            catch(IOException e)
            {
                // The caller's stream is dropped here and again after a successful read, so it
                // serves one call; a later call falls back to the configured source.
                schemaStream = null;
                AppLogs.logger.log(Level.FATAL, e.getMessage());
                return null;
            }
            schemaStream = null;
            // The buffered bytes are wrapped so a fresh Reader can be handed out independently of
            // the already drained input stream.
            schema = new ByteArraySchema(btArray);
            try
            {
                return schema.getReader();
            }
            catch(Exception e)
            {
                AppLogs.logger.log(Level.INFO, e.getMessage());
            }
        }
        return null;
    }

    /**
     * This stream only feeds error-message extraction; compilation itself reads the array passed
     * to parse.
     */
    public void setInputStream(InputStream schemaStream)
    {
        this.schemaStream = schemaStream;
    }

    /**
     * Used only in mode 4, as the path element given to tables built from elements whose local
     * name is "data".
     */
    public void setRowsetNamespace(String rowsetNamespace)
    {
        this.rowsetNamespace = rowsetNamespace;
    }

    /**
     * Used only in mode 4, as the path element given to tables whose parent table is a "data"
     * table.
     */
    public void setRowsetSchemaRef(String rowsetSchemaRef)
    {
        this.rowsetSchemaRef = rowsetSchemaRef;
    }

    /**
     * Used only in mode 3, as the first path element of tables created with no parent.
     */
    public void setRootTableName(String rootTableName)
    {
        this.rootTableName = rootTableName;
    }

    /**
     * Loads the body column name from resources into a static field, so every instance shares
     * whatever the latest constructor read. Modes 0, 1, 3 and 4 are kept; any other value, for
     * example 2, falls back to 1.
     */
    public SchemaParser(int mode)
    {
        AppLogs.logger.debug("Entering  SchemaParser.SchemaParser()");
        bodyFieldName = AppLogs.resources.getString("BodyField");
        AppLogs.logger.debug("Exiting  SchemaParser.SchemaParser()");
        if(mode == 4 || mode == 1 || mode == 3 || mode == 0)
            parseMode = mode;
        else
            parseMode = 1;
    }

    /**
     * Compiles the streams, then fills the tables list in three passes: document types with no
     * parent table, so their top-level simple properties are dropped, then global types, then
     * simple-typed global elements. Each table gets complete() only after all passes have added
     * fields. Throws "Schema_NoAnyComplexField" when nothing was collected.
     */
    public TableInfo[] parse(InputStream schemaStreams[], boolean storeAsTable)
        throws SchemaException
    {
        AppLogs.logger.debug("Entering SchemaParser.parse(InputStream  schemaStream)");
        List<SchemaType> documentTypes = new ArrayList<SchemaType>();
        AppLogs.logger.log(Level.INFO, "Begin to validate the specified schema");
        typeSystem = null;
        try
        {
            // Kept in the field because processArrayType looks up global types through it during
            // the walk below.
            typeSystem = compileSchemas(schemaStreams);
        }
        catch(SchemaException se)
        {
            Throwable e = se.getInnerException();
            // Only schema syntax errors get a reworded message; an IOException cause is rethrown
            // unchanged.
            if(e instanceof XmlException)
            {
                Reader r = openSchemaReader();
                if(r == null)
                    throw se;
                String errorMessage = ErrorMessageExtractor.extractMessage((XmlException)e, r);
                // An empty extracted message keeps the original exception, so its cause and text
                // are not lost.
                if(errorMessage.length() > 0)
                {
                    XmlException xmlEx = new XmlException(errorMessage);
                    // Same error code and "InvalidSchema" key as compileSchemas uses, so callers
                    // can handle both the same way; only the message text differs.
                    throw new SchemaException(DbError.DbErr_LogonFailed, "InvalidSchema", xmlEx);
                }
                throw se;
            } else
            {
                throw se;
            }
        }
        AppLogs.logger.log(Level.INFO, "Begin to get all table structures from schema");
        documentTypes.addAll(Arrays.asList(typeSystem.documentTypes()));
        for(int i = 0; i < documentTypes.size(); i++)
        {
            SchemaType schemaType = documentTypes.get(i);
            AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Begin to process document type: ").append(schemaType.toString()).toString());
            processSchemaType(schemaType, null, storeAsTable);
            AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("End processing document type: ").append(schemaType.toString()).toString());
        }

        // Global types run after document types; a type whose table matches one already collected,
        // by isSameTable, is skipped rather than duplicated.
        processGlobalTypes(typeSystem, storeAsTable);
        processGlobalElements(typeSystem);
        AppLogs.logger.log(Level.INFO, "Get all table structures OK");
        if(tables.size() == 0)
        {
            AppLogs.logger.debug("Exiting SchemaParser.parse(InputStream  schemaStream)");
            throw new SchemaException(DbError.DbErr_InvalidArgument, "Schema_NoAnyComplexField");
        } else
        {
            TableInfo tableArray[] = new TableInfo[tables.size()];
            for(int i = 0; i < tables.size(); i++)
            {
                tableArray[i] = tables.get(i);
                // complete() is called after the last table is added, so it sees each table's full
                // field set.
                tableArray[i].complete();
            }

            AppLogs.logger.debug("Exiting SchemaParser.parse(InputStream  schemaStream)");
            return tableArray;
        }
    }

    /**
     * A simple global type becomes a table holding just the body column; a complex one gets an
     * empty table first, which processSchemaType then fills as the parent of its properties.
     */
    private void processGlobalTypes(SchemaTypeSystem typeSystem, boolean storeAsTable)
        throws SchemaException
    {
        List<SchemaType> globalTypes = new ArrayList<SchemaType>();
        globalTypes.addAll(Arrays.asList(typeSystem.globalTypes()));
        for(int i = 0; i < globalTypes.size(); i++)
        {
            SchemaType gType = globalTypes.get(i);
            AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Begin to process global type: ").append(gType.toString()).toString());
            if(gType != null && gType.isSimpleType())
            {
                TableInfo gTable = new TableInfo(gType.getName(), null);
                if(containsTable(gTable))
                    continue;
                tables.add(gTable);
                FieldInfo bodyField = new FieldInfo(gTable.getName(), new QName("", bodyFieldName), gType, false);
                gTable.addField(bodyField);
            } else
            if(gType != null && !gType.isSimpleType())
            {
                TableInfo gTable = new TableInfo(gType.getName(), null);
                if(containsTable(gTable))
                    continue;
                tables.add(gTable);
                processSchemaType(gType, gTable, storeAsTable);
            }
            AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("End processing global type: ").append(gType.toString()).toString());
        }

    }

    /**
     * Only simple-typed global elements are turned into tables here, each with a single body
     * column; complex elements are left to the document-type pass in parse.
     */
    private void processGlobalElements(SchemaTypeSystem typeSystem)
        throws SchemaException
    {
        List<SchemaGlobalElement> globalElements = new ArrayList<SchemaGlobalElement>();
        globalElements.addAll(Arrays.asList(typeSystem.globalElements()));
        for(int i = 0; i < globalElements.size(); i++)
        {
            SchemaGlobalElement gElement = globalElements.get(i);
            SchemaType gType = gElement.getType();
            if(gType != null && gType.isSimpleType())
            {
                TableInfo gTable = new TableInfo(gElement.getName(), null);
                if(containsTable(gTable))
                    continue;
                tables.add(gTable);
                FieldInfo bodyField = new FieldInfo(gTable.getName(), new QName("", bodyFieldName), gType, false);
                gTable.addField(bodyField);
            }
        }

    }

    /**
     * Linear scan using isSameTable, so each lookup costs time proportional to the tables
     * collected so far.
     */
    private boolean containsTable(TableInfo table)
    {
        for(int i = 0; i < tables.size(); i++)
            if(tables.get(i).isSameTable(table))
                return true;

        return false;
    }

    /**
     * Recursive walk. A null current marks the top level, where simple properties and mixed
     * content have no table to land in and are skipped. Element properties are visited before
     * attributes. Complex properties with empty, simple or element content each become a child
     * table, and recursion continues into their type.
     */
    private void processSchemaType(SchemaType type, TableInfo current, boolean storeAsTable)
        throws SchemaException
    {
        AppLogs.logger.debug("Entering SchemaParser.procSchemaType(SchemaType type, TableInfo current)");
        if(type.isSimpleType())
        {
            AppLogs.logger.debug("Exiting SchemaParser.procSchemaType(SchemaType type, TableInfo current)");
            return;
        }
        // SOAP-encoded arrays are detected by their arrayType attribute and mapped by
        // processArrayType instead of by their properties.
        if(hasArrayType(type))
        {
            processArrayType(type, current, storeAsTable);
            return;
        }
        List<SchemaProperty> elementsList = new ArrayList<SchemaProperty>();
        SchemaProperty elements[] = type.getElementProperties();
        SchemaProperty attributes[] = type.getAttributeProperties();
        elementsList.addAll(Arrays.asList(elements));
        elementsList.addAll(Arrays.asList(attributes));
        for(int i = 0; i < elementsList.size(); i++)
        {
            SchemaType propType = elementsList.get(i).getType();
            if(propType.isSimpleType())
            {
                if(current == null)
                    continue;
                processProperty(elementsList.get(i), current, propType, storeAsTable);
            } else
            {
                // The wildcard setting is read from the property type's attribute model and
                // decides whether the whole complex element is stored as a single field.
                int wildcardProcess = propType.getAttributeModel().getWildcardProcess();
                // wildcard with "skip" processing
                if(wildcardProcess == SchemaAttributeModel.SKIP)
                {
                    // The element and its content are stored as one field, or as one repeating
                    // table, of the current table, and its type is not walked further.
                    if(current != null)
                        processProperty(elementsList.get(i), current, propType, storeAsTable);
                    continue;
                }
                // wildcard with "lax" processing and no declared content
                if(wildcardProcess == SchemaAttributeModel.LAX && propType.getElementProperties().length <= 0 && propType.getAttributeProperties().length <= 0)
                {
                    if(current != null)
                        processProperty(elementsList.get(i), current, propType, storeAsTable);
                    continue;
                }
                // Simple types were handled above, so only the four complex content kinds reach
                // this switch.
                switch(propType.getContentType())
                {
                case SchemaType.EMPTY_CONTENT:
                    AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a table: ").append(elementsList.get(i).getName().getLocalPart()).toString());
                    TableInfo childTable = new TableInfo(elementsList.get(i), current);
                    // Path adjustments: in mode 3 a top-level table gets rootTableName at index 0.
                    // In mode 4 a "data" element gets rowsetNamespace at the index equal to the
                    // parent's path length, 0 at top level, and a child of a "data" table gets
                    // rowsetSchemaRef there; for example, with a parent path of length 2 the index
                    // is 2.
                    if(parseMode == 3 && current == null)
                    {
                        childTable.setPathElement(0, rootTableName);
                    } else
                    if(parseMode == 4)
                        if(elementsList.get(i).getName().getLocalPart().equals("data"))
                        {
                            if(current == null)
                                childTable.setPathElement(0, rowsetNamespace);
                            else
                                childTable.setPathElement(current.getPath().length, rowsetNamespace);
                        } else
                        if(current != null && current.getName().equals("data"))
                            childTable.setPathElement(current.getPath().length, rowsetSchemaRef);
                    tables.add(childTable);
                    processSchemaType(propType, childTable, storeAsTable);
                    break;

                // Complex type with simple content, such as text plus attributes: the text becomes
                // the body column, and the recursive call below adds the attributes as further
                // fields of the same table.
                case SchemaType.SIMPLE_CONTENT:
                    AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a field: ").append(bodyFieldName).toString());
                    BigInteger maxOccurs = elementsList.get(i).getMaxOccurs();
                    BigInteger minOccurs = elementsList.get(i).getMinOccurs();
                    TableInfo subTable = new TableInfo(elementsList.get(i), current);
                    if(parseMode == 3 && current == null)
                        subTable.setPathElement(0, rootTableName);
                    else
                    if(parseMode == 4)
                        if(elementsList.get(i).getName().getLocalPart().equals("data"))
                        {
                            if(current == null)
                                subTable.setPathElement(0, rowsetNamespace);
                            else
                                subTable.setPathElement(current.getPath().length, rowsetNamespace);
                        } else
                        if(current != null && current.getName().equals("data"))
                            subTable.setPathElement(current.getPath().length, rowsetSchemaRef);
                    // The multi flag is true when maxOccurs is unbounded (null) or above one; for
                    // example maxOccurs 3 gives true and maxOccurs 1 gives false.
                    FieldInfo bodyField = new FieldInfo(subTable.getName(), new QName("", bodyFieldName), propType, maxOccurs == null || maxOccurs.intValue() > 1);
                    // A missing minOccurs is recorded as 0, so the body column is treated as
                    // optional.
                    bodyField.setMinOccurs(minOccurs == null ? 0 : minOccurs.intValue());
                    bodyField.setAttribute(elementsList.get(i).isAttribute());
                    subTable.addField(bodyField);
                    AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a table: ").append(elementsList.get(i).getName().getLocalPart()).toString());
                    tables.add(subTable);
                    processSchemaType(propType, subTable, storeAsTable);
                    break;

                case SchemaType.ELEMENT_CONTENT:
                    AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a table: ").append(elementsList.get(i).getName().getLocalPart()).toString());
                    TableInfo groupTable = new TableInfo(elementsList.get(i), current);
                    if(parseMode == 3 && current == null)
                        groupTable.setPathElement(0, rootTableName);
                    else
                    if(parseMode == 4)
                        if(elementsList.get(i).getName().getLocalPart().equals("data"))
                        {
                            if(current == null)
                                groupTable.setPathElement(0, rowsetNamespace);
                            else
                                groupTable.setPathElement(current.getPath().length, rowsetNamespace);
                        } else
                        if(current != null && current.getPath()[current.getPath().length - 1].getLocalPart().equals("data"))
                            groupTable.setPathElement(current.getPath().length, rowsetSchemaRef);
                    tables.add(groupTable);
                    processSchemaType(propType, groupTable, storeAsTable);
                    break;

                // Mixed content stays a field of the parent, or a repeating table via
                // processProperty, because its text and child elements are not split into columns.
                case SchemaType.MIXED_CONTENT:
                    if(current == null)
                    {
                        continue;
                    }
                    processProperty(elementsList.get(i), current, propType, storeAsTable);
                    break;
                }
            }
        }

        AppLogs.logger.debug("Exiting SchemaParser.procSchemaType(SchemaType type, TableInfo current)");
    }

    /**
     * Adds a plain field when maxOccurs is 0 or 1 or storeAsTable is false. Otherwise, for example
     * with maxOccurs unbounded and storeAsTable true, it adds a repeating child table whose single
     * body column carries the property's type, minOccurs and attribute flag.
     */
    private void processProperty(SchemaProperty property, TableInfo current, SchemaType propType, boolean storeAsTable)
        throws SchemaException
    {
        boolean maxOccursIsGreatThanOne = property.getMaxOccurs() == null || property.getMaxOccurs().intValue() > 1;
        if(!maxOccursIsGreatThanOne || !storeAsTable)
        {
            AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a field: ").append(property.getName().getLocalPart()).toString());
            FieldInfo anyField = new FieldInfo(current.getName(), property);
            current.addField(anyField);
            return;
        }
        AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a table: ").append(property.getName().getLocalPart()).toString());
        TableInfo subTable = new TableInfo(property, current);
        subTable.setRepeating(true);
        AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a field: ").append(bodyFieldName).toString());
        FieldInfo bodyField = new FieldInfo(subTable.getName(), new QName("", bodyFieldName), propType, false);
        bodyField.setMinOccurs(property.getMinOccurs() == null ? 0 : property.getMinOccurs().intValue());
        bodyField.setAttribute(property.isAttribute());
        subTable.addField(bodyField);
        tables.add(subTable);
    }

    /**
     * Handles SOAP array members of builtin type. Without storeAsTable the member becomes a field
     * marked multi-valued; with it, a repeating one-column table whose body column has minOccurs
     * 0, since array length is not constrained here.
     */
    private void processNamedField(QName fName, TableInfo current, SchemaType propType, boolean storeAsTable)
        throws SchemaException
    {
        if(!storeAsTable)
        {
            AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a field: ").append(fName.getLocalPart()).toString());
            FieldInfo namedField = new FieldInfo(current.getName(), fName, propType, true);
            current.addField(namedField);
            return;
        }
        AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a table: ").append(fName.getLocalPart()).toString());
        TableInfo subTable = new TableInfo(fName, current);
        subTable.setRepeating(true);
        AppLogs.logger.log(Level.INFO, (new StringBuilder()).append("Find a field: ").append(bodyFieldName).toString());
        FieldInfo bodyField = new FieldInfo(subTable.getName(), new QName("", bodyFieldName), propType, false);
        bodyField.setMinOccurs(0);
        subTable.addField(bodyField);
        tables.add(subTable);
    }

    /**
     * Parses each stream separately and compiles them together against the builtin type system;
     * the streams are not closed here. The entity resolver returns empty input, so external
     * entities and DTDs resolve to nothing rather than being fetched. The options allow imported
     * schemas to be downloaded from URLs and turn off the particle-restriction and
     * unique-particle-attribution checks, so schemas that break those rules still compile. I/O
     * failures map to "OpenSchemaFailed" and syntax failures to "InvalidSchema".
     */
    public static SchemaTypeSystem compileSchemas(InputStream schemaStreams[])
        throws SchemaException
    {
        AppLogs.logger.debug("Entering SchemaParser.XmlSchemaValidate()");
        try
        {
            XmlOptions compileOptions = new XmlOptions();
            compileOptions.setCompileDownloadUrls();
            compileOptions.setCompileNoPvrRule();
            compileOptions.setCompileNoUpaRule();
            XmlOptions parseOptions = new XmlOptions();
            parseOptions.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            XmlObject schemas[] = new XmlObject[schemaStreams.length];
            for(int i = 0; i < schemas.length; i++)
                schemas[i] = XmlObject.Factory.parse(schemaStreams[i], parseOptions);

            SchemaTypeSystem sts = XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), compileOptions);
            AppLogs.logger.debug("Exiting  SchemaParser.XmlSchemaValidate()");
            return sts;
        }
        catch(IOException e)
        {
            AppLogs.logger.log(Level.WARN, "Can't access the specified schema.");
            AppLogs.logger.debug("Exiting SchemaParser.XmlSchemaValidate()");
            throw new SchemaException(DbError.DbErr_InvalidArgument, "OpenSchemaFailed", e);
        }
        catch(XmlException e)
        {
            AppLogs.logger.log(Level.WARN, "The specified schema is invalid.");
            AppLogs.logger.debug("Exiting SchemaParser.XmlSchemaValidate()");
            throw new SchemaException(DbError.DbErr_LogonFailed, "InvalidSchema", e);
        }
    }

    /**
     * Returns null until parse has compiled a schema, and the last compiled system afterwards.
     */
    public SchemaTypeSystem getTypeSystem()
    {
        return typeSystem;
    }

    /**
     * True only when the type declares the SOAP encoding arrayType attribute; that attribute's
     * value is not checked here.
     */
    private boolean hasArrayType(SchemaType type)
    {
        if(type.getAttributeProperty(new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType")) != null)
            return true;
        else
            return false;
    }

    /**
     * The member type comes from the WSDL arrayType value when present, otherwise from the content
     * model's type name. A builtin type becomes a named field; any other name gets a child table,
     * filled from the first global type of that name in the compiled system, so parse must have
     * set typeSystem first.
     */
    private void processArrayType(SchemaType type, TableInfo current, boolean storeAsTable)
        throws SchemaException
    {
        SOAPArrayType arrayType = null;
        QName arrayTypeQName = null;
        arrayType = ((SchemaLocalAttributeImpl)type.getAttributeModel().getAttribute(new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType"))).getWSDLArrayType();
        SchemaType arrayComponentType = null;
        if(arrayType != null)
        {
            arrayTypeQName = arrayType.getQName();
        } else
        {
            arrayComponentType = type.getContentModel().getType();
            // No member type can be found, so the array adds nothing to the current table.
            if(arrayComponentType == null)
                return;
            arrayTypeQName = arrayComponentType.getName();
        }
        if(arrayTypeQName != null)
        {
            SchemaType targetType = XmlBeans.getBuiltinTypeSystem().findType(arrayTypeQName);
            if(targetType != null)
            {
                processNamedField(arrayTypeQName, current, targetType, storeAsTable);
            } else
            {
                TableInfo subTable = new TableInfo(arrayTypeQName, current);
                tables.add(subTable);
                List<SchemaType> globalTypes = new ArrayList<SchemaType>();
                globalTypes.addAll(Arrays.asList(typeSystem.globalTypes()));
                for(int i = 0; i < globalTypes.size(); i++)
                {
                    SchemaType gType = globalTypes.get(i);
                    if(!gType.getName().equals(arrayTypeQName))
                        continue;
                    processSchemaType(gType, subTable, storeAsTable);
                    break;
                }

            }
        }
    }

    /**
     * Fixed by the constructor; selects both the reopening source and the path rules applied to
     * new tables.
     */
    private int parseMode = 1;
    /**
     * Shared by every process method and never cleared, so it grows across parse calls.
     */
    private List<TableInfo> tables = new ArrayList<TableInfo>();
    private String rowsetNamespace = "urn:schemas-microsoft-com:rowset";
    private String rowsetSchemaRef = "#RowsetSchema";
    private String rootTableName = "";
    private String schemaLocation;
    private String schemaUserName;
    private String schemaPassword;
    private String schemaSourceType;
    private ByteArraySchema inlineSchemaSource;
    private InputStream schemaStream;
    /**
     * Static and public, so every instance and every outside reader see the value set by the most
     * recent constructor call.
     */
    public static String bodyFieldName = "body";
    /**
     * Package-private, set by parse and read by processArrayType and getTypeSystem.
     */
    SchemaTypeSystem typeSystem;
}
