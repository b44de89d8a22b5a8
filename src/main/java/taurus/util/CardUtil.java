/*
 * Static helpers over hands held as lists of CardObj. Searches, counting maps and the pattern
 * checks compare cardMod, while getCard1 and removeCard match the full card value; only there are
 * two cards of equal cardMod told apart. The to*Array methods and toList convert between these
 * lists and the integer ITArray sent to the server. The check* pattern tests build on
 * checkGoodCard to ask whether a given card, together with the hand, forms a run or group.
 */
package taurus.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 跑得快牌工具类
 */
public class CardUtil {
    /**
     * 查找比指定牌大的最小单牌
     * 
     * @param cards 手牌
     * @param card 当前出的单牌
     * @return 比指定牌大的最小单牌
     */
    public static CardObj findMinBiggerSingleCard(List<CardObj> cards, int card) {
        // card is compared against cardMod values, so callers pass a rank; zero or a negative
        // value returns null.
        if (cards == null || cards.isEmpty() || card <= 0) {
            return null;
        }

        CardObj result = null;
        int minBiggerValue = Integer.MAX_VALUE;
        // 遍历单牌组合
        for (CardObj singleCard : cards) {
            int cardMod = singleCard.getCardMod();
            // Strict > skips equal ranks and strict < keeps the first card of the smallest
            // qualifying rank: ranks 5, 9, 7 with card 6 return the 7.
            if (cardMod > card && cardMod < minBiggerValue) {
                minBiggerValue = cardMod;
                result = singleCard;
            }
        }

        return result;
    }

    /**
     * 查找最小单牌
     * 
     * @param cards 手牌
     * @return 最小单牌
     */
    public static CardObj findMinSingleCard(List<CardObj> cards) {
        if (cards == null || cards.isEmpty()) {
            return null;
        }
        CardObj minCard = cards.get(0);

        for (CardObj card : cards) { // 遍历
            // Strict < keeps the earliest card among equal lowest ranks.
            if (card.getCardMod() < minCard.getCardMod()) {
                minCard = card;
            }
        }
        return minCard;
    }

    /**
     * 查找最大单牌
     * 
     * @param handCards 手牌
     * @return 最大单牌
     */
    public static CardObj findMaxSingleCard(List<CardObj> handCards) {
        if (handCards == null || handCards.isEmpty()) {
            return null;
        }

        // 简单的单牌逻辑：按牌值大小排序，选择最大的牌
        List<CardObj> sorted = new ArrayList<CardObj>(handCards);
        // Sorting a copy leaves the hand's order intact, and the stable sort keeps the first of
        // equal top ranks in front. b - a cannot overflow because both remainders lie within ±99.
        sorted.sort((a, b) -> b.cardMod - a.cardMod);
        return sorted.get(0);
    }

    /**
     * 转换为TArray
     * 
     * @param list 牌池
     * @return TArray
     */
    public static final ITArray toTArray(List<CardObj> list) {
        // Writes full card values, not cardMod, into a new array, so later changes to the list do
        // not affect it.
        ITArray result = new TArray();
        for (CardObj card : list) {
            result.addInt(card.card);
        }
        return result;
    }

    /**
     * A null card fails with NullPointerException when card.card is read.
     */
    public static final ITArray toTArray1(CardObj card) {
        ITArray result = new TArray();
        result.addInt(card.card);
        return result;
    }

    public static final ITArray maJiangToTArray(List<Integer> list) {
        ITArray result = new TArray();
        for (Integer integer : list) {
            result.addInt(integer);
        }
        return result;
    }

    /**
     * 按cardMod查找牌
     * 
     * @param eventCard 要查找的牌
     * @param cardList 手牌
     * @return 找到的牌，不存在时为null
     */
    public static final CardObj getCard(int eventCard, List<CardObj> cardList) {
        // Returns the first card whose cardMod equals eventCard, so any card of that rank matches.
        for (CardObj card : cardList) {
            if (card.cardMod == eventCard) {
                return card;
            }
        }
        return null;
    }

    /**
     * 按牌值查找牌
     * 
     * @param eventCard 要查找的牌
     * @param cardList 手牌
     * @return 找到的牌，不存在时为null
     */
    public static final CardObj getCard1(int eventCard, List<CardObj> cardList) {

        // Matches the full card value and returns the first equal entry.
        for (CardObj card : cardList) {
            if (card.card == eventCard) {
                return card;
            }
        }
        return null;
    }

    /**
     * 这张牌是否存在
     *
     * @param eventCard 这张牌
     * @param cardList 手牌
     * @param num 数量
     * @return 是否存在
     */
    public static final boolean checkCard(int eventCard, List<CardObj> cardList, int num) {

        // Returns true as soon as the count of that rank reaches num, so three copies with num 2
        // still pass. A num of 0 or below never passes, because the count is already 1 at the
        // first comparison.
        int result = 0;
        for (CardObj card : cardList) {
            if (card.cardMod == eventCard) {
                if (++result == num) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 这张牌是否存在,这里的num为大于等于
     *
     * @param eventCard 这张牌
     * @param cardList 手牌
     * @param num 数量
     * @return 是否存在
     */
    public static final boolean checkGoodCard(int eventCard, List<CardObj> cardList, int num) {

        // Same scan as checkCard except when num is 0 or below: then the first matching card
        // already returns true. With no matching card, both return false.
        int result = 0;
        for (CardObj card : cardList) {
            if (card.cardMod == eventCard) {
                if (++result >= num) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否存在顺子，最少5张
     *
     * 判断这张牌和手牌是否能组成至少5张的顺子
     *
     * @param eventCard 这张牌
     * @param cardList 手牌
     * @return 是否存在
     */
    public static final boolean checkShunZi(int eventCard, List<CardObj> cardList) {

        // Counts consecutive ranks held above eventCard (at most 5) and then below it (at most 5),
        // each walk stopping at the first gap; eventCard itself is not looked for. Four neighbours
        // plus eventCard make five: eventCard 7 with 5, 6, 8, 9 gives 2 + 2 = 4 and true, while 8
        // and 10 above count only 1.
        int result = 0;
        if (checkGoodCard(eventCard + 1, cardList, 1)) {
            result++;
            if (checkGoodCard(eventCard + 2, cardList, 1)) {
                result++;
                if (checkGoodCard(eventCard + 3, cardList, 1)) {
                    result++;
                    if (checkGoodCard(eventCard + 4, cardList, 1)) {
                        result++;
                        if (checkGoodCard(eventCard + 5, cardList, 1)) {
                            result++;
                        }
                    }
                }
            }
        }
        if (checkGoodCard(eventCard - 1, cardList, 1)) {
            result++;
            if (checkGoodCard(eventCard - 2, cardList, 1)) {
                result++;
                if (checkGoodCard(eventCard - 3, cardList, 1)) {
                    result++;
                    if (checkGoodCard(eventCard - 4, cardList, 1)) {
                        result++;
                        if (checkGoodCard(eventCard - 5, cardList, 1)) {
                            result++;
                        }
                    }
                }
            }
        }

        if (result >= 4) {
            return true;
        }

        return false;
    }

    /**
     * 是否存在7张的顺子
     *
     * 判断这张牌和手牌是否能组成至少7张的顺子
     *
     * @param eventCard 这张牌
     * @param cardList 手牌
     * @return 是否存在
     */
    public static final boolean checkSevenShunzi(int eventCard, List<CardObj> cardList) {

        // Same walk as checkShunZi but up to 7 ranks each way; six neighbours plus eventCard make
        // seven, for example 4 to 6 below and 8 to 10 above eventCard 7.
        int result = 0;
        if (checkGoodCard(eventCard + 1, cardList, 1)) {
            result++;
            if (checkGoodCard(eventCard + 2, cardList, 1)) {
                result++;
                if (checkGoodCard(eventCard + 3, cardList, 1)) {
                    result++;
                    if (checkGoodCard(eventCard + 4, cardList, 1)) {
                        result++;
                        if (checkGoodCard(eventCard + 5, cardList, 1)) {
                            result++;
                            if (checkGoodCard(eventCard + 6, cardList, 1)) {
                                result++;
                                if (checkGoodCard(eventCard + 7, cardList, 1)) {
                                    result++;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (checkGoodCard(eventCard - 1, cardList, 1)) {
            result++;
            if (checkGoodCard(eventCard - 2, cardList, 1)) {
                result++;
                if (checkGoodCard(eventCard - 3, cardList, 1)) {
                    result++;
                    if (checkGoodCard(eventCard - 4, cardList, 1)) {
                        result++;
                        if (checkGoodCard(eventCard - 5, cardList, 1)) {
                            result++;
                            if (checkGoodCard(eventCard - 6, cardList, 1)) {
                                result++;
                                if (checkGoodCard(eventCard - 7, cardList, 1)) {
                                    result++;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (result >= 6) {
            return true;
        }
        return false;
    }

    /**
     * 这张牌至少有2张，且相邻的牌至少有3张
     *
     * @param eventCard 这张牌
     * @param cardList 手牌
     * @return 是否存在
     */
    public static final boolean checkFenJi(int eventCard, List<CardObj> cardList) {

        int result = 0;
        // Neighbours are checked only once eventCard has two copies, and true needs at least one
        // neighbour with three copies, such as two 7s and three 8s. If both neighbours qualify the
        // count is 3, still true.
        if (checkGoodCard(eventCard, cardList, 2)) {
            result++;
            if (checkGoodCard(eventCard + 1, cardList, 3)) {
                result++;
            }
            if (checkGoodCard(eventCard - 1, cardList, 3)) {
                result++;
            }
        }

        if (result >= 2) {
            return true;
        }

        return false;
    }

    /**
     * 这张牌存在，且相邻的牌能组成连对
     *
     * @param eventCard 这张牌
     * @param cardList 手牌
     * @return 是否存在
     */
    public static final boolean checkFourDui(int eventCard, List<CardObj> cardList) {

        int result = 0;
        // This point is counted on its own; the neighbouring pairs count only with eventCard in
        // hand.
        if (checkGoodCard(eventCard, cardList, 1)) {
            result++;
        }
        if (checkGoodCard(eventCard + 1, cardList, 2)) {
            result++;
            if (checkGoodCard(eventCard + 2, cardList, 2)) {
                result++;
                if (checkGoodCard(eventCard + 3, cardList, 2)) {
                    result++;
                    if (checkGoodCard(eventCard + 4, cardList, 2)) {
                        result++;
                    }
                }
            }
        }
        if (checkGoodCard(eventCard - 1, cardList, 2)) {
            result++;
            if (checkGoodCard(eventCard - 2, cardList, 2)) {
                result++;
                if (checkGoodCard(eventCard - 3, cardList, 2)) {
                    result++;
                    if (checkGoodCard(eventCard - 4, cardList, 2)) {
                        result++;
                    }
                }
            }
        }

        // The eventCard test is repeated, so pairs alone never pass. With no 6, pairs of 7, 8, 9
        // and 10 count 4 but return false. One 6 with pairs of 7, 8 and 5 gives 1 + 2 + 1 = 4 and
        // true.
        if (result >= 4 && checkGoodCard(eventCard, cardList, 1)) {
            return true;
        }

        return false;
    }

    /**
     * 这张牌为Q及以上时，连同手牌中Q及以上的牌是否至少有5张
     *
     * @param eventCard 这张牌
     * @param cardList 手牌
     * @return 是否存在
     */
    public static final boolean checkQPai(int eventCard, List<CardObj> cardList) {

        int result = 0;
        // Below 12 the count stays 0 and the result is false. Otherwise eventCard counts once and
        // each hand card with cardMod 12 or more adds one: eventCard 13 with 12, 12, 14, 15 in
        // hand gives 5 and true.
        if (eventCard >= 12) {
            result++;
            for (CardObj card : cardList) {
                if (card.cardMod >= 12) {
                    result++;
                }
            }
        }

        if (result >= 5) {
            return true;
        }

        return false;
    }

    public static final List<CardObj> toList(ITArray list) {
        // Builds a new CardObj from each integer, so the result shares no objects with any hand
        // list.
        List<CardObj> tem = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            tem.add(new CardObj(list.getInt(i)));
        }
        return tem;
    }

    /**
     * 获取手牌的牌种数和数量的映射
     *
     * @param cardList 手牌
     * @return 牌种数和数量的映射
     */
    public static final Map<Integer, Integer> getCardNumMap(List<CardObj> cardList) {
        // Counts copies per cardMod: 305, 105, 309 give {5=2, 9=1}.
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        for (CardObj card : cardList) {

            if (!result.containsKey(card.cardMod)) {
                result.put(card.cardMod, 1);
            } else {
                int num = result.get(card.cardMod);
                result.put(card.cardMod, num + 1);
            }
        }
        return result;
    }

    /**
     * 获取手牌的牌种数和数量的映射
     *
     * @param result 存储牌种数和数量的映射
     * @param cardList 手牌
     */
    public static final void getCardNumMap(Map<Integer, Integer> result, List<CardObj> cardList) {
        // Clears the caller's map first, so afterwards it reflects only this hand.
        result.clear();
        for (CardObj card : cardList) {
            if (!result.containsKey(card.cardMod)) {
                result.put(card.cardMod, 1);
            } else {
                int num = result.get(card.cardMod);
                result.put(card.cardMod, num + 1);
            }
        }
    }

    /**
     * 获取手牌的牌种数和数量的映射
     *
     * @param result 存储牌种数和数量的映射
     * @param cardList 手牌
     * @param tempCard 额外计入的牌
     */
    public static final void getCardNumMap(Map<Integer, Integer> result, List<CardObj> cardList, CardObj tempCard) {
        result.clear();
        // tempCard is seeded with 1 before the hand is counted, so it adds one extra copy:
        // tempCard 7 with two 7s in hand yields 7=3.
        result.put(tempCard.cardMod, 1);
        for (CardObj card : cardList) {
            if (!result.containsKey(card.cardMod)) {
                result.put(card.cardMod, 1);
            } else {
                int num = result.get(card.cardMod);
                result.put(card.cardMod, num + 1);
            }
        }
    }

    /**
     * 获取手牌的牌种数和牌的List的映射
     *
     * @param cardList 手牌
     * @return 牌种数和List的映射
     */
    public static final Map<Integer, List<CardObj>> getCardListMap(List<CardObj> cardList) {
        // Groups the hand's own CardObj instances, not copies, by cardMod, keeping their order
        // within each rank.
        Map<Integer, List<CardObj>> result = new HashMap<Integer, List<CardObj>>();
        for (CardObj card : cardList) {

            if (!result.containsKey(card.cardMod)) {
                List<CardObj> list = new ArrayList<CardObj>();
                list.add(card);
                result.put(card.cardMod, list);
            } else {
                List<CardObj> list = result.get(card.cardMod);
                list.add(card);
            }
        }
        return result;
    }

    /**
     * Each entry in cards removes at most one card of the same full value, the first found, and
     * entries with no match are ignored: hand 305, 105, 305 minus 305 leaves 105, 305.
     */
    public static void removeCard(List<CardObj> cardList, List<CardObj> cards) {
        for (int i = 0; i < cards.size(); i++) {
            for (int j = 0; j < cardList.size(); j++) {
                if (cardList.get(j).card == cards.get(i).card) {
                    cardList.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * 清除某张牌 指定数量
     *
     * @param cardList 操作的原数据集
     * @param card 要移除的牌
     * @param count 移除的数量
     */
    public static void removeCard1(List<Integer> cardList, int card, int count) {
        // remove(i) takes the int index, not a value, and i-- re-checks the element that shifts
        // into that slot. == compares values because card is an int and the Integer unboxes. A
        // count of 0 removes nothing; a negative count never equals curCount, so every copy is
        // removed.
        int curCount = 0;
        for (int i = 0; i < cardList.size(); i++) {
            if (count == curCount) {
                break; // 移除足量后不再继续遍历
            }
            if (cardList.get(i) == card) {
                cardList.remove(i);
                i--;
                curCount++;
            }
        }
    }
}
