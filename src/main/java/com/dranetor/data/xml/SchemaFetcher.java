/*
 * Opens schema text from a local path or by HTTP GET, and turns any IOException into a
 * SchemaException with code DbErr_InvalidArgument and key OpenSchemaFailed, whose message ends
 * with the IOException's message.
 */
package com.dranetor.data.xml;

import OCA.OCAdbdll.DbError;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Opens a schema's text from a local file or over HTTP.
 */
public class SchemaFetcher
{
    public static InputStream openLocalSchema(String path)
        throws SchemaException
    {
        try
        {
            return new FileInputStream(path);
        }
        catch(IOException e)
        {
            throw new SchemaException(DbError.DbErr_InvalidArgument, "OpenSchemaFailed", e);
        }
    }

    /**
     * GETs the schema at url, with Basic authorization when a user name is given.
     */
    public static InputStream openHttpSchema(String url, String userName, String password)
        throws SchemaException
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // A null or empty user name sends no Authorization header; otherwise user:password is
            // Base64-encoded for the Basic scheme.
            if(userName != null && userName.length() > 0)
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
            int status = connection.getResponseCode();
            // Any status but 200, such as 401 for wrong credentials, becomes an IOException, so
            // the catch below reports it like a failed read.
            if(status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP status " + status + " for " + url);
            return connection.getInputStream();
        }
        catch(IOException e)
        {
            throw new SchemaException(DbError.DbErr_InvalidArgument, "OpenSchemaFailed", e);
        }
    }
}
