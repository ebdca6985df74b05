package ru.telbemex.durak.game;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import ru.telbemex.cardgames.tools.AnnotationAnim;
import ru.telbemex.cardgames.tools.SCard;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.tools.TimerDialog;

/*
 * класс игрока для участия живых игроков в игре
 * выводит события игры и анимации для игрока через таблицу
 */
public class HumanPlayer extends GamePlayer {

	VSCTraining ga;
	public boolean gameStarted = false; 
	public int game_result = 0; // 1 = win, -1 = lost
	TablePainter3 table;
	long bet;
	
	// итог этой игры по местам
	int []pp;

	static final int GS_WAITING = 0;
	static final int GS_GAME = 1;
	static final int GS_GAMEEND = 2;
	/**
	 * Moves to GS_GAME in gameStartGame and to GS_GAMEEND in gameEndGame.
	 */
	int state;
	
	public HumanPlayer(VSCTraining ga, GameJudge judge, TablePainter3 table, long bet) {
		super(judge);
		this.ga = ga;
		this.table = table;
		this.bet = bet;
		// pp is sized once from table.playerCount, so every place that judgeAnnotation scores must
		// be below it.
		pp = new int [table.playerCount];
		Arrays.fill(pp, 0);
		state = GS_WAITING;
	}

	public void judgeInit(int place) {
		super.judgeInit(place);
		table.initTable();
	}

	// судья просит игрока сыграть
	public void judgeOffersTurn(int turnKind, int []possibleCards, boolean canGet, boolean canPass, boolean canEnd) {
		super.judgeOffersTurn(turnKind, possibleCards, canGet, canPass, canEnd);
		
		
		table.playerMove = true;
		

		// Button ids: 2 is take, 3 is pass, 1 is end. judgeOffersDecide uses 0 and 4.
		table.toggleButton(P.GFX.BUTTON_GET, canGet);
		table.toggleButton(P.GFX.BUTTON_PASS, canPass);
		table.toggleButton(P.GFX.BUTTON_END, canEnd);
		

		table.markAllowedPlayerCards(possibleCards);		
	}

	// судья просит игрока принять решение (атовать или отбиваться)
	public void judgeOffersDecide() {
		super.judgeOffersDecide();
		table.playerMove = true;
		table.toggleButton(P.GFX.BUTTON_DEFEND, true);
		table.toggleButton(P.GFX.BUTTON_PASSTHEBUCK, true);

	}

	// судья сообщает о событии игрока place
	public void judgeAnnotation(int place, int kind) {
		super.judgeAnnotation(place, kind);
		
		// тут условия под сообщения на столе и кто что делает
		String msg = null;
		// Only the message and fool lookups are guarded. The checks after this block run for any
		// place, and kinds 7 to 9 index pp with it.
		if (place > -1) {
			// надпись на стол: кто что делает
			if (kind == GameJudge.ANNOTATION_ATTACK) {
				msg = App.resourceStr("durak_ann_attack", R.string.durak_ann_def);
			} else if (kind == GameJudge.ANNOTATION_DEFEND) {
				msg = App.resourceStr("durak_ann_defend", R.string.durak_ann_def);
			} else if (kind == GameJudge.ANNOTATION_DONE) {
				msg = App.resourceStr("durak_ann_done", R.string.durak_ann_def);
			} else if (kind == GameJudge.ANNOTATION_GOT) {
				msg = App.resourceStr("durak_ann_got", R.string.durak_ann_def);
			} else if (kind == GameJudge.ANNOTATION_THROWIN) {
				msg = App.resourceStr("durak_ann_throwin", R.string.durak_ann_def);
			} else if (kind == GameJudge.ANNOTATION_YOURTURN) {
				msg = App.resourceStr("durak_ann_yourturn", R.string.durak_ann_def);
			} else if (kind == GameJudge.ANNOTATION_PASSTHEBUCK) {
				msg = App.resourceStr("durak_ann_passthebuck", R.string.durak_ann_def);
			}
			if (msg != null && table.playerMsgs[place] != null) {
				table.playerMsgs[place].message(msg, false);
			}
			Log.d("app", "judgeAnnotation(" + place + ", " + kind + ") " + msg);
			
			
			// запоминаем место дурака
			if (kind == GameJudge.ANNOTATION_FOOL) {
				table.foolPlace = place;
			}
		}

		// точка внимания которая показывает кто в данный момент ходит
		if (kind == GameJudge.ANNOTATION_YOURTURN) {
			// gamePlayerTurns resets this to -1 once a card goes down.
			table.currentPlayerSelected = place;
		}
		

		if (place==0 && kind == GameJudge.ANNOTATION_YOURTURN) {
			table.sound(8); //звук подачи игроку
		}
		
		
		// накапливаем счет таблицы игры. 
		if (kind == GameJudge.ANNOTATION_PLUS1) {
			pp[place] = table.playerCount;
		}
		if (kind == GameJudge.ANNOTATION_PLUS2) {
			pp[place] = table.playerCount-1;
		}
		if (kind == GameJudge.ANNOTATION_PLUS3) {
			pp[place] = table.playerCount-2;
		}
		
		// место с лучшим результатом
		int maxResultPlace = -1;
		// Strict > keeps the lowest place on ties, e.g. points {3,3,0} pick place 0.
		for(int i=0; i<pp.length; i++) {
			if (maxResultPlace < 0 || pp[i] > pp[maxResultPlace]) {
				maxResultPlace = i;
			}
		}
		
		// итог для игрока на месте 0, для остальных обновляем уже показанное окно результатов
		if (place == 0) {
			if (kind == GameJudge.ANNOTATION_PLUS1) {
				game_result = 1;
			}
			if (kind == GameJudge.ANNOTATION_FOOL) {
				game_result = -1;
			}
			
		} else {
			// специальная панелька которая рисуется с результатами конца раунда
			if (vSum != null) {
				showGameEndDialog(pp, maxResultPlace);
			}
		}
	}
	
	// нотификация о новом игроке
	public void gamePlayerAdded(int place, GamePlayer newPlayer) {
		super.gamePlayerAdded(place, newPlayer);
	}

	// нотификация об удалении игрока
	public void gamePlayerRemoved(int place) {
		super.gamePlayerRemoved(place);
	}

	// нотификация о начале игры
	public void gameStartGame() {
		super.gameStartGame();
		
		gameStarted = true;
		state = GS_GAME;
	}
	
	public void gameEndGame(int []playerPoints) {
		state = GS_GAMEEND;
		gameStarted = false;
		
		// кто выиграл
		int maxResultPlace = -1;
		// Same tie rule as judgeAnnotation: the first of equal top scores wins.
		for(int i=0; i<playerPoints.length; i++) {
			if (maxResultPlace < 0 || playerPoints[i] > playerPoints[maxResultPlace]) {
				maxResultPlace = i;
			}
		}		
		showGameEndDialog(playerPoints, maxResultPlace);
	}

	// окно результатов игры; null, пока не показано
	View vSum = null;

	// показывает или обновляет окно результатов игры
	void showGameEndDialog(int []playerPoints, int maxResultPlace) {
		// развесить имена и результаты по местам и и вывести окно
		int pln[] = new int[] {
			R.id.tvP1name,
			R.id.tvP2name,
			R.id.tvP3name,
			R.id.tvP4name,
		};
		int pla[] = new int[] {
			R.id.tvP1award,
			R.id.tvP2award,
			R.id.tvP3award,
			R.id.tvP4award,
		};
		boolean showDlg = false;
		
		// The view is inflated once and reused. Later calls only rewrite its texts, and the dialog
		// opens only on the first call.
		if (vSum == null) {
			showDlg = true;
			vSum = ga.getLayoutInflater().inflate(R.layout.durak_game_summary, null);

			// в режиме игры прячем эту строку
			TextView tvre = (TextView) vSum.findViewById(R.id.tvRoundEndText);
			tvre.setVisibility(View.INVISIBLE);
		}
		// There are always four rows; places at or past playerCount get empty text. Any exception
		// silently stops filling the remaining rows.
		try {
			for(int i=0; i<pln.length; i++) {
				TextView tv = (TextView) vSum.findViewById(pln[i]);
				tv.setText((i < table.playerCount) ? table.sPlaceTitles[i] : "");
				// лучший результат получает ставку, при -1 очков ставка проиграна
				long awd = 0;
				if (i == maxResultPlace) {
					awd = bet;
				}
				// Checked after the winner, so -1 points override it. With bet 100, the winner
				// shows 100, a -1 place shows -100 and the others show 0.
				if (i < table.playerCount && playerPoints[i] == -1) {
					awd = -bet;
				}
				TextView tv1 = (TextView) vSum.findViewById(pla[i]);
				tv1.setText((i < table.playerCount) ? (""+awd) : "");
			}
		} catch(Exception e) {

		}
		
		if (showDlg) {
			new TimerDialog(ga, ga.getString(R.string.durak_roundend_caption), 
					null, 
					vSum,
					ga.getString(R.string.durak_roundend_exit_btn), tdoclExit,
					-1L);		
		}
	}

	TimerDialog.OnClickListener tdoclExit = new TimerDialog.OnClickListener() {
		@Override
		public void OnClick(TimerDialog sender) {
			// Clearing vSum makes a later showGameEndDialog inflate and open a new dialog.
			vSum = null;
			ga.finish();
		}
	};

	
	// судья сообщает о раздаче карты
	public void gameDeal(int place, int card) {
		super.gameDeal(place, card);
		
		// вывод раздачи из колоды
		table.animCardPackPlayer(place, GameJudge.cardSuit(card), GameJudge.cardValue(card), table.packCardsCount);
	}
	
	// судья сообщает о козыре - последней карте во время раздачи (после обычной раздачи)
	public void gameTrumpReveal(int trumpCard) {
		super.gameTrumpReveal(trumpCard);
		
		// вывод раздачи на стол карты козыря
		table.trump = new SCard(GameJudge.cardSuit(trumpCard), GameJudge.cardValue(trumpCard), table.pack);
		// rebuild hand of player 0
		table.rebuildPlayerHand(0);
		
		// анимация внимания к новому козырьку
		AnnotationAnim anim = new AnnotationAnim(-1, 
				table.pack.getCardBySuitValue(table.trump.suit, table.trump.value),
				table.screenWidth/2, table.screenHeight/2,
				-1, AnnotationAnim.EXPOSE_LONG);
		anim.absScale = 1.4f;
		// With no free animation slot, the trump highlight is skipped. Sorting follows so that the
		// new entry takes its place in the order.
		int slot = table.animGetSlot();
		if (slot>-1) table.anim[slot] = anim;
		table.animSortByOrder();
		table.sound(5);
		
		table.markAllPlayerCards(false, "gameTrumpReveal");
	}


	// судья сообщает игроку place о ходе
	public void gamePlayerTurns(int place, int turnKind, int card) {
		super.gamePlayerTurns(place, turnKind, card);
		
		// вывод карты на стол
		table.currentPlayerSelected = -1;
		table.animCardPlayerTable(place, GameJudge.cardSuit(card), GameJudge.cardValue(card), table.getFirstFreePlaceOnTable(turnKind), turnKind != GameJudge.TK_DEFEND);
		table.sound(1);
	}

	// судья сообщает игроку место которе должно забрать карты со стола
	public void gamePlayerGets(int place) {
		super.gamePlayerGets(place);
		
		// вывод уборки со стола карт на руку
		table.animCardTablePlayer(place);
		table.markAllPlayerCards(place==0, "gamePlayerGets("+place+")");
		// обновить позиции карт на столе
		table.resetDelay(0);
		table.buildTableCardPos(false);
				
		
		table.sound(2);
	}

	// судья сообщает, что игрок place пасует
	public void gamePlayerPasses(int place) {
		super.gamePlayerPasses(place);
	}
	
	// судья сообщает, что карты со стола уходят в отбой
	public void gameTableCardsOut() {
		super.gameTableCardsOut();
		
		// вывод на стола карт в отбой
		table.animCardTablePlayer(-1);
		table.markAllPlayerCards(false, "gameTableCardsOut");
		table.resetDelay(0);
		table.buildTableCardPos(false);
		
		table.sound(6);
	}

	

}
