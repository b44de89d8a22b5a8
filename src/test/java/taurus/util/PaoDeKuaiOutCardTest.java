package taurus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import robot.mj.handler.HuNanPaoDeKuai;

class PaoDeKuaiOutCardTest {
    private static final int BOT = 1;
    private static final int OTHER = 2;

    /** The bot (seat 1) plays hand after lastSeat played last; returns the codes played, or null. */
    private static List<Integer> play(int lastSeat, int[] last, Map<Integer, List<Integer>> remain,
            int... hand) {
        HuNanPaoDeKuai bot = new HuNanPaoDeKuai();
        bot.seat = BOT;
        bot.guangboseat = lastSeat;
        ITObject lastPlay = TObject.newInstance();
        if (last != null) {
            ITArray array = new TArray();
            for (int card : last) {
                array.addInt(card);
            }
            lastPlay.putTArray("card_list", array);
        }
        List<CardObj> cards = new ArrayList<>();
        for (int card : hand) {
            cards.add(new CardObj(card));
        }
        ITArray out = PaoDeKuaiOutCard.intelligentPaoDeKuaiOutCard(bot, cards, lastPlay, remain);
        assertEquals(hand.length, cards.size(), "hand must not be changed");
        if (out == null) {
            return null;
        }
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            codes.add(out.getInt(i));
        }
        return codes;
    }

    private static List<Integer> follow(int[] last, int... hand) {
        return play(OTHER, last, new HashMap<>(), hand);
    }

    private static List<Integer> lead(int... hand) {
        return play(OTHER, null, new HashMap<>(), hand);
    }

    private static int[] c(int... cards) {
        return cards;
    }

    @Test
    void followsEachKindWithTheLowestBeatingCombination() {
        assertEquals(List.of(109), follow(c(108), 105, 113, 109, 209));
        assertEquals(List.of(106, 206), follow(c(105, 205), 104, 204, 107, 207, 106, 206, 306));
        assertEquals(List.of(104, 204, 105, 205),
                follow(c(103, 203, 104, 204), 104, 204, 105, 205, 106, 206, 303));
        // triple with two: the lowest winning triple, then the lowest other cards
        assertEquals(List.of(108, 208, 308, 103, 105),
                follow(c(107, 207, 307, 103, 104),
                        105, 205, 305, 110, 210, 310, 108, 208, 308, 113, 106, 103));
        assertEquals(List.of(104, 105, 106, 107, 108),
                follow(c(103, 104, 105, 106, 107), 103, 104, 105, 106, 107, 108, 109));
        // plane of two triples with four attached
        assertEquals(List.of(106, 206, 306, 107, 207, 307, 109, 110, 111, 112),
                follow(c(103, 203, 303, 104, 204, 304, 105, 106, 107, 108),
                        113, 112, 111, 110, 109, 106, 206, 306, 107, 207, 307));
        // a three-with-one is answered with one attached card
        assertEquals(List.of(110, 210, 310, 104), follow(c(109, 209, 309, 103), 104, 110, 210, 310, 112));
    }

    @Test
    void bombsAreKeptWholeAndBeatOtherKinds() {
        // a single nine would win, but the nines are a bomb: it is played whole
        assertEquals(List.of(109, 209, 309, 409), follow(c(108), 104, 109, 209, 309, 409));
        // the fours are not split to make the triple's attached cards
        assertEquals(List.of(105, 205, 305, 113, 114),
                follow(c(103, 203, 303, 106, 107), 104, 204, 304, 404, 105, 205, 305, 113, 114));
        assertEquals(List.of(110, 210, 310, 410),
                follow(c(106, 206, 306, 406), 105, 205, 305, 405, 110, 210, 310, 410));
    }

    @Test
    void passesWhenNothingBeatsTheLastPlay() {
        assertNull(follow(c(113, 213), 103, 104, 114, 109, 209, 309));
    }

    @Test
    void leadsLowCardsFirst() {
        // longest straight (six cards) before the shorter consecutive pairs
        assertEquals(List.of(103, 104, 105, 106, 107, 108),
                lead(103, 203, 104, 204, 105, 106, 107, 108, 112));
        // consecutive pairs longer than any straight
        assertEquals(List.of(105, 205, 106, 206, 107, 207), lead(105, 205, 106, 206, 107, 207, 110));
        // no sequence: the lowest rank as triple with two, pair or single
        assertEquals(List.of(104, 204, 304, 106, 109), lead(109, 104, 204, 304, 112, 106));
        assertEquals(List.of(105, 205), lead(109, 105, 205, 112));
        assertEquals(List.of(106), lead(109, 106, 112, 212));
    }

    @Test
    void leadsWithoutBreakingBombsUnlessOnlyBombsAreLeft() {
        assertEquals(List.of(107), lead(103, 203, 303, 403, 107));
        assertEquals(List.of(105, 205, 305, 405), lead(111, 211, 311, 411, 105, 205, 305, 405));
    }

    @Test
    void leadsAfterItsOwnPlayWasNotBeaten() {
        assertEquals(List.of(104), play(BOT, c(114), new HashMap<>(), 112, 104));
    }

    @Test
    void playsItsHighestSingleWhileAnOpponentHasOneCardLeft() {
        Map<Integer, List<Integer>> remain = new HashMap<>();
        remain.put(BOT, new ArrayList<>(List.of(5, 1)));
        // only the bot itself is down to one card: lowest single as usual
        assertEquals(List.of(104), play(OTHER, null, remain, 113, 104, 109));
        remain.put(3, new ArrayList<>(List.of(4, 1)));
        assertEquals(List.of(113), play(OTHER, null, remain, 113, 104, 109));
        assertEquals(List.of(113), play(OTHER, c(105), remain, 113, 104, 109));
        // the highest single does not win: the usual answer
        assertNull(play(OTHER, c(214), remain, 113, 104, 109));
    }
}
