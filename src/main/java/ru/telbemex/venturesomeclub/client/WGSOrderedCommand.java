/*
 * Receives the cmd_num of the ordered command that requestOrderedCommand has just delivered.
 */
package ru.telbemex.venturesomeclub.client;

/** Интерфейс для ответа на команду, пришедшую с номером. Используется когда клиент по номеру
 * запрашивает ожидаемое действие */
public interface WGSOrderedCommand {
	void OnOrderedCommand(int cmdAnsweredId);
}
