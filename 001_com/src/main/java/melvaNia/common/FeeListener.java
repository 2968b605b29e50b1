package melvaNia.common;

/** 计费监听器。
 *
 *  计费处理完成或失败时，相关结果将通过监听器接口返回给用户。 */
public interface FeeListener {

	/** 计费成功。
	 *
	 *	@param type 支付方式常量。
	 *	@param content 计费返回信息
	 */
	void feeSuccessed(int type, String content);

	/** 计费失败。
	 *
	 *	@param type 支付方式常量。
	 *  @param code_or_money 计费失败信息。
	 */
	void feeFailed(int type, String code_or_money);

	/** 订购内容处理结构。
	 *
	 *	@param getCodeType 支付类型，详见{@link #feeSuccessed(int, String)}
	 *	@param content 订购到的内容
	 */
	void receivedContent(int getCodeType, String content);

}
