/*
 * Checks the located form of an invalid-schema message, which starts with the line and column and
 * ends with the faulty schema line. It appears when the parser also gets the schema text through
 * setInputStream, or through setSource from a local file, HTTP or inline bytes. With only the
 * streams given to parse, a source that cannot be fetched, or an error with no line, the message
 * has no location. Each test gets its own local HTTP server, which serves MALFORMED only to one
 * Basic user and password.
 */
package com.dranetor.data.xml;

import static com.dranetor.data.xml.SchemaParserTest.MALFORMED;
import static com.dranetor.data.xml.SchemaParserTest.XS;
import static com.dranetor.data.xml.SchemaParserTest.parseError;
import static com.dranetor.data.xml.SchemaParserTest.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LocatedMessageTest
{
    HttpServer server;
    /**
     * Address of the served schema, built from the port chosen at startup.
     */
    String url;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/schema.xsd", exchange ->
        {
            byte body[] = MALFORMED.getBytes(StandardCharsets.UTF_8);
            String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
            boolean allowed = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends the 401 with no body.
            exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
            if(allowed)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/schema.xsd";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    static void assertLocated(SchemaParser parser)
    {
        String message = parseError(parser, MALFORMED, "InvalidSchema").getInnerException().getMessage();
        assertTrue(message, message.startsWith("Line 3, column "));
        assertTrue(message, message.endsWith("\n</xs:schema>\n"));
    }

    static void assertOriginal(SchemaParser parser, String schema)
    {
        String message = parseError(parser, schema, "InvalidSchema").getInnerException().getMessage();
        assertTrue(message, !message.contains("Line "));
    }

    @Test
    public void invalidSchemaMessageShowsTheFaultyLineFromEachSource() throws Exception
    {
        SchemaParser parser = new SchemaParser(1);
        parser.setInputStream(stream(MALFORMED));
        assertLocated(parser);

        File file = File.createTempFile("schema", ".xsd");
        file.deleteOnExit();
        Files.write(file.toPath(), MALFORMED.getBytes(StandardCharsets.UTF_8));
        // A mode other than 0, 1, 3 and 4 acts as mode 1, the one that fetches from a source.
        parser = new SchemaParser(9);
        parser.setSource(file.getPath(), null, null, "FromLocal", null);
        assertLocated(parser);

        parser = new SchemaParser(1);
        parser.setSource(url, "user", "secret", "FromHttp", null);
        assertLocated(parser);

        parser = new SchemaParser(3);
        parser.setSource(null, null, null, null, new ByteArraySchema(MALFORMED.getBytes(StandardCharsets.UTF_8)));
        assertLocated(parser);
    }

    @Test
    public void originalErrorIsRethrownWithoutSourceOrLocation() throws Exception
    {
        assertOriginal(new SchemaParser(1), MALFORMED);
        assertOriginal(new SchemaParser(3), MALFORMED);

        SchemaParser parser = new SchemaParser(1);
        // The wrong password draws a 401, so the source cannot be fetched and the message stays
        // unlocated.
        parser.setSource(url, "user", "wrong", "FromHttp", null);
        assertOriginal(parser, MALFORMED);

        // A compile error carries no line, so its message stays as XmlBeans gave it.
        String unresolved = XS + "<xs:element name='a' type='missing'/></xs:schema>";
        parser = new SchemaParser(1);
        parser.setInputStream(stream(unresolved));
        assertOriginal(parser, unresolved);
    }
}
