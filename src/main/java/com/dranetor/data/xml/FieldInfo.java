package com.dranetor.data.xml;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;

/**
 * A field of a table: its name and schema type, whether it holds several values, its minOccurs
 * and whether it comes from an attribute.
 */
public class FieldInfo
{
    public FieldInfo(String tableName, QName name, SchemaType type, boolean multiValued)
    {
        this.tableName = tableName;
        this.name = name;
        this.type = type;
        this.multiValued = multiValued;
    }

    /**
     * A field for a schema element or attribute. XmlBeans reports an unbounded maxOccurs as null,
     * so null and values above 1 make it multi-valued; a null minOccurs becomes 0.
     */
    public FieldInfo(String tableName, SchemaProperty property)
    {
        this(tableName, property.getName(), property.getType(), property.getMaxOccurs() == null || property.getMaxOccurs().intValue() > 1);
        setMinOccurs(property.getMinOccurs() == null ? 0 : property.getMinOccurs().intValue());
        setAttribute(property.isAttribute());
    }

    public QName getName()
    {
        return name;
    }

    public SchemaType getType()
    {
        return type;
    }

    public boolean isMultiValued()
    {
        return multiValued;
    }

    public void setMinOccurs(int minOccurs)
    {
        this.minOccurs = minOccurs;
    }

    public int getMinOccurs()
    {
        return minOccurs;
    }

    public void setAttribute(boolean attribute)
    {
        this.attribute = attribute;
    }

    public boolean isAttribute()
    {
        return attribute;
    }

    private final String tableName;
    private final QName name;
    private final SchemaType type;
    private final boolean multiValued;
    private int minOccurs;
    private boolean attribute;
}
