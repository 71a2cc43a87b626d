package com.torvotro.bookshelf.v4.studytools.myAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the stub server holds for an account (its test hook GET /_stub/state), to check what the app synced. */
public final class StubServerState {
    private StubServerState() {
    }

    /** The objects the account's devices sent through syncit in this section ("studyPlans", "Messages"), by identifier. */
    public static JSONObject syncit(String email, String section) {
        JSONObject account = account(email);
        JSONObject syncit = account.optJSONObject("syncit");
        JSONObject objects = syncit == null ? null : syncit.optJSONObject(section);
        return objects == null ? new JSONObject() : objects;
    }

    static JSONObject account(String email) {
        try {
            return state().getJSONObject("accounts").getJSONObject(email);
        } catch (JSONException e) {
            throw new AssertionError("stub server state", e);
        }
    }

    /** All the hook gives: "accounts" by e-mail, "pns" (the push registrations), "reviews", "messages", "quote_items". */
    public static JSONObject state() {
        try (InputStream in = new URL("https://api.bookshop.example/_stub/state").openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError("stub server state", e);
        }
    }
}
