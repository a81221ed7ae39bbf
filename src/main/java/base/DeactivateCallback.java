package base;

import com.ralmevan.geclassifiedkit.ui.AccountManagementActivity;

/** The answer to AccountManagementActivity's deactivate request: handled as a deletion's. */
public class DeactivateCallback extends DeleteCallback {
    public DeactivateCallback(AccountManagementActivity activity) {
        super(activity);
    }
}
