/*
 * Keeps a running flag that start and stop switch, and builds key-value TObject messages that it
 * sends to a client session through MainServer.instance.sendResponse. start and stop open or close
 * no sockets. Neither send method checks the flag, so messages go out whether or not the listener
 * is marked running.
 */
package robot.mj.network;

import com.robot.MainServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.Logger;
import com.taurus.permanent.data.Session;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于Taurus框架的TCP监听器
 */
public class TaurusTcpListener {
	
	private static final Logger log = Logger.getLogger(TaurusTcpListener.class);
	
	private AtomicInteger connectionCount = new AtomicInteger(0);
	/**
	 * Marked volatile so that a flag written by start or stop on one thread is seen by isRunning
	 * on another.
	 */
	private volatile boolean running = false;
	
	/**
	 * 启动TCP监听器（仅标记运行状态）
	 */
	public void start() {
		// A repeated start only logs a warning and leaves the flag true.
		if (running) {
			log.warn("TCP监听已在运行中");
			return;
		}
		
		try {
			running = true;
			
			log.info("基于Taurus框架的TCP监听已启动");

		} catch (Exception e) {
			log.error("启动Taurus TCP监听失败", e);
		}
	}
	
	/**
	 * 停止TCP监听器
	 */
	public void stop() {
		// Stopping a listener that is already stopped returns without logging.
		if (!running) {
			return;
		}
		
		try {
			running = false;
			log.info("Taurus TCP监听已停止");
			
		} catch (Exception e) {
			log.error("停止Taurus TCP监听时发生错误", e);
		}
	}

	/**
	 * 发送欢迎消息
	 */
	public void sendWelcomeMessage(Session session) {
		try {
			ITObject welcomeMsg = TObject.newInstance();
			welcomeMsg.putString("type", "welcome");
			welcomeMsg.putString("message", "连接到长沙麻将机器人服务器");
			welcomeMsg.putInt("server_id", 7701);
			welcomeMsg.putLong("timestamp", System.currentTimeMillis());

			// The first two sendResponse arguments are both fixed at 0 here, unlike
			// processAndRespond, which passes the caller's gid.
			MainServer.instance.sendResponse(0, 0, welcomeMsg, session);
			
			log.debug("已发送欢迎消息 - SessionId: {}", session.getId());
			
		} catch (Exception e) {
			log.error("发送欢迎消息失败", e);
		}
	}
	
	/**
	 * 处理并响应客户端消息
	 */
	public void processAndRespond(Session session, ITObject requestData, int gid) {
		try {
			// 构建响应数据
			ITObject response = TObject.newInstance();
			response.putString("type", "response");
			// The request object is nested whole under "original_data", so the reply carries the
			// full request back to the client.
			response.putTObject("original_data", requestData);
			response.putBoolean("processed", true);
			response.putLong("timestamp", System.currentTimeMillis());
			
			MainServer.instance.sendResponse(gid, 0, response, session);
			
			log.info("已发送响应 - SessionId: {}", session.getId());
			
		} catch (Exception e) {
			log.error("处理客户端消息时发生错误", e);
			
			// 发送错误响应
			ITObject errorResponse = TObject.newInstance();
			errorResponse.putString("type", "error");
			errorResponse.putString("message", "处理请求时发生错误: " + e.getMessage());
			errorResponse.putLong("timestamp", System.currentTimeMillis());
			
			// The reply uses code 1 here and 0 on success. This send sits outside any try, so an
			// exception it throws reaches the caller.
			MainServer.instance.sendResponse(gid, 1, errorResponse, session);
		}
	}
	
	/**
	 * 检查是否正在运行
	 */
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * 获取连接数
	 */
	public int getConnectionCount() {
		return connectionCount.get();
	}
}
