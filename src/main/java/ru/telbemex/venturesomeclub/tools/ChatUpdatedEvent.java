/*
 * Callback interface that receives the sender id and the text of a chat message.
 */
package ru.telbemex.venturesomeclub.tools;

public interface ChatUpdatedEvent {
	void OnChatUpdated(String from_id, String msg_text);
}
