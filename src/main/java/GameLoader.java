/*
 * Runs scene transitions as a frame-by-frame loading screen. enterScene records a load step, a
 * target state and the state to hand over to, then makes this loader the current screen. Each
 * update then advances a small state machine: state 0 loads the logo and font, state 1 resets the
 * screen being left, and state 2 calls runPhase every frame while paintLoading advances phase, so
 * each loader does one slice of work per frame keyed by phase. Once phase passes phaseLimit,
 * finishTransition hands control to the screen picked by returnScene. The loaders parse binary
 * tables under /bin with DataInputStream into GameData and inherited shared fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GameLoader extends GameRenderer {

	/**
	 * Screen being left, passed to enterScene; it is reset and dropped once, in state 1 or in
	 * phase 0 of states 4 and 5.
	 */
	private GameRenderer previousState;

	/**
	 * Load step chosen by enterScene; runPhase maps 0 to loadLogo, 1 to loadStage, 2 to loadWorld
	 * and 3 to loadBattle.
	 */
	private byte pendingStep;

	/**
	 * Exclusive upper bound on steps accepted by enterScene; while it is 0, every enterScene call
	 * returns without effect.
	 */
	private byte stepCount;

	/**
	 * Gates the reset of previousState in state 1; it is cleared when the logo countdown ends and
	 * set again by reset.
	 */
	private boolean active = true;

	/**
	 * Per-frame counter advanced by paintLoading and cleared by reset, so every transition starts
	 * its loaders at phase 0.
	 */
	private byte phase;

	/**
	 * Last phase value that keeps the loading screen up; each loader sets it in its first phase.
	 */
	private byte phaseLimit;

	/**
	 * Held only while the logo shows; it is released when the countdown in paintScreen ends.
	 */
	private Image logoImage;

	/**
	 * Loading-screen artwork; reset releases it, so loadLogo reloads it for each transition.
	 */
	private Image[] loadingImages;

	/**
	 * Raw rows filled by loadDataRow; loadGeneral reads them and then sets this to null.
	 */
	byte[] dataBuffer;

	/**
	 * Number of rows loadDataRow placed in dataBuffer, after clamping.
	 */
	int rowCount;

	public GameLoader() {
		// Centres a 176x208 area on a 240x320 screen: x = (240 - 176) / 2 = 32, y = (320 - 208) *
		// 170 / 240 = 79 after integer division.
		int width = 176;
		int height = 208;
		setBounds((240 - width) / 2, (320 - height) * 170 / 240, width, height);
	}

	@Override
	public void setMain(GameCanvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void onIndex(int index) {
	}

	@Override
	public void onLeave(int index) {
	}

	public void paintScreen() {
		// Only the logo state -101 has work here; every other state draws nothing from this
		// method.
		switch (state) {
		case -101:
			// The test reads countdown before decrementing it, so from 0 it fires on the 81st
			// call, when it reads -80; then the stage load starts as step 1 with target state 2
			// and next state 9.
			if (countdown-- <= -80) {
				countdown = 0;
				cursor = 0;
				enterScene((GameRenderer) null, (byte) 1, (byte) 2, (byte) 9);
				logoImage = null;
				active = false;
			}
			break;
		}
	}

	@Override
	public void reset() {
		active = true;
		phase = 0;
		loadingImages = releaseImages(loadingImages);
		previousState = null;
	}

	@Override
	public void update() {
		// State -102 is a no-op, -101 shows the logo, and 2, 4 and 5 each run one load slice and
		// then draw a loading frame.
		switch (state) {
		case -102:
			idle();
			break;
		case -101:
			paintLogo();
			break;
		case 0:
			// State is set to 1 before runPhase, because loadLogo overwrites it with -101 when the
			// logo should be shown.
			state = 1;
			runPhase(0);
			break;
		case 1:
			if (active) {
				if (previousState != null) {
					previousState.reset();
					previousState = null;
				}
			}
			state = 2;
			break;
		case 2:
			// runPhase runs before paintLoading increments phase, so the loader sees phase 0 on
			// the first frame.
			runPhase(pendingStep);
			paintLoading();
			break;
		case 3:
			finishTransition();
			break;
		case 4:
			onFightStart();
			paintLoading();
			break;
		case 5:
			onWorldEnter();
			paintLoading();
			break;
		}
	}

	/**
	 * returnScene is set to the same step, so finishTransition later picks the screen by step: 1
	 * the hud, 2 the menu, 3 the world, unless a loader changes returnScene.
	 */
	public void enterScene(GameRenderer prev, byte step, byte newState, byte next) {
		if (step < 0 || step >= stepCount) {
			return;
		}
		if (soundEnabled) {
			stopAllSounds();
		}
		previousState = prev;
		pendingStep = step;
		returnScene = step;
		state = newState;
		nextState = next;
		canvas.currentScreen = this;
	}

	@Override
	public void onChildDone(GameRenderer child) {
		// Transitions 0 and 1 load step 2 and hand over to state 2; transition 2 loads step 3 and
		// hands over to state 7; both go through state 5 and onWorldEnter. Any other value does
		// nothing.
		switch (transitions[cursor]) {
		case 0:
		case 1:
			enterScene(child, (byte) 2, (byte) 5, (byte) 2);
			nextScene = 3;
			break;
		case 2:
			nextScene = 4;
			enterScene(child, (byte) 3, (byte) 5, (byte) 7);
			break;
		}
	}

	private boolean runPhase(int step) {
		switch (step) {
		case 0:
			return loadLogo();
		case 1:
			return loadStage();
		case 2:
			return loadWorld();
		case 3:
			return loadBattle();
		}
		return false;
	}

	private void finishTransition() {
		// Example after the logo: returnScene 1 makes the hud current, then state and changeState
		// both take the next state 9.
		switchScene(returnScene);
		state = nextState;
		changeState(nextState);
		// reset clears phase and releases the loading images, so the next transition starts at
		// phase 0.
		reset();
		// A loader that sets nextIndex to -1 suppresses the sound that would otherwise start here.
		if (soundEnabled && nextIndex >= 0) {
			nextScene = nextIndex;
			playSound(nextScene, -1);
		}
	}

	protected void paintLogo() {
		// 16777215 is 0xFFFFFF, so the whole 240x320 screen is cleared to white and the logo is
		// centred on it.
		fillOrOutlineRect(true, 16777215, 0, 0, 240, 320);
		drawImageAt(logoImage, (240 - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2,
				logoImage.getWidth(), logoImage.getHeight(), 0, 0);
	}

	private void idle() {
	}

	protected void paintLoading() {
		// Clears the screen to black before the loading frame is drawn.
		fillOrOutlineRect(true, 0, 0, 0, 240, 320);
		// once the phase counter passes the limit, move on to the finishing state
		if (phaseLimit < phase++) {
			changeState((byte) 3);
		}
		drawImageAt(loadingImages[0], 104, 232, 130, 65, 0, 0);
		font.drawWords(graphics, otherTexts[0], 173, 301, 12, 16777215);
		// The number of dots cycles through 0 to 3 and changes every 3 frames; for example phase 7
		// gives 7 / 3 % 4 = 2 dots, at x 210 and 216.
		for (int i = 0; i < phase / 3 % 4; i++) {
			font.drawWords(graphics, otherTexts[3], 210 + 6 * i, 301, 12, 16777215);
		}
	}

	boolean loadLogo() {
		// The logo, font and text table load only for the first transition, whose next state is
		// -101; setting state here overrides the 1 set in update so the logo shows next.
		if (nextState == -101) {
			logoImage = loadImage("/logo/logo.png");
			font = new BitmapFont();
			state = nextState;
			otherTexts = font.loadTable("/bin/other.bin");
		}
		// Runs for every step-0 call, including those from onFightStart and onWorldEnter, because
		// reset released these images.
		loadingImages = loadImageSeries(loadingImages, 1, "/loading/");
		return false;
	}

	boolean loadStage() {
		// Next state 9 is the transition from the logo: it creates the screens and loads every
		// shared table, one per phase up to phase 6; phases 7 to 10 only draw frames.
		if (nextState == 9) {
			if (phase == 0) {
				initScenes();
				setPhaseLimit((byte) 10);
				nextIndex = 0;
			} else if (phase == 1) {
				// Runs 20 times (the spriteIds length set in initScenes). Name tables fill only
				// for indexes below 7 and item tables only below 2.
				for (int i = 0; i < spriteIds.length; i++) {
					if (i < nameTables.length) {
						nameTables[i] = font.loadTable("/bin/n" + i);
					}
					if (i < itemTables.length) {
						itemTables[i] = font.loadTable("/bin/i" + i);
					}
					spriteIds[i] = font.loadTable("/bin/ms" + i);
				}
			} else if (phase == 2) {
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 6, "/normalUI/");
			} else if (phase == 3) {
				loadEquipment();
			} else if (phase == 4) {
				loadSkill();
			} else if (phase == 5) {
				loadStatus();
			} else if (phase == 6) {
				loadCraft();
			}
		} else {
			// Later stage loads: phases 0 and 1 both paint the hud tiles, phase 2 loads three
			// general rows (0 to 2), phase 3 indexes the gear and phase 4 ticks; the remaining
			// phases up to 20 only draw frames.
			if (phase == 0) {
				panelImages = loadImageSeries(panelImages, 6, "/startUI/");
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 6, "/normalUI/");
				nextIndex = 0;
				setPhaseLimit((byte) 20);
			}
			if (phase < 2) {
				canvas.hud.paintTiles();
			} else if (phase < 3) {
				loadGeneral(0, 2);
			} else if (phase < 4) {
				buildSpawnIndex();
			} else if (phase < 5) {
				tick();
			}
		}
		return false;
	}

	boolean loadWorld() {
		// Next state -1 restores a save when no script arguments are pending, then places the
		// player in phase 1; nextIndex is set to -1 on every frame so no sound starts on handover.
		if (nextState == -1) {
			if (phase == 0) {
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 6, "/normalUI/");
				setPhaseLimit((byte) 14);
				if (argList == null) {
					restoreState(saveData, saveSlot);
				}
				spriteSheet.load("/sprite/307.png", "/sprite/307.sprite", 307, 307);
			} else if (phase == 1) {
				// A pending script command with id 14 at program counter 0 supplies the map in
				// params[1] and the event in params[2]; otherwise the current mapId and eventId
				// are used.
				if (argList != null && scriptPc == 0 && argList[0].id == 14) {
					mapId = (short) argList[0].params[1];
					eventId = (short) argList[0].params[2];
					setPlayerPos(mapId, eventId);
				} else {
					setPlayerPos(mapId, eventId);
				}
				BattleScreen.cameraX = BattleScreen.cameraY = 0;
				resetCamera();
			}
			nextIndex = -1;
		} else if (phase == 0) {
			canvas.menu.mapState = new Walker(306, 306);
			canvas.menu.mapState.loadPath(100);
			canvas.menu.mapState.setTarget(Walker.currentIndex);
			canvas.menu.regions = loadNpcs(canvas.menu.regions, npcGroup);
			mapId = 99;
			eventId = 99;
			setPlayerPos(mapId, eventId);
			buildTiles();
			BattleScreen.cameraX = BattleScreen.cameraY = 0;
			iconImages = loadImageSeries(iconImages, 2, "/worldUI/");
			int[] indexes = { 0, 5 };
			normalUiImages = loadImageSubset(normalUiImages, indexes, 29, "/normalUI/");
			setPhaseLimit((byte) 14);
			nextIndex = 6;
			resetCamera();
		}
		return false;
	}

	boolean loadBattle() {
		if (phase == 0) {
			fightImages = loadImageSeries(fightImages, 15, "/fightImage/");
			loadMission(currentMission);
			mapId = GameData.playerInfo.mapId;
			eventId = GameData.playerInfo.eventId;
			setPlayerPos(mapId, eventId);
			// A negative position starts a battle straight away and keeps returnScene at 3, the
			// world; otherwise the player is placed at the given position and the handover goes to
			// the menu with next state -1.
			if (GameData.playerInfo.posX < 0 || GameData.playerInfo.posY < 0) {
				actionState = 3;
				canvas.world.startBattle();
				// runPhase runs from state 2, so nextState becomes 2 here.
				nextState = state;
				nextIndex = 7;
				state = 2;
				normalUiImages = loadImageSeries(normalUiImages, 30, "/normalUI/");
			} else {
				setStartPos(GameData.playerInfo.posX, GameData.playerInfo.posY);
				nextState = -1;
				returnScene = 2;
				actionState = 2;
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 6, "/normalUI/");
			}
			setPhaseLimit((byte) 12);
		} else if (phase < 2) {
			canvas.world.loadEventGroup(currentMission);
		} else if (phase < 3) {
			canvas.world.loadSprites();
		} else if (phase < 4) {
			resetCamera();
		}
		return false;
	}

	void resetCamera() {
		// The same script command with id 14 that picks the map also picks the selected stage,
		// from params[5].
		if (argList != null && scriptPc == 0 && argList[0].id == 14) {
			GameRenderer.selectedStage = argList[0].params[5];
		}
		scrollX = scrollY = 0;
		renderBackgroundCache();
	}

	void onFightStart() {
		if (phase == 0) {
			// previousState is dereferenced without a null check, so this state needs enterScene
			// to have been given a screen.
			previousState.reset();
			previousState = null;
			// Reloads the loading images released by reset; the logo is not reloaded unless the
			// next state is -101.
			runPhase(0);
			setPhaseLimit((byte) 14);
		} else if (phase == 1) {
			// Only a handover to state 2 rebuilds the menu lists; the item list is rebuilt only
			// when source is 1.
			if (nextState == 2) {
				if (source == 1) {
					rebuildItemList();
				}
				canvas.menu.buildPageRows();
				normalUiImages = loadImageSeries(normalUiImages, 30, "/normalUI/");
				nextIndex = 6;
			}
		}
	}

	void onWorldEnter() {
		if (phase == 0) {
			if (previousState != null) {
				previousState.reset();
				previousState = null;
			}
			runPhase(0);
			setPhaseLimit((byte) 14);
		} else if (phase == 1) {
			// The gear index is built only once; later entries keep the existing slotGrid.
			if (canvas.menu.slotGrid == null) {
				buildSpawnIndex();
			}
			loadRecord(cursor);
		} else if (phase == 2) {
			canvas.world.loadMap(mapId);
			// With sceneFlag 0 the world map is rebuilt as in loadWorld, but the camera takes the
			// saved position instead of 0.
			if (sceneFlag == 0) {
				canvas.menu.mapState = new Walker(306, 306);
				canvas.menu.mapState.loadPath(100);
				canvas.menu.mapState.setTarget(Walker.currentIndex);
				canvas.menu.regions = loadNpcs(canvas.menu.regions, npcGroup);
				canvas.world.loadNpcs(eventId);
				buildTiles();
				cameraX = cameraSavedX;
				cameraY = cameraSavedY;
				// Draws the world map into the background cache, as loadWorld does.
				resetCamera();
				iconImages = loadImageSeries(iconImages, 2, "/worldUI/");
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 29, "/normalUI/");
				setPhaseLimit((byte) 14);
				nextIndex = 6;
			}
		} else if (phase == 3) {
			// Step 2 with next state 2 refreshes the menu lists; step 3 sets up the battle. The 30
			// normal UI images load in phase 3 in every case.
			if (pendingStep == 2 && nextState == 2) {
				if (sceneFlag == 1) {
					rebuildItemList();
				}
				canvas.menu.buildPageRows();
				nextIndex = 6;
			} else if (pendingStep == 3) {
				canvas.world.scrollCamera(targetX, targetY);
				fightImages = loadImageSeries(fightImages, 15, "/fightImage/");
				battleReady = true;
				battleStarted = true;
				loadMission(currentMission);
				canvas.world.loadSprites();
				spriteSheet.load("/sprite/302.png", "/sprite/302.sprite", 302, 302);
				resetCamera();
				nextIndex = 7;
			}
			normalUiImages = loadImageSeries(normalUiImages, 30, "/normalUI/");
		}
	}

	protected void switchScene(byte sceneId) {
		// Ids outside 0 to 3 leave this loader as the current screen.
		switch (sceneId) {
		case 0:
			canvas.currentScreen = canvas.titleScreen;
			break;
		case 1:
			canvas.currentScreen = canvas.hud;
			break;
		case 2:
			canvas.currentScreen = canvas.menu;
			break;
		case 3:
			canvas.currentScreen = canvas.world;
			break;
		}
	}

	public void setStepCount(byte count) {
		stepCount = count;
	}

	public void setPhaseLimit(byte limit) {
		phaseLimit = limit;
	}

	public void rebuildItemList() {
		// Each usable item becomes a new Monster; currentItem and currentUnit are shared
		// temporaries, cleared after each element.
		canvas.world.selectedUnits.removeAllElements();
		for (int i = 0; i < units.size(); i++) {
			currentItem = (Item) units.elementAt(i);
			if (currentItem.usable) {
				currentUnit = new Monster();
				currentUnit.initFromTemplate(currentItem);
				canvas.world.selectedUnits.addElement(currentUnit);
			}
			currentItem = null;
			currentUnit = null;
		}
	}

	public void initScenes() {
		canvas.menu = new GameScreen();
		canvas.hud = new Hud();
		canvas.world = new BattleScreen();
		spriteSheet = new SpriteSheet();
		// The 240x320 off-screen buffer matches the screen size used by the paint methods.
		bufferImage = Image.createImage(240, 320);
		bufferGraphics = bufferImage.getGraphics();
		bufferWidth = bufferImage.getWidth();
		bufferHeight = bufferImage.getHeight();
		// The title background is drawn into the same buffer (Hud.paintTiles).
		backgroundImage = bufferImage;
		// These sizes set the loop bounds in stage phase 1: 7 name tables, 2 item tables and 20
		// sprite tables.
		nameTables = new int[7][][];
		itemTables = new int[2][][];
		spriteIds = new int[20][][];
	}

	public void setPlayerPos(int mapId, int eventId) {
		// The parameters shadow the mapId and eventId fields; the map loads before its NPCs.
		canvas.world.loadMap(mapId);
		canvas.world.loadNpcs(eventId);
	}

	public void tick() {
	}

	public void buildTiles() {
		// Every region is passed to the map state's findNode with 16 and 16.
		for (int i = 0; i < canvas.menu.regions.length; i++) {
			canvas.menu.mapState.findNode(canvas.menu.regions[i], 16, 16);
		}
	}

	// Reads up to count fixed-size rows, starting at row, from a table resource into dataBuffer.
	private void loadDataRow(String path, int row, int count) {
		// The resource starts with a short row count, then a short row size, then the fixed-size
		// rows.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			short rows = stream.readShort();
			// rowCount is clamped to 1..rows: with 5 rows, a count of 3 stays 3, 0 becomes 1 and 9
			// becomes 5.
			rowCount = count < 1 ? 1 : count > rows ? rows : count;
			if (rows > row) {
				short rowSize = stream.readShort();
				// Example from loadGeneral(0, 2): row 0 skips nothing and the buffer holds 3 *
				// rowSize bytes.
				stream.skipBytes(row * rowSize);
				dataBuffer = new byte[rowSize * rowCount];
				stream.readFully(dataBuffer);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadMission(int missionIndex) {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/mission.bin"));
		try {
			// playerInfo is cleared first; if reading fails before the new Character is created it
			// stays null, and a later failure leaves it partly filled.
			GameData.playerInfo = null;
			// The first header short is unused; the second is the record size, so the skip moves
			// past missionIndex whole records.
			stream.readShort();
			stream.skip(missionIndex * stream.readShort());
			GameData.playerInfo = new Character();
			GameData.playerInfo.race = stream.readByte();
			GameData.playerInfo.mapId = stream.readByte();
			GameData.playerInfo.eventId = stream.readByte();
			for (int i = 0; i < 3; i++) {
				GameData.playerInfo.equipSlots[i] = stream.readByte();
			}
			GameData.playerInfo.hair = stream.readByte();
			GameData.playerInfo.posX = stream.readShort();
			GameData.playerInfo.posY = stream.readShort();
			GameData.playerInfo.expCur = stream.readShort();
			for (int i = 0; i < 2; i++) {
				GameData.playerInfo.statusA[i] = stream.readByte();
				GameData.playerInfo.statusB[i] = stream.readByte();
				GameData.playerInfo.attrs[i * 2] = stream.readShort();
				GameData.playerInfo.attrs[i * 2 + 1] = stream.readShort();
			}
			for (int i = 0; i < 2; i++) {
				GameData.playerInfo.buffs[i] = stream.readByte();
				GameData.playerInfo.stance[i] = stream.readByte();
				GameData.playerInfo.resists[i * 2] = stream.readShort();
				GameData.playerInfo.resists[i * 2 + 1] = stream.readShort();
			}
			GameData.playerInfo.cooldown = stream.readShort();
			for (int i = 0; i < 5; i++) {
				GameData.playerInfo.equipped[i] = stream.readShort();
				GameData.playerInfo.learned[i] = stream.readByte();
			}
			stream.close();
		} catch (Exception e) {
			// The catch takes any Exception, so a null resource stream, which makes the first read
			// throw NullPointerException, is also only printed.
			e.printStackTrace();
		}
	}

	public void loadStatus() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/status.bin"));
		try {
			// Each record is 31 bytes: 5 bytes, 8 shorts, a byte, a short, a byte and 3 shorts;
			// GameData.itemTypes is replaced by a new array of count entries.
			short count = stream.readShort();
			stream.readShort();
			GameData.itemTypes = new CombatantStats[count];
			for (int i = 0; i < count; i++) {
				GameData.itemTypes[i] = new CombatantStats();
				GameData.itemTypes[i].id = stream.readByte();
				GameData.itemTypes[i].kind = stream.readByte();
				GameData.itemTypes[i].slotType = stream.readByte();
				GameData.itemTypes[i].duration = stream.readByte();
				GameData.itemTypes[i].chance = stream.readByte();
				GameData.itemTypes[i].hpDelta = stream.readShort();
				GameData.itemTypes[i].mpDelta = stream.readShort();
				GameData.itemTypes[i].attackDelta = stream.readShort();
				GameData.itemTypes[i].defenseDelta = stream.readShort();
				GameData.itemTypes[i].speedDelta = stream.readShort();
				GameData.itemTypes[i].agilityDelta = stream.readShort();
				GameData.itemTypes[i].luckDelta = stream.readShort();
				GameData.itemTypes[i].magicDelta = stream.readShort();
				GameData.itemTypes[i].moveDelta = stream.readByte();
				GameData.itemTypes[i].evasionDelta = stream.readShort();
				GameData.itemTypes[i].formulaId = stream.readByte();
				GameData.itemTypes[i].attack = stream.readShort();
				GameData.itemTypes[i].gold = stream.readShort();
				GameData.itemTypes[i].weight = stream.readShort();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadGeneral(int first, int last) {
		// Loads last - first + 1 rows; for example (0, 2) requests 3.
		loadDataRow("/bin/general.bin", first, last - first + 1);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(dataBuffer));
		if (GameScreen.units == null) {
			GameScreen.units = new Vector();
		}
		try {
			// The loop runs rowCount times and appends one Item per row.
			for (int i = first; i < first + rowCount; i++) {
				Item item = new Item();
				item.id = stream.readShort();
				item.formIndex = stream.readByte();
				item.power = stream.readByte();
				item.forms = new short[item.power][4];
				for (int j = 0; j < item.power; j++) {
					item.forms[j][0] = stream.readShort();
					item.forms[j][1] = stream.readShort();
					item.forms[j][2] = stream.readShort();
					item.forms[j][3] = stream.readShort();
				}
				// Each row reserves room for two forms of 8 bytes each; power 1 reads 8 bytes and
				// skips 8, power 0 skips all 16.
				stream.skip((2 - item.power) * 8);
				item.cost = stream.readByte();
				item.target = stream.readByte();
				item.element = stream.readByte();
				item.rank = stream.readByte();
				item.critRate = stream.readByte();
				item.experience = stream.readByte();
				item.maxHp = stream.readShort();
				item.maxMp = stream.readShort();
				item.animId = stream.readByte();
				item.attack = stream.readShort();
				item.defense = stream.readShort();
				item.magicAttack = stream.readShort();
				item.magicDefense = stream.readShort();
				item.accuracy = stream.readShort();
				item.evasion = stream.readShort();
				item.speed = stream.readByte();
				item.luck = stream.readShort();
				item.slotIdx = item.tier = stream.readByte();
				item.iconId = stream.readByte();
				item.texts = new byte[3][2];
				for (int j = 0; j < 3; j++) {
					item.texts[j][0] = stream.readByte();
					item.texts[j][1] = stream.readByte();
				}
				item.mainEquip = stream.readShort();
				// Stats are applied right after each equip id is read, following the row's field
				// order.
				canvas.menu.applyItemStats(item, new Slot(item.mainEquip, 1, 1), true);
				item.mode = stream.readByte();
				item.subEquip = stream.readShort();
				canvas.menu.applyItemStats(item, new Slot(item.subEquip, 1, 1), true);
				item.lv = stream.readByte();
				item.color = stream.readByte();
				item.rgb = new byte[3];
				for (int j = 0; j < 3; j++) {
					item.rgb[j] = stream.readByte();
				}
				// Extra equipment slots always start empty (-1), and each loaded item is marked
				// usable.
				for (int j = 0; j < item.extraEquips.length; j++) {
					item.extraEquips[j] = -1;
				}
				item.usable = true;
				GameScreen.units.addElement(item);
				item = null;
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dataBuffer = null;
	}

	public void loadEquipment() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/equipment.bin"));
		try {
			// Each record is 32 bytes: a short id, 5 bytes, 8 shorts, 3 bytes, 2 shorts and 2
			// bytes; gearIndex later indexes GameData.monsterTypes in buildSpawnIndex.
			short count = stream.readShort();
			stream.readShort();
			GameData.itemInfos = new ItemInfo[count];
			for (int i = 0; i < count; i++) {
				GameData.itemInfos[i] = new ItemInfo();
				GameData.itemInfos[i].id = stream.readShort();
				GameData.itemInfos[i].category = stream.readByte();
				GameData.itemInfos[i].slotType = stream.readByte();
				GameData.itemInfos[i].iconFrame = stream.readByte();
				GameData.itemInfos[i].skillId = stream.readByte();
				GameData.itemInfos[i].effectId = stream.readByte();
				GameData.itemInfos[i].maxHp = stream.readShort();
				GameData.itemInfos[i].maxMp = stream.readShort();
				GameData.itemInfos[i].attack = stream.readShort();
				GameData.itemInfos[i].defense = stream.readShort();
				GameData.itemInfos[i].magicAttack = stream.readShort();
				GameData.itemInfos[i].magicDefense = stream.readShort();
				GameData.itemInfos[i].accuracy = stream.readShort();
				GameData.itemInfos[i].evasion = stream.readShort();
				GameData.itemInfos[i].speed = stream.readByte();
				GameData.itemInfos[i].movement = stream.readByte();
				GameData.itemInfos[i].attribute = stream.readByte();
				GameData.itemInfos[i].luck = stream.readShort();
				GameData.itemInfos[i].price = stream.readShort();
				GameData.itemInfos[i].effect = stream.readByte();
				GameData.itemInfos[i].gearIndex = stream.readByte();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadCraft() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/hecheng.bin"));
		try {
			// Each record is 13 bytes: two shorts, one byte and four combination shorts.
			short count = stream.readShort();
			stream.readShort();
			GameData.materials = new Frame[count];
			for (int i = 0; i < count; i++) {
				GameData.materials[i] = new Frame();
				GameData.materials[i].itemId = stream.readShort();
				GameData.materials[i].originY = stream.readShort();
				GameData.materials[i].selfCombinable = stream.readByte();
				for (int j = 0; j < 4; j++) {
					GameData.materials[i].combinations[j] = stream.readShort();
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadSkill() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/skill.bin"));
		try {
			// Records have a fixed size of 50 bytes even though two parts vary in length: up to 5
			// drop bytes and up to 10 animation pairs, with the unused room skipped.
			short count = stream.readShort();
			stream.readShort();
			GameData.monsterTypes = new Stats[count];
			for (int i = 0; i < count; i++) {
				GameData.monsterTypes[i] = new Stats();
				GameData.monsterTypes[i].targetMode = stream.readByte();
				GameData.monsterTypes[i].formulaId = stream.readByte();
				GameData.monsterTypes[i].hitCount = stream.readByte();
				GameData.monsterTypes[i].part = stream.readByte();
				GameData.monsterTypes[i].classType = stream.readByte();
				GameData.monsterTypes[i].iconFrame = stream.readByte();
				GameData.monsterTypes[i].category = stream.readByte();
				GameData.monsterTypes[i].effectSpriteSet = stream.readShort();
				GameData.monsterTypes[i].effectSpriteIndex = stream.readShort();
				GameData.monsterTypes[i].requiredLevel = stream.readByte();
				GameData.monsterTypes[i].passiveEffect = stream.readByte();
				GameData.monsterTypes[i].statusEffectId = stream.readByte();
				GameData.monsterTypes[i].attack = stream.readByte();
				GameData.monsterTypes[i].maxHp = stream.readByte();
				GameData.monsterTypes[i].lvMax = stream.readByte();
				GameData.monsterTypes[i].mpCost = stream.readShort();
				GameData.monsterTypes[i].item = stream.readShort();
				GameData.monsterTypes[i].rangeId = stream.readByte();
				GameData.monsterTypes[i].state = stream.readByte();
				// The state byte is the drop count; for example state 2 reads two drop bytes and
				// skips 3, and the fields stay aligned only while it is at most 5.
				GameData.monsterTypes[i].drops = new byte[GameData.monsterTypes[i].state];
				for (int j = 0; j < GameData.monsterTypes[i].state; j++) {
					GameData.monsterTypes[i].drops[j] = stream.readByte();
				}
				stream.skip(5 - GameData.monsterTypes[i].state);
				GameData.monsterTypes[i].phase = stream.readByte();
				GameData.monsterTypes[i].animEntryCount = stream.readByte();
				GameData.monsterTypes[i].animTable = new byte[GameData.monsterTypes[i].animEntryCount][2];
				for (int j = 0; j < GameData.monsterTypes[i].animEntryCount; j++) {
					GameData.monsterTypes[i].animTable[j][0] = stream.readByte();
					GameData.monsterTypes[i].animTable[j][1] = stream.readByte();
				}
				// The animation table reserves 10 pairs of 2 bytes; 4 entries read 8 bytes and
				// skip 12.
				stream.skip((10 - GameData.monsterTypes[i].animEntryCount) * 2);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Actor[] loadNpcs(Actor[] npcs, int group) {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/npc.bin"));
		// The two files are read in step: NPC i in npc.bin pairs with record i of the chosen group
		// in menuEventManage.bin.
		DataInputStream stream1 = new DataInputStream(getClass().getResourceAsStream("/bin/menuEventManage.bin"));
		try {
			short count = stream.readShort();
			stream.readShort();
			stream1.readShort();
			// The first header short is unused, the second is the group size; after skipping group
			// whole groups, one more short is read and ignored.
			stream1.skip(group * stream1.readShort());
			stream1.readShort();
			// The array passed in is replaced, and its length comes only from npc.bin; if a read
			// fails, the partly filled array is still returned.
			npcs = new Actor[count];
			for (int i = 0; i < count; i++) {
				npcs[i] = new Actor();
				npcs[i].id = stream.readShort();
				npcs[i].x = stream.readByte();
				npcs[i].y = stream.readByte();
				npcs[i].endX = stream.readShort();
				npcs[i].endY = stream.readShort();
				for (int j = 0; j < 2; j++) {
					npcs[i].targetPos[j] = stream1.readShort();
				}
				npcs[i].state = stream1.readByte();
				npcs[i].serviceType = stream1.readByte();
				npcs[i].eventId = stream1.readShort();
				npcs[i].shopIndex = stream1.readShort();
				// endX names the sprite image and endY its sprite data, and both are the ids
				// passed to the sheet.
				spriteSheet.load("/sprite/" + npcs[i].endX + ".png", "/sprite/" + npcs[i].endY + ".sprite", npcs[i].endX,
						npcs[i].endY);
			}
			stream.close();
			stream1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return npcs;
	}

	public void buildSpawnIndex() {
		int[] counts = new int[4];
		// Each group is sized for the worst case, where every item falls in that one group;
		// counts[g] tracks how many slots are used.
		int[][] ids = new int[4][GameData.itemInfos.length];
		for (short index = 0; index < GameData.itemInfos.length; index++) {
			// Ids 98 to 151 inclusive always go to group 3, whatever their category. Gear (category
			// 11) is grouped by the part of the skill.bin row its gearIndex points to, which must be 0 to
			// 3. This needs loadEquipment and loadSkill to have run first.
			if (GameData.itemInfos[index].id >= 98 && GameData.itemInfos[index].id <= 151) {
				ids[3][counts[3]] = GameData.itemInfos[index].id;
				counts[3]++;
			} else if (GameData.itemInfos[index].category == 11) {
				byte group = GameData.monsterTypes[GameData.itemInfos[index].gearIndex].part;
				ids[group][counts[group]] = GameData.itemInfos[index].id;
				counts[group]++;
			}
		}
		// Items that fall in no group are left out; each kept entry becomes {id, -1, -1}, so an
		// item with id 120 goes to group 3 whatever its category.
		canvas.menu.slotGrid = new int[4][][];
		for (int i = 0; i < 4; i++) {
			canvas.menu.slotGrid[i] = new int[counts[i]][3];
			for (int j = 0; j < counts[i]; j++) {
				canvas.menu.slotGrid[i][j][0] = ids[i][j];
				canvas.menu.slotGrid[i][j][1] = -1;
				canvas.menu.slotGrid[i][j][2] = -1;
			}
		}
	}

}
