/*
 * Holds a success flag, a message and an optional payload in final fields. The two-argument
 * constructor leaves data null. The tests read these back from each callback to check every reply.
 */
package cn.torrelix.bluetooth.model;

/**
 * 返回给 JS 的结果：是否成功、提示信息和可选的数据
 */
public class Result<T> {
    private final boolean success;
    private final String message;
    private final T data;

    public Result(boolean success, String message) {
        this(success, message, null);
    }

    public Result(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
