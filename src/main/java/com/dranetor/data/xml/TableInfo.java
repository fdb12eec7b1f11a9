package com.dranetor.data.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaProperty;

/**
 * A table that a schema describes: its path of element names from the top-level table down, and
 * its fields, fixed by complete().
 */
public class TableInfo
{
    public TableInfo(QName name, TableInfo parent)
    {
        QName parentPath[] = parent == null ? new QName[0] : parent.path;
        path = Arrays.copyOf(parentPath, parentPath.length + 1);
        path[parentPath.length] = name;
    }

    public TableInfo(SchemaProperty property, TableInfo parent)
    {
        this(property.getName(), parent);
    }

    /**
     * The local part of the table's own path step.
     */
    public String getName()
    {
        return path[path.length - 1].getLocalPart();
    }

    public QName[] getPath()
    {
        return path;
    }

    /**
     * Sets the namespace URI of path step index and keeps its local part.
     */
    public void setPathElement(int index, String namespaceURI)
    {
        path[index] = new QName(namespaceURI, path[index].getLocalPart());
    }

    public void addField(FieldInfo field)
    {
        fieldList.add(field);
    }

    public void setRepeating(boolean repeating)
    {
        this.repeating = repeating;
    }

    public boolean isRepeating()
    {
        return repeating;
    }

    public boolean isSameTable(TableInfo table)
    {
        return Arrays.equals(path, table.path);
    }

    /**
     * Fixes the fields added so far, in their order, into the array that getFields returns.
     */
    public void complete()
    {
        fields = fieldList.toArray(new FieldInfo[0]);
    }

    public FieldInfo[] getFields()
    {
        return fields;
    }

    private final QName path[];
    private final List<FieldInfo> fieldList = new ArrayList<FieldInfo>();
    private FieldInfo fields[] = new FieldInfo[0];
    private boolean repeating;
}
