/*
 * Holds one robot player's state for a Pao De Kuai card game and turns server messages into client
 * requests. The deal and broadcast handlers (paoDeKuaiCardInHead, updateHandCard,
 * paoDekuaiChupaiGuangBo, updateOutCard) fill three things: the hand list, the latest played-cards
 * object and the per-seat history of remaining counts. outCard then reads all three to pick a
 * play, send it and remove it from the hand. saveToRedis and restoreFromRedis copy the same fields
 * to and from one Redis hash per connection id. All methods read and write these fields without
 * locking.
 */
package robot.mj.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import redis.clients.jedis.Jedis;

import robot.mj.Config;

import taurus.client.MessageResponse;
import taurus.client.TaurusClient;
import taurus.util.CardObj;
import taurus.util.CardUtil;
import taurus.util.PaoDeKuaiOutCard;

public class HuNanPaoDeKuai {
    /**
     * Set from outside; within this class it is only saved, restored and printed.
     */
    public int seat = 0;
    // seat座位号->剩余手牌数量
    private final Map<Integer, List<Integer>> seatRemainHistory = new HashMap<Integer, List<Integer>>();
    // 用于存储跑得快牌列表
    private final List<CardObj> paoDekuaiCardInhand = new ArrayList<CardObj>();
    /**
     * session and token are joined as "session,token" in the ready and play requests.
     */
    public String session = "";
    public String token = "";
    // 最近一次出牌信息
    private ITObject card_list = TObject.newInstance();

    // 广播手牌数量座位号
    public int guangboseat = 0;
    // 广播手牌数量
    public int remain = 0;

    // Gson单例
    private static final Gson gson = new Gson();

    /**
     * Returns the live map, not a copy, so a caller's changes reach outCard and saveToRedis.
     */
    public Map<Integer, List<Integer>> getSeatRemainHistory() {
        return seatRemainHistory;
    }

    /**
     * Returns the live hand list; removals made here are what outCard plays from.
     */
    public List<CardObj> getPaoDekuaiCardInhand() {
        return paoDekuaiCardInhand;
    }

    public ITObject getCard_list() {
        return card_list;
    }

    public void setCard_list(ITObject cardList) {
        this.card_list = cardList;
    }

    // ========== Redis 状态保存和恢复方法 ==========

    /**
     * 将HuNanPaoDeKuai状态保存到Redis
     * 
     * @param connecId 连接ID
     */
    public void saveToRedis(String connecId) {
        // Takes a Jedis connection from the group1_db2 source; the finally block closes it on
        // every path.
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            // Every value is stored as a string. Because the collections go through Gson's
            // field-based JSON, each CardObj keeps both card and cardMod exactly as written.
            Map<String, String> stateMap = new HashMap<String, String>();

            // 1. 序列化座位剩余牌数历史
            stateMap.put("seatRemainHistory", gson.toJson(seatRemainHistory));

            // 2. 序列化跑得快手牌列表
            stateMap.put("paoDekuaiCardInhand", gson.toJson(paoDekuaiCardInhand));

            // 3. 序列化当前游戏状态数据
            stateMap.put("card_list", gson.toJson(card_list));

            // 4. 基本字段
            stateMap.put("seat", String.valueOf(seat));
            stateMap.put("guangboseat", String.valueOf(guangboseat));
            stateMap.put("remain", String.valueOf(remain));
            stateMap.put("session", session);
            stateMap.put("token", token);

            // 保存到Redis hash中
            String redisKey = "{pdk}:" + connecId;
            // The braces make pdk the Redis Cluster hash tag, so every robot's key maps to the
            // same slot. The following expire restarts the one-hour countdown on each save.
            jedis.hmset(redisKey, stateMap);

            // 设置过期时间 1小时
            jedis.expire(redisKey, 3600);

            System.out.println("保存HuNanPaoDeKuai状态到Redis: " + connecId);

        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that nothing was saved.
            System.err.println("保存HuNanPaoDeKuai状态到Redis失败: " + e.getMessage());
        } finally {
            jedis.close();
        }
    }

    /**
     * 从Redis恢复HuNanPaoDeKuai状态
     * 
     * @param connecId 连接ID
     * @return 是否成功恢复
     */
    public boolean restoreFromRedis(String connecId) {
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            String redisKey = "{pdk}:" + connecId;

            // 从Redis hash中读取数据
            Map<String, String> stateMap = jedis.hgetAll(redisKey);

            // hgetAll yields an empty map for a missing or expired key, so false here means
            // nothing was saved. The catch below also returns false, for read or parse errors.
            if (stateMap == null || stateMap.isEmpty()) {
                System.out.println("Redis中没有找到HuNanPaoDeKuai状态数据: " + connecId);
                return false;
            }

            // 1. 恢复座位剩余牌数历史
            if (stateMap.containsKey("seatRemainHistory")) {
                // Cleared only when the field is present, so a hash lacking it leaves the
                // in-memory history untouched.
                seatRemainHistory.clear();
                // The TypeToken carries the generic type to Gson. The JSON object keys are strings
                // such as "2" and are turned back into Integer seat numbers.
                Type seatHistoryType = new TypeToken<Map<Integer, List<Integer>>>() {
                }.getType();
                Map<Integer, List<Integer>> tempSeatHistory = gson.fromJson(stateMap.get("seatRemainHistory"),
                        seatHistoryType);
                if (tempSeatHistory != null) {
                    seatRemainHistory.putAll(tempSeatHistory);
                }
            }

            // 2. 恢复跑得快手牌列表
            if (stateMap.containsKey("paoDekuaiCardInhand")) {
                // The hand is emptied before parsing, so if Gson throws, the catch returns false
                // with the hand already cleared.
                paoDekuaiCardInhand.clear();
                Type cardListType = new TypeToken<List<CardObj>>() {
                }.getType();
                List<CardObj> tempHandCards = gson.fromJson(stateMap.get("paoDekuaiCardInhand"), cardListType);
                if (tempHandCards != null) {
                    paoDekuaiCardInhand.addAll(tempHandCards);
                }
            }

            // 3. 恢复当前游戏状态数据
            if (stateMap.containsKey("card_list")) {
                String cardListJson = stateMap.get("card_list");
                if (cardListJson != null && !cardListJson.isEmpty()) {
                    // 不解析JSON，重新创建空的card_list
                    card_list = TObject.newInstance();
                }
            }

            // 4. 恢复基本字段
            session = stateMap.getOrDefault("session", "");
            token = stateMap.getOrDefault("token", "");

            // Each number falls back to 0 on a malformed value but keeps its current value when
            // the field is absent.
            if (stateMap.containsKey("seat")) {
                try {
                    seat = Integer.parseInt(stateMap.get("seat"));
                } catch (NumberFormatException e) {
                    seat = 0;
                }
            }

            if (stateMap.containsKey("guangboseat")) {
                try {
                    guangboseat = Integer.parseInt(stateMap.get("guangboseat"));
                } catch (NumberFormatException e) {
                    guangboseat = 0;
                }
            }

            if (stateMap.containsKey("remain")) {
                try {
                    remain = Integer.parseInt(stateMap.get("remain"));
                } catch (NumberFormatException e) {
                    remain = 0;
                }
            }

            System.out.println("从Redis恢复HuNanPaoDeKuai状态成功: " + connecId + ", 手牌数量: " + paoDekuaiCardInhand.size());
            return true;

        } catch (Exception e) {
            System.err.println("从Redis恢复HuNanPaoDeKuai状态失败: " + e.getMessage());
            return false;
        } finally {
            jedis.close();
        }
    }

    /**
     * 从Redis删除HuNanPaoDeKuai状态
     * 
     * @param connecId 连接ID
     */
    public static void removeFromRedis(String connecId) {
        Jedis jedis = Redis.use("group1_db2").getJedis();
        try {
            String redisKey = "{pdk}:" + connecId;
            jedis.del(redisKey);
            System.out.println("从Redis删除HuNanPaoDeKuai状态: " + connecId);
        } catch (Exception e) {
            System.err.println("从Redis删除HuNanPaoDeKuai状态失败: " + e.getMessage());
        } finally {
            jedis.close();
        }
    }

    /**
     * Replaces the whole hand with new CardObj values built from the server's integers, unlike
     * paoDeKuaiCardInHead, which appends. An empty list leaves the hand empty.
     */
    public void updateHandCard(final List<Integer> handCard) {
        System.out.println("updateHandCard同步手牌:" + handCard);
        paoDekuaiCardInhand.clear();
        System.out.println("updateHandCard同步手牌paoDekuaiCardInhand:" + paoDekuaiCardInhand);
        for (Integer card : handCard) {
            paoDekuaiCardInhand.add(new CardObj(card));
        }
        System.out.println("updateHandCard同步手牌add:" + paoDekuaiCardInhand);
    }

    /**
     * Wraps the integers under the key card_list inside a new object and makes that the latest
     * play, replacing what paoDekuaiChupaiGuangBo last stored.
     */
    public void updateOutCard(final List<Integer> outCard) {
        System.out.println("updateOutCard - 出牌记录:" + outCard);

        // 转换为ITArray格式
        ITArray cardArray = CardUtil.maJiangToTArray(outCard);

        // 更新card_list
        ITObject newCardList = TObject.newInstance();
        newCardList.putTArray("card_list", cardArray);
        this.card_list = newCardList;

        System.out.println("updateOutCard - 已更新card_list:" + card_list);
    }

    /**
     * Blocks the calling thread for one second, then sends the ready request; the empty callback
     * ignores the reply.
     */
    public void ready(TaurusClient client) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        ITObject params = TObject.newInstance();
        params.putString("session", session + "," + token);
        client.send(Config.GAME_READY_CS, params, new ICallback<MessageResponse>() {
            @Override
            public void action(MessageResponse messageResponse) {

            }
        });
    }

    /**
     * 调用1015接口，随机选择飘分
     * 
     * @param client 客户端连接
     * @return null
     */
    public String piao(TaurusClient client) {
        List<Integer> sl = new ArrayList<Integer>();
        sl.add(0);
        sl.add(2);
        sl.add(3);
        sl.add(5);

        Random r = new Random();
        // Each of the four values has equal chance: for example, nextInt(4) returning 2 sends id
        // 3. The response is ignored and the method always returns null.
        int p = r.nextInt(sl.size());
        ITObject params = TObject.newInstance();
        params.putInt("id", sl.get(p));
        client.send("1015", params, new ICallback<MessageResponse>() {

            @Override
            public void action(MessageResponse messageResponse) {

            }
        });
        return null;
    }

    /**
     * 处理出牌
     * 
     * @param client 客户端连接
     * @return null
     */
    public String outCard(TaurusClient client) {
        // Any exception in these steps is only printed, and the method always returns null.
        try {
            // 使用智能出牌逻辑
            ITArray itArray = PaoDeKuaiOutCard.intelligentPaoDeKuaiOutCard(this, paoDekuaiCardInhand, card_list, seatRemainHistory);
            System.out.println("itArray-----" + itArray);

            // 广播的剩余手牌为1张且没有可出的牌时,出最大的单牌

            if (remain == 1) {

                // remain is the count from the most recent broadcast. This fallback therefore
                // applies only after a player reported one card left: the robot then plays the
                // card with its highest cardMod rather than keeping a null play.
                if(itArray==null) {
                    CardObj maxSingleCard = CardUtil.findMaxSingleCard(paoDekuaiCardInhand);
                    System.out.println("出的最大牌  " + maxSingleCard);
                    itArray = CardUtil.toTArray1(maxSingleCard);
                }
                
            }

            // If itArray is still null here, CardUtil.toList throws. The catch then prints the
            // error and ends the turn without sending anything.
            System.out.println("机器人出牌 " + seat + CardUtil.toList(itArray));

            // 构建请求参数
            ITObject params = TObject.newInstance();
            params.putString("session", session + "," + token);
            params.putTArray("card", itArray);
            // toTArray copies into a new array before removeCard runs, so all_card reports the
            // hand as it was before this play.
            params.putTArray("all_card", CardUtil.toTArray(paoDekuaiCardInhand));
            // 移除要出的牌
            CardUtil.removeCard(paoDekuaiCardInhand, CardUtil.toList(itArray));
            System.out.println("目前机器人剩余手牌：" + paoDekuaiCardInhand.toString());
            Random ot = new Random();
            // Waits 0 to 4 whole seconds, blocking this thread, before sending.
            int t = ot.nextInt(5);
            Thread.sleep(t * 1000);
            // 发送出牌请求到服务器
            client.send("1013", params, response -> {
                // 处理服务器响应
                System.out.println("出牌成功: " + response.returnCode);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 初始化手牌，放到手牌中
     *
     * @param param 发牌数据
     * @param client 客户端连接
     * @return null
     */
    public String paoDeKuaiCardInHead(ITObject param, TaurusClient client) {
        // Appends the dealt cards to whatever the hand already holds; an empty cards array leaves
        // the hand unchanged.
        ITArray cardList = param.getTArray("cards");
        List<CardObj> cardObjs = new ArrayList<CardObj>();
        if (cardList.size() != 0) {
            cardObjs = CardUtil.toList(cardList);
        }
        paoDekuaiCardInhand.addAll(cardObjs);
        System.out.println("机器人:" + param.getInt("seat") + "初始化手牌,牌为：" + paoDekuaiCardInhand.toString());

        return null;
    }

    /**
     * 出牌广播
     *
     * @param param 广播数据
     * @return null
     */
    public String paoDekuaiChupaiGuangBo(ITObject param) {
        // 添加详细的调试信息

        System.out.println("=== 出牌广播调试信息 ===");
        System.out.println("原始param: " + param);
        System.out.println("seat字段: " + param.getInt("seat"));
        System.out.println("player字段: " + param.getInt("player"));

        // card_obj becomes the latest play that outCard passes to the chooser.
        card_list = param.getTObject("card_obj");
        // This local seat shadows the field. The broadcaster's seat goes into guangboseat, taken
        // from seat and falling back to player when seat is missing.
        Integer seat = param.getInt("seat");
        if (seat != null) {
            guangboseat = seat;
            System.out.println("使用seat字段设置guangboseat: " + guangboseat);
        } else {
            guangboseat = param.getInt("player");
            System.out.println("使用player字段设置guangboseat: " + guangboseat);
        }
        // remain stays set until the next broadcast and drives the single-card fallback in
        // outCard.
        remain = param.getInt("remain");
        // 记录座位号和手牌数量
        saveRemainHistory(guangboseat, remain);
        System.out.println("座位号和手牌数量记录  " + seatRemainHistory);
        System.out.println("广播手牌数量座位号  " + guangboseat + "手牌数量  " + remain);
        System.out.println("座位号:" + guangboseat + "的用户出牌广播:" + param.getTObject("card_obj"));
        System.out.println("=======================");
        return null;
    }

    /**
     * Appends remain to that seat's list, creating the list on first use; for example, seat 2
     * reporting 10 then 7 gives {2=[10, 7]}. The parameters shadow the fields, which this method
     * does not change.
     */
    public void saveRemainHistory(int guangboseat, int remain) {
        if (!seatRemainHistory.containsKey(guangboseat)) {
            seatRemainHistory.put(guangboseat, new ArrayList<>());
        }
        seatRemainHistory.get(guangboseat).add(remain);
    }
}
