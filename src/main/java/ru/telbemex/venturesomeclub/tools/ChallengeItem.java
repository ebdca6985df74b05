package ru.telbemex.venturesomeclub.tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Challenge entry built from server JSON; each field mirrors a key read in updateFromJson.
 */
public class ChallengeItem {
	public String challengeId; // идентификатор челленджа
	public String gameId; // id игры
	public int gt; // признак типа игры
	public int till = 0; // время до которого действует челлендж
	public int bet; // ставка
	public int cash; // ставка для покера
	public int blind; // блайнд (для покера)
	public int playersCount; // кол-во игроков за столом
	public int playersJoined; // кол-во присоединившихся игроков (status == 2)
	public int suitable;
	public int betValue; // cash для покера, иначе bet
	public long creatorId; // id создателя матча
	public String creatorTitle; // имя создателя матча

	@Override
	public String toString() {
		return  getClass().getSimpleName()
			+ " { "
			+ "challengeId: "	+ challengeId
			+ ", gameId: "		+ gameId
			+ ", gt: "			+ gt
			+ ", till: "		+ till
			+ ", bet: "			+ bet
			+ ", cash: "		+ cash
			+ ", blind: "		+ blind
			+ ", playersCount: "+ playersCount
			+ ", playersJoined: "+playersJoined
			+ ", suitable: "	+ suitable
			+ ", betValue: "	+ betValue
			+ ", creatorId: "	+ creatorId
			+ ", creatorTitle: "+ creatorTitle
			+ " }"
		;
	}

	/**
	 * Returns null instead of throwing when a required key is missing or has the wrong type, so
	 * callers must check for null. Required keys are challenge_id, game_id, gt, creator.uid,
	 * creator.title and each players entry's status.
	 */
	public static final ChallengeItem fromJson(JSONObject json) {
		ChallengeItem item = null;
		try {
			item = new ChallengeItem().updateFromJson(json);
		} catch (Exception e) {}
		return item;
	}

	public final ChallengeItem updateFromJson(JSONObject json) throws JSONException {
		challengeId = json.getString("challenge_id"); // идентификатор челленджа
		gameId = json.getString("game_id"); // id игры
		gt = json.getInt("gt"); // признак типа игры
		till = json.optInt("till", 0); // время до которого действует челлендж
		bet = json.optInt("bet", 0); // ставка
		cash = json.optInt("cash", 0); // ставка для покера
		blind = json.optInt("blind", 0); // блайнд (для покера)
		playersCount = json.optInt("players_count", 0); // кол-во игроков за столом
		cash = json.optInt("cash", 0);
		// Reset before counting, so a reused item does not add to an earlier total.
		playersJoined = 0;

		// Only players with status 2 count as joined. A missing players array leaves 0.
		if (json.has("players")) {
			JSONArray ja = json.getJSONArray("players");
			for (int i = 0; i < ja.length(); i++) {
				if (ja.getJSONObject(i).getInt("status") == 2) {
					playersJoined++;
				}
			}
		}
		
		suitable = json.optInt("suitable", 0);

		JSONObject joCreator = json.getJSONObject("creator"); // создатель матча
		creatorId = joCreator.getLong("uid");
		creatorTitle = joCreator.getString("title");

		// betValue holds one comparable amount: cash for poker, bet for every other gameId.
		if ("poker".equals(gameId)) {
			betValue = cash;
		} else {
			betValue = bet;
		}

		return this;
	}
}
