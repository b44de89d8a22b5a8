/*
 * Checks two login paths of AccountBusiness against live Redis data. idPasswordLogin must give
 * null while the user hash is absent. fastLogin must skip a token in the user's token set whose
 * own key is missing, and must return a live token together with an account object read from the
 * user hash.
 */
package robot.mj.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** Needs Redis at 127.0.0.1:6379; uses the keys of user 7001 in db 0. */
class AccountBusinessTest {

    @Test
    void fastLoginTakesOnlyALiveTokenAndPasswordLoginNeedsTheAccount() {
        AccountBusiness accounts = new AccountBusiness();
        try (Jedis db0 = Redis.use("group1_db0").getJedis()) {
            // Deletes the keys first so leftovers from an earlier run cannot change the outcome;
            // dead7001 is never set again, so it stays a missing key.
            db0.del("{user}:7001", "{user}:7001_token", "live7001", "dead7001");
            assertNull(accounts.idPasswordLogin(7001, "123456"), "no account");

            db0.hset("{user}:7001", "password", "123456");
            db0.hset("{user}:7001", "roomid", "900100");
            db0.sadd("{user}:7001_token", "dead7001");
            assertNull(accounts.fastLogin(7001), "a token whose key is gone is not live");

            db0.sadd("{user}:7001_token", "live7001");
            // The token key points back at the user key, and only from here does the set hold a
            // token whose key exists.
            db0.set("live7001", "{user}:7001");
            assertEquals("live7001", accounts.fastLogin(7001).getString("token"));
            assertEquals("900100", accounts.fastLogin(7001).getTObject("account").get("roomid").toString());
        }
    }
}
