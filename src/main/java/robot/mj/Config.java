/*
 * Shared constants for the robot server: fixed default scores, string keys for room options, int
 * codes for bird types, settlement keys, and protocol command identifiers. EXGameController uses
 * the command identifiers in two ways. It uses them as ActionKey values for requests it receives.
 * It also uses them as the command names it passes to TaurusClient.send. Every member is static
 * final and holds a primitive or String literal, so its value is compiled into every class that
 * reads it, and those classes must be recompiled after a change.
 */
package robot.mj;

public class Config {
	/**
	 * These three ints are score values. The similarly named ROOM_CONFIG_*_SCORE strings further
	 * down are key names, not scores.
	 */
	public static final int FENGDING_SCORE = 28;
	public static final int XIPAI_SCORE = 10;
	public static final int ANCHOU_SCORE = 10;

	/**
	 * Room option keys are string identifiers. Each constant's text is spelled independently of
	 * its Java name.
	 */
	public static final String ROOM_CONFIG_ZIMO = "zimo";
	public static final String ROOM_CONFIG_ZHUANGXIAN = "zhuangxian";
	public static final String ROOM_CONFIG_NIAO = "niao";
	public static final String ROOM_CONFIG_NIAO_TYPE = "niao_type";
	public static final String ROOM_CONFIG_PIAO_NIAO = "piao_niao";
	public static final String ROOM_CONFIG_PIAO_NIAO_AUTO = "auto_piao";// 可飘可不飘的
	// 需客户端选择
	public static final String ROOM_CONFIG_PIAO_NIAO_OPT = "piao_niao_opt";
	public static final String ROOM_CONFIG_ZT_LIULIUSHUN = "zhongtuliuliushun";
	public static final String ROOM_CONFIG_ZT_DASIXI = "zhongtusixi";
	public static final String ROOM_CONFIG_QS_JIEJIEGAO = "jiejiegao";
	public static final String ROOM_CONFIG_QS_SANTONG = "santong";
	public static final String ROOM_CONFIG_QS_YIZHIHUA = "yizhihua";
	public static final String ROOM_CONFIG_QUEYIMEN = "queyimen";
	public static final String ROOM_CONFIG_FENGDING = "fengding";
	public static final String ROOM_CONFIG_FENGDING_SCORE = "fengding_score";
	public static final String ROOM_CONFIG_XIPAI = "xi_pai";
	public static final String ROOM_CONFIG_XIPAI_SCORE = "xi_pai_score";
	public static final String ROOM_CONFIG_ANCHOU_SCORE = "an_chou_score";
	public static final String ROOM_CONFIG_DIFEN_SCORE = "difen_score";
	public static final String ROOM_CONFIG_NIAOFEN_SCORE = "niaofen_score";
	public static final String ROOM_CONFIG_NIAOFEN_OPT = "niaofen_opt";
	public static final String ROOM_CONFIG_KAI_GONG = "kai_gong";// 开工，地开
	/**
	 * Bird-type codes are plain ints with distinct values 0, 1 and 2. ROOM_CONFIG_NIAO_TYPE is the
	 * string key, and these are values to compare against.
	 */
	public static final int NIAO_TYPE_ADD = 0;// 各种加
	public static final int NIAO_TYPE_DOUBLE = 1;// 按中鸟加倍
	public static final int NIAO_TYPE_CS2NIAO = 2;// 猜十二飞
	/**
	 * The constant name does not match its text, which is "two_pair". Search by the string when
	 * tracing where this key is used.
	 */
	public static final String ROOM_CONFIG_QS_JTYN = "two_pair";// 将将有牛
	public static final String ROOM_CONFIG_NO_JIANG = "no_jiang";
	public static final String ROOM_CONFIG_NATIVE_HU = "native_hu";// 地方特色 开工没胡算三倍
	public static final String ROOM_CONFIG_FOUR_WIN = "four_win";// 四人胜负

	/***
	 * 结算
	 */
	public static final String SETTLE_XIAO_DIAN_PAO = "xiao_dian_pao";// 小点炮
	/**
	 * Settlement keys follow a small/large pattern crossed with discard-win, receive-win and
	 * self-draw, giving six keys in total.
	 */
	public static final String SETTLE_XIAO_JIE_PAO = "xiao_jie_pao";// 小接炮
	public static final String SETTLE_XIAO_ZIMO = "xiao_zimo";// 小自摸
	public static final String SETTLE_DA_DIAN_PAO = "da_dian_pao";// 大点炮
	public static final String SETTLE_DA_JIE_PAO = "da_jie_pao";// 大接炮
	public static final String SETTLE_DA_ZIMO = "da_zimo";// 大自摸

	/**
	 * Command identifiers are kept as strings, not ints, because ActionKey values and
	 * TaurusClient.send both take the command as text.
	 */
	public static final String GAME_EVT_PLAYER_DEAL = "811";
	public static final String GAME_DIS_CARD = "611";
	public static final String GAME_EVT_DISCARD = "812";
	public static final String GAME_EVT_DISCARD_TIP = "813";
	public static final String GAME_EVT_FZTIPS = "814";
	public static final String GAME_ACTION = "612";
	public static final String GAME_EVT_ACTION = "815";
	public static final String GAME_EVT_HU = "816";
	public static final String GAME_EVT_RESULT1 = "817";
	public static final String GAME_EVT_RESULT2 = "818";
	public static final String GAME_EVT_DRAW = "819";
	public static final String GAME_EVT_CHANGE_ACTIVE_PLAYER = "820";
	public static final String GAME_EVT_NIAO = "821";
	public static final String GAME_EVT_QSTIP = "822";
	public static final String GAME_EVT_QSWIN = "823";
	public static final String GAME_EVT_OPENKONG = "824";
	public static final String GAME_EVT_HAIDITIP = "825";
	public static final String GAME_EVT_PIAONIAO_TIP = "833";
	public static final String GAME_EVT_PIAONIAO = "834";
	public static final String GAME_EVT_TING_TIP = "835";
	public static final String GAME_EVT_TING = "836";
	/**
	 * These two identifiers are words rather than digits. EXGameController registers handlers for
	 * both of them.
	 */
	public static final String CREATE_ROOM_ROBOT = "create_room_for_robot"; //创建房间
	public static final String INIT_CONNECTION = "init_connection"; //初始化连接
	/**
	 * Codes in the 200x range are the commands EXGameController receives from robot_mgr. The
	 * matching 100x codes are what it forwards to the game server. For example, a JOIN_ROOM (2002)
	 * request results in a JOIN_ROOM_CS (1002) send, and GAME_READY (2003) results in
	 * GAME_READY_CS (1003).
	 */
	public static final String JOIN_ROOM = "2002"; // robot加入房间
	public static final String GAME_READY = "2003"; // robot准备
	/**
	 * Exit follows the same pairing: 2005 is the robot-side key and 1005 is the game-server form.
	 */
	public static final String EXIT_ROOM = "2005"; // 退出游戏服务器
	public static final String RECONNECT = "2006"; // 断线重连
	public static final String GAME_READY_CS = "1003"; // 游戏服务器准备
	public static final String JOIN_ROOM_CS = "1002"; // 加入游戏房间协议
	public static final String GAME_EVT_PIAO = "2032";// 飘
	public static final String EXIT_ROOM_CS = "1005"; // 退出游戏服务器

}
