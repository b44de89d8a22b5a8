/*
 * Logs accounts in against Redis db0. fastLogin reuses a token that is still live in the account's
 * token set, idPasswordLogin checks the stored password and issues a new token, and both build the
 * same {token, account} reply through loginResult.
 */
package robot.mj.business;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * 账号登录：db0 中 {user}:<id> 为账号，{user}:<id>_token 为该账号的 token 集合，
 * token 同名的键存在时 token 有效
 */
public class AccountBusiness {

    /**
     * 快速登录：账号有有效 token 时返回 {token, account}，否则返回 null
     */
    public ITObject fastLogin(int id) {
        try (Jedis jedis0 = Redis.use("group1_db0").getJedis()) {
            // Redis set order is not fixed, so with several live tokens any one may be returned;
            // members whose key is gone are skipped, not removed.
            for (String token : jedis0.smembers("{user}:" + id + "_token")) {
                if (jedis0.exists(token)) {
                    return loginResult(token, jedis0.hgetAll("{user}:" + id));
                }
            }
            return null;
        }
    }

    /**
     * 账号密码登录：密码正确时发放新 token 并返回 {token, account}，否则返回 null
     */
    public ITObject idPasswordLogin(int id, String password) {
        try (Jedis jedis0 = Redis.use("group1_db0").getJedis()) {
            String userKey = "{user}:" + id;
            Map<String, String> account = jedis0.hgetAll(userKey);
            // A missing hash comes back empty, so an unknown id fails like a wrong password; a
            // null password throws here.
            if (account.isEmpty() || !password.equals(account.get("password"))) {
                return null;
            }
            // 32 hex characters; set member and token key are written with no expiry, so fastLogin
            // accepts the token afterwards.
            String token = UUID.randomUUID().toString().replace("-", "");
            jedis0.sadd(userKey + "_token", token);
            jedis0.set(token, userKey);
            return loginResult(token, account);
        }
    }

    private static ITObject loginResult(String token, Map<String, String> account) {
        ITObject accountObject = TObject.newInstance();
        // Every hash field is copied into the nested account object as a string.
        for (Map.Entry<String, String> field : account.entrySet()) {
            accountObject.putString(field.getKey(), field.getValue());
        }
        ITObject result = TObject.newInstance();
        result.putString("token", token);
        result.putTObject("account", accountObject);
        return result;
    }
}
