/*
 * Process-wide singleton, created eagerly at class load, that records whether a client version
 * check is running and announces finished checks to Observator listeners.
 * startCheckingClientVersion and finishCheckingClientVersion flip the status read by getStatus,
 * which starts as INACTIVE.
 */
package lk.letsta.whitelabel.core.clientversion;

import lk.letsta.whitelabel.observator.ObservableEntity;

public class ClientVersionCheckedNotifier extends ObservableEntity<ClientVersionCheckedNotifier.Observator>{

    private static ClientVersionCheckedNotifier ourInstance = new ClientVersionCheckedNotifier();
    private ClientVersionCheckStatus status;

    public static ClientVersionCheckedNotifier getInstance() {
        return ourInstance;
    }

    private ClientVersionCheckedNotifier() {
        this.status = ClientVersionCheckStatus.INACTIVE;
    }

    public void startCheckingClientVersion() { this.status = ClientVersionCheckStatus.ACTIVE; }

    public void finishCheckingClientVersion() { this.status = ClientVersionCheckStatus.INACTIVE; }

    /**
     * Neither reads nor resets status, so the end of a check must be signalled separately through
     * finishCheckingClientVersion.
     */
    public void notifyClientVersionChecked() {
        notifyChange(new Notify<Observator>() {
            @Override
            public void execute(Observator observator) {
                observator.clientVersionChecked();
            }
        });
    }

    public ClientVersionCheckStatus getStatus() {return status;}

    public interface Observator {
        void clientVersionChecked();
    }
}
