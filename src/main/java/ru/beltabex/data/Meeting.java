package ru.beltabex.data;

import org.json.JSONObject;

import ru.beltabex.data.user.AbstractUser;

/**
 * A published meeting: whom its author looks for (sex, ages) and a description. parentUser is the
 * author: an OtherUser, or the User for the current user's own meetings.
 */
public class Meeting {
	public String id;
	public long userId;
	public String sexType;
	public int ageFrom;
	public int ageTo;
	public String description = "";
	public AbstractUser parentUser;

	/**
	 * Absent keys give "" for strings and 0 for numbers. parentUser is not set here.
	 */
	public void initMeeting(JSONObject obj) {
		id = obj.optString("id");
		userId = obj.optLong("user_id");
		sexType = obj.optString("gender");
		ageFrom = obj.optInt("age_from");
		ageTo = obj.optInt("age_to");
		description = obj.optString("description", "");
	}
}
