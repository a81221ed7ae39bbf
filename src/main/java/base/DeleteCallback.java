package base;

import android.widget.Toast;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.ui.AccountManagementActivity;

/**
 * The answer to AccountManagementActivity's delete request: once the server has deleted the
 * account, the screen signs out; a failure brings the list back and tells why.
 */
public class DeleteCallback implements ApiCallback<String> {
    final AccountManagementActivity activity;

    public DeleteCallback(AccountManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        AccountManagementActivity.signOut(activity);
    }

    @Override
    public void onError(ApiError error) {
        activity.showLoading(false);
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
