package com.dranetor.data.xml;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;

/**
 * Builds the message for an invalid schema: each located error of the exception with its line,
 * column and the schema line that holds it.
 */
public class ErrorMessageExtractor
{
    /**
     * Empty when no error of the exception has a line.
     */
    public static String extractMessage(XmlException exception, Reader schemaReader)
    {
        List<String> lines = new BufferedReader(schemaReader).lines().collect(Collectors.toList());
        StringBuilder message = new StringBuilder();
        for(XmlError error : exception.getErrors())
        {
            int line = error.getLine();
            if(line <= 0)
                continue;
            message.append("Line ").append(line).append(", column ").append(error.getColumn()).append(": ").append(error.getMessage()).append('\n');
            if(line <= lines.size())
                message.append(lines.get(line - 1)).append('\n');
        }
        return message.toString();
    }
}
