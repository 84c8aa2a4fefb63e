/*
 * Kinds of action an inquiry slot can hold: chat, browse or link.
 */
package lk.letsta.whitelabel.models;

public enum InquiryAction {

    CHAT, BROWSE, LINK

}
