/*
 * Plain bean with one getter and setter per field and no logic; the snake_case field and accessor
 * names are kept as they are.
 */
package com.cynorix.msdk.bridge;

/**
 * One recent payment order of the account, as the admin API lists it.
 */
public class PurchaseOrder {
    private String flow_id;
    private int deliver_status;
    private int refund_status;
    /**
     * create_time is the raw time value and create_time_str a text form. The bean does not derive
     * one from the other, so both must be set.
     */
    private long create_time;
    private String create_time_str;

    public String getFlow_id() {
        return flow_id;
    }

    public void setFlow_id(String flow_id) {
        this.flow_id = flow_id;
    }

    public int getDeliver_status() {
        return deliver_status;
    }

    public void setDeliver_status(int deliver_status) {
        this.deliver_status = deliver_status;
    }

    public int getRefund_status() {
        return refund_status;
    }

    public void setRefund_status(int refund_status) {
        this.refund_status = refund_status;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getCreate_time_str() {
        return create_time_str;
    }

    public void setCreate_time_str(String create_time_str) {
        this.create_time_str = create_time_str;
    }
}
