/*
 * Timer task that, on each run, asks every room of every speech-allowed group to update its
 * schedule. Any exception is logged and not rethrown, so the timer thread keeps running.
 */
package unnamed;

import java.util.TimerTask;

final class ChatTimeChecker extends TimerTask
{

	@Override
	public final void run()
	{
		try
		{
			ChatGroup3[] groups = ChatGroup3.getAllGroups();

			for (int i = 0; i < groups.length; i++)
			{
				if (groups[i].isSpeechAllowed())
				{
					Room[] rooms = groups[i].getRooms();
					for (int k = 0; k < rooms.length; k++)
					{
						rooms[k].updateSchedule();
					}

				}
			}
		}
		catch (Exception e)
		{
			PeriodicTaskScheduler.LOG.error("CheckChatTime error:" + e);
		}
	}

	ChatTimeChecker(PeriodicTaskScheduler scheduler)
	{
	}
}
