/*
 * A plain holder for one order; PayRequestImpl.order copies every field into the form under the
 * same names, next to the current user's uid.
 */
package com.teltarix.sdk.params;

/**
 * The order the game builds for TeltarixSdk.pay. The price is in fen, as a digits-only string.
 */
public class PayParams {

    private String subject;
    /**
     * For 6 yuan the caller sets "600"; nothing here converts or checks the value.
     */
    private String price;
    /**
     * The game's own order id, kept as given and sent as the order field.
     */
    private String order;
    private String body;
    private String server;
    private String attach;
    /**
     * Sent as itemid; like every field here, a null value is left out of the form by
     * ServerRequest.send.
     */
    private String itemid;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }
}
