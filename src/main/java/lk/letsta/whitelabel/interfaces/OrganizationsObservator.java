/*
 * Callback contract for being told that organizations were updated.
 */
package lk.letsta.whitelabel.interfaces;

public interface OrganizationsObservator {
    void organizationsUpdated();
}
