/*
 * Decides whether a mahjong hand wins by testing special patterns first and falling back to
 * WinCard.tryWin. A card's suit is read as card / 100 and its rank as card % 100, and a drawCard
 * of 0 means no extra card is counted. checkWin tries the patterns in a fixed order, returns at
 * the first match and records it, plus some extras, in the caller's map. tingCheck and
 * tingKongCheck run similar tests and return at the first match without recording anything.
 */
package taurus.util;

import com.robot.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Paixing {


	/**
	 * True only when rank index of suit se is held exactly once and no other rank 1 to 9 of that
	 * suit is present: for se 100 and index 3, {103:1} passes but {103:1, 107:2} fails.
	 */
	private static final boolean qs_yijihua_check(Map<Integer, Integer> cardMap, int se, int index) {

		Integer num = cardMap.get(se + index);
		if (num == null)
			return false;
		if (num != 1)
			return false;
		for (int i = 1; i <= 9; i++) {
			if (i == index)
				continue;
			if (cardMap.containsKey(se + i))
				return false;
		}
		return true;

	}

	/**
	 * Prints tingCheck for a 12-card hand with no melds. In order, the seven-pairs test fails on
	 * size, quanqiuren fails on size, jiangjiang fails on rank 6, pongpong fails on the four 101s,
	 * and qingyise fails because 206 is suit 2 while 101 is suit 1. The printed value therefore
	 * comes from WinCard.tryWin.
	 */
	public static void main(String[] args) {

		List<Integer> cardInhand = new ArrayList<>();

		List<Integer> listKongCard = new ArrayList<>();

		// 当前手牌
		cardInhand.add(206);
		cardInhand.add(206);
		cardInhand.add(206);
		cardInhand.add(205);
		cardInhand.add(101);
		cardInhand.add(107);

		cardInhand.add(107);
		cardInhand.add(104);
		cardInhand.add(104);
		cardInhand.add(101);
		cardInhand.add(101);
		cardInhand.add(101);




		List<Integer> chi = new ArrayList<>();
		List<Integer> peng = new ArrayList<>();
		List<Integer> gang = new ArrayList<>();

		System.out.println(tingCheck(cardInhand, chi, peng, gang));

	}

	/**
	 * 全求人
	 *
	 * @param opCards
	 *            吃、碰、杠
	 * @param cardInhand
	 *            手中牌
	 * @param drawCard
	 *            算额外的凑成牌
	 * @return
	 */
	private static final boolean quanqiuren(List<Integer> opCards, List<Integer> cardInhand, int drawCard) {
		// A hand of at most one card passes when drawCard is 0, so an empty hand passes. Otherwise
		// the single card must equal drawCard: [105] passes with 105 and fails with 107.
		if (cardInhand.size() > 1)
			return false;
		if (drawCard == 0)
			return true;
		if (cardInhand.get(0).intValue() != drawCard)
			return false;
		return true;
	}

	/**
	 * 清一色
	 *
	 * @param opCards
	 *            吃、碰、杠
	 * @param cardInhand
	 *            手中牌
	 * @param drawCard
	 *            算额外的凑成牌
	 * @return
	 */
	private static final boolean qingyise(List<Integer> opCards, List<Integer> cardInhand, int drawCard) {

		// The first hand card sets the suit, so the hand must not be empty: 103 / 100 = 1, so a
		// drawCard of 205 fails at once.
		int se = cardInhand.get(0) / 100;
		if (drawCard != 0 && drawCard / 100 != se)
			return false;


		for (Integer card : opCards) {
			if (se != (card / 100))
				return false;
		}

		for (int card : cardInhand) {
			if (se != (card / 100))
				return false;
		}
		return true;
	}

	/**
	 * 碰碰胡
	 *
	 * @param opCards
	 *            吃、碰、杠
	 * @param cardInhand
	 *            手中牌
	 * @param drawCard
	 *            算额外的凑成牌
	 * @return
	 */
	private static final boolean pongpong(List<Integer> opCards, List<Integer> cardInhand, int drawCard,
										  boolean quanqiuren) {
		// Fails on any meld card held fewer than three times (a chow), four of a kind, a second
		// single, a third pair, or a single together with a pair. Triplets pass the switch unchecked.
		for (int num : Util.getCardNumMap(opCards).values()) {
			if (num < 3)
				return false;
		}
		int card1count = 0;
		int card2count = 0;
		Map<Integer, Integer> cardMap = Util.getCardNumMap(cardInhand);

		for (Map.Entry<Integer, Integer> entry : cardMap.entrySet()) {
			int card = entry.getKey();
			int num = entry.getValue();
			if (num == 4)
				return false;

			switch (num) {
				case 1:
					if (card1count >= 1)
						return false;
					if (drawCard != 0 && card != drawCard)
						return false;
					card1count++;
					break;
				case 2:
					if (card2count >= 2)
						return false;
					card2count++;
					break;
			}
		}

		// A leftover single and a leftover pair cannot both be present.
		if (card1count > 0 && card2count > 0)
			return false;
		if (card1count > 0 && drawCard != 0) {
			if (!cardMap.containsKey(drawCard))
				return false;
		}

		// With two pairs left, the drawn card must complete one of them: pairs 102 and 105 pass
		// with drawCard 105 and fail with 104.
		if (card2count == 2 && drawCard != 0) {
			if (!cardMap.containsKey(drawCard))
				return false;
			if (cardMap.get(drawCard).intValue() != 2)
				return false;
		}

		return true;
	}

	/**
	 * 将将胡
	 *
	 * @param opCards
	 *            吃、碰、杠
	 * @param cardInhand
	 *            手中牌
	 * @param drawCard
	 *            算额外的凑成牌
	 * @return
	 */
	private static final boolean jiangjiang(List<Integer> opCards, List<Integer> cardInhand, int drawCard) {

		// Drawn, melded and held cards must all have rank 2, 5 or 8 by card % 100, so 105 passes
		// and 107 fails.
		if (drawCard != 0 && drawCard % 100 != 2 && drawCard % 100 != 5 && drawCard % 100 != 8)
			return false;

		for (Integer card : opCards) {
			if (card % 100 != 2 && card % 100 != 5 && card % 100 != 8)
				return false;
		}

		for (Integer card : cardInhand) {
			if (card % 100 != 2 && card % 100 != 5 && card % 100 != 8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 七小对
	 *
	 * @param opCards
	 *            吃、碰、杠
	 * @param cardInhand
	 *            手中牌
	 * @param drawCard
	 *            算额外的凑成牌
	 */
	private static final int qixiaodui(List<Integer> opCards, List<Integer> cardInhand, int drawCard) {

		if (cardInhand.size() != 13)
			return -1;

		List<Integer> cardlist = cardInhand;
		int pair = 0;
		int card4count = 0;
		Map<Integer, Integer> cardMap = Util.getCardNumMap(cardlist);
		for (Map.Entry<Integer, Integer> entry : cardMap.entrySet()) {
			int num = entry.getValue();
			int card = entry.getKey();
			if (num == 4) {
				pair += 2;
				card4count++;
			} else if (num >= 2) {
				// When a card is drawn, a triplet or a single is allowed only if it is that card.
				if (num == 3 && drawCard != 0) {
					if (drawCard != card)
						return -1;
				}
				pair += 1;
			} else {
				if (num == 1 && drawCard != 0) {
					if (drawCard != card)
						return -1;
				}
			}
		}
		// Example: six pairs plus a single 105 with drawCard 105 gives pair 6 and returns 1.
		if (pair < 6)
			return -1;

		if (drawCard == 0)
			return card4count + 1;

		if (!cardMap.containsKey(drawCard))
			return -1;

		// Drawing the fourth copy of a triplet adds a four of a kind: five pairs plus a triple 104
		// with drawCard 104 returns 2.
		if (cardMap.get(drawCard).intValue() == 3)
			card4count++;

		return card4count + 1;
	}

	/**
	 * An existing entry of the same type gets value added and keeps its first score: type 1 stored
	 * with 2, then given 1, holds 3. A null map records nothing and returns null.
	 */
	public static final WinCardType putWinCardType(Map<Integer, WinCardType> map, int type, int value, int score) {
		if (map == null)
			return null;

		if (map.containsKey(type)) {
			WinCardType wct = map.get(type);
			wct.value += value;
			return wct;
		}
		WinCardType wct = new WinCardType(type, value, score);
		map.put(type, wct);
		return wct;
	}

	public static boolean checkWin(Map<Integer, WinCardType> map, List<Integer> opCards, List<Integer> cardInhand,
								   int drawCard, int difen) {
		return checkWin(map, opCards, cardInhand, drawCard, true, difen);
	}

	/**
	 * 胡牌验证
	 *
	 * @param map
	 *            记录牌型和番数
	 * @param opCards
	 *            吃、碰、杠
	 * @param cardInhand
	 *            手中牌
	 * @param drawCard
	 *            算额外的凑成牌
	 */
	public static boolean checkWin(Map<Integer, WinCardType> map, List<Integer> opCards, List<Integer> cardInhand,
								   int drawCard, boolean jiang, int difen) {

		/** 七小对 */
		int qixiaodui = qixiaodui(opCards, cardInhand, drawCard); // 7小对
		// The stored value is qixiaodui's count, and only the same-suit and 2-5-8 extras are
		// checked alongside it.
		if (qixiaodui != -1) {
			putWinCardType(map, 1, qixiaodui, 7);
			if (qingyise(opCards, cardInhand, drawCard)) // 清一色
				putWinCardType(map, 3, 1, 7);
			if (jiangjiang(opCards, cardInhand, drawCard)) // 将将胡
				putWinCardType(map, 2, 1, 7);
			return true;
		}

		/** 将将胡 */
		if (jiangjiang(opCards, cardInhand, drawCard)) {
			// Each block returns, so later blocks see only hands that failed every earlier test,
			// and a 2-5-8 hand is never tested for same suit.
			putWinCardType(map, 2, 1, 7);
			/** 全求人 */
			boolean _qqr = quanqiuren(opCards, cardInhand, drawCard);
			if (_qqr)
				putWinCardType(map, 7, 1, 7);
			/** 碰碰胡 */
			if (pongpong(opCards, cardInhand, drawCard, _qqr))
				putWinCardType(map, 4, 1, 7);
			return true;
		}

		/** 全求人 */
		if (quanqiuren(opCards, cardInhand, drawCard)) {
			putWinCardType(map, 7, 1, 7);
			if (qingyise(opCards, cardInhand, drawCard)) // 清一色
				putWinCardType(map, 3, 1, 7);
			if (jiangjiang(opCards, cardInhand, drawCard)) // 将将胡
				putWinCardType(map, 2, 1, 7);
			if (pongpong(opCards, cardInhand, drawCard, true)) // 碰碰胡
				putWinCardType(map, 4, 1, 7);
			return true;
		}

		/** 碰碰胡 */
		if (pongpong(opCards, cardInhand, drawCard, false)) {
			putWinCardType(map, 4, 1, 7);
			if (qingyise(opCards, cardInhand, drawCard)) // 清一色
				putWinCardType(map, 3, 1, 7);
			return true;
		}

		/** 清一色 */
		if (qingyise(opCards, cardInhand, drawCard)) {
			// A same-suit hand is checked with jiang off and recorded as type 3. Any other hand
			// uses the caller's jiang and is recorded as type 11, scored at difen.
			WinCard win = new WinCard(cardInhand, drawCard);
			win.jiang = false;
			if (win.tryWin()) {
				putWinCardType(map, 3, 1, 7);
				return true;
			}
		} else {
			WinCard win = new WinCard(cardInhand, drawCard);
			win.jiang = jiang;
			if (win.tryWin()) {
				putWinCardType(map, 11, 1, difen);
				return true;
			}
		}

		return false;
	}

	/**
	 * 听牌验证（有抽或上家出牌）
	 *
	 * @param chowGrop
	 *            吃的牌
	 * @param pengGroup
	 *            碰的牌
	 * @param gangdepai
	 *            末尾加杠
	 * @param cardInhand
	 *            手中牌
	 */
	public static boolean tingCheck(List<Integer> cardInhand, List<Integer> chowGrop, List<Integer> pengGroup,
									List<Integer> gangdepai) {
		// 七小对
		List<Integer> listadd = new ArrayList<>();
		// Chows, pongs and kongs are merged for the seven-pairs and same-suit tests, while
		// quanqiuren sees only the chows.
		listadd.addAll(chowGrop);
		listadd.addAll(pengGroup);
		listadd.addAll(gangdepai);

		if (qixiaodui(listadd, cardInhand, 0) != -1)
			return true;

		// 全求人
		if (quanqiuren(chowGrop, cardInhand, 0))
			return true;

		// 将将胡、碰碰胡（无吃牌时）
		if (chowGrop.size() == 0) {
			// These two tests run only with no chows, and they check the pong group rather than
			// the merged list.
			if (jiangjiang(pengGroup, cardInhand, 0))
				return true;
			if (pongpong(pengGroup, cardInhand, 0, false))
				return true;
		}

		if (qingyise(listadd, cardInhand, 0)) { // 清一色
			WinCard win = new WinCard(cardInhand, 0);
			win.jiang = false;
			return win.tryWin();
		}

		WinCard win = new WinCard(cardInhand, 0);
		return win.tryWin();
	}

	/**
	 * 杠牌听牌验证
	 *
	 * @param opCards
	 *            吃碰杠
	 * @param cardInhand
	 *            手中牌
	 * @param kongCard
	 *            明、暗杠的牌
	 */
	public static boolean tingKongCheck(List<Integer> opCards, List<Integer> cardInhand, int kongCard, boolean jiang) {

		// 全求人
		if (quanqiuren(opCards, cardInhand, 0))
			return true;

		// 将将胡
		if (jiangjiang(opCards, cardInhand, kongCard))
			return true;
		// 碰碰胡
		if (pongpong(opCards, cardInhand, 0, false))
			return true;

		// Only the 2-5-8 and same-suit tests count kongCard; the other tests and WinCard get 0.
		if (qingyise(opCards, cardInhand, kongCard)) { // 清一色
			WinCard win = new WinCard(cardInhand, 0);
			win.jiang = false;
			return win.tryWin();
		}

		WinCard win = new WinCard(cardInhand, 0);
		win.jiang = jiang;
		return win.tryWin();
	}

}
