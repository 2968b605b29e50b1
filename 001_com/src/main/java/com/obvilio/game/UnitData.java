package com.obvilio.game;

import com.obvilio.script.Script;
import com.obvilio.util.StreamReader;

import java.io.InputStream;

/**
 * Holds one map unit read from a stream: an actor when the picture id is non-negative, otherwise a
 * captor area. Only the fields of that kind are allocated; the others stay null.
 */
public class UnitData {
	private boolean						_isValidFlag;
	private int								_id;
	private int								_x;
	private int								_y;
	private int								_picId;

	// check the data of actor
	private static final int	C_VALID_CHECK_NUM		= 3;
	private boolean[]					_checkFlag;
	private byte[]						_checkValue;
	private static final int	C_CHECK_KIND_GREATER	= 0;
	private static final int	C_CHECK_KIND_EQUAL	= 1;
	private static final int	C_CHECK_KIND_LESS		= 2;

	// the data of actor
	private byte[]						_actorData;
	private static final int	ACTOR_DATA_NUM		= 5;
	private static final int	ACTOR_INIT_ACTION_INDEX_DATA_POS	= 0;
	private static final int	ACTOR_THROUGH_FLAG_DATA_POS	= 1;
	private static final int	ACTOR_GLOBAL_DATA_POS	= 2;
	private static final int	ACTOR_X_FLIP_DATA_POS	= 3;
	private static final int	ACTOR_Y_FLIP_DATA_POS	= 4;

	// the data of captor
	private short[]						_captorData;
	private static final int	CAPTOR_DATA_NUM				= 4;
	public static final int		CAPTOR_LEFT_DATA_POS		= 0;
	public static final int		CAPTOR_RIGHT_DATA_POS	= 1;
	public static final int		CAPTOR_TOP_DATA_POS		= 2;
	public static final int		CAPTOR_BOTTOM_DATA_POS	= 3;

	private int								_eventSpringKind;
	private static final int	MAX_UNIT_PARAMETER_NUM				= 6;
	private byte[]						_parameter;

	private ScriptUnit[]				_scriptData;
	private ScriptUnit					_curScriptData;
	private int								_curScriptDataIndex;

	private boolean						_updateFlag;

	/**
	 * Decide whether this object is available.
	 * 
	 * This function is exclusive use where by actor is displayed, except
	 * this case, <code>isInvalid()</code> is more useful.
	 * 
	 * @return boolean - The state of sign.
	 */
	public final boolean isValid() {
		return _isValidFlag;
	}

	/**
	 * Decide whether this object is unavailable.
	 * 
	 * The invisible actor and the captor are considered as unavailable state.
	 * 
	 * @return boolean - whether this object is unavailable
	 */
	public final boolean isInvalid() {
		return !_isValidFlag;
	}

	/**
	 * Set the state of this object to unavailable.
	 */
	public final void setInvalid() {
		_isValidFlag = false;
	}

	/**
	 * Set the state of this object to available.
	 */
	public final void setValid() {
		_isValidFlag = true;
	}

	/**
	 * Decide whether actor is in the display scope.
	 * 
	 * @return boolean - The state of sign.
	 */
	public final boolean isValidActor() {
		int[] tmpScenario = RoleTeamData.getInstance().getScenario();

		// Each enabled slot compares the first scenario value with its own byte, and the slot
		// index picks the comparison: 0 greater, 1 equal, 2 less. All enabled checks must pass,
		// and with none enabled the actor is shown. Only actors allocate _checkFlag.
		for (int i = 0; i < C_VALID_CHECK_NUM; i++) {
			if (_checkFlag[i] == true) {
				if (isSuccessCheck(tmpScenario[0], _checkValue[i], i) == false) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * kind is also the slot index; any value other than the three check constants fails.
	 */
	private final boolean isSuccessCheck(int src, int dst, int kind) {
		switch (kind) {
		case C_CHECK_KIND_GREATER:
			return (src > dst ? true : false);
		case C_CHECK_KIND_EQUAL:
			return (src == dst ? true : false);
		case C_CHECK_KIND_LESS:
			return (src < dst ? true : false);
		default:
			return false;
		}
	}

	/**
	 * Get the data of the area.
	 * 
	 * When exist some position which has the data of the area, trigger event.
	 * 
	 * @return short[] - the data of the area
	 */
	public final short[] getArea() {
		return _captorData;
	}

	/**
	 * Turns offsets read from the stream into map coordinates, so call it only once; e.g. x 100
	 * and left -8 gives left 92. Compound assignment narrows the sum back to short.
	 */
	private final void calculateCaptorArea() {
		_captorData[CAPTOR_LEFT_DATA_POS] += _x;
		_captorData[CAPTOR_RIGHT_DATA_POS] += _x;
		_captorData[CAPTOR_TOP_DATA_POS] += _y;
		_captorData[CAPTOR_BOTTOM_DATA_POS] += _y;
	}

	/**
	 * Get the condition of Captor.
	 * 
	 * @return int
	 */
	public final int GetTriggerKind() {
		return _eventSpringKind;
	}

	/**
	 * Get parameters to carry out the event of Captor.
	 * 
	 * @return byte[] - array about parameters
	 */
	public final byte[] getParameter() {
		return _parameter;
	}

	public final void setUpdateFlag() {
		_updateFlag = true;
	}

	/**
	 * Reselection runs only after setUpdateFlag, so the choice and its isSuccess results stay
	 * cached until the next flag. The highest prior wins, an earlier unit keeps a tie, and a prior
	 * of -1 or less is never picked.
	 */
	private final void updateScript() {
		if (_updateFlag) {
			_updateFlag = false;

			_curScriptData = null;
			byte tmpPrior = -1;
			int tmpLength = _scriptData.length;

			for (int i = 0; i < tmpLength; i++) {
				if (_scriptData[i].getPrior() > tmpPrior && _scriptData[i].isSuccess()) {
					tmpPrior = _scriptData[i].getPrior();
					_curScriptData = _scriptData[i];
					_curScriptDataIndex = i;
				}
			}
		}
	}

	/**
	 * An empty script list is reported as null, the same as none.
	 */
	public ScriptUnit[] getScriptUnit() {
		ScriptUnit[] data = null;
		
		if (_scriptData != null && _scriptData.length != 0) {
			data = _scriptData;
		}
		
		return data;
	}
	
	/**
	 * 得到下个脚本的提示标志
	 * 
	 * @return
	 */
	public final int getTipInfo() {
		updateScript();

		// -1 means no script unit currently qualifies.
		return (_curScriptData == null ? -1 : _curScriptData.getFlag());
	}

	/**
	 * 得到下个脚本数据
	 * 
	 * @return Script[]
	 */
	public final Script[] getScript() {
		updateScript();

		return (_curScriptData == null ? null : _curScriptData.getScript());
	}

	public final int getCurScriptDataIndex() {
		return _curScriptDataIndex;
	}

	public final int getId() {
		return _id;
	}

	public final int getPosX() {
		return _x;
	}

	public final int getPosY() {
		return _y;
	}

	public final int getActionIndex() {
		return _actorData[ACTOR_INIT_ACTION_INDEX_DATA_POS];
	}

	public final boolean isFlipX() {
		return (_actorData[ACTOR_X_FLIP_DATA_POS] == 1 ? true : false);
	}
	
	public final boolean isFlipY() {
		return (_actorData[ACTOR_Y_FLIP_DATA_POS] == 1 ? true : false);
	}

	public final int getPicId() {
		return _picId;
	}

	public static final UnitData produceUnitData(InputStream stream) {
		try {
			UnitData unitData = new UnitData();

			unitData._id = StreamReader.readInt(stream);
			unitData._x = StreamReader.readShort(stream);
			unitData._y = StreamReader.readShort(stream);
			unitData._picId = StreamReader.readShort(stream);

			// The stream layout branches on the picture id sign, so the fields must be read in
			// exactly this order.
			if (unitData._picId >= 0) {
				unitData._actorData = new byte[ACTOR_DATA_NUM];
				for (int i = 0; i < ACTOR_DATA_NUM; i++) {
					unitData._actorData[i] = StreamReader.readByte(stream);
				}

				unitData._checkFlag = new boolean[C_VALID_CHECK_NUM];
				unitData._checkValue = new byte[C_VALID_CHECK_NUM];

				for (int i = 0; i < C_VALID_CHECK_NUM; i++) {
					unitData._checkFlag[i] = StreamReader.readBoolean(stream);
					// A check byte follows only when its flag is set.
					if (unitData._checkFlag[i]) {
						unitData._checkValue[i] = StreamReader.readByte(stream);
					}
				}
			} else {
				unitData._captorData = new short[CAPTOR_DATA_NUM];
				for (int i = 0; i < CAPTOR_DATA_NUM; i++) {
					unitData._captorData[i] = StreamReader.readShort(stream);
				}
				unitData.calculateCaptorArea();
			}

			unitData._eventSpringKind = StreamReader.readByte(stream);
			// The six-byte parameter block is optional; without it getParameter returns null.
			if (StreamReader.readBoolean(stream)) {
				unitData._parameter = new byte[MAX_UNIT_PARAMETER_NUM];
				for (int i = 0; i < MAX_UNIT_PARAMETER_NUM; i++) {
					unitData._parameter[i] = StreamReader.readByte(stream);
				}
			}

			// The count is a signed byte; a negative value throws, and any exception here yields
			// null after printing the trace.
			int tmpNum = StreamReader.readByte(stream);
			unitData._scriptData = new ScriptUnit[tmpNum];
			for (int i = 0; i < tmpNum; i++) {
				unitData._scriptData[i] = ScriptUnit.produceScriptUnit(stream);
			}

			// Makes the first getScript or getTipInfo call choose a script unit.
			unitData.setUpdateFlag();

			return unitData;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The private constructor of UnitData.
	 * 
	 * The built function of UnitData is not open to the public, cause you must
	 * provide InputStream to generate it. You can use
	 * <code>produceUnitData</code> instead of that function.
	 * 
	 * @see com.obvilio.game.UnitData#produceUnitData(InputStream)
	 */
	private UnitData() {
		super();
	}

}
