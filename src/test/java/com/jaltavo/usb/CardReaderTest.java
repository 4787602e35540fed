/*
 * Tests CardReader against the IDCardReader double under Robolectric. Each test opens a reader
 * with a Handler, starts its polling thread, and moves a card into or out of the reader's static
 * field. poll() then sleeps through several reads and drains the main looper, so the posted
 * messages land in received. Static state in IDCardReader outlives each test, so setUp empties the
 * field and tearDown closes the reader to stop its polling.
 */
package com.jaltavo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.aratek.idcard.IDCard;
import cn.com.aratek.idcard.IDCardReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Stores a copy because the looper recycles the original message once handleMessage
            // returns, which would clear its what and obj before the assertions read them.
            received.add(Message.obtain(msg));
        }
    };
    private CardReader reader;

    @Before
    public void setUp() {
        // The card in the field is static, so a card left there by an earlier test would otherwise
        // be read here.
        IDCardReader.setCardInField(null);
        reader = new CardReader(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() {
        reader.close();
    }

    /** Lets the polling thread run for a few reads, then hands back what reached the Handler. */
    private List<Message> poll() throws InterruptedException {
        // read() sleeps READ_TIME_MS, so waiting 5 × 100 = 500 ms gives the polling thread time
        // for about five reads.
        Thread.sleep(5 * IDCardReader.READ_TIME_MS);
        // Robolectric's main looper holds posted messages until idle() runs them through
        // handleMessage.
        shadowOf(Looper.getMainLooper()).idle();
        List<Message> messages = new ArrayList<>(received);
        received.clear();
        return messages;
    }

    @Test
    public void openAndCloseReportTheReadersCode() {
        assertEquals(UsbRes.RESULT_OK, reader.open(handler).resultCode);
        UsbRes again = reader.open(handler);
        assertEquals(UsbRes.RESULT_FAIL, again.resultCode);
        // A second open on an already open reader fails, and the message text ends with the
        // reader's ALREADY_OPEN code.
        assertEquals("身份证阅读机具打开失败！错误码：" + IDCardReader.ALREADY_OPEN, again.msgStr);
        assertEquals(UsbRes.RESULT_OK, reader.close().resultCode);
        UsbRes closed = reader.close();
        assertEquals(UsbRes.RESULT_FAIL, closed.resultCode);
        assertEquals("身份证阅读机具关闭失败！错误码：" + IDCardReader.NOT_OPEN, closed.msgStr);
    }

    @Test
    public void pollingPostsTheCardInTheFieldOrNoCard() throws InterruptedException {
        IDCard card = new IDCard();
        IDCardReader.setCardInField(card);
        reader.open(handler);
        reader.startRead(handler);
        List<Message> messages = poll();
        assertFalse(messages.isEmpty());
        for (Message msg : messages) {
            assertEquals(CardReader.MSG_READ_CARD_INFO, msg.what);
            assertEquals(card, msg.obj);
        }
        IDCardReader.setCardInField(null);
        // Discards card messages posted between the last idle and the card's removal, so only
        // reads made after the removal are checked.
        poll();
        messages = poll();
        assertFalse(messages.isEmpty());
        for (Message msg : messages) {
            assertEquals(CardReader.MSG_READ_CARD_INFO_NO_CARD, msg.what);
        }
    }

    @Test
    public void readingAReaderNotOpenPostsTheError() throws InterruptedException {
        reader.startRead(handler);
        // Polling a reader that was never opened still posts messages; the first carries the
        // NOT_OPEN code in its text.
        Message msg = poll().get(0);
        assertEquals(CardReader.MSG_READ_CARD_INFO_ERROR, msg.what);
        assertEquals("读卡失败！错误码：" + IDCardReader.NOT_OPEN, msg.obj);
    }

    @Test
    public void pauseResumeAndCloseControlThePolling() throws InterruptedException {
        reader.open(handler);
        reader.onResume(handler);
        // onResume before startRead posts nothing, so resuming does not start polling on its own.
        assertTrue(poll().isEmpty());
        reader.startRead(handler);
        reader.onPause();
        // Throws away messages from reads that were already in progress when onPause ran.
        poll();
        assertTrue(poll().isEmpty());
        reader.onResume(handler);
        // Once startRead has run, onResume restarts the polling.
        assertFalse(poll().isEmpty());
        reader.close();
        poll();
        reader.onResume(handler);
        // After close, onResume no longer restarts the polling.
        assertTrue(poll().isEmpty());
    }

    @Test
    public void getSNReturnsTheReadersSerial() {
        IDCardReader.setSerialNumber("SN-0042");
        // getSN hands back the data of the reader's getSN result unchanged.
        assertEquals("SN-0042", reader.getSN());
    }
}
