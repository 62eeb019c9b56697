/*
 * Carries the outcome of a server call: an error code, its text, the raw response string, and
 * parsed JSON for the response and for actions. Every constructor derives ok from errno, and ok is
 * true only for ERR_CODE_NONE. The no-argument constructor gives a success value with empty
 * strings and empty JSON objects; ChatMessage.initMessage returns this value. All fields are
 * final, so a response does not change after construction.
 */
package ru.beltabex.data;

import org.json.JSONObject;

public class ChocoResponse {
	
	/**
	 * These three codes lie outside the ERR_CODE_ constants. Like every nonzero code, each of them
	 * makes ok false.
	 */
	public static final int WORKS_ON_SERVER = 1000;
	public static final int CONNECTION_GONE = 100;
	public static final int UNKNOWN_ERROR = -1;
	// ошибок нет	
	public static final int ERR_CODE_NONE = 0;
	
	// страница, запрашиваемая клиентом, не существует (или удалена)
	public static final int ERR_CODE_NOT_FOUND = 3;             
	
	// нет прав на просмотр страницы
	public static final int ERR_CODE_ACCESS_DENIED = 7;
	
	public static final int ERR_CODE_INVALID_REQUEST = 8;
	
	// Неправильное значение параметра метода
	public static final int ERR_CODE_INVALID_PARAM = 9;
	
	public static final int ERR_CODE_OPERATION_NOT_PERMITTED = 10;
	
	// клиент заблокирован
	public static final int ERR_CODE_BLOCKED = 11;
	
	public static final int ERR_CODE_VIP_REQUIRED = 12;	                 // требуется вип-статус
	
	public static final int ERR_CODE_DELETED = 15;						 // сам клиент помечен на удаление
	public static final int ERR_CODE_TARGET_BLOCKED = 16;		         // собеседник заблокирован
	public static final int ERR_CODE_TARGET_DELETED = 17;		         // собеседник помечен на удаление
	public static final int ERR_CODE_PAYMENT_REQUIRED = 18;		         // пользователю необходимо подключить платную услугу	
	public static final int ERR_CODE_ALREADY_EXISTS = 19;
	public static final int ERR_CODE_PARTYMEET_REQUIRED  = 20;			 // необходимо участие в вечеринке
	public static final int ERR_CODE_IMAGE_TOO_SMALL  = 21;			 // изображение маленькое
	public static final int ERR_CODE_RATELIMIT = 22;					 // ratelimit от api
	public static final int ERR_CODE_GEO_NOT_FOUND = 23;
	public static final int ERR_CODE_INVALID_PAYMENT = 24;
	public static final int ERR_CODE_PAYMENT_FOR_SPOTLIGHT_REQUIRED = 25;
	public static final int ERR_CODE_PROFILE_PHOTO_IS_ABSENT = 26;
	
	
	public static final int ERR_CODE_INTERNAL_SERVER_ERROR = 500;
	
		
	public final boolean ok;
	public final int errno;
	public final CharSequence strErr;
	public final String strServerResponse;	
	public final JSONObject jsResponse;
	public final JSONObject jsActions;
	
	/**
	 * Without JSON arguments, both JSON fields get fresh empty objects, so they are never null
	 * from this constructor.
	 */
	public ChocoResponse (final int errno, final CharSequence err, final String strResponse){
		this.errno = errno;
		this.strErr =  err;
		this.ok = (errno == ERR_CODE_NONE);
		this.strServerResponse = strResponse;
		this.jsResponse = new JSONObject();
		this.jsActions = new JSONObject();
	}
	
	/**
	 * The given JSON objects are stored as passed, not copied, and ok still comes from errno
	 * alone.
	 */
	public ChocoResponse (final int errno, final CharSequence err, final String strResponse, final JSONObject jsResponse,final JSONObject jsActions){
		this.errno = errno;
		this.strErr =  err;
		this.ok = (errno == ERR_CODE_NONE);
		this.strServerResponse = strResponse;
		this.jsResponse = jsResponse;
		this.jsActions = jsActions;		
	}
	
	public ChocoResponse(){
		this.errno = ERR_CODE_NONE;
		this.ok = true;
		this.strErr = "";
		this.strServerResponse = "";
		this.jsResponse = new JSONObject();
		this.jsActions = new JSONObject();
	}
	
	/**
	 * Hashes only errno, ok and strErr, the same fields that equals compares. 1231 and 1237 are
	 * the values Boolean.hashCode uses for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + errno;
		result = prime * result + (ok ? 1231 : 1237);
		result = prime * result
				+ ((strErr == null) ? 0 : strErr.hashCode());
		return result;
	}

	/**
	 * Two responses are equal when errno, ok and strErr match; the raw response and the JSON
	 * fields are ignored. strErr is compared with CharSequence equals, so a String and a
	 * non-String CharSequence holding the same text are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChocoResponse other = (ChocoResponse) obj;
		if (errno != other.errno)
			return false;
		if (ok != other.ok)
			return false;
		if (strErr == null) {
			if (other.strErr != null)
				return false;
		} else if (!strErr.equals(other.strErr))
			return false;
		return true;
	}	
}
