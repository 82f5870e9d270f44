/*
 * Sorts card hands in the background, separately for each table id (tid), and delivers each result
 * to the Lua callbacks waiting for it. submitSort parses the JSON request on a new single-thread
 * executor and gets or creates the cache object for the tid. Under that object's lock it either
 * joins a sort of the same hand that is already running, answers from the one cached result, or
 * registers itself as the sorter. The sort runs outside the lock. Afterwards the new result
 * replaces the cache, and every callback id queued for that hand receives it.
 */
package game;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance per tid. Entries in sorterByTid are never removed, so each instance keeps its last
 * result for as long as the process lives.
 */
public class CardSortCache {
    /**
     * 使用tid, 保存对应的牌型排序结果
     */
    private static ConcurrentHashMap<String, CardSortCache> sorterByTid = new ConcurrentHashMap<>();

    /**
     * 当前已经排序成功的结果
     */
    private HashMap<String, String> resultByHand = new HashMap<>();
    /**
     * Maps a hand's JSON text to the callback ids waiting for its running sort. The same cards in
     * a different order form a different key.
     */
    private HashMap<String, ArrayList<Integer>> pendingByHand = new HashMap<>();

    public static void submitSort(final String json, final int callbackId) {
        // Each call gets its own newly created executor, shut down once its one task is queued so
        // that its thread ends after the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CardSortCache self = null;
                String cards = null;
                try {
                    JSONObject sortData = JSON.parseObject(json);
                    String tid = sortData.getString("tid");
                    Log.d("Melds Sorting","Start Sorting, tid: " + tid);

                    self = sorterByTid.get(tid);
                    if (self == null) {
                        // putIfAbsent followed by get means two threads racing on a new tid end up
                        // with the same instance, and so with the same lock.
                        sorterByTid.putIfAbsent(tid, new CardSortCache());
                        self = sorterByTid.get(tid);
                    }

                    JSONArray handCardsData = sortData.getJSONArray("handCards");
                    // The array's JSON text, for example "[3,14,27]", is the key in both maps.
                    cards = handCardsData.toString();
                    Log.d("Melds Sorting"," ："+cards);
                    // The maps are shared by every thread sorting for this tid, so they are read
                    // and changed only under its lock.
                    synchronized (self) {
                        // 同一手牌, 重复的回调
                        if (self.pendingByHand.containsKey(cards)) {
                            // A sort for this hand is already running, and its thread will also
                            // pass its result to this id.
                            self.pendingByHand.get(cards).add(Integer.valueOf(callbackId));
                            Log.d("Melds Sorting","In Sorting");
                            return;
                        }
                        // Registered before the cache check, so the cache branch below finds
                        // exactly this one id in the list.
                        self.pendingByHand.put(cards, new ArrayList<Integer>() {{ add(Integer.valueOf(callbackId)); }});

                        // A cache hit answers at once and removes the pending entry, so no sort
                        // runs.
                        if (self.resultByHand.containsKey(cards)) {
                            for (Integer id : self.pendingByHand.get(cards)) {
                                AppUtils.invokeLuaCallback(id, self.resultByHand.get(cards));
                            }
                            self.pendingByHand.remove(cards);
                            Log.d("Melds Sorting","Has the same cards, tid: " + tid);
                            return;
                        }
                    }

                    int[] handCards = new int[handCardsData.size()];
                    for (int index = 0; index < handCardsData.size(); index++) {
                        handCards[index] = handCardsData.getIntValue(index);
                    }
                    int cardsNum = sortData.getInteger("cardsNum");

                    String result = self.sortCards(handCards, sortData.getInteger("joker"), cardsNum);

                    ArrayList<Integer> callbackIdListCopy;
                    synchronized (self) {
                        // Clearing first keeps at most one cached hand per tid, so a request for
                        // an earlier hand is sorted again.
                        self.resultByHand.clear();
                        self.resultByHand.put(cards, result); // 仅保存最新的一条结果

                        callbackIdListCopy = self.pendingByHand.get(cards);
                        self.pendingByHand.remove(cards);
                    }
                    // Callbacks run after the lock is released, so a slow callback does not hold
                    // up other requests for this tid.
                    for (Integer id : callbackIdListCopy) {
                        AppUtils.invokeLuaCallback(id, result);
                    }
                } catch (Exception e) {
                    // Failures are only recorded, and no callback is invoked for this call. A
                    // failed sort drops its pending hand, so the same hand is sorted afresh later.
                    if (cards != null) {
                        synchronized (self) {
                            self.pendingByHand.remove(cards);
                        }
                    }
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Delegates to MeldSolver.solve and returns its string unchanged as the callback payload.
     */
    private String sortCards(int[] handCards, int jokerRank, int cardsNum) {
        return MeldSolver.solve(handCards, jokerRank, cardsNum);
    }

}
