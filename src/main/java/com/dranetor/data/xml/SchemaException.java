package com.dranetor.data.xml;

/**
 * An error of the schema parser: an error code, and a message key of AppLogs.resources whose text
 * leads the message, followed by the inner exception's message when there is one.
 */
public class SchemaException extends Exception
{
    public SchemaException(int errorCode, String key)
    {
        this(errorCode, key, null);
    }

    public SchemaException(int errorCode, String key, Throwable innerException)
    {
        super(AppLogs.resources.getString(key) + (innerException == null ? "" : " " + innerException.getMessage()), innerException);
        this.errorCode = errorCode;
    }

    public Throwable getInnerException()
    {
        return getCause();
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    private final int errorCode;
}
