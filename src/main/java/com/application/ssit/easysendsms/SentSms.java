/*
 * Serializable record of one row of the sent-message report, passed to SentSMSActivity as an
 * Intent extra.
 */
package com.application.ssit.easysendsms;

import java.io.Serializable;

public class SentSms implements Serializable{

    String id;
    String status;
    String date;
    String to;
    String from;
    String country;
    String isHtml;
    String type;
    String message;
    String quantity;
}
