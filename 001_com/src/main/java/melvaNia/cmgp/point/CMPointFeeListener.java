/*
 * Declares callbacks for point-fee operations; charge, query, buy and the two detail queries each
 * get a success method and a failure method carrying an error ID and description.
 */
package melvaNia.cmgp.point;

import java.util.Vector;

public abstract interface CMPointFeeListener {
	public abstract void pointFeeChargeSuccessed(int retValue);

	public abstract void pointFeeChargeFailed(int errorID,
			String errorDescription);

	public abstract void pointFeeQuerySuccessed(int score);

	public abstract void pointFeeQueryFailed(int errorID,
			String errorDescription);

	public abstract void pointFeeBuySuccessed(int retValue);

	public abstract void pointFeeBuyFailed(int errorID,
			String errorDescription);

	/**
	 * Delivers the charge details as a raw Vector, so this interface does not fix its element
	 * type.
	 */
	public abstract void pointFeeQueryDetailChargeSuccessed(
			Vector result);

	public abstract void pointFeeQueryDetailChargeFailed(int errorID,
			String errorDescription);

	public abstract void pointFeeQueryDetailConsumeSuccessed(
			Vector result);

	public abstract void pointFeeQueryDetailConsumeFailed(int errorID,
			String errorDescription);

	public abstract void pointFeeReceiveContent(int msgID, String content);
}
