/*
 * Kinds of content a tab can hold: a URL, HTML or a fragment.
 */
package lk.letsta.whitelabel.models;

public enum TabType {
    URL,
    HTML,
    FRAGMENT,
}
