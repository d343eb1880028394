/*
 * Stand-in for the ReYun analytics SDK (a third-party SDK that no registry serves). It has only the
 * members the app calls; it records each call with its values, logs it while ReYunConst.DebugMode is
 * on, and sends nothing anywhere.
 */
package com.reyun.sdk;

import android.content.Context;
import android.util.Log;

import com.reyun.common.ReYunConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReYun {

    private static final String TAG = "ReYun";

    private static final List<String> calls = new ArrayList<String>();

    public enum AccountType {
        ANONYMOUS
    }

    public enum Gender {
        F
    }

    public enum QuestStatus {
        a
    }

    /** Every call received so far, as "method[value, value, ...]", oldest first. */
    public static synchronized List<String> getRecordedCalls() {
        return new ArrayList<String>(calls);
    }

    private static synchronized void record(String method, Object... values) {
        String call = method + Arrays.toString(values);
        calls.add(call);
        if (ReYunConst.DebugMode) {
            Log.d(TAG, call);
        }
    }

    public static void initWithKeyAndChannelId(Context context, String appKey) {
        record("initWithKeyAndChannelId", appKey);
    }

    public static void exitSdk() {
        record("exitSdk");
    }

    public static void setLoginWithAccountID(String accountId, int level, String serverId) {
        record("setLoginWithAccountID", accountId, level, serverId);
    }

    public static void setRegisterWithAccountID(String accountId, String accountType, Gender gender, int age,
            String serverId) {
        record("setRegisterWithAccountID", accountId, accountType, gender, age, serverId);
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType,
            float currencyAmount, float virtualCoinAmount, String iapName, long iapAmount, int level) {
        record("setPayment", transactionId, paymentType, currencyType, currencyAmount, virtualCoinAmount, iapName,
                iapAmount, level);
    }

    public static void setEconomy(String itemName, long itemAmount, float itemTotalPrice, int level) {
        record("setEconomy", itemName, itemAmount, itemTotalPrice, level);
    }

    public static void setQuest(String questId, QuestStatus status, String questType, int level) {
        record("setQuest", questId, status, questType, level);
    }

    public static void setEvent(String eventName, Map<String, String> extra) {
        record("setEvent", eventName, extra);
    }
}
