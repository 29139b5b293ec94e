/*
 * Draws a screen transition made of eight full-width black bars, each centred in its own 30-pixel
 * band. Mode 0 starts the bars full and shrinks them; mode 1 starts them empty and grows them.
 * Each draw call paints the bars and advances the animation one step, and finished becomes true
 * once every bar reaches its end height. While the wipe runs, setMode puts the npc table into
 * state 2, and completion resets it to 0 only if notifyOnDone was set.
 */
import javax.microedition.lcdui.Graphics;

public final class WipeEffect
{
    public int mode;
   
    public boolean finished = true;
    private int barCount;
    private int[] barHeights;
    private int activeBars;
    private int frameCount;

    /**
     * Static, so it is shared by all wipes; both the constructor and completion clear it.
     */
    public static boolean notifyOnDone;

    public WipeEffect() {
    	notifyOnDone = false;
    }

    /**
     * Must be called before draw, since draw reads barHeights and barCount.
     */
    public final void setMode(int m) {
    
    	mode = m;
    	barCount = 8;
    	barHeights = new int[barCount];
    	frameCount = 0;
    	finished = false;

    	switch(mode) {
    	case 0:
    		for (int i = 0; i < barCount; ++i) {
    			barHeights[i] = 30;
    		}
    		activeBars = barCount - 1;
    		break;
    	case 1:
    		activeBars = 1;

    		break;
    	}
    	if (Game.instance.npcTable != null) {
    		Game.instance.npcTable.state = 2;
    	}
    }

    public final void draw(Graphics g) {
        
    	int y = 0;
        
        g.setColor(0);
        for(int i = 0; i < barCount; ++i) {
            // (30 - h) >> 1 centres the bar: height 18 sits 6 pixels into its band.
            g.fillRect(0, y + (30 - barHeights[i] >> 1), 176, barHeights[i]);
            y += 30;
        }

        this.update();
    }

    private void update() 
    {
        // doneCount counts bars that were already at their end height before this step.
        ++frameCount;
        int doneCount = 0;
        
        switch(mode) {
        case 0:
            {
            // Bars from the last index down to activeBars lose 6 each step, so a bar empties in
            // five steps.
            for(int i = barCount - 1; i >= activeBars; --i) {
                if(barHeights[i] > 0) {
                    barHeights[i] = Math.max(0, barHeights[i] - 6);
                } else {
                    ++doneCount;
                }
            }
            // frameCount % 1 is always 0, so activeBars drops by one each frame. Only after it
            // reaches 0 can a later frame see all eight bars empty and finish.
            if(frameCount % 1 == 0 && activeBars > 0) {
                --activeBars;
            } else if(activeBars <= 0 && doneCount == barCount) {
                finished = true;

                if ((Game.instance.npcTable != null) && notifyOnDone)
                {
                	Game.instance.npcTable.state = 0;
                }

            	notifyOnDone = false;
            }
            }
            break;        
        case 1:
             // The first activeBars bars gain 6 each step, up to 30.
             for(int i = 0; i < activeBars; ++i) {
            	if (barHeights[i] < 30)
            	{
            		barHeights[i] = Math.min(30, barHeights[i] + 6);
            	}
            	else
            	{
            		++doneCount;
            	}
            }

            // One more bar joins each frame. Completion needs all eight bars active and already at
            // 30.
            if(frameCount % 1 == 0 && activeBars < barCount) {
                ++activeBars;
            } else if(activeBars == barCount && doneCount == barCount) {
                finished = true;

            	if ((Game.instance.npcTable != null) && notifyOnDone)
            	{
            		Game.instance.npcTable.state = 0;
            	}

            	notifyOnDone = false;
            }
            break;
      }
  }
}
