package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import java.math.BigInteger;

import org.junit.Test;

import com.alsara.core.util.KeyCipher;

/**
 * Suhk: with encrypted messages on, each client sends its own message key, encrypted with the
 * public key Init gave it ("iem"); room keys (Enter) and private messages then come encrypted
 * with it.
 */
public class MessageKeyTest {

    /** Init, Suhk with the key and a guest Login. */
    static void loginWithKey(TestClient c, String name, String key) throws Exception {
        // iem is the hex modulus of the server's public key.
        BigInteger modulus = new BigInteger(attr(c.ask(ChatSessionTest.INIT, "Init"), "iem"), 16);
        // The key's UTF-8 bytes are read as an unsigned number and raised to 65537 modulo iem,
        // without padding. The number must be smaller than the modulus.
        String k = new BigInteger(1, key.getBytes("UTF-8")).modPow(BigInteger.valueOf(65537), modulus).toString(16);
        XmlNode reply = c.ask("<Suhk k=\"" + k + "\"/>", "Suhk");
        // r="0" accepts the key; no k comes back.
        assertEquals("0", attr(reply, "r"));
        assertNull(attr(reply, "k"));
        c.ask("<Login userid=\"" + name + "\" password=\"\" nickname=\"" + name + "\"/>", "Login");
    }

    @Test
    public void messageKeysEncryptRoomKeysAndPrivateMessages() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        boolean encrypted = group.isEncryptMessageEnabled();
        String id = null;
        try (TestClient a = ServerFixture.connect(); TestClient b = ServerFixture.connect()) {
            // a room made while encryption is on has its key
            group.setEncryptMessageEnabled(true);
            loginWithKey(a, "mk_ada", "keyOfAda");
            loginWithKey(b, "mk_bea", "bea's key");
            id = attr(a.ask("<AddRoom name=\"mk_room\" desc=\"d\" max=\"10\"/>", "AddRoom"), "id");
            // Enter's k attribute is the room key, xor-encoded with the client's own message key.
            String roomKey = KeyCipher.xorDecode(attr(a.ask("<Enter room=\"" + id + "\"/>", "Enter"), "k"), "keyOfAda");
            assertEquals(64, roomKey.length());
            // Both clients get the same room key, each under its own message key.
            assertEquals(roomKey, KeyCipher.xorDecode(attr(b.ask("<Enter room=\"" + id + "\"/>", "Enter"), "k"), "bea's key"));

            Thread.sleep(250);
            // Sent under the sender's key, the private message reaches b under b's key.
            a.send("<TalkMsg msg=\"" + KeyCipher.xorEncode("secret", "keyOfAda") + "\" dest_uid=\"mk_bea\" p=\"1\"/>");
            assertEquals("secret", KeyCipher.xorDecode(attr(b.expect("TalkMsg"), "msg"), "bea's key"));
            // the private flag without an addressee: the room gets it, encrypted with the room key
            Thread.sleep(250);
            a.send("<TalkMsg msg=\"" + KeyCipher.xorEncode("hello", "keyOfAda") + "\" p=\"1\"/>");
            assertEquals("hello", KeyCipher.xorDecode(attr(b.expect("TalkMsg"), "msg"), roomKey));
        } finally {
            // The group settings are restored even on failure. The room is removed only if it was
            // created.
            group.setEncryptMessageEnabled(encrypted);
            if (id != null) {
                group.removeRoom(id);
            }
        }
    }
}
