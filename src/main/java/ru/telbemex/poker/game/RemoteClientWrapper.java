/*
 * Bridges a remote poker table to a local engine Client. init registers a callback for
 * "poker.game.command" messages on the shared WGSClient. Each message must pass a cmd_num ordering
 * check; it is then dispatched by its "sc" field, converted from JSON into engine Player, Card,
 * Action and Winner objects, and forwarded to the handler's Client or to a no-op one. The wrapper
 * keeps its own roster, the ids in the current hand, the local player and the board cards, and the
 * converters and lookups read these. After each handled subcommand except gameEnd the handler gets
 * onSync, and outgoing moves go through send.
 */
package ru.telbemex.poker.game;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.galronor.poker.engine.Card;
import org.galronor.poker.engine.Client;
import org.galronor.poker.engine.HandValue;
import org.galronor.poker.engine.HandValueType;
import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.TableType;
import org.galronor.poker.engine.Winner;
import org.galronor.poker.engine.actions.Action;
import org.galronor.poker.engine.actions.AllInAction;
import org.galronor.poker.engine.actions.BetAction;
import org.galronor.poker.engine.actions.RaiseAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.poker.tools.Tools;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSClient;
import ru.telbemex.venturesomeclub.client.WGSOrderedCommand;

public class RemoteClientWrapper {

    /**
     * Value handed to Handler.setTimeout when an actorRotated command carries no timeout field.
     */
    public static final long NO_TIMEOUT = -1;
    /**
     * Builds a fresh Player from a server object. id, name and cash are read directly, while bet,
     * cards, hand and action are optional. An absent or empty cards array leaves the player's
     * cards null, so a converted player never carries an empty card list. Nested hand and action
     * objects go through the converters below, which are read only when convert runs.
     */
    private static final Tools.Converter<JSONObject, Player> js2PlayerConverter = new Tools.Converter<JSONObject, Player>() {
        @Override public Player convert(JSONObject source) throws JSONException {
            Player player = new Player(source.getString("id"), source.getString("name"), Tools.jso2BigDecimal(source, "cash"), null);
            BigDecimal bet = Tools.jso2BigDecimal(source, "bet");
            if (bet != null) {
                player.setBet(bet);
            }
            List<Card> cards = null;
            if (source.has("cards")) {
                cards = convertCards(source,"cards");
            }
            if (cards == null || cards.size() == 0) {
                player.setCards(null);
            } else {
                player.setCards(cards);
            }
            if (source.has("hand")) {
                HandValue hv = jso2HandValueConverter.convert(source.getJSONObject("hand"));
                player.setHandValue(hv);
            }
            if (source.has("action")) {
                Action action = jso2ActionConverter.convert(source.getJSONObject("action"));
                player.setAction(action);
            }
            return player;
        }
    };
    /**
     * handType is resolved through HandValueType.findByValue. The cards array must be present here
     * or getJSONArray throws.
     */
    private static final Tools.Converter<JSONObject, HandValue> jso2HandValueConverter = new Tools.Converter<JSONObject, HandValue>() {
        @Override public HandValue convert(JSONObject source) throws JSONException {
            int val = source.getInt("handValue");
            HandValueType type = HandValueType.findByValue(source.getInt("handType"));
            List<Card> cards = convertCards(source, "cards");
            return new HandValue(null, type, val, cards);
        }
    };
    /**
     * A BET or RAISE with no amount or a zero amount becomes the shared constant, which is what
     * UiClient looks up in the allowed-actions set. compareTo is used so that "0.00" also counts
     * as zero; BigDecimal.equals would treat 0.00 and 0 as different because of scale. "All-in"
     * becomes an AllInAction; unknown names become null.
     */
    private static final Tools.Converter<JSONObject, Action> jso2ActionConverter = new Tools.Converter<JSONObject, Action>() {
        @Override public Action convert(JSONObject source) throws JSONException {
            String name = source.getString("name");
            BigDecimal amount = Tools.jso2BigDecimal(source, "amount");

            return Action.BET.getName().equals(name) ? (amount == null || amount.compareTo(BigDecimal.ZERO) == 0 ? Action.BET : new BetAction(amount))
                    : Action.RAISE.getName().equals(name) ? (amount == null || amount.compareTo(BigDecimal.ZERO) == 0 ? Action.RAISE : new RaiseAction(amount))
                    : Action.BIG_BLIND.getName().equals(name) ? Action.BIG_BLIND
                    : Action.CALL.getName().equals(name) ? Action.CALL
                    : Action.CHECK.getName().equals(name) ? Action.CHECK
                    : Action.FOLD.getName().equals(name) ? Action.FOLD
                    : Action.SMALL_BLIND.getName().equals(name) ? Action.SMALL_BLIND
                    : "All-in".equals(name) ? new AllInAction() : null;

        }
    };

    /**
     * Ids of players dealt into the current hand, in the server's order. They are replaced on each
     * handStarted and turned back into Player objects by activePlayers.
     */
    private final List<String> currentHandPlayersIds = new ArrayList<String>();
    private final Handler handler;
    private String tableId;
    /**
     * Null until init, which sets it to the application-wide client.
     */
    private WGSClient remoteClient = null;
    /**
     * Receives events whenever the handler has no UI client, so state updates and onSync still
     * happen.
     */
    private final Client emptyClient = new EmptyClient();
    /**
     * Full roster, replaced wholesale by joinedTable and newPlayerJoined and patched one player at
     * a time by updatePlayer. It is null until the first of those commands, so it must arrive
     * before any command that looks players up.
     */
    private List<Player> players;
    private Player me;
    /**
     * Roster size and summed cash are taken once at joinedTable; later joins or cash changes do
     * not update them.
     */
    private int playerCount;
    private BigDecimal prize;
    private BigDecimal bigBlind;
    /**
     * Cards from the last boardUpdated, cleared when a hand starts.
     */
    private List<Card> boardCards;



    public RemoteClientWrapper(Handler handler, String tableId) {
        this.handler = handler;
        this.tableId = tableId;
    }


    public String getTableId() {
        return tableId;
    }


    public String getSessionId() {
        return remoteClient.getSid();
    }

    public WGSClient getClubClient() {
        return remoteClient;
    }


    /**
     * Resolved on every command, so a client the handler attaches or drops takes effect with the
     * next message.
     */
    private Client getClient() {
        return handler.getClient() != null ? handler.getClient() : emptyClient;
    }

    /**
     * Maps the handler's local player to this wrapper's latest roster copy by id; the result is
     * null if the id is not in the roster.
     */
    private Player getPlayer() {
        return findPlayer(handler.getPlayer().getId());
    }

    /**
     * Must run before send, gameCommand or getSessionId, which use remoteClient. The callback
     * field is registered by reference, so destroy removes exactly this instance.
     */
    public void init() {
        remoteClient = App.inst().client();
        remoteClient.addServerCommand("poker.game.command", wgscPokerGameCommand);
    }

    public void destroy() {
        remoteClient.removeServerCommand("poker.game.command", wgscPokerGameCommand);
    }

    /**
     * Posts an act command whose arguments are the action's name and amount as alternating
     * key/value pairs. The true flag and the callback go straight to WGSClient.send.
     */
    public void send(Action action, WGSCallback callback) {
        remoteClient.send(gameCommand("act", "name", action.getName(), "amount", action.getAmount()), true, callback);
    }

    
    /**
     * Any exception while adding the subcommand, table id or session id is swallowed, so the
     * command is returned possibly without those fields.
     */
    public JSONObject gameCommand(String subcommand, Object... args) {
        JSONObject ret = remoteClient.command("poker.game.command",args);
        try {
            ret.put("sc", subcommand); //subcommand
            ret.put("tid", getTableId());
            ret.put("sid", getSessionId());
        } catch (Exception e) {
        };
        return ret;
    }
    
    /**
     * Highest cmd_num accepted so far; -1 before the first message.
     */
    int last_cmd_num = -1;
    
    /**
     * Drops any message whose cmd_num is not greater than the last accepted one. With last_cmd_num
     * at 5, a 5 or a 3 is dropped, and an 8 is accepted even though 6 and 7 never came. A message
     * without cmd_num reads as -1 and is therefore always dropped. The number is recorded before
     * handling, so a command that then fails is not retried.
     */
    WGSCallback wgscPokerGameCommand = new WGSCallback() {

		@Override public void onMessage(JSONObject data) {
            int cur_cmd_num = data.optInt("cmd_num", -1);
            if(cur_cmd_num <= last_cmd_num) {
            	Log.d("online",String.format("command numeration violated expected:%d arrived:%d", last_cmd_num, cur_cmd_num));
            	return;
            }
            last_cmd_num = cur_cmd_num;
        	Log.d("online",String.format("get poker command num:%d data:%s ", cur_cmd_num, data.toString()));
        	handleGameCommand(data);
            
		}
	};

    /**
     * Synchronized on the wrapper, so commands arriving on different threads change the shared
     * roster one at a time. Any exception, whether from a missing field or an unknown subcommand,
     * is logged and swallowed, and that command then triggers no onSync.
     */
    private synchronized void handleGameCommand(JSONObject data) {
        try {
            String subCommand = data.getString("sc");
            Log.d("online","handle poker subcommand: "+subCommand);
            handleGameCommand(subCommand, data);
        } catch (Exception ex) {
        	Log.d("online","data = " + data.toString());
            Log.d("online", Log.getStackTraceString(ex));
        }
    }

    /**
     * Each branch updates local state first and only then notifies the UI client, so the client
     * sees the new roster. sync stays true for every subcommand except gameEnd, which ends with
     * onGameEnd instead of onSync.
     */
    private void handleGameCommand( String command, JSONObject data) throws JSONException {
        boolean sync = true;
        Client uiClient = getClient();
        if ("cardDealt".equals(command)) {
            Player player = findPlayer(data, "playerId");
            Card card = createCard(data, "card");
            uiClient.cardDealt(player, card);
        } else if ("messageReceived".equals(command)) {
            uiClient.messageReceived(data.getString("message"));
        } else if ("newPlayerJoined".equals(command)) {
            String newPlayerId = data.getString("newPlayerId");
            // The roster is replaced before the new player is looked up, so the joiner is found in
            // it.
            updatePlayers(data, "players");

            uiClient.newPlayerJoined(findPlayer(newPlayerId), allPlayers());
        } else if ("joinedTable".equals(command)) {
            bigBlind = Tools.jso2BigDecimal(data, "bigBlind");

            updatePlayers(data, "players");

            // me is looked up in the roster just loaded, so it is the same object as its entry in
            // allPlayers.
            this.me = findPlayer(data, "me");
            uiClient.joinedTable(TableType.NO_LIMIT, bigBlind, allPlayers(), me);
            // Computed from the roster as loaded. For example, three players holding 1000 each
            // give a prize of 3000.
            playerCount = players.size();
            prize = calcPrize();
            handler.onGameStarted();
        } else if ("handStarted".equals(command)) {
            Player dealer = findPlayer(data, "dealerId");
            bigBlind = Tools.jso2BigDecimal(data, "bigBlind");
            // Each listed player replaces the roster entry with the same id and has its id
            // recorded, so activePlayers returns these updated objects in the server's order.
            updateCurrentHandPlayers(data, "players");
            boardCards = null;//reset board
            uiClient.handStarted(dealer, bigBlind, activePlayers());
        } else if ("handEnd".equals(command)) {
            // Winners are resolved against the current roster by id through the instance
            // converter.
            final List<Winner> winners = Tools.jsa2entities(data.getJSONArray("winners"), jso2WinnerConverter);
            uiClient.handEnd(winners);
        } else if ("gameEnd".equals(command)) {
            // finalRankings is an array of arrays, and each inner array becomes one read-only list
            // with the outer order kept. These players are freshly converted and are not roster
            // entries.
            final List<List<Player>> finalRankings = new ArrayList<List<Player>>();
            JSONArray rankings = data.getJSONArray("finalRankings");
            for (int i = 0; i < rankings.length(); i ++) {
                JSONArray rankedPlayers = rankings.getJSONArray(i);
                finalRankings.add(Collections.unmodifiableList(Tools.jsa2entities(rankedPlayers, js2PlayerConverter)));
            }
            uiClient.gameEnd(Collections.unmodifiableList(finalRankings));
            sync = false;
            handler.onGameEnd();
        } else if ("actorRotated".equals(command)) {
            Player actor = findPlayer(data, "actorId");
            // The timeout reaches the handler before the UI shows the new actor.
            long timeout = data.optLong("timeout", NO_TIMEOUT);
            handler.setTimeout(timeout);
            uiClient.actorRotated(actor);
        } else if ("playerUpdated".equals(command)) {
            // The converted player replaces the roster entry with the same id, and the UI receives
            // this new object.
            Player player = js2PlayerConverter.convert(data.getJSONObject("player"));
            updatePlayer(player);
            uiClient.playerUpdated(player);
        } else if ("boardUpdated".equals(command)) {
            boardCards = convertCards(data, "cards");
            uiClient.boardUpdated(boardCards, Tools.jso2BigDecimal(data, "bet"), Tools.jso2BigDecimal(data, "pot"));
        } else if ("playerActed".equals(command)) {
            Player player = js2PlayerConverter.convert(data.getJSONObject("player"));
            updatePlayer(player);
            uiClient.playerActed(player);
        } else if ("act".equals(command)) {
            BigDecimal minBet = Tools.jso2BigDecimal(data, "minBet");
            BigDecimal currentBet = Tools.jso2BigDecimal(data, "currentBet");
            // Each allowed action goes through jso2ActionConverter; a name it does not know
            // becomes null inside the set.
            Set<Action> actions = new HashSet<Action>(Tools.jsa2entities(data.getJSONArray("allowedActions"), jso2ActionConverter));
            // The callback body is empty, so an action the UI reports through it does nothing
            // here; send is the method here that posts an act command.
            uiClient.act(getPlayer(), minBet, currentBet, actions, new Client.ActionCallback() {
                @Override public void onPlayerAction(Action action) {
                }
            });

        } else if ("waitReady".equals(command)) {
            // waitReady, kickWarning and kick only signal the handler; kick passes true and a
            // warning passes false.
            handler.onNeedSync();
        } else if ("kickWarning".equals(command)) {
            handler.onKickWarning(false);
        } else if ("kick".equals(command)) {
            handler.onKickWarning(true);
        } else {
            // Caught and logged by the synchronized overload, so an unknown subcommand is skipped
            // without onSync.
            throw new RuntimeException("unknown subcommand:"+command);
        }

        if (sync) {
            handler.onSync();
        }
    }

    /**
     * Sums cash over the whole roster at the time of the call.
     */
    private BigDecimal calcPrize() {
        BigDecimal val = BigDecimal.ZERO;
        for (Player player : players) {
            val = val.add(player.getCash());
        }
        return val;
    }

    /**
     * An id missing from the roster yields a null entry, which keeps positions aligned with the id
     * list.
     */
    private List<Player> activePlayers() {
        List<Player> activePlayers = new ArrayList<Player>(currentHandPlayersIds.size());
        for (String id : currentHandPlayersIds) {
            activePlayers.add(findPlayer(id));
        }
        return  activePlayers;
    }


    /**
     * Read-only view over the current roster list, so updatePlayer replacements show through it. A
     * later updatePlayers swaps in a new list, and an earlier view does not follow that swap.
     */
    private List<Player> allPlayers() {
        return Collections.unmodifiableList(players);
    }

    private void updatePlayers(JSONObject data, String fieldName) throws JSONException {
        JSONArray array = data.getJSONArray(fieldName);
        this.players = Tools.jsa2entities(array, js2PlayerConverter);
    }

    private void updateCurrentHandPlayers(JSONObject data, String fieldName) throws JSONException {
        JSONArray array = data.getJSONArray(fieldName);
        List<Player> currentHandPlayers = Tools.jsa2entities(array, js2PlayerConverter);
        currentHandPlayersIds.clear();
        for (Player player : currentHandPlayers) {
            updatePlayer(player);
            currentHandPlayersIds.add(player.getId());
        }
    }

    /**
     * Replaces a player by id in place, keeping the player's roster position; a player not in the
     * roster is ignored and never added.
     */
    private void updatePlayer(Player player) {
        int index = 0;
        for (Player pl : players) {
            if (player.getId().equals(pl.getId())) {
                players.set(index, player);
                break;
            }
            index++;
        }
    }

    private Player findPlayer(JSONObject data, String fieldName) throws JSONException {
        String playerId = data.getString(fieldName);
        return findPlayer(playerId);
    }

    /**
     * Linear scan by id. When nothing matches it logs and returns null, and callers pass that null
     * on to the UI.
     */
    private Player findPlayer(String playerId) {
        Iterator<Player> iterator = players.iterator();
        while (iterator.hasNext()) {
            Player player = iterator.next();
            if (playerId.equals(player.getId())) {
                return player;
            }
        }
        Log.d("online", String.format("poker: can't find player with id=%s players=%d", playerId,players.size()));
        return null;
    }


    private Card createCard(JSONObject data, String fieldName) throws JSONException {
        String cardCode = data.getString(fieldName);
        return new Card(cardCode);
    }

    /**
     * Always returns a list, which is empty when Tools.jsa2StringArray gives null; the named array
     * must exist or getJSONArray throws.
     */
    private static List<Card> convertCards(JSONObject source, String fieldName) throws JSONException {
        List<Card> cc = new ArrayList<Card>();
        String[] cards = Tools.jsa2StringArray(source.getJSONArray(fieldName));
        if (cards != null) {
            for (String cardCode : cards) {
                Card card = new Card(cardCode);
                cc.add(card);
            }
        }
        return cc;
    }


    /**
     * No-op Client: every callback ignores its input, and the synchronous act returns null.
     */
    private static class EmptyClient implements Client {
        @Override public void cardDealt(Player player, Card card) {
        }

        @Override public void messageReceived(String message) {
        }

        @Override public void newPlayerJoined(Player newPlayer, List<Player> players) {
        }

        @Override public void joinedTable(TableType type, BigDecimal bigBlind, List<Player> players, Player me) {
        }

        @Override public void handStarted(Player dealer, BigDecimal bigBlind, List<Player> players) {
        }

        @Override public void handEnd(List<Winner> winners) {
        }

        @Override public void gameEnd(List<List<Player>> finalRankings) {
        }

        @Override public void actorRotated(Player actor) {
        }

        @Override public void playerUpdated(Player player) {
        }

        @Override public void boardUpdated(List<Card> cards, BigDecimal bet, BigDecimal pot) {
        }

        @Override public void playerActed(Player player) {
        }

        @Override public Action act(Player me, BigDecimal minBet, BigDecimal currentBet, Set<Action> allowedActions) {
            return null;
        }

        @Override public void act(Player me, BigDecimal minBet, BigDecimal currentBet, Set<Action> allowedActions, ActionCallback callback) {
        }
    }

    /**
     * An instance field rather than static because it resolves the winner against this wrapper's
     * roster; an unknown player id gives a Winner with a null player.
     */
    private final Tools.Converter <JSONObject, Winner> jso2WinnerConverter = new Tools.Converter<JSONObject, Winner>() {
        @Override public Winner convert(JSONObject source) throws JSONException {
            String playerId = source.getString("playerId");
            BigDecimal prize = Tools.jso2BigDecimal(source, "prize");
            return new Winner(findPlayer(playerId), prize);
        }
    };


    /**
     * Host of the wrapper. It supplies the UI client and the local player and receives
     * onGameStarted after joinedTable, onSync after each other handled command, onNeedSync for
     * waitReady, onGameEnd, onKickWarning with false for a warning and true for a kick, and
     * setTimeout from actorRotated.
     */
    public static interface Handler {

        WGSOrderedCommand getOrderedCommandListener();

        Context getContext();

        Client getClient();

        Player getPlayer();

        void onSync();

        void onGameStarted();

        void onNeedSync();

        void onGameEnd();

        void onKickWarning(boolean kicked);

        void setTimeout(long timeout);
    }


    /**
     * Zero until the first joinedTable; getPrize returns null until then.
     */
    public int getPlayerCount() {
        return playerCount;
    }

    public BigDecimal getPrize() {
        return prize;
    }
}
