/*
 * Points Log4j 2 at log4j2.xml in the directory named by the astar.configDir system property.
 */
package com.ixdaria.log;

public final class Log4jInitializer
{
    private Log4jInitializer()
    { }

    public static void setupConfigurationFileProperty()
    {
        System.setProperty("log4j.configurationFile", System.getProperty("astar.configDir") + "/log4j2.xml");
    }
}
