/*
 * Stand-in for the uni-app runtime's error object (io.dcloud.uniapp), which no registry serves: the
 * subject and message that the plugin sets; its subclasses add the code.
 */
package io.dcloud.uniapp;

public class UniError {
    private String errSubject = "";
    private String errMsg = "";

    public String getErrSubject() {
        return errSubject;
    }

    public void setErrSubject(String errSubject) {
        this.errSubject = errSubject;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
