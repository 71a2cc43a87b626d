package com.torvotro.bookshelf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvinix.bookshelf.testsupport.StubServer;
import com.belvinix.bookshelf.testsupport.TestAccounts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTTP layer under Server: the token travels in X-AUTH-TOKEN, and an error reply (HTTP 4xx
 * with a JSON body) reaches the caller as the server's success/error fields.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void aCallWithTheTokenIsAnsweredAndWithoutItTheServersErrorComesBack() throws Exception {
        StubServer.start();
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        String url = HttpClient.getServerURI() + "web_login_token";

        JSONObject withToken = new JSONObject(HttpClient.SendHttpGET(url, Server.getInstance().getHash()));
        assertTrue(withToken.getBoolean("success"));
        assertTrue(withToken.getJSONObject("web_login_token").getString("token").length() > 0);

        JSONObject without = new JSONObject(HttpClient.SendHttpGET(url, null));
        assertFalse(without.getBoolean("success"));
        assertEquals("unauthorized", without.getJSONObject("error").getString("code"));
    }
}
