/*
 * Tests the REST side of AdpPushClient: tags on the installation, verification codes by user id or
 * phone, refusal of a wrong access token, and the conversion of JSON array replies into entities.
 * Each call gets a fresh Result that collects its callback. await(result) returns the success
 * value, while a failed call leaves failure set.
 */
package com.lorredex.push;

import static org.junit.Assert.*;

import android.app.Activity;

import b.Adapter;
import b.Model;
import b.Repository;

import callbacks.JsonArrayCallback;
import callbacks.ListCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Tags, verification codes and the REST client's replies and errors.
 */
public class RestTest extends PushTestCase {

    @Test
    public void tagsAreAddedAndRemovedOnTheServer() {
        connect("alice");
        Result<Object> added = new Result<>();
        client.addTag("vip", added);
        // The call succeeds with true, and the tag then shows in the installation's tags list; the
        // server adds a tag only if it isn't there yet.
        assertEquals(true, await(added));
        assertEquals(Collections.singletonList("vip"), installation().get("tags"));
        Result<Object> removed = new Result<>();
        client.removeTag("vip", removed);
        assertEquals(true, await(removed));
        assertEquals(Collections.emptyList(), installation().get("tags"));
    }

    @Test
    public void tagsNeedAUserAndAName() {
        init();
        Result<Object> noUser = new Result<>();
        client.addTag("vip", noUser);
        // The failure is checked without waiting: with no registered user the call fails at once.
        assertNotNull(noUser.failure);
        client.register("alice");
        Result<Object> added = new Result<>();
        Result<Object> removed = new Result<>();
        // An empty or null tag name fails at once as well.
        client.addTag("", added);
        client.removeTag(null, removed);
        assertNotNull(added.failure);
        assertNotNull(removed.failure);
    }

    @Test
    public void verificationCodesAreSentAndChecked() {
        init();
        Result<Object> requested = new Result<>();
        client.requestVerificationCode("alice", "email", requested);
        // The reply echoes the media the code was requested by.
        assertTrue(String.valueOf(await(requested)).contains("email"));
        // The gateway keeps the last code sent to each user or phone; codes are six digits, from
        // 100000 to 999999.
        String code = gateway().sentCode("alice");
        Result<Object> wrong = new Result<>();
        // Adding "0" gives seven digits, so the code never matches and the server answers 400.
        client.verifyUserCode("alice", code + "0", wrong);
        await(() -> wrong.done);
        assertNotNull(wrong.failure);
        Result<Object> right = new Result<>();
        client.verifyUserCode("alice", code, right);
        // The right code gets {"verified":true}, and it can't be used a second time.
        assertTrue(String.valueOf(await(right)).contains("true"));

        Result<Object> byPhone = new Result<>();
        // The phone overload sends no userId, so the server keys the code by phone and names the
        // phone in its reply.
        client.requestVerificationCode("+15550100", byPhone);
        assertEquals("+15550100", ((Model) await(byPhone)).getProperties().get("phone"));
        assertNotNull(gateway().sentCode("+15550100"));
    }

    @Test
    public void aWrongAccessTokenIsRefused() {
        // The server compares the Authorization header with its own token and answers 401 to
        // anything else.
        client = AdpPushClient.init(app, Activity.class, APP, "wrong-key", "user", "pass");
        client.addListener(events);
        Result<Object> requested = new Result<>();
        client.requestVerificationCode("alice", "sms", requested);
        await(() -> requested.done);
        assertTrue(requested.failure.getMessage().contains("401"));

        foreground();
        client.register("alice");
        // Registration with the wrong key fails once, leaving the client unregistered and
        // reporting DISCONNECTED.
        await(() -> AdpPushClient.failed_tries == 1);
        assertFalse(client.isRegistered());
        assertTrue(events.seen.contains(ConnectionStatus.DISCONNECTED));
    }

    @Test
    public void jsonRepliesBecomeEntitiesThroughTheRepository() {
        // No request is made: the callback is fed a reply directly, so the URL is never contacted.
        Repository<Model> things = new Adapter(app, "https://sandbox.push-gateway.example/api/").createRepository("thing");
        List<Object> got = new ArrayList<>();
        JsonArrayCallback<Model> array = new JsonArrayCallback<>(things, new ListCallback<Model>() {
            @Override
            public void onSuccess(List<Model> objects) {
                got.add(objects);
            }

            @Override
            public void onError(Throwable t) {
                got.add(t);
            }
        });
        // Each array element becomes a Model whose properties keep JSON numbers as Integer, which
        // is why they compare equal to 1 and 2.
        array.onSuccess("[{\"n\":1},{\"n\":2}]");
        List<?> two = (List<?>) got.get(0);
        assertEquals(1, ((Model) two.get(0)).getProperties().get("n"));
        assertEquals(2, ((Model) two.get(1)).getProperties().get("n"));
    }
}
