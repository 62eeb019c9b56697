/*
 * Merges a chat message update into a map keyed by muid. An unknown muid stores the update object
 * itself; a known one is updated in place, its attachments rebuilt and saved. Returns whether the
 * message was new.
 */
package ru.beltabex.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ru.beltabex.data.ChatMessage;

//TODO rewrite it
/**
 * Вспомогательный класс для добавления и обновления сообщений чата в карте сообщений
 */

public class ChatMessageHelper {
  // Создание и обновление списка сообщений в чате
  public static boolean putChatMessageToMap(HashMap<Long, ChatMessage> result, ChatMessage update){
    boolean newMessage = false;

    ChatMessage localVersion = result.get(update.muid);
    if (localVersion == null) {
      newMessage = true;
      result.put(update.muid, update);
    } else {
      localVersion.timestamp = update.timestamp;
      localVersion.mid = update.mid;
      localVersion.isRead = update.isRead;
      localVersion.sent = update.sent;
      // Attachment data is replaced only when the update has non-empty data; otherwise the stored
      // data is parsed again.
      if (update.attachData != null && !update.attachData.isEmpty()) {
        localVersion.attachData = new String(update.attachData);
      }
      // Cleared before initAttach rebuilds it, so if the JSON fails to parse the list stays empty.
      localVersion.attachList = new ArrayList<>();
      localVersion.showRestrictions = update.showRestrictions;
      try {
        JSONObject attachJson = new JSONObject(localVersion.attachData);
        localVersion.initAttach(attachJson);
      } catch (Exception e) {
        // Ignored.
      }

      // Only updated messages are saved here; new ones are just put into the map.
      localVersion.save();
    }
    return newMessage;
  }
}
