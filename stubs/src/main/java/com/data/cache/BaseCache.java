// Stand-in for the platform's shared cache library: bumps a cached hash's version.
package com.data.cache;

import redis.clients.jedis.Jedis;

public class BaseCache {
    public static void updateCacheVer(Jedis jedis, String key) {
        jedis.hincrBy(key, "cache_ver", 1);
    }
}
