package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

/** The request/reply scheme of SignedRequest and ResponseParser. */
public class ProtocolTest {

    private static String reply(String json) {
        String prefix = "Zq81xY7a";
        return prefix + CryptoUtils.encrypt(json, "PASSWORD_PREFIX" + prefix);
    }

    @Test
    public void requestCarriesItsParametersUnderTheSentPrefix() throws Exception {
        String data = new SignedRequest("books.search").addParam("keyword", "شب").build();

        JSONObject json = new JSONObject(CryptoUtils.decrypt(data.substring(8), "PASSWORD_PREFIX" + data.substring(0, 8)));
        assertEquals("books.search", json.getString("method"));
        assertEquals("شب", json.getString("keyword"));
    }

    @Test
    public void replyIsReadBackWithItsOutput() throws Exception {
        ResponseParser parser = new ResponseParser(reply("{\"error\":\"\",\"message\":\"ok\",\"output\":{\"count\":2}}"));

        assertNull(parser.getError());
        assertEquals("ok", parser.getValue("message"));
        assertEquals(2, parser.getJson().getJSONObject("output").getInt("count"));
    }

    @Test
    public void replyErrorsAreReported() {
        assertEquals("invalid session", new ResponseParser(reply("{\"error\":\"invalid session\"}")).getError());
        assertEquals("Error decrypting data", new ResponseParser("Zq81xY7aAAAAnotcipher").getError());
        assertEquals("Error decrypting data", new ResponseParser("Zq81").getError());
        String wrongKey = "Zq81xY7a" + CryptoUtils.encrypt("{\"error\":\"\"}", "PASSWORD_PREFIXotherkey");
        assertEquals("Error decrypting data", new ResponseParser(wrongKey).getError());
    }
}
