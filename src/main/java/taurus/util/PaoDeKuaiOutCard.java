/*
 * Picks the cards a robot plays, or null to pass. intelligentPaoDeKuaiOutCard leads through lead
 * when there is no previous play or self.guangboseat equals self.seat, and otherwise follows
 * through follow after classify turns the previous cards into a Play (kind, comparing rank,
 * length, attachment count). Both sides work on per-rank count and card-list maps from CardUtil
 * and search runs with findRun and isRun, so a rank held four times is only ever played whole as a
 * bomb. A flag from opponentHasOneCard, set when another seat's latest remaining count is 1, makes
 * single-card plays use the highest card.
 */
package taurus.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import robot.mj.handler.HuNanPaoDeKuai;

/**
 * 跑得快机器人出牌逻辑
 */
public class PaoDeKuaiOutCard {
    // 牌型
    private static final int SINGLE = 1; // 单张
    private static final int PAIR = 2; // 对子
    private static final int PAIRS = 3; // 连对（两对及以上）
    private static final int TRIPLE = 4; // 三带二（也包括三带一、三张）
    private static final int STRAIGHT = 5; // 顺子（五张及以上）
    private static final int PLANE = 6; // 飞机（两个及以上连续的三张，每个三张带二）
    private static final int BOMB = 7; // 炸弹（四张同点）

    /**
     * Ranks 3 to 15 bound every search; sequences stop at MAX_SEQ_RANK, while bombs, pairs and
     * triples may use 15.
     */
    private static final int MIN_RANK = 3;
    private static final int MAX_RANK = 15; // 2
    // 顺子、连对、飞机最大到A，2不参与
    private static final int MAX_SEQ_RANK = 14;

    /**
     * 一手牌的牌型：rank为比较用的点数（顺子、连对、飞机为最小点数，三带为三张的点数），len为顺子张数、
     * 连对对数或飞机的三张个数（其余为1），attach为三带、飞机所带的牌数
     */
    private static class Play {
        int kind;
        int rank;
        /**
         * Singles, pairs, bombs and triples keep len 1; only sequences and planes set it.
         */
        int len = 1;
        int attach = 0;

        Play(int kind, int rank) {
            this.kind = kind;
            this.rank = rank;
        }
    }

    /**
     * 智能出牌
     *
     * @param self 机器人
     * @param hand 手牌（不会被修改）
     * @param lastPlay 最近一次出牌信息，card_list为上一手牌
     * @param seatRemainHistory 座位号->剩余手牌数量记录
     * @return 要出的牌，null表示不出
     */
    public static ITArray intelligentPaoDeKuaiOutCard(HuNanPaoDeKuai self, List<CardObj> hand,
            ITObject lastPlay, Map<Integer, List<Integer>> seatRemainHistory) {
        // An empty hand passes without looking at the last play.
        if (hand == null || hand.isEmpty()) {
            return null;
        }
        // 有对手只剩一张牌时，出单张要出最大的
        boolean oneCardWarning = opponentHasOneCard(self.seat, seatRemainHistory);

        ITArray last = lastPlay == null ? null : lastPlay.getTArray("card_list");
        List<CardObj> result;
        // When self.guangboseat equals self.seat the robot leads even though card_list still holds
        // cards.
        if (last == null || last.size() == 0 || self.guangboseat == self.seat) {
            result = lead(hand, oneCardWarning);
        } else {
            // classify never sees an empty list here, because size 0 took the lead branch and
            // classify would fail at ranks.get(0).
            Play play = classify(CardUtil.toList(last));
            // 认不出的牌型不接
            result = play == null ? null : follow(hand, play, oneCardWarning);
        }
        // An empty result is turned into null so the caller passes.
        return result == null || result.isEmpty() ? null : CardUtil.toTArray(result);
    }

    /**
     * 是否有对手（不是机器人自己的座位）最后记录的剩余手牌数为1
     */
    private static boolean opponentHasOneCard(int seat, Map<Integer, List<Integer>> seatRemainHistory) {
        if (seatRemainHistory == null) {
            return false;
        }
        for (Map.Entry<Integer, List<Integer>> entry : seatRemainHistory.entrySet()) {
            List<Integer> counts = entry.getValue();
            // The Integer key is unboxed for the != comparison, so the null check before it keeps
            // that from throwing; only the last entry counts: history [5, 3, 1] warns, [1, 2] does
            // not.
            if (entry.getKey() != null && entry.getKey() != seat && counts != null && !counts.isEmpty()
                    && Integer.valueOf(1).equals(counts.get(counts.size() - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 识别上一手牌的牌型，认不出时返回null
     */
    private static Play classify(List<CardObj> cards) {
        Map<Integer, Integer> num = CardUtil.getCardNumMap(cards);
        List<Integer> ranks = new ArrayList<Integer>(num.keySet());
        Collections.sort(ranks);
        int n = cards.size();
        int low = ranks.get(0);
        int high = ranks.get(ranks.size() - 1);
        // No gaps means high minus low equals the distinct count minus one: {5, 6, 7} gives 7 - 5
        // == 2; a set reaching rank 15 is never consecutive.
        boolean consecutive = high - low == ranks.size() - 1 && high <= MAX_SEQ_RANK;

        // Three cards of one rank match none of these and fall through to the triple check with
        // attach 0.
        if (ranks.size() == 1) {
            if (n == 1) {
                return new Play(SINGLE, low);
            } else if (n == 2) {
                return new Play(PAIR, low);
            } else if (n == 4) {
                return new Play(BOMB, low);
            }
        }
        // For example 5, 6, 7, 8, 9 gives STRAIGHT with rank 5 and len 5.
        if (consecutive && n == ranks.size() && n >= 5) {
            Play play = new Play(STRAIGHT, low);
            play.len = n;
            return play;
        }
        // Only the total is compared with twice the distinct count: 7, 7, 8, 8, 9, 9 gives PAIRS
        // with rank 7 and len 3.
        if (consecutive && n == 2 * ranks.size() && ranks.size() >= 2) {
            Play play = new Play(PAIRS, low);
            play.len = ranks.size();
            return play;
        }

        // 飞机：从最长的连续三张往短里找，优先取所带牌数正好为每个三张带二的那段（同长度取点数高的一段），
        // 都不正好时取最长、点数最高的一段
        int longest = 0;
        // Lengths go from 12 down to 2 and starts from high to low; a rank with 3 or 4 cards
        // counts as a triple.
        for (int len = (MAX_SEQ_RANK - MIN_RANK + 1); len >= 2; len--) {
            for (int start = MAX_SEQ_RANK - len + 1; start >= MIN_RANK; start--) {
                if (!isRun(num, start, len, 3, 4)) {
                    continue;
                }
                if (longest == 0) {
                    longest = len;
                }
                // Example: 333 444 555 plus one 9 (n = 10): len 3 leaves 1 card, not 6; len 2 from
                // 4 leaves 4 == 2 * 2, so PLANE rank 4 len 2 with the 3s as its attachments.
                if (n - 3 * len == 2 * len) {
                    return plane(start, len, n);
                }
            }
        }
        // With no exact fit, the longest run at its highest start wins: 333 444 plus a 9 (n = 7)
        // leaves 1, not 4, so PLANE rank 3 len 2 attach 1.
        if (longest > 0) {
            for (int start = MAX_SEQ_RANK - longest + 1; start >= MIN_RANK; start--) {
                if (isRun(num, start, longest, 3, 4)) {
                    return plane(start, longest, n);
                }
            }
        }

        // 三带：三张、三带一、三带二都按三张的点数比较
        for (int i = ranks.size() - 1; i >= 0; i--) {
            if (num.get(ranks.get(i)) >= 3) {
                Play play = new Play(TRIPLE, ranks.get(i));
                play.attach = n - 3;
                return play;
            }
        }
        // For example a 3 with a 5 matches nothing, and the robot does not follow.
        return null;
    }

    private static Play plane(int start, int len, int n) {
        Play play = new Play(PLANE, start);
        play.len = len;
        play.attach = n - 3 * len;
        return play;
    }

    /**
     * 从start起连续len个点数，每个点数的张数都在[min, max]之间
     */
    private static boolean isRun(Map<Integer, Integer> num, int start, int len, int min, int max) {
        for (int rank = start; rank < start + len; rank++) {
            Integer count = num.get(rank);
            if (count == null || count < min || count > max) {
                return false;
            }
        }
        return true;
    }

    /**
     * 找比from大（含from）的最小起点，从起点连续len个点数都有至少need张且不是炸弹，找不到返回-1
     */
    private static int findRun(Map<Integer, Integer> num, int from, int len, int need, int maxRank) {
        // Starts climb from max(from, 3), so the first hit is the lowest; the upper count of 3
        // skips bomb ranks, and the run must end at or below maxRank.
        for (int start = Math.max(from, MIN_RANK); start + len - 1 <= maxRank; start++) {
            if (isRun(num, start, len, need, 3)) {
                return start;
            }
        }
        return -1;
    }

    /**
     * 比above大的最小炸弹点数，没有返回-1
     */
    private static int findBomb(Map<Integer, Integer> num, int above) {
        // With above 0 any bomb from rank 3 to 15 qualifies.
        for (int rank = Math.max(above + 1, MIN_RANK); rank <= MAX_RANK; rank++) {
            Integer count = num.get(rank);
            if (count != null && count == 4) {
                return rank;
            }
        }
        return -1;
    }

    /**
     * 去掉炸弹后的手牌，保持手牌顺序
     */
    private static List<CardObj> withoutBombs(List<CardObj> hand, Map<Integer, Integer> num) {
        List<CardObj> result = new ArrayList<CardObj>();
        for (CardObj card : hand) {
            // num is built from the same hand, so every card's rank has an entry.
            if (num.get(card.cardMod) < 4) {
                result.add(card);
            }
        }
        return result;
    }

    /**
     * 取从start起连续len个点数、每个点数each张的牌（每个点数按手牌顺序取）
     */
    private static List<CardObj> take(Map<Integer, List<CardObj>> listMap, int start, int len, int each) {
        List<CardObj> result = new ArrayList<CardObj>();
        for (int rank = start; rank < start + len; rank++) {
            // Callers pass ranges findRun or a count check has already covered, so each rank holds
            // at least each cards and subList stays in bounds.
            result.addAll(listMap.get(rank).subList(0, each));
        }
        return result;
    }

    /**
     * 带牌：从不是三张点数、不是炸弹的牌里取最小的count张，手牌不够时少带
     */
    private static void addAttachments(List<CardObj> out, List<CardObj> nonBomb, int start, int len,
            int count) {
        List<CardObj> rest = new ArrayList<CardObj>();
        for (CardObj card : nonBomb) {
            // Cards of the run's own ranks are excluded, so a triple never carries its own rank.
            if (card.cardMod < start || card.cardMod >= start + len) {
                rest.add(card);
            }
        }
        // Each round removes the smallest, so count 2 over {4, 9, 9} takes the 4 and one 9.
        for (int i = 0; i < count && !rest.isEmpty(); i++) {
            CardObj min = CardUtil.findMinSingleCard(rest);
            out.add(min);
            rest.remove(min);
        }
    }

    /**
     * 接牌：同牌型同长度里能压过的最小组合（不拆炸弹），没有就出最小的炸弹，再没有就不出
     */
    private static List<CardObj> follow(List<CardObj> hand, Play last, boolean oneCardWarning) {
        Map<Integer, Integer> num = CardUtil.getCardNumMap(hand);
        Map<Integer, List<CardObj>> listMap = CardUtil.getCardListMap(hand);
        List<CardObj> nonBomb = withoutBombs(hand, num);

        // Only a higher bomb beats a bomb; no fallback follows.
        if (last.kind == BOMB) {
            int bomb = findBomb(num, last.rank);
            return bomb < 0 ? null : listMap.get(bomb);
        }

        List<CardObj> result = null;
        if (last.kind == SINGLE) {
            // With the warning the highest non-bomb card is tried, which may not beat the last
            // card; the check below then leaves the bomb fallback.
            CardObj card = oneCardWarning ? CardUtil.findMaxSingleCard(nonBomb)
                    : CardUtil.findMinBiggerSingleCard(nonBomb, last.rank);
            if (card != null && card.cardMod > last.rank) {
                result = new ArrayList<CardObj>();
                result.add(card);
            }
        } else {
            // Cards per rank follow the kind; planes and triples need 3.
            int need = last.kind == STRAIGHT ? 1 : last.kind == PAIR || last.kind == PAIRS ? 2 : 3;
            int maxRank = last.kind == PAIR || last.kind == TRIPLE ? MAX_RANK : MAX_SEQ_RANK;
            // rank + 1 demands a strictly higher start with the same length: last PAIRS rank 7 len
            // 3 against 9, 9, 10, 10, 11, 11 gives start 9.
            int start = findRun(num, last.rank + 1, last.len, need, maxRank);
            // findRun returns -1 or a start of at least 3.
            if (start > 0) {
                result = take(listMap, start, last.len, need);
                if (last.kind == TRIPLE || last.kind == PLANE) {
                    // The attachment count copies the last play's, with fewer when the hand runs
                    // short.
                    addAttachments(result, nonBomb, start, last.len, last.attach);
                }
            }
        }
        // Any play that cannot be matched falls back to the lowest bomb.
        if (result == null) {
            int bomb = findBomb(num, 0);
            result = bomb < 0 ? null : listMap.get(bomb);
        }
        return result;
    }

    /**
     * 出牌（首出）：小牌先出，不拆炸弹。
     * 1. 有顺子或连对时出最长的一手（按张数比，张数相同取起点低的，再相同取顺子），同长度从最小点数找起；
     * 2. 否则看最小的点数：有三张出三带二，有两张出对子，否则出单张；
     * 3. 只剩炸弹时出最小的炸弹。
     * 有对手只剩一张牌时，要出单张就出最大的单张。
     */
    private static List<CardObj> lead(List<CardObj> hand, boolean oneCardWarning) {
        Map<Integer, Integer> num = CardUtil.getCardNumMap(hand);
        Map<Integer, List<CardObj>> listMap = CardUtil.getCardListMap(hand);
        List<CardObj> nonBomb = withoutBombs(hand, num);
        // The hand is non-empty, so a hand of only bombs always has one for findBomb to find.
        if (nonBomb.isEmpty()) {
            return listMap.get(findBomb(num, 0));
        }

        int straightLen = 0;
        int straightStart = -1;
        // When no straight exists straightLen keeps the last length tried, so it only matters when
        // straightStart > 0.
        for (int len = MAX_SEQ_RANK - MIN_RANK + 1; len >= 5 && straightStart < 0; len--) {
            straightStart = findRun(num, MIN_RANK, len, 1, MAX_SEQ_RANK);
            straightLen = len;
        }
        int pairsLen = 0;
        int pairsStart = -1;
        for (int len = MAX_SEQ_RANK - MIN_RANK + 1; len >= 2 && pairsStart < 0; len--) {
            pairsStart = findRun(num, MIN_RANK, len, 2, MAX_SEQ_RANK);
            pairsLen = len;
        }
        if (straightStart > 0 || pairsStart > 0) {
            // Card counts decide: 3-7 singles with 9, 9, 10, 10 gives 5 > 4 and the straight;
            // three consecutive pairs (6 cards) beat a 5-card straight.
            boolean straight = pairsStart < 0 || (straightStart > 0 && (straightLen > 2 * pairsLen
                    || (straightLen == 2 * pairsLen && straightStart <= pairsStart)));
            return straight ? take(listMap, straightStart, straightLen, 1)
                    : take(listMap, pairsStart, pairsLen, 2);
        }

        // The lowest non-bomb rank decides between triple, pair and single.
        int low = CardUtil.findMinSingleCard(nonBomb).cardMod;
        int count = num.get(low);
        if (count == 3) {
            List<CardObj> result = take(listMap, low, 1, 3);
            addAttachments(result, nonBomb, low, 1, 2);
            return result;
        }
        if (count == 2) {
            return take(listMap, low, 1, 2);
        }
        List<CardObj> result = new ArrayList<CardObj>();
        // With the warning the highest non-bomb card leads instead of the lowest.
        result.add(oneCardWarning ? CardUtil.findMaxSingleCard(nonBomb)
                : listMap.get(low).get(0));
        return result;
    }
}
