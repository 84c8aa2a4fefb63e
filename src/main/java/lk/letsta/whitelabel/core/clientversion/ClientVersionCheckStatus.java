/*
 * Two states telling whether a client version check is currently running.
 */
package lk.letsta.whitelabel.core.clientversion;

public enum ClientVersionCheckStatus {
INACTIVE, ACTIVE
}
