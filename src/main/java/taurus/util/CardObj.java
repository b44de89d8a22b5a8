/*
 * Wraps one integer card value and caches card % 100 as cardMod, so 314 gives 14. compareTo and
 * the rank checks in CardUtil use cardMod, and each setter changes only its own field.
 */
package taurus.util;

/**
 * 跑得快牌对象
 */
public class CardObj implements Comparable<CardObj> {
    public int card; // 牌的值
    public int cardMod; // 牌对100取余的值

    public CardObj(int card) {
        this.card = card;
        this.cardMod = card % 100;
    }

    public int getCard() {
        return card;
    }

    public void setCard(int card) {
        this.card = card;
    }

    public int getCardMod() {
        return cardMod;
    }

    public void setCardMod(int cardMod) {
        this.cardMod = cardMod;
    }

    /**
     * 按cardMod比较牌的大小
     */
    @Override
    public int compareTo(CardObj paramT) {
        return cardMod == paramT.cardMod ? 0 : cardMod < paramT.cardMod ? -1 : 1;
    }

    @Override
    public String toString() {
        return card + "";
    }


}
