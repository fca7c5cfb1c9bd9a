/*
 * Holds one call log entry in public string fields and renders it as a VERSION 2.1 vCard-style
 * text block, with or without a SIMID line.
 */
package com.sn.cloudsync.common;

// CallRecord.java — represents a single call log entry
public class CallRecord {

    public String callId;
    public String phoneNumber;
    public String type;

    public String simId;
    public String duration;
    public String date;

    /**
     * Each field is concatenated as is, with no escaping, so a null field is written as the text
     * null.
     */
    public StringBuffer toVCard() {
        StringBuffer sb = new StringBuffer();
        sb.append("BEGIN:VCARD\n");
        sb.append("VERSION:2.1\n");
        sb.append("TEL:" + phoneNumber + "\n");
        sb.append("DATE:" + date + "\n");
        sb.append("DURATION:" + duration + "\n");
        sb.append("TYPE:" + type + "\n");
        sb.append("END:VCARD\n");
        return sb;
    }

    /**
     * Writes the same lines as toVCard, plus SIMID just before END:VCARD.
     */
    public StringBuffer toVCardWithSim() {
        StringBuffer sb = new StringBuffer();
        sb.append("BEGIN:VCARD\n");
        sb.append("VERSION:2.1\n");
        sb.append("TEL:" + phoneNumber + "\n");
        sb.append("DATE:" + date + "\n");
        sb.append("DURATION:" + duration + "\n");
        sb.append("TYPE:" + type + "\n");
        sb.append("SIMID:" + simId + "\n");
        sb.append("END:VCARD\n");
        return sb;
    }

}
