/*
 * Drives each robot's game-server connection and its replies to game messages. login authenticates
 * through AccountBusiness, then asynchronously connects and rejoins the robot's room when the
 * account reports one. connectGame creates a TaurusClient, registers the robot in
 * EXGameController.robotRoomMapping under "roomId_robotId", and attaches listeners whose "onevent"
 * callback routes each command to handleProtocol. Card state per connection id lives in a cached
 * HuNanPaoDeKuai instance, which is created lazily, restored from Redis when possible, and saved
 * back after deal, play-broadcast and turn messages. disconnectFromGameServer drops the mapping,
 * the Redis copy and the cached instance, then kills the socket.
 */
package robot.mj;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

import robot.mj.business.AccountBusiness;
import robot.mj.handler.HuNanPaoDeKuai;
import robot.mj.info.RobotUser;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.SocketCode;
import taurus.client.TaurusClient;

public class RobotConnectionManager {
    
    // ========================================
    // 成员变量
    // ========================================
    
    private static final Map<String, HuNanPaoDeKuai> huNanPaoDeKuaiInstances = new ConcurrentHashMap<>();
    /**
     * Used for webGroupJoinRoom. robotRoomMapping, reached through it here, is the static map that
     * EXMainServer also fills.
     */
    private final EXGameController exGameController;
    /**
     * host and port are used only by connectToGameServer; connectGame takes the address from the
     * RobotUser instead.
     */
    private final String host = "127.0.0.1";
    private final int port = 6841;
    
    // ========================================
    // 核心功能模块
    // ========================================
    
    // 1. 游戏逻辑模块 ------------------------------------
    // 1.1 牌局管理
    private HuNanPaoDeKuai getHuNanPaoDeKuaiInstance(String connecId) {
        // Instances are cached per connection id, for example "1001_42" for room 1001 and robot
        // 42. A cache hit skips the Redis restore entirely.
        HuNanPaoDeKuai existingInstance = huNanPaoDeKuaiInstances.get(connecId);
        if (existingInstance != null) {
            return existingInstance;
        }
        
        // 创建新实例
        HuNanPaoDeKuai newInstance = new HuNanPaoDeKuai();
        // 尝试从Redis恢复数据
        boolean restored = newInstance.restoreFromRedis(connecId);
        if (restored) {
            System.out.println("从Redis恢复HuNanPaoDeKuai实例: " + connecId);
        } else {
            System.out.println("创建新的HuNanPaoDeKuai实例: " + connecId);
        }
        
        // A thread that got here first keeps its instance.
        existingInstance = huNanPaoDeKuaiInstances.putIfAbsent(connecId, newInstance);
        if (existingInstance != null) {
            return existingInstance;
        }
        System.out.println("当前HuNanPaoDeKuai实例总数: " + huNanPaoDeKuaiInstances.size());
        return newInstance;
    }
    
    public RobotConnectionManager() {
        this.exGameController = new EXGameController();
    }
    
    // ========================================
    // 网络通信模块
    // ========================================
    
    // 2. 网络连接管理 ------------------------------------
    // 2.1 连接创建与维护
    public void setSessionAndToken(String session, String token, String connecId) {
        // Creates and caches the instance if none exists yet, so the session and token are in
        // place before the first game message arrives.
        HuNanPaoDeKuai instance = getHuNanPaoDeKuaiInstance(connecId);
        instance.session = session;
        instance.token = token;
    }
    
    public TaurusClient connectToGameServer(String connecId) {
        try {
            // Listeners are attached before connect() so that no early event is missed.
            TaurusClient client = new TaurusClient(host + ":" + port, "game", TaurusClient.ConnectionProtocol.Tcp);
            setupEventListeners(client, connecId);
            client.connect();
            return client;
        } catch (Exception e) {
            // Any construction or connect error is dropped and reported as null, so callers must
            // check for null.
            return null;
        }
    }
    
    // 2.2 连接断开与清理
    public void disconnectFromGameServer(String connecId) {
        System.out.println("开始主动断开连接: {" + connecId + "}");
        
        // 先获取需要清理的资源，避免并发问题
        RobotUser robotUser = exGameController.robotRoomMapping.remove(connecId);
        
        // 清理HuNanPaoDeKuai集合数据
        if (connecId != null) {
            // 清理Redis中的数据
            HuNanPaoDeKuai.removeFromRedis(connecId);
            
            // 清理集合中的数据
            HuNanPaoDeKuai instance = huNanPaoDeKuaiInstances.get(connecId);
            // The instance's collections are emptied before it is dropped from the cache. Any code
            // still holding the same object then sees empty hand and history state.
            if (instance != null) {
                instance.getPaoDekuaiCardInhand().clear();
                instance.getSeatRemainHistory().clear();
                System.out.println("清空HuNanPaoDeKuai集合数据: " + connecId);
            }
            
            // 从集合中移除实例
            huNanPaoDeKuaiInstances.remove(connecId);
        }
        
        // 断开客户端连接
        if (robotUser != null) {
            TaurusClient client = robotUser.getClient();
            if (client != null) {
                try {
                    // killConnection is only called on a live socket. Any exception is printed and
                    // swallowed, so the disconnect finishes either way.
                    if (client.isConnected()) {
                        client.killConnection();
                    }
                    System.out.println("客户端主动断开连接完成: {" + connecId + "}");
                } catch (Exception e) {
                    System.out.println("断开客户端连接时发生异常: " + connecId + ", 错误: " + e.getMessage());
                }
            } else {
                System.out.println("客户端连接不存在: {" + connecId + "}");
            }
        }
    }
    
    // ========================================
    // 事件处理模块
    // ========================================
    
    // 3. 事件监听器设置 -----------------------------------
    // 3.1 网络事件处理
    public void setupEventListeners(TaurusClient client, String connecId) {
        // Commands are taken from the "msg" parameter; an empty or null command is ignored and not
        // dispatched.
        IEventListener messageListener = new IEventListener() {
            public void handleEvent(Event event) {
                Message message = (Message) event.getParameter("msg");
                ITObject param = message.param;
                String command = message.command;
                
                System.out.println("csmj OnEvent msg： " + command);
                if (StringUtil.isNotEmpty(command)) {
                    handleProtocol(command, message, client, connecId);
                }
            }
        };

        IEventListener connectListener = new IEventListener() {
            public void handleEvent(Event event) {
                Message message = (Message) event.getParameter("msg");
                SocketCode code = (SocketCode) event.getParameter("code");
            }
        };
        // "onevent" carries game protocol messages and "connect" carries connection status.
        client.addEventListener("onevent", messageListener);
        client.addEventListener("connect", connectListener);
    }
    
    // 3.2 业务事件处理
    public  void  reconnectToGameServer(MessageResponse response ,RobotUser robotUser,TaurusClient client) {
        // Built the same way as in connectGame, so this reaches the same cached card state. On a
        // live socket it restores the seat and hand from the reload payload. Otherwise it tries to
        // reconnect the existing client.
        String connecId = robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId();
        if(client.isConnected()){
            // 处理重连逻辑
            ITObject obj = response.messageData.param.getTObject("tableInfo");
            ITObject reloadInfo = response.messageData.param.getTObject("reloadInfo");
            
            if (obj != null) {
                // 1. 从玩家列表中找到机器人的座位
                ITArray playerData = obj.getTArray("playerData");
                for (int i = 0; i < playerData.size(); i++) {
                    ITObject tms = playerData.getTObject(i);
                    Integer tmuserid = tms.getInt("aid");
                    // The seat is found by matching the "aid" of each entry in playerData against
                    // the numeric robot id.
                    if(tmuserid==Integer.parseInt(robotUser.getRobotId())){
                        Integer seat = tms.getInt("seat");
                        robotUser.setSeat(seat);
                    }
                }
                System.out.println("playerData:" + playerData);
                System.out.println("obj:" + obj);
                System.out.println("reloadInfo:" + reloadInfo);
                
                // 2. 提取手牌信息并同步到HuNanPaoDeKuai
                if (reloadInfo != null) {
                    ITArray hand_card = reloadInfo.getTArray("hand_card");
                    ITArray info_list = reloadInfo.getTArray("info_list");
                    List<Integer> hcard = new ArrayList<>();
                    
                    if (hand_card != null) {
                        for (int i = 0; i < hand_card.size(); i++) {
                            hcard.add(hand_card.getInt(i));
                        }
                    }
                    ITArray outcard_list = new TArray();
                    if (info_list != null) {
                        for (int i = 0; i < info_list.size(); i++) {
                            ITObject tms = info_list.getTObject(i);
                            Integer playerid = tms.getInt("playerid");
                            if(playerid==Integer.parseInt(robotUser.getRobotId())){
                                outcard_list = tms.getTArray("outcard_list");
                            }
                        }
                    }
                    
                    //获取当前实例并更新
                    System.out.println("hcard>0" + hcard);
                    // The hand is only synced and a move only attempted when the server returned
                    // cards; an empty hand just logs a warning.
                    if(hcard.size()>0){
                        HuNanPaoDeKuai currentInstance = getHuNanPaoDeKuaiInstance(connecId);
                        if (hcard.size() > 0) {
                            currentInstance.updateHandCard(hcard);
                            System.out.println("断线重连：同步手牌数据，服务器手牌:" + hcard);
                        }
                        // Waits 2 s on the calling thread before playing from the restored hand.
                        sleepTime(2000);
                        currentInstance.outCard(client);
                    } else {
                        System.err.println("警告：重连时未获取到手牌数据");
                    }
                }
            }
            
        }else{
            // 客户端连接断开，尝试重新连接
            renconnect(robotUser);
        }
    }
    
    // 3.3 协议命令处理
    private void handleProtocol(String command, Message message, TaurusClient client, String connecId) {
        // The parsed id is discarded. The call only makes this method fail at once when no robot
        // is mapped under the connection id, or when its id is not numeric.
        RobotUser robotUser = EXGameController.robotRoomMapping.get(connecId);
        Integer.parseInt(robotUser.getRobotId());
        ITObject param = message.param;
        HuNanPaoDeKuai huNanPaoDeKuai = getHuNanPaoDeKuaiInstance(connecId);
        // Two Redis connections are borrowed for each message and are returned in the finally
        // block whatever branch runs.
        Jedis jedisDefault = Redis.use().getJedis();
        Jedis jedisDb2 = Redis.use("group1_db2").getJedis();
        try{
            // 2011: the dealt hand is stored on the instance. The instance is then re-read from
            // the cache and persisted, so a restart can restore it.
            if ("2011".equalsIgnoreCase(command)) {
                huNanPaoDeKuai.paoDeKuaiCardInHead(param, client);
                HuNanPaoDeKuai currentInstance = huNanPaoDeKuaiInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
                
            } else if ("2021".equalsIgnoreCase(command)) {
                // 2021: a play broadcast updates the tracked card history, which is then
                // persisted.
                huNanPaoDeKuai.paoDekuaiChupaiGuangBo(param);
                HuNanPaoDeKuai currentInstance = huNanPaoDeKuaiInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
                
            } else if ("2004".equalsIgnoreCase(command)) {
                // 2004: the robot's turn. The seat is refreshed only when the message carries one,
                // then a card is played and the state saved.
                Integer player = param.getInt("player");
                Integer seat = param.getInt("seat");
                System.out.println("跑的快seat1 77777777777777777777777777"+seat);
                System.out.println("跑的快palyer6666666666666666666666666"+player);

                if (seat != null) {
                    huNanPaoDeKuai.seat = seat;
                }
                huNanPaoDeKuai.outCard(client);
                HuNanPaoDeKuai currentInstance = huNanPaoDeKuaiInstances.get(connecId);
                currentInstance.saveToRedis(connecId);
                
            } else if ("2007".equalsIgnoreCase(command)) {
                Integer type = param.getInt("type");
                System.out.println("type ++++++++++++++++++++++++"+type);
                // type 0 clears the hand, the remaining-card history and the nested card list,
                // then sends ready for the next hand. type 1 resets the robot's idle flags in
                // Redis.
                if (type == 0) {
                    huNanPaoDeKuai.getSeatRemainHistory().clear();
                    huNanPaoDeKuai.getPaoDekuaiCardInhand().clear();
                    // 清空 ITArray
                    ITArray card_list = huNanPaoDeKuai.getCard_list().getTArray("card_list");
                    card_list.clear();
                    huNanPaoDeKuai.ready(client);
                }
                if (type == 1) {
                    updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));
                }
                
            } else if ("2009".equalsIgnoreCase(command)) {
                 // 2009 is handled on a pool thread so that the 6 s wait does not block event
                 // processing. After the wait, the room's "players" field is checked. If the list
                 // holds only one id and it equals the message's aid, for example "[42]" with aid
                 // 42, the robot asks to leave the room.
                 CompletableFuture.runAsync(() -> {                               
                    Integer paramRobotId = param.getInt("aid");
                    sleepTime(6000);
    
                    if (robotUser != null) {
                        // 外层连接在finally中已归还，异步任务使用独立连接
                        Jedis jedisAsync = Redis.use().getJedis();
                        try {
                            String roomKey = "room:" + robotUser.getCurrentRoomId();
                            String playersStr = jedisAsync.hget(roomKey, "players");
    
                            // An empty list "[]" means no players are left, so nothing is sent.
                            // Otherwise the outer brackets are stripped and the ids are split on
                            // commas.
                            if (!playersStr.equals("[]")) {
                                String players = playersStr.substring(1, playersStr.length() - 1);
                                String[] playerIds = players.split(",");
    
                                // 当房间只剩下当前机器人时，发送退出请求
                                if (playerIds.length == 1) {
                                    int playerId = Integer.parseInt(playerIds[0].trim());
                                    if (playerId == paramRobotId) {
                                        jedisAsync.hget(roomKey, "gpid");
                                        jedisAsync.hget(roomKey, "group");
                                        ITObject params = TObject.newInstance();
                                        client.send(Config.EXIT_ROOM_CS, params, response -> 
                                        {
                                            // 离开房间后清理信息并更新剩余机器人信息
                                            EXGameController.removeRobotRoomInfo(String.valueOf(paramRobotId));
                                            // Only after the server answers the exit request is
                                            // the room info removed, the connection torn down and
                                            // the robot's flags reset.
                                            disconnectFromGameServer(connecId);
                                            updateLeftoverRobot(paramRobotId);
                                            System.out.println("2009发送退出房间协议1005，robotId: {" + paramRobotId + "}");
                                        });
                                    }
                                }
                            }
                        } finally {
                            jedisAsync.close();
                        }
                    }
    
                });
                
            } else if ("2008".equalsIgnoreCase(command)) {
                // 处理玩家离开游戏
                updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));
                // Flags are reset before the disconnect, which removes the RobotUser from the
                // mapping.
                disconnectFromGameServer(connecId);


            } else  if ("2031".equalsIgnoreCase(command)) {
                huNanPaoDeKuai.piao(client);
            }
        } catch (Exception e) {
            // Any failure from a branch is rethrown as a RuntimeException to the event dispatcher,
            // after the finally block returns both connections.
            throw new RuntimeException(e);
        } finally {
            jedisDefault.close();
            jedisDb2.close();
        }

    }
    
    // ========================================
    // 工具方法模块
    // ========================================
    
    // 4. 通用工具 ----------------------------------------
    // 4.1 数据更新
    private void updateLeftoverRobot(int robotId) {
        // Writes "0" both to the robot's field in the "gallrobot" hash and to the "start" field of
        // its own "{grobot}:<id>" hash.
        Jedis jedisDb2 = Redis.use("group1_db2").getJedis();
        
        try {
            jedisDb2.hset("gallrobot", String.valueOf(robotId), "0");

            // 同时更新{grobot}:robotId的start字段为0
            jedisDb2.hset("{grobot}:" + robotId, "start", "0");

            System.out.println("机器人 {" + robotId + "} 退出房间，修改gallrobot为0");
        } finally {
           jedisDb2.close();
        }
    }
    //登录
    public void login(RobotUser robotUser){
        //登录成功则去连接游戏并添加房间操作
        System.out.println("login:"+robotUser.getRobotId());
        // Fast login is tried first; only a null result falls back to id/password login. An
        // exception from either is wrapped in a RuntimeException for the caller.
        ITObject object=null;
        AccountBusiness accountBusiness = new AccountBusiness();
        try
        {
            //第一次进入先快速登录
            object = accountBusiness.fastLogin(Integer.parseInt(robotUser.getRobotId()));
            System.out.println("object:"+object);
            if (object == null)
            {
                object = accountBusiness.idPasswordLogin(Integer.parseInt(robotUser.getRobotId()), robotUser.getPassword());
            }
            // This copy is effectively final, so the async task can use it.
            ITObject finalObject = object;
            // The rest runs asynchronously, so login returns before the robot has connected or
            // joined a room. A failure there is printed.
            CompletableFuture.runAsync(() -> {
                //设置登录标识
                if(finalObject!=null&&finalObject.getTObject("account")!=null)
                {
                    //判断是否在房间内 如果在则登录中也要重连
                    ITObject validate = TObject.newInstance();
                    validate.putString("token", finalObject.getString("token"));
                    robotUser.setToken(  finalObject.getString("token"));
                    // The session is derived from the robot id, not taken from the login reply.
                    robotUser.setLoginsession("{user}:" + robotUser.getRobotId());
                    if(robotUser.getLoginsession()!=null)
                    {
                        robotUser.setIsLogin(true);
                    }
                    // A robot with no room in its account stays logged in but is not connected to
                    // the game server.
                    if (finalObject.getTObject("account").get("roomid") != null) {
                       String roomid= finalObject.getTObject("account").get("roomid").toString();
                        robotUser.setCurrentRoomId(Integer.parseInt(roomid));
                        //去連接游戏
                        connectGame(robotUser);
                        // The connection id is only stored after connectGame, which builds the
                        // same "roomId_robotId" key itself.
                        robotUser.setConnecId(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                        System.err.println("重启获取的机器人还有当前房间，准备加入: " + robotUser.getConnecId());
                        exGameController.webGroupJoinRoom(robotUser);
                    }
                }

            }).exceptionally(e -> {
                System.err.println("机器人连接游戏或进房间失败: " + robotUser.getRobotId());
                e.printStackTrace();
                return null;
            });

        }catch (Exception ex)
        {
          throw new RuntimeException(ex);
        }

    }
    //连接游戏
    public void connectGame(RobotUser robotUser){
        // Nothing happens unless the robot is marked as logged in. The first branch builds a
        // client for a robot that never had one; the second reuses a live client or replaces a
        // dead one.
        if(robotUser.isLogin){
            if (robotUser.getClient() == null) {
                //说明未连接过游戏
                TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(), "game", TaurusClient.ConnectionProtocol.Tcp);
                client.setSession(robotUser.getLoginsession());
                // The robot is registered under its connection id before connecting, so a message
                // that arrives at once finds it.
                robotUser.setClient(client);
                EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId(), robotUser);
                //这里要把客户端绑定到指定的实例中
                client.connect();
                setupEventListeners(client,robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                robotUser.setIsconnect(client.isConnected());

                try {
                    // The 1 s pause blocks the caller, which in login is the async pool thread.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                System.out.println("reconnect");
                System.out.println("client.isConnected()" + robotUser.getClient().isConnected());
                // A live client is kept as it is and only the connected flag is refreshed.
                if (robotUser.getClient().isConnected()) {
                    robotUser.setIsconnect(true);
                } else {
                    System.out.println("reconnect" + robotUser.getClient().getGameID());
                    //再次连接一次
                    TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(), "game", TaurusClient.ConnectionProtocol.Tcp);
                    client.setSession(robotUser.getLoginsession());
                    client.connect();
                    setupEventListeners(client,robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                    robotUser.setIsconnect(client.isConnected());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    robotUser.setClient(client);
                    EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId(), robotUser);

                }
            }

        }

    }

    /**
     * 重连
     * @param robotUser 需要重连的机器人
     */
    public void renconnect(RobotUser robotUser){
        // Unlike connectGame, this reuses the existing client object. A robot with no client, or
        // with a client that is already connected, is left unchanged.
        TaurusClient client = robotUser.getClient();
        if (client != null) {
            if (!client.isConnected()) {
                client.connect();
                robotUser.setIsconnect(client.isConnected());
            }
        }
    }
    // ========================================
    // 连接状态管理
    // ========================================
    
    public TaurusClient getGameClient(String connecId) {
        // Returns null when no robot is mapped under the connection id.
        return exGameController.robotRoomMapping.get(connecId) != null ? exGameController.robotRoomMapping.get(connecId).getClient() : null;
    }
    
    public int getTime() {
        // Keeps the first 10 digits of the 13-digit millisecond clock, which gives seconds.
        return Integer.parseInt((System.currentTimeMillis() + "").substring(0, 10));
    }
    
    /**
     * An interrupt is printed and swallowed, so the caller continues as if the full sleep had
     * passed.
     */
    public static void sleepTime(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
