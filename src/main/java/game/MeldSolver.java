package game;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the lowest-scoring split of a hand into pure sequences, joker sequences, sets and singles
 * by depth-first search over card indices 1..52, from highest to lowest.
 */
public class MeldSolver {

    private static int maxMelds = 5;
    private static final String[] rankNames = { "0", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "☆", "☆" };

    /**
     * Card indices, where a negative entry is a joker standing for the card at the absolute index.
     */
    private static class Meld {
        private List<Integer> cards;

        public Meld(List<Integer> cards) {
            this.cards = cards;
        }
    }

    private static class MeldBucket {
        private MeldKind kind;
        private List<Meld> melds;

        public MeldBucket(MeldKind kind) {
            this.kind = kind;
            this.melds = new ArrayList<Meld>();
            // A SINGLE bucket always holds exactly one meld that collects every single card.
            // singleCount and applyMeld depend on this.
            if (kind == MeldKind.SINGLE) {
                this.melds.add(new Meld(new ArrayList<Integer>()));
            }
        }
    }

    enum MeldKind {
        PSEQ("Pure Sequence", 1), LSEQ("Sequence", 2), SET("Set", 3), JOKER("Joker", 4), INVALID("Invalid", 5), SINGLE("Single", 6);

        private String name;

        private int index;

        MeldKind(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * leftover holds the wild cards' original values. score is -1 until computeDeficit runs.
     */
    private static class Arrangement {
        private List<Integer> leftover;

        private HashMap<MeldKind, MeldBucket> groups;

        private int score = -1;

        public Arrangement(List<Integer> leftover, HashMap<MeldKind, MeldBucket> groups) {
            this.leftover = leftover;
            this.groups = groups;
        }

        public int pureCount() {
            return groups.get(MeldKind.PSEQ).melds.size();
        }

        public int seqCount() {
            return groups.get(MeldKind.LSEQ).melds.size();
        }

        public int setCount() {
            return groups.get(MeldKind.SET).melds.size();
        }

        public int singleCount() {
            return groups.get(MeldKind.SINGLE).melds.get(0).cards.size();
        }
    }

    private static class SearchState {
        private int[] counts;

        private int jokerSuit;

        private int jokerCount;

        private int bestScore;

        private int steps;

        private int variant;

        private List<Integer> jokers;

        private HashMap<MeldKind, MeldBucket> groupsByType;

        private Arrangement best;

        private boolean finished;

        private boolean exact;

        public SearchState(int jokerSuit, int variant) {
            // Slot 0 is never filled because cardToIndex returns at least 1, so counts[0] stays 0
            // and any probe of index 0 fails the count test.
            this.counts = new int[53];
            this.jokerCount = 0;
            this.steps = 0;
            this.jokerSuit = jokerSuit;
            this.bestScore = -1;
            this.variant = variant;
            this.jokers = new ArrayList<Integer>();
            this.groupsByType = new HashMap<MeldKind, MeldBucket>();
            MeldKind[] kinds = MeldKind.values();
            for (MeldKind k : kinds)
                this.groupsByType.put(k, new MeldBucket(k));
        }
    }

    /**
     * Slot 4 is reached by 78 and 79, whose high nibble is 4.
     */
    private static String[] suitNames = { "♠", "♥", "♦", "♣", "🤡" };

    /**
     * Layout per row: PSEQ {kind, length}; LSEQ {kind, joker count, offsets}; SET {kind, joker
     * count, suit offsets}. The joker count must equal the number of entries <= 0. SINGLE is last
     * and always succeeds, so every search path uses up every card.
     */
    private static Object[][] basePatterns = new Object[][] {
            { MeldKind.PSEQ, 3 },
            { MeldKind.PSEQ, 4 },
            { MeldKind.PSEQ, 5 },
            { MeldKind.LSEQ, 1, new int[] { -1, 2 } },
            { MeldKind.LSEQ, 1, new int[] { 1, -2 } },
            { MeldKind.LSEQ, 1, new int[] { -1, 2, 3 } },
            { MeldKind.LSEQ, 1, new int[] { 1, -2, 3 } },
            { MeldKind.LSEQ, 1, new int[] { -1, 2, 3, 4 } },
            { MeldKind.LSEQ, 1, new int[] { 1, -2, 3, 4 } },
            { MeldKind.LSEQ, 1, new int[] { 1, 2, -3, 4 } },
            { MeldKind.LSEQ, 2, new int[] { -1, -2 } },
            { MeldKind.LSEQ, 2, new int[] { -1, -2, 3 } },
            { MeldKind.LSEQ, 2, new int[] { -1, -2, 3, 4 } },
            { MeldKind.LSEQ, 2, new int[] { -1, 2, -3, 4 } },
            { MeldKind.LSEQ, 2, new int[] { 1, -2, -3, 4 } },
            { MeldKind.LSEQ, 3, new int[] { -1, -2, -3, 4 } },
            { MeldKind.SET, 0, new int[] { 1, 2 } },
            { MeldKind.SET, 0, new int[] { 1, 3 } },
            { MeldKind.SET, 0, new int[] { 2, 3 } },
            { MeldKind.SET, 0, new int[] { 1, 2, 3 } },
            { MeldKind.SET, 1, new int[] { 1, 0 } },
            { MeldKind.SET, 1, new int[] { 2, 0 } },
            { MeldKind.SET, 1, new int[] { 3, 0 } },
            { MeldKind.SET, 1, new int[] { 0, 2, 3 } },
            { MeldKind.SET, 1, new int[] { 1, 0, 3 } },
            { MeldKind.SET, 2, new int[] { 0, 0, 3 } },
            { MeldKind.SINGLE } };

    // Used for aces (index > 48); the trailing true lets the ace close a sequence at the high end.
    private static Object[][] extendedPatterns = new Object[][] {
            { MeldKind.PSEQ, 3 },
            { MeldKind.PSEQ, 3, true },
            { MeldKind.PSEQ, 4 },
            { MeldKind.PSEQ, 4, true },
            { MeldKind.PSEQ, 5 },
            { MeldKind.PSEQ, 5, true },
            { MeldKind.LSEQ, 1, new int[] { -1, 2 } },
            { MeldKind.LSEQ, 1, new int[] { -1, 2 }, true },
            { MeldKind.LSEQ, 1, new int[] { 1, -2 } },
            { MeldKind.LSEQ, 1, new int[] { 1, -2 }, true },
            { MeldKind.LSEQ, 1, new int[] { -1, 2, 3 } },
            { MeldKind.LSEQ, 1, new int[] { -1, 2, 3 }, true },
            { MeldKind.LSEQ, 1, new int[] { 1, -2, 3 } },
            { MeldKind.LSEQ, 1, new int[] { 1, -2, 3 }, true },
            { MeldKind.LSEQ, 1, new int[] { -1, 2, 3, 4 } },
            { MeldKind.LSEQ, 1, new int[] { -1, 2, 3, 4 }, true },
            { MeldKind.LSEQ, 1, new int[] { 1, -2, 3, 4 } },
            { MeldKind.LSEQ, 1, new int[] { 1, -2, 3, 4 }, true },
            { MeldKind.LSEQ, 1, new int[] { 1, 2, -3, 4 } },
            { MeldKind.LSEQ, 1, new int[] { 1, 2, -3, 4 }, true },
            { MeldKind.LSEQ, 2, new int[] { -1, -2 } },
            { MeldKind.LSEQ, 2, new int[] { -1, -2, 3 } },
            { MeldKind.LSEQ, 2, new int[] { -1, -2, 3 }, true },
            { MeldKind.LSEQ, 2, new int[] { -1, -2, 3, 4 } },
            { MeldKind.LSEQ, 2, new int[] { -1, -2, 3, 4 }, true },
            { MeldKind.LSEQ, 2, new int[] { -1, 2, -3, 4 } },
            { MeldKind.LSEQ, 2, new int[] { -1, 2, -3, 4 }, true },
            { MeldKind.LSEQ, 2, new int[] { 1, -2, -3, 4 } },
            { MeldKind.LSEQ, 2, new int[] { 1, -2, -3, 4 }, true },
            { MeldKind.LSEQ, 3, new int[] { -1, -2, -3, 4 } },
            { MeldKind.LSEQ, 3, new int[] { -1, -2, -3, 4 }, true },
            { MeldKind.SET, 0, new int[] { 1, 2 } },
            { MeldKind.SET, 0, new int[] { 1, 3 } },
            { MeldKind.SET, 0, new int[] { 2, 3 } },
            { MeldKind.SET, 0, new int[] { 1, 2, 3 } },
            { MeldKind.SET, 1, new int[] { 1, 0 } },
            { MeldKind.SET, 1, new int[] { 2, 0 } },
            { MeldKind.SET, 1, new int[] { 3, 0 } },
            { MeldKind.SET, 1, new int[] { 0, 2, 3 } },
            { MeldKind.SET, 1, new int[] { 1, 0, 3 } },
            { MeldKind.SET, 2, new int[] { 0, 0, 3 } },
            { MeldKind.SINGLE } };

    private static int callCount = 0;

    private static boolean debugMode = false;

    /**
     * 牌索引到牌到牌值的转换
     * index: 0~52
     *
     * @param index
     *            扑克索引
     * @return card
     *         扑克牌
     */
    private static int indexToCard(int index) {
        // Index to card value (suit-1)<<4 | rank. 46 gives suit 2, rank 13, value 0x1D. 49 gives
        // rank 14, stored as ace 1, value 0x01.
        int type = ((index - 1) % 4) + 1; // 1:spade 2:heart 3:dianmond 4:club
        int v = (index - type) / 4 + 2;
        if (v == 14) {
            v = 1;
        }
        int card = ((type - 1) << 4) | v;

        return card;
    }

    /**
     * 牌到牌索引的转换
     * index: 0~52
     *
     * @param card
     *            扑克牌
     * @return index
     *         扑克索引
     */
    private static int cardToIndex(int card) {
        // 0x1D gives 2 + (13-2)*4 = 46. An ace goes after the kings, so 0x01 gives 49.
        int suit = (card >> 4) + 1;
        int point = card & 0xf;
        // Rank nibbles 0, 14 and 15 and suit slots above 4 are rejected, so solve returns an empty
        // string for them.
        if (point <= 0 || point >= 14 || suit > 4) {
            return -1;
        }
        int index = suit;
        if (point == 1) {
            index = 48 + suit;
        } else {
            index += (point - 2) * 4;
        }
        return index;
    }

    private static boolean tryPureSequence(SearchState context, int first, Object[] pattern) {
        // Rank 2..14 of an index: 46 gives 2 + 44/4 = 13.
        int v = 2 + (first - ((first - 1) % 4 + 1)) / 4;
        int len = ((Integer) pattern[1]).intValue();
        if (v - len < 1) {
            return false;
        }
        boolean wrapped = false;
        if (pattern.length >= 3) {
            Object extra = pattern[2];
            if ((extra instanceof Boolean)) {
                wrapped = ((Boolean) extra).booleanValue();
            }
        }
        List<Integer> cards = new ArrayList<>();
        cards.add(first);
        for (int i = 1; i < len; i++) {
            // With wrapped, the ace is followed by the low cards: 49 gives 1 and then 5 (2 and 3
            // of its suit). Without it, 49 gives 45 and then 41.
            int code = wrapped ? 13 - i : i;
            int next = first - code * 4;
            if ((next < 0) || (context.counts[next] <= 0)) {
                return false;
            }
            cards.add(next);
        }
        Meld meld = new Meld(cards);
        context.groupsByType.get(MeldKind.PSEQ).melds.add(meld);
        // Counts change only after the whole meld has been validated. Every try method leaves the
        // state untouched when it returns false.
        for (int i = 0; i < len; i++) {
            int c = cards.get(i);
            context.counts[c]--;
        }
        return true;
    }

    private static boolean tryLinearSequence(SearchState context, int first, Object[] pattern) {
        int len = ((Integer) pattern[1]).intValue();
        if (context.jokerCount < len) {
            return false;
        }
        int[] dev = (int[]) pattern[2];
        List<Integer> cards = new ArrayList<>();
        cards.add(first);
        // A local counter, so a failed attempt never touches jokerCount.
        int jokerRemain = context.jokerCount;

        boolean wrapped = false;
        if (pattern.length >= 4) {
            Object extra = pattern[3];
            if ((extra instanceof Boolean)) {
                wrapped = ((Boolean) extra).booleanValue();
            }
        }
        for (int i = 0; i < dev.length; i++) {
            int code = wrapped ? 13 - Math.abs(dev[i]) : Math.abs(dev[i]);
            // Positive offsets need a real card that many ranks below first in the same suit, and
            // negative ones take a joker. When wrapped, the ace 49 with offset 1 maps to 49-48 =
            // 1, the 2 of the same suit.
            int realCard = first - code * 4;
            if (dev[i] <= 0) {
                if (jokerRemain < 1) {
                    return false;
                }
                // The joker's position is below index 1, so the card it represents is recorded
                // above first instead. For first=5 with {1,-2}, 5-8 < 0 and len 1 gives 49. For
                // first=1 with {-1,-2}, the jokers become 5 and 9.
                if (realCard <= 0) {
                    if (first <= 4) {
                        realCard = first + (i + 1) * 4;
                    } else if (len == 1) {
                        realCard = first + 44;
                    } else {
                        realCard = first + 4;
                    }
                }
                // a joker is stored as the negated index of the card it stands for
                cards.add(-realCard);
                jokerRemain--;
            } else {
                if ((realCard < 0) || (context.counts[realCard] <= 0)) {
                    return false;
                }
                cards.add(realCard);
            }
        }
        Meld meld = new Meld(cards);
        context.groupsByType.get(MeldKind.LSEQ).melds.add(meld);
        for (int i = 0; i < cards.size(); i++) {
            int c = cards.get(i);
            if (c >= 0) {
                context.counts[c]--;
            } else {
                context.jokerCount--;
            }
        }
        return true;
    }

    private static boolean trySet(SearchState context, int first, Object[] pattern) {
        int len = ((Integer) pattern[1]).intValue();
        if (context.jokerCount < len) {
            return false;
        }
        int[] dev = (int[]) pattern[2];
        List<Integer> cards = new ArrayList<>();
        cards.add(first);
        int jokerRemain = context.jokerCount;
        for (int i = 0; i < dev.length; i++) {
            int code = dev[i];
            if (code == 0) {
                if (jokerRemain < 1) {
                    return false;
                }
                // A set joker is recorded as -first, the same card as the set's lead.
                cards.add(-first);
                jokerRemain--;
            } else {
                // A set draws only on lower suits of the same rank, because first is the highest
                // remaining index. first=8 with {1,2} uses 7 and 6. first=6 with code 2 reaches 4,
                // a lower rank, and is rejected.
                int realCard = first - code;
                int v = 2 + (first - ((first - 1) % 4 + 1)) / 4;
                int v2 = 2 + (realCard - ((realCard - 1) % 4 + 1)) / 4;
                if (v2 != v) {
                    return false;
                }
                // Still needed after the rank test. Java's % keeps the sign, so first=1 with code
                // 2 gives realCard -1 with computed rank 2, which passes the rank test.
                if ((realCard < 0) || (context.counts[realCard] <= 0)) {
                    return false;
                }
                cards.add(realCard);
            }
        }
        Meld meld = new Meld(cards);
        context.groupsByType.get(MeldKind.SET).melds.add(meld);
        for (int i = 0; i < cards.size(); i++) {
            int c = cards.get(i);
            if (c >= 0) {
                context.counts[c]--;
            } else {
                context.jokerCount--;
            }
        }
        return true;
    }

    private static boolean tryPattern(SearchState context, int first, Object[] pattern) {
        MeldKind type = (MeldKind) pattern[0];
        if (type == MeldKind.PSEQ) {
            return tryPureSequence(context, first, pattern);
        }
        if (type == MeldKind.LSEQ) {
            return tryLinearSequence(context, first, pattern);
        }
        if (type == MeldKind.SET) {
            return trySet(context, first, pattern);
        }
        if (type == MeldKind.SINGLE) {
            context.counts[first]--;
            Meld meld = context.groupsByType.get(MeldKind.SINGLE).melds.get(0);
            meld.cards.add(Integer.valueOf(first));
            return true;
        }
        return false;
    }

    // Undoes the last meld of the given kind, returning its cards and jokers to the pool.
    private static void applyMeld(SearchState context, MeldKind type) {
        MeldBucket group = context.groupsByType.get(type);
        if (type == MeldKind.SINGLE) {
            Meld meld = group.melds.get(0);
            List<Integer> cards = meld.cards;
            int c = cards.remove(cards.size() - 1);
            context.counts[c] += 1;
        } else {
            // Removes only the newest meld of this kind, which the depth-first order guarantees is
            // the one just tried.
            Meld meld = group.melds.remove(group.melds.size() - 1);
            List<Integer> cards = meld.cards;
            for (int i = 0; i < cards.size(); i++) {
                int c = cards.get(i);
                if (c >= 0) {
                    context.counts[c]++;
                } else {
                    context.jokerCount++;
                }
            }
        }
    }

    private static void search(SearchState context, int first, int startIndex) {
        if (context.counts[first] == 0) {
            searchNext(context, first - 1);
            return;
        }
        Object[][] patterns = basePatterns;
        if (first > 48) {
            patterns = extendedPatterns;
        }
        for (int i = startIndex; i < patterns.length; i++) {
            if (tryPattern(context, first, patterns[i])) {
                // Recursing with the same first and pattern index i means copies of one card take
                // patterns in non-decreasing order, so the same multiset of melds is not
                // enumerated twice.
                search(context, first, i);
                applyMeld(context, (MeldKind) patterns[i][0]);
            }
        }
    }

    private static void searchNext(SearchState context, int nextIndex) {
        // A score of 0 cannot be beaten, so the rest of the search is skipped.
        if (context.bestScore == 0) {
            return;
        }
        if (context.finished) {
            return;
        }
        // Every index is used up, so the current melds form a full arrangement.
        if (nextIndex < 1) {
            updateBest(context);
            return;
        }
        search(context, nextIndex, 0);
    }

    public static String cardName(int val, int code) {
        // Signed byte values are brought back into 0..255 first.
        if (val < 0) {
            val += 256;
        }
        int suit = val / 16;
        int rank = val % 16;
        String special = "";
        // Marks wild ranks. With code 1, rank 14 is marked as well.
        if ((rank == code) || ((code == 1) && (rank == 14))) {
            special = "(☆)";
        }
        return suitNames[suit] + "(" + rankNames[rank] + ")" + special;
    }

    private static void updateBest(SearchState context) {
        Arrangement result = snapshot(context);
        if (context.best != null) {
            // Once an arrangement with a pure sequence exists, one without any is dropped before
            // scoring.
            if ((result.pureCount() == 0) && (context.best.pureCount() > result.pureCount())) {
                return;
            }
            computeDeficit(result, context.variant);
            if (checkFinish(context, result)) {
                return;
            }
            // A lower score wins. Ties go to more pure sequences, then more sequences, then more
            // sets, then fewer singles.
            if (result.score < context.bestScore) {
                context.bestScore = result.score;
                context.best = result;
                return;
            }
            if (result.score != context.bestScore) {
                return;
            }
            int pc = result.pureCount();
            int bpc = context.best.pureCount();
            if (pc > bpc) {
                context.bestScore = result.score;
                context.best = result;
                return;
            }
            if (pc != bpc) {
                return;
            }
            int pc2 = result.seqCount();
            int bpc2 = context.best.seqCount();
            if (pc2 > bpc2) {
                context.bestScore = result.score;
                context.best = result;
                return;
            }
            if (pc2 != bpc2) {
                return;
            }
            pc2 = result.setCount();
            bpc2 = context.best.setCount();
            if (pc2 > bpc2) {
                context.bestScore = result.score;
                context.best = result;
                return;
            }
            if (pc2 != bpc2) {
                return;
            }
            pc2 = result.singleCount();
            bpc2 = context.best.singleCount();
            if (pc2 >= bpc2) {
                return;
            }
        } else {
            computeDeficit(result, context.variant);
            if (checkFinish(context, result)) {
                return;
            }
        }
        context.best = result;
        context.bestScore = result.score;
    }

    private static boolean checkFinish(SearchState context, Arrangement result) {
        // Only when the hand has exactly one card more than exCards. A zero score with no singles
        // finishes. With one single, the score must be that single's points alone, so it can be
        // the discard.
        if (context.exact) {
            int sc = result.singleCount();
            int sum = result.score;
            if (sc == 0) {
                if (sum == 0) {
                    context.finished = true;
                    context.best = result;
                    context.bestScore = sum;
                    return true;
                }
            } else if (sc == 1) {
                if (sum == cardPoints(result.groups.get(MeldKind.SINGLE).melds.get(0).cards.get(0))) {
                    context.finished = true;
                    context.best = result;
                    context.bestScore = sum;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    private static int cardPoints(int val) {
        // Rank value capped at 10. Index 5 gives 3, index 33 gives 10, and 46 or 49 give 10.
        int pt = (int) Math.ceil(val / 4.0D) + 1;
        if (pt > 10) {
            pt = 10;
        }
        return pt;
    }

    private static int sumPoints(HashMap<MeldKind, MeldBucket> groups, MeldKind kind) {
        List<Meld> melds = groups.get(kind).melds;
        int sum = 0;
        for (int i = 0; i < melds.size(); i++) {
            Meld m = melds.get(i);
            for (int j = 0; j < m.cards.size(); j++) {
                int c = m.cards.get(j);
                // Joker entries are negative and add no points.
                if (c >= 0) {
                    sum += cardPoints(c);
                }
            }
        }
        return sum;
    }

    private static void printResult(JSONObject invalid) {
        try {
            System.out.println("*******************Test Time:" + callCount + " *********************");
            System.out.println("cards: " + invalid.getJSONArray("cards").toString());
            System.out.println("🤡: " + invalid.getString("joker"));

            JSONArray list2 = invalid.getJSONArray("melds");
            for (int i = 0; i < list2.size(); i++) {
                System.out.println("melds" + (i + 1) + ": " + list2.get(i).toString());
            }
            System.out.println("score: " + invalid.get("score"));
            System.out.println("canFinish: " + invalid.get("canFinish"));
            System.out.println("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static Arrangement computeDeficit(Arrangement res, int exCards) {
        int sum = 0;
        // With a pure sequence, only singles count, plus sets when exCards is 13 and there are
        // fewer than two sequences in all. Without one, every non-pure card counts. An LSEQ of J,
        // joker, 9 plus a single 3 scores 10+9+3 = 22.
        if (res.pureCount() > 0) {
            if ((exCards == 13) && (res.pureCount() + res.seqCount() < 2)) {
                sum += sumPoints(res.groups, MeldKind.SET);
                sum += sumPoints(res.groups, MeldKind.SINGLE);
            } else {
                sum += sumPoints(res.groups, MeldKind.SINGLE);
            }
        } else {
            sum += sumPoints(res.groups, MeldKind.LSEQ);
            sum += sumPoints(res.groups, MeldKind.SET);
            sum += sumPoints(res.groups, MeldKind.SINGLE);
        }
        res.score = sum;
        return res;
    }

    private static JSONArray buildMelds(MeldKind type, SearchState context) {
        JSONArray arr = new JSONArray();
        List<Meld> melds = context.best.groups.get(type).melds;
        for (Meld i : melds) {
            JSONObject m = new JSONObject();
            int score = 0;
            JSONArray ca = new JSONArray();
            m.put("type", Integer.valueOf(type.getIndex()));
            m.put("typeDesc", type.getName());
            m.put("cards", ca);
            List<Integer> ll = i.cards;
            // cards are prepended, except when an ace closes the sequence at the high end
            int jokerIdx = 0;
            // Melds are stored highest index first and are reversed by prepending. [49,45,41]
            // becomes Q,K,A. [49,1,5] has a gap of 48 from the ace, so it is appended in stored
            // order as A,2,3 instead. abs() is used because the second entry may be a joker.
            if ((Math.abs(ll.get(0)) >= 49) && Math.abs(ll.get(0)) - Math.abs(ll.get(1)) > 4) {
                jokerIdx = -1;
            }
            for (Integer card : ll) {
                int tmp = card;
                if (card < 0) {
                    // Each joker entry pops the last wild card from leftover. PSEQ and LSEQ are
                    // built before sets, and whatever remains afterwards becomes the leftover
                    // joker group, so that order decides which wild card lands where.
                    tmp = context.best.leftover.get(context.best.leftover.size() - 1).intValue();
                    context.best.leftover.remove(context.best.leftover.size() - 1);
                } else {
                    // Sequence cards carry points only when the arrangement has no pure sequence,
                    // matching computeDeficit.
                    if ((type == MeldKind.LSEQ) && (context.best.pureCount() < 1)) {
                        score += cardPoints(tmp);
                    }
                    tmp = indexToCard(tmp);
                }
                if (jokerIdx != -1) {
                    ca.add(jokerIdx, Integer.valueOf(tmp));
                } else {
                    ca.add(Integer.valueOf(tmp));
                }
            }
            m.put("score", Integer.valueOf(score));
            arr.add(m);
        }
        return arr;
    }

    private static Arrangement snapshot(SearchState context) {
        List<Integer> leftover = new ArrayList<Integer>();
        // Every list is copied so that undoing melds later in the search cannot alter a stored
        // best arrangement.
        leftover.addAll(context.jokers);
        HashMap<MeldKind, MeldBucket> groups = new HashMap<MeldKind, MeldBucket>();
        for (Map.Entry<MeldKind, MeldBucket> entry : context.groupsByType.entrySet()) {
            MeldBucket grp = entry.getValue();
            MeldBucket newgrp = new MeldBucket(entry.getKey());
            for (Meld m : grp.melds) {
                if (entry.getKey() == MeldKind.SINGLE) {
                    List<Integer> ll = newgrp.melds.get(0).cards;
                    ll.addAll(m.cards);
                } else {
                    List<Integer> ll = new ArrayList<Integer>();
                    ll.addAll(m.cards);
                    newgrp.melds.add(new Meld(ll));
                }
            }
            groups.put(entry.getKey(), newgrp);
        }
        Arrangement arrangement = new Arrangement(leftover, groups);
        if (groups.get(MeldKind.LSEQ).melds.isEmpty()) {
            return arrangement;
        }
        // A sequence with a single joker becomes pure when that joker is itself the missing card.
        List<Meld> ll = groups.get(MeldKind.LSEQ).melds;
        // Runs backwards because matching melds are removed from ll inside the loop.
        for (int i = ll.size() - 1; i >= 0; i--) {
            Meld m = ll.get(i);
            List<Integer> seq = new ArrayList<Integer>();
            List<Integer> arr = new ArrayList<Integer>();
            boolean valid = false;
            int joker = 0;
            int jokerPos = 0;
            for (int n = 0; n < m.cards.size(); n++) {
                int card = m.cards.get(n);
                if (card < 0) {
                    joker++;
                    jokerPos = n;
                    seq.add(Integer.valueOf(card));
                    // A trailing joker may also be read as the card one rank above the top card.
                    // For [37,33,-29] the candidates are 29 and 41.
                    if (n == m.cards.size() - 1) {
                        seq.add(Integer.valueOf(-(m.cards.get(0) + 4)));
                    }
                } else {
                    arr.add(Integer.valueOf(card));
                }
            }
            if (joker != 1) {
                continue;
            }
            for (int n = 0; n < seq.size(); n++) {
                for (int j = 0; j < leftover.size(); j++) {
                    // Only wild cards that are themselves the represented card match. 78 and 79
                    // give -1 here and never match.
                    int card0 = cardToIndex(leftover.get(j).intValue());
                    if (card0 == Math.abs(seq.get(n).intValue())) {
                        // Taking the wild card out of leftover keeps leftover in step with the
                        // number of joker entries still in the melds, which buildMelds pops one
                        // per entry.
                        leftover.remove(j);
                        // n == 1 only for the above-the-top candidate, which goes in front so the
                        // list still starts with the highest card. Otherwise the card takes the
                        // joker's place, so [49,-45,41] becomes [49,45,41].
                        if (n == 1) {
                            arr.add(0, Integer.valueOf(card0));
                        } else {
                            arr.add(jokerPos, Integer.valueOf(card0));
                        }
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    break;
                }
            }
            if (valid) {
                ll.remove(m);
                groups.get(MeldKind.PSEQ).melds.add(new Meld(arr));
            }
        }
        return arrangement;
    }

    public static String solve(int[] cards, int code, int exCards) {
        // Both 14 and 15 map to 1, so aces are treated as wild.
        if ((code == 15) || (code == 14)) {
            code = 1;
        }
        long startTime = System.currentTimeMillis();
        callCount++;
        SearchState context = new SearchState(code, exCards);
        // The hand holds exactly one card more than exCards.
        context.exact = (cards.length == exCards + 1);
        for (int i = 0; i < cards.length; i++) {
            // 78 and 79 are always wild, as is any card whose rank nibble equals code. Wild cards
            // keep their card value in jokers and are not indexed.
            if ((cards[i] == 79) || (cards[i] == 78) || ((cards[i] & 0xF) == code)) {
                context.jokers.add(Integer.valueOf(cards[i]));
                context.jokerCount += 1;
            } else {
                int idx = cardToIndex(cards[i]);
                if (idx == -1) {
                    return "";
                }
                context.counts[idx] += 1;
            }
        }
        // The search starts at 52 so every meld is built downward from the highest remaining card.
        searchNext(context, context.counts.length - 1);

        JSONObject invalid = new JSONObject();
        JSONArray melds = new JSONArray();
        invalid.put("melds", melds);
        JSONArray a0 = buildMelds(MeldKind.PSEQ, context);
        if (!a0.isEmpty()) {
            melds.addAll(a0);
        }
        JSONArray a1 = buildMelds(MeldKind.LSEQ, context);
        if (!a1.isEmpty()) {
            melds.addAll(a1);
        }
        // The search always reaches updateBest at least once, so best is set here.
        int pc = context.best.pureCount();
        int sc = context.best.seqCount();
        // With too few sequences (two needed, or one when exCards is 10), sets are not shown.
        // Their real cards go to singles and their jokers stay in leftover.
        if (((exCards != 10) && (pc + sc < 2)) || ((exCards == 10) && (pc + sc < 1))) {
            for (Meld m : context.best.groups.get(MeldKind.SET).melds) {
                for (int i = 0; i < m.cards.size(); i++) {
                    if (m.cards.get(i) >= 0) {
                        context.best.groups.get(MeldKind.SINGLE).melds.get(0).cards.add(m.cards.get(i));
                    }
                }
            }
        } else {
            for (Meld m : context.best.groups.get(MeldKind.SET).melds) {
                JSONObject m1 = new JSONObject();
                m1.put("type", Integer.valueOf(MeldKind.SET.getIndex()));
                m1.put("typeDesc", MeldKind.SET.getName());
                JSONArray ca = new JSONArray();
                m1.put("cards", ca);
                int tmp = 0;
                for (int c : m.cards) {
                    if (c < 0) {
                        tmp = context.best.leftover.get(context.best.leftover.size() - 1).intValue();
                        context.best.leftover.remove(context.best.leftover.size() - 1);
                    } else {
                        tmp = indexToCard(c);
                    }
                    ca.add(0, Integer.valueOf(tmp));
                }
                m1.put("score", Integer.valueOf(0));
                melds.add(m1);
            }
        }
        if (context.best.leftover.size() > 0) {
            JSONObject m3 = new JSONObject();
            m3.put("score", Integer.valueOf(0));
            JSONArray ca = new JSONArray();
            for (Integer card2 : context.best.leftover) {
                ca.add(card2);
            }
            MeldKind t = MeldKind.LSEQ;
            // Two or fewer spare wild cards form a JOKER group. More are labelled a sequence.
            if (ca.size() <= 2) {
                t = MeldKind.JOKER;
            }
            m3.put("type", Integer.valueOf(t.getIndex()));
            m3.put("typeDesc", t.getName());
            m3.put("cards", ca);

            melds.add(m3);

        }
        // Sorting keeps each suit's singles in ascending index order.
        Collections.sort(context.best.groups.get(MeldKind.SINGLE).melds.get(0).cards);
        HashMap<Integer, List<Integer>> cardDic = new HashMap<Integer, List<Integer>>();
        for (int i = 0; i < 4; i++) {
            cardDic.put(Integer.valueOf(i + 1), new ArrayList<Integer>());
        }
        for (Integer v : context.best.groups.get(MeldKind.SINGLE).melds.get(0).cards) {
            int card = v.intValue();
            int suit = (card - 1) % 4 + 1;
            cardDic.get(Integer.valueOf(suit)).add(Integer.valueOf(card));
        }
        JSONObject e = new JSONObject();
        e.put("type", Integer.valueOf(MeldKind.SINGLE.getIndex()));
        e.put("typeDesc", MeldKind.SINGLE.getName());

        JSONArray cards3 = new JSONArray();
        int score3 = 0;
        for (List<Integer> cards2 : cardDic.values()) {
            if (cards2.isEmpty()) {
                continue;
            }
            // Output is capped at maxMelds groups, counting the pending single group. Below the
            // cap, a suit with several singles becomes its own INVALID group, and a lone card
            // joins the shared single group.
            if (melds.size() + (cards3.isEmpty() ? 0 : 1) < maxMelds) {
                // 统计无效牌的数量大于1时成为无效牌组
                if (cards2.size() > 1) {

                    JSONObject ds = new JSONObject();
                    ds.put("type", Integer.valueOf(MeldKind.INVALID.getIndex()));
                    ds.put("typeDesc", MeldKind.INVALID.getName());
                    int invalidScore = 0;
                    JSONArray cardd = new JSONArray();
                    for (Integer cc : cards2) {
                        int c = cc.intValue();
                        invalidScore += cardPoints(c);
                        cardd.add(Integer.valueOf(indexToCard(c)));
                    }
                    ds.put("cards", cardd);
                    ds.put("score", Integer.valueOf(invalidScore));

                    melds.add(ds);
                    continue;
                }

                score3 += cardPoints(cards2.get(0).intValue());
                cards3.add(Integer.valueOf(indexToCard(cards2.get(0).intValue())));
                continue;
            }

            if (cards3.isEmpty()) {
                // The cap has been reached with no pending single group, so melds holds at least
                // maxMelds entries. Cards are merged into the last one, which is then relabelled
                // INVALID.
                JSONObject m5 = melds.getJSONObject(melds.size() - 1);
                JSONArray cards4 = m5.getJSONArray("cards");
                int score4 = m5.getInteger("score");
                for (Integer cc : cards2) {
                    int c = cc.intValue();
                    int card3 = c;
                    card3 = indexToCard(card3);
                    cards4.add(Integer.valueOf(card3));
                    score4 += cardPoints(c);
                }
                m5.put("cards", cards4);
                m5.put("score", Integer.valueOf(score4));
                m5.put("type", Integer.valueOf(MeldKind.INVALID.getIndex()));
                m5.put("typeDesc", MeldKind.INVALID.getName());
            } else {
                for (Integer cc : cards2) {
                    int c = cc.intValue();
                    int card3 = c;
                    score3 += cardPoints(c);
                    card3 = indexToCard(card3);
                    cards3.add(Integer.valueOf(card3));
                }

            }

        }
        e.put("score", Integer.valueOf(score3));
        e.put("cards", cards3);
        if (!cards3.isEmpty()) {
            melds.add(e);
        }
        // Ordered by kind index, then by ascending score within a kind.
        Collections.sort(melds, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                JSONObject mm1 = (JSONObject) arg0;
                JSONObject mm2 = (JSONObject) arg1;
                int t1 = mm1.getInteger("type").intValue();
                int t2 = mm2.getInteger("type").intValue();
                if (t1 == t2) {
                    return mm1.getInteger("score").intValue() - mm2.getInteger("score").intValue();
                }
                return t1 - t2;
            }
        });
        // The reported score is capped at 80.
        invalid.put("score", Integer.valueOf(Math.min(80, context.bestScore)));
        invalid.put("canFinish", Boolean.valueOf(context.finished));
        if (debugMode) {
            invalid.put("time", Long.valueOf(System.currentTimeMillis() - startTime));
            for (int i = 0; i < melds.size(); i++) {
                JSONArray list2 = melds.getJSONObject(i).getJSONArray("cards");
                for (int j = 0; j < list2.size(); j++) {
                    list2.set(j, cardName(list2.getIntValue(j), code));
                }
            }

            JSONArray cardsArr = new JSONArray();
            for (int i = 0; i < cards.length; i++) {
                cardsArr.add(cardName(cards[i], code));
            }
            invalid.put("cards", cardsArr);
            invalid.put("joker", Integer.valueOf(code));
            printResult(invalid);
        }
        return invalid.toString();
    }

}
