/*
 * Creates a robot game room in Redis and fills in any group, game or per-group play settings that
 * are missing, using fixed defaults. createRoomInRedis pops a room id from the free_room list. It
 * then reads the group hash and the group play hash from db11 and the game hash from db0. When any
 * of these reads comes back empty, it calls the matching create helper and reads the hash again.
 * It writes the room hash to db0, takes one from the play hash's leftover_robot count, lists the
 * room in the group's room set and updates the group's cache version. It returns a RoomInfo, or
 * null on any failure.
 */
package robot.mj;

import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 房间创建服务
 * 负责在Redis中创建房间数据，包括ID分配、配置初始化等
 */
public class RoomCreator {
	private static final Logger log = LoggerFactory.getLogger(RoomCreator.class);

	/**
	 * 房间信息数据类
	 */
	public static class RoomInfo {
		/**
		 * Holds the full "room:<id>" key set by createRoomInRedis, not the bare id popped from
		 * free_room.
		 */
		private String roomId;
		private int groupId;
		private int wanfaId;
		private String serverIp;
		/**
		 * Filled from getGamePortForWanfa.
		 */
		private int serverPort;

		// Getters and Setters
		public String getRoomId() {
			return roomId;
		}

		public void setRoomId(String roomId) {
			this.roomId = roomId;
		}

		public int getGroupId() {
			return groupId;
		}

		public void setGroupId(int groupId) {
			this.groupId = groupId;
		}

		public int getWanfaId() {
			return wanfaId;
		}

		public void setWanfaId(int wanfaId) {
			this.wanfaId = wanfaId;
		}

		public String getServerIp() {
			return serverIp;
		}

		public void setServerIp(String serverIp) {
			this.serverIp = serverIp;
		}

		public int getServerPort() {
			return serverPort;
		}

		public void setServerPort(int serverPort) {
			this.serverPort = serverPort;
		}
	}

	/**
	 * 根据玩法获取游戏服务器端口
	 * @param wanfaId 玩法ID
	 * @return 服务器端口号
	 */
	private static int getGamePortForWanfa(int wanfaId) {
		// Both branches return the same port, so every wanfaId currently gets 6841.
		switch (wanfaId) {
			case 10: // 跑得快
				return 6841;
			default:
				return 6841;
		}
	}

	/**
	 * 创建跑得快默认玩法配置
	 * @param jedis11 玩家数据库连接
	 * @param groupId 群组ID
	 * @param wanfaId 玩法ID
	 */
	private static void createDefaultPaoDeKuaiConfig(Jedis jedis11, int groupId, int wanfaId) {
		// Errors are logged and swallowed, so the caller's reread can still return an empty map.
		// In that case the room's options become "{}" through getOrDefault.
		try {
			log.info("为群组 {} 和跑得快玩法 {} 创建默认玩法配置", groupId, wanfaId);
			
			// The braces make the group id a Redis Cluster hash tag, so every g{id}: key of one
			// group maps to the same slot.
			String playKey = "g{" + groupId + "}:play:" + wanfaId;
			
			// 创建默认的跑得快配置
			Map<String, String> defaultConfig = new HashMap<>();
			defaultConfig.put("opt", "1"); // 启用玩法
			defaultConfig.put("groupId", String.valueOf(groupId));
			defaultConfig.put("id", String.valueOf(wanfaId));
			defaultConfig.put("gameId", String.valueOf(wanfaId)); // 游戏ID
			defaultConfig.put("name", "跑得快-机器人专用");
			defaultConfig.put("deskId", "0");
			defaultConfig.put("maxPlayers", "4"); // 跑得快最大4人
			defaultConfig.put("hpOnOff", "0"); // 耗品关闭
			defaultConfig.put("rewardType", "0"); // 无奖励类型
			defaultConfig.put("rewardValueType", "0");
			defaultConfig.put("xipai_rewardType", "0"); // 洗牌奖励类型
			defaultConfig.put("xipai_rewardValueType", "0");
			defaultConfig.put("hp_times", "0"); // 耗品次数
			defaultConfig.put("ban", "0"); // 不禁用
			defaultConfig.put("robot_room", "1");
			defaultConfig.put("shangxian_robot", "10"); // 上限10个机器人
			defaultConfig.put("leftover_robot", "10"); // 剩余机器人数量
			defaultConfig.put("reward", "0"); // 无奖励
			defaultConfig.put("xipai_reward", "100"); // 洗牌奖励
			defaultConfig.put("anchou_reward", "1"); // 明抽暗抽奖励
			defaultConfig.put("mark", "0");
			defaultConfig.put("cache_ver", "1"); // 缓存版本号
			
			// 跑得快特定配置
			String paoDeKuaiConfig = "{" +
					"\"maxPlayers\":4," +          // 4人模式
					"\"pid\":22," +                // 跑得快玩法ID
					"\"opt\":1," +                 // 启用
					"\"AA\":0," +                  // 非AA制
					"\"maxRound\":8," +            // 最大8局
					"\"dianpao\":1," +             // 平胡
					"\"zimo\":1," +                // 自摸
					"\"haidi\":1," +               // 海底捞月
					"\"ting\":1," +                // 听牌
					"\"piao\":0," +                // 不漂
					"\"chongfeng\":1," +           // 冲锋
					"\"queyimen\":0," +            // 不需要缺一门
					"\"hujia\":0," +               // 不护驾
					"\"hongzhong\":1," +           // 有红中
					"\"qgh\":0," +                 // 不抢杠胡
					"\"qgh_opt\":0," +             // 抢杠胡选项
					"\"qgh_type\":0," +            // 抢杠胡类型
					"\"qgh_score\":0," +           // 抢杠胡分数
					"\"qgh_double\":0," +          // 抢杠胡双倍
					"\"qgh_double_opt\":0," +      // 抢杠胡双倍选项
					"\"qgh_double_type\":0," +     // 抢杠胡双倍类型
					"\"qgh_double_score\":0," +    // 抢杠胡双倍分数
					"\"qgh_double_score_opt\":0," + // 抢杠胡双倍分数选项
					"\"qgh_double_score_type\":0," + // 抢杠胡双倍分数类型
					"\"qgh_double_score_type_opt\":0}"; // 抢杠胡双倍分数类型选项
			// createRoomInRedis parses this JSON later and deletes opt and AA before storing it as
			// the room's options.
			defaultConfig.put("config", paoDeKuaiConfig);
			
			// 休息配置
			defaultConfig.put("hpConfig", "{\"times\":1,\"limitInRoom\":0,\"maxRound\":8}");
			
			// 保存到数据库
			jedis11.hmset(playKey, defaultConfig);
			// hmset has just written cache_ver as "1", so this increment leaves a newly created
			// play hash at version 2.
			jedis11.hincrBy(playKey, "cache_ver", 1);
			
			// 添加到群组玩法ID集合
			String gpidsKey = "g{" + groupId + "}:pids";
			// The score is always 10, whatever wanfaId is. zadd on a member that already exists
			// only resets its score, so repeated calls add no duplicate.
			jedis11.zadd(gpidsKey, 10, String.valueOf(wanfaId)); // 10是跑得快的游戏ID
			
			log.info("成功创建跑得快默认玩法配置 键名: {}", playKey);
			
		} catch (Exception e) {
			log.error("创建跑得快默认玩法配置时发生错误 群组ID: {}, 玩法ID: {}", groupId, wanfaId, e);
		}
	}

	/**
	 * 创建默认群组信息
	 * @param jedis11 玩家数据库连接
	 * @param groupId 群组ID
	 */
	private static void createDefaultGroupInfo(Jedis jedis11, int groupId) {
		// As with the other helpers, a failure is only logged. The caller rereads the hash and
		// continues even if it is still empty.
		try {
			log.info("为群组 {} 创建默认群组信息", groupId);
			
			String groupKey = "group:" + groupId;
			Map<String, String> defaultGroupInfo = new HashMap<>();
			defaultGroupInfo.put("ban", "0"); // 不禁用
			defaultGroupInfo.put("ban_apply", "0");
			defaultGroupInfo.put("ban_chat1", "false");
			defaultGroupInfo.put("ban_chat2", "false");
			// Integer division turns epoch milliseconds into whole seconds.
			defaultGroupInfo.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
			defaultGroupInfo.put("dissolve_opt", "1");
			defaultGroupInfo.put("exit_opt", "0");
			defaultGroupInfo.put("gms", "19"); // 权限位
			defaultGroupInfo.put("id", String.valueOf(groupId));
			defaultGroupInfo.put("kick_opt", "1");
			defaultGroupInfo.put("name", "机器人专用群组-" + groupId);
			defaultGroupInfo.put("notice", "");
			defaultGroupInfo.put("opt", "1"); // 启用
			defaultGroupInfo.put("option", "0");
			defaultGroupInfo.put("owner", "999999"); // 系统账号
			defaultGroupInfo.put("pay_type", "1"); // 房主付费
			defaultGroupInfo.put("type", "2"); // 代理群组
			
			// 保存到数据库
			jedis11.hmset(groupKey, defaultGroupInfo);
			
			log.info("成功创建默认群组信息，键名: {}", groupKey);
			
		} catch (Exception e) {
			log.error("创建默认群组信息时发生错误，群组ID: {}", groupId, e);
		}
	}

	/**
	 * 创建默认游戏配置
	 * @param jedis0 游戏配置数据库连接
	 * @param wanfaId 玩法ID
	 */
	private static void createDefaultGameConfig(Jedis jedis0, int wanfaId) {
		// The name, player limits and pay table are fixed. Any wanfaId that has no game hash gets
		// this same record.
		try {
			log.info("为玩法 {} 创建默认游戏配置", wanfaId);
			
			String gameConfigKey = "game:" + wanfaId;
			Map<String, String> defaultGameInfo = new HashMap<>();
			defaultGameInfo.put("id", String.valueOf(wanfaId));
			defaultGameInfo.put("name", "跑得快");
			defaultGameInfo.put("maxPlayers", "4"); // 跑得快最大4人
			defaultGameInfo.put("minPlayers", "2"); // 跑得快最少2人
			defaultGameInfo.put("type", "1"); // 游戏类型
			defaultGameInfo.put("status", "1"); // 启用状态
			defaultGameInfo.put("icon", "");
			defaultGameInfo.put("desc", "跑得快游戏");
			defaultGameInfo.put("version", "1.0");
			defaultGameInfo.put("pay", "0"); // 免费
			defaultGameInfo.put("times", "8"); // 局数
			defaultGameInfo.put("hpType", "0");
			defaultGameInfo.put("gameType", "1");
			defaultGameInfo.put("isNonnegative", "0");
			defaultGameInfo.put("opt1", "8");
			defaultGameInfo.put("opt2", "16");
			defaultGameInfo.put("opt3", "24");
			defaultGameInfo.put("opt4", "32");
			defaultGameInfo.put("opt5", "40");
			defaultGameInfo.put("pay1_2", "10");
			defaultGameInfo.put("pay1_3", "15");
			defaultGameInfo.put("pay1_4", "20");
			
			// 保存到数据库
			jedis0.hmset(gameConfigKey, defaultGameInfo);
			
			log.info("成功创建默认游戏配置，键名: {}", gameConfigKey);
			
		} catch (Exception e) {
			log.error("创建默认游戏配置时发生错误，玩法ID: {}", wanfaId, e);
		}
	}

	/**
	 * 在Redis中创建房间数据
	 * @param groupId 群组ID
	 * @param wanfaId 玩法ID
	 * @param robotId 机器人ID
	 * @return 房间信息对象，失败返回null
	 */
	public static RoomInfo createRoomInRedis(int groupId, int wanfaId, int robotId) {
		try {
			// 连接游戏配置数据库(db0)和玩家数据(db11)
			Jedis jedis0 = Redis.use("group1_db0").getJedis();  // 游戏配置数据库
			Jedis jedis11;
			try {
				// The finally block has not been entered yet at this point. If this acquisition
				// throws, jedis0 is closed here before the exception is rethrown to the outer
				// catch.
				jedis11 = Redis.use("group1_db11").getJedis();  // 玩家数据库  
			} catch (RuntimeException e) {
				jedis0.close();
				throw e;
			}
			
			try {
				// 从free_room队列获取空闲房间ID
				String newRoomId = Redis.use("group1_db1").rpop("free_room");
				
				if (StringUtil.isEmpty(newRoomId)) {
					log.error("没有可用的房间ID，free_room队列为空");
					// This early return still runs the finally block, which closes both
					// connections.
					return null;
				}
				
				String roomKey = "room:" + newRoomId;
				
				// 1. 查询群组信息
				String groupKey = "group:" + groupId;
				Map<String, String> groupInfo = jedis11.hgetAll(groupKey);  // 群组信息在玩家数据库
				// Jedis returns an empty map, not null, for a missing key. So an empty map means
				// the hash is absent, and it is then created and read again.
				if (groupInfo.isEmpty()) {
					log.warn("群组信息不存在，群组ID: {}，正在创建默认群组信息", groupId);
					// 创建默认群组信息
					createDefaultGroupInfo(jedis11, groupId);
					// 重新查询群组信息
					groupInfo = jedis11.hgetAll(groupKey);
				}
				
				// 2. 查询玩法配置
				String gameConfigKey = "game:" + wanfaId;
				Map<String, String> gameInfo = jedis0.hgetAll(gameConfigKey);  // 游戏配置在主数据库
				if (gameInfo.isEmpty()) {
					log.warn("游戏配置不存在，玩法ID: {}，正在创建跑得快默认游戏配置", wanfaId);
					// 创建默认游戏配置
					createDefaultGameConfig(jedis0, wanfaId);
					// 重新查询游戏配置
					gameInfo = jedis0.hgetAll(gameConfigKey);
				}
				
				// 3. 查询群组玩法配置
				String playKey = "g{" + groupId + "}:play:" + wanfaId;
				Map<String, String> playConfig = jedis11.hgetAll(playKey);  // 玩法配置在玩家数据库
				if (playConfig.isEmpty()) {
					log.warn("玩法配置不存在，群组ID: {}, 玩法ID: {}，正在创建跑得快默认配置", groupId, wanfaId);
					// 创建默认玩法配置
					createDefaultPaoDeKuaiConfig(jedis11, groupId, wanfaId);
					// 重新查询玩法配置
					playConfig = jedis11.hgetAll(playKey);
				}
				
				// 4. 创建房间数据
				Map<String, String> roomMap = new HashMap<>();
				
				// 基础配置字段
				roomMap.put("AA", "0");                    // AA付费
				roomMap.put("agent", "1");                 // 代理
				roomMap.put("dismiss_time", "30");         // 解散时间 (秒)
				roomMap.put("gpid", String.valueOf(wanfaId));  // 玩家控制玩法ID
				roomMap.put("group", String.valueOf(groupId)); // 所属代理
				roomMap.put("hpOnOff", "1");               // 是否有耗品简化日志 1有0没有
				roomMap.put("hp_times", "1000");           // 耗品额度 单位(分)
				roomMap.put("id", newRoomId);              // 房间ID
				roomMap.put("kick_time", "30");            // 房主踢人时间 (秒)
				roomMap.put("owner", "{user}:" + robotId); // 房主ID
				// This room-level value is written on its own and does not come from the play
				// config's maxPlayers.
				roomMap.put("maxPlayers", "2");            // 最大人数
				roomMap.put("opt", "2");                   // 房间状态 2是正常状态
				roomMap.put("pay", "0");                   // 付费方式 0无 1房主付 2AA付
				roomMap.put("payer", String.valueOf(robotId));  // 付费人
				roomMap.put("rewardType", "0");            // 奖励类型
				roomMap.put("rewardValueType", "0");       // 奖励值类型
				roomMap.put("seats", "[1]");               // 座次布局
				roomMap.put("status", "0");                // 状态 0未开始
				roomMap.put("times", "4");                 // 局数 (跑得快默认4局)
				roomMap.put("xipai_rewardType", "3");      // 洗牌奖励类型
				roomMap.put("xipai_rewardValueType", "1"); // 洗牌奖励值类型
				
				// 条件字段
				String hpConfig = playConfig.get("hpConfig");
				// Only the field's presence is checked, not its content. A play hash from
				// createDefaultPaoDeKuaiConfig always has hpConfig, so rooms in those groups get
				// limitInRoom=1.
				if (hpConfig != null) {
					roomMap.put("limitInRoom", "1");       // 耗品
				}
				
				// 玩家控制字段 - 从playkey复制玩法配置config
				String playConfigJson = playConfig.getOrDefault("config", "{}");  // 获取配置数据
				// Example: the default config JSON becomes options holding maxPlayers, pid,
				// maxRound and the other keys, without opt and AA.
				ITObject configData = TObject.newFromJsonData(playConfigJson);    // 转换为数据对象
				configData.del("opt");                                            // 删除opt字段
				configData.del("AA");                                             // 删除AA字段
				roomMap.put("options", configData.toJson());                      // 添加到房间配置
				
				roomMap.put("game", String.valueOf(wanfaId));  // 游戏ID
				roomMap.put("open", "1");                  // 是否公开
				roomMap.put("round", "0");                 // 局数 (当前第0局)
				roomMap.put("create_time", String.valueOf(System.currentTimeMillis() / 1000L)); // 创建时间 (时间戳)
				roomMap.put("cache_ver", "1");             // 缓存版本号
				
				// players存储为JSON数组字符串
				roomMap.put("players", "[]");
				roomMap.put("fake_existTime", "30");
				
				// 5. 写入房间数据
				jedis0.hmset(roomKey, roomMap);
				
				// 6. 更新玩法数据结构中的leftover_robot字段
				String leftoverRobotStr = jedis11.hget(playKey, "leftover_robot");
				// A missing field counts as 0, so no decrement is made. A non-numeric value makes
				// parseInt throw, and the outer catch then returns null after the room hash has
				// already been written.
				int leftoverRobot = leftoverRobotStr != null ? Integer.parseInt(leftoverRobotStr) : 0;
				// Decrement only while positive, so this step never takes the counter below zero: a
				// decrement that another room got in first is undone.
				if (leftoverRobot > 0) {
					// Example: two rooms both read 1, and both decrement, giving 0 and then -1.
					// The one that sees -1 adds 1 back, so the field settles at 0.
					if (jedis11.hincrBy(playKey, "leftover_robot", -1) < 0) {
						jedis11.hincrBy(playKey, "leftover_robot", 1);
					}
				}
				
				// 7. 更新群组房间列表 (g{groupId}:rooms)
				String groomsKey = "g{" + groupId + "}:rooms";  // key格式包含花括号
				// Example: wanfaId 10 gives the score 10*10000+1101 = 101101. The member is the
				// full room key, not the bare id.
				jedis11.zadd(groomsKey, wanfaId * 10000 + 1101, roomKey);  // score=玩法ID*10000+布局类型
				
				// 8. 更新缓存版本号
				String groupKeyForUpdate = GroupCache.genKey(groupId);  // 群组信息在玩家数据库
				// This runs after the room hash and the room-set entry are written, so the version
				// changes only once the room is in place.
				BaseCache.updateCacheVer(jedis11, groupKeyForUpdate);
				
				// 构建返回结果
				RoomInfo roomInfo = new RoomInfo();
				roomInfo.setRoomId(roomKey);
				roomInfo.setGroupId(groupId);
				roomInfo.setWanfaId(wanfaId);
				// The address is a fixed loopback value for every wanfaId.
				roomInfo.setServerIp("127.0.0.1");  // 使用Battle服务器IP
				roomInfo.setServerPort(getGamePortForWanfa(wanfaId)); // 根据玩法ID获取服务器端口
				
				log.info("成功创建机器人房间: {}, 群组: {}, 玩法: {}", roomKey, groupId, wanfaId);
				return roomInfo;
				
			} finally {
				// Both connections are closed on every exit from the inner try, including the
				// early null return and any exception.
				jedis0.close();
				jedis11.close();
			}
		} catch (Exception e) {
			// Any exception, from the pop to the final writes, ends in null. Writes already made
			// before the failure stay in Redis.
			log.error("创建房间时发生错误", e);
			return null;
		}
	}
}
