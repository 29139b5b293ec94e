/*
 * Builds a game character from a table row or from another hero, derives its final stats, and
 * draws a two-page status screen. Both parseFields and copyFrom end in recalculate. recalculate
 * passes each base stat through computeStat with a cap, refreshes skills and stats, and resets the
 * xp pool when inner skill has changed. The npc table is one static resource that callers load and
 * release explicitly. Key presses move pageIndex, and render uses it to choose the page.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Entity {

	/**
	 * Shared by every hero and stays null until loadNpcTable runs.
	 */
	public static DataTable npcTable;

	/**
	 * All six caps start at 500. Kinds 67, 68, 78 and 80 map to other animation frames, kind 99
	 * gets -1, and any other kind uses its own number.
	 */
	public Hero(int kind) {
		this.kind = kind;
		this.slot = -1;
		// 属性预加点
		capA = capB = capC = capD = capE = capF = 500;
		switch (this.kind) {
		case 67:
			animFrame = 77;
			break;
		case 68:
			animFrame = 74;
			break;
		case 78:
			animFrame = 73;
			break;
		case 80:
			animFrame = 79;
			break;
		case 99:
			animFrame = -1;
			break;
		default:
			animFrame = kind;
		}
	}
	
	/**
	 * Each base stat is paired with a cap of a different letter (baseA with capB, baseC with capF,
	 * and so on). The xp pool is recomputed only when refreshSkills or refreshStats has changed
	 * innerSkill.
	 */
	public final void recalculate() {
		int oldInnerSkill = this.innerSkill;
		// 计算各项加成
		valueA = computeStat(baseA, capB);
		valueB = computeStat(baseB, capA);
		valueC = computeStat(baseC, capF);
		valueD = computeStat(baseD, capC);
		valueE = computeStat(baseE, capE);
		valueF = computeStat(baseF, capD);
		refreshSkills();
		refreshStats();
		// Integer math, left to right: innerSkill 100 gives 40*100*70/250+70 = 1190, and the
		// result is capped at 9999.
		if (oldInnerSkill != this.innerSkill) {
			this.xpNeeded = (this.xp = Math.min(9999, 40 * this.innerSkill
					* (50 + this.innerSkill / 5) / 250 + 70));
		}
	}

	
	public final void loadSprite() {
		if (sprite != null)
			return;
		// 加载精灵数据
		sprite = SpriteCache.load(new StringBuffer().append(kind).append(".s")
				.toString());
	}
	
	
	/**
	 * Takes identity, look and the same skills array from hero1, then sets all six base stats from
	 * the player's level.
	 */
	public final void copyFrom(Hero hero1, int delta) {
		this.faction = hero1.faction;
		this.skills = hero1.skills;
		this.equipment = hero1.equipment;
		this.displayName = hero1.displayName;
		this.animFrame = hero1.animFrame;
		this.slot = hero1.slot;
		this.titleId = hero1.titleId;
		this.rank = hero1.rank;
		this.variant = hero1.variant;
		this.style = hero1.style;

		// Player level 10 with delta 2 sets every base stat to (10+2)*5 = 60.
		baseD = baseC = baseF = baseE = baseB = baseA = (Game.instance.player.level
				+ delta)
				* 5;
		// 重新计算所有的基本属性
		this.recalculate();
		// Repeated without the innerSkill check, so the pool is refilled even when recalculate
		// left it alone.
		this.xpNeeded = (this.xp = Math.min(9999, 40 * this.innerSkill
				* (50 + this.innerSkill / 5) / 250 + 70));
	}

	public Hero() {
		capA = capB = capC = capD = capE = capF = 500;
		this.slot = -1;
		switch (kind) {
		case 67:
			animFrame = 77;
			break;
		case 68:
			animFrame = 74;
			break;
		case 78:
			animFrame = 73;
			break;
		case 80:
			animFrame = 79;
			break;
		default:
			animFrame = kind;
		}
	}
	
	/**
	 * Loads only once, and after unloadNpcTable the next call reads the file again.
	 */
	public static void loadNpcTable() {
		if (npcTable == null)
			npcTable = new DataTable("/npc.tb");
	}

	
	public static void unloadNpcTable() {
		if (npcTable != null) {
			npcTable.dispose();
			npcTable = null;
		}
	}

	/**
	 * Expects at least 25 columns; column 0 is not read and a non-numeric column throws
	 * NumberFormatException.
	 */
	public final void parseFields(String as[]) {
		this.displayName = as[1];
		this.rank = Integer.parseInt(as[2]);
		this.str = Integer.parseInt(as[3]);
		this.dex = Integer.parseInt(as[4]);
		this.vit = Integer.parseInt(as[5]);
		this.intel = Integer.parseInt(as[6]);
		this.agi = Integer.parseInt(as[7]);
		this.luk = Integer.parseInt(as[8]);
		this.baseA = Integer.parseInt(as[9]);
		this.baseB = Integer.parseInt(as[10]);
		this.baseC = Integer.parseInt(as[11]);
		this.baseD = Integer.parseInt(as[12]);
		this.baseE = Integer.parseInt(as[13]);
		this.baseF = Integer.parseInt(as[14]);
		this.bonusA = Integer.parseInt(as[15]);
		this.style = Integer.parseInt(as[16]);
		this.bonusB = Integer.parseInt(as[17]);
		this.bonusC = Integer.parseInt(as[18]);
		this.bonusD = Integer.parseInt(as[19]);
		this.bonusE = Integer.parseInt(as[20]);
		this.bonusF = Integer.parseInt(as[21]);
		this.bonusG = Integer.parseInt(as[22]);
		String s;
		// The skill list is replaced only when column 23 has an ASCII or full-width comma;
		// otherwise skills keep their previous value.
		if ((s = as[23]).indexOf(",") >= 0 || s.indexOf("，") >= 0) {
			String as1[] = ImageLoader.split(s, ',');
			this.skills = new Skill[as1.length];
			for (int k = 0, j = 0; k < this.skills.length; k++) {
				try {
					j = Integer.parseInt(as1[k]);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				(this.skills[k] = new Skill(j)).init();
			}

		}

		String s1 = as[24];
		recalculate();
		// Runs after recalculate so that explicit pools override the derived ones; a value
		// starting with "0" keeps the derived pools.
		if (s1.startsWith("0"))
			;
		else {
			String as2[] = ImageLoader.splitLines(s1, ';', 100);
			this.hpMax = this.hpBase = Integer.parseInt(as2[0]);
			this.mpMax = this.mpBase = Integer.parseInt(as2[1]);
			// Stamina is stored at 16 times and rage at 8 times the table value.
			this.staminaMax = this.staminaBase = Integer.parseInt(as2[2]) * 16;
			this.rageMax = this.rageBase = Integer.parseInt(as2[3]) * 8;
		}
	}

	public final void render(Graphics g) {
		drawAt(g, 0, 0, 176, 220, true);
		drawHeader(g);
		// 增加HUD显示框
		HudRenderer.draw(g, 103);
		switch (this.pageIndex) {
		case 0:
			renderMenu(g, 131);
			break;
		case 1:
			renderInfoPage(g, 131);
			break;
		}
	}

	private void renderMenu(Graphics g, int py) {
		drawPanel(g, 4, py, 168, 220 - py - 10);
		py += 12;
		int px = 0;
		String str[] = { "内功", "轻功", "掌法", "剑法", "棍法", "暗器" };
		int val[] = { innerSkill, lightSkill, palmSkill, swordSkill, staffSkill,
				hiddenWeapon };
		// Row spacing is the font height divided by six, plus 6.
		int step = (font.getHeight() / str.length) + 6;
		g.setColor(0xffffff);
		int maxVal = 100;
		for (int i = 0; i < str.length; i++) {
			// two columns of three entries
			int px1 = px + 10 + i / 3 * 160 / 2;
			int px2 = px1 + font.getWidth() + 3;
			drawLabel(g, str[i], px1, py - 1);
			// Rounds each value up to the next multiple of 100: 150 shows "150/200", 300 shows
			// "300/300", and 0 shows "0/100".
			if (maxVal >= 4) {
				if (val[i] % 100 != 0)
					maxVal = val[i] + (100 - val[i] % 100);
				else {
					if (val[i] == 0)
						maxVal = 100;
					else
						maxVal = val[i];
				}
			}

			ImageLoader.drawImageText(g, this.fontImage, 11, "" + val[i] + "/" + maxVal, px2, py + 2);

			py += step;
			// Moves back to the first row so that entries 3 to 5 form the second column.
			if (i == 2)
				py -= step * 3;

		}
	}

	/**
	 * pageIndex stays between 0 and 1; key -3 steps back and key -4 steps forward.
	 */
	public final void onKeyPressed(int key) {
		int dt = key;
		switch (dt) {
		case -7: // right soft key
			goBack();

			break;
		case -3:
			if (this.pageIndex > 0) {
				this.pageIndex--;
				return;
			}
			break;
		case -4:
			if (this.pageIndex < 1) {
				this.pageIndex++;
				return;
			}
			break;
		}

	}

}
