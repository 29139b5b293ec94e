/**
 * Holds one quest's definition and progress. loadDescription fills the definition from the shared
 * quest table and sizes targetIds. start stamps the time and picks random hero targets and a
 * random slot. formatContent substitutes those picks into the template. readState and writeState
 * save progress in a fixed int order and rely on targetCount being loaded first. state runs from 0
 * (abandoned) through 1 (open) and 2 or 3 (failed) to 4 (done).
 */
public final class Quest{
	public int questId;//任务ID
	public String name ;//任务名称
	public int targetCount;//复数
	public int randomSlots;//非复数
	public int timeLimit;
 	public int state;//o 放弃，1未完成，2，3失败 ，4完成
	public String template;//内容模版
 	public int startTime;//开始时间
 	public String[]lines ;
 	public int[]targetIds ;//复数目标
 	public int randomTargetId ;
 	public int bonus;
	public static DataTable questTable;
	public Quest(int n){
		this.questId=n;
 	}

	/**
	 * 初始化
	 * */
	public void start() {
		// Needs parseFields first, since getTargetList fills the array parseFields allocated.
		this.startTime = Game.gameTime;// 开始时间
		this.state=1;// 未完成
		if (this.targetCount > 0){
			getTargetList();
		}
		if (this.randomSlots <= 0)
			return;
		// Redraws without limit until the slot differs from Game.previousSlot.
		int n = 0;
		do {
			n = ImageLoader.random(1, 18);
		} while (Game.previousSlot == n);
		this.randomTargetId = n;
		return;
	}
	/**
	 * Fills targetIds from the end. Each draw is retried until it indexes a hero that is not
	 * excluded, whose kind is below 63 and not 50.
	 */
	private void getTargetList() {
		int n = 0;
		for (int i = this.targetIds.length - 1, n2 = 0; i >= 0; --i) {
			for (boolean b = true; b;) {
				n = ImageLoader.random(0, 63);
				if (n < Game.instance.heroes.length&& !(GameUtil.isExcluded(Game.instance.heroes[n]))) {
					if (Game.instance.heroes[n].kind < 63&& Game.instance.heroes[n].kind != 50)
						b = false;
				}
			}
			this.targetIds[i] = n;
		}
	}

	/**
	 * 放弃
	 * */
	public void abandon() {
		this.state = 0;//放弃
	}

	/**
	 * Column 4 is skipped, and targetIds is reallocated, discarding any earlier picks.
	 */
	public final void parseFields(String[]pars){
		this.name=pars[1];//任务名称
		this.targetCount=Integer.parseInt(pars[2]);//复数
		this.randomSlots= Integer.parseInt(pars[3]);//单数
		this.timeLimit=Integer.parseInt(pars[5]);
		//模版
		this.template=pars[6];
		this.targetIds=new int[this.targetCount];
	}

	/**
	 * 载入任务内容
	 * */
	public void loadDescription() {
		// The record key is the quest id as a decimal string.
		parseFields(Quest.questTable.getRecord(new StringBuffer("").append(this.questId).toString()));
	}

	// 任务内容
	public String[] formatContent() {
		// A '%' followed by digit d becomes the name of hero targetIds[d-1]. For example, with
		// targetIds[0] = 5, "%1" becomes heroes[5].displayName.
		StringBuffer sb = new StringBuffer(this.template);
		// 目标ID ([pIds]:#%1, #%2, #%3)
		for (int n = sb.toString().indexOf("%"); n != -1; n = sb
				.toString().indexOf("%")) {
			// Only a single digit is read, so at most nine targets can be referenced.
			final int n2 = sb.charAt(n + 1) - '0';
			sb.delete(n, n + 2);
			sb.insert(n, Game.instance.heroes[this.targetIds[n2 - 1]].displayName);
		} // 获得复数目标名称
		// Only the first '#' is replaced, together with the character after it, using the 1-based
		// randomTargetId.
		int n = sb.toString().indexOf("#");
		if (n != -1) {
			sb.delete(n, n + 2);
			sb.insert(n, GameUtil.targetNames[this.randomTargetId - 1]);
		} // 获得非复数目标名称
		String[]f1;
		f1= ImageLoader.splitLines(sb.toString(), '|', 156);
		return f1;
	}

	/**
	 * 得到状态文字
	 * 
	 * @return
	 */
	public final String getStatusText() {
		switch (state) {
		case 0:
			return "放弃";
		case 1:
			return "未完成";
		case 2:
		case 3:
			return "失败";
		case 4:
			return "完成";
		default:
			return null;
		}
	}

	public static void loadQuestTable(){
		   if(Quest.questTable == null)
			   Quest.questTable = new DataTable("/quest.tb");
		  }
		  
		  //卸载
		  public static void unloadQuestTable(){
		   if(Quest.questTable != null){
		    Quest.questTable.dispose();
		    Quest.questTable = null;
		   }
		  }
		  
		// 读取任务数据
		public final void readState(DataStream dis) throws Exception {
			// Reads in the same order writeState writes, and targetCount must already be loaded,
			// or the following ints are misread.
			if (this.targetCount > 0) {
				targetIds = new int[targetCount];
				// 加载复数目标
				for (int i = 0; i < targetIds.length; i++)
					targetIds[i] = dis.readInt();
			}
			this.randomTargetId = dis.readInt();// 随机ID
			this.state = dis.readInt();// 状态
			this.startTime = dis.readInt();// 开始时间
			this.bonus = dis.readInt();
		}

		/**
		 * Writes one int per target, then the slot, state, start time and bonus.
		 */
		public final void writeState(DataStream dis) throws Exception {
			if (this.targetCount > 0) {
				for (int i = 0; i < targetIds.length; i++)
					dis.writeInt(targetIds[i]);
			}
			dis.writeInt(this.randomTargetId);// 随机ID
			dis.writeInt(this.state);// 状态
			dis.writeInt(startTime);// 开始时间
			dis.writeInt(this.bonus);
		}

}
