/*
 * Holds the results of analysing one mahjong hand as public, mutable fields with no methods, so
 * code that fills or reads it works on the fields directly. A new instance starts with empty
 * collections, zero counts and false flags. Nothing here keeps the counts in step with the
 * collections, for example meldCount with completedMelds or pairCount with pairs.
 */
package taurus.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 手牌分析结果类
 */
public class HandAnalysis {
    
	public Map<Integer, Integer> cardCounts = new HashMap<>();      // 牌的数量统计
	public List<List<Integer>> completedMelds = new ArrayList<>();  // 已成型的面子（刻子/顺子）
	public List<Integer> pairs = new ArrayList<>();                 // 对子
	public List<Integer> isolatedCards = new ArrayList<>();         // 单张无用牌
	public Map<Integer, Integer> cardUsefulness = new HashMap<>();  // 每张牌的有用程度评分
	public Map<Integer, List<Integer>> cardsBySuit = new HashMap<>(); // 按花色分类

	// 听牌相关
	public boolean isTingPai = false;                               // 是否听牌
	public Set<Integer> tingCards = new HashSet<>();                // 听的牌
	public int meldCount = 0;                                      // 面子数量
	/**
	 * Starts at Integer.MAX_VALUE rather than 0, so a fresh instance never reads as a zero shanten
	 * count.
	 */
	public int shantenCount = Integer.MAX_VALUE;                   // 向听数
	public int pairCount = 0;                                      // 对子数量
	public boolean hasLongQiDuiPotential = false;                  // 是否有龙七对潜力

	public Set<Integer> usedInMelds = new HashSet<>();             // 已用于面子的牌
	public boolean hasPengPengHu = false;                          // 是否有碰碰胡可能

	public Set<Integer> usedInPairs = new HashSet<>();             // 已用于对子的牌
	public List<Integer> remainingCards = new ArrayList<>();       // 剩余的牌
	public int lastDrawnCard = 0;                                  // 最后摸的牌
	
}
