package events;

/** Posted on EventBus when the signed-in account has been deleted or deactivated and signed out. */
public class AccountDeletedEvent {
}
