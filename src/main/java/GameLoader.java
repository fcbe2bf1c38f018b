import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GameLoader extends GameRenderer {

	private GameRenderer previousState;

	private byte pendingStep;

	private byte stepCount;

	private boolean active = true;

	private byte phase;

	private byte phaseLimit;

	private Image logoImage;

	private Image[] loadingImages;

	byte[] dataBuffer;

	int rowCount;

	public GameLoader() {
		int width = 176;
		int height = 208;
		// Centres the 176x208 area across the 240-wide screen and puts it part way down the
		// 320-high screen: x = (240 - 176) / 2 = 32, y = (320 - 208) * 170 / 240 = 79 with integer
		// division.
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

	public void updateCountdown() {
		switch (state) {
		case -101:
			// countdown-- tests the old value: starting from 0, the switch happens on the 81st
			// call, when the old value is -80.
			if (countdown-- <= -80) {
				countdown = 0;
				subState = 0;
				// Next runs step 1 (loadStage) in state 2 with nextState 9, which selects the
				// stage branch that builds the scenes.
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
		switch (state) {
		case -102:
			idle();
			break;
		case -101:
			paintLogo();
			break;
		// Runs the logo loader at once, then the next frame moves to state 1.
		case 0:
			state = 1;
			runPhase(0);
			break;
		case 1:
			// The previous screen is reset only while the loader is active.
			if (active) {
				if (previousState != null) {
					previousState.reset();
					previousState = null;
				}
			}
			state = 2;
			break;
		case 2:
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

	public void enterScene(GameRenderer prev, byte step, byte newState, byte next) {
		// Steps outside 0 to stepCount - 1 are ignored and leave the current state untouched, so
		// setStepCount must be called before any scene is entered.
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
		// Makes the loader the current screen, so its update drives the following frames.
		canvas.currentScreen = this;
	}

	@Override
	public void onChildDone(GameRenderer child) {
		switch (transitions[subState]) {
		case 0:
		case 1:
			enterScene(child, (byte) 2, (byte) 5, (byte) 2);
			menuCursor = 3;
			break;
		case 2:
			menuCursor = 4;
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
		// Switches to the screen stored in returnScene before reset clears phase and releases the
		// loading images.
		switchScene(returnScene);
		state = nextState;
		setScreenState(nextState);
		reset();
		// A negative nextIndex suppresses the sound cue.
		if (soundEnabled && nextIndex >= 0) {
			menuCursor = nextIndex;
			playSound(menuCursor, -1);
		}
	}

	protected void paintLogo() {
		fillOrOutlineRect(true, 16777215, 0, 0, 240, 320);
		// Centres the logo; logoImage must be loaded, and it is set to null once the countdown
		// ends.
		drawImageAt(logoImage, (240 - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2,
				logoImage.getWidth(), logoImage.getHeight(), 0, 0);
	}

	private void idle() {
	}

	protected void paintLoading() {
		fillOrOutlineRect(true, 0, 0, 0, 240, 320);
		// once the phase counter passes the limit, move on to the finishing state
		if (phaseLimit < phase++) {
			setScreenState((byte) 3);
		}
		drawImageAt(loadingImages[0], 104, 232, 130, 65, 0, 0);
		recordData.drawWords(graphics, glyphTable[0], 173, 301, 12, 16777215);
		// Draws 0 to 3 trailing glyphs, one more every 3 frames and wrapping after 3. For example,
		// phase 7 gives 7 / 3 % 4 = 2.
		for (int i = 0; i < phase / 3 % 4; i++) {
			recordData.drawWords(graphics, glyphTable[3], 210 + 6 * i, 301, 12, 16777215);
		}
	}

	boolean loadLogo() {
		// The logo and glyph table are only loaded when heading for the logo state. Setting state
		// here makes update paint the logo on the following frames.
		if (nextState == -101) {
			logoImage = loadImage("/logo/logo.png");
			recordData = new GlyphRenderer();
			state = nextState;
			glyphTable = recordData.loadTable("/bin/other.bin");
		}
		loadingImages = loadImageSeries(loadingImages, 1, "/loading/");
		return false;
	}

	boolean loadStage() {
		if (nextState == 9) {
			if (phase == 0) {
				// Phase 0 must run before phase 1, because initScenes allocates the table arrays
				// filled there.
				initScenes();
				setPhaseLimit((byte) 10);
				nextIndex = 0;
			} else if (phase == 1) {
				// Runs 20 times (the monsterTables length set in initScenes). NPC tables fill only
				// for indexes below 7 and item tables only below 2.
				for (int i = 0; i < monsterTables.length; i++) {
					if (i < npcTables.length) {
						npcTables[i] = recordData.loadTable("/bin/n" + i);
					}
					if (i < itemTables.length) {
						itemTables[i] = recordData.loadTable("/bin/i" + i);
					}
					monsterTables[i] = recordData.loadTable("/bin/ms" + i);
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
			if (phase == 0) {
				startUiImages = loadImageSeries(startUiImages, 6, "/startUI/");
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 6, "/normalUI/");
				nextIndex = 0;
				setPhaseLimit((byte) 20);
			}
			// Tiles are painted in both phase 0 and phase 1.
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
		if (nextState == -1) {
			if (phase == 0) {
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 6, "/normalUI/");
				setPhaseLimit((byte) 14);
				// Saved state is restored only when no script is loaded.
				if (scriptCommands == null) {
					restoreState(saveData, saveSlot);
				}
				spriteSheet.load("/sprite/307.png", "/sprite/307.sprite", 307, 307);
			} else if (phase == 1) {
				// When the script is at its start and its first command has opcode 14, that
				// command's args 1 and 2 supply the map and event ids.
				if (scriptCommands != null && scriptIndex == 0 && scriptCommands[0].opcode == 14) {
					mapId = (short) scriptCommands[0].args[1];
					eventId = (short) scriptCommands[0].args[2];
					setPlayerPos(mapId, eventId);
				} else {
					setPlayerPos(mapId, eventId);
				}
				BattleScreen.cameraX = BattleScreen.cameraY = 0;
				resetCamera();
			}
			// -1 keeps finishTransition from playing a sound for this branch.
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
			worldUiImages = loadImageSeries(worldUiImages, 2, "/worldUI/");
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
			// loadMission must run before playerInfo is read below.
			loadMission(currentMoney);
			mapId = (short) GameTables.playerInfo.job;
			eventId = (short) GameTables.playerInfo.age;
			setPlayerPos(mapId, eventId);
			// A negative hp or mp in the mission record selects battle mode 3 and keeps the loader
			// in state 2.
			if (GameTables.playerInfo.hpCur < 0 || GameTables.playerInfo.mpCur < 0) {
				battleMode = 3;
				canvas.world.startBattle();
				nextState = state;
				nextIndex = 7;
				state = 2;
				normalUiImages = loadImageSeries(normalUiImages, 30, "/normalUI/");
			} else {
				setStartPos(GameTables.playerInfo.hpCur, GameTables.playerInfo.mpCur);
				nextState = -1;
				// finishTransition will switch to the menu screen.
				returnScene = 2;
				battleMode = 2;
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 6, "/normalUI/");
			}
			setPhaseLimit((byte) 12);
		} else if (phase < 2) {
			canvas.world.loadEventGroup(currentMoney);
		} else if (phase < 3) {
			canvas.world.loadSprites();
		} else if (phase < 4) {
			resetCamera();
		}
		return false;
	}

	void resetCamera() {
		if (scriptCommands != null && scriptIndex == 0 && scriptCommands[0].opcode == 14) {
			// Uses the same opcode 14 test as loadWorld and takes the stage from arg 5.
			GameRenderer.selectedStage = scriptCommands[0].args[5];
		}
		scrollX = scrollY = 0;
		renderBackgroundCache();
	}

	void onFightStart() {
		if (phase == 0) {
			// previousState must be non-null when state 4 is entered, because it is reset here
			// without a check.
			previousState.reset();
			previousState = null;
			runPhase(0);
			setPhaseLimit((byte) 14);
		} else if (phase == 1) {
			if (nextState == 2) {
				if (sceneFlag == 1) {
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
			if (canvas.menu.slotGrid == null) {
				buildSpawnIndex();
			}
			loadRecord(subState);
		} else if (phase == 2) {
			canvas.world.loadMap(mapId);
			if (sceneFlag == 0) {
				canvas.menu.mapState = new Walker(306, 306);
				canvas.menu.mapState.loadPath(100);
				canvas.menu.mapState.setTarget(Walker.currentIndex);
				canvas.menu.regions = loadNpcs(canvas.menu.regions, npcGroup);
				canvas.world.loadNpcs(eventId);
				buildTiles();
				cameraY = cameraSavedX;
				cameraX = cameraSavedY;
				worldUiImages = loadImageSeries(worldUiImages, 2, "/worldUI/");
				int[] indexes = { 0, 5 };
				normalUiImages = loadImageSubset(normalUiImages, indexes, 29, "/normalUI/");
				setPhaseLimit((byte) 14);
				nextIndex = 6;
			}
		} else if (phase == 3) {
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
				loadMission(currentMoney);
				canvas.world.loadSprites();
				spriteSheet.load("/sprite/302.png", "/sprite/302.sprite", 302, 302);
				resetCamera();
				nextIndex = 7;
			}
			normalUiImages = loadImageSeries(normalUiImages, 30, "/normalUI/");
		}
	}

	protected void switchScene(byte sceneId) {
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
		canvas.world.selectedUnits.removeAllElements();
		for (int i = 0; i < units.size(); i++) {
			currentItem = (Item) units.elementAt(i);
			if (currentItem.usable) {
				currentUnit = new Monster();
				currentUnit.initFromTemplate(currentItem);
				canvas.world.selectedUnits.addElement(currentUnit);
			}
			// Both fields are cleared each iteration, so no reference outlives the loop.
			currentItem = null;
			currentUnit = null;
		}
	}

	public void initScenes() {
		canvas.menu = new GameScreen();
		canvas.hud = new Hud();
		canvas.world = new BattleScreen();
		spriteSheet = new SpriteSheet();
		// Off-screen buffer covering the full 240x320 screen.
		bufferImage = Image.createImage(240, 320);
		bufferGraphics = bufferImage.getGraphics();
		bufferWidth = bufferImage.getWidth();
		bufferHeight = bufferImage.getHeight();
		npcTables = new int[7][][];
		itemTables = new int[2][][];
		monsterTables = new int[20][][];
	}

	public void setPlayerPos(int mapId, int eventId) {
		canvas.world.loadMap(mapId);
		canvas.world.loadNpcs(eventId);
	}

	public void tick() {
	}

	public void buildTiles() {
		for (int i = 0; i < canvas.menu.regions.length; i++) {
			canvas.menu.mapState.findNode(canvas.menu.regions[i], 16, 16);
		}
	}

	// Reads up to count fixed-size rows, starting at row, from a table resource into dataBuffer.
	private void loadDataRow(String path, int row, int count) {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			short rows = stream.readShort();
			// Clamps the requested count to between 1 and the table's row count. With rows = 5, a
			// count of 8 gives 5 and a count of 0 gives 1.
			rowCount = count < 1 ? 1 : count > rows ? rows : count;
			// A start row past the end reads nothing, so dataBuffer keeps its previous contents.
			if (rows > row) {
				short rowSize = stream.readShort();
				// After the two header shorts (row count, row size) the rows sit back to back, so
				// row 2 with a row size of 40 skips 80 bytes.
				stream.skipBytes(row * rowSize);
				dataBuffer = new byte[rowSize * rowCount];
				stream.read(dataBuffer, 0, dataBuffer.length);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadMission(int missionIndex) {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/mission.bin"));
		try {
			// playerInfo is cleared first, so a failure before the new record is created leaves it
			// null. A failure later leaves a partly filled record.
			GameTables.playerInfo = null;
			stream.readShort();
			// The second header short is the record size, so mission 3 with 60-byte records skips
			// 180 bytes.
			stream.skip(missionIndex * stream.readShort());
			GameTables.playerInfo = new Character();
			GameTables.playerInfo.race = stream.readByte();
			GameTables.playerInfo.job = stream.readByte();
			GameTables.playerInfo.age = stream.readByte();
			for (int i = 0; i < 3; i++) {
				GameTables.playerInfo.equipSlots[i] = stream.readByte();
			}
			GameTables.playerInfo.hair = stream.readByte();
			GameTables.playerInfo.hpCur = stream.readShort();
			GameTables.playerInfo.mpCur = stream.readShort();
			GameTables.playerInfo.expCur = stream.readShort();
			for (int i = 0; i < 2; i++) {
				GameTables.playerInfo.statusA[i] = stream.readByte();
				GameTables.playerInfo.statusB[i] = stream.readByte();
				GameTables.playerInfo.attrs[i * 2] = stream.readShort();
				GameTables.playerInfo.attrs[i * 2 + 1] = stream.readShort();
			}
			for (int i = 0; i < 2; i++) {
				GameTables.playerInfo.buffs[i] = stream.readByte();
				GameTables.playerInfo.stance[i] = stream.readByte();
				GameTables.playerInfo.resists[i * 2] = stream.readShort();
				GameTables.playerInfo.resists[i * 2 + 1] = stream.readShort();
			}
			GameTables.playerInfo.cooldown = stream.readShort();
			for (int i = 0; i < 5; i++) {
				GameTables.playerInfo.equipped[i] = stream.readShort();
				GameTables.playerInfo.learned[i] = stream.readByte();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadStatus() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/status.bin"));
		try {
			short count = stream.readShort();
			stream.readShort();
			GameTables.itemTypes = new CombatantStats[count];
			for (int i = 0; i < count; i++) {
				GameTables.itemTypes[i] = new CombatantStats();
				GameTables.itemTypes[i].kind = stream.readByte();
				GameTables.itemTypes[i].subKind = stream.readByte();
				GameTables.itemTypes[i].tier = stream.readByte();
				GameTables.itemTypes[i].slot = stream.readByte();
				GameTables.itemTypes[i].flag = stream.readByte();
				GameTables.itemTypes[i].attack = stream.readShort();
				GameTables.itemTypes[i].defense = stream.readShort();
				GameTables.itemTypes[i].speed = stream.readShort();
				GameTables.itemTypes[i].accuracy = stream.readShort();
				GameTables.itemTypes[i].evasion = stream.readShort();
				GameTables.itemTypes[i].hp = stream.readShort();
				GameTables.itemTypes[i].mp = stream.readShort();
				GameTables.itemTypes[i].maxHp = stream.readShort();
				GameTables.itemTypes[i].status = stream.readByte();
				GameTables.itemTypes[i].level = stream.readShort();
				GameTables.itemTypes[i].rank = stream.readByte();
				GameTables.itemTypes[i].exp = stream.readShort();
				GameTables.itemTypes[i].gold = stream.readShort();
				GameTables.itemTypes[i].weight = stream.readShort();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadGeneral(int first, int last) {
		// last is inclusive, so (0, 2) asks for three rows.
		loadDataRow("/bin/general.bin", first, last - first + 1);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(dataBuffer));
		if (GameScreen.units == null) {
			GameScreen.units = new Vector();
		}
		try {
			for (int i = first; i < first + rowCount; i++) {
				Item item = new Item();
				item.id = stream.readShort();
				item.rangeType = stream.readByte();
				item.power = stream.readByte();
				item.effects = new short[item.power][4];
				for (int j = 0; j < item.power; j++) {
					item.effects[j][0] = stream.readShort();
					item.effects[j][1] = stream.readShort();
					item.effects[j][2] = stream.readShort();
					item.effects[j][3] = stream.readShort();
				}
				// Each row reserves room for two effect entries of 8 bytes each (four shorts).
				// Skipping the unused ones keeps the following fields at fixed offsets; a power of
				// 1 skips 8 bytes.
				stream.skip((2 - item.power) * 8);
				item.cost = stream.readByte();
				item.target = stream.readByte();
				item.element = stream.readByte();
				item.hitRate = stream.readByte();
				item.critRate = stream.readByte();
				item.minDmg = stream.readByte();
				item.maxDmg = stream.readShort();
				item.delay = stream.readShort();
				item.animId = stream.readByte();
				item.cdSec = stream.readShort();
				item.rangeMin = stream.readShort();
				item.rangeMax = stream.readShort();
				item.areaX = stream.readShort();
				item.areaY = stream.readShort();
				item.speed = stream.readShort();
				item.flags = stream.readByte();
				item.price = stream.readShort();
				item.slotIdx = item.tier = stream.readByte();
				item.iconId = stream.readByte();
				item.texts = new byte[3][2];
				for (int j = 0; j < 3; j++) {
					item.texts[j][0] = stream.readByte();
					item.texts[j][1] = stream.readByte();
				}
				item.rangeX = stream.readShort();
				// Stats are applied right after each field is read, so the order of reads and
				// calls here follows the row layout.
				canvas.menu.applyItemStats(item, new Slot(item.rangeX, 1, 1), true);
				item.mode = stream.readByte();
				item.extra = stream.readShort();
				canvas.menu.applyItemStats(item, new Slot(item.extra, 1, 1), true);
				item.lv = stream.readByte();
				item.color = stream.readByte();
				item.rgb = new byte[3];
				for (int j = 0; j < 3; j++) {
					item.rgb[j] = stream.readByte();
				}
				for (int j = 0; j < item.bonuses.length; j++) {
					item.bonuses[j] = -1;
				}
				item.usable = true;
				GameScreen.units.addElement(item);
				item = null;
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The row buffer is only needed while parsing and is dropped afterwards.
		dataBuffer = null;
	}

	public void loadEquipment() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/equipment.bin"));
		try {
			short count = stream.readShort();
			stream.readShort();
			GameTables.unitTypes = new EntityRecord[count];
			for (int i = 0; i < count; i++) {
				GameTables.unitTypes[i] = new EntityRecord();
				GameTables.unitTypes[i].id = stream.readShort();
				GameTables.unitTypes[i].kind = stream.readByte();
				GameTables.unitTypes[i].subKind = stream.readByte();
				GameTables.unitTypes[i].tier = stream.readByte();
				GameTables.unitTypes[i].slot = stream.readByte();
				GameTables.unitTypes[i].flag = stream.readByte();
				GameTables.unitTypes[i].attack = stream.readShort();
				GameTables.unitTypes[i].defense = stream.readShort();
				GameTables.unitTypes[i].speed = stream.readShort();
				GameTables.unitTypes[i].accuracy = stream.readShort();
				GameTables.unitTypes[i].evasion = stream.readShort();
				GameTables.unitTypes[i].hp = stream.readShort();
				GameTables.unitTypes[i].mp = stream.readShort();
				GameTables.unitTypes[i].power = stream.readShort();
				GameTables.unitTypes[i].rank = stream.readByte();
				GameTables.unitTypes[i].level = stream.readByte();
				GameTables.unitTypes[i].element = stream.readByte();
				GameTables.unitTypes[i].weight = stream.readShort();
				GameTables.unitTypes[i].price = stream.readShort();
				GameTables.unitTypes[i].flags = stream.readByte();
				GameTables.unitTypes[i].grade = stream.readByte();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadCraft() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/hecheng.bin"));
		try {
			short count = stream.readShort();
			stream.readShort();
			GameTables.itemTemplates = new Frame[count];
			for (int i = 0; i < count; i++) {
				GameTables.itemTemplates[i] = new Frame();
				GameTables.itemTemplates[i].originX = stream.readShort();
				GameTables.itemTemplates[i].originY = stream.readShort();
				GameTables.itemTemplates[i].layer = stream.readByte();
				for (int j = 0; j < 4; j++) {
					GameTables.itemTemplates[i].data[j] = stream.readShort();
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
			short count = stream.readShort();
			stream.readShort();
			GameTables.monsterTypes = new Stats[count];
			for (int i = 0; i < count; i++) {
				GameTables.monsterTypes[i] = new Stats();
				GameTables.monsterTypes[i].hp = stream.readByte();
				GameTables.monsterTypes[i].atk = stream.readByte();
				GameTables.monsterTypes[i].def = stream.readByte();
				GameTables.monsterTypes[i].spd = stream.readByte();
				GameTables.monsterTypes[i].mp = stream.readByte();
				GameTables.monsterTypes[i].lv = stream.readByte();
				GameTables.monsterTypes[i].exp = stream.readByte();
				GameTables.monsterTypes[i].posX = stream.readShort();
				GameTables.monsterTypes[i].posY = stream.readShort();
				GameTables.monsterTypes[i].hpMax = stream.readByte();
				GameTables.monsterTypes[i].mpMax = stream.readByte();
				GameTables.monsterTypes[i].atkMax = stream.readByte();
				GameTables.monsterTypes[i].defMax = stream.readByte();
				GameTables.monsterTypes[i].spdMax = stream.readByte();
				GameTables.monsterTypes[i].lvMax = stream.readByte();
				GameTables.monsterTypes[i].gold = stream.readShort();
				GameTables.monsterTypes[i].item = stream.readShort();
				GameTables.monsterTypes[i].slot = stream.readByte();
				GameTables.monsterTypes[i].state = stream.readByte();
				GameTables.monsterTypes[i].drops = new byte[GameTables.monsterTypes[i].state];
				for (int j = 0; j < GameTables.monsterTypes[i].state; j++) {
					GameTables.monsterTypes[i].drops[j] = stream.readByte();
				}
				// Each record reserves 5 bytes for drops; a state of 3 skips the 2 unused bytes.
				stream.skip(5 - GameTables.monsterTypes[i].state);
				GameTables.monsterTypes[i].phase = stream.readByte();
				GameTables.monsterTypes[i].frames = stream.readByte();
				GameTables.monsterTypes[i].skills = new byte[GameTables.monsterTypes[i].frames][2];
				for (int j = 0; j < GameTables.monsterTypes[i].frames; j++) {
					GameTables.monsterTypes[i].skills[j][0] = stream.readByte();
					GameTables.monsterTypes[i].skills[j][1] = stream.readByte();
				}
				// Each record reserves 10 two-byte skill pairs; a frames value of 3 skips 14
				// bytes.
				stream.skip((10 - GameTables.monsterTypes[i].frames) * 2);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public StateMachine[] loadNpcs(StateMachine[] npcs, int group) {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/npc.bin"));
		DataInputStream stream1 = new DataInputStream(getClass().getResourceAsStream("/bin/menuEventManage.bin"));
		try {
			short count = stream.readShort();
			stream.readShort();
			stream1.readShort();
			// The group's entries are located by skipping group times the record size. The count
			// from npc.bin drives the reads from both streams, so the chosen group must hold at
			// least that many entries.
			stream1.skip(group * stream1.readShort());
			stream1.readShort();
			npcs = new StateMachine[count];
			for (int i = 0; i < count; i++) {
				npcs[i] = new StateMachine();
				npcs[i].startX = stream.readShort();
				npcs[i].startY = stream.readByte();
				npcs[i].flags = stream.readByte();
				npcs[i].endX = stream.readShort();
				npcs[i].endY = stream.readShort();
				for (int j = 0; j < 2; j++) {
					npcs[i].pointsA[j] = stream1.readShort();
				}
				npcs[i].kind = stream1.readByte();
				npcs[i].mode = stream1.readByte();
				for (int j = 0; j < 2; j++) {
					npcs[i].pointsB[j] = stream1.readShort();
				}
				// Each NPC's sprite is loaded under the ids read into endX and endY.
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
		// Each group row is sized to the whole unit table, so no group can overflow it.
		int[][] ids = new int[4][GameTables.unitTypes.length];
		for (short index = 0; index < GameTables.unitTypes.length; index++) {
			// Ids 98 to 151 inclusive always go to group 3, whatever their kind. Units of kind 11
			// are grouped by the spd of the monster type their grade points to, which must be 0 to
			// 3. This needs loadEquipment and loadSkill to have run first.
			if (GameTables.unitTypes[index].id >= 98 && GameTables.unitTypes[index].id <= 151) {
				ids[3][counts[3]] = GameTables.unitTypes[index].id;
				counts[3]++;
			} else if (GameTables.unitTypes[index].kind == 11) {
				byte group = GameTables.monsterTypes[GameTables.unitTypes[index].grade].spd;
				ids[group][counts[group]] = GameTables.unitTypes[index].id;
				counts[group]++;
			}
		}
		canvas.menu.slotGrid = new int[4][][];
		for (int i = 0; i < 4; i++) {
			// Each slot starts as {id, -1, -1}.
			canvas.menu.slotGrid[i] = new int[counts[i]][3];
			for (int j = 0; j < counts[i]; j++) {
				canvas.menu.slotGrid[i][j][0] = ids[i][j];
				canvas.menu.slotGrid[i][j][1] = -1;
				canvas.menu.slotGrid[i][j][2] = -1;
			}
		}
		int[][] released = (int[][]) null;
	}

}
