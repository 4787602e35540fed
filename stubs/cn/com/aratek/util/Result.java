package cn.com.aratek.util;

/**
 * Stand-in for the ID card reader's SDK, which no registry serves: a call's error code (0 on
 * success) and its data.
 */
public class Result {
    public int error;
    public Object data;

    public Result(int error, Object data) {
        this.error = error;
        this.data = data;
    }
}
