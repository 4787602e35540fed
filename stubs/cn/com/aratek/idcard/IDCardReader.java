package cn.com.aratek.idcard;

import android.content.Context;

import cn.com.aratek.util.OnUsbPermissionGrantedListener;
import cn.com.aratek.util.Result;

/**
 * Stand-in for the ID card reader's SDK, which no registry serves. It plays the reader: a card is
 * put into its field or taken out, and its serial number given, through the static members.
 */
public class IDCardReader {
    public static final int NO_CARD = -3000;
    public static final int ALREADY_OPEN = -1001;
    public static final int NOT_OPEN = -1002;
    /** How long one read takes, as on a reader. */
    public static final long READ_TIME_MS = 100;

    private static volatile IDCard sCardInField;
    private static volatile String sSerialNumber;

    private OnUsbPermissionGrantedListener mListener;
    private volatile boolean mOpen = false;

    public IDCardReader(Context context) {
    }

    /** Puts a card into the reader's field; null takes it out. */
    public static void setCardInField(IDCard card) {
        sCardInField = card;
    }

    public static void setSerialNumber(String serialNumber) {
        sSerialNumber = serialNumber;
    }

    public void setOnUsbPermissionGrantedListener(OnUsbPermissionGrantedListener listener) {
        mListener = listener;
    }

    public synchronized int open() {
        if (mOpen) {
            return ALREADY_OPEN;
        }
        mOpen = true;
        return 0;
    }

    public synchronized int close() {
        if (!mOpen) {
            return NOT_OPEN;
        }
        mOpen = false;
        return 0;
    }

    public Result read() {
        try {
            Thread.sleep(READ_TIME_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!mOpen) {
            return new Result(NOT_OPEN, null);
        }
        IDCard card = sCardInField;
        return card == null ? new Result(NO_CARD, null) : new Result(0, card);
    }

    public Result getSN() {
        return new Result(0, sSerialNumber);
    }
}
