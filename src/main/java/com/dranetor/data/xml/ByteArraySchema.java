package com.dranetor.data.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A schema held as bytes, such as one written inline in a document.
 */
public class ByteArraySchema
{
    public ByteArraySchema(byte schema[])
    {
        this.schema = schema;
    }

    public Reader getReader()
    {
        return new InputStreamReader(new ByteArrayInputStream(schema), StandardCharsets.UTF_8);
    }

    private final byte schema[];
}
