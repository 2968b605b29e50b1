/*
 * Runs a points-billing session over HTTP. Each public open* call sends its request at once after
 * a successful login. Before that, it records the wanted operation in m_status, sends a GET login,
 * and replays the operation once the login succeeds. Every request goes through a fresh
 * Communicator with a CommInfo whose callback returns the response here, where handleData reads
 * hRet and status and picks success or failed. A successful charge or buy is followed by a balance
 * query, and the balance goes to the listener method that matches m_status.
 */
package melvaNia.cmgp.point;

import melvaNia.common.CallBack;
import melvaNia.common.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class CMPointFeeManager implements CallBack {
	public static final boolean _IS_TEST = false;
	
	/**
	 * Login base address; the constructor appends the query string, so the login is sent as a GET
	 * with an empty body.
	 */
	private static final String HOMEURL = "http://billing.example/bizcontrol/LoginOnlineGame?";
	
	/**
	 * The POST endpoints; createNewCommen appends key and userid taken from the login reply.
	 */
	private static final String CHARGEURL = "http://203.0.113.10:80/bizcontrol/ChargeUp.php";
	private static final String QUERYURL = "http://203.0.113.10:80/bizcontrol/QueryBalance.php";
	private static final String BUYURL = "http://203.0.113.10:80/bizcontrol/BuyGameTool.php";
	private static final String DETAIL_CONSUME_URL = "http://203.0.113.10:80/bizcontrol/QueryConsumeRecord.php";

	private static final String XMLAHEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/**
	 * Request codes, stored both in m_status (the operation the caller asked for) and in
	 * m_curCommon (the request now in flight).
	 */
	protected static final int COMMON_LOGIN = 1;
	protected static final int COMMON_CHARGE = 2;
	protected static final int COMMON_QUERY = 3;
	protected static final int COMMON_BUY = 4;
	protected static final int COMMON_DETAIL_CHARGE = 5;
	protected static final int COMMON_DETAIL_CONSUME = 6;

	/**
	 * Operation the caller asked for; failed and the final balance report are routed by this
	 * value, not by m_curCommon.
	 */
	private int m_status;
	/**
	 * Request whose reply handleData is about to parse; it decides between the login format and
	 * the XML format.
	 */
	private int m_curCommon;
	/**
	 * Set to true after the first successful login, and it is not reset anywhere here, so later
	 * calls skip the login.
	 */
	private boolean m_bloginSuccessed;
	/**
	 * Charge amount held across the login round trip so that loginSuccessedCommon can replay
	 * openChargeComm.
	 */
	private int record_charge;
	/**
	 * Balance text from the last balance reply, with any fractional part dropped; success parses
	 * it to int.
	 */
	private String m_point;

	private String charge;

	private String sender;
	private String userIdType; // 用户标识类型
	private String channelId4;
	private String channelId8;
	private String cpId; //CP标识ID	
	private String cpServiceId; // cp业务ID 
	private String consumeCode; // 消费代码
	
	private CMPointFeeListener m_listener;
	private Communicator m_comm = null;
	private CommInfo m_commInfo = null;

	/**
	 * Filled from the login reply and sent in every later URL and body.
	 */
	private String m_userId = "";
	private String m_key = "";
	private String m_url;
	private String m_body;

	/**
	 * Detail-query arguments, kept so they survive the login round trip and the replay.
	 */
	private String m_queryRange = "";
	private String m_queryType = "";
	private String m_queryDate = "";

	/**
	 * Shared instance created lazily by openPointFeeManager.
	 */
	static CMPointFeeManager _INSTANCE;

	/**
	 * 静态工厂方法，返回积分计费库管理类的唯一实例。
	 * 
	 * @param main
	 *            参数1: MIDlet，J2ME的主类
	 * @param listener
	 *            参数2:CMPointFeeManager的listener，管理程序必须先实现该监听器接口，用于监听结果。
	 * @return CMPointFeeManager
	 */
	public static CMPointFeeManager openPointFeeManager(
			final MIDlet main, final CMPointFeeListener listener) {
		// Only the first call builds the instance; later calls get that same object, and their
		// MIDlet and listener are ignored.
		if (_INSTANCE==null) {
			_INSTANCE=new CMPointFeeManager(main,listener);
		}
		return _INSTANCE;
	}

	/**
	 * Reads the account identifiers from the application descriptor properties, then builds the
	 * login URL once. That URL uses a fixed sender value, while the XML bodies use the Sender
	 * property.
	 */
	public CMPointFeeManager(final MIDlet _main, final CMPointFeeListener listener) {
		String _sender = Utils.getJarPropertyValue(_main, "Sender");
		String _userIdType = Utils.getJarPropertyValue(_main, "UserIdType");
		String _cpId = Utils.getJarPropertyValue(_main, "CpID");
		String _cpServiceId = Utils.getJarPropertyValue(_main, "CpServiceID");
		String _channelId8 = Utils.getJarPropertyValue(_main, "ChannelID8");
		String _channelId4 = Utils.getJarPropertyValue(_main, "ChannelID4");
		m_listener = listener;
		sender = _sender;
		userIdType = _userIdType;
		cpId = _cpId;
		cpServiceId = _cpServiceId;
		channelId4 = _channelId4;
		channelId8 = _channelId8;
		StringBuffer url = new StringBuffer();
		url.append(HOMEURL);
		url.append("sender=");
		url.append("202");
		url.append("&cpId=");
		url.append(cpId);
		url.append("&cpServiceId=");
		url.append(cpServiceId);
		url.append("&fid=");
		url.append(channelId4);
		m_url = url.toString();
	}

	/**
	 * A new Communicator is made per request. The login uses method 0, which is GET.
	 */
	protected void openLoginComm() {
		m_comm = new Communicator();
		m_commInfo = new CommInfo(m_url, "", this, 0);
		m_curCommon = COMMON_LOGIN;
		m_comm.addRequest(m_commInfo);
	}

	public void openChargeComm(int _charge) {
		// With no login yet, the amount is only recorded; the charge code is built later, when
		// loginSuccessedCommon calls this method again.
		if (!m_bloginSuccessed) {
			m_status = COMMON_CHARGE;
			openLoginComm();
			record_charge = _charge;
			return;
		}
		// Builds a 12-character code for amounts 1 to 99. For example, 5 gives
		// "40012000"+"5"+"000" = "400120005000", and 12 gives "4001200"+"12"+"000" =
		// "400120012000".
		if (_charge <= 9) {
			charge = new StringBuffer().append("40012000").append(_charge)
					.append("000").toString();
		} else {
			charge = new StringBuffer().append("4001200").append(_charge)
					.append("000").toString();
		}
		createNewCommen(COMMON_CHARGE);
		m_status = COMMON_CHARGE;
	}

	public void openQueryComm() {
		if (!m_bloginSuccessed) {
			m_status = COMMON_QUERY;
			openLoginComm();
			return;
		}
		createNewCommen(COMMON_QUERY);
		m_status = COMMON_QUERY;
	}

	public void openBuyComm(String _consumeCode) {
		consumeCode = _consumeCode;
		if (!m_bloginSuccessed) {
			m_status = COMMON_BUY;
			openLoginComm();
			return;
		}
		createNewCommen(COMMON_BUY);
		m_status = COMMON_BUY;
	}

	public void openDetailChargeComm(String queryRange, String queryType,
			String queryDate) {
		m_queryRange = queryRange;
		m_queryType = queryType;
		m_queryDate = queryDate;
		if (!m_bloginSuccessed) {
			m_status = COMMON_DETAIL_CHARGE;
			openLoginComm();
			return;
		}
		createNewCommen(COMMON_DETAIL_CHARGE);
		m_status = COMMON_DETAIL_CHARGE;
	}
	
	public void openDetailConsumeComm(String queryRange, String queryType,
			String queryDate) {
		m_queryRange = queryRange;
		m_queryType = queryType;
		m_queryDate = queryDate;
		if (!m_bloginSuccessed) {
			m_status = COMMON_DETAIL_CONSUME;
			openLoginComm();
			return;
		}
		createNewCommen(COMMON_DETAIL_CONSUME);
		m_status = COMMON_DETAIL_CONSUME;
	}

	/**
	 * Formats the local time as a 14-digit yyyyMMddHHmmss string.
	 */
	private String getCurTime() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		StringBuffer buffer = new StringBuffer();
		buffer.append(year);
		// Calendar months start at 0, so 1 is added. Each field below 10 gets a leading zero to
		// keep its width at two digits.
		if ((month + 1) <= 9) {
			buffer.append(0);
		}
		buffer.append(month + 1);
		if (day <= 9) {
			buffer.append(0);
		}
		buffer.append(day);
		if (hour <= 9) {
			buffer.append(0);
		}
		buffer.append(hour);
		if (minute <= 9) {
			buffer.append(0);
		}
		buffer.append(minute);
		if (second <= 9) {
			buffer.append(0);
		}
		buffer.append(second);
		return buffer.toString();
	}

	/**
	 * Builds the URL from the session key and user id and an XML body for the given request, then
	 * queues it as a POST (method 1). It also updates m_url, m_body and m_curCommon, which the
	 * reply parser relies on.
	 */
	private void createNewCommen(final int common) {
		m_comm = new Communicator();
		StringBuffer url = new StringBuffer();
		switch (common) {
		case COMMON_CHARGE:
			url.append(CHARGEURL);
			url.append("?key=");
			url.append(m_key);
			url.append("&userid=");
			url.append(m_userId);
			m_url = url.toString();
			// For a charge, the cpServiceId element carries the code built by openChargeComm and
			// the cpId is a fixed literal, not the configured cpId.
			m_body = new StringBuffer()
					.append(XMLAHEAD)
					.append("<request>\n<msgType>ChargeUpReq</msgType>\n")
					.append("<sender>").append(sender).append("</sender>\n")
					.append("<userIdType>").append(userIdType).append(
							"</userIdType>\n")
					.append("<userLabel>").append(m_userId).append(
							"</userLabel>\n")
					.append("<channelId>").append(channelId8).append(
							"</channelId>\n").append("<cpId>").append("701001")
					.append("</cpId>\n")
					.append("<cpServiceId>").append(charge).append(
							"</cpServiceId>\n").append("</request>").toString();
			m_curCommon = COMMON_CHARGE;
			break;
		case COMMON_QUERY:
			url.append(QUERYURL);
			url.append("?key=");
			url.append(m_key);
			url.append("&userid=");
			url.append(m_userId);
			m_url = url.toString();

			m_body = new StringBuffer().append(XMLAHEAD).append(
					"<request>\n<msgType>QueryBalanceReq</msgType>\n").append(
					"<sender>").append(sender).append("</sender>\n").append("<userIdType>").append(
					userIdType).append("</userIdType>\n").append("<userLabel>")
					.append(m_userId)
					.append("</userLabel>\n")
					.append("<channelId>").append(channelId8).append(
							"</channelId>\n").append("</request>").toString();
			m_curCommon = COMMON_QUERY;
			break;
		case COMMON_BUY:
			url.append(BUYURL);
			url.append("?key=");
			url.append(m_key);
			url.append("&userid=");
			url.append(m_userId);
			m_url = url.toString();
			// A purchase sends the configured cpId and cpServiceId together with the consume code
			// given to openBuyComm.
			m_body = new StringBuffer().append(XMLAHEAD).append(
					"<request>\n<msgType>BuyGameToolReq</msgType>\n").append(
					"<sender>").append(sender).append("</sender>\n").append("<userId>")
					.append(m_userId).append("</userId>\n").append("<fid>")
					.append(channelId4).append("</fid>\n").append("<cpId>")
					.append(cpId).append("</cpId>\n").append(
							"<cpServiceId>").append(cpServiceId).append(
							"</cpServiceId>\n").append("<consumeCode>").append(
							consumeCode).append("</consumeCode>\n").append(
							"</request>").toString();
			m_curCommon = COMMON_BUY;
			break;
		// The charge-history and consume-history requests send the same URL and body. Only the
		// success parser differs: parseXmlChargeList or parseXmlConsumeList.
		case COMMON_DETAIL_CHARGE:
			url.append(DETAIL_CONSUME_URL);
			url.append("?key=");
			url.append(m_key);
			url.append("&userid=");
			url.append(m_userId);
			m_url = url.toString();
			m_body = new StringBuffer().append(XMLAHEAD).append(
					"<request>\n<msgType>QueryConsumeRecordReq</msgType>\n")
					.append("<queryRange>").append(m_queryRange).append(
							"</queryRange>\n").append("<queryType>").append(
							m_queryType).append("</queryType>\n").append(
							"<sender>").append(sender).append("</sender>\n").append(
							"<channelId></channelId>\n").append("<userIdType>")
					.append(userIdType).append("</userIdType>\n").append(
							"<userLabel>").append(m_userId).append(
							"</userLabel>\n").append("<queryMonth>").append(
							m_queryDate).append("</queryMonth>\n").append(
							"<payType>3</payType>\n")
					.append("<cpServiceId>").append(cpServiceId).append(
							"</cpServiceId>\n").append("<packageId></packageId>\n")
					.append("<cpId></cpId>\n").append("</request>").toString();
			m_curCommon = COMMON_DETAIL_CHARGE;
			break;
		case COMMON_DETAIL_CONSUME:
			url.append(DETAIL_CONSUME_URL);
			url.append("?key=");
			url.append(m_key);
			url.append("&userid=");
			url.append(m_userId);
			m_url = url.toString();
			m_body = new StringBuffer().append(XMLAHEAD).append(
					"<request>\n<msgType>QueryConsumeRecordReq</msgType>\n")
					.append("<queryRange>").append(m_queryRange).append(
							"</queryRange>\n").append("<queryType>").append(
							m_queryType).append("</queryType>\n").append(
							"<sender>").append(sender).append("</sender>\n").append(
							"<channelId></channelId>\n").append("<userIdType>")
					.append(userIdType).append("</userIdType>\n").append(
							"<userLabel>").append(m_userId).append(
							"</userLabel>\n").append("<queryMonth>").append(
							m_queryDate).append("</queryMonth>\n").append(
							"<payType>3</payType>\n")
					.append("<cpServiceId>").append(cpServiceId).append(
							"</cpServiceId>\n").append("<packageId></packageId>\n")
					.append("<cpId></cpId>\n").append("</request>").toString();
			m_curCommon = COMMON_DETAIL_CONSUME;
			break;

		default:
			break;
		}

		m_commInfo = new CommInfo(m_url, m_body, this, 1);
		// Echoes the full request to the listener with status 0 before it is queued.
		m_listener.pointFeeReceiveContent(0,m_url+m_body);
		m_comm.addRequest(m_commInfo);
	}

	/**
	 * Aborts the running Communicator. Every reply path calls this before reporting or starting
	 * the next request.
	 */
	private void closeComm() {
		if (m_comm!=null){
			m_comm.abort();
			m_comm=null;
		}
	}

	/**
	 * A byte array is the response body. Any other object is treated as a network failure after
	 * its text is echoed. Exceptions thrown while parsing, such as a non-numeric hRet, also end in
	 * failed(-2).
	 */
	public void callBack(final Object obj) {
		try {
			if (obj instanceof byte[] ) {
				m_listener.pointFeeReceiveContent(m_status,
						new String((byte[]) ((byte[]) obj), "UTF-8"));
				handleData((byte[]) ((byte[]) obj));
			} else {
				
				m_listener.pointFeeReceiveContent(m_status,obj.toString() );
				handleException(obj);
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * The login reply is read as "name=value" lines ending in "\r"; other replies are read as XML
	 * elements. The offsets added to each index are the lengths of the markers, so "userId=" gives
	 * +7 and "<status>" gives +8.
	 */
	private void handleData(final byte[] data) {

		String xmlText="";
		try {
			xmlText = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		int pos, pos2, nh1 = -1, nh2 = -1, nh11 = 0, nh22 = 0;
		if (m_curCommon == COMMON_LOGIN) {
			pos = xmlText.indexOf("userId=");
			pos2 = xmlText.indexOf("\r", pos);
			m_userId = xmlText.substring(pos + 7, pos2).trim();
			pos = xmlText.indexOf("key=");
			pos2 = xmlText.indexOf("\r", pos);
			m_key = xmlText.substring(pos + 4, pos2).trim();
			nh1 = xmlText.indexOf("hRet=");
			nh11 = xmlText.indexOf("\r", nh1);
			nh2 = xmlText.indexOf("status=");
			nh22 = xmlText.indexOf("\r", nh2);
		} else {
			nh1 = xmlText.indexOf("<hRet>");
			nh11 = xmlText.indexOf("</hRet>", nh1);
			nh2 = xmlText.indexOf("<status>");
			nh22 = xmlText.indexOf("</status>", nh2);
		}
		// For a balance reply, the point value is cut at its first dot, so "120.50" becomes "120".
		if (m_curCommon == COMMON_QUERY) {
			pos = xmlText.indexOf("<point>");
			pos2 = xmlText.indexOf("</point>", pos);
			m_point = xmlText.substring(pos + 7, pos2).trim();
			pos = m_point.indexOf(".");
			if (pos > 0) {
				m_point = m_point.substring(0, pos);
			}
		}
		// A reply that lacks the hRet or status marker is reported as a bad response with code -1.
		if (nh1 < 0 || nh2 < 0) {
			failed(-1, "联网返回参数不正确");
		} else {
			String hRet = "", status = "";
			if (m_curCommon == COMMON_LOGIN) {
				hRet = xmlText.substring(nh1 + 5, nh11).trim();
				status = xmlText.substring(nh2 + 7, nh22).trim();
			} else {
				hRet = xmlText.substring(nh1 + 6, nh11).trim();
				status = xmlText.substring(nh2 + 8, nh22).trim();
			}
			// hRet 0 means success. hRet 1 passes the server status and its PointStatusCode text
			// on to failed. Any other value counts as a bad response.
			int iRet = Integer.parseInt(hRet);
			int iStatus = Integer.parseInt(status);
			String backRet = PointStatusCode.getStatusCodeInfo(iRet, iStatus);
			if (iRet == 0) {
				success(xmlText);
			} else if (iRet == 1) {
				failed(iStatus, backRet);
			}else {
				failed(-1, "联网返回参数不正确");
			}
		}
	}

	private void handleException(final Object object) {
		failed(-2, "联网失败，网络出现异常!");
	}

	/**
	 * Replays the operation recorded in m_status, using the arguments kept in fields, now that the
	 * login is done.
	 */
	private void loginSuccessedCommon() {
		switch (m_status) {
		case COMMON_CHARGE:
			openChargeComm(record_charge);
			break;
		case COMMON_QUERY:
			openQueryComm();
			break;
		case COMMON_BUY:
			openBuyComm(consumeCode);
			break;
		case COMMON_DETAIL_CHARGE:
			openDetailChargeComm(m_queryRange, m_queryType, m_queryDate);
			break;
		case COMMON_DETAIL_CONSUME:
			openDetailConsumeComm(m_queryRange, m_queryType, m_queryDate);
			break;
		}
	}

	private void success(final String xml) {
		int p;
		switch (m_curCommon) {
		case COMMON_LOGIN:
			closeComm();
			m_bloginSuccessed = true;
			loginSuccessedCommon();
			break;
		case COMMON_DETAIL_CHARGE:
			closeComm();
			Vector list1=parseXmlChargeList(xml);
			m_listener.pointFeeQueryDetailChargeSuccessed(list1);
			break;
		case COMMON_DETAIL_CONSUME:
			closeComm();
			Vector list2 = parseXmlConsumeList(xml);
			m_listener.pointFeeQueryDetailConsumeSuccessed(list2);
			break;
		// After a charge or a purchase the new balance is fetched, and the balance reply reports
		// success.
		case COMMON_BUY:
		case COMMON_CHARGE:
			closeComm();
			createNewCommen(COMMON_QUERY);
			break;
		case COMMON_QUERY:
			closeComm();
			if (m_listener != null) {
				p = Integer.parseInt(m_point);
				// The balance goes to the callback for the operation that started the chain, so a
				// charge ends in pointFeeChargeSuccessed.
				switch (m_status) {
				case COMMON_CHARGE:
					m_listener.pointFeeChargeSuccessed(p);
					break;
				case COMMON_BUY:
					m_listener.pointFeeBuySuccessed(p);
					break;
				case COMMON_QUERY:
					m_listener.pointFeeQuerySuccessed(p);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Turns each recordSchema into one numbered line "n、date，channel，name。". With no records, the
	 * result is a single line saying there is no charge history.
	 */
	private Vector parseXmlChargeList(final String xml){
		Vector elements=new Vector(40,1);
		String consumerSchema;
		String channel;
		String chargeList=find(xml,"<recordSchema>","</recordSchema>",0);
		StringBuffer buff;
		if (chargeList.length()>0) {
			int inx=0;
			// inx counts the records already read, so find skips that many matches, and the loop
			// stops when find returns an empty string.
			while ((consumerSchema=find(xml,"<recordSchema>","</recordSchema>",inx)).length()>0) {
				String date=find(consumerSchema,"<date>","</date>",0);
				String price=find(consumerSchema,"<cpServiceName>","</cpServiceName>",0);
				channel=find(consumerSchema,"<channelName>","</channelName>",0);
				buff=new StringBuffer();
				buff.append(inx+1).append("、").append(date).append("，").append(channel).append("，")
				.append(price).append("。");
				elements.addElement(buff.toString());
				inx++;
			}			
		}else{
			elements.addElement("无充值历史记录。");
		}
		return elements;
	}
	private Vector parseXmlConsumeList(final String xml){
		Vector elements=new Vector(40,1);
		String consumerSchema;
		String point;
		String chargeList=find(xml,"<recordSchema>","</recordSchema>",0);
		StringBuffer buff;
		if (chargeList.length()>0) {
			int inx=0;
			while ((consumerSchema=find(xml,"<recordSchema>","</recordSchema>",inx)).length()>0) {
				String date=find(consumerSchema,"<date>","</date>",0);
				String price=find(consumerSchema,"<cpServiceName>","</cpServiceName>",0);
				// The consume list shows the payValue points in place of the channel name.
				point=find(consumerSchema,"<payValue>","</payValue>",0);
				buff=new StringBuffer();
				buff.append(inx+1).append("、").append(date).append("，").append(price).append("，")
				.append("消费").append(point).append("点。");
				elements.addElement(buff.toString());
				inx++;
			}			
		}else{
			elements.addElement("无消费历史记录。");
		}
		return elements;
	}
	/**
	 * Prefixes the message with a status label and routes it by m_status. Code -1 means a bad
	 * response and -2 means a network exception; other codes come from the server.
	 */
	private void failed(final int status,final String info) {
		closeComm();
		StringBuffer result=new StringBuffer(" 状态:");
		result.append(info);
		switch (m_status) {
		case COMMON_CHARGE:
			m_listener.pointFeeChargeFailed(status, result.toString());
			break;
		case COMMON_QUERY:
			m_listener.pointFeeQueryFailed(status, result.toString());
			break;
		case COMMON_BUY:
			m_listener.pointFeeBuyFailed(status, result.toString());
			break;
		case COMMON_DETAIL_CHARGE:
			m_listener.pointFeeQueryDetailChargeFailed(status, result
					.toString());
			break;
		case COMMON_DETAIL_CONSUME:
			m_listener.pointFeeQueryDetailConsumeFailed(status, result
					.toString());
			break;
		}
	}

	/**
	 * Drops the listener reference. The balance-success path checks for null before it reports.
	 */
	public void closeListener() {
		if (m_listener != null) {
			m_listener = null;
		}
	}
	/**
	 * 在str中查找第from个（从0开始）以lsem开头、以rsem结尾的片段，
	 * 返回两者之间的内容。
	 * 例如对含多条<recordSchema>的xml，find(xml,"<date>","</date>",1)返回第二条记录的日期。
	 * 
	 * @return 失败时返回空串。
	 */
	private String find(String str, String lsem, String rsem, int from) {
		String seg = "";
		int lp;
		int rp;
		int start = 0;
		// The end marker is searched only after the start marker, and the next search begins after
		// the end marker, so matches never overlap.
		while (true) {
			if ((lp = str.indexOf(lsem, start)) == -1
					|| (rp = str.indexOf(rsem, lp + lsem.length())) == -1)
				break;
			// from counts down once per match. With from=1, the first match leaves 0 and is
			// skipped, and the second leaves -1 and is returned.
			if (--from < 0) {
				seg = str.substring(lp + lsem.length(), rp);
				break;
			}
			start = rp + rsem.length();
		}
		return seg;
	}
}
