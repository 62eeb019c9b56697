/*
 * Represents one chat message as a row of the chat_message table and builds it from server JSON.
 * initMessage parses the direction, id, time and text. When the text carries an embedded object,
 * getAttach and initAttach rebuild attachList, and addAttach and setAttachDependedString build
 * attachDependMsg, the readable text that replaces an empty message. Only attachData is persisted
 * for attachments, so a message loaded from the database needs initORM to rebuild attachList.
 * getRelativeTime formats the stored time for display.
 */
package ru.beltabex.data;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.attach.AbstractAttach;
import ru.beltabex.data.attach.GiftAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.attach.PrivatePhotosAttach;
import ru.beltabex.data.attach.StickerAttach;
import ru.beltabex.data.attach.VideoAttach;
import ru.beltabex.data.attach.WinkAttach;
import ru.beltabex.data.user.OtherUser;
import ru.taboo.app.R;

@Table(name = "chat_message", id = "_id")
public class ChatMessage extends Model{
	public static final int MESSAGE_TYPE_IN = 0;
	public static final String MESSAGE_TYPE_IN_STR = "in";
	public static final int MESSAGE_TYPE_OUT = 1;
	public static final String MESSAGE_TYPE_OUT_STR = "out";
	
	public static final int MESSAGE_READ_STATUS_READED = 0;
	public static final int MESSAGE_READ_STATUS_NOT_READED = 1;
	
	/**
	 * muid, mid, type and otherUser form one unique group with REPLACE on conflict. Saving a
	 * message whose four values match an existing row replaces that row instead of adding another.
	 */
	@Column(name = "muid", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public long muid = -1;
	
	// номер сообщения
	@Column(name = "mid", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public long mid = -1;
	
	// время сообщения
	@Column(name = "timestamp")
	public long timestamp = -1;
	
	@Column(name = "type", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public int type = -1;
	
	/**
	 * Defaults to 1, which equals MESSAGE_READ_STATUS_NOT_READED.
	 */
	@Column(name = "isRead")
	public int isRead = 1;
	
	/**
	 * Holds the message time in whole seconds as a decimal string, derived from timestamp in
	 * initMessage. getRelativeTime parses it back, so it must hold a number before that call.
	 */
	@Column(name = "time")
	public String time = "";
	
	@Column(name = "date")
	public String date = "";

	// текст сообщения
	@Column(name = "message")
	public String message = "";

	/**
	 * Reused by every getRelativeTime call, which overwrites its time twice. It is not a column.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * The attachment JSON as text. It is the only attachment data the database keeps, and initORM
	 * parses it back into attachList.
	 */
	@Column(name = "attachData")
	public String attachData;
	
	/**
	 * Not persisted; it is filled by initAttach, which clears it first.
	 */
	public ArrayList<AbstractAttach> attachList = new ArrayList<AbstractAttach>();
	
	public @Column(name="showRestrictions") boolean showRestrictions = false;
	
	public @Column(name = "photoIdToUpload") int photoIdToUpload = 0; 

	// ссылка на собеседника
	public @Column(index = true, name="otherUser", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE, onDelete = Column.ForeignKeyAction.CASCADE) OtherUser otherUser;
	
	public @Column(name = "lastSendingTryTime") long lastSendingTryTime;
	
	/**
	 * Readable text describing the attachment, set by setAttachDependedString. initMessage uses it
	 * as the message when the embedded object has no text of its own.
	 */
	public String attachDependMsg = "";
	public boolean isLoadingStub = false; 
	
	public @Column(name = "sendInProgress") boolean sendInProgress;
	public @Column(name = "sent") boolean sent;
	
	/**
	 * Both labels are read once, when the message is constructed, so they follow the locale in
	 * effect at that moment.
	 */
	private String today = ChocoApplication.getInstance().getString(R.string.str_today);
	private String yesterday = ChocoApplication.getInstance().getString(R.string.str_yesterday);
	
	/**
	 * The order of steps matters. type is set before the attachment is parsed because
	 * setAttachDependedString reads it, and attachDependMsg is filled only if otherUser was set
	 * before this call. Returns a default success response.
	 */
	public ChocoResponse initMessage(JSONObject obj) throws JSONException{
		String msg = obj.optString("message");
		
		type = "in".equals(obj.optString("type", MESSAGE_TYPE_IN_STR)) ? MESSAGE_TYPE_IN : MESSAGE_TYPE_OUT;
		
		try {
			// Text containing the __object: marker carries a JSON object. Every occurrence of the
			// marker is removed and the rest is parsed; on any error the trace is printed and the
			// raw text is kept.
			if (msg.contains("__object:")) {
				JSONObject attachObj = new JSONObject(msg.replace("__object:", ""));
				getAttach(attachObj);
				msg = attachObj.optString("message");
				if (msg==null || msg.isEmpty())
					msg = attachDependMsg;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both ids come from the same id field, and each is -1 when that field is absent.
		muid = obj.optLong("id", -1);
		mid = obj.optLong("id", -1);
		
		try{
			// A missing or unparsable created value falls back to the current time.
			Calendar aCal = ChocoApplication.getCalendarFromISO(obj.optString("created", ""));
			timestamp = aCal.getTimeInMillis();
		}catch(Exception e){
			timestamp = System.currentTimeMillis();
		}
		
		// Example: a timestamp of 90500 ms gives time "90", because the integer division drops the
		// milliseconds.
		time = String.valueOf(timestamp/1000);
		// Html.fromHtml decodes markup, so "a &amp; b" becomes "a & b".
		message = Html.fromHtml(msg).toString();
		
		return new ChocoResponse();
	}
	
	public void initLongPolMessage(JSONObject obj, boolean fromOpponent) throws JSONException{
		initMessage(obj);
	}
	
	private void getAttach(JSONObject attach){
		if (attach!=null){
			attachData = attach.toString();
			initAttach(attach);
		}
	}
	
	/**
	 * Rebuilds attachList from the stored attachData after a load. A null or empty value leaves
	 * the list untouched, and a parse error is only printed.
	 */
	public void initORM(){
		if (attachData!=null && attachData.length()>0){
			try{
				initAttach(new JSONObject(attachData));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void initAttach(JSONObject attach){
		// The list is cleared first, so each call replaces the attachments rather than adding to
		// them. A null or unrecognised attach leaves the list empty.
		attachList.clear();
		
		if (attach!=null){
			String attachType = attach.optString("obj_type");
			AbstractAttach newAttach = null;
			
			if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_PHOTO){ // photo
				String imgUrl = attach.optString("template_url", "");
				if (imgUrl.length()>0){
					// When photo_id is present, only a positive id yields an attachment, so
					// photo_id 0 gives none. When photo_id is absent, the attachment is built
					// without an id.
					if (attach.has("photo_id")){
						int photoId = attach.optInt("photo_id", 0);
						if (photoId>0){
							newAttach = new ImageAttach(imgUrl, photoId);
						}
					}else{
						newAttach = new ImageAttach(imgUrl);
					}
					if (newAttach!=null)
						((ImageAttach)newAttach).isHidden = attach.optBoolean("is_hidden", false);
				}
			} else if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_VIDEO){ // video
				String videoPreviewUrl = attach.optString("preview_url", "");
				final String videoUrl = attach.optString("url", "");
				Log.v("TEST","videoPreviewUrl:"+videoPreviewUrl);
				// Both the preview url and the video url are required. video_id follows the same
				// rule as photo_id.
				if (!videoPreviewUrl.isEmpty() && !videoUrl.isEmpty()){
					if (attach.has("video_id")){
						int videoId = attach.optInt("video_id", 0);
						if (videoId > 0) {
							newAttach = new VideoAttach(videoPreviewUrl, videoId, videoUrl);
						}
					} else {
						newAttach = new VideoAttach(videoPreviewUrl, videoUrl);
					}
				}
			} else if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_GIFT){ // gift
				String imgUrl = attach.optString("src", "");
				if (imgUrl.length()>0){
					if (attach.has("gift_id")){
						String giftId = attach.optString("gift_id", "");
						if (!giftId.isEmpty()){
							newAttach = new GiftAttach(giftId, imgUrl);
						}
						// A non-empty message overrides the attachment built just above. Example:
						// gift_id "" with message "hi" skips the first constructor but still
						// yields GiftAttach("", src, "hi").
						String message = attach.optString("message", "");
						if (!message.isEmpty()){
							newAttach = new GiftAttach(giftId, imgUrl, message);
						}
					}else{
						newAttach = new GiftAttach("", imgUrl);
					}
				}
			} else if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_STICKER){ // sticker
				String imgUrl = attach.optString("src", "");
				if (imgUrl.length()>0){
					if (attach.has("sticker_id")){
						String stickerId = attach.optString("sticker_id", "");
						if (!stickerId.isEmpty()){
							newAttach = new StickerAttach(stickerId, imgUrl);
						}
					}else{
						newAttach = new StickerAttach("", imgUrl);
					}
				}
			} else if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_WINK){ // wink
				newAttach = new WinkAttach();
			} else if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_PRIVATE_PHOTOS){ // private photos
				JSONArray arr = attach.optJSONArray("photos");
				if (arr!=null && arr.length()>0){
					PrivatePhotosAttach privateAttach =  null;
					// Every photo except the last is added straight to attachList, skipping
					// addAttach. The last one, still held in privateAttach when the loop ends,
					// goes through addAttach, so only it sets attachDependMsg. If the last entry
					// is null or has no url, nothing is passed on.
					for (int i = 0; i < arr.length(); i++){
						JSONObject photoObj = arr.optJSONObject(i);
						
						if (photoObj!=null){
							String photoUrl = photoObj.optString("url", "");
							String photoUrlHidden = photoObj.optString("hidden_url", "");
							boolean photoIsHidden = photoObj.optBoolean("hidden", false);
							int photoId = photoObj.optInt("id", 0);
							privateAttach =  null;
							if (photoUrl.length()>0){
								if (photoId>0){
									privateAttach = new PrivatePhotosAttach(photoUrl, photoUrlHidden, photoIsHidden, photoId);
								}
								else{
									privateAttach = new PrivatePhotosAttach(photoUrl, photoUrlHidden, photoIsHidden);
								}
							}
							// the last photo is added below through addAttach
							if (privateAttach!=null && i<arr.length()-1){
								attachList.add(privateAttach);
							}
						} else {
							privateAttach = null;
						}
					}
					newAttach = privateAttach;
				}
			}
			
			addAttach(newAttach, attachType);
		}
	}
	
	public void addAttach(AbstractAttach attach, String type){
		// setAttachDependedString reads otherUser for its gender check. Without otherUser the
		// attachment is still listed, but attachDependMsg stays unchanged.
		if (attach!=null){
			attachList.add(attach);
			if (otherUser!=null)
				setAttachDependedString(attach, type);
		}
	}
	
	/**
	 * The default wording is photo. Stickers return their emoji from stickerMap instead of a
	 * sentence; a sticker whose id is missing or not in the map gets the sticker sentence.
	 */
	public String setAttachDependedString(AbstractAttach attach, String attachType){
		// Starts from the photo wording, so the photo type and any type not matched below both use
		// it.
		int resId = R.string.str_message_attach_depend_photo;		
		if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_GIFT){
			resId = R.string.str_message_attach_depend_gift;
		}else if(AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_VIDEO){
			resId = R.string.str_message_attach_depend_video;
		}else if(AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_STICKER){
			resId = R.string.str_message_attach_depend_sticker;
			StickerAttach stickerAttach = (StickerAttach)attach;
			if (stickerAttach.getStickerId() != null && ChocoApplication.stickerMap.containsKey(stickerAttach.getStickerId())) {
				attachDependMsg = ChocoApplication.stickerMap.get(stickerAttach.getStickerId()).stickerEmoji;
				return attachDependMsg;
			}
		} else if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_WINK){
			resId = R.string.str_message_attach_depend_wink;
		} else if (AbstractAttach.detectAttachType(attachType)==AbstractAttach.ATTACH_TYPE_PRIVATE_PHOTOS){
			resId = R.string.str_message_attach_depend_private_photo;
		}
		
		// Compares the message direction field type, not the attachType argument. Outgoing
		// messages use the you-form with him or her. Incoming ones use he or she, and under a
		// Russian locale the base string also switches by gender. Gender "M" counts as male, and
		// any other value, null included, as female.
		if (type == ChatMessage.MESSAGE_TYPE_OUT)
			attachDependMsg = ChocoApplication.getInstance().getString(R.string.str_message_attach_depend_base_you, ChocoApplication.getInstance().getString("M".equals(otherUser.gender) ? R.string.str_message_attach_him : R.string.str_message_attach_her), ChocoApplication.getInstance().getString(resId));
		else{
			if ("ru".equals(ChocoApplication.currentLocale.getLanguage())){
				attachDependMsg = ChocoApplication.getInstance().getString("M".equals(otherUser.gender) ? R.string.str_message_attach_depend_base : R.string.str_message_attach_depend_base_w, ChocoApplication.getInstance().getString("M".equals(otherUser.gender) ? R.string.str_message_attach_he : R.string.str_message_attach_she), ChocoApplication.getInstance().getString(resId));
			}else{
				attachDependMsg = ChocoApplication.getInstance().getString(R.string.str_message_attach_depend_base, ChocoApplication.getInstance().getString("M".equals(otherUser.gender) ? R.string.str_message_attach_he : R.string.str_message_attach_she), ChocoApplication.getInstance().getString(resId));
			}
		}
		return attachDependMsg; 
	}
	
	public String getRelativeTime(final Context ctx){
		// time is in seconds, so it is scaled to milliseconds. A non-numeric time makes
		// Long.valueOf throw.
		long tmpTime = 1000l * Long.valueOf(time);
		
		calendar.setTimeInMillis(tmpTime);
		final int ndDay = calendar.get(Calendar.DAY_OF_YEAR);
		final int ndYear = calendar.get(Calendar.YEAR);
		final int ndHour = calendar.get(Calendar.HOUR_OF_DAY);
		final int ndMinute = calendar.get(Calendar.MINUTE);
		
		// Calendar.MONTH counts from 0, hence the +1.
		final int ndMonth = calendar.get(Calendar.MONTH) + 1;
		final int ndDOM = calendar.get(Calendar.DAY_OF_MONTH);
		
		long currentTime = System.currentTimeMillis();
		
		calendar.setTimeInMillis(currentTime);
		final int todayDay = calendar.get(Calendar.DAY_OF_YEAR);
		final int todayYear = calendar.get(Calendar.YEAR);
		
		// A message from the same calendar day gets the today label. Otherwise a message less than
		// 86400000 ms (24 hours) old gets the yesterday label, whatever day it fell on. Older
		// messages show day.month within the current year, or day.month.year otherwise, each
		// followed by hours:minutes.
		if (todayYear == ndYear && todayDay == ndDay)
			return String.format("%s, %02d:%02d", today, ndHour, ndMinute);
		else if (currentTime - tmpTime < 86400000)
			return String.format("%s, %02d:%02d", yesterday, ndHour, ndMinute);  
		else{
			if (todayYear == ndYear)
				return String.format("%02d.%02d, %02d:%02d", ndDOM, ndMonth, ndHour, ndMinute);	
			else
				return String.format("%02d.%02d.%d, %02d:%02d", ndDOM, ndMonth, ndYear, ndHour, ndMinute);
		}
	}
}
