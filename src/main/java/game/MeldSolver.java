/*
 * Finds the lowest-point way to group a hand into pure sequences, sequences with wild cards, sets
 * and singles, and returns it as JSON text. solve puts each card either in a wild list or in a
 * count per index 1..52, with four suits per rank, 2s lowest and aces highest. search and
 * searchNext then walk the indices downward on one shared SearchState, trying patterns through
 * tryPattern and reversing each with undoMeld. updateBest snapshots every complete placement,
 * scores it with computeDeficit and keeps the best. solve turns that Arrangement into sorted JSON
 * groups, filling joker slots with real wild card values.
 */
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

public class MeldSolver {

    /**
     * Cap on the number of output groups that solve keeps while splitting up the left-over cards.
     * Once the cap is reached, the remaining cards are merged into an existing group.
     */
    private static int maxMelds = 5;
    /**
     * Indexed by the low nibble of a card value, where 1 is the ace and 11 to 13 are the face
     * cards. Entries 14 and 15 are the rank nibbles of the always-wild values 78 and 79.
     */
    private static final String[] rankNames = { "0", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "☆", "☆" };

    private static class Meld {
        /**
         * Cards in placement order. A non-negative entry is a card index. A negative entry is a
         * wild card standing for index -entry.
         */
        private List<Integer> cards;

        public Meld(List<Integer> cards) {
            this.cards = cards;
        }
    }

    private static class MeldBucket {
        private MeldKind kind;
        /**
         * Melds are appended as they are found and removed from the end by undoMeld, so during the
         * search this list acts as a stack.
         */
        private List<Meld> melds;

        public MeldBucket(MeldKind kind) {
            this.kind = kind;
            this.melds = new ArrayList<Meld>();
            // A SINGLE bucket always holds exactly one meld that collects every single card.
            // singleCount and undoMeld depend on this.
            if (kind == MeldKind.SINGLE) {
                this.melds.add(new Meld(new ArrayList<Integer>()));
            }
        }
    }

    enum MeldKind {
        /**
         * The index is used both as the JSON "type" and as the sort key for output groups. JOKER
         * and INVALID appear only when solve builds the output; no pattern produces them.
         */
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

    private static class Arrangement {
        /**
         * Raw wild card values, not indices, that are still unassigned. snapshot removes the ones
         * that become real cards in pure sequences, and buildMelds and solve take one from the end
         * for each joker slot.
         */
        private List<Integer> leftover;

        /**
         * A deep copy of the search buckets, one per kind, so later undo steps cannot change it.
         */
        private HashMap<MeldKind, MeldBucket> groups;

        /**
         * Stays -1 until computeDeficit stores the point total.
         */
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

        /**
         * Counts cards, not melds, because all singles share the one meld of the SINGLE bucket.
         */
        public int singleCount() {
            return groups.get(MeldKind.SINGLE).melds.get(0).cards.size();
        }
    }

    private static class SearchState {
        /**
         * Copies of each index not yet placed. Slot 0 is never a card index, so counts[0] stays 0.
         * A value above 1 occurs when the same card value appears more than once in the hand.
         */
        private int[] counts;

        private int jokerRank;

        /**
         * Wild cards not yet used in a meld. Each wild-using pattern checks this before taking
         * any.
         */
        private int jokerCount;

        /**
         * Holds -1 until the first complete arrangement is scored. A value of 0 ends the search in
         * searchNext.
         */
        private int bestScore;

        private int steps;

        /**
         * The exCards value passed to solve; computeDeficit reads it.
         */
        private int variant;

        /**
         * Raw values of the wild cards in input order. This list does not change during the search
         * and is copied into each snapshot's leftover.
         */
        private List<Integer> jokers;

        /**
         * Working buckets that tryPattern fills and undoMeld empties as the search moves forward
         * and back.
         */
        private HashMap<MeldKind, MeldBucket> groupsByType;

        private Arrangement best;

        /**
         * Set by checkFinish; once true, searchNext stops every remaining branch.
         */
        private boolean finished;

        /**
         * True when the hand has exactly exCards + 1 cards. Only then does checkFinish do
         * anything.
         */
        private boolean exact;

        public SearchState(int jokerRank, int variant) {
            // Has 53 slots so that indices 1..52 can be used directly.
            this.counts = new int[53];
            this.jokerCount = 0;
            this.steps = 0;
            this.jokerRank = jokerRank;
            this.bestScore = -1;
            this.variant = variant;
            this.jokers = new ArrayList<Integer>();
            this.groupsByType = new HashMap<MeldKind, MeldBucket>();
            MeldKind[] kinds = MeldKind.values();
            // Every kind gets a bucket, so groupsByType.get never returns null, and the SINGLE
            // bucket starts with its shared meld.
            for (MeldKind k : kinds)
                this.groupsByType.put(k, new MeldBucket(k));
        }
    }

    /**
     * Indexed by the high nibble of a card value. Entry 4 covers 78 and 79.
     */
    private static String[] suitNames = { "♠", "♥", "♦", "♣", "🤡" };

    /**
     * Each row is {kind, n, offsets}. For PSEQ, n is the run length. For LSEQ, n is the number of
     * wilds and the offsets are ranks below first, with a negative offset meaning a wild fills
     * that rank. For SET, n is the number of wilds and the offsets are index steps down to lower
     * suits of the same rank, with 0 meaning a wild. SINGLE comes last and always succeeds.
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

    /**
     * Counts solve calls across the whole program. Only the debug printout shows it.
     */
    private static int callCount = 0;

    /**
     * When true, solve adds the elapsed time, swaps card values for names and prints the result.
     */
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
        // The suit comes from the position inside each block of four indices. For example, index 6
        // gives suit 2 and rank (6-2)/4+2 = 3.
        int suit = ((index - 1) % 4) + 1; // 1:spade 2:heart 3:dianmond 4:club
        int rank = (index - suit) / 4 + 2;
        // Indices 49..52 give rank 14, which is written out as 1, the ace.
        if (rank == 14) {
            rank = 1;
        }
        // The suit goes in the high nibble as 0..3 and the rank in the low nibble, so index 6
        // becomes (1<<4)|3 = 19.
        return ((suit - 1) << 4) | rank;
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
        int suit = (card >> 4) + 1;
        int point = card & 0xf;
        // Rejects rank nibbles 0, 14 and 15 and high nibbles above 3, so 78 and 79 both map to -1.
        if (point <= 0 || point >= 14 || suit > 4) {
            return -1;
        }
        int index = suit;
        // Aces sit above the kings at 49..52. Other ranks start at 1..4 for the 2s, so card 19
        // (suit 2, rank 3) gives 2 + 1*4 = 6.
        if (point == 1) {
            index = 48 + suit;
        } else {
            index += (point - 2) * 4;
        }
        return index;
    }

    /**
     * Builds a run of len real cards in first's suit, stepping down one rank (4 indices) at a
     * time. On success it records the meld and takes the cards from counts; on failure it changes
     * nothing.
     */
    private static boolean tryPureSequence(SearchState context, int first, Object[] pattern) {
        // The rank of first, from 2 to 14 with aces as 14. For example, 49 gives 2 + 48/4 = 14.
        int rank = 2 + (first - ((first - 1) % 4 + 1)) / 4;
        int len = ((Integer) pattern[1]).intValue();
        // The lowest rank of the run, rank-len+1, must be at least 2. Rank 4 with len 3 passes (4,
        // 3, 2); rank 3 with len 3 fails.
        if (rank - len < 1) {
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
            // Unwrapped, ace 49 with len 3 takes 45 and 41, the king and queen. Wrapped, the
            // offsets become 12 and 11, so 49 takes 1 and 5, the 2 and 3 of the same suit.
            int offset = wrapped ? 13 - i : i;
            int next = first - offset * 4;
            if ((next < 0) || (context.counts[next] <= 0)) {
                return false;
            }
            cards.add(next);
        }
        Meld meld = new Meld(cards);
        context.groupsByType.get(MeldKind.PSEQ).melds.add(meld);
        // Counts are taken only after every card has been found, which is why an early return
        // leaves no partial change.
        for (int i = 0; i < len; i++) {
            int c = cards.get(i);
            context.counts[c]--;
        }
        return true;
    }

    /**
     * Builds the same kind of downward run as tryPureSequence, but slots with a negative offset
     * are filled by wild cards. len is the number of wilds the pattern needs, checked up front
     * against the remaining jokers.
     */
    private static boolean tryLinearSequence(SearchState context, int first, Object[] pattern) {
        int len = ((Integer) pattern[1]).intValue();
        if (context.jokerCount < len) {
            return false;
        }
        int[] offsets = (int[]) pattern[2];
        List<Integer> cards = new ArrayList<>();
        cards.add(first);
        int jokerRemain = context.jokerCount;

        boolean wrapped = false;
        if (pattern.length >= 4) {
            Object extra = pattern[3];
            if ((extra instanceof Boolean)) {
                wrapped = ((Boolean) extra).booleanValue();
            }
        }
        for (int i = 0; i < offsets.length; i++) {
            // Only the magnitude of an offset is used as the distance; the sign just marks a wild
            // slot. Wrapping works as in tryPureSequence.
            int offset = wrapped ? 13 - Math.abs(offsets[i]) : Math.abs(offsets[i]);
            int realCard = first - offset * 4;
            if (offsets[i] <= 0) {
                if (jokerRemain < 1) {
                    return false;
                }
                // A wild that would fall below rank 2 is recorded as a card above first instead.
                // With first <= 4 it is i+1 ranks above. With one wild it is first+44, the ace of
                // that suit, so first 5 with {1,-2} gives [5,1,-49]. With more wilds it is the
                // rank just above first.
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
                // A real slot needs a copy still left in counts. Index 0 always fails here because
                // counts[0] is never set.
                if ((realCard < 0) || (context.counts[realCard] <= 0)) {
                    return false;
                }
                cards.add(realCard);
            }
        }
        Meld meld = new Meld(cards);
        context.groupsByType.get(MeldKind.LSEQ).melds.add(meld);
        // Real cards leave counts and each negative entry uses up one joker. undoMeld reverses
        // exactly this.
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

    /**
     * Builds a set of first's rank from lower-suit copies of that rank plus wild cards. Offset 0
     * adds a wild recorded as -first.
     */
    private static boolean trySet(SearchState context, int first, Object[] pattern) {
        int len = ((Integer) pattern[1]).intValue();
        if (context.jokerCount < len) {
            return false;
        }
        int[] offsets = (int[]) pattern[2];
        List<Integer> cards = new ArrayList<>();
        cards.add(first);
        int jokerRemain = context.jokerCount;
        for (int i = 0; i < offsets.length; i++) {
            int offset = offsets[i];
            if (offset == 0) {
                if (jokerRemain < 1) {
                    return false;
                }
                cards.add(-first);
                jokerRemain--;
            } else {
                // A set draws only on lower suits of the same rank, because first is the highest
                // remaining index. first=8 with {1,2} uses 7 and 6. first=6 with offset 2 reaches 4,
                // a lower rank, and is rejected.
                int realCard = first - offset;
                int rank = 2 + (first - ((first - 1) % 4 + 1)) / 4;
                int otherRank = 2 + (realCard - ((realCard - 1) % 4 + 1)) / 4;
                if (otherRank != rank) {
                    return false;
                }
                // Still needed after the rank test. Java's % keeps the sign, so first=1 with offset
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

    /**
     * Dispatches on the pattern's kind. SINGLE always succeeds by moving one copy of first into
     * the shared singles meld, so every card can be placed; any other kind returns false.
     */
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
    private static void undoMeld(SearchState context, MeldKind type) {
        MeldBucket group = context.groupsByType.get(type);
        // Because all singles share one meld, only the last card added is handed back; other kinds
        // drop their whole last meld. This depends on undo calls matching tryPattern successes in
        // reverse order, which search keeps.
        if (type == MeldKind.SINGLE) {
            Meld meld = group.melds.get(0);
            List<Integer> cards = meld.cards;
            int c = cards.remove(cards.size() - 1);
            context.counts[c] += 1;
        } else {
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

    /**
     * Places every copy of index first before moving down. A success recurses with the same first
     * and startIndex i, so patterns for one card are chosen in non-decreasing order. Each
     * combination is therefore tried once rather than in every order, and a pattern can repeat for
     * another copy.
     */
    private static void search(SearchState context, int first, int startIndex) {
        // All copies of this index are placed, so the search moves to the next lower index.
        if (context.counts[first] == 0) {
            searchNext(context, first - 1);
            return;
        }
        // Aces use the longer list, which adds the wrapped runs with the 2 and 3.
        Object[][] patterns = basePatterns;
        if (first > 48) {
            patterns = extendedPatterns;
        }
        for (int i = startIndex; i < patterns.length; i++) {
            if (tryPattern(context, first, patterns[i])) {
                search(context, first, i);
                // Undoing straight after the branch lets the next pattern start from the same
                // state.
                undoMeld(context, (MeldKind) patterns[i][0]);
            }
        }
    }

    /**
     * Gives up when a zero score was already found or finished is set. Below index 1 every indexed
     * card has been placed, so the arrangement is scored.
     */
    private static void searchNext(SearchState context, int nextIndex) {
        if (context.bestScore == 0) {
            return;
        }
        if (context.finished) {
            return;
        }
        if (nextIndex < 1) {
            updateBest(context);
            return;
        }
        search(context, nextIndex, 0);
    }

    /**
     * Formats a card value for debug output as suit, rank and an optional wild marker. A negative
     * value is read as an unsigned byte by adding 256.
     */
    public static String cardName(int val, int jokerRank) {
        if (val < 0) {
            val += 256;
        }
        int suit = val / 16;
        int rank = val % 16;
        String special = "";
        // Marks wild ranks. With jokerRank 1, rank 14 is marked as well.
        if ((rank == jokerRank) || ((jokerRank == 1) && (rank == 14))) {
            special = "(☆)";
        }
        return suitNames[suit] + "(" + rankNames[rank] + ")" + special;
    }

    /**
     * Compares a complete placement with the best so far. A lower score wins. On equal scores it
     * prefers more pure sequences, then more sequences, then more sets, then fewer singles, and a
     * full tie keeps the earlier one.
     */
    private static void updateBest(SearchState context) {
        Arrangement result = snapshot(context);
        if (context.best != null) {
            // Once the best has a pure sequence, an arrangement without one is dropped without
            // scoring.
            if ((result.pureCount() == 0) && (context.best.pureCount() > result.pureCount())) {
                return;
            }
            computeDeficit(result, context.variant);
            // checkFinish returns true only in the exact zero-score case, where it has already
            // stored result.
            if (checkFinish(context, result)) {
                return;
            }
            if (result.score < context.bestScore) {
                context.bestScore = result.score;
                context.best = result;
                return;
            }
            if (result.score != context.bestScore) {
                return;
            }
            int pure = result.pureCount();
            int bestPure = context.best.pureCount();
            if (pure > bestPure) {
                context.bestScore = result.score;
                context.best = result;
                return;
            }
            if (pure != bestPure) {
                return;
            }
            int count = result.seqCount();
            int bestCount = context.best.seqCount();
            if (count > bestCount) {
                context.bestScore = result.score;
                context.best = result;
                return;
            }
            if (count != bestCount) {
                return;
            }
            count = result.setCount();
            bestCount = context.best.setCount();
            if (count > bestCount) {
                context.bestScore = result.score;
                context.best = result;
                return;
            }
            if (count != bestCount) {
                return;
            }
            count = result.singleCount();
            bestCount = context.best.singleCount();
            if (count >= bestCount) {
                return;
            }
        } else {
            // The first complete arrangement is always kept, whatever its score.
            computeDeficit(result, context.variant);
            if (checkFinish(context, result)) {
                return;
            }
        }
        context.best = result;
        context.bestScore = result.score;
    }

    /**
     * Acts only on exact hands. With no singles and score 0, or with one single whose points equal
     * the whole score, it stores result and sets finished. Only the first case returns true. In
     * the second, updateBest carries on, but its comparisons leave result in place because it is
     * already the best.
     */
    private static boolean checkFinish(SearchState context, Arrangement result) {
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

    /**
     * Computes ceil(index/4)+1, which is the rank, capped at 10. Index 6 gives ceil(1.5)+1 = 3,
     * and index 49 gives 14, capped to 10, so aces and face cards score 10.
     */
    private static int cardPoints(int index) {
        int points = (int) Math.ceil(index / 4.0D) + 1;
        if (points > 10) {
            points = 10;
        }
        return points;
    }

    /**
     * Negative (wild) entries add nothing.
     */
    private static int sumPoints(HashMap<MeldKind, MeldBucket> groups, MeldKind kind) {
        List<Meld> melds = groups.get(kind).melds;
        int sum = 0;
        for (int i = 0; i < melds.size(); i++) {
            Meld m = melds.get(i);
            for (int j = 0; j < m.cards.size(); j++) {
                int c = m.cards.get(j);
                if (c >= 0) {
                    sum += cardPoints(c);
                }
            }
        }
        return sum;
    }

    /**
     * Debug only. Prints the result after solve has replaced card values with names.
     */
    private static void printResult(JSONObject result) {
        try {
            System.out.println("*******************Test Time:" + callCount + " *********************");
            System.out.println("cards: " + result.getJSONArray("cards").toString());
            System.out.println("🤡: " + result.getString("joker"));

            JSONArray melds = result.getJSONArray("melds");
            for (int i = 0; i < melds.size(); i++) {
                System.out.println("melds" + (i + 1) + ": " + melds.get(i).toString());
            }
            System.out.println("score: " + result.get("score"));
            System.out.println("canFinish: " + result.get("canFinish"));
            System.out.println("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scores an arrangement by the points of cards that do not count as melded and stores the
     * total in res.score. Pure sequences never count. With a pure sequence only singles count,
     * unless exCards is 13 and there are fewer than two sequences in total, in which case sets
     * count too. With no pure sequence, sequences, sets and singles all count.
     */
    private static Arrangement computeDeficit(Arrangement res, int exCards) {
        int sum = 0;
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

    /**
     * Turns each meld of one kind in the best arrangement into a JSON group of card values. Each
     * wild slot takes the last value off best.leftover, so the order of calls in solve decides
     * which wild goes where.
     */
    private static JSONArray buildMelds(MeldKind type, SearchState context) {
        JSONArray result = new JSONArray();
        List<Meld> melds = context.best.groups.get(type).melds;
        for (Meld meld : melds) {
            JSONObject meldJson = new JSONObject();
            int score = 0;
            JSONArray cardArray = new JSONArray();
            meldJson.put("type", Integer.valueOf(type.getIndex()));
            meldJson.put("typeDesc", type.getName());
            meldJson.put("cards", cardArray);
            List<Integer> cards = meld.cards;
            // cards are prepended, except when an ace closes the sequence at the high end
            int insertAt = 0;
            // cards.get(1) exists because every sequence has at least three entries. A gap above 4
            // between the first two means an ace followed by low ranks, such as [49,1,5], which is
            // appended as A,2,3. [49,45,41] is prepended into Q,K,A, so the output rises in rank
            // either way.
            if ((Math.abs(cards.get(0)) >= 49) && Math.abs(cards.get(0)) - Math.abs(cards.get(1)) > 4) {
                insertAt = -1;
            }
            for (Integer card : cards) {
                int value = card;
                if (card < 0) {
                    value = context.best.leftover.get(context.best.leftover.size() - 1).intValue();
                    context.best.leftover.remove(context.best.leftover.size() - 1);
                } else {
                    // Sequence points are reported only when there is no pure sequence, matching
                    // computeDeficit.
                    if ((type == MeldKind.LSEQ) && (context.best.pureCount() < 1)) {
                        score += cardPoints(value);
                    }
                    value = indexToCard(value);
                }
                if (insertAt != -1) {
                    cardArray.add(insertAt, Integer.valueOf(value));
                } else {
                    cardArray.add(Integer.valueOf(value));
                }
            }
            meldJson.put("score", Integer.valueOf(score));
            result.add(meldJson);
        }
        return result;
    }

    /**
     * Copies the working buckets into a new Arrangement and starts its leftover with every wild
     * card value.
     */
    private static Arrangement snapshot(SearchState context) {
        List<Integer> leftover = new ArrayList<Integer>();
        leftover.addAll(context.jokers);
        HashMap<MeldKind, MeldBucket> groups = new HashMap<MeldKind, MeldBucket>();
        for (Map.Entry<MeldKind, MeldBucket> entry : context.groupsByType.entrySet()) {
            MeldBucket bucket = entry.getValue();
            MeldBucket copy = new MeldBucket(entry.getKey());
            for (Meld m : bucket.melds) {
                if (entry.getKey() == MeldKind.SINGLE) {
                    List<Integer> cards = copy.melds.get(0).cards;
                    cards.addAll(m.cards);
                } else {
                    List<Integer> cards = new ArrayList<Integer>();
                    cards.addAll(m.cards);
                    copy.melds.add(new Meld(cards));
                }
            }
            groups.put(entry.getKey(), copy);
        }
        Arrangement arrangement = new Arrangement(leftover, groups);
        if (groups.get(MeldKind.LSEQ).melds.isEmpty()) {
            return arrangement;
        }
        // A sequence with a single joker becomes pure when that joker is itself the missing card.
        List<Meld> sequences = groups.get(MeldKind.LSEQ).melds;
        // Runs backwards because matching melds are removed from sequences inside the loop.
        for (int i = sequences.size() - 1; i >= 0; i--) {
            Meld m = sequences.get(i);
            List<Integer> jokerCandidates = new ArrayList<Integer>();
            List<Integer> realCards = new ArrayList<Integer>();
            boolean valid = false;
            int jokerCount = 0;
            int jokerPos = 0;
            for (int n = 0; n < m.cards.size(); n++) {
                int card = m.cards.get(n);
                if (card < 0) {
                    jokerCount++;
                    jokerPos = n;
                    jokerCandidates.add(Integer.valueOf(card));
                    // A wild in the last slot stands for the lowest rank, so the card one rank
                    // above the top, cards[0]+4, is also accepted as a match.
                    if (n == m.cards.size() - 1) {
                        jokerCandidates.add(Integer.valueOf(-(m.cards.get(0) + 4)));
                    }
                } else {
                    realCards.add(Integer.valueOf(card));
                }
            }
            // Only sequences with exactly one wild are converted.
            if (jokerCount != 1) {
                continue;
            }
            for (int n = 0; n < jokerCandidates.size(); n++) {
                for (int j = 0; j < leftover.size(); j++) {
                    // A leftover wild matches only if it is itself the card the slot needs. 78 and
                    // 79 give -1 and never match.
                    int wildIndex = cardToIndex(leftover.get(j).intValue());
                    if (wildIndex == Math.abs(jokerCandidates.get(n).intValue())) {
                        leftover.remove(j);
                        // n == 1 only for the above-the-top candidate, which goes in front so the
                        // list still starts with the highest card. Otherwise the card takes the
                        // joker's place, so [49,-45,41] becomes [49,45,41].
                        if (n == 1) {
                            realCards.add(0, Integer.valueOf(wildIndex));
                        } else {
                            realCards.add(jokerPos, Integer.valueOf(wildIndex));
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
                sequences.remove(m);
                groups.get(MeldKind.PSEQ).melds.add(new Meld(realCards));
            }
        }
        return arrangement;
    }

    /**
     * cards holds raw card values, jokerRank is the wild rank and exCards selects the scoring
     * rules. Returns the JSON text, or an empty string if any non-wild card is not a valid card.
     */
    public static String solve(int[] cards, int jokerRank, int exCards) {
        // Ranks 14 and 15 become 1, so aces are then wild.
        if ((jokerRank == 15) || (jokerRank == 14)) {
            jokerRank = 1;
        }
        long startTime = System.currentTimeMillis();
        callCount++;
        SearchState context = new SearchState(jokerRank, exCards);
        context.exact = (cards.length == exCards + 1);
        for (int i = 0; i < cards.length; i++) {
            // 78 and 79 are always wild, as is any card whose rank nibble equals jokerRank. Wild cards
            // keep their card value in jokers and are not indexed.
            if ((cards[i] == 79) || (cards[i] == 78) || ((cards[i] & 0xF) == jokerRank)) {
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
        // Starts at 52, the highest index. best is never null afterwards, because updateBest keeps
        // the first complete arrangement, even for an empty hand.
        searchNext(context, context.counts.length - 1);

        JSONObject result = new JSONObject();
        JSONArray melds = new JSONArray();
        result.put("melds", melds);
        // Pure sequences come before sequences, and sets come later. This order fixes which wild
        // values each joker slot takes from leftover.
        JSONArray pureMelds = buildMelds(MeldKind.PSEQ, context);
        if (!pureMelds.isEmpty()) {
            melds.addAll(pureMelds);
        }
        JSONArray sequenceMelds = buildMelds(MeldKind.LSEQ, context);
        if (!sequenceMelds.isEmpty()) {
            melds.addAll(sequenceMelds);
        }
        int pureCount = context.best.pureCount();
        int seqCount = context.best.seqCount();
        // With too few sequences (fewer than 2, or fewer than 1 when exCards is 10), sets are not
        // reported. Their real cards join the singles and their wilds stay in leftover for the
        // joker group.
        if (((exCards != 10) && (pureCount + seqCount < 2)) || ((exCards == 10) && (pureCount + seqCount < 1))) {
            for (Meld m : context.best.groups.get(MeldKind.SET).melds) {
                for (int i = 0; i < m.cards.size(); i++) {
                    if (m.cards.get(i) >= 0) {
                        context.best.groups.get(MeldKind.SINGLE).melds.get(0).cards.add(m.cards.get(i));
                    }
                }
            }
        } else {
            for (Meld m : context.best.groups.get(MeldKind.SET).melds) {
                JSONObject setJson = new JSONObject();
                setJson.put("type", Integer.valueOf(MeldKind.SET.getIndex()));
                setJson.put("typeDesc", MeldKind.SET.getName());
                JSONArray cardArray = new JSONArray();
                setJson.put("cards", cardArray);
                int value = 0;
                for (int c : m.cards) {
                    if (c < 0) {
                        value = context.best.leftover.get(context.best.leftover.size() - 1).intValue();
                        context.best.leftover.remove(context.best.leftover.size() - 1);
                    } else {
                        value = indexToCard(c);
                    }
                    // Prepending reverses the placement order, so the set is output from its last
                    // placed card to first.
                    cardArray.add(0, Integer.valueOf(value));
                }
                setJson.put("score", Integer.valueOf(0));
                melds.add(setJson);
            }
        }
        // Wild cards left unused form one extra group. Up to two are typed JOKER; more are typed
        // as a sequence.
        if (context.best.leftover.size() > 0) {
            JSONObject jokerGroup = new JSONObject();
            jokerGroup.put("score", Integer.valueOf(0));
            JSONArray cardArray = new JSONArray();
            for (Integer wild : context.best.leftover) {
                cardArray.add(wild);
            }
            MeldKind kind = MeldKind.LSEQ;
            if (cardArray.size() <= 2) {
                kind = MeldKind.JOKER;
            }
            jokerGroup.put("type", Integer.valueOf(kind.getIndex()));
            jokerGroup.put("typeDesc", kind.getName());
            jokerGroup.put("cards", cardArray);

            melds.add(jokerGroup);

        }
        // Sorting by index sorts by rank, so each suit list below runs from low to high, with aces
        // last.
        Collections.sort(context.best.groups.get(MeldKind.SINGLE).melds.get(0).cards);
        HashMap<Integer, List<Integer>> singlesBySuit = new HashMap<Integer, List<Integer>>();
        for (int i = 0; i < 4; i++) {
            singlesBySuit.put(Integer.valueOf(i + 1), new ArrayList<Integer>());
        }
        for (Integer v : context.best.groups.get(MeldKind.SINGLE).melds.get(0).cards) {
            int card = v.intValue();
            // (index-1)%4+1 gives the suit 1..4, as in indexToCard.
            int suit = (card - 1) % 4 + 1;
            singlesBySuit.get(Integer.valueOf(suit)).add(Integer.valueOf(card));
        }
        JSONObject singleGroup = new JSONObject();
        singleGroup.put("type", Integer.valueOf(MeldKind.SINGLE.getIndex()));
        singleGroup.put("typeDesc", MeldKind.SINGLE.getName());

        JSONArray singleCards = new JSONArray();
        int singleScore = 0;
        for (List<Integer> suitCards : singlesBySuit.values()) {
            if (suitCards.isEmpty()) {
                continue;
            }
            // A pending single group counts as one slot. Below the cap, a suit with several cards
            // becomes its own INVALID group scored by their points, and a suit with one card joins
            // the shared single group.
            if (melds.size() + (singleCards.isEmpty() ? 0 : 1) < maxMelds) {
                // 统计无效牌的数量大于1时成为无效牌组
                if (suitCards.size() > 1) {

                    JSONObject invalidGroup = new JSONObject();
                    invalidGroup.put("type", Integer.valueOf(MeldKind.INVALID.getIndex()));
                    invalidGroup.put("typeDesc", MeldKind.INVALID.getName());
                    int invalidScore = 0;
                    JSONArray invalidCards = new JSONArray();
                    for (Integer cc : suitCards) {
                        int c = cc.intValue();
                        invalidScore += cardPoints(c);
                        invalidCards.add(Integer.valueOf(indexToCard(c)));
                    }
                    invalidGroup.put("cards", invalidCards);
                    invalidGroup.put("score", Integer.valueOf(invalidScore));

                    melds.add(invalidGroup);
                    continue;
                }

                singleScore += cardPoints(suitCards.get(0).intValue());
                singleCards.add(Integer.valueOf(indexToCard(suitCards.get(0).intValue())));
                continue;
            }

            // At the cap with no single group yet, melds already holds at least maxMelds entries,
            // so a last group exists. The suit's cards are added to it, and it is retyped INVALID
            // whatever its type was.
            if (singleCards.isEmpty()) {
                JSONObject last = melds.getJSONObject(melds.size() - 1);
                JSONArray lastCards = last.getJSONArray("cards");
                int lastScore = last.getInteger("score");
                for (Integer cc : suitCards) {
                    int c = cc.intValue();
                    lastCards.add(Integer.valueOf(indexToCard(c)));
                    lastScore += cardPoints(c);
                }
                last.put("cards", lastCards);
                last.put("score", Integer.valueOf(lastScore));
                last.put("type", Integer.valueOf(MeldKind.INVALID.getIndex()));
                last.put("typeDesc", MeldKind.INVALID.getName());
            } else {
                // Once a single group exists, further cards past the cap go into it.
                for (Integer cc : suitCards) {
                    int c = cc.intValue();
                    singleScore += cardPoints(c);
                    singleCards.add(Integer.valueOf(indexToCard(c)));
                }

            }

        }
        singleGroup.put("score", Integer.valueOf(singleScore));
        singleGroup.put("cards", singleCards);
        if (!singleCards.isEmpty()) {
            melds.add(singleGroup);
        }
        // Groups are ordered by type index (pure, sequence, set, joker, invalid, single) and then
        // by ascending score.
        Collections.sort(melds, new Comparator() {
            public int compare(Object first, Object second) {
                JSONObject meld1 = (JSONObject) first;
                JSONObject meld2 = (JSONObject) second;
                int t1 = meld1.getInteger("type").intValue();
                int t2 = meld2.getInteger("type").intValue();
                if (t1 == t2) {
                    return meld1.getInteger("score").intValue() - meld2.getInteger("score").intValue();
                }
                return t1 - t2;
            }
        });
        // The reported score is capped at 80.
        result.put("score", Integer.valueOf(Math.min(80, context.bestScore)));
        result.put("canFinish", Boolean.valueOf(context.finished));
        // In debug mode the card values in every group and in the input are replaced by names, so
        // the returned JSON carries names instead of numbers.
        if (debugMode) {
            result.put("time", Long.valueOf(System.currentTimeMillis() - startTime));
            for (int i = 0; i < melds.size(); i++) {
                JSONArray cardList = melds.getJSONObject(i).getJSONArray("cards");
                for (int j = 0; j < cardList.size(); j++) {
                    cardList.set(j, cardName(cardList.getIntValue(j), jokerRank));
                }
            }

            JSONArray cardsArr = new JSONArray();
            for (int i = 0; i < cards.length; i++) {
                cardsArr.add(cardName(cards[i], jokerRank));
            }
            result.put("cards", cardsArr);
            result.put("joker", Integer.valueOf(jokerRank));
            printResult(result);
        }
        return result.toString();
    }

}
