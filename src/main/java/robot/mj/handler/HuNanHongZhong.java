/*
 * Tracks one robot player's Hong Zhong mahjong hand and discards, and reacts to server commands.
 * Command 811 deals the hand, 819 adds a drawn card and runs the analyzer, and 812 stores the
 * latest discard in the shared hongZhongCard. actionCard and outCard build the replies, which a
 * business pool thread sends as 612 and 611 after a one or two second delay. State can be saved
 * to, restored from, and removed from a Redis hash keyed "{hzmj}:" plus the connection id, with a
 * one-hour expiry. The analyzer and hongZhongCard are static, so a discard seen by any instance
 * feeds every instance's outCard decision.
 */
package robot.mj.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import redis.clients.jedis.Jedis;

import robot.mj.thread.ThreadPoolConfig;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;
import taurus.util.CardUtil;
import taurus.util.HongZhongSuanFaTest;
import taurus.util.Util;

/**
 * Robot state for one Hong Zhong mahjong connection. The hand, the discard list, session and token
 * belong to each instance. seat, playerId and hongZhongCard are static, so every instance in the
 * JVM shares one value, and the last writer wins.
 */
public class HuNanHongZhong {

    /**
     * Holds the card from the most recent 812 broadcast, from any seat. outCard passes it to
     * outCardSuanFa.
     */
    public static int hongZhongCard = 0;

    /**
     * 当前手牌
     */
    private final List<Integer> hongZhongCardInhand = new ArrayList<Integer>();

    /**
     * 出过的牌
     */
    private final List<Integer> hongZhongchuguopai = new ArrayList<Integer>();

    /**
     * 机器人座位号
     */
    public static int seat = 0;
    /**
     * 当前机器人用户ID
     */
    public static int playerId = 0;

    /**
     * 机器人会话
     */
    public String session = "";

    /**
     * 机器人会话Token
     */
    public String token = "";

    /**
     * One analyzer serves all instances. getCard writes drawnCards on it, so robots in the same
     * JVM overwrite each other's value.
     */
    private static HongZhongSuanFaTest hongZhongSuanFaTest = new HongZhongSuanFaTest();

    /**
     * Encodes the two card lists as JSON text for the Redis hash and decodes them again on
     * restore.
     */
    private static final Gson gson = new Gson();


    // 获取手牌列表
    public List<Integer> getHongZhongCardInhand() {
        // Returns the live list rather than a copy, so a caller that changes it changes the
        // robot's hand.
        return hongZhongCardInhand;
    }
    // 获取出过的手牌列表
    public List<Integer> getChuGuoCardInhand() {
        // Also the live list. shanchuchuguopai removes claimed cards through this getter.
        return hongZhongchuguopai;
    }

    /**
     * 保存状态到Redis
     * @param connecId 连接ID
     */
    public void saveToRedis(String connecId) {
        // Borrows a pooled connection from "group1_db2". The finally block returns it on both
        // success and failure.
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            // 构建状态Map
            Map<String, String> stateMap = new HashMap<>();
            // Hash fields hold strings, so each list is stored as JSON text such as "[11,12,35]".
            stateMap.put("hongZhongCardInhand", gson.toJson(hongZhongCardInhand));
            stateMap.put("hongZhongchuguopai", gson.toJson(hongZhongchuguopai));
            stateMap.put("session", session);
            stateMap.put("token", token);

            // 保存到Redis
            String redisKey = "{hzmj}:" + connecId;
            // hmset overwrites these four fields and keeps any others in the hash. expire restarts
            // the one-hour lifetime on every save.
            jedis.hmset(redisKey, stateMap);
            jedis.expire(redisKey, 3600); // 设置1小时过期

            System.out.println("保存HuNanHongZhong状态到Redis: " + connecId);
        } catch (Exception e) {
            // Errors are only logged, so a caller cannot tell a failed save from a good one.
            System.err.println("保存HuNanHongZhong状态到Redis失败: " + e.getMessage());
        } finally {
            jedis.close();
        }

    }

    /**
     * 从Redis恢复状态
     * @param connecId 连接ID
     * @return 是否恢复成功
     */
    public boolean restoreFromRedis(String connecId) {
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            String redisKey = "{hzmj}:" + connecId;
            // A missing key comes back as an empty map, which takes the false branch below.
            Map<String, String> stateMap = jedis.hgetAll(redisKey);

            if (stateMap == null || stateMap.isEmpty()) {
                System.out.println("Redis中没有找到HuNanHongZhong状态数据: " + connecId);
                return false;
            }

            // 恢复手牌
            if (stateMap.containsKey("hongZhongCardInhand")) {
                // The list is cleared only when its field exists, so a hash without the field
                // leaves the current hand as it was.
                hongZhongCardInhand.clear();
                List<Integer> handCards = gson.fromJson(stateMap.get("hongZhongCardInhand"),
                    new TypeToken<List<Integer>>(){}.getType());
                // A stored JSON "null" decodes to null and leaves the list empty after the clear.
                if (handCards != null) {
                    hongZhongCardInhand.addAll(handCards);
                }
            }

            // 恢复出过的牌
            if (stateMap.containsKey("hongZhongchuguopai")) {
                hongZhongchuguopai.clear();
                List<Integer> handCards = gson.fromJson(stateMap.get("hongZhongchuguopai"),
                    new TypeToken<List<Integer>>(){}.getType());
                if (handCards != null) {
                    hongZhongchuguopai.addAll(handCards);
                }
            }

            // 恢复会话信息
            session = stateMap.getOrDefault("session", "");
            // Missing session or token fields fall back to empty strings. Every later request then
            // sends "," as its session value.
            token = stateMap.getOrDefault("token", "");

            System.out.println("从Redis恢复HuNanHongZhong状态成功: " + connecId + ", 手牌数量: " + hongZhongCardInhand.size());
            return true;
        } catch (Exception e) {
            // Any exception, including bad JSON, returns false. By then the lists may already be
            // cleared or partly refilled.
            System.err.println("从Redis恢复HuNanHongZhong状态失败: " + e.getMessage());
            return false;
        } finally {
            jedis.close();
        }
    }

    /**
     * 从Redis删除状态
     * @param connecId 连接ID
     */
    public static void removeFromRedis(String connecId) {
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            String redisKey = "{hzmj}:" + connecId;
            // Deleting a key that does not exist is not an error; del simply removes nothing.
            jedis.del(redisKey);
            System.out.println("从Redis删除HuNanHongZhong状态: " + connecId);
        } catch (Exception e) {
            System.err.println("从Redis删除HuNanHongZhong状态失败: " + e.getMessage());
        } finally {
            jedis.close();
        }
    }

    /**
     * 更新手牌 协议
     *
     */
    public void updateHandCard(List<Integer> handCard) {
        System.out.println("updateHandCard同步手牌:"+handCard);
        // Swaps the contents but keeps the same list object, so references obtained from
        // getHongZhongCardInhand stay current.
        this.hongZhongCardInhand.clear();
        System.out.println("updateHandCard同步手牌hongZhongCardInhand:"+hongZhongCardInhand);
        this.hongZhongCardInhand.addAll(handCard);
        System.out.println("updateHandCard同步手牌add:"+hongZhongCardInhand);
    }
    /**
     * 更新出过的牌
     *
     */
    public void updateOutCard(List<Integer> outCard) {
        // Same replace-not-merge rule for the discard list.
        this.hongZhongchuguopai.clear();
        this.hongZhongchuguopai.addAll(outCard);
    }

    /**
     * 出牌广播协议
     */
    public String drawCard(String command, Message message) {
        // Only 812 is handled; every path returns null.
        if (command.equalsIgnoreCase("812")) {
            ITObject param = message.param;
            if (param == null) {
                return null;
            }
            // The seat is not checked, so the robot's own discards also land here.
            hongZhongCard = param.getInt("card");
            System.out.println("出牌广播"+hongZhongCard);

            System.out.println("座位号:" + param.getInt("seat") + "的用户出牌:" + param.getInt("card"));
        }
        return null;
    }

    /**
     * 摸牌协议
     */
    public String getCard(String command, Message message) {
        System.out.println("摸牌协议-----"+command+"message---"+message);
        // Any command other than 819 is ignored.
        if (command.equalsIgnoreCase("819")) {
            ITObject param = message.param;
            if (param == null) {
                return null;
            }
            System.out.println("轮到用户:" + param.getInt("player") + "的用户摸牌,牌为：" + param.getInt("card"));
            System.out.println("用户id"+playerId);
            System.out.println("座位号"+param.getInt("seat"));
            // 有摸牌玩家时处理摸到的牌
            if (param.getInt("player") != null) {
                // Reached only when "player" is present. A message without it is only logged, and
                // the hand is unchanged.
                int drawnCard = param.getInt("card");
                // 更新算法中的摸牌信息
                hongZhongSuanFaTest.drawnCards = drawnCard;
                // 将摸到的牌加入手牌
                hongZhongCardInhand.add(drawnCard);
                System.out.println("摸牌后手牌" + hongZhongCardInhand );
                // 创建手牌的副本以避免并发修改异常
                List<Integer> newHand = new ArrayList<>(hongZhongCardInhand);
                System.out.println("[HuNanHongZhong] 开始分离分析手牌结构...");
                // 进行分离分析
                hongZhongSuanFaTest.separateAndAnalyzeHand(newHand);
                // 进行摸牌上听分析
                hongZhongSuanFaTest.analyzeDrawCard(hongZhongCardInhand, drawnCard);
                // 进行打牌后听牌组
                System.out.println("[HuNanHongZhong] 开始分析打出哪张牌可以听牌...");
                // The options are only counted for the log. Nothing is sent here, because the
                // discard itself is chosen in outCard.
                Map<Integer, Set<Integer>> discardOptions = hongZhongSuanFaTest.findDiscardToTing(newHand);
                if (!discardOptions.isEmpty()) {
                    System.out.println("[HuNanHongZhong] 发现" + discardOptions.size() + "个可打出后听牌的选项");
                } else {
                    System.out.println("[HuNanHongZhong] 当前没有可以打出后听牌的牌");
                }
            }
        }
        return null;
    }
    /**
     * 检查是否应该碰牌
     * @param proposedCard 待碰的牌
     * @return 是否应该碰牌
     */
    public boolean shouldPong(int proposedCard) {
        System.out.println("判断是否应该碰牌: " + proposedCard);
        // Passes the live hand, so the analyzer sees any cards already removed by earlier claims.
        return hongZhongSuanFaTest.shouldPong(proposedCard, hongZhongCardInhand);
    }

    /**
     * 手牌
     */
    public String cardInHead(String command, Message message, TaurusClient client) {
        if (command.equalsIgnoreCase("811")) {
            ITObject param = message.param;
            if (param == null) {
                return null;
            }
            ITArray cardList = param.getTArray("card_list");
            for (int i = 0; i < cardList.size(); i++) {
                // Cards are appended rather than replacing the hand, so the list must be empty
                // when the deal arrives.
                hongZhongCardInhand.add(cardList.getInt(i));
            }

            // A dealt hand larger than 13, for example 14, marks the dealer, who discards first.
            if(hongZhongCardInhand.size()> 13)
            {
                //庄家先出
                outCard(client);
                System.out.println("机器人:" + param.getInt("seat") + "为庄家，需要出牌,牌为：" + hongZhongCardInhand.get(0));
            }

            System.out.println("机器人:" + param.getInt("seat") + "初始化手牌,牌为：" + hongZhongCardInhand.toString());
        }
        return null;
    }

    /**
     * Answers the server's claim prompt from the first tip only. A qi of 0 with id 1 accepts the
     * prompt, and qi 1 with id 0 passes. Cards used by the claim are removed from the hand, then
     * the reply goes out as 612.
     */
    public String actionCard(ITObject param, TaurusClient client) {
        // 处理碰/杠牌
        ITArray tipList = param.getTArray("tip_list");
        int id = 0;
        int type = 0;
        int opcard = 0;

        ITObject params = TObject.newInstance();
        // A missing or empty tip_list leaves type at 0, which matches no branch. An empty params
        // object, without a session, is still sent.
        if (tipList != null && tipList.size() > 0) {
            TObject firstTip = (TObject) tipList.get(0).getObject();
            id = firstTip.getInt("id");
            type = firstTip.getInt("type");
            // Only the first opcard entry is read.
            opcard = firstTip.getTArray("opcard").getInt(0);
            System.out.println("id ++ " + id);
            System.out.println("type ++ " + type);
        }

        // 根据type执行不同操作
        if (type == 2) {
            // 如果是碰牌(type=2)，则调用shouldPong方法判断是否碰牌

            if (shouldPong(opcard)) {
                // 如果应该碰牌，则更新手牌
                params.putString("session", session + "," + token);
                // Accepting a pong.
                params.putInt("qi", 0);
                params.putInt("id", 1);
                // Two copies leave the hand, and the third comes from the discarder. For example,
                // three 15s with opcard 15 keep one 15.
                Util.removeCard(hongZhongCardInhand, opcard, 2);
                System.out.println("执行碰牌并删除碰的牌");
            } else {
                // 如果不应该碰牌，则不执行碰操作
                params.putString("session", session + "," + token);
                // Declining the pong sends a pass and leaves the hand unchanged.
                params.putInt("qi", 1);
                params.putInt("id", 0);
                System.out.println("根据规则，决定不碰牌: " + opcard);
            }
        }else if (type == 6) {
            // 如果是胡(type=6)，则直接胡牌
            params.putString("session", session + "," + token);
            // A win is accepted with no change to the hand.
            params.putInt("qi", 0);
            params.putInt("id", 1);
            System.out.println("执行胡牌");
        } else if (type == 3) {
            params.putString("session", session + "," + token);
            params.putInt("qi", 0);
            params.putInt("id", 1);

            // Three copies come from the hand, and the fourth is the claimed discard.
            Util.removeCard(hongZhongCardInhand, opcard, 3);
            System.out.println("执行吃杠");
        } else if (type == 4) {
            params.putString("session", session + "," + token);
            params.putInt("qi", 0);
            params.putInt("id", 1);

            // All four copies come from the hand.
            Util.removeCard(hongZhongCardInhand, opcard, 4);
            System.out.println("执行自杠");
        } else if (type == 5) {
            params.putString("session", session + "," + token);
            params.putInt("qi", 0);
            params.putInt("id", 1);

            // Removes the single fourth card that is added to an existing pong.
            Util.removeCard(hongZhongCardInhand, opcard, 1);
            System.out.println("执行碰后补杠");
        }
        System.out.println("执行id为：0的操作");

        // Runs on a pool thread, so this method returns before the request is sent. params is
        // captured and must not change afterward.
        ThreadPoolConfig.getBusinessThreadPool().execute(() -> {
            try {
                // 随机延迟1-2秒
                int delaySeconds = 1 + new Random().nextInt(2);
                System.out.println("执行延迟" + delaySeconds + "秒");
                Thread.sleep(delaySeconds * 1000);
                // 发送操作请求
                client.send("612", params, response -> {});
            } catch (Exception e) {
                // A failed sleep or send is only logged, and no retry is made.
                System.err.println("执行动作时发生异常: " + e.getMessage());
            }
        });
        return null;

    }

    /**
     * 出牌权转移
     */
    public static String changePlayer(String command, Message message) {
        // Only logs the seat that now has the turn and changes no state.
        if (command.equalsIgnoreCase("820")) {
            ITObject param = message.param;
            if (param == null) {
                return null;
            }

            System.out.println("出牌权转移到座位号:" + param.getInt("seat") + "的用户");
        }
        return null;
    }

    /**
     * 出牌
     */
    public String outCard(TaurusClient client) {
        try {
            System.out.println("[HuNanHongZhong] 出牌前分离分析手牌结构...");
            // Analyzes the live hand, unlike getCard, which works on a copy.
            hongZhongSuanFaTest.separateAndAnalyzeHand(hongZhongCardInhand);
            // 获取出牌建议
            String hongzhongOutCard = hongZhongSuanFaTest.outCardSuanFa(hongZhongCardInhand, hongZhongCard);
            ITObject params = TObject.newInstance();
            // 如果返回了出牌建议，则使用返回的牌，否则使用默认策略
            int cardToOut;
            if (StringUtil.isNotEmpty(hongzhongOutCard)) {
                // Non-numeric text throws NumberFormatException. The outer catch absorbs it, and
                // nothing is sent.
                cardToOut = Integer.parseInt(hongzhongOutCard);
            } else {

                // On an empty hand, get(0) throws, the outer catch absorbs it, and no card is
                // sent.
                cardToOut = hongZhongCardInhand.get(0);
            }
            params.putInt("card",cardToOut);
            // outcard_list is added only when there was an earlier discard. It excludes this card,
            // which is appended afterward.
            int outCountBefore = hongZhongchuguopai.size();
            if (outCountBefore >= 1) {
                // 取出全部出过的牌
                List<Integer> cardsToSend = hongZhongchuguopai.subList(0,outCountBefore);
                // 将List<Integer>转换为TArray
                params.putTArray("outcard_list",CardUtil.maJiangToTArray(cardsToSend));
            }
            // The hand is converted before cardToOut is removed below.
            params.putTArray("card_list",CardUtil.maJiangToTArray(hongZhongCardInhand));
            System.out.println("机器人牌============" + params);

            // The local lists change at once, before the delayed send.
            hongZhongchuguopai.add(cardToOut);
            // Boxing selects remove(Object), which drops one equal card. A plain int would remove
            // by index instead.
            hongZhongCardInhand.remove(Integer.valueOf(cardToOut));
            System.out.println("出牌: " + cardToOut);
            System.out.println("目前机器人剩余手牌："+hongZhongCardInhand.toString());
            params.putString("session",session + "," + token);
            ThreadPoolConfig.getBusinessThreadPool().execute(() -> {
                try {
                    // The wait is 1000 or 2000 ms.
                    int ot = new Random().nextInt(2);
                    Thread.sleep(ot * 1000 + 1000);
                    client.send("611", params, response -> { });
                } catch (Exception e) {
                    // Failures in the delayed send are reduced to this message.
                    System.out.println("Thread error");
                }
            });

        } catch (Exception e) {}
        return null;
    }


    /**
     * 删除出过的牌组
     */
    public String shanchuchuguopai(ITObject param )
    {
        // A null param does nothing.
        if (param == null) {
            return null;
        }
        // type and from_seat are Integers, compared below by unboxing. from_seat is matched
        // against the static seat shared by all instances.
        Integer card = param.getInt("card");
        Integer type = param.getInt("type");
        Integer from_seat = param.getInt("from_seat");

        System.out.println("删除出过的牌组 card  " + card);
        System.out.println("删除出过的牌组 type  " + type);
        System.out.println("删除出过的牌组 from_seat  " + from_seat);
        System.out.println("机器人 seat  " + seat);
        // 操作类型为碰牌、吃杠、补杠，且牌出自机器人座位时从出过的牌中删除
        if ((type == 2 || type == 3 || type == 5) && from_seat != null && from_seat == seat) {
            // Only one copy is removed, matching the single discard that was claimed, even if the
            // same card was discarded earlier.
            getChuGuoCardInhand().remove(Integer.valueOf(card));
            System.out.println("删除出过的牌组 成功");
        }
        return null;
    }

}
