/*
 * Checks MeldSolver.solve, which takes card codes and two counts and returns JSON text. The JSON
 * holds melds, each with a typeDesc, a score and its cards, plus a total score and canFinish. The
 * tests fix the order of the melds and of the cards inside each meld. They also cover how a wild
 * card and four of a kind are grouped, and that a card the solver cannot read gives an empty
 * answer.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldSolverTest {
    /** Card = suit nibble (0..3) << 4 | rank (1..13); melds come back ordered by kind, then score. */
    @Test
    public void sortsHandIntoSequencesSetAndLeftovers() {
        // Suit 0 ranks 2 to 4, suit 1 ranks 5 to 7, three 9s, then the J of suit 2, the Q and A of
        // suit 3 and the 8 of suit 0 as leftovers.
        int[] hand = {0x02, 0x03, 0x04, 0x15, 0x16, 0x17, 0x09, 0x19, 0x29, 0x2B, 0x3C, 0x31, 0x08};
        JSONObject result = JSON.parseObject(MeldSolver.solve(hand, 13, 13));
        JSONArray melds = result.getJSONArray("melds");
        assertEquals(5, melds.size());
        // Two pure sequences come first, with ranks 5 to 7 placed ahead of 2 to 4.
        assertMeld(melds.getJSONObject(0), "Pure Sequence", 0, 0x15, 0x16, 0x17);
        assertMeld(melds.getJSONObject(1), "Pure Sequence", 0, 0x02, 0x03, 0x04);
        assertMeld(melds.getJSONObject(2), "Set", 0, 0x09, 0x19, 0x29);
        // The Q and A of suit 3 form an unfinished group scored 20; the 8 and the J are left as
        // singles scoring 18.
        assertMeld(melds.getJSONObject(3), "Invalid", 20, 0x3C, 0x31);
        assertMeld(melds.getJSONObject(4), "Single", 18, 0x08, 0x2B);
        // The total, 38, is 20 + 18: the points of the groups outside complete melds.
        assertEquals(38, result.getIntValue("score"));
        // Cards are left outside melds, so the hand cannot finish.
        assertFalse(result.getBooleanValue("canFinish"));
    }

    @Test
    public void wildCardCompletesASequenceAndFourOfAKindIsOneSet() {
        // 79 is always wild: Q and A of suit 3 with it make an impure sequence.
        JSONArray withJoker = JSON.parseObject(MeldSolver.solve(
                new int[]{0x02, 0x03, 0x04, 0x05, 0x15, 79, 0x17, 0x09, 0x19, 0x29, 0x2B, 0x3C, 0x31, 0x08}, 13, 13)).getJSONArray("melds");
        assertMeld(withJoker.getJSONObject(0), "Pure Sequence", 0, 0x02, 0x03, 0x04, 0x05);
        assertMeld(withJoker.getJSONObject(1), "Sequence", 0, 0x3C, 79, 0x31);
        // The 5 and 7 of suit 1, whose gap the wild card did not fill, score 12, which is 5 + 7.
        assertMeld(withJoker.getJSONObject(3), "Invalid", 12, 0x15, 0x17);
        JSONObject noLeftover = JSON.parseObject(MeldSolver.solve(
                new int[]{0x02, 0x03, 0x04, 0x05, 0x06, 0x15, 0x16, 0x17, 0x09, 0x19, 0x29, 0x39, 0x3C, 0x08}, 13, 13));
        // All four 9s make one set of four rather than a set and a leftover.
        assertMeld(noLeftover.getJSONArray("melds").getJSONObject(2), "Set", 0, 0x09, 0x19, 0x29, 0x39);
        // The score, 18, comes only from the cards left outside melds.
        assertEquals(18, noLeftover.getIntValue("score"));
    }

    @Test
    public void wildCardThatIsItsOwnMiddleCardMakesAPureSequenceInRankOrder() {
        // K is wild (13), and the K of spades itself fills the gap in Q, K, A of spades.
        JSONArray melds = JSON.parseObject(MeldSolver.solve(
                new int[]{0x01, 0x0D, 0x0C, 0x12, 0x13, 0x14, 0x25, 0x26, 0x27, 0x09, 0x19, 0x39, 0x2B}, 13, 13)).getJSONArray("melds");
        // The ace follows the king here, so the sequence is listed Q, K, A rather than starting
        // with the ace.
        assertMeld(melds.getJSONObject(2), "Pure Sequence", 0, 0x0C, 0x0D, 0x01);
    }

    @Test
    public void unknownCardGivesNoArrangement() {
        // 0x0E has rank 14, outside 1..13, so solve returns an empty string instead of JSON.
        assertEquals("", MeldSolver.solve(new int[]{0x0E, 0x02, 0x03}, 13, 2));
    }

    /**
     * Compares the kind, the score and the exact card order of one meld.
     */
    private static void assertMeld(JSONObject meld, String kind, int score, Integer... cards) {
        assertEquals(kind, meld.getString("typeDesc"));
        assertEquals(score, meld.getIntValue("score"));
        assertEquals(java.util.Arrays.asList(cards), meld.getJSONArray("cards").toJavaList(Integer.class));
    }
}
