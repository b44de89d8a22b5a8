// Stand-in for the framework's Redis plugin: "group1_dbN" is database N of one Redis server,
// reached through a JedisPool. Host and port come from the system properties redis.host and
// redis.port (default 127.0.0.1:6379).
package com.taurus.core.plugin.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class Redis {
    private static final Map<String, Redis> USES = new ConcurrentHashMap<>();

    private final JedisPool pool;

    private Redis(int database) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(64);
        pool = new JedisPool(config, System.getProperty("redis.host", "127.0.0.1"),
                Integer.getInteger("redis.port", 6379), Protocol.DEFAULT_TIMEOUT, null, database);
    }

    public static Redis use() {
        return use("group1_db0");
    }

    public static Redis use(String name) {
        return USES.computeIfAbsent(name,
                key -> new Redis(Integer.parseInt(key.substring(key.lastIndexOf("_db") + 3))));
    }

    public Jedis getJedis() {
        return pool.getResource();
    }

    public String rpop(String key) {
        try (Jedis jedis = getJedis()) {
            return jedis.rpop(key);
        }
    }
}
