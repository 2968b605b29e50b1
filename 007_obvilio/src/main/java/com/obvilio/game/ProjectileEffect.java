/*
 * Drives one battle projectile at a time: start stores the parameter array, shakes the battle
 * scene when the start event is 1, and sets up either a single straight-flying shot or up to 20
 * delayed falling particles, depending on the track mode. update advances the motion and, on
 * arrival, passes the layout array to every non-null target. paint draws the shot or particles and
 * then the hit-effect slots; each slot advances one frame per paint and frees itself when its
 * animation ends. Once hits have landed and an effect ID exists, state becomes 1, update stops,
 * and paint keeps drawing slots until none remain, then drops all references and deactivates.
 * Positions are 10-bit fixed point, so 1024 equals one pixel.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.ComplexAnimation;
import com.obvilio.util.GameUtil;

/**
 * ProjectileEffect - 魔法弹道特效管理器。
 * <p>
 * 管理7种弹道模式（0-6）的创建、轨迹计算和命中特效触发。
 * <p>
 * params数组布局：
 * [0] projGfxId   - 弹体动画ID
 * [1] projSub     - 弹体子动画参数
 * [2] effectId    - 命中特效动画ID (-1=无)
 * [3] effectSub   - 命中特效子动画参数
 * [4] trackMode   - 弹道模式 0-6
 * [5] projCount   - 粒子类模式的粒子数（上限20）
 * [6] startX      - 起点X
 * [7] startY      - 起点Y
 * [8] endX        - 终点X
 * [9] endY        - 终点Y
 * [10] startEvent - 开始时触发的事件
 * <p>
 * 位置使用10位定点数，绘制时右移10位转为屏幕坐标。
 */
public class ProjectileEffect {
    /**
     * Only 0 and 1 are used: start sets 0, and launchSlot or checkDone set 1. In state 1, update
     * is ignored and paint only draws slots.
     */
    private int state;      // 当前状态：0=发射中，1=等待命中特效结束
    /**
     * The caller's array is stored as is, and start writes back into it: index 5 is clamped and,
     * in mode 2, indexes 6 to 9 are overwritten with unit positions.
     */
    private int[] params;   // 当前弹道参数引用
    private int[] layout;   // 通知目标时传递的数据
    /**
     * Holds the unit passed as bar to start; mode 2 reads its position as the flight origin.
     */
    private BattleUnit target;   // 发射者
    /**
     * Modes 2, 3 and 5 read element 0, so they need at least one target; null entries are skipped
     * when notifying.
     */
    private BattleUnit[] targets; // 目标列表
    private boolean active;      // 弹道是否激活

    // 特效槽位：最多20个同时播放的特效
    // [0]=动画ID, [1]=子动画参数, [2]=当前帧, [3]=X, [4]=Y
    private int[][] slots = new int[20][5];
    /**
     * Cleared whenever a slot is claimed, so sortSlots reorders only after a new effect is placed;
     * frame advances do not change Y and keep the order valid.
     */
    private boolean slotsSorted;  // 已排序标记

    // 单发弹体移动
    private int curX;
    private int curY;
    private int stepX;
    private int stepY;
    /**
     * Counts down once per update, and arrival fires when it goes below zero, so a shot moves
     * stepsLeft + 1 times.
     */
    private int stepsLeft;
    /**
     * Animation frame of the single shot, advanced on each paint rather than each update.
     */
    private int frame;

    // 粒子系统：最多20个粒子
    // [0]=状态(0=完成,1=活动), [1]=剩余延迟帧, [2]=curX, [3]=curY,
    // [4]=targetY, [5]=stepX, [6]=accX, [7]=stepY, [8]=accY, [9]=帧号
    private int[][] particles = new int[20][10];
    /**
     * Number of particles set up by the current start, equal to params[5] when that is positive.
     */
    private int particleCount;
    /**
     * Index of the last spawned particle, which has the longest delay. It is set to -1 once that
     * particle lands and the targets are notified, so the next update finishes the effect.
     */
    private int lastIndex;

    public final boolean isActive() {
        return active;
    }

    /**
     * 更新逻辑：仅移动/粒子模式需要每帧更新
     */
    public final void update() {
        if (!active) return;
        // State 1 means every hit has landed, so motion is frozen while paint plays out the slots.
        if (state == 1) return; // 等待命中特效结束时不再更新

        // Mode 0 notifies and resets on its first update, so it hits one update after start and
        // shows no shot.
        switch (params[4]) {
        case 0: // 无弹体移动，直接结束
            finish();
            break;
        case 1: // 从参数[6,7]直线飞到参数[8,9]
        case 2:
            stepMove();
            break;
        case 3: // 粒子类模式
        case 4:
        case 5:
        case 6:
            updateParticles();
            break;
        default:
            break;
        }
    }

    /**
     * 渲染：按模式绘制弹体/粒子
     */
    public final void paint(Graphics g) {
        if (!active) return;
        if (state == 1) {
            // 等待特效播放结束
            if (paintSlots(g) == 0) {
                reset();
            }
            return;
        }

        switch (params[4]) {
        case 0:
            paintNone(g);
            break;
        case 1:
        case 2:
            paintMoving(g);
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            paintParticles(g);
            break;
        default:
            break;
        }
        // Hit effects from particles that already landed are drawn over the ones still falling.
        paintSlots(g);
    }

    /**
     * 通知所有目标弹道命中
     */
    private final void notifyTargets() {
        int count = targets.length;
        for (int i = 0; i < count; i++) {
            if (targets[i] != null) {
                targets[i].onAction(layout);
            }
        }
    }

    private final void reset() {
        params = null;
        layout = null;
        target = null;
        targets = null;
        active = false;
    }

    // ---- 启动入口 ----

    /**
     * 开始弹道效果
     * <p>
     * prefix: 弹道参数数组
     * actionFlag: 通知目标时传递的数据
     * bar: 发射者BattleUnit
     * keyMap: 目标BattleUnit数组
     */
    public final void start(int[] prefix, int[] actionFlag, BattleUnit bar, BattleUnit[] keyMap) {
        state = 0;
        clearSlots();
        params = prefix;
        layout = actionFlag;
        target = bar;
        targets = keyMap;
        active = true;

        // 限制弹体数量≤20
        params[5] = Math.min(params[5], 20);

        // 触发开始事件
        onEvent(params[10]);

        // 按模式初始化
        startMode(params[4]);
    }

    /**
     * 开始事件分派
     */
    private final void onEvent(int evt) {
        switch (evt) {
        case 0x01:
            fireEndEvent();
            break;
        default:
            break;
        }
    }

    /**
     * 让战斗画面震动(16, 1)
     */
    private final void fireEndEvent() {
        GameCanvas.getBattleScene().setShake(16, 1);
    }

    /**
     * 启动模式分派
     */
    private final void startMode(int mode) {
        switch (mode) {
        case 0:
            doNothing();
            break;
        case 1:
            startStatic();
            break;
        case 2:
            startTargeted();
            break;
        case 3:
            spawnFan();
            break;
        case 4:
            spawnRandom();
            break;
        case 5:
            spawnArc();
            break;
        case 6:
            spawnScatter();
            break;
        default:
            break;
        }
    }

    // ---- 特效槽位管理 ----

    private final void clearSlots() {
        slotsSorted = false;
        int count = slots.length;
        for (int i = 0; i < count; i++) {
            // Only the ID is reset; the other fields stay stale until a slot is claimed and
            // rewritten.
            slots[i][0] = -1; // 动画ID = -1 表示空闲
        }
    }

    /**
     * 申请一个空闲槽位
     *
     * @return 空闲槽位，满时返回null
     */
    private final int[] allocSlot() {
        int count = slots.length;
        for (int i = 0; i < count; i++) {
            // Claiming any free row marks the array unsorted, because the caller is about to write
            // a new Y into it.
            if (slots[i][0] == -1) {
                unsortSlots();
                return slots[i];
            }
        }
        return null;
    }

    /**
     * 标记特效槽位未排序
     */
    private final void unsortSlots() {
        slotsSorted = false;
    }

    /**
     * 选择排序特效槽位（按Y轴排序实现Z-order）
     * slot[4] = Y坐标，用于渲染时的深度排序。
     */
    private final void sortSlots() {
        if (slotsSorted) return;
        slotsSorted = true;
        int count = slots.length;
        // Selection sort over all 20 rows, free ones included. Rows end in ascending Y, so effects
        // lower on screen are drawn later and appear in front.
        for (int i = 0; i < count; i++) {
            int minIdx = i;
            for (int j = i + 1; j < count; j++) {
                if (slots[j][4] < slots[minIdx][4]) {
                    minIdx = j;
                }
            }
            swapSlots(i, minIdx);
        }
    }

    private final void swapSlots(int a, int b) {
        if (a == b) return;
        int[] tmp = slots[a];
        slots[a] = slots[b];
        slots[b] = tmp;
    }

    /**
     * 渲染所有活动特效，返回活动特效数量
     * Y轴排序保证Z-order（后绘制的覆盖在前面）
     */
    private final int paintSlots(Graphics g) {
        sortSlots();
        int activeCount = 0;
        int[][] arr = slots;
        int count = arr.length;
        for (int i = 0; i < count; i++) {
            if (arr[i][0] == -1) continue;
            activeCount++;

            ComplexAnimation anim = ComplexAnimation.getCachedAnimation(arr[i][0]);
            anim.draw(g, arr[i][3], arr[i][4], arr[i][1], arr[i][2]);

            // The frame advances after drawing, so an animation with a frame value of n is shown
            // for n paints before its row is freed.
            arr[i][2]++;
            if (arr[i][2] >= anim.getFrameValue(arr[i][1])) {
                arr[i][0] = -1;
            }
        }
        return activeCount;
    }

    /**
     * 效果结束：通知目标，重置
     */
    private final void finish() {
        // Targets are notified before reset, because reset drops the targets and layout
        // references.
        notifyTargets();
        reset();
    }

    // ---- 模式 0 ----

    /** 无弹体，无需初始化 */
    private final void doNothing() {
    }

    /** 无渲染 */
    private final void paintNone(Graphics g) {
        // 无弹体
    }

    // ---- 模式 1 ----

    /** 使用参数中预设的起点和终点 */
    private final void startStatic() {
        computeSteps();
    }

    // ---- 模式 2 ----

    /** 从发射者位移至第一个目标位置 */
    private final void startTargeted() {
        // Overwrites the start and end points in the caller's params, so launchSlot later places
        // the hit effect at the first target.
        params[6] = target.getPosX(); // 发射者X
        params[7] = target.getRawY(); // 发射者Y
        params[8] = targets[0].getPosX(); // 目标X
        params[9] = targets[0].getRawY(); // 目标Y
        computeSteps();
    }

    /**
     * 计算直线飞行步进值
     * steps = max(|dx|, |dy|) / 20480  (位置用10位定点, 每步约20像素)
     * stepX = dx / steps
     * stepY = dy / steps
     */
    private final void computeSteps() {
        frame = 0;
        int dx = params[8] - params[6];
        int dy = params[9] - params[7];
        // 20480 is 20 pixels in fixed point, so the step count is the longer axis in whole
        // 20-pixel steps. Example: dx = 102400 (100 px) and dy = 40960 (40 px) give 5 steps, with
        // stepX 20480 and stepY 8192.
        stepsLeft = Math.max(Math.abs(dx), Math.abs(dy)) / 20480;
        curX = params[6];
        curY = params[7];
        // Points less than 20 pixels apart on both axes give 0 steps; the shot then stays still
        // and arrives on the first update.
        if (stepsLeft == 0) {
            stepX = 0;
            stepY = 0;
        } else {
            stepX = dx / stepsLeft;
            stepY = dy / stepsLeft;
        }
    }

    /**
     * 移动步进
     * 每次移动stepX和stepY，直到步数耗尽
     */
    private final void stepMove() {
        curX += stepX;
        curY += stepY;
        // Position moves before the check, so with 5 steps the shot is moved 6 times and arrives
        // on the sixth update.
        if (--stepsLeft < 0) {
            // 到达目标
            notifyTargets();
            launchSlot();
        }
    }

    /**
     * 渲染移动弹体
     */
    private final void paintMoving(Graphics g) {
        int drawX = curX >> 10;
        int drawY = curY >> 10;
        ComplexAnimation anim = ComplexAnimation.getCachedAnimation(params[0]);
        anim.draw(g, drawX, drawY, params[1], frame++);
    }

    /**
     * 在目标位置播放命中特效
     * slot[3]=目标X(屏幕坐标), slot[4]=目标Y(屏幕坐标)
     */
    private final void launchSlot() {
        // Without a hit effect, the effect ends right after the notification; otherwise state 1
        // waits for this slot to finish.
        if (params[2] == -1) {
            // 无命中特效
            reset();
            return;
        }
        state = 1;
        // start cleared every slot and this mode claims only this one, so a free row is found.
        int[] data = allocSlot();
        data[0] = params[2]; // 特效动画ID
        data[1] = params[3]; // 子动画参数
        data[2] = 0;
        // 定点坐标→屏幕坐标
        data[3] = params[8] >> 10;  // 目标X -> 屏幕X
        data[4] = params[9] >> 10;  // 目标Y -> 屏幕Y
    }

    /**
     * 所有弹体落地后：无命中特效则重置，否则等待特效结束
     */
    private final void checkDone() {
        // Particle modes call this one update after notifying. With an effect ID, state 1 lets the
        // slots created by landed particles play out.
        if (params[2] == -1) {
            reset();
        } else {
            state = 1;
        }
    }

    // ---- 模式 3 ----

    /**
     * 在第一个目标位置从屏幕上方落下弹体
     * 每3帧发射一个，带纵向加速度。
     */
    private final void spawnFan() {
        particleCount = 0;
        int delay = 0;
        for (int i = 0; i < params[5]; i++) {
            particles[i][0] = 1; // active
            // A particle with delay d skips d updates before moving, so particle i first moves on
            // update 3i + 1.
            particles[i][1] = delay; // 开始移动前的延迟帧数
            particles[i][2] = targets[0].getPosX();
            // -16384 is 16 px above the top edge. Speed starts at 20 px per update and gains 6 px
            // each update before moving. Example: the first move reaches 10 px, the second 42 px.
            particles[i][3] = ((-16384));
            particles[i][4] = targets[0].getRawY();
            particles[i][5] = 0;
            particles[i][6] = 0;
            particles[i][7] = 20480;
            particles[i][8] = 6 * 1024;
            particleCount++;
            delay += 3; // 每3帧发射一个
        }
        lastIndex = particleCount - 1;
    }

    // ---- 模式 4 ----

    /**
     * 在终点附近随机位置从屏幕上方落下弹体
     */
    private final void spawnRandom() {
        particleCount = 0;
        int delay = 0;
        for (int i = 0; i < params[5]; i++) {
            // 随机偏移
            int xOff = GameUtil.randomInt(30 * 1024);
            int yOff = GameUtil.randomInt(45 * 1024);
            particles[i][0] = 1; // active
            particles[i][1] = delay;
            particles[i][2] = params[8] + xOff; // 终点X+偏移
            particles[i][3] = ((-16384)); // startY
            particles[i][4] = params[9] + yOff; // 终点Y+偏移
            particles[i][5] = 0;
            particles[i][6] = 0;
            particles[i][7] = 20480;
            particles[i][8] = 6 * 1024;
            particleCount++;
            // Spacing of 2 updates, tighter than the 3 used by the other particle modes.
            delay += 2;
        }
        lastIndex = particleCount - 1;
    }

    // ---- 模式 5 ----

    /**
     * 斜线落下
     * 弹体从第一个目标的斜上方出发，匀速落到目标位置
     */
    private final void spawnArc() {
        particleCount = 0;
        int delay = 0;
        int targetX = targets[0].getPosX();
        int targetY = targets[0].getRawY();
        // 起点位于目标上方整数个下落步长处
        int ties = targetY / 28672 + 1;
        int startY = targetY - ties * 28672;
        // 目标在屏幕左半(120像素)时从右侧飞入，否则从左侧
        int velX = targetX >> 10 < 120 ? -19456 : 19456;
        // Backing off by the same step count makes the horizontal path also end exactly at
        // targetX.
        int startX = targetX - velX * ties;
        for (int i = 0; i < params[5]; i++) {
            particles[i][0] = 1;
            particles[i][1] = delay;
            particles[i][2] = startX;
            particles[i][3] = startY;
            particles[i][4] = targetY;
            particles[i][5] = velX;
            particles[i][6] = 0;
            // A constant 28 px per update with no acceleration keeps the path a straight diagonal.
            particles[i][7] = 28672;
            particles[i][8] = 0;
            particleCount++;
            delay += 3;
        }
        lastIndex = particleCount - 1;
    }

    // ---- 模式 6 ----

    /**
     * 斜线散射
     * 与模式5相同的斜线轨迹，落点在终点附近随机
     */
    private final void spawnScatter() {
        particleCount = 0;
        int delay = 0;
        int targetX = params[8];
        int targetY = params[9];
        // 横向速度：终点在屏幕左半时向左，否则向右
        int startX = targetX >> 10 < 120 ? -19456 : 19456;
        for (int i = 0; i < params[5]; i++) {
            // 随机偏移
            int xOff = GameUtil.randomInt(30 * 1024);
            int yOff = GameUtil.randomInt(45 * 1024);
            // The step count is worked out per particle from its own randomized landing Y, so each
            // particle still arrives exactly on its landing point.
            int ties = (targetY + yOff) / 28672 + 1;
            int startX2 = (targetX + xOff) - (startX * ties);
            int startY2 = (targetY + yOff) - ties * 28672;
            particles[i][0] = 1;
            particles[i][1] = delay;
            particles[i][2] = startX2;
            particles[i][3] = startY2;
            particles[i][4] = targetY + yOff;
            particles[i][5] = startX;
            particles[i][6] = 0;
            particles[i][7] = 28672;
            particles[i][8] = 0;
            particleCount++;
            delay += 3;
        }
        lastIndex = particleCount - 1;
    }

    // ---- 粒子系统 ----

    /**
     * 更新所有粒子位置
     * <p>
     * stepX += accX, stepY += accY, curX += stepX, curY += stepY
     * 到达 targetY 后创建命中特效并标记粒子完成
     */
    private final void updateParticles() {
        int[][] arr = particles;
        // 更新每个粒子
        for (int i = 0; i < particleCount; i++) {
            if (arr[i][0] != 1) continue; // 非活动

            // 延迟等待
            if (--arr[i][1] >= 0) continue;

            // 应用加速度和移动
            arr[i][5] += arr[i][6]; // stepX += accX
            arr[i][7] += arr[i][8]; // stepY += accY
            arr[i][2] += arr[i][5]; // curX += stepX
            arr[i][3] += arr[i][7]; // curY += stepY

            // 到达目标Y，落地
            if (arr[i][3] >= arr[i][4]) {
                arr[i][0] = 0; // 标记完成
                // 创建命中特效
                if (params[2] != -1) {
                    int[] slot = allocSlot();
                    slot[0] = params[2]; // 特效动画ID
                    slot[1] = params[3]; // 子动画参数
                    slot[2] = 0;
                    slot[3] = arr[i][2] >> 10; // 屏幕X
                    // Y comes from targetY rather than curY, so the effect sits on the landing
                    // line even when the last move went past it.
                    slot[4] = arr[i][4] >> 10; // 屏幕Y
                }
            }
        }

        // lastIndex追踪最后一个粒子
        if (lastIndex != -1) {
            // 最后一个粒子已完成，说明所有弹体落地了
            if (arr[lastIndex][0] == 0) {
                lastIndex = -1;
                notifyTargets();
            }
        } else {
            // Reached one update after the notification; the last particle is still done, so the
            // effect proceeds to checkDone.
            if (arr[particleCount - 1][0] == 0) {
                checkDone();
            }
        }
    }

    /**
     * 渲染所有粒子
     */
    private final void paintParticles(Graphics g) {
        int[][] arr = particles;
        int count = particleCount;
        for (int i = 0; i < count; i++) {
            // Landed particles are not drawn; their hit effect is drawn by paintSlots instead.
            if (arr[i][0] != 1) continue;
            ComplexAnimation anim = ComplexAnimation.getCachedAnimation(params[0]);
            // Each particle keeps its own frame counter in index 9, advanced on each paint.
            anim.draw(g, arr[i][2] >> 10, arr[i][3] >> 10,
                    params[1], arr[i][9]++);
        }
    }

}
