/*
 * Builds JWT-shaped tokens from a fixed header, a Base64 payload and a dummy third part, then
 * checks which ones TokenValidator.Companion.isValid accepts, under Robolectric.
 */
package com.torvotro.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The token rule that decides whether Server.login/refreshUserInfo go to the network: a JWT whose
 * "exp" is more than half an hour ahead is still good.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenValidatorTest {

    private static String token(String payload) {
        // Encodes the payload with standard padded Base64, not the URL-safe alphabet; the third
        // part is just the text sig.
        return "eyJhbGciOiJIUzI1NiJ9." + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    private static long now() {
        // Seconds since the epoch, the unit written into exp.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void aTokenIsGoodOnlyWhileMoreThanHalfAnHourIsLeft() {
        assertTrue(TokenValidator.Companion.isValid(token("{\"exp\":" + (now() + 3600) + "}")));
        // 1700 s is about 28 minutes, under the 1800 s margin, so this is rejected though not yet
        // expired.
        assertFalse(TokenValidator.Companion.isValid(token("{\"exp\":" + (now() + 1700) + "}")));
        assertFalse(TokenValidator.Companion.isValid(token("{\"exp\":" + (now() - 10) + "}")));
    }

    @Test
    public void aTokenThatIsNoJwtOrHasNoExpiryIsNotGood() {
        assertFalse(TokenValidator.Companion.isValid(null));
        assertFalse(TokenValidator.Companion.isValid("opaque-token"));
        // The payload parses but has only sub and no exp.
        assertFalse(TokenValidator.Companion.isValid(token("{\"sub\":\"7001\"}")));
    }
}
