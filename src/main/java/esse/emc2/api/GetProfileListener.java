/*
 * Reports a profile fetch: the loaded user on success, else failure.
 */
package esse.emc2.api;

import esse.emc2.mimo.data.dataitem.UserDetailItem;

public interface GetProfileListener {
	public void onSuccess(UserDetailItem user);
	public void onFailure();
}
