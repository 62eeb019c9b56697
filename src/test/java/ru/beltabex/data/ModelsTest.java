/*
 * Tests the data models directly against the ORM, without screens. Small builders make a user
 * JSON, a saved OtherUser and ChatMessage objects filled from message JSON, where attachments go
 * in as "__object:" plus JSON. One test maps each attachment kind to its attach class, text and
 * media URL. Another stores users and messages, reads them back through Model.load and
 * initORMData, and checks that a saved message replaces its twin and that deleting a user removes
 * the chat. A third checks how User reads the server's user JSON, including keys absent from later
 * answers.
 */
package ru.beltabex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;

import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ru.beltabex.AppTestBase;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.attach.GiftAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.attach.PrivatePhotosAttach;
import ru.beltabex.data.attach.StickerAttach;
import ru.beltabex.data.attach.VideoAttach;
import ru.beltabex.data.attach.WinkAttach;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;

/**
 * The data layer's rules the screens rest on: chat attachments, the models stored through the ORM
 * and their fillers, and a user read from the server's user JSON.
 */
public class ModelsTest extends AppTestBase {

    private static JSONObject user(long uid, String name) throws Exception {
        // The avatar equals the second photo's URL, which lets a test see that the sorted photo
        // list puts the avatar first.
        return new JSONObject().put("uid", uid).put("name", name).put("gender", "F").put("city_name", "Moscow")
                .put("avatar", "http://h/b.png")
                .put("photos", new JSONArray().put(new JSONObject().put("id", 1).put("url", "http://h/a.png"))
                        .put(new JSONObject().put("id", 2).put("url", "http://h/b.png")))
                .put("user_search", new JSONObject().put("gender", "M").put("age_to", 40).put("lat", 55.5));
    }

    private static OtherUser anna() throws Exception {
        OtherUser anna = new OtherUser();
        // voted "like" gives isLike(), newmessage 2 is the unread count, and last_message is kept
        // as a raw JSON string.
        anna.updateUserData(user(1001, "Anna").put("voted", "like").put("newmessage", 2).put("last_message", "{\"message\":\"Hi\"}"));
        anna.saveUser();
        return anna;
    }

    private static ChatMessage message(OtherUser with, String type, String text) throws Exception {
        ChatMessage m = new ChatMessage();
        m.otherUser = with;
        // Every message built here has id 5, so two of them with the same user and direction count
        // as the same message.
        m.initMessage(new JSONObject().put("id", 5).put("type", type).put("message", text).put("created", "2026-01-02T10:00:00+0000"));
        return m;
    }

    private static ChatMessage attach(OtherUser with, String type, JSONObject attach) throws Exception {
        return message(with, type, "__object:" + attach);
    }

    @Test
    public void eachAttachmentKindBecomesItsAttachClass() throws Exception {
        // The sticker case below needs the sticker map, filled by the settings load, to hold s1.
        app.getAccountService().getSettingsAsync();
        waitFor("the sticker packs", () -> ChocoApplication.stickerMap.containsKey("s1"));
        OtherUser anna = anna();

        ChatMessage photo = attach(anna, "out", new JSONObject().put("obj_type", "photo")
                .put("template_url", "http://h/p_{size}.jpg").put("photo_id", 7).put("is_hidden", true));
        ImageAttach image = (ImageAttach) photo.attachList.get(0);
        assertEquals(7, image.photoId);
        assertTrue(image.isHidden);
        // "{size}" in template_url is replaced by the asked size, so "300sq" gives p_300sq.jpg.
        // The text becomes a caption that depends on the direction.
        assertEquals("http://h/p_300sq.jpg", image.getMediaURL("300sq"));
        assertEquals("You sent her a photo", photo.message);
        assertEquals(ChatMessage.MESSAGE_TYPE_OUT, photo.type);

        ChatMessage video = attach(anna, "in", new JSONObject().put("obj_type", "video")
                .put("preview_url", "http://h/v.png").put("url", "http://h/v.mp4").put("video_id", 3));
        VideoAttach v = (VideoAttach) video.attachList.get(0);
        assertEquals("http://h/v.mp4", v.videoUrl);
        assertEquals("http://h/v.png", v.getMediaURL("1024"));
        assertEquals("She sent you a video", video.message);

        ChatMessage gift = attach(anna, "in", new JSONObject().put("obj_type", "gift")
                .put("src", "http://h/g.png").put("gift_id", "g1").put("message", "For you"));
        assertEquals("For you", ((GiftAttach) gift.attachList.get(0)).message);
        assertEquals("For you", gift.message);

        ChatMessage sticker = attach(anna, "in", new JSONObject().put("obj_type", "sticker")
                .put("src", "http://h/s.png").put("sticker_id", "s1"));
        assertEquals("s1", ((StickerAttach) sticker.attachList.get(0)).getStickerId());
        assertEquals(":)", sticker.message);

        ChatMessage wink = attach(anna, "in", new JSONObject().put("obj_type", "wink"));
        assertTrue(wink.attachList.get(0) instanceof WinkAttach);
        assertNull(wink.attachList.get(0).getMediaURL("300sq"));

        ChatMessage album = attach(anna, "in", new JSONObject().put("obj_type", "private_photos").put("photos", new JSONArray()
                .put(new JSONObject().put("url", "http://h/1.jpg").put("hidden_url", "http://h/1b.jpg").put("hidden", true).put("id", 1))
                .put(new JSONObject().put("url", "http://h/2.jpg").put("hidden_url", "http://h/2b.jpg").put("id", 2))));
        // A private album gives one attach per photo. A hidden photo serves hidden_url, and a
        // shown one serves url.
        assertEquals(2, album.attachList.size());
        assertEquals("http://h/1b.jpg", ((PrivatePhotosAttach) album.attachList.get(0)).getMediaURL("1024"));
        assertEquals("http://h/2.jpg", ((PrivatePhotosAttach) album.attachList.get(1)).getMediaURL("1024"));

        // a photo whose id is given but not valid, and a kind the app does not know, attach nothing
        assertTrue(attach(anna, "in", new JSONObject().put("obj_type", "photo").put("template_url", "http://h/p.jpg")
                .put("photo_id", 0)).attachList.isEmpty());
        assertTrue(attach(anna, "in", new JSONObject().put("obj_type", "song")).attachList.isEmpty());
        ChatMessage text = message(anna, "in", "Coffee tomorrow?");
        assertTrue(text.attachList.isEmpty());
        assertEquals("Coffee tomorrow?", text.message);
    }

    @Test
    public void usersAndMessagesAreStoredAndLoadedBack() throws Exception {
        User me = new User();
        // The user sits under a "user" key here. credits becomes balance, and the user_search
        // values become the search settings.
        me.updateUserData(new JSONObject().put("user", user(2000, "Kira").put("credits", 40)));
        me.saveUser();
        User stored = app.getAccountService().getUser();
        assertEquals(2000, stored.uid);
        assertEquals(40, stored.balance);
        assertEquals("M", stored.searchForGender);
        assertEquals(40, stored.meetingsSearchForAgeTo);
        // The avatar (b.png) comes first in the sorted list, though it is the second photo in the
        // JSON.
        assertEquals("http://h/b.png", stored.getSortedPhotoList().get(0).photoUrl);

        OtherUser anna = anna();
        OtherUser loaded = Model.load(OtherUser.class, anna.getId());
        // Model.load alone does not fill these fields. initORMData must run before they are read.
        loaded.initORMData();
        assertEquals("Anna", loaded.name);
        assertEquals("Moscow", loaded.cityName);
        assertTrue(loaded.isLike());
        assertEquals(2, loaded.newmessage);
        assertEquals("{\"message\":\"Hi\"}", loaded.lastMessage);
        assertEquals(55.5, loaded.meetingLocationLatitude, 0);
        assertEquals(2, loaded.photos.size());
        assertEquals("http://h/a.png", loaded.photos.get(0).photoUrl);

        // the same message (other user, id, direction) saved again replaces the stored one
        message(anna, "out", "first").save();
        message(anna, "out", "second").save();
        message(anna, "in", "an answer").save();
        List<ChatMessage> rows = new Select().from(ChatMessage.class).where("otherUser = ?", anna.getId()).orderBy("type DESC").execute();
        assertEquals(2, rows.size());
        assertEquals("second", rows.get(0).message);
        assertEquals(1001, rows.get(0).otherUser.uid);

        // deleting the other user deletes the chat with them
        new Delete().from(OtherUser.class).where("uid = ?", 1001).execute();
        assertTrue(new Select().from(ChatMessage.class).execute().isEmpty());
        assertNull(new Select().from(OtherUser.class).where("uid = ?", 1001).executeSingle());
    }

    @Test
    public void userIsReadFromTheUserJson() throws Exception {
        User me = new User();
        // consistent_auth_counter 3 is read as 2 in dailyGiftConsistentCounter. paid_till_ts is
        // read in the default time zone, with month 4 meaning May.
        assertTrue(me.updateUserData(new JSONObject()
                .put("counters", new JSONObject().put("consistent_auth_counter", 3).put("consistent_credits_reward_available", true))
                .put("user", user(2000, "Kira").put("paid_till_ts", "2031-05-06 07:08:09").put("credits", 150)
                        .put("height", 170).put("car", 3))).ok);
        assertEquals(new GregorianCalendar(2031, 4, 6, 7, 8, 9).getTimeInMillis(), me.eliteExpireTime);
        assertEquals(150, me.balance);
        assertEquals(2, me.dailyGiftConsistentCounter);
        assertTrue(me.dailyGiftTodayRewardAvailable);
        assertEquals(170, me.height);
        assertEquals(2, me.photos.size());

        // a later answer with some keys keeps the values of the absent ones
        assertTrue(me.updateUserData(new JSONObject().put("uid", 2000).put("name", "Kira B").put("paid_till_ts", "2020-01-01 00:00:00")).ok);
        assertEquals("Kira B", me.name);
        assertEquals(150, me.balance);
        assertEquals(170, me.height);
        assertEquals(3, me.hasCar);
        assertEquals(2, me.dailyGiftConsistentCounter);
        assertEquals(2, me.photos.size());
        assertFalse(me.checkIsVip());

        // no uid: not a user, its fields are not read
        assertFalse(me.updateUserData(new JSONObject().put("name", "Nobody")).ok);
        assertEquals("Kira B", me.name);
    }
}
