package com.alsara.jchat;

import unnamed.ClientConnection;

/**
 * The level defaults to 1 and the session to null. Only the setters change them.
 */
public final class Permission
{
    /**
     * The constructor never assigns this field, so getLevel returns 1 until setLevel is called.
     */
    private int                level   = 1;

    private ClientConnection session = null;

    /**
     * Constructor Permission; the arguments are not stored
     * 
     * @param level
     * @param session
     */
    public Permission(int level, ClientConnection session)
    {

    }

    /**
     * Get permission level
     * 
     * @return level
     */
    public final int getLevel()
    {
        return level;
    }

    /**
     * Get associated session
     * 
     * @return session
     */
    public final ClientConnection getSession()
    {
        return session;
    }

    /**
     * Set permission level
     * 
     * @param level
     */
    public final void setLevel(int level)
    {
        this.level = level;
    }

    /**
     * Set associated session
     * 
     * @param session
     */
    public final void setSession(ClientConnection session)
    {
        this.session = session;
    }
}
