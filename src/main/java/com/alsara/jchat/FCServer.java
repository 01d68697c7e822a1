/*
 * Starts the chat server. main reads one optional argument, sets ServerBootstrap.logMode from it,
 * and then constructs FCServer, whose constructor creates a ChatServer.
 */
package com.alsara.jchat;

import org.apache.log4j.Logger;

import unnamed.ChatServer;

public class FCServer
{
    private static final Logger log = Logger.getLogger(FCServer.class);

    public FCServer()
    {
        new ChatServer();
    }

    public static void main(String args[])
    {
        try
        {
            // Only a call with exactly one argument is examined: "debug" sets mode 0, "verbose"
            // sets mode 1, and anything else leaves logMode as it was.
            if (args.length == 1)
            {
                if (args[0].equals("debug"))
                    ServerBootstrap.logMode = 0;
                else if (args[0].equals("verbose"))
                    ServerBootstrap.logMode = 1;
            }

            new FCServer();
        } catch (Throwable e)
        {
            // A Throwable thrown during startup is logged here, so main returns normally.
            log.error("Flash chat server uncatched exception: " + e);
        }
    }
}
