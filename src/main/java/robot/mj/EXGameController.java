/*
 * Handles requests that put robots into game rooms. ActionKey methods answer an init handshake,
 * create rooms through RoomCreator, and join or ready robots. They do this by fetching or creating
 * a TaurusClient from the shared RobotConnectionManager, registering with GroupRoomBusiness, and
 * then sending JOIN_ROOM_CS and GAME_READY_CS, with fixed sleeps between the steps. Robot state
 * lives in the static robotRoomMapping, keyed either by connection id "roomId_robotId" or by bare
 * robot id. joinRoomCommon moves an entry from the bare robot-id key to the connection-id key.
 * Redis database group1_db0 supplies robot session tokens, and group1_db2 holds the "gallrobot"
 * hash whose per-robot flag decides whether a robot rejoins after a restart.
 */
package robot.mj;

import com.robot.GameController;
import com.robot.MainServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.ActionKey;
import com.taurus.permanent.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;

import taurus.client.MessageResponse;
import taurus.client.TaurusClient;
import taurus.client.business.GroupRoomBusiness;

public class EXGameController extends GameController {
    private static final Logger log = LoggerFactory.getLogger(EXGameController.class);
    // 连接管理器实例
    private static final RobotConnectionManager robotConnectionManager = new RobotConnectionManager();

    /**
     * The map mixes two key shapes: "roomId_robotId" connection ids and bare robot ids. It is
     * static, so every controller instance and subclass sees the same entries. Prefix lookups rely
     * on the underscore: for room 12 the prefix "12_" matches "12_5" but not "123_5" or the bare
     * key "12".
     */
    protected static final Map<String,RobotUser> robotRoomMapping = new ConcurrentHashMap<>();

    public EXGameController() {
        log.info("跑得快游戏控制器已初始化");
    }

    /**
     * 初始化连接请求处理 校验客户端参数，并发送应答
     */
    @ActionKey(value = Config.INIT_CONNECTION, validate = 1)
    public void handleInitialization(Session session, ITObject params, int gid) {
        try {
            log.info("收到客户端初始化请求，Session: {}, GID: {}, 参数: {}",
                    session, gid, params);

            // 解析客户端参数
            String type = params.getString("type");
            // getString may return null. The literal-first equals checks below treat a missing
            // field as a mismatch, so the request takes the failure branch instead of throwing.
            String client = params.getString("client");

            log.info("客户端类型: {}, 客户端标识: {}", type, client);

            // 构建响应参数
            ITObject response = TObject.newInstance();

            // 根据参数进行处理
            if ("robot_mj_cs".equals(type) && "robot_mgr".equals(client)) {
                // 参数验证通过，发送成功应答
                response.putString("status", "success");
                response.putString("message", "初始化成功");

                log.info("客户端初始化成功，发送响应");
                // 发送应答给客户端
                MainServer.instance.sendResponse(gid, 0, response, session);
            } else {
                // 参数验证失败
                log.warn("客户端初始化失败，参数验证不通过: type={}, client={}", type, client);

                // A failed check is reported with result code 1, against 0 for success, and the
                // same gid is echoed back so the reply pairs with the request.
                response.putString("status", "failed");
                response.putString("message", "参数验证失败");

                // 发送失败响应
                MainServer.instance.sendResponse(gid, 1, response, session);
            }

        } catch (Exception e) {
            // Any exception in the handler is turned into an error reply with code 1 that carries
            // the exception message.
            log.error("处理初始化请求时发生错误", e);

            // 构建错误响应
            ITObject response = TObject.newInstance();
            response.putString("status", "error");
            response.putString("message", "服务器内部错误: " + e.getMessage());

            MainServer.instance.sendResponse(gid, 1, response, session);
        }
    }

    /**
     * 为robot创建房间
     */
    @ActionKey(value = Config.CREATE_ROOM_ROBOT, validate = 1)
    public void createRoomForRobot(Session session, ITObject params, int gid) {
        // Reads groupId, wanfaId and robotId as ints. RoomCreator.createRoomInRedis returns null
        // when it fails, and that null selects the failure reply.
        try {
            // 从参数中提取必要的信息
            int reqGroupId = params.getInt("groupId");
            int wanfaId = params.getInt("wanfaId");
            int robotId = params.getInt("robotId");

            // 在Redis中创建房间
            RoomCreator.RoomInfo roomInfo = RoomCreator.createRoomInRedis(reqGroupId, wanfaId,robotId);

            if (roomInfo != null) {
                // 构建响应参数
                ITObject response = TObject.newInstance();
                // The success reply has no status field, so the caller tells success apart by
                // result code 0. robotId is echoed from the request, not taken from roomInfo.
                response.putString("roomKey", roomInfo.getRoomId());
                response.putInt("groupId", roomInfo.getGroupId());
                response.putInt("wanfaId", roomInfo.getWanfaId());
                response.putInt("robotId",robotId);
                response.putString("server_ip", roomInfo.getServerIp());
                response.putInt("server_port", roomInfo.getServerPort());

                log.info("成功创建房间，房间ID: {}", roomInfo.getRoomId());
                // 发送应答给客户端
                MainServer.instance.sendResponse(gid, 0, response, session);
            } else {
                log.error("创建房间失败，群组ID: {}, 玩法ID: {}", reqGroupId, wanfaId);

                ITObject errorResponse = TObject.newInstance();
                errorResponse.putString("status", "failed");
                errorResponse.putString("message", "创建房间失败");
                MainServer.instance.sendResponse(gid, 1, errorResponse, session);
            }

        } catch (Exception e) {
            log.error("处理创建房间请求时发生错误", e);

            ITObject errorResponse = TObject.newInstance();
            errorResponse.putString("status", "error");
            errorResponse.putString("message", "服务器内部错误: " + e.getMessage());
            MainServer.instance.sendResponse(gid, 1, errorResponse, session);
        }
    }
    /**
     * robot加入房间
     */
    @ActionKey(value = Config.JOIN_ROOM, validate = 1)
    public void joinRoom(Session session, ITObject params, int gid) {
        // The join flow runs in this order: fetch or create the client, store the session and
        // token, register with the group, wait, strip routing fields, then send JOIN_ROOM_CS. The
        // reply callback is the only place this path writes to robotRoomMapping.
        try {
            // 获取conn参数
            String connecId = params.getString("connecId");

            // 获取游戏服务器连接
            TaurusClient client = getCsMjGameServerConnection(connecId);
            System.out.println("接收来自robot_mgr的加入房间协议 connecId: = "+connecId);
            System.out.println("接收来自robot_mgr的加入房间协议 client: = "+client);
            // Returns before any session, group or mapping change when no client can be obtained.
            if (client == null) {
                ITObject errorResponse = TObject.newInstance();
                errorResponse.putString("status", "failed");
                errorResponse.putString("message", "无法获取游戏服务器连接");
                MainServer.instance.sendResponse(gid, 1, errorResponse, session);
                return;
            }
            // 存储robotId与session、token的全局映射关系
            String sessionToken = params.getString("session");
            String robotSession = null;
            String token = null;
            // The session parameter is expected as "session,token". For example, "{user}:7,abc"
            // gives robotSession "{user}:7" and token "abc". With no comma, robotSession stays
            // null and setSessionAndToken is skipped. Any parts after the second are ignored.
            if (sessionToken != null && sessionToken.contains(",")) {
                String[] sessionParts = sessionToken.split(",");
                if (sessionParts.length >= 2) {
                    robotSession = sessionParts[0]; // session
                    token = sessionParts[1]; // token
                    robotConnectionManager.setSessionAndToken(robotSession, token, connecId);
                }
            }

            // 准备加入房间所需的数据
        	Integer groupId = params.getInt("groupId");
            // roomId must be numeric, because the reply callback passes it to Integer.parseInt.
            String roomId = params.getString("roomId");
            String robotId = params.getString("robotId");
        	// 通过群组业务加入房间
            GroupRoomBusiness.joinRoom(groupId, "room:" + roomId, robotSession, null);

            // Blocks this handler thread for five seconds between group registration and the join
            // request to the game server.
            Thread.sleep(5000);
        	// Removes the fields used only for routing here. The remaining params, including
        	// session and robotId, are what the game server receives.
        	params.del("groupId");
        	params.del("roomId");
            params.del("connecId");
            // 发送请求，响应时记录机器人房间信息
            client.send(Config.JOIN_ROOM_CS, params,(reply) -> {
                // 获取响应并设置
                MessageResponse response = (MessageResponse) reply;
                System.out.println("joinRoomController: "+response);

                RobotUser roomInfo = new RobotUser();
                roomInfo.setCurrentRoomId(Integer.parseInt(roomId));
                roomInfo.setConnecId(connecId);
                roomInfo.setUserId(0);
                roomInfo.setRobotId(robotId);
                roomInfo.setClient(client);
                robotRoomMapping.put(connecId, roomInfo);
            } );
            // Success is sent right after the join is dispatched, without waiting for its reply.
            // Code 0 therefore means the request was sent, not that the robot is seated.
            ITObject paramsReq = TObject.newInstance();
            paramsReq.putString("status", "success");
            // 发送加入房间响应给客户端
            MainServer.instance.sendResponse(gid, 0, paramsReq, session);

        } catch (Exception e) {
            log.error("处理加入房间请求时发生错误", e);

            ITObject errorResponse = TObject.newInstance();
            errorResponse.putString("status", "error");
            errorResponse.putString("message", "处理加入房间请求时发生错误: " + e.getMessage());

            MainServer.instance.sendResponse(gid, 1, errorResponse, session);
        }
    }

    /**
     * robot准备
     */
    @ActionKey(value = Config.GAME_READY, validate = 1)
    public void robotReadyRoom(Session session, ITObject params, int gid) {
        // Looks up the client the same way as joinRoom, drops connecId, waits one second, and
        // forwards the rest of params as GAME_READY_CS. The success reply does not wait for the
        // game server's answer.
        try {
            // 获取conn参数
            String connecId = params.getString("connecId");

            // 获取游戏服务器连接
            TaurusClient client = getCsMjGameServerConnection(connecId);
            System.out.println("接收来自robot_mgr的机器人准备协议 connecId: = "+connecId);
            System.out.println("接收来自robot_mgr的机器人准备协议 client: = "+client);
            if (client == null) {
                ITObject errorResponse = TObject.newInstance();
                errorResponse.putString("status", "failed");
                errorResponse.putString("message", "无法获取游戏服务器连接");
                MainServer.instance.sendResponse(gid, 1, errorResponse, session);
                return;
            }

            params.del("connecId");
            // 稍等后再发送准备
            Thread.sleep(1000);
            // 发送准备请求
            client.send(Config.GAME_READY_CS, params,(reply) -> {
                // 获取响应并设置
                MessageResponse response = (MessageResponse) reply;
                System.out.println("robotReadyRoom: "+response);
            } );
            // 构建成功响应
            ITObject paramsReq = TObject.newInstance();
            paramsReq.putString("status", "success");

            // 发送准备响应给客户端
            MainServer.instance.sendResponse(gid, 0, paramsReq, session);

        } catch (Exception e) {
            log.error("处理机器人准备请求时发生错误", e);

            // 构建错误响应
            ITObject errorResponse = TObject.newInstance();
            errorResponse.putString("status", "error");
            errorResponse.putString("message", "服务器内部错误: " + e.getMessage());

            MainServer.instance.sendResponse(gid, 1, errorResponse, session);
        }
    }



    /**
     * Command 225 joins a robot to a room unless another robot already holds it. Neither this path
     * nor 226 sends a reply to the session.
     */
    @ActionKey(value = "225", validate = 1)
    public void webGroup(Session session, ITObject params, int gid){
        int robotId = params.getInt("robotid");
        String roomId = params.getString("roomid");
        int groupId = params.getInt("groupid");
        // 检查房间状态，如果已有其他机器人则不执行逻辑
        List<RobotUser> robotUsers = getRobotUsersByRoomId(Integer.parseInt(roomId));
        if (!robotUsers.isEmpty()) {
            synchronized (robotUsers) {
                RobotUser robotUser = robotUsers.get(0);
                // Only the first matching entry is compared. For example, if room 100 holds
                // "100_8" for robot "8", a request from robotid 9 returns early, while robotid 8
                // goes on to rejoin. Both robot ids must parse as ints.
                if (robotId != Integer.parseInt(robotUser.getRobotId())) {
                    System.err.println("房间{" + roomId + "}中已有机器人{" + robotUser.getRobotId() + "}，当前机器人{" + robotId + "}不执行加入逻辑");
                    return;
                }
            }
        }
        System.err.println("225开始进房间: "+"room:"+roomId+"robot:"+robotId);
        // 调用抽取的通用方法
        joinRoomCommon(robotId, roomId, groupId, params);
        System.err.println("225已进入房间准备成功: "+"room:"+roomId+"robot:"+robotId);
    }

    // web指定房间群组活跃
    @ActionKey(value = "226", validate = 1)
    public void webGroupActive(Session session, ITObject params, int gid){
        // Command 226 skips the occupancy check that 225 performs and always calls joinRoomCommon.
        int robotId = params.getInt("robotid");
        String roomId = params.getString("roomid");
        System.err.println("226开始进房间: "+"room:"+roomId+"robot:"+robotId);
        // 调用抽取的通用方法
        joinRoomCommon(params.getInt("robotid"),params.getString("roomid"), params.getInt("groupid"), params);
        System.err.println("226已进入房间准备成功: "+"room:"+roomId+"robot:"+robotId);

    }

    // 客户端重启后重新进房间
    public void webGroupJoinRoom(RobotUser robotUser) {
        // Rejoins a robot after a restart using the room and group ids already stored on its
        // RobotUser.
        String connecId = robotUser.getConnecId();
        // 初始化Redis连接
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();

        try {
            // 获取机器人token
            Set<String> robotTokens = jedis0.smembers("{user}:" + robotUser.getRobotId() + "_token");
            // Takes the first token in the robot's token set whose key still exists in db0. Redis
            // sets are unordered, so if several tokens are live, any one of them may be picked. If
            // none is live, robotSession stays null and is concatenated as the text "null".
            String robotSession = null;
            for (String token : robotTokens) {
                if (jedis0.exists(token)) {
                    robotSession = token;
                    break;
                }
            }
            // Only an explicit "0" cancels the rejoin and drops the connecId entry. A missing
            // field (null) or "1" proceeds.
            String gallrobot = jedis2.hget("gallrobot", robotUser.getRobotId());
            if ("0".equals(gallrobot)){
                // 未在参加活动群，不重新进入游戏，直接销毁机器人
                robotRoomMapping.remove(connecId);
                return;
            }
            System.err.println("重启后开始进房间: "+"room:"+robotUser.getCurrentRoomId()+"robot:"+robotUser.getRobotId());
            ITObject params = new TObject();
            // joinRoomCommon later overwrites this "session" value with its own token lookup.
            params.putString("session", "{user}:" + robotUser.getRobotId() + "," + robotSession);


                // getRobotId and getRobotGroupid are strings here and must parse as ints.
                joinRoomCommon(Integer.parseInt(robotUser.getRobotId()),
                        String.valueOf(robotUser.getCurrentRoomId()),
                        Integer.parseInt(robotUser.getRobotGroupid()),
                        params);
                System.err.println("重启后已进入房间准备成功: "+"room:"+robotUser.getCurrentRoomId()+"robot:"+robotUser.getRobotId());

        } catch (Exception e) {
            // Failures are rethrown unchecked. The finally block returns both Jedis connections on
            // every path, including the early return.
            throw new RuntimeException(e);
        } finally {
            jedis0.close(); // 确保Redis连接关闭
            jedis2.close(); // 确保Redis连接关闭
        }
    }
    // 抽取的通用加入房间逻辑
    private void joinRoomCommon(int robotId, String roomId, int groupId, ITObject params) {

        // Shared join path for 225, 226 and the restart rejoin. It runs token lookup, client,
        // group registration, mapping update, wait, join, wait, then ready only if the client is
        // still connected.
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();

        try {
            Set<String> robotTokens = jedis0.smembers("{user}:" + robotId + "_token");
            String robotSession = null;
            for (String token : robotTokens) {
                if (jedis0.exists(token)) {
                    robotSession = token;
                    break;
                }
            }
            System.err.println("开始进房间: "+"room:"+roomId);
            System.err.println("开始进房间: "+"{user}:"+robotId);

            // The connection id is "roomId_robotId", so room 100 and robot 8 give "100_8". The
            // client is obtained before group registration.
            TaurusClient client = getCsMjGameServerConnection(roomId +"_" + robotId);
            GroupRoomBusiness.joinRoom(groupId, "room:"+roomId, "{user}:" + robotId, null);
            // Returns the entry stored under the bare robot id. If there is none, it returns a new
            // default RobotUser that is not in the map yet.
            RobotUser robotUser = getRobotRoomInfo(String.valueOf(robotId));
            String connecId = roomId +"_" + robotId;
            // Only a RobotUser with room 0 takes this room, client and connecId. An entry that
            // already has a room keeps its old values, while the sends below still use the client
            // fetched for this room.
            if (robotUser.getCurrentRoomId() == 0) { //保护只覆盖未有房间号的成员
                robotUser.setCurrentRoomId(Integer.parseInt(roomId));
                robotUser.setClient(client);
                robotUser.setConnecId(connecId);
            }

            // Puts the entry under its connection id first, then removes the bare robot-id key,
            // which moves the entry. For a freshly built default the remove does nothing.
            robotRoomMapping.put(robotUser.getConnecId(),robotUser);
            robotRoomMapping.remove(robotUser.getRobotId());

            // Waits two seconds after group registration before sending the join.
            Thread.sleep(2000);
            params.putString("session","{user}:" + robotId + "," + robotSession);
            // The join reply, together with this RobotUser and client, is passed to
            // reconnectToGameServer.
            client.send(Config.JOIN_ROOM_CS, params,(reply) -> {
                // 获取响应并设置
                MessageResponse response = (MessageResponse) reply;
                robotConnectionManager.reconnectToGameServer(response,robotUser,client) ;
            });

            System.err.println("已进入房间成功: "+robotUser.getConnecId());


            // After a one-second wait, ready is sent only on a live connection. Otherwise the
            // gallrobot flag, status 1 and the session/token mapping are all left unset.
            Thread.sleep(1000);

            // 连接正常时发送准备
            if (client.isConnected()){
                client.send(Config.GAME_READY_CS, params,(reply) -> {
                    // 获取响应并设置
                    MessageResponse response = (MessageResponse) reply;
                    System.out.println("1003:" + response);
                });
                // Marks the robot as "1" in gallrobot. webGroupJoinRoom skips only robots marked
                // "0".
                jedis2.hset("gallrobot", String.valueOf(robotUser.getRobotId()), "1");
                robotUser.setStatus(1);
                robotConnectionManager.setSessionAndToken("{user}:" + robotId, robotSession, robotUser.getConnecId());
            }
            // The entry time is recorded whether or not the ready was sent.
            robotUser.setIntoRoomTime(robotConnectionManager.getTime());


            System.err.println("已进入房间准备成功: "+robotUser.getConnecId());
        } catch (Exception e) {
            // Wrapped unchecked. The 225 and 226 handlers do not catch it, so it propagates out of
            // them.
            throw new RuntimeException(e);
        } finally {
            jedis0.close(); // 确保Redis连接关闭
            jedis2.close(); // 确保Redis连接关闭
        }
    }

// 获取或创建RobotRoomInfo
    public static RobotUser getRobotRoomInfo(String robotId) {
        // 先尝试从缓存获取
        RobotUser robotUser = robotRoomMapping.get(robotId);
        // A fresh default is built on every miss and not cached, so repeated misses return
        // separate objects.
        if (robotUser == null) {

            RobotUser robotUserCopy = new RobotUser();
            robotUserCopy.setRobotId(robotId);
            robotUserCopy.setPassword("123456");
            robotUserCopy.setGameHost("127.0.0.1");
            robotUserCopy.setGamePort("6841");
            robotUserCopy.setRobotGroupid("330800");
            robotUserCopy.setRobotPid("66");
            return robotUserCopy;
        }
        return robotRoomMapping.get(robotId);
    }


    /**
     * Scans the whole map by the "roomId_" prefix. Entries stored only under a bare robot id are
     * never returned.
     */
    public List<RobotUser> getRobotUsersByRoomId(int roomId) {
        String prefix = roomId + "_";
        List<RobotUser> result = new ArrayList<>();

        for (Map.Entry<String, RobotUser> entry : robotRoomMapping.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * Removes only the bare robot-id key. Entries keyed "roomId_robotId" for the same robot
     * remain.
     */
    public static void removeRobotRoomInfo(String robotId) {
        // 从内存中移除
        robotRoomMapping.remove(robotId);
    }

    /**
     * 清理已断开的连接：移除客户端已设置但不再连接的映射
     */
    public static void cleanupExpiredConnections() {
        // Removing through the values view deletes whole map entries. Entries with no client set
        // are kept.
        robotRoomMapping.values().removeIf(robotUser -> robotUser.getClient() != null && !robotUser.getClient().isConnected());
    }

    /**
     * Reuses the manager's client for this connection id, or asks the manager to connect a new
     * one. joinRoom and robotReadyRoom treat a null result as failure.
     */
    public static TaurusClient getCsMjGameServerConnection(String connecId) {
        // 首先尝试从连接管理器获取客户端
        TaurusClient taurusClient = robotConnectionManager.getGameClient(connecId);
        System.out.println("根据机器人ID和连接ID获取跑得快游戏服务器连接 client: = "+taurusClient);
        if (taurusClient != null) {
            log.debug("成功获取游戏服务器连接，connecId: {}", connecId);
            return taurusClient;
        }
        // 如果不存在，则创建新的连接
        taurusClient = robotConnectionManager.connectToGameServer(connecId);

        return taurusClient;
    }
}
