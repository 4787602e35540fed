package cn.com.aratek.idcard;

/**
 * Stand-in for the ID card reader's SDK, which no registry serves: the card that
 * IDCardReader.read() hands back.
 */
public class IDCard {
}
