/*
 * Mutable holder for one robot's account, game-server address, room, seat and connection state,
 * including the TaurusClient it talks through. The class only stores what callers hand it: no
 * setter checks, derives or links anything, and the login flag is a public field that can be read
 * or written directly as well as through setIsLogin.
 */
package robot.mj.info;

import taurus.client.TaurusClient;

/**
 * 机器人状态：账号、游戏服务器、房间与连接
 */
public class RobotUser {
    private String robotId;
    private String password;
    /**
     * Host and port are kept as separate strings, so any parsing of the port happens outside this
     * class.
     */
    private String gameHost;
    private String gamePort;
    private String robotGroupid;
    private String robotPid;
    private String token;
    private String loginsession;
    private String connecId;
    /**
     * Room id, user id, status and entry time are ints, so each reads 0 until set.
     */
    private int currentRoomId;
    private int userId;
    private int status;
    private int intoRoomTime;
    /**
     * Boxed Integer, so the seat stays null until set, unlike the int fields that start at 0.
     */
    private Integer seat;
    private boolean isconnect;
    /**
     * Whatever client callers hand in; this class neither opens nor closes it.
     */
    private TaurusClient client;
    // 是否已登录
    public boolean isLogin;

    public String getRobotId() {
        return robotId;
    }

    public void setRobotId(String robotId) {
        this.robotId = robotId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGameHost() {
        return gameHost;
    }

    public void setGameHost(String gameHost) {
        this.gameHost = gameHost;
    }

    public String getGamePort() {
        return gamePort;
    }

    public void setGamePort(String gamePort) {
        this.gamePort = gamePort;
    }

    public String getRobotGroupid() {
        return robotGroupid;
    }

    public void setRobotGroupid(String robotGroupid) {
        this.robotGroupid = robotGroupid;
    }

    public void setRobotPid(String robotPid) {
        this.robotPid = robotPid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getConnecId() {
        return connecId;
    }

    public void setConnecId(String connecId) {
        this.connecId = connecId;
    }

    public int getCurrentRoomId() {
        return currentRoomId;
    }

    public void setCurrentRoomId(int currentRoomId) {
        this.currentRoomId = currentRoomId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIntoRoomTime(int intoRoomTime) {
        this.intoRoomTime = intoRoomTime;
    }

    public void setSeat(Integer seat) {
        this.seat = seat;
    }

    public void setIsconnect(boolean isconnect) {
        this.isconnect = isconnect;
    }

    public TaurusClient getClient() {
        return client;
    }

    public void setClient(TaurusClient client) {
        this.client = client;
    }

    /**
     * Writes the same public field that callers may also read or assign directly.
     */
    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }
}
