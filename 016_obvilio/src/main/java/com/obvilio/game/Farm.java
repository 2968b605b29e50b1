package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import framework.core.app.AppRoot;
import framework.core.graphics.sprite.SpriteSheet;
import com.obvilio.ui.GraphicsUtil;

/**
 * The player's own board. It keeps the rank, per-crop stored totals of harvested and stolen crops,
 * and seed counts. Both tables are keyed by an Integer id.
 */
public final class Farm extends PlotBoard
{
    private Hashtable storedCounts;
    private Hashtable seedCounts;

    public int rank;

    private int selectedSeed;

    private int rankY;

    public static boolean stealLocked;

    private SpriteSheet rankSprite;

    public Farm()
    {
        super.init();

        storedCounts = new Hashtable();
        seedCounts = new Hashtable();
        rank = 1;

        rankSprite = SpriteSheet.load("/res/spt.bin", 36, 1);

        money = 250;

        stealLocked = false;

        rankY = 260 + FarmGame.overlayYOffset;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        rankSprite.draw(g, 20 - FarmGame.scrollOffset, rankY, 0, 0);
        // rank is used directly as a frame index, so it must stay within the frames of the sheet.
        rankSprite.draw(g, 25 - FarmGame.scrollOffset, rankY + 10, rank, 0);
    }

    public final void promote()
    {
        rank++;

        // A promotion lifts the steal lock.
        stealLocked = false;
    }

    public final void steal(PlotBoard target, int slot)
    {
        // Outside the tutorial, stealing needs at least 500 money, the same amount that is lost
        // when caught.
        if(!FarmGame.tutorialActive && money < 500)
        {
            target.showMessage("\u91d1\u94b1\u5c11\u4e8e500\uff01\u90fd\u5df2\u7ecf\u5feb\u8eab\u65e0\u5206\u6587\u4e86\uff0c\u8fd8\u60f3\u7740\u4e0d\u52b3\u800c\u83b7\uff0c\u8fd8\u662f\u8d76\u5feb\u56de\u53bb\u79cd\u5730\u5427");
            return;
        }
        Crop plot = target.getCrop(slot);
        if(plot != null && plot.isRipe() && !plot.isStolen())
        {
            // A roll below the target's catch chance means the thief is caught, so a higher
            // chance makes stealing fail more often.
            if(GraphicsUtil.nextRandom(100, true) >= target.getCatchChance())
            {
                int amount = PlotBoard.randomLevel();
                target.showPopup(amount, true, slot);
                // Marking the crop stolen stops a second theft, because the check above rejects
                // stolen crops.
                plot.markStolen();
                plot.active = false;
                // Stolen amounts go into the same table as harvests, and the shop sells from that
                // table.
                storeCrop(plot, amount);
                return;
            }
            // caught: the thief pays the penalty
            spendMoney(500);
            target.showMessage("\u88ab\u5ba0\u7269\u53d1\u73b0\uff0c\u91c7\u6458\u5931\u8d25\u635f\u5931\u91d1\u94b1500");
        }
    }

    private void storeCrop(Crop plot, int amount)
    {
        // This adds to the running total for the crop id. The first amount for an id creates its
        // entry.
        Integer key = new Integer(plot.getId());
        int current = 0;
        if(storedCounts.containsKey(key))
        {
            current = ((Integer)storedCounts.get(key)).intValue();
            storedCounts.put(new Integer(plot.getId()), new Integer(current + amount));
        } else {
            storedCounts.put(new Integer(plot.getId()), new Integer(amount));
        }
    }

    public final Crop getPlot(int i)
    {
        return slots[i];
    }

    protected final void waterPlot(int idx)
    {
        Crop plot = slots[idx];
        if(plot != null && plot.needsWater())
        {
            plot.clearNeed();
        }
    }

    protected final void fertilizePlot(int idx)
    {
        Crop plot = slots[idx];
        if(plot != null && plot.needsFertilizer())
        {
            plot.clearNeed();
        }
    }

    public final void addSeeds(int seedId, int amount)
    {
        Integer key = new Integer(seedId);
        int current = 0;
        if(seedCounts.containsKey(key))
        {
            current = ((Integer)seedCounts.get(key)).intValue();
            seedCounts.put(new Integer(seedId), new Integer(current + amount));
        } else {
            seedCounts.put(new Integer(seedId), new Integer(amount));
        }
    }

    public final void removeStored(int cropId, int amount)
    {
        Integer key = new Integer(cropId);
        // cropId must already have an entry. The total is clamped at 0, and an entry that reaches
        // 0 is removed. For example, holding 5 and removing 7 drops the entry, so the shop lists
        // no empty kinds.
        int current = ((Integer)storedCounts.get(key)).intValue();
        current = Math.max(current - amount, 0);
        if(current <= 0)
        {
            storedCounts.remove(new Integer(cropId));
        } else {
            storedCounts.put(new Integer(cropId), new Integer(current));
        }
    }

    public final void update()
    {
        // Only slots in state 2 are updated, over a fixed 16 slots.
        for(int slot = 0; slot < 16; slot++)
        {
            if(slotStates[slot] == 2)
            {
                Crop plot = slots[slot];
                if(plot != null)
                {
                    plot.update();
                }
            }
        }

    }

    public final void save(DataOutputStream output)
        throws IOException
    {
        // The record layout is: board data, rank, stored count followed by id/amount pairs, then
        // seed count followed by id/amount pairs. load must read in this exact order.
        super.save(output);
        output.writeInt(rank);
        output.writeInt(storedCounts.size());
        Enumeration keys = storedCounts.keys();
        while(keys.hasMoreElements())
        {
            // Hashtable enumeration order is unspecified, so the pair order in the file varies.
            // load does not depend on that order.
            int storedKey = Integer.parseInt(keys.nextElement().toString());
            int storedValue = Integer.parseInt(storedCounts.get(new Integer(storedKey)).toString());
            output.writeInt(storedKey);
            output.writeInt(storedValue);
        }

        output.writeInt(seedCounts.size());
        Enumeration seedKeys = seedCounts.keys();
        while(seedKeys.hasMoreElements())
        {
            int seedKey = Integer.parseInt(seedKeys.nextElement().toString());
            int seedValue = Integer.parseInt(seedCounts.get(new Integer(seedKey)).toString());
            output.writeInt(seedKey);
            output.writeInt(seedValue);
        }

    }

    public final void load(DataInputStream input)
        throws IOException
    {
        super.load(input);
        rank = input.readInt();
        int storedSize = input.readInt();
        // Clearing first makes the loaded pairs replace the current entries instead of merging
        // with them.
        storedCounts.clear();
        for(int i = 0; i < storedSize; i++)
        {
            int cropId = input.readInt();
            int amount = input.readInt();
            storedCounts.put(new Integer(cropId), new Integer(amount));
        }

        int seedSize = input.readInt();
        seedCounts.clear();
        for(int i = 0; i < seedSize; i++)
        {
            int seedId = input.readInt();
            int seedAmount = input.readInt();
            seedCounts.put(new Integer(seedId), new Integer(seedAmount));
        }

    }

    public final Hashtable getSeeds()
    {
        return seedCounts;
    }

    public final Hashtable getStored()
    {
        return storedCounts;
    }

    public final void setSelectedSeed(int seedId)
    {
        selectedSeed = seedId;
    }

    protected final void onEffectEnd()
    {
        // This runs only after the animation has finished. effectGroup picks the step: 0 water, 1
        // fertilize, 2 harvest, 3 clear, 4 plant; a steal (5) ends on the neighbour's board.
        // Resetting animState makes it run once per animation.
        if(isFinishedAnim())
        {
            switch(PlotBoard.effectGroup)
            {
            case 0:
                waterPlot(focusSlot);
                break;

            case 1:
                fertilizePlot(focusSlot);
                break;

            case 2:
                int slotIdx = focusSlot;
                Crop crop = slots[slotIdx];
                if(crop != null && crop.isRipe())
                {
                    // A harvest from the player's own plot is counted in the stored table as well,
                    // and then the plot is emptied.
                    int amount = crop.rollOutcome();
                    showPopup(amount, true, slotIdx);
                    storeCrop(crop, amount);
                    resetSlot(slotIdx);
                }
                break;

            case 3:
                resetSlot(focusSlot);
                break;

            case 4:
                plant(focusSlot, selectedSeed);
                if(!FarmGame.tutorialActive)
                {
                    FarmGame.visitMode = true;
                }
                SeedMenu seedMenu = SeedMenu.open();
                seedMenu.loadSeeds();
                break;
            }
            PlotBoard.animState = 0;
        }
    }

    protected final void plant(int slotIdx, int seedId)
    {
        // Planting only works on a state-1 slot, which then becomes state 2.
        if(slotStates[slotIdx] == 1)
        {
            slotStates[slotIdx] = 2;
            Crop source = FarmGame.crops[seedId];
            // A fresh Crop is built so this plot's growth state is separate from the template in
            // FarmGame.crops.
            slots[slotIdx] = new Crop(source.getId(), source.getName(), source.getGrowthTimes(), source.getSeedIndex());
            Integer key = new Integer(seedId);
            // seedId must have a seed entry. The count drops by one per planting.
            Integer count = (Integer)seedCounts.get(key);
            if(count.intValue() <= 1)
            {
                // last seed of this kind used up: leave for the seed menu
                seedCounts.remove(new Integer(seedId));
                AppRoot.current = SeedMenu.open();
                stopShowing();
                FarmGame.hideCursor();
                FarmGame.getInstance().refreshSeedList();
            } else
            {
                seedCounts.put(new Integer(seedId), new Integer(count.intValue() - 1));
            }
        }
    }
}
