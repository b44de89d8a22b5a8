// Stand-in for the platform's shared cache library: the Redis key of a group.
package com.data.cache;

public class GroupCache {
    public static String genKey(int groupId) {
        return "group:" + groupId;
    }
}
