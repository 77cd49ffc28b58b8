/*
 * Works like the JSON variant but carries a raw, untyped List as its payload.
 */
package com.jaltatia.cloud.common.error;

import java.util.List;

public class ListReturnWithErrorCode extends VoidReturnWithErrorCode{

    private static final long serialVersionUID = 1052333263777884502L;

    private List list = null;

    public ListReturnWithErrorCode() {
    }

    public ListReturnWithErrorCode(List list){
        this.list = list;
    }

    /**
     * Built from an error alone, the instance keeps list null, so callers reading getList must
     * allow for that.
     */
    public ListReturnWithErrorCode(ErrorCode error){
        super(error);
    }

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }
}
