/*
 * Wraps an IDCardReader so cards can be polled on a background thread, with each outcome posted to
 * a caller's Handler as a Message. open() and close() return a UsbRes carrying the reader's status
 * code. startRead() launches a ReadThread that calls read() in a loop until it is stopped.
 * mStartRead records that reading was requested, so onPause() can stop the thread and onResume()
 * can restart it; close() clears the flag before closing the reader.
 */
package com.jaltavo.usb;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.aratek.idcard.IDCard;
import cn.com.aratek.idcard.IDCardReader;
import cn.com.aratek.util.OnUsbPermissionGrantedListener;
import cn.com.aratek.util.Result;

import com.umeng.analytics.MobclickAgent;

public class CardReader {
    public static final int MSG_READ_CARD_INFO = 1200;//读卡成功
    public static final int MSG_READ_CARD_INFO_NO_CARD = 1201;//读卡失败
    public static final int MSG_READ_CARD_INFO_ERROR = 1202;//返回读卡错误码
    private IDCardReader mReader;
    Context mContext;

    /**
     * Set by startRead() and cleared only by close(); onPause() leaves it set so onResume() knows
     * to resume polling.
     */
    private boolean mStartRead = false;
    class ReadThread extends Thread
    {
        /**
         * volatile because tryStop() writes these on the caller's thread while run() reads them on
         * the polling thread.
         */
        volatile boolean stop = false;
        volatile Handler mHandler;
        public ReadThread(Handler handler){
            this.mHandler = handler;
        }
        @Override
        public void run() {
            // Polls with no pause between reads, and mHandler is read anew for each call, so a
            // read already under way keeps the handler it was passed.
            while (!stop) {
                read(mHandler);
            }
        }

        /**
         * Does not wait for the thread to end; the loop exits once its current read() returns.
         */
        public void tryStop(){
            stop = true;
            mHandler = null;
        }
    }
    ReadThread readThread=null;

    public CardReader(Context context,OnUsbPermissionGrantedListener usbPermissionGrantedListener){
        mContext = context;
        mReader = new IDCardReader(context);
        mReader.setOnUsbPermissionGrantedListener(usbPermissionGrantedListener);
    }

    public String getSN(){
        Result result = mReader.getSN();
        return (String)result.data;
    }

    /**
     * Restarts polling with the new handler only if startRead() was called and close() has not run
     * since.
     */
    public void onResume(Handler handler){
        if(mStartRead){
            startRead(handler);
        }

    }

    public void onPause(){
        if(readThread!=null) {
            readThread.tryStop();
            readThread = null;
        }
    }

    public UsbRes open(Handler handler){
        int temp;
        UsbRes res = new UsbRes();
        temp = mReader.open();
        if (temp != 0) {
            res.resultCode = UsbRes.RESULT_FAIL;
            res.msgStr = "身份证阅读机具打开失败！错误码：" + temp ;
        } else {
            res.resultCode = UsbRes.RESULT_OK;
            res.msgStr = "身份证阅读机具打开成功！" + temp;
        }
        return res;
    }


    /**
     * Any earlier thread is told to stop before a new one is started and stored.
     */
    public void startRead(Handler handler){
        mStartRead = true;
        if(readThread!=null){
            readThread.tryStop();
            readThread = null;
        }
        readThread = new ReadThread(handler);
        readThread.start();
    }

    public UsbRes close(){
        UsbRes res = new UsbRes();
        mStartRead = false;
        if(readThread!=null){
            readThread.tryStop();
            readThread = null;
        }
        int temp = mReader.close();
        if (temp != 0) {
            res.resultCode = UsbRes.RESULT_FAIL;
            res.msgStr = "身份证阅读机具关闭失败！错误码：" + temp;
        } else {
            res.resultCode = UsbRes.RESULT_OK;
            res.msgStr = "身份证阅读机具关闭成功！" + temp;
        }
        return res;
    }

    /**
     * Maps the reader's result to one message: error 0 sends MSG_READ_CARD_INFO with the IDCard,
     * -3000 sends MSG_READ_CARD_INFO_NO_CARD with no object, and any other code sends
     * MSG_READ_CARD_INFO_ERROR with text holding the code. Nothing is sent when handler is null.
     */
    protected void read(Handler handler){
        try {
            Result res = mReader.read();
            if (res.error == 0) {
                IDCard card = (IDCard) res.data;
                if(handler!=null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_READ_CARD_INFO;
                    msg.obj = card;
                    handler.sendMessage(msg);
                }
            } else if(res.error==-3000){
                if(handler!=null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_READ_CARD_INFO_NO_CARD;
                    handler.sendMessage(msg);
                }
            }else {
                if(handler!=null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_READ_CARD_INFO_ERROR;
                    msg.obj ="读卡失败！错误码："+res.error;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
            MobclickAgent.reportError(mContext, ex);
        }
    }
}
