package cn.com.aratek.util;

/**
 * Stand-in for the ID card reader's SDK, which no registry serves: the listener that
 * IDCardReader keeps.
 */
public interface OnUsbPermissionGrantedListener {
}
