/*
 * Starts the robot server. After the base start-up it launches a daemon thread that pumps
 * NetManager events. It then reads robot ids from the fields of one Redis hash in the "group1_db2"
 * store and registers a RobotUser for each in EXGameController.robotRoomMapping. Each robot not
 * yet logged in is passed to one shared RobotConnectionManager for login. The event thread is
 * started before any login, so socket callbacks are serviced from the start. Factory methods give
 * the base server the EX room, player and controller types.
 */
package robot.mj;

import com.robot.GameController;
import com.robot.MainServer;
import com.robot.data.Player;
import com.robot.data.Room;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;

import taurus.client.NetManager;

/**
 * @description: 跑得快机器人 mj包作为机器人服务器
 */
public class EXMainServer extends MainServer {
    private static final Logger log = LoggerFactory.getLogger(EXMainServer.class);

    /**
     * One manager is shared by all robots. It builds its own EXGameController internally, separate
     * from the one in the next field.
     */
    private static final RobotConnectionManager robotConnectionManager = new RobotConnectionManager();

    private static final EXGameController exGameController = new EXGameController();

    private volatile boolean connectionCheckRunning = true;

    @Override
    public void onStart() {
        super.onStart();
        // 启动网络事件处理线程
        startNetEventThread();
        
        // 1. 获取Redis连接
        Jedis jedisDb2 = Redis.use("group1_db2").getJedis();
        String robotskey = "g{762479}:play:66";
        Map<String, String> maprobot;
        try {
            // The connection is returned in the finally block even if the read throws. In that
            // case onStart fails before any robot is registered. A missing hash yields an empty
            // map, so no robots are started.
            maprobot = jedisDb2.hgetAll(robotskey);
        } finally {
            jedisDb2.close();
        }
        for (Map.Entry<String, String> entry : maprobot.entrySet()) {
            System.out.println(entry.getKey() + ":" + entry.getValue());
            
            RobotUser robotUser = new RobotUser();
            // Here the mapping key is the bare robot id. connectGame later also registers the same
            // RobotUser under "roomId_robotId", so one robot can sit under two keys.
            robotUser.setRobotId(entry.getKey());
            robotUser.setPassword("123456");
            robotUser.setGameHost("127.0.0.1");
            robotUser.setGamePort("6841");
            robotUser.setRobotGroupid("762479");
            robotUser.setRobotPid("66");
            
            // 存储到 robotRoomMapping
            EXGameController.robotRoomMapping.put(entry.getKey(), robotUser);
        }
        
        // 2. 循环启动所有机器人进行登录
        for (Map.Entry<String, RobotUser> entry : EXGameController.robotRoomMapping.entrySet()) {
            RobotUser robotUser = entry.getValue();
            // Only robots not yet marked as logged in are started. login wraps failures in
            // RuntimeException; a failed robot is logged and the loop goes on with the rest.
            if (!robotUser.isLogin) {
                try {
                    // 调用登录方法
                    robotConnectionManager.login(robotUser);
                } catch (RuntimeException e) {
                    log.error("机器人登录失败: {}", robotUser.getRobotId(), e);
                }
            }
        }
        
        log.info("跑得快机器人服务器已启动");
        log.info("服务器将监听端口 {} 用于接收robot_mgr管理协议", gameSetting.port);
    }

    /**
     * 启动网络事件处理线程
     */
    private void startNetEventThread() {
        // Polls NetManager roughly every 2 ms. An interrupt during the pause ends the loop; an
        // exception from an event handler does not.
        Thread eventThread = new Thread(() -> {
            while (true) {
                try {
                    // 处理网络事件
                    NetManager.processEvents();
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // 事件处理出现异常时继续循环
                }
            }
        }, "paodekuai-Thread");
        // As a daemon, the polling thread does not keep the JVM alive after the other threads end.
        eventThread.setDaemon(true);
        eventThread.start();
    }

    public Room newRoom(String roomid, Map<String, String> redis_room_map) {
        return new EXRoom(roomid, redis_room_map);
    }

    public Player newPlayer(int id, Room room, String name) {
            return new EXPlayer(id, room, name);
    }

    /**
     * Returns a fresh controller on each call rather than the static exGameController field.
     */
    protected GameController newController() {
        return new EXGameController();
    }
    
    /**
     * 服务器停止时清理资源
     */
    @Override
    public void onStop() {
        super.onStop();
        connectionCheckRunning = false;
        log.info("跑得快机器人服务器已停止");
    }
}
