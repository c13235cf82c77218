package com.bradavan.dtcloud.result;

/**
 * Every cloud answer: {"errcode": 0, "errmsg": "..."}; errcode 0 is success. Subclasses add the
 * "data" of their answer.
 */
public class BaseResult {

    private int    errcode;
    private String errmsg;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    @Override
    public String toString() {
        return "errcode=" + errcode + ", errmsg=" + errmsg;
    }
}
