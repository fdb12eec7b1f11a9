package com.dranetor.data.xml;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The library's logger and its message bundle (SchemaMessages.properties).
 */
public class AppLogs
{
    public static final Logger logger = Logger.getLogger("com.dranetor.data.xml");
    public static final ResourceBundle resources = ResourceBundle.getBundle("com.dranetor.data.xml.SchemaMessages");
}
