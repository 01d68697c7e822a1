package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

import com.alsara.jchat.ServerBootstrap;

/**
 * A messenger bot, added by the admin and played over the socket by the test: it logs in, gets
 * the talk of the room its account monitors, and talks, kicks and bans there.
 */
public class BotTest {

    /**
     * Attributes every bot request carries: t="0" and the account robot@im that the admin adds
     * with AB.
     */
    static final String BOT = " t=\"0\" a=\"robot@im\"";

    /** A server licence as the fixture's, with the remote controller on; returns the one replaced. */
    static LicenseFileWriter remoteLicence() {
        // Returns the current licence so the caller can restore it; mode and limit are copied so
        // only state, hosts and rc differ.
        LicenseFileWriter old = ServerBootstrap.getCurrentServer();
        Properties p = new Properties();
        p.setProperty("state", "0");
        p.setProperty("mode", String.valueOf(old.getConfig().getMode()));
        p.setProperty("limit", String.valueOf(old.getConfig().getLimit()));
        p.setProperty("hosts", "localhost");
        p.setProperty("rc", "1");
        ServerBootstrap.setCurrentServer(ServerFixture.licence(p));
        return old;
    }

    static String config() throws Exception {
        // Reads the server config as UTF-8 from the path the bootstrap uses; the bot accounts are
        // saved there.
        return new String(Files.readAllBytes(Paths.get(ServerBootstrap.serverConfigPath)), "UTF-8");
    }

    @Test
    public void botLogsInAndRelaysItsRoom() throws Exception {
        ServerFixture.start();
        ChatGroup3 group = ChatGroup3.findGroup("default");
        // Swapped before the try so the finally restores it whatever fails later.
        LicenseFileWriter licence = remoteLicence();
        boolean remote = group.isRemoteControllerEnabled();
        group.setRemoteControllerEnabled(true);
        String rid = null;
        String id = null;
        try (TestClient admin = ServerFixture.connect(); TestClient bot = ServerFixture.connect();
                TestClient user = ServerFixture.login("botFriend", "")) {
            // The admin session is opened by hand so that its Init carries chatmode="4".
            admin.send(ChatSessionTest.INIT.replace("/>", " chatmode=\"4\"/>"));
            admin.expect("Init");
            admin.send("<Login userid=\"" + ServerFixture.ADMIN + "\" password=\"" + ServerFixture.ADMIN_PASSWORD + "\" nickname=\"\"/>");
            admin.expect("Login");
            // BI announces the bot connection; the pause lets the server handle it before AB
            // arrives on the admin's socket.
            bot.send("<BI/>");
            Thread.sleep(200);
            admin.send("<AB a=\"robot@im\" p=\"pw\"/>");
            XmlNode added = admin.expect("AB");
            assertEquals("0", added.getAttribute("r").getValue());
            id = added.getAttribute("id").getValue();
            // Adding the account sends BL with the password to the connected bot.
            assertEquals("pw", bot.expect("BL").getAttribute("p").getValue());
            assertTrue(config().contains("account=\"robot@im\""));
            // The bot's own BL is its login; when it succeeds the admin is told with LB.
            bot.send("<BL" + BOT + "/>");
            XmlNode login = bot.expect("BL");
            assertEquals("0", login.getAttribute("r").getValue());
            assertEquals("default", login.getChild("g").getAttribute("gpn").getValue());
            assertEquals("0", admin.expect("LB").getAttribute("r").getValue());

            admin.send("<EB id=\"" + id + "\" p=\"pw2\"/>");
            assertEquals("0", admin.expect("EB").getAttribute("r").getValue());
            admin.send("<RBL/>");
            assertEquals("pw2", admin.expect("RBL").getChild("b").getAttribute("p").getValue());

            admin.send("<AddRoom name=\"Bot Room\" desc=\"\" max=\"10\"/>");
            rid = admin.expect("AddRoom").getAttribute("id").getValue();
            group.findRoom(rid).getMonitor().setMonitoring(true, true); // as a room file with enablePrivate="On"
            admin.send("<ARMT rid=\"" + rid + "\" bid=\"" + id + "\" msgr=\"owner@im\"/>");
            assertEquals("0", admin.expect("ARMT").getAttribute("r").getValue());
            bot.send("<AM" + BOT + " msgr=\"owner@im\"/>");
            XmlNode am = bot.expect("AM");
            assertEquals("0", am.getAttribute("r").getValue());
            assertEquals("default", am.getAttribute("g").getValue());
            Vector<ClientConnection> loaded = new Vector<>();
            // Loads the bots from the saved data, as a start of the server would, to show the
            // account and its owner were stored.
            new XmlDataStore().loadBots(loaded); // what the start loads from msn-bot-list
            assertEquals("robot@im", loaded.get(0).getNickname());
            assertNotNull(loaded.get(0).findEntry("owner@im"));

            user.send("<Enter room=\"" + rid + "\"/>");
            user.expect("Enter");
            // Talk reaches a user only once the room history has come, so there is a pause before
            // talking.
            Thread.sleep(250);
            user.send("<TalkMsg msg=\"hibot\"/>");
            user.expect("TalkMsg");
            XmlNode heard = bot.expect("TalkMsg");
            assertEquals("hibot", heard.getAttribute("msg").getValue());
            // msgr lists the monitoring accounts, each followed by a comma: one account gives
            // "owner@im,".
            assertEquals("owner@im,", heard.getAttribute("msgr").getValue());
            bot.send("<IM" + BOT + " msgr=\"owner@im\" nick=\"Owner\" msg=\"hellofolks\"/>");
            assertEquals("0", bot.expect("IM").getAttribute("r").getValue());
            XmlNode said = user.expect("TalkMsg");
            assertEquals("hellofolks", said.getAttribute("msg").getValue());
            assertEquals("Owner", said.getAttribute("owner_nick").getValue());
            bot.send("<MI" + BOT + " msgr=\"owner@im\" nick=\"Owner\" dest_uid=\"botFriend\" msg=\"psst\"/>");
            assertEquals("0", bot.expect("MI").getAttribute("r").getValue());
            // The MI message reaches only dest_uid, and its p is 1.
            assertEquals("1", user.expect("TalkMsg").getAttribute("p").getValue());
            bot.send("<L" + BOT + " msgr=\"owner@im\"/>");
            assertEquals(1, bot.expect("L").getChildren().size());
            bot.send("<BH" + BOT + " msgr=\"owner@im\"/>");
            assertEquals("default", bot.expect("BH").getAttribute("gpn").getValue());

            // DAM turns the account off; the pause lets that take effect before the next talk, and
            // EAM turns it back on before K and B.
            bot.send("<DAM" + BOT + " msgr=\"owner@im\"/>");
            assertEquals("0", bot.expect("DAM").getAttribute("r").getValue());
            Thread.sleep(250);
            user.send("<TalkMsg msg=\"unheard\"/>");
            user.expect("TalkMsg");
            assertNull("a disabled account hears nothing", bot.poll("TalkMsg", 300));
            bot.send("<EAM" + BOT + " msgr=\"owner@im\"/>");
            assertEquals("0", bot.expect("EAM").getAttribute("r").getValue());

            bot.send("<K" + BOT + " msgr=\"owner@im\" user=\"botFriend\" nick=\"Owner\"/>");
            assertEquals("0", bot.expect("K").getAttribute("r").getValue());
            // The kick reaches the user as RoomQuitUser of type 1.
            assertEquals("1", user.expect("RoomQuitUser").getAttribute("type").getValue());
            bot.send("<B" + BOT + " msgr=\"owner@im\" user=\"botFoe\" nick=\"Owner\"/>");
            assertEquals("0", bot.expect("B").getAttribute("r").getValue());
            // The ban is kept in upper case: "botFoe" is stored as "BOTFOE".
            assertTrue(group.getBaseListManager().containsUpperWord("BOTFOE"));
            bot.send("<UB" + BOT + " msgr=\"owner@im\" user=\"botFoe\"/>");
            assertEquals("0", bot.expect("UB").getAttribute("r").getValue());

            // DM removes the monitoring; after the pause the room's monitor list must hold no m
            // entry.
            bot.send("<DM" + BOT + " msgr=\"owner@im\"/>");
            Thread.sleep(200);
            admin.send("<RRMTL rid=\"" + rid + "\"/>");
            assertNull(admin.expect("RRMTL").getChild("rmtl").getChild("m"));

            // an account whose room is deleted stays with the bot, in no room
            admin.send("<ARMT rid=\"" + rid + "\" bid=\"" + id + "\" msgr=\"other@im\"/>");
            assertEquals("0", admin.expect("ARMT").getAttribute("r").getValue());
            // an account whose bot is no longer registered is passed over when the room's talk is relayed
            group.findRoom(rid).getMonitor().attachMonitor(new ChatGroup2("0", "gone", "gone@im", true, true));
            bot.send("<IM" + BOT + " msgr=\"other@im\" nick=\"Other\" msg=\"relayed\"/>");
            assertEquals("0", bot.expect("IM").getAttribute("r").getValue());
            admin.send("<DelRoom id=\"" + rid + "\"/>");
            assertEquals("0", admin.expect("DelRoom").getAttribute("result").getValue());
            // Even with its room deleted, the account answers AM, EAM and DAM with g set to
            // "default".
            for (String op : new String[] {"AM", "EAM", "DAM"}) {
                bot.send("<" + op + BOT + " msgr=\"other@im\"/>");
                assertEquals("default", bot.expect(op).getAttribute("g").getValue());
            }

            // LOB makes the server send BLO to the bot; the bot's own BLO is then reported to the
            // admin as LOB.
            admin.send("<LOB a=\"robot@im\"/>");
            bot.expect("BLO");
            bot.send("<BLO" + BOT + "/>");
            assertEquals("robot@im", admin.expect("LOB").getAttribute("a").getValue());
            // LB makes the server send BL to the bot again.
            admin.send("<LB a=\"robot@im\"/>");
            bot.expect("BL");
            // DB also removes the account from the saved config.
            admin.send("<DB id=\"" + id + "\"/>");
            assertEquals("0", admin.expect("DB").getAttribute("r").getValue());
            assertFalse(config().contains("robot@im"));
        } finally {
            // Done directly through the bootstrap and the group, because the commands above may
            // not have run after a failure.
            ServerBootstrap.setCurrentServer(licence);
            if (rid != null) {
                group.removeRoom(rid);
            }
            if (id != null) {
                ServerBootstrap.removeClient(id, group.getMonitorRegistry());
            }
            group.setRemoteControllerEnabled(remote);
        }
    }

    @Test
    public void botLoginFromAnotherHostIsRefused() throws Exception {
        ServerFixture.start();
        ChatGroup3 group = ChatGroup3.findGroup("default");
        boolean remote = group.isRemoteControllerEnabled();
        group.setRemoteControllerEnabled(true);
        String id = null;
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD, 4)) {
            admin.send("<AB a=\"far@im\" p=\"pw\"/>");
            id = admin.expect("AB").getAttribute("id").getValue();
            // 127.0.0.2 is not the server's address: the connection is closed and the bot stays logged out
            try (Socket far = new Socket(InetAddress.getByName("127.0.0.1"), ServerFixture.tcpPort, InetAddress.getByName("127.0.0.2"), 0)) {
                far.setSoTimeout(5000);
                // A message ends with a NUL byte. The loop reads until the server closes the
                // connection; if nothing comes for 5 s the read throws and the test fails.
                far.getOutputStream().write("<BL t=\"0\" a=\"far@im\"/>\0".getBytes("UTF-8"));
                while (far.getInputStream().read() >= 0) {
                }
            }
            // No LB reaches the admin, so the bot was never logged in.
            assertNull(admin.poll("LB", 500));
        } finally {
            if (id != null) {
                ServerBootstrap.removeClient(id, group.getMonitorRegistry());
            }
            group.setRemoteControllerEnabled(remote);
        }
    }
}
