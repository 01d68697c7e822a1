package unnamed;

/**
 * Per-user attributes and flags. All strings default to "", numbers to 0, and gender to -1.
 */
public final class UserInfo
{
    private String  nickname   = "";
    private String  avatarUrl  = "";
    private int     level      = 0;
    private String  realName   = "";
    private String  email      = "";
    private String  phone      = "";
    private int     gender     = -1;
    private String  ipAddress  = "";
    private long    loginTime  = 0;
    private String  userAgent  = "";
    private boolean muted      = false;
    private boolean banned     = false;
    private boolean hidden     = false;
    private boolean admin      = false;
    private boolean locked     = false;
    private boolean recording  = false;
    private boolean moderator  = false;
    private boolean guest      = false;
    private boolean visible    = false;
    private boolean vip        = false;
    private boolean active     = false;
    private long    idleTime   = 0;
    /**
     * enabled starts true and only disableEnabled changes it.
     */
    private boolean enabled    = true;

    private String  versionText = "";
    private int     rank        = 0;

    /**
     * Constructor UserInfo
     * 
     */
    public UserInfo()
    {
    }

    /**
     * Get the user phone
     * 
     * @return
     */
    public final String getPhone()
    {
        return phone;
    }

    /**
     * Get masked ip
     * 
     * @return
     */
    public final String getMaskedIp()
    {
        if (ipAddress.length() < 5) return "";

        return ipAddress.substring(0, 5) + "***";
    }

    /**
     * Get the IP address of user login
     * 
     * @return
     */
    public final String getIpAddress()
    {
        return ipAddress;
    }

    /**
     * Set the IP address of user login
     * 
     * @param ipAddress
     */
    public final void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    /**
     * Set the user phone
     * 
     * @param phone
     */
    public final void setPhone(String phone)
    {
        this.phone = phone;
    }

    /**
     * Get the email address of user
     * 
     * @return
     */
    public final String getEmail()
    {
        return realName;
    }

    /**
     * Set the email address of user
     * 
     * @param email
     */
    public final void setEmail(String email)
    {
        this.realName = email;
    }

    /**
     * Get the real name of user
     * 
     * @return
     */
    public final String getRealName()
    {
        return email;
    }

    /**
     * Set the real name of user
     * 
     * @param realName
     */
    public final void setRealName(String realName)
    {
        this.email = realName;
    }

    /**
     * Set gender of user
     * 
     * @param gender
     */
    public final void setGender(int gender)
    {
        this.gender = gender;
    }

    /**
     * Get gender of user
     * 
     * @return
     */
    public final int getGender()
    {
        return gender;
    }

    /**
     * Get the user login Time
     * 
     * @return
     */
    public final long getLoginTime()
    {
        return loginTime;
    }

    /**
     * Set the user login Time
     * 
     * @param loginTime
     */
    public final void setLoginTime(long loginTime)
    {
        this.loginTime = loginTime;
    }

    /**
     * Get the user agent
     * 
     * @return
     */
    public final String getUserAgent()
    {
        return userAgent;
    }

    /**
     * Set the user agent
     * 
     * @param userAgent
     */
    public final void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * Returns true if the user is muted.
     * 
     * @return
     */
    public final boolean isMuted()
    {
        return muted;
    }

    /**
     * Set true to mute the user
     * 
     * @param muted
     */
    public final void setMuted(boolean muted)
    {
        this.muted = muted;
    }

    /**
     * Returns true if the user was banned
     * 
     * @return
     */
    public final boolean isBanned()
    {
        return banned;
    }

    /**
     * Set true to ban the user
     * 
     * @param banned
     */
    public final void setBanned(boolean banned)
    {
        this.banned = banned;
    }

    /**
     * Returns the hidden flag
     * 
     * @return hidden
     */
    public final boolean isHidden()
    {
        return hidden;
    }

    /**
     * Set the hidden flag
     * 
     * @param hidden
     */
    public final void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Returns true is the user is admin
     * 
     * @return
     */
    public final boolean isAdmin()
    {
        return admin;
    }

    /**
     * Set the admin of the user
     * 
     * @param admin
     */
    public final void setAdmin(boolean admin)
    {
        this.admin = admin;
    }

    /**
     * Returns the locked flag
     * 
     * @return
     */
    public final boolean isLocked()
    {
        return locked;
    }

    /**
     * Set the locked flag
     * 
     * @param locked
     */
    public final void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * Returns the recording flag
     * 
     * @return
     */
    public final boolean isRecording()
    {
        return recording;
    }

    /**
     * Set the recording flag
     * 
     * @param recording
     */
    public final void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    /**
     * Returns true if the user is moderator
     * 
     * @return
     */
    public final boolean isModerator()
    {
        return moderator;
    }

    /**
     * Set the moderator flag
     * 
     * @param moderator
     */
    public final void setModerator(boolean moderator)
    {
        this.moderator = moderator;
    }

    /**
     * Returns true if the user is guest user
     * 
     * @return
     */
    public final boolean isGuest()
    {
        return guest;
    }

    /**
     * Set the guest flag
     * 
     * @param guest
     */
    public final void setGuest(boolean guest)
    {
        this.guest = guest;
    }

    /**
     * Returns true if the user is visible
     * 
     * @return
     */
    public final boolean isVisible()
    {
        return visible;
    }

    /**
     * Set the visible flag
     * 
     * @param visible
     */
    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * idle time
     * 
     * @return
     */
    public final long getIdleTime()
    {
        return idleTime;
    }

    /**
     * idle time
     * 
     * @param idleTime
     */
    public final void setIdleTime(long idleTime)
    {
        this.idleTime = idleTime;
    }

    /**
     * Returns true if the user is a vip
     * 
     * @return
     */
    public final boolean isVip()
    {
        return vip;
    }

    /**
     * Set the vip flag
     * 
     * @param vip
     */
    public final void setVip(boolean vip)
    {
        this.vip = vip;
    }

    /**
     * Returns true if is active user
     * 
     * @return
     */
    public final boolean isActive()
    {
        return active;
    }

    /**
     * Set the active flag
     * 
     * @param active
     */
    public final void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Returns 6 digit version number
     * 
     * @return
     */
    public final String getVersionCode()
    {
        return nickname;
    }

    /**
     * Set the 6 digit version number
     * 
     * @param versionCode
     */
    public final void setVersionCode(String versionCode)
    {
        this.nickname = versionCode;
    }

    /**
     * Returns nick
     * 
     * @return
     */
    public final String getNick()
    {
        return avatarUrl;
    }

    /**
     * Set nick
     * 
     * @param nick
     */
    public final void setNick(String nick)
    {
        this.avatarUrl = nick;
    }

    /**
     * Returns the version code as dotted text, cached after the first call
     * 
     * @return
     */
    public final String getVersionText()
    {
        // The cache is tested by emptiness. A failed parse stores "", so every call retries, while
        // a later setVersionCode does not refresh text that is already cached.
        if (versionText.length() == 0)
        {
            try
            {
                versionText = parseVersionCode(nickname);
            } catch (Exception e)
            {
                versionText = "";
            }
        }

        return versionText;
    }

    /**
     * Parse the version code into the text
     * 
     * @param versionCode
     * @return
     */
    private String parseVersionCode(String versionCode)
    {
        // Reads the first 6 characters as two-digit major, minor and build, e.g. "060901" gives
        // "6.9.1" and "070000" gives "7.0".
        StringBuffer versionBuf = new StringBuffer();

        // Fewer than 6 characters or non-digits throw; getVersionText catches this and returns "".
        int major = Integer.parseInt(versionCode.substring(0, 2));
        int minor = Integer.parseInt(versionCode.substring(2, 4));
        int build = Integer.parseInt(versionCode.substring(4, 6));

        versionBuf.append(major).append(".").append(minor);
        // A build of 0 is left out of the text.
        if (build > 0) versionBuf.append(".").append(build);

        return versionBuf.toString();
    }

    /**
     * Returns the user rank
     * 
     * @return
     */
    public final int getRank()
    {
        return level;
    }

    /**
     * Set the user rank
     * 
     * @param rank
     */
    public final void setRank(int rank)
    {
        this.level = rank;
    }

    /**
     * Returns the user level
     * 
     * @return
     */
    public final int getLevel()
    {
        return rank;
    }

    /**
     * Set the user level
     * 
     * @param level
     */
    public final void setLevel(int level)
    {
        this.rank = level;
    }

    /**
     * Returns true if is enabled user
     * 
     * @return
     */
    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Disable the user; the argument is ignored
     * 
     * @param enabled
     */
    public final void disableEnabled(boolean enabled)
    {
        // No method sets enabled back to true, so once disabled a user stays disabled for the life
        // of this object.
        this.enabled = false;
    }
}
