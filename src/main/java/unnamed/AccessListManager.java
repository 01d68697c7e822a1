/*
 * Keeps the filter's two word sets in step with the owner's banned IP list and banned user list.
 * reload copies both owner lists in, IPs as plain words and user names as upper-case words. The
 * count* overrides act as add and remove operations that return a status code: 0 success, 1
 * already present, 2 failure, 3 not present. The owner is always updated first, and the local set
 * changes only when the owner reports success.
 */
package unnamed;

import org.apache.log4j.Logger;

public class AccessListManager extends AbstractListFilter
{
    private static final Logger log = Logger.getLogger( AccessListManager.class );

    public AccessListManager(final ServiceBase aServer)
    {
        super(aServer);
    }

    @Override
    public final void reload()
    {
        // Entries are added to what the sets already hold; nothing is cleared first.
        final String[] list = getOwner().getBannedIps();
        for(int i = 0; i < list.length; i++) {
            addWord(list[i]);
        }
        final String[] upperList = getOwner().getBannedUsers();
        for(int i = 0; i < upperList.length; i++) {
            addUpperWord(upperList[i]);
        }
    }

    @Override
    public final int countMatches(final String aWord)
    {
        // Adds a banned IP. Starting at 2 means a false return from addBannedIp reports failure
        // without touching the local set.
        int result = 2;
        final String word = aWord.trim();
        if (!containsWord(word)) {
            try {
                if (getOwner().addBannedIp(word)) {
                    addWord(word);
                    result = 0;
                }
            } catch (Exception ex) {
                /* 失败 */
                result = 2;
            }
        } else {
            /* 记录已经存在 */
            result = 1;
        }
        return result;
    }

    @Override
    public final int countPrefix(final String aWord)
    {
        int result = 2;
        // Removes a banned user. Names are trimmed and upper-cased, so " bob" and "BOB" address
        // the same entry.
        final String word = aWord.trim().toUpperCase();
        if (containsUpperWord(word)) {
            if (getOwner().removeBannedUser(word)) {
                /* 操作成功 */
                removeUpperWord(word);
                result = 0;
            }
        } else {
            /* 记录不存在 */
            result = 3;
        }
        return result;
    }

    @Override
    public final int countSuffix(final String aWord)
    {
        int result = 2;
        // Removes a banned IP. IPs are trimmed but keep their case.
        final String word = aWord.trim();
        if (containsWord(word)) {
            if (getOwner().removeBannedIp(word)) {
                /* 操作成功 */
                removeWord(word);
                result = 0;
            }
        } else {
            /* 记录不存在 */
            result = 3;
        }
        return result;
    }

    @Override
    public final int countExact(final String aWord)
    {
        int result = 2;
        // Adds a banned user under the same trim and upper-case rule used for removal, so an added
        // name can later be removed by any casing.
        final String word = aWord.trim().toUpperCase();
        if (!containsUpperWord(word)) {
            try {
                if (getOwner().addBannedUser(word)) {
                    addUpperWord(word);
                    result = 0;
                }
            } catch (Exception ex) {
                /* 失败 */
                result = 2;
            }
        } else {
            /* 记录已经存在 */
            result = 1;
        }
        return result;
    }
}
