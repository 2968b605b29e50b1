/*
 * Plays one computer-controlled seat of a card game whose seat loops run over seats 0 to 2. reset
 * compacts the seat's row in the shared 20-slot card table, then runs the builder methods in a
 * fixed order to split the row into hands. render guards each call with the acted flag and may
 * first roll a skill, which applySkills dispatches by player name to effects that move, drop or
 * give cards or stun seats. selectPlay either leads with a chosen hand or answers the held hand,
 * falling back to the split searches when no built hand fits. The hands array, handCount, slots
 * and cardCount are shared by builders, searches and skills, so a chosen or merged hand's entry is
 * nulled and most card moves end by rebuilding through reset.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

/**
 * Extends CardPattern, from which it inherits hands, handCount, slots, tips, landlord, index,
 * name, minRank, maxRank and extra, and the helpers buildPattern, cardValue, getRank, getSuit,
 * countCards, removeFromTable, indexOfCard and sortCards that every method here leans on.
 */
public final class AiPlayer extends CardPattern {

    /**
     * Set when a skill roll succeeds in render, and cleared there when this seat plays a hand or
     * returns lastHand through its tip flag, so at most one successful skill roll can happen
     * between two of this seat's plays.
     */
    public boolean skillCasted;
    /** Whether an action was performed - triggers delayed turn advance */
    public boolean actionPending;

    /**
     * Set to the affected seat by the skill methods that act on one target seat; freezeOthers,
     * discardSingle and passTurn leave it unchanged.
     */
    int targetIndex;
    /**
     * Counts how often passTurn has set this seat's tip flag; passTurn stops acting once it
     * reaches 2, and no method here sets it back.
     */
    int escalations = 0;
    /**
     * Number of non-empty slots in the seat's row, set by markEmptySlots; the builders use it as
     * their scan length, which only lines up with the real cards because the row has first been
     * compacted so every card sits in front of the empty slots.
     */
    private int cardCount;

    /**
     * maxRank gates the rebuild before answering and which split searches selectPlay may run, and
     * extra picks the skill chance in render, from the 0..30 window for extra below 1 up to the
     * 0..60 window for extra of 2 or more.
     */
    public AiPlayer(String name, int index, int minRank, int maxRank, int extra) {
        super(name, index);
        this.minRank = minRank;
        this.maxRank = maxRank;
        this.extra = extra;
    }

    /**
     * Returns 3 when the hands array has fewer than 5 entries, which is its capacity and not
     * handCount, or when hasBigCard finds a hand of priority above 1; otherwise it returns
     * whatever random.nextBounded(4) yields.
     */
    public final int evaluate(int i[]) {
        if (hands.length < 5) {
            return 3;
        }
        if (hasBigCard()) {
            return 3;
        } else {
            int p = GameCanvas.canvas.table.random.nextBounded(4);
            return p;
        }
    }

    /**
     * Rebuilds this player's hands from their card row. Card values of zero or below count as
     * empty slots. After this, hands[0..handCount) holds the built hands, and null entries are
     * holes left by the merge passes.
     */
    public final void reset(int pid) {
        // Compacts the row in place: m trails k, and each card found at k is moved down to m with
        // its old slot zeroed, so cards keep their order and the empty slots collect at the back.
        // Example: a row starting [0, 7, 0, 9] becomes [7, 9, 0, 0].
        int m = 0;
        for (int k = 0; k < 20; k++) {
            if (GameCanvas.canvas.table.cards[pid][k] <= 0) {
                continue;
            }
            if (m != k){
                GameCanvas.canvas.table.cards[pid][m] = GameCanvas.canvas.table.cards[pid][k];
                GameCanvas.canvas.table.cards[pid][k] = 0;
            }
            m++;
        }

        // handCount must be zero before any builder runs. Each builder appends at hands[handCount]
        // and increments it.
        handCount = 0;
        // Must run after the compaction: it marks each zero slot as used and sets cardCount to the
        // number of cards, so the builders that scan 0..cardCount touch only real cards and skip
        // nothing that holds one.
        markEmptySlots(pid);

        // Clears all 20 hand entries of the Table.players record for pid, while the builders below
        // write into this object's own hands array and advance this object's handCount.
        for (int k = 0; k < 20; ++k) {
            Table.players[pid].hands[k] = null;
        }

        // Builder order matters: each first-stage builder takes only slots still unmarked in
        // slots, so the rocket and quads claim cards first, then single chains, triples and pairs,
        // and addSingles turns each leftover card into a one-card hand. The last four calls only
        // merge hands already in the array, leaving null holes where their sources were.
        addRocket(GameCanvas.canvas.table.cards[pid], hands, slots, pid);
        addQuads(GameCanvas.canvas.table.cards[pid], hands, slots, pid);
        addSingleChains(GameCanvas.canvas.table.cards[pid], hands, slots, pid);
        addTriples(GameCanvas.canvas.table.cards[pid], hands, slots, pid);
        addPairs(GameCanvas.canvas.table.cards[pid], hands, slots, pid);
        addSingles(GameCanvas.canvas.table.cards[pid], hands, slots, pid);
        addTripleChains(pid, hands);
        addPairChains(pid, hands);
        addDoubleSingleChains(pid, hands);
        addPairedSingleChains(pid, hands);
    }

    /**
     * Marks every empty slot with 1 in the slots array of Table.players[pid] so builders skip it,
     * and counts those slots to derive this object's cardCount.
     */
    public final void markEmptySlots(int pid) {

        for (int i = 0; i < 20; ++i) {
            Table.players[pid].slots[i] = 0;
        }

        this.cardCount = 0;

        for (int i = 0; i < 20; ++i) {
            if (GameCanvas.canvas.table.cards[pid][i] == 0) {
                Table.players[pid].slots[i] = 1;
                ++this.cardCount;
            }
        }

        // Converts the empty count into the card count. Example: a row with 3 empty slots gives
        // cardCount 20 - 3 = 17.
        this.cardCount = 20 - this.cardCount;
    }

    /**
     * Acts at most once until acted is cleared elsewhere. Returns the hand to play, or null to
     * pass. Null is also returned when a skill has just taken effect.
     */
    public final Hand render(Graphics g, Hand hold, int myID[]) {
        Hand pay = null;
        if(!acted)
        {
            // A skill roll only happens off this player's own turn, once per play (skillCasted),
            // and only while messageTimer is clear and energy for this seat is 4.
            if(GameCanvas.canvas.table.lastPlayer != index && !skillCasted && GameCanvas.canvas.messageTimer==0 && GameCanvas.canvas.table.energy[index] == 4){
                // Skills are rolled only in story mode and while no item effect is pending, and a
                // seat holding 20 cards (countCards not below 20) never casts.
                if(GameCanvas.canvas.storyMode && !GameCanvas.canvas.itemEffectPending){
                    int r5 = countCards(index);
                    if(r5<20){
                        // r comes from random.nextBounded(101); the three branches below accept r
                        // in 0..30, 0..50 and 0..60 depending on whether extra is below 1, below
                        // 2, or higher, so a larger extra widens the cast window.
                        int r = GameCanvas.canvas.table.random.nextBounded(101);
                        if(Table.players[index].extra<1)
                        {
                            if(r>=0 && r<=30){
                                System.out.println("技能");
                                applySkills();
                                skillCasted = true;
                                // actionPending is set only by a skill that actually took effect;
                                // then this seat's energy is spent, the canvas moves to state 7
                                // with delayTimer 15 and skipTurn set, and null is returned
                                // without setting acted, so this seat can still act on a later
                                // call. A cast skill that changed nothing falls through to the
                                // normal play below.
                                if(actionPending){
                                    actionPending = false;
                                    GameCanvas.canvas.table.energy[index] = 0;
                                    GameCanvas.canvas.state = 7;
                                    GameCanvas.canvas.delayTimer = 15;
                                    GameCanvas.canvas.skipTurn = true;
                                    return null;
                                }
                            }
                        } else if(Table.players[index].extra<2)
                        {
                            if(r>=0 && r<=50){
                                System.out.println("技能");
                                applySkills();
                                skillCasted = true;
                                if(actionPending){
                                    actionPending = false;
                                    GameCanvas.canvas.table.energy[index] = 0;
                                    GameCanvas.canvas.state = 7;
                                    GameCanvas.canvas.delayTimer = 15;
                                    GameCanvas.canvas.skipTurn = true;
                                    return null;
                                }
                            }
                        } else {
                            if(r>=0 && r<=60){
                                System.out.println("技能");
                                applySkills();
                                skillCasted = true;
                                if(actionPending){
                                    actionPending = false;
                                    GameCanvas.canvas.table.energy[index] = 0;
                                    GameCanvas.canvas.state = 7;
                                    GameCanvas.canvas.delayTimer = 15;
                                    GameCanvas.canvas.skipTurn = true;
                                    return null;
                                }
                            }
                        }
                    }
                }
            }
            // A tip flag of 1, set by passTurn, makes this seat return the table's lastHand
            // itself; acted is not set and the flag is not cleared on this path.
            if(tips[index] == 1){
                skillCasted = false;
                return GameCanvas.canvas.table.lastHand;
            }
            // Normal choice: selectPlay either leads or answers hold, and takes the chosen hand
            // out of hands before returning it.
            pay = selectPlay(hold);
            // acted is set even when pay is null, so a pass still uses up this call.
            acted=true;
            if(pay != null)
            {
                skillCasted = false;
            }
            // Cleared after a normal choice so a later skill roll starts without a stale pending
            // flag.
            actionPending = false;
        }
        return pay;
    }

    /**
     * Leads when this seat was the last to play and answers hold otherwise; in both paths the
     * returned hand's entry is nulled in hands, and null means this seat passes. hold is read only
     * on the answer path.
     */
    public final Hand selectPlay(Hand hold) {
        int b = 0;
        Hand pay = null;
        // a keeps 999 as the nothing-found marker during the answer search, the same sentinel used
        // by every pick variable and pick array in this class.
        int a=999;
        Object obj = null;
        System.out.println(new StringBuffer().append("LASTCARDID").append(GameCanvas.canvas.table.lastPlayer).toString());
        // Lead path: hold is not read here, and the pick b is chosen from the built hands by the
        // rules below, applied in order, each one able to overwrite the previous pick.
        if(GameCanvas.canvas.table.lastPlayer == index){

            int pp = 0;
            // Starts at a random entry and walks forward, wrapping to 0, to the first non-null
            // hand. After a full lap of nulls (pp reaches handCount), the hands are rebuilt from
            // the card row.
            b = GameCanvas.canvas.table.random.nextBounded(handCount);
            // When a rebuild happens inside this loop, pp restarts at 0 and the walk continues
            // from slot 0 over the fresh hands.
            while(hands[b] == null)
            {
                b++;
                pp++;
                if(b>=handCount)
                {
                    b=0;
                    if(pp >= handCount)
                    {
                        CardPattern.sortCards(GameCanvas.canvas.table.cards[index]);
                        reset(index);
                        pp = 0;
                    }
                }
            }
            // Moves b to the lowest-priority hand; the strict comparison keeps the earliest on
            // ties. Example: priorities [2, 1, 1] with b starting at 0 end on index 1.
            for(int a2 = 0;a2 < handCount; a2++)
            {
                if(hands[a2]!= null && hands[a2].priority < hands[b].priority){
                    b = a2;
                }
            }
            // Steers away from leading a high pair (rank above 10), a high single (above 11) or a
            // high triple (above 10); the replacement is a low hand of rank below 9, a single for
            // a pair, a pair for a single and either for a triple, and since these loops have no
            // break the last match in index order wins.
            if(hands[b].type.equals("\u5BF9\u724C") && hands[b].rank > 10)
            {
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2]!= null && hands[a2].type.equals("\u5355\u5F20") && hands[a2].rank < 9){
                        b = a2;
                    }
                }
            }else if(hands[b].type.equals("\u5355\u5F20") && hands[b].rank > 11)
            {
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2]!= null && hands[a2].type.equals("\u5BF9\u724C") && hands[a2].rank < 9){
                        b = a2;
                    }
                }
            }else if(hands[b].type.equals("\u4e09\u5f20\u724c") && hands[b].rank > 10)
            {
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2]!= null && (hands[a2].type.equals("\u5BF9\u724C") || hands[a2].type.equals("\u5355\u5F20")) && hands[a2].rank < 9){
                        b = a2;
                    }
                }
            }
            // With maxRank above 1 and fewer than 3 hands left, a single or pair lead is swapped
            // for the last triple or triple chain in index order, if there is one.
            if(Table.players[index].maxRank > 1 && (hands[b].type.equals("\u5355\u5f20") || hands[b].type.equals("\u5BF9\u724C")) && countHands(index) < 3)
            {
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2]!= null && (hands[a2].type.equals("\u4e09\u5f20\u724c") || hands[a2].type.equals("\u4e09\u987a")))
                        b = a2;
                }
            }
            // When the player found by findLeader has at most 1 card and this player is no landlord,
            // the pick is moved to a hand of a different type, if any exists.
            if(countCards(findLeader(index)) < 2 && !Table.players[index].landlord && hands[b].type.equals("\u5355\u5F20"))
            {
                // This runs only when the current pick is a single, and the last non-null hand of
                // another type in index order replaces it.
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2] != null && (!hands[a2].type.equals(hands[b].type)))
                        b = a2;
                }
            }
            // Within the picked type, moves to the lowest rank; b changes during the scan, so each
            // later hand is compared with the newest pick. Example: single ranks [5, 3, 4] in
            // index order end on the 3.
            for(int a2 = 0;a2 < handCount; a2++){

                if(hands[a2] != null && hands[a2].type.equals(hands[b].type) && hands[a2].rank < hands[b].rank){
                    b = a2;
                }
            }
            // Reaching this with a single still picked means the pass above found no hand of
            // another type; the pick is then raised to the highest single, since each later single
            // above the current pick replaces it.
            if(countCards(findLeader(index)) < 2 && !Table.players[index].landlord && hands[b].type.equals("\u5355\u5F20"))
            {
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2] != null && (hands[a2].type.equals(hands[b].type)) && (hands[a2].rank > hands[b].rank))
                        b = a2;
                }
            }
            // A triple lead gets a kicker: i1 becomes the lowest single and i3 the lowest pair
            // below rank 11, and a pair kicker is preferred over a single one.
            if(hands[b].type.equals("\u4e09\u5f20\u724c"))
            {
                int i1 = 999;
                int i3 = 999;
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20")){
                        i1 = a2;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && hands[i].type.equals("\u5355\u5F20")){
                                if(hands[i].rank < hands[i1].rank)
                                    i1 = i;
                            }
                        }
                        if(i1 != 999)
                            break;
                    }
                }
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2] != null && hands[a2].type.equals("\u5BF9\u724C") && hands[a2].rank < 11){
                        i3 = a2;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && hands[i].type.equals("\u5BF9\u724C")){
                                if(hands[i].rank < hands[i3].rank)
                                    i3 = i;
                            }
                        }
                        if(i3 != 999)
                            break;
                    }
                }
                if(i3 != 999)
                {
                    // Card values are read from the row through each hand's cards array, which
                    // holds slot indices; the kicker entry is nulled and the triple's entry is
                    // replaced by the combined 5-card hand from buildPattern, so the kicker cannot
                    // be led again later.
                    int cs[] = new int[5];
                    cs[0] = GameCanvas.canvas.table.cards[index][hands[b].cards[0]];
                    cs[1] = GameCanvas.canvas.table.cards[index][hands[b].cards[1]];
                    cs[2] = GameCanvas.canvas.table.cards[index][hands[b].cards[2]];
                    cs[3] = GameCanvas.canvas.table.cards[index][hands[i3].cards[0]];
                    cs[4] = GameCanvas.canvas.table.cards[index][hands[i3].cards[1]];
                    hands[i3] = null;
                    hands[b] = buildPattern(cs, index);
                }else if(i1 != 999)
                {
                    int cs[] = new int[4];
                    cs[0] = GameCanvas.canvas.table.cards[index][hands[b].cards[0]];
                    cs[1] = GameCanvas.canvas.table.cards[index][hands[b].cards[1]];
                    cs[2] = GameCanvas.canvas.table.cards[index][hands[b].cards[2]];
                    cs[3] = GameCanvas.canvas.table.cards[index][hands[i1].cards[0]];
                    hands[i1] = null;
                    hands[b] = buildPattern(cs, index);
                }
            }
            // A triple chain lead of n = size / 3 triples looks for n singles or n pairs to
            // attach, prefers pairs, and merges them into one hand of n * 5 or n * 4 cards.
            if(hands[b].type.equals("\u4e09\u987a"))
            {
                int n = hands[b].size / 3;
                int singles[] = new int[n];
                int pairs[] = new int[n];
                int singleCount = 0;
                int pairCount = 0;
                for(int k=0;k<n;k++)
                {
                    singles[k] = 999;
                    pairs[k] = 999;
                }
                // Each outer hit reserves the next slot in singles, then the inner scan swaps in a
                // later unreserved single whose rank is below hands[a2], so the last such single
                // wins, not the lowest. Example with n = 2 and single ranks [7, 4, 9]: the first
                // slot moves from the 7 to the 4, index 1 is then skipped as reserved, and the 9
                // fills the second slot.
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20") && !isPicked(singles, singleCount, a2)){
                        singles[singleCount] = a2;
                        singleCount++;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && hands[i].type.equals("\u5355\u5F20") && !isPicked(singles, singleCount - 1, i)){
                                if(hands[i].rank < hands[a2].rank)
                                    singles[singleCount-1] = i;
                            }
                        }
                        if(singleCount == n)
                            break;
                    }
                }
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2] != null && hands[a2].type.equals("\u5BF9\u724C") && !isPicked(pairs, pairCount, a2)){
                        pairs[pairCount] = a2;
                        pairCount++;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && hands[i].type.equals("\u5BF9\u724C") && !isPicked(pairs, pairCount - 1, i)){
                                if(hands[i].rank < hands[a2].rank)
                                    pairs[pairCount-1] = i;
                            }
                        }
                        if(pairCount == n)
                            break;
                    }
                }

                // When n pairs were found, cs gets the chain's cards first and then two cards per
                // pair, with k carrying on from the chain's size. Example: n = 2 gives a 10-card
                // array, 6 chain cards then 4 pair cards; the single branch below does the same
                // with one card each.
                if(pairCount==n)
                {
                    int cs[] = new int[n * 5];
                    int k;
                    for(k = 0;k<hands[b].size;k++)
                    {
                        cs[k] = GameCanvas.canvas.table.cards[index][hands[b].cards[k]];
                    }
                    for(int i = 0; i < n; i++){
                        cs[k] = GameCanvas.canvas.table.cards[index][hands[pairs[i]].cards[0]];
                        cs[k+1] = GameCanvas.canvas.table.cards[index][hands[pairs[i]].cards[1]];
                        k = k + 2;
                        hands[pairs[i]] = null;
                    }
                    hands[b] = buildPattern(cs, index);
                }else if(singleCount==n)
                {
                    int cs[] = new int[n * 4];
                    int k;
                    for(k = 0;k<hands[b].size;k++)
                    {
                        cs[k] = GameCanvas.canvas.table.cards[index][hands[b].cards[k]];
                    }
                    for(int i = 0; i < n; i++){
                        cs[k] = GameCanvas.canvas.table.cards[index][hands[singles[i]].cards[0]];
                        k++;
                        hands[singles[i]] = null;
                    }
                    hands[b] = buildPattern(cs, index);
                }
            }
            // The lead is taken out of hands so later selections cannot pick it again before the
            // next rebuild.
            pay = hands[b];
            hands[b] = null;
            return pay;
        }else{
            // k, p and k2 hold the rank, size and priority of the hand to beat, and every search
            // below compares against these copies.
            String holdType = hold.type;
            int k = hold.rank;
            int p = hold.size;
            int k2 = hold.priority;
            // With maxRank above 0 the row is re-sorted and rebuilt before answering, which undoes
            // merges and holes left by earlier leads and kicker pairings.
            if(Table.players[index].maxRank > 0){
                CardPattern.sortCards(GameCanvas.canvas.table.cards[index]);
                reset(index);
            }
            // Finds the lowest-ranked hand of the held type and size with a higher rank; the
            // try/catch swallows any exception from an entry and moves on. The outer loop stops at
            // the first a2 that starts a match, because its inner scan already covers every later
            // index.
            for(int a2 = 0;a2 < handCount; a2++)
            {
                try{
                    if(hands[a2] != null && hands[a2].type.equals(holdType) && hands[a2].size == p && (hands[a2].rank > k)){
                        a = a2;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && (hands[i].type.equals(holdType)) && hands[i].size == p && (hands[i].rank > k)){
                                if(hands[i].rank < hands[a].rank)
                                    a = i;
                            }
                        }
                    }
                }catch(Exception e){

                }
                if(a!=999)
                    break;
            }
            // No same-type answer: when the watched seat from findLeader has fewer than 12 cards
            // or this seat has fewer than 4 hands, any hand of higher priority than the held one
            // is taken, and later hands replace the pick if their rank or their priority is lower.
            if(a==999){
                if(countCards(findLeader(index)) < 12 || countHands(index) < 4){
                    for(int a2 = 0;a2 < handCount; a2++)
                    {
                        try{
                            if(hands[a2] != null && (hands[a2].priority > k2)){
                                a = a2;
                                for(int i = a2+1;i < handCount;i++){
                                    if(hands[i] != null && hands[i].priority > (k2) && (hands[i].rank < hands[a].rank || hands[i].priority < hands[a].priority))
                                        a = i;
                                }
                            }
                        }catch(Exception e){

                        }
                        if(a!=999)
                            break;
                    }
                }
            }
            if(a!=999){
                // If the watched seat has at most 1 card, the answer is played at once, and a
                // single answer is first raised to the highest single above the held rank, because
                // each later single above the current pick replaces it.
                if(countCards(findLeader(index)) < 2){
                    if(hands[a].type.equals("\u5355\u5F20")){
                        for(int a2 = 0;a2 < handCount; a2++)
                        {
                            if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20") && (hands[a2].rank > k)){
                                a = a2;
                                for(int i = a2+1;i < handCount;i++){
                                    if(hands[i] != null && (hands[i].type.equals("\u5355\u5F20")) && (hands[i].rank > k) && (hands[i].rank > hands[a].rank))
                                        a = i;
                                }
                            }
                        }
                    }
                    pay = hands[a];
                    hands[a] = null;
                }else if(landlord || Table.players[GameCanvas.canvas.table.lastPlayer].landlord){
                    pay = hands[a];
                    hands[a] = null;
                }else
                if(shouldPlay(a, k2, k))
                {
                    pay = hands[a];
                    hands[a] = null;
                }
            }
            // For this held type the answer is a triple above rank k plus one single, built from 4
            // cards; a is reset, and pay chosen above is replaced only when both parts are found.
            if(hold.type.equals("\u4e09\u5E26\u4E00"))
            {
                a = 999;
                int i1 = 999;
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    // The outer loop has no break, so each later triple above k restarts a; a ends
                    // on the last such triple in index order, whose inner scan has no later
                    // entries.
                    if(hands[a2] != null && hands[a2].type.equals("\u4e09\u5f20\u724c") && (hands[a2].rank > k)){
                        a = a2;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && hands[i].type.equals("\u4e09\u5f20\u724c") && (hands[i].rank > k)){
                                if(hands[i].rank < hands[a].rank){
                                    a = i;
                                }
                            }
                        }
                    }
                }
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    // Unlike the triple search, this one breaks after the first single, whose
                    // inner scan has already found the lowest single overall.
                    if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20")){
                        i1 = a2;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && hands[i].type.equals("\u5355\u5F20")){
                                if(hands[i].rank < hands[i1].rank)
                                    i1 = i;
                            }
                        }
                        if(i1 != 999)
                            break;
                    }
                }
                if(a!=999 && i1 != 999)
                {
                    // The single goes first in cs, then the triple's three cards; both source
                    // entries are nulled before buildPattern makes the answer.
                    int cs[] = new int[4];
                    cs[0] = GameCanvas.canvas.table.cards[index][hands[i1].cards[0]];
                    cs[1] = GameCanvas.canvas.table.cards[index][hands[a].cards[0]];
                    cs[2] = GameCanvas.canvas.table.cards[index][hands[a].cards[1]];
                    cs[3] = GameCanvas.canvas.table.cards[index][hands[a].cards[2]];
                    hands[a] = null;
                    hands[i1] = null;
                    pay = buildPattern(cs, index);
                }
            }else if(hold.type.equals("\u4e09\u5E26\u4E8C"))
            {
                // Same scheme for this held type with a pair instead of a single, giving a 5-card
                // answer from the last triple above k and the lowest pair.
                a = 999;
                int i1 = 999;
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2] != null && hands[a2].type.equals("\u4e09\u5f20\u724c") && (hands[a2].rank > k)){
                        a = a2;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && hands[i].type.equals("\u4e09\u5f20\u724c") && (hands[i].rank > k)){
                                if(hands[i].rank < hands[a].rank){
                                    a = i;
                                }
                            }
                        }
                    }
                }
                for(int a2 = 0;a2 < handCount; a2++)
                {
                    if(hands[a2] != null && hands[a2].type.equals("\u5BF9\u724C")){
                        i1 = a2;
                        for(int i = a2+1;i < handCount;i++){
                            if(hands[i] != null && hands[i].type.equals("\u5BF9\u724C")){
                                if(hands[i].rank < hands[i1].rank)
                                    i1 = i;
                            }
                        }
                        if(i1 != 999)
                            break;
                    }
                }
                // Pair cards come first in cs, then the triple's three, and both source entries
                // are nulled so neither is reused.
                if(a!=999 && i1 != 999)
                {
                    int cs[] = new int[5];
                    cs[0] = GameCanvas.canvas.table.cards[index][hands[i1].cards[0]];
                    cs[1] = GameCanvas.canvas.table.cards[index][hands[i1].cards[1]];
                    cs[2] = GameCanvas.canvas.table.cards[index][hands[a].cards[0]];
                    cs[3] = GameCanvas.canvas.table.cards[index][hands[a].cards[1]];
                    cs[4] = GameCanvas.canvas.table.cards[index][hands[a].cards[2]];
                    hands[a] = null;
                    hands[i1] = null;
                    pay = buildPattern(cs, index);
                }
            }

            // Still no answer: with maxRank above 0, the split search for the held type runs; pair
            // chains, triple chains and the wing type need maxRank above 2, the other types
            // maxRank of 1 or more. Each split search may rebuild the hands before it searches.
            if(a == 999)
            {
                if(Table.players[index].maxRank > 0)
                {
                    if(hold.type.equals("\u5355\u5F20"))
                    {
                        if(Table.players[index].maxRank >= 1)
                        {
                            System.out.println("单张拆分");
                            pay = splitSingle(hold);
                        }
                    } else
                    if(hold.type.equals("\u53CC\u987A"))
                    {
                        if(Table.players[index].maxRank > 2)
                        {
                            System.out.println("双顺拆分");
                            pay = splitPairChain(hold);
                        }
                    }else
                    if(hold.type.equals("\u5355\u987A"))
                    {
                        if(Table.players[index].maxRank >= 1)
                        {
                            System.out.println("单顺拆分");
                            pay = splitSingleChain(hold);
                        }
                    }else
                    if(hold.type.equals("\u5BF9\u724C"))
                    {
                        if(Table.players[index].maxRank >= 1)
                        {
                            System.out.println("对牌拆分");
                            pay = splitPair(hold);
                        }
                    }else
                    if(hold.type.equals("\u4E09\u987A"))
                    {
                        if(Table.players[index].maxRank > 2)
                        {
                            System.out.println("三顺拆分");
                            pay = splitTripleChain(hold);
                        }
                    }else
                    if(hold.type.equals("\u98de\u673a\u5e26\u7fc5\u8180") && Table.players[index].maxRank > 2)
                    {
                        pay = splitPlane(hold);
                        System.out.println("飞机带翅膀");
                    }
                }
            }
            return pay;
        }
    }

    /**
     * Scans windows of four adjacent unused slots in the sorted row, and four equal ranks form one
     * 4-card hand appended at hands[handCount].
     */
    public final void addQuads(int row[], Hand built[], int used[], int pid) {
        int k = 0;

        // k stops at cardCount - 4 so k + 3 stays within the real cards; with cardCount of 3 or
        // less nothing is scanned.
        for(k = 0; k < this.cardCount-3; ++k) {
            if (!(used[k] == 1 || used[k+1] == 1 || used[k+2] == 1 || used[k+3] == 1)) {
                if (CardPattern.getRank(row[k]) == CardPattern.getRank(row[k+1]) && CardPattern.getRank(row[k+1]) == CardPattern.getRank(row[k+2]) && CardPattern.getRank(row[k+2]) == CardPattern.getRank(row[k+3])) {
                    if (CardPattern.getSuit(row[k]) >= 1 && CardPattern.getSuit(row[k+1]) >= 1 && CardPattern.getSuit(row[k+2]) >= 1 && CardPattern.getSuit(row[k+3]) >= 1) {
                        for(int i1 = k; i1 < 4 +k; ++i1) {
                            used[i1] = 1;
                        }
                    }

                    int[] cards = new int[4];

                    for(int j1 = 0; j1 < 4; ++j1) {
                        cards[j1] = row[j1 + k];
                    }

                    built[this.handCount] = buildPattern(cards, pid);
                    ++this.handCount;
                }
            }
        }

    }

    /**
     * Scans from slot 19 down for a card with cardValue 15 directly after one with cardValue 14,
     * marks both slots used and builds them as one 2-card hand; the pairing relies on the row
     * being sorted so the two sit next to each other. i1 stops at 1 so i1 - 1 stays in range.
     */
    public final void addRocket(int row[], Hand built[], int[] used, int pid) {
        for(int i1 = 19; i1 > 0; --i1) {
            if (cardValue(getSuit(row[i1]), getRank(row[i1])) == 15) {
                if (cardValue(getSuit(row[i1 - 1]), getRank(row[i1 - 1])) == 14) {
                    used[i1] = 1;
                    used[i1 - 1] = 1;
                    int[] cards = new int[]{row[i1], row[i1 - 1]};
                    built[this.handCount] = buildPattern(cards, pid);
                    ++this.handCount;
                }
            }
        }

    }

    /**
     * Last first-stage builder: each real card whose slot is still unmarked becomes a one-card
     * hand and is marked, so afterwards every slot in 0..cardCount is marked.
     */
    public final void addSingles(int row[], Hand built[], int used[], int pid) {
        int count = this.cardCount;

        for(int k = 0; k < count; ++k) {
            if (used[k] != 1) {
                used[k] = 1;
                int[] cards = new int[1];
                cards[0] = row[k];
                built[this.handCount] = buildPattern(cards, pid);
                ++this.handCount;
            }
        }

    }

    /**
     * Pairs adjacent unused slots with equal cardValue, left to right over the sorted row.
     * Example: values [4, 4, 4] give one pair from the first two slots and leave the third for
     * addSingles.
     */
    public final void addPairs(int row[], Hand built[], int used[], int pid) {
        int k = 0;
        int pair = this.cardCount - 1;

        for(k = 0; k < pair; ++k) {
            if (!(used[k] == 1 || used[k+1] == 1)) {
                if (cardValue(getSuit(row[k]), getRank(row[k])) == cardValue(getSuit(row[k+1]), getRank(row[k+1]))) {
                    used[k] = 1;
                    used[k+1] = 1;
                    int[] cards = new int[]{row[k], row[k+1]};
                    built[this.handCount] = buildPattern(cards, pid);
                    ++this.handCount;
                }
            }
        }

    }

    /**
     * Needs equal rank and equal cardValue across three adjacent unused slots; count = cardCount -
     * 2 keeps k + 2 inside the real cards.
     */
    public final void addTriples(int row[], Hand built[], int used[], int pid) {
        int k = 0;
        int count = this.cardCount - 2;

        for(k = 0; k < count; ++k) {
            if (!(used[k] == 1 || used[k+1] == 1 || used[k+2] == 1)) {
                if (getRank(row[k]) == getRank(row[k+1]) && getRank(row[k]) == getRank(row[k+2])) {
                    if (cardValue(getSuit(row[k]), getRank(row[k])) == cardValue(getSuit(row[k+1]), getRank(row[k+1])) && cardValue(getSuit(row[k]), getRank(row[k])) == cardValue(getSuit(row[k+2]), getRank(row[k+2]))) {
                        used[k] = 1;
                        used[k+1] = 1;
                        used[k+2] = 1;
                        int[] cards = new int[]{row[k], row[k+1], row[k+2]};
                        built[this.handCount] = buildPattern(cards, pid);
                        ++this.handCount;
                    }
                }
            }
        }

    }

    /**
     * cards holds indices into built, not card values. Starting from each triple hand, later
     * triples whose rank is exactly one higher, below the 2s, are chained. At least 2 triples are
     * needed.
     */
    public final void addTripleChains(int pid, Hand built[]) {
        // cards is reused for each start and holds up to 6 indices into built, enough for the at
        // most 6 triples that 20 cards can form.
        int i1 = 0;
        int[] cards = new int[6];
        int a = 0;

        int k;
        for(k = 0; k < handCount; ++k) {
            i1 = 0;
            a = 0;
            if (built[k] != null && built[k].type.equals("\u4E09\u5F20\u724C")) {
                a = k;
                cards[i1] = k;
                ++i1;

                for(int l = a + 1; l < this.handCount; ++l) {
                    if (built[l] != null && built[l].type.equals("\u4E09\u5F20\u724C")) {
                        // Each match moves a to the new triple, so the chain grows only in exact
                        // +1 steps from its last member. Example: triples of ranks 3, 4 and 6 give
                        // a chain of the 3 and 4, and the 6 stays a triple.
                        if (built[l].rank == built[a].rank + 1 && built[l].rank < 13) {
                            a = l;
                            cards[i1] = l;
                            ++i1;
                        }
                    }
                }
            }

            int[] cs;
            // i1 is 0 when built[k] is not a triple, so this check also skips every non-triple
            // start.
            if (i1 >= 2) {
                cs = new int[i1 * 3];
                for(a = 0; a < i1; ++a) {
                    // cards[a] indexes built, and each built hand's cards array holds row slot
                    // indices, so the values are read from the table row; the source triples are
                    // then nulled, leaving holes.
                    cs[a * 3] = GameCanvas.canvas.table.cards[pid][built[cards[a]].cards[0]];
                    cs[a * 3 + 1] = GameCanvas.canvas.table.cards[pid][built[cards[a]].cards[1]];
                    cs[a * 3 + 2] = GameCanvas.canvas.table.cards[pid][built[cards[a]].cards[2]];
                    built[cards[a]] = null;
                }
                // The merged hand is appended at the end of built. The outer loop bound reads
                // handCount again, so the new hand is also visited.
                built[this.handCount] = buildPattern(cs, pid);
                ++this.handCount;
            }
        }

    }

    /**
     * Builds straights of at least 5 cards from unused slots: from each unused card it walks right
     * and appends any unused card whose cardValue is exactly one above the last appended. Example:
     * unused values [3, 4, 4, 5, 6, 7] start at 3 and collect 3, 4, 5, 6, 7, skipping the second
     * 4.
     */
    public final void addSingleChains(int row[], Hand built[], int used[], int pid) {
        int k = 0;
        int[] cards = new int[12];
        int a = 0;
        int count = this.cardCount;

        for(k = 0; k < count; ++k) {
            if (used[k] != 1) {
                // twos and jokers can't be part of a straight
                if (cardValue(getSuit(row[k]), getRank(row[k])) >= 13) {
                    continue;
                }
                a = 0;
                int i1 = 0;
                cards[a] = row[k];
                ++i1;

                for(int l = k + 1; l < count; ++l) {
                    if (used[l] != 1) {
                        if (cardValue(getSuit(row[l]), getRank(row[l])) < 13 && cardValue(getSuit(row[l]), getRank(row[l])) == cardValue(getSuit(cards[a]), getRank(cards[a])) + 1) {
                            ++a;
                            ++i1;
                            cards[a] = row[l];
                        }
                    }
                }

                if (i1 >= 5) {
                    int[] cs = new int[i1];

                    for(int i2 = 0; i2 < i1; ++i2) {
                        // indexOfCard(cards[i2], pid) gives the slot to mark used, so later starts
                        // and later builders skip the chained cards.
                        used[indexOfCard(cards[i2], pid)] = 1;
                        cs[i2] = cards[i2];
                    }

                    built[this.handCount] = buildPattern(cs, pid);
                    ++this.handCount;
                }
            }
        }

    }

    //双顺
    public final void addPairChains(int pid, Hand built[]) {
        // Same scheme as addTripleChains with pairs: at least 3 consecutive pairs with ranks below
        // 13, two cards each into cs; cards holds up to 10 indices, enough for the 10 pairs 20
        // cards can form.
        int i1 = 0;
        int[] cards = new int[10];
        int a = 0;

        int k;
        for(k = 0; k < handCount; ++k) {
            i1 = 0;
            a = 0;
            if (built[k] != null && built[k].type.equals("\u5BF9\u724C")) {
                a = k;
                cards[i1] = k;
                ++i1;

                for(int l = a + 1; l < this.handCount; ++l) {
                    if (built[l] != null && built[l].type.equals("\u5BF9\u724C")) {
                        // Example: pairs of ranks 5, 6 and 7 merge into one 6-card hand, while
                        // pairs of ranks 5 and 6 alone stay separate pairs.
                        if (built[l].rank == built[a].rank + 1 && built[l].rank < 13) {
                            a = l;
                            cards[i1] = l;
                            ++i1;
                        }
                    }
                }
            }

            int[] cs;
            if (i1 >= 3) {
                cs = new int[i1 * 2];
                for(a = 0; a < i1; ++a) {
                    cs[a * 2] = GameCanvas.canvas.table.cards[pid][built[cards[a]].cards[0]];
                    cs[a * 2 + 1] = GameCanvas.canvas.table.cards[pid][built[cards[a]].cards[1]];
                    built[cards[a]] = null;
                }
                built[this.handCount] = buildPattern(cs, pid);
                ++this.handCount;
            }
        }

    }

    //三个相同的单顺合并为三顺
    public final void addDoubleSingleChains(int pid, Hand built[]) {

        // Three single chains of equal size and rank are interleaved card by card: ss[3c], ss[3c +
        // 1] and ss[3c + 2] take position c of each chain. After a merge built[i] is null, which
        // ends both inner loops through their null guard. Example: three 5-card chains give one
        // 15-card hand.
        for(int i=0;i<handCount;i++)
        {
            if(built[i] != null && built[i].type.equals("\u5355\u987A"))
            {
                for(int j=i+1;j<handCount && built[i] != null;j++)
                {
                    if(built[j] != null && built[j].type.equals("\u5355\u987A") && built[j].size == built[i].size && built[j].rank == built[i].rank)
                    {
                        for(int k=j+1;k<handCount && built[i] != null;k++)
                        {
                            if(built[k] != null && built[k].type.equals("\u5355\u987A") && built[k].size == built[i].size && built[k].rank == built[i].rank)
                            {
                                // Read through the table row, since each chain's cards array holds
                                // slot indices, not card values.
                                int ss[] = new int[built[i].size*3];
                                for(int count=0;count<built[i].size;count++)
                                {
                                    ss[count * 3] = GameCanvas.canvas.table.cards[pid][built[i].cards[count]];
                                    ss[count * 3 + 1] = GameCanvas.canvas.table.cards[pid][built[j].cards[count]];
                                    ss[count * 3 + 2] = GameCanvas.canvas.table.cards[pid][built[k].cards[count]];
                                }
                                built[i] = null;
                                built[j] = null;
                                built[k] = null;
                                built[this.handCount] = buildPattern(ss, pid);
                                ++this.handCount;
                            }
                        }
                    }
                }
            }
        }
    }

    //两个相同的单顺合并为双顺
    public final void addPairedSingleChains(int pid, Hand built[]) {

        // Runs after addDoubleSingleChains, so only single chains left unmerged there can pair up;
        // two chains of equal size and rank are interleaved as ss[2c] and ss[2c + 1].
        for(int i=0;i<handCount;i++)
        {
            if(built[i] != null && built[i].type.equals("\u5355\u987A"))
            {
                for(int j=i+1;j<handCount && built[i] != null;j++)
                {
                    if(built[j] != null && built[j].type.equals("\u5355\u987A") && built[j].size == built[i].size && built[j].rank == built[i].rank)
                    {
                        // Example: two 6-card chains give one 12-card hand, and the null built[i]
                        // then stops the inner loop.
                        int ss[] = new int[built[i].size*2];
                        for(int count=0;count<built[i].size;count++)
                        {
                            ss[count * 2] = GameCanvas.canvas.table.cards[pid][built[i].cards[count]];
                            ss[count * 2 + 1] = GameCanvas.canvas.table.cards[pid][built[j].cards[count]];
                        }
                        built[i] = null;
                        built[j] = null;
                        built[this.handCount] = buildPattern(ss, pid);
                        ++this.handCount;
                    }
                }
            }
        }
    }

    /**
     * When either seat is the landlord, hands are rebuilt without chain or triple builders, so pairs held
     * inside them come loose before the search.
     */
    public final Hand splitPairChain(Hand hold) {
        Hand pay = null;
        int k = hold.rank;
        int p = hold.size;
        int n = p / 2;
        int found = 0;
        // picks holds up to 11 indices into hands, each starting at 999, and found counts how many
        // are filled.
        int[] picks = {999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999};
        int low = 0;
        int next = 0;
        // The rebuild here runs only the rocket, quads, pairs and singles builders, so any pair is
        // loose before the search; the row is sorted before it is compacted.
        if(landlord || Table.players[GameCanvas.canvas.table.lastPlayer].landlord)
        {
            CardPattern.sortCards(GameCanvas.canvas.table.cards[index]);
            int m = 0;
            for(int i = 0; i < 20; i++)
            {
                if(GameCanvas.canvas.table.cards[index][i] > 0)
                {
                    if(m != i)
                    {
                        GameCanvas.canvas.table.cards[index][m] = GameCanvas.canvas.table.cards[index][i];
                        GameCanvas.canvas.table.cards[index][i] = 0;
                    }
                    m++;
                }
            }
            handCount = 0;
            markEmptySlots(index);
            for(int i = 0; i < 20; i++)
            {
                Table.players[index].hands[i] = null;
            }
            addRocket(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addQuads(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addPairs(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addSingles(GameCanvas.canvas.table.cards[index], hands, slots, index);
        }
        // Records each pair above k that ranks below an earlier pair above k, so one pair can be
        // recorded more than once; low and next end on the last recorded rank and one above it.
        for(int a2 = 0; a2 < handCount; a2++)
        {
            if(hands[a2] != null && hands[a2].type.equals("\u5BF9\u724C") && hands[a2].rank > k)
            {
                for(int i = a2 + 1; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u5BF9\u724C") && hands[i].rank > k && hands[a2].rank > hands[i].rank)
                    {
                        picks[found] = i;
                        found++;
                        low = hands[i].rank;
                        next = hands[i].rank + 1;
                    }
                }
            }
        }
        // Extends downward from low: each of the n - 2 passes takes pairs of rank low - 1 and
        // lowers low after each one taken.
        if(low > 0 && low < 13)
        {
            for(int step = 1; step < n - 1; step++)
            {
                for(int i = 0; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u5BF9\u724C") && hands[i].rank == low - 1)
                    {
                        picks[found] = i;
                        found++;
                        low--;
                    }
                }
            }
        }
        // If still short, slides a window: start takes next, next grows by one, found is reset,
        // and pairs of ranks start - 1 down to start - n above k are collected. Example: n = 3, k
        // = 4, next = 8 collects ranks 7, 6 and 5, giving found 3, which ends the loop.
        while(found < n && next < 13)
        {
            int start = next;
            next++;
            found = 0;
            for(int step = 1; step <= n; step++)
            {
                for(int i = 0; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u5BF9\u724C") && hands[i].rank == start - step && hands[i].rank > k)
                    {
                        picks[found] = i;
                        found++;
                    }
                }
            }
        }
        // Cards are taken from picks in reverse order, picks[n - 1] first, two per pair, and each
        // used pair's entry is nulled before buildPattern builds the answer.
        if(found >= n)
        {
            int[] cs = new int[p];
            int pos = 0;
            for(int i = 0; i < n; i++)
            {
                cs[pos++] = GameCanvas.canvas.table.cards[index][Table.players[index].hands[picks[n - 1 - i]].cards[0]];
                cs[pos++] = GameCanvas.canvas.table.cards[index][Table.players[index].hands[picks[n - 1 - i]].cards[1]];
                hands[picks[n - 1 - i]] = null;
            }
            return buildPattern(cs, index);
        }
        return pay;
    }

    /**
     * Same search as splitPairChain with one card per pick: n equals the held size, and picks has
     * room for 12 singles.
     */
    public final Hand splitSingleChain(Hand hold) {
        Hand pay = null;
        int k = hold.rank;
        int p = hold.size;
        int best = 999;
        int n = p;
        int found = 0;
        int[] picks = {999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999};
        int low = 0;
        int next = 0;
        // The rebuild here keeps only the rocket, quads and singles builders, so every other card
        // becomes a single before the search.
        if(landlord || Table.players[GameCanvas.canvas.table.lastPlayer].landlord)
        {
            int m = 0;
            for(int i = 0; i < 20; i++)
            {
                if(GameCanvas.canvas.table.cards[index][i] > 0)
                {
                    if(m != i)
                    {
                        GameCanvas.canvas.table.cards[index][m] = GameCanvas.canvas.table.cards[index][i];
                        GameCanvas.canvas.table.cards[index][i] = 0;
                    }
                    m++;
                }
            }
            handCount = 0;
            CardPattern.sortCards(GameCanvas.canvas.table.cards[index]);
            markEmptySlots(index);
            for(int i = 0; i < 20; i++)
            {
                Table.players[index].hands[i] = null;
            }
            addRocket(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addQuads(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addSingles(GameCanvas.canvas.table.cards[index], hands, slots, index);
        }
        // best moves with each recorded single; picks gets every single above k that ranks below
        // an earlier one, with low and next following the last.
        for(int a2 = 0; a2 < handCount; a2++)
        {
            if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20") && hands[a2].rank > k)
            {
                best = a2;
                for(int i = a2 + 1; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u5355\u5F20") && hands[i].rank > k && hands[a2].rank > hands[i].rank)
                    {
                        best = i;
                        picks[found] = best;
                        found++;
                        low = hands[best].rank;
                        next = hands[best].rank + 1;
                    }
                }
            }
        }
        if(low > 0 && low < 13)
        {
            for(int step = 1; step < n - 1; step++)
            {
                for(int i = 0; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u5355\u5F20") && hands[i].rank == low - 1)
                    {
                        picks[found] = i;
                        found++;
                        low--;
                    }
                }
            }
        }
        while(found < n && next < 13)
        {
            int start = next;
            next++;
            found = 0;
            for(int step = 1; step <= n; step++)
            {
                for(int i = 0; i < handCount; i++)
                {
                    // Only singles above k join a window, and the window runs from start - 1 down
                    // to start - n.
                    if(hands[i] != null && hands[i].type.equals("\u5355\u5F20") && hands[i].rank == start - step && hands[i].rank > k)
                    {
                        picks[found] = i;
                        found++;
                        // The break keeps one single per rank, so each step of the window adds at
                        // most one pick.
                        break;
                    }
                }
            }
        }
        if(found >= n)
        {
            int[] cs = new int[p];
            int pos = 0;
            for(int i = 0; i < n; i++)
            {
                cs[pos++] = GameCanvas.canvas.table.cards[index][Table.players[index].hands[picks[n - 1 - i]].cards[0]];
                hands[picks[n - 1 - i]] = null;
            }
            return buildPattern(cs, index);
        }
        return pay;
    }

    /**
     * Same search as splitPairChain for triples: n = size / 3, picks holds up to 6, and the
     * rebuild keeps rocket, quads, triples and singles, three cards per pick going into the
     * answer.
     */
    public final Hand splitTripleChain(Hand hold) {
        Hand pay = null;
        int k = hold.rank;
        int p = hold.size;
        int n = p / 3;
        int found = 0;
        int[] picks = {999, 999, 999, 999, 999, 999};
        int low = 0;
        int next = 0;
        if(landlord || Table.players[GameCanvas.canvas.table.lastPlayer].landlord)
        {
            int m = 0;
            for(int i = 0; i < 20; i++)
            {
                if(GameCanvas.canvas.table.cards[index][i] > 0)
                {
                    if(m != i)
                    {
                        GameCanvas.canvas.table.cards[index][m] = GameCanvas.canvas.table.cards[index][i];
                        GameCanvas.canvas.table.cards[index][i] = 0;
                    }
                    m++;
                }
            }
            handCount = 0;
            CardPattern.sortCards(GameCanvas.canvas.table.cards[index]);
            markEmptySlots(index);
            for(int i = 0; i < 20; i++)
            {
                Table.players[index].hands[i] = null;
            }
            addRocket(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addQuads(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addTriples(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addSingles(GameCanvas.canvas.table.cards[index], hands, slots, index);
        }
        // Records each triple above k that ranks below an earlier triple above k; low and next
        // follow the last one recorded.
        for(int a2 = 0; a2 < handCount; a2++)
        {
            if(hands[a2] != null && hands[a2].type.equals("\u4e09\u5f20\u724c") && hands[a2].rank > k)
            {
                for(int i = a2 + 1; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u4e09\u5f20\u724c") && hands[i].rank > k && hands[a2].rank > hands[i].rank)
                    {
                        picks[found] = i;
                        found++;
                        low = hands[i].rank;
                        next = hands[i].rank + 1;
                    }
                }
            }
        }
        if(low > 0 && low < 13)
        {
            for(int step = 1; step < n - 1; step++)
            {
                for(int i = 0; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u4e09\u5f20\u724c") && hands[i].rank == low - 1)
                    {
                        picks[found] = i;
                        found++;
                        low--;
                    }
                }
            }
        }
        while(found < n && next < 13)
        {
            int start = next;
            next++;
            found = 0;
            for(int step = 1; step <= n; step++)
            {
                for(int i = 0; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u4e09\u5f20\u724c") && hands[i].rank == start - step && hands[i].rank > k)
                    {
                        picks[found] = i;
                        found++;
                    }
                }
            }
        }
        if(found >= n)
        {
            int[] cs = new int[p];
            int pos = 0;
            for(int i = 0; i < n; i++)
            {
                cs[pos++] = GameCanvas.canvas.table.cards[index][Table.players[index].hands[picks[n - 1 - i]].cards[0]];
                cs[pos++] = GameCanvas.canvas.table.cards[index][Table.players[index].hands[picks[n - 1 - i]].cards[1]];
                cs[pos++] = GameCanvas.canvas.table.cards[index][Table.players[index].hands[picks[n - 1 - i]].cards[2]];
                hands[picks[n - 1 - i]] = null;
            }
            return buildPattern(cs, index);
        }
        return pay;
    }

    /**
     * Answers a pair, first rebuilding with rocket, quads, pairs and singles when either seat is
     * the landlord.
     */
    public final Hand splitPair(Hand hold) {
        Hand pay = null;
        int k = hold.rank;
        int best = 999;
        if(landlord || Table.players[GameCanvas.canvas.table.lastPlayer].landlord)
        {
            int m = 0;
            for(int i = 0; i < 20; i++)
            {
                if(GameCanvas.canvas.table.cards[index][i] > 0)
                {
                    if(m != i)
                    {
                        GameCanvas.canvas.table.cards[index][m] = GameCanvas.canvas.table.cards[index][i];
                        GameCanvas.canvas.table.cards[index][i] = 0;
                    }
                    m++;
                }
            }
            handCount = 0;
            CardPattern.sortCards(GameCanvas.canvas.table.cards[index]);
            markEmptySlots(index);
            for(int i = 0; i < 20; i++)
            {
                Table.players[index].hands[i] = null;
            }
            addRocket(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addQuads(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addPairs(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addSingles(GameCanvas.canvas.table.cards[index], hands, slots, index);
        }
        // Each pair above k restarts best, and the inner scan then moves to later pairs ranked
        // above hands[a2], so best ends on the last pair above k in index order.
        for(int a2 = 0; a2 < handCount; a2++)
        {
            if(hands[a2] != null && hands[a2].type.equals("\u5BF9\u724C") && hands[a2].rank > k)
            {
                best = a2;
                for(int i = a2 + 1; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u5BF9\u724C") && hands[i].rank > k && hands[a2].rank < hands[i].rank)
                    {
                        best = i;
                    }
                }
            }
        }
        if(best != 999)
        {
            int[] cs = new int[2];
            System.out.println(new StringBuffer().append("place2").append(best).toString());
            cs[0] = GameCanvas.canvas.table.cards[index][Table.players[index].hands[best].cards[0]];
            cs[1] = GameCanvas.canvas.table.cards[index][Table.players[index].hands[best].cards[1]];
            hands[best] = null;
            pay = buildPattern(cs, index);
        }
        return pay;
    }

    /**
     * Answers a single in the same way, rebuilding with rocket, quads, single chains and singles
     * when either seat is the landlord, so cards held in straights stay out of the search.
     */
    public final Hand splitSingle(Hand hold) {
        Hand pay = null;
        int k = hold.rank;
        int best = 999;
        if(landlord || Table.players[GameCanvas.canvas.table.lastPlayer].landlord)
        {
            CardPattern.sortCards(GameCanvas.canvas.table.cards[index]);
            int m = 0;
            for(int i = 0; i < 20; i++)
            {
                if(GameCanvas.canvas.table.cards[index][i] > 0)
                {
                    if(m != i)
                    {
                        GameCanvas.canvas.table.cards[index][m] = GameCanvas.canvas.table.cards[index][i];
                        GameCanvas.canvas.table.cards[index][i] = 0;
                    }
                    m++;
                }
            }
            handCount = 0;
            markEmptySlots(index);
            for(int i = 0; i < 20; i++)
            {
                Table.players[index].hands[i] = null;
            }
            addRocket(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addQuads(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addSingleChains(GameCanvas.canvas.table.cards[index], hands, slots, index);
            addSingles(GameCanvas.canvas.table.cards[index], hands, slots, index);
        }
        // As in splitPair, each single above k restarts best, so best ends on the last single
        // above k in index order, and that entry is nulled once it is played.
        for(int a2 = 0; a2 < handCount; a2++)
        {
            if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20") && hands[a2].rank > k)
            {
                best = a2;
                for(int i = a2 + 1; i < handCount; i++)
                {
                    if(hands[i] != null && hands[i].type.equals("\u5355\u5F20") && hands[i].rank > k && hands[a2].rank < hands[i].rank)
                    {
                        best = i;
                    }
                }
            }
        }
        if(best != 999)
        {
            int[] cs = new int[1];
            cs[0] = GameCanvas.canvas.table.cards[index][hands[best].cards[0]];
            pay = buildPattern(cs, index);
            hands[best] = null;
        }
        return pay;
    }

    // the wing search is incomplete, so no play is ever built here
    public final Hand splitPlane(Hand hold) {
        int k = hold.rank;
        int p = hold.size;
        int chainSize = 0;
        int wingSize = 0;
        // Maps the held size to chain and wing sizes: 8 is 6 + 2, 10 is 6 + 4, 12 is 9 + 3, 15 is
        // 9 + 6, 16 is 12 + 4 and 20 is 12 + 8; other sizes leave both at 0.
        switch(p)
        {
            case 8:
                chainSize = 6;
                wingSize = 2;
                break;
            case 10:
                chainSize = 6;
                wingSize = 4;
                break;
            case 12:
                chainSize = 9;
                wingSize = 3;
                break;
            case 15:
                chainSize = 9;
                wingSize = 6;
                break;
            case 16:
                chainSize = 12;
                wingSize = 4;
                break;
            case 20:
                chainSize = 12;
                wingSize = 8;
                break;
            default:
                break;
        }
        int[] picks = {999, 999, 999, 999};
        for(int a2 = 0; a2 < handCount; a2++)
        {
            if(hands[a2] != null && hands[a2].type.equals("\u4e09\u987a") && hands[a2].rank > k && hands[a2].size == chainSize)
            {
                for(int i = a2 + 1; i < handCount; i++)
                {
                    if(hands[i] != null)
                        hands[i].type.equals("\u4e09\u987a");
                }
            }
        }
        for(int a2 = 0; a2 < handCount; a2++)
        {
            if(chainSize == 6 && wingSize == 2)
            {
                if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20"))
                {
                    picks[0] = a2;
                    a2++;
                }
            }
            if(chainSize == 6 && wingSize == 4)
            {
                if(hands[a2] != null && hands[a2].type.equals("\u5BF9\u724C"))
                {
                    picks[0] = a2;
                    a2++;
                }
            }
            if(chainSize == 9 && wingSize == 3)
            {
                if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20"))
                {
                    picks[0] = a2;
                    a2++;
                }
            }
            if(chainSize == 9 && wingSize == 6)
            {
                if(hands[a2] != null && hands[a2].type.equals("\u5BF9\u724C"))
                {
                    picks[0] = a2;
                    a2++;
                }
            }
            if(chainSize == 12 && wingSize == 4)
            {
                if(hands[a2] != null && hands[a2].type.equals("\u5355\u5F20"))
                {
                    picks[0] = a2;
                    a2++;
                }
            }
            if(chainSize == 12 && wingSize == 8)
            {
                if(hands[a2] != null && hands[a2].type.equals("\u5BF9\u724C"))
                {
                    picks[0] = a2;
                    a2++;
                }
            }
        }
        return null;
    }

    /**
     * Checks only the first count entries, so reserved slots past count that still hold 999 are
     * not compared.
     */
    private static boolean isPicked(int[] picked, int count, int v) {
        for (int q = 0; q < count; q++) {
            if (picked[q] == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts this object's non-null entries below handCount, whatever pid is passed.
     */
    public final int countHands(int pid) {
        int n = 0;
        for(int k = 0; k < handCount; k++)
        {
            if(hands[k] != null)
                n++;
        }
        return n;
    }

    /**
     * Moves the card at position p of player who's row into this player's row. The donor row is
     * re-sorted and rebuilt, except for player 0.
     */
    public final void moveCard(int p, int who)
    {
        // The card value is kept before its slot in the donor row is zeroed.
        int card = GameCanvas.canvas.table.cards[who][p];
        GameCanvas.canvas.table.cards[who][p] = 0;

        boolean flag2 = true;

        CardPattern.sortCards(GameCanvas.canvas.table.cards[who]);
        if (who != 0) {
            Table.players[who].reset(who);
        }

        int i;
        int k;
        // Inserts the card before the first slot of this row whose cardValue is higher, shifting
        // slots i..18 up by one. Example: values [3, 5, 9] and a card of value 6 stop at i = 2 and
        // become [3, 5, 6, 9].
        for(i = 0; i < 20; ++i) {
            if (cardValue(getSuit(GameCanvas.canvas.table.cards[this.index][i]), getRank(GameCanvas.canvas.table.cards[this.index][i])) > cardValue(getSuit(card), getRank(card))) {
                for(k = 20 - 2; k >= i; --k) {
                    GameCanvas.canvas.table.cards[this.index][k + 1] = GameCanvas.canvas.table.cards[this.index][k];
                }

                GameCanvas.canvas.table.cards[this.index][i] = card;
                flag2 = false;
                break;
            }
        }

        // When no higher card was found, the card goes into the last empty slot found scanning
        // down from 19; slot 0 is not checked.
        if (flag2) {
            for(i = 19; i > 0; --i) {
                if (GameCanvas.canvas.table.cards[this.index][i] == 0) {
                    GameCanvas.canvas.table.cards[this.index][i] = card;
                    break;
                }
            }
        }

        // slots and handCount are cleared and the row re-sorted before reset, so the rebuild sees
        // the new card in order.
        for(i = 0; i < 20; ++i) {
            slots[i] = 0;
        }
        handCount = 0;

        CardPattern.sortCards(GameCanvas.canvas.table.cards[this.index]);
        reset(this.index);
    }

    /**
     * Adds card value num to seat pid's row: if pid played the current lastHand, removeFromTable
     * is called with it first; then the row is compacted, num goes into the last empty slot from
     * 19 down, and the row is sorted. Seats other than 0 are then rebuilt; seat 0 keeps its hands
     * as they are.
     */
    public final void giveCard(int num, int pid) {
        if (pid == GameCanvas.canvas.table.lastPlayer && GameCanvas.canvas.table.lastHand != null)
        {
            removeFromTable(GameCanvas.canvas.table.lastHand, pid);
        }

        for(int i = 0; i < 20; ++i) {
            Table.players[pid].slots[i] = 0;
        }

        Table.players[pid].handCount = 0;
        int j = 0;

        int i1;
        for(i1 = 0; i1 < 20; ++i1) {
            if (GameCanvas.canvas.table.cards[pid][i1] > 0) {
                if (j != i1) {
                    GameCanvas.canvas.table.cards[pid][j] = GameCanvas.canvas.table.cards[pid][i1];
                    GameCanvas.canvas.table.cards[pid][i1] = 0;
                }

                ++j;
            }
        }

        for(i1 = 20 - 1; i1 > 0; --i1) {
            if (GameCanvas.canvas.table.cards[pid][i1] == 0) {
                GameCanvas.canvas.table.cards[pid][i1] = num;
                break;
            }
        }

        int[] p = GameCanvas.canvas.table.cards[pid];
        CardPattern.sortCards(p);
        if (pid != 0) {
            for(i1 = 0; i1 < 20; ++i1) {
                Table.players[pid].slots[i1] = 0;
            }

            Table.players[pid].handCount = 0;
            Table.players[pid].reset(pid);
        }

    }

    /**
     * True as soon as any remaining hand below handCount has priority above 1; with no hands left
     * it returns false.
     */
    public final boolean hasBigCard() {
        int k = 0;

        for(k=0;k<handCount;k++)
        {
            if(hands[k]!=null && hands[k].priority > 1)
                return true;
        }
        return false;
    }

    /**
     * Decides whether to answer with hands[i]. holdPriority and holdRank are the held hand's.
     */
    public final boolean shouldPlay(int i, int holdPriority, int holdRank) {
        int k = 0;
        boolean flag1 = false;
        boolean flag2 = false;

        k = countHands(this.index);
        if(hasBigCard()){
            flag2 = true;
        }
        // One hand left: play it. Two hands, one of them big: play. Three or more: play only a
        // same-priority answer below rank 10 at most 4 ranks above the held rank. Example: over
        // rank 5, an answer of rank 8 passes (8 - 5 = 3) and one of rank 10 does not; zero hands,
        // or two without a big one, return false.
        if(k==1){
            flag1 = true;
        } else if(k==2 && flag2){
            flag1 = true;
        } else if (k>=3) {
            if(hands[i].priority == holdPriority && (hands[i].rank - holdRank<=4) && hands[i].rank < 10){
                flag1 = true;
            }
        }
        return flag1;
    }

    /**
     * Rolls per-name variants, then runs every effect whose condition matches this seat's name and
     * variant, in the order written.
     */
    public final void applySkills(){

        // target is the seat from findLeader, computed once before any effect moves cards, so card
        // counts changed by one effect do not pick a new target.
        int target = findLeader(index);
        if(Table.players[index].name.equals("\u7D2B\u8431"))
        {
            GameCanvas.canvas.character11Skill = GameCanvas.canvas.table.random.nextBounded(2);
        }

        if(Table.players[index].name.equals("\u5F90\u957F\u537F"))
        {
            GameCanvas.canvas.character12Skill = GameCanvas.canvas.table.random.nextBounded(2);
        }

        if(Table.players[index].name.equals("\u91CD\u697C"))
        {
            GameCanvas.canvas.character13Skill = GameCanvas.canvas.table.random.nextBounded(2);
        }

        if(Table.players[index].name.equals("\u9F99\u8475"))
        {
            GameCanvas.canvas.character14Skill = GameCanvas.canvas.table.random.nextBounded(2);
        }

        if(Table.players[index].name.equals("\u4E91\u5929\u6CB3"))
        {
            GameCanvas.canvas.character15Skill = GameCanvas.canvas.table.random.nextBounded(3);
        }

        if(Table.players[index].name.equals("\u97E9\u83F1\u7EB1"))
        {
            GameCanvas.canvas.character16Skill = GameCanvas.canvas.table.random.nextBounded(3);
        }

        if(Table.players[index].name.equals("\u67F3\u68A6\u7483"))
        {
            GameCanvas.canvas.character17Skill = GameCanvas.canvas.table.random.nextBounded(3);
        }

        if(Table.players[index].name.equals("\u6155\u5BB9\u7D2B\u82F1"))
        {
            GameCanvas.canvas.character18Skill = GameCanvas.canvas.table.random.nextBounded(3);
        }

        if(Table.players[index].name.equals("\u7384\u9704"))
        {
            GameCanvas.canvas.character19Skill = GameCanvas.canvas.table.random.nextBounded(4);
        }

        // Where && and || mix without parentheses, && binds tighter, so A && B || C reads as (A &&
        // B) || C.
        if(Table.players[index].name.equals("\u7D2B\u8431") && GameCanvas.canvas.character11Skill == 0 || Table.players[index].name.equals("\u674E\u900D\u9065") || (Table.players[index].name.equals("\u4E91\u5929\u6CB3") && GameCanvas.canvas.character15Skill == 1)){
            takeRandomCardFrom(target);
        }
        if(Table.players[index].name.equals("\u4E91\u5929\u6CB3") && GameCanvas.canvas.character15Skill == 2 || Table.players[index].name.equals("\u7D2B\u8431") && GameCanvas.canvas.character11Skill == 1 || Table.players[index].name.equals("\u8D75\u7075\u513F")){
            takeRandomCard(target);
        }
        if(Table.players[index].name.equals("\u6797\u6708\u5982") || (Table.players[index].name.equals("\u5F90\u957F\u537F") && GameCanvas.canvas.character12Skill == 0) || (Table.players[index].name.equals("\u97E9\u83F1\u7EB1") && GameCanvas.canvas.character16Skill == 1))
        {
            discardSingle();
        }
        if(Table.players[index].name.equals("\u963F\u5974") || (Table.players[index].name.equals("\u97E9\u83F1\u7EB1") && GameCanvas.canvas.character16Skill == 2)){
            transferCardTo(target);
        }
        if(Table.players[index].name.equals("\u82CF\u5A9A") & index == 1 || (Table.players[index].name.equals("\u67F3\u68A6\u7483") && GameCanvas.canvas.character17Skill == 0)){
            freezeOpponent();
        }
        if((Table.players[index].name.equals("\u67F3\u68A6\u7483") && GameCanvas.canvas.character17Skill == 1) || (Table.players[index].name.equals("\u91CD\u697C") && GameCanvas.canvas.character13Skill == 1) || (Table.players[index].name.equals("\u674E\u5FC6\u5982")))
        {
            discardLargest(target);
        }
        if(Table.players[index].name.equals("\u738B\u5C0F\u864E") || (Table.players[index].name.equals("\u9F99\u8475") && GameCanvas.canvas.character14Skill == 0) || (Table.players[index].name.equals("\u67F3\u68A6\u7483") && GameCanvas.canvas.character17Skill == 2)){
            discardSingle();
        }
        if((Table.players[index].name.equals("\u9F99\u8475") && GameCanvas.canvas.character14Skill == 1) || (Table.players[index].name.equals("\u6155\u5BB9\u7D2B\u82F1") && GameCanvas.canvas.character18Skill == 0) || Table.players[index].name.equals("\u6C88\u6B3A\u971C") || (Table.players[index].name.equals("\u7384\u9704") && GameCanvas.canvas.character19Skill == 0))
        {
            takeSingleFrom(target);
        }
        if(Table.players[index].name.equals("\u666F\u5929") || (Table.players[index].name.equals("\u6155\u5BB9\u7D2B\u82F1") && GameCanvas.canvas.character18Skill == 1) || (Table.players[index].name.equals("\u4E91\u5929\u6CB3") && GameCanvas.canvas.character15Skill == 0) || (Table.players[index].name.equals("\u7384\u9704") && GameCanvas.canvas.character19Skill == 2)){
            takeTopCard(target);
        }
        if((Table.players[index].name.equals("\u6155\u5BB9\u7D2B\u82F1") && GameCanvas.canvas.character18Skill == 2) || Table.players[index].name.equals("\u5510\u96EA\u89C1") || (Table.players[index].name.equals("\u97E9\u83F1\u7EB1") && GameCanvas.canvas.character16Skill == 0) || (Table.players[index].name.equals("\u7384\u9704") && GameCanvas.canvas.character19Skill == 3))
        {
            passTurn();
        }
        if((Table.players[index].name.equals("\u91CD\u697C") && GameCanvas.canvas.character13Skill == 0) || (Table.players[index].name.equals("\u7384\u9704") && GameCanvas.canvas.character19Skill == 1))
        {
            freezeOthers();
        }
    }

	//冰冻目标玩家
	public final void freezeOpponent(){
		// Stuns the player found by findLeader for 3 turns. This happens only when that player is
		// not the current player and this player is no landlord.
		if(findLeader(index) != GameCanvas.canvas.table.lastPlayer && !Table.players[index].landlord){
			GameCanvas.canvas.stunCount[findLeader(index)] = 3;
			targetIndex=findLeader(index);
		    actionPending = true;
		}
	}
	/**
	 * Only when this seat played last: stunCount becomes 3 for the other two of seats 0 to 2 and
	 * actionPending is set; targetIndex is left unchanged.
	 */
	public final void freezeOthers(){
		if(index == GameCanvas.canvas.table.lastPlayer){
			for(int i=0;i<3;i++)
			{
				if(i != index)
					GameCanvas.canvas.stunCount[i]=3;
			}
			actionPending = true;
		}
	}
	/**
	 * Gives this player's lowest single below rank 10 to the target seat. This needs more than 1
	 * hand here, and more than 2 but fewer than 20 cards for the target.
	 */
	public final void transferCardTo(int target)
	{
		int b = 999;
		int i =0;
		if(countHands(index) > 1 && countCards(target) > 2){
			for(i=0;i<handCount;i++)
			{
				if(hands[i] != null && hands[i].type.equals("\u5355\u5F20") && hands[i].rank < 10){
					b = i;
					// The inner scan starts at i itself and keeps the lowest-ranked single it
					// sees; the break then ends the outer search after the first single below rank
					// 10.
					for(int k=i;k<handCount;k++)
					{
						if(hands[k] != null && hands[k].type.equals("\u5355\u5F20") && hands[k].rank < hands[b].rank){
							b = k;
						}
					}
					break;
				}
			}
			if(b != 999 && Table.players[target].countCards(target) < 20)
			{
				// The card value is read before its slot is zeroed. giveCard compacts and re-sorts
				// the target's row.
				int id = GameCanvas.canvas.table.cards[index][hands[b].cards[0]];
				GameCanvas.canvas.table.cards[index][hands[b].cards[0]] = 0;
				giveCard(id, target);
				reset(index);
				targetIndex = target;
				actionPending = true;
			}
		}
	}
	/**
	 * Off this seat's turn, if selectPlay finds no answer to lastHand, this seat's tip flag is set
	 * so render returns lastHand on its next call; escalations caps this at 2 times. selectPlay
	 * runs with its usual effects on hands.
	 */
	public final void passTurn(){
		if(index != GameCanvas.canvas.table.lastPlayer){
			if(GameCanvas.canvas.table.lastHand != null && escalations < 2 && selectPlay(GameCanvas.canvas.table.lastHand) == null){
				escalations++;
				tips[index] = 1;
				actionPending = true;
			}
		}
	}
	/**
	 * Removes one card of the target seat's largest hand by size, the first one of that size, and
	 * rebuilds the target's hands when the target is a computer seat. This requires this player to
	 * hold more than 1 card.
	 */
	public final void discardLargest(int target)
	{
		int k = 0;
		int b = 999;//目标手牌
		int l =0;
		if(countCards(index) > 1){
			if(target == GameCanvas.canvas.table.lastPlayer && GameCanvas.canvas.table.lastHand != null)
			{
				removeFromTable(GameCanvas.canvas.table.lastHand, target);
			}
			// b starts at the first non-null hand of the target and moves only to strictly larger
			// sizes, so the earliest hand of the largest size is chosen.
			for(k=0;k<Table.players[target].handCount;k++)
			{
				if(Table.players[target].hands[k] != null){
					b = k;
					for(l=k;l<Table.players[target].handCount;l++)
					{
						if(Table.players[target].hands[l] != null && (Table.players[target].hands[l].size > Table.players[target].hands[b].size)){
							b = l;
						}
					}
					break;
				}
			}
			if(b != 999)
			{
				GameCanvas.canvas.table.cards[target][Table.players[target].hands[b].cards[0]] = 0;
				Table.players[target].hands[b] = null;
				if(target!=0)
					Table.players[target].reset(target);
				targetIndex = target;
				actionPending = true;
			}
		}
	}


	/**
	 * Gives the target seat one of this seat's singles below rank 12: the scan starts at an index
	 * from nextBounded(handCount) and takes the first match at or after it without wrapping, so a
	 * late start can find none. The target needs more than 2 and fewer than 20 cards.
	 */
	public final void takeSingleFrom(int target)
	{
		int k = 0;
		int b = 999;//目标手牌
		if(countCards(index) > 1 && countCards(target) > 2){
			for(k=GameCanvas.canvas.table.random.nextBounded(handCount);k<handCount;k++)
			{
				if(hands[k] != null && hands[k].type.equals("\u5355\u5F20") && hands[k].rank < 12){
					b = k;
					break;
				}
			}
			if(b != 999 && Table.players[target].countCards(target) < 20)
			{
				int id = GameCanvas.canvas.table.cards[index][hands[b].cards[0]];
				GameCanvas.canvas.table.cards[index][hands[b].cards[0]] = 0;
				giveCard(id, target);
				reset(index);
				targetIndex = target;
				actionPending = true;
			}
		}
	}
	/**
	 * Drops this player's lowest single, sets character18Skill to 2, and rebuilds.
	 */
	public final void discardSingle()
	{
		int k = 0;
		int b = 999;//目标手牌
		int l =0;
		if(countCards(index) > 1){
			// If this seat played the current lastHand, removeFromTable is called with it before
			// any card is dropped.
			if(index == GameCanvas.canvas.table.lastPlayer && GameCanvas.canvas.table.lastHand != null)
			{
				removeFromTable(GameCanvas.canvas.table.lastHand, index);
			}
			for(k=0;k<handCount;k++)
			{
				if(hands[k] != null && hands[k].type.equals("\u5355\u5F20")){
					b = k;
					for(l=k;l<handCount;l++)
					{
						if(hands[l] != null && (hands[l].type.equals("\u5355\u5F20")) && hands[l].rank < hands[b].rank){
							b = l;
						}
					}
					break;
				}
			}
			if(b != 999)
			{
				GameCanvas.canvas.table.cards[index][hands[b].cards[0]] = 0;
				hands[b] = null;
				actionPending = true;
				GameCanvas.canvas.character18Skill = 2;
				reset(index);
			}
		}
	}

	public final void takeRandomCard(int target)
	{
		int k = 0;
		// Removes one random card from the target seat outright. This needs more than 10 cards, so
		// the wrapping search always finds a non-empty slot.
		if(countCards(target) > 10){
			if(target == GameCanvas.canvas.table.lastPlayer && GameCanvas.canvas.table.lastHand != null)
			{
				removeFromTable(GameCanvas.canvas.table.lastHand, target);
			}
			k = GameCanvas.canvas.table.random.nextBounded(20);
			while(GameCanvas.canvas.table.cards[target][k] == 0)
			{
				k++;
				if(k>19)
					k=0;
			}
			GameCanvas.canvas.table.cards[target][k] = 0;
			actionPending = true;
			targetIndex=target;
			// The target row is re-sorted, and seats other than 0 are rebuilt so their hands match
			// the row.
			CardPattern.sortCards(GameCanvas.canvas.table.cards[target]);
			if(target!=0)
				Table.players[target].reset(target);
		}
	}
	/**
	 * Moves the target's highest-positioned card to this player. After sorting, that is the last
	 * non-empty slot.
	 */
	public final void takeTopCard(int target)
	{
		int k = 0;
		if(countCards(target)>10 && countCards(index)<20){
			if(target == GameCanvas.canvas.table.lastPlayer && GameCanvas.canvas.table.lastHand != null)
			{
				removeFromTable(GameCanvas.canvas.table.lastHand, target);
			}
			// countCards above 10 ensures the downward scan from slot 19 stops on a card before
			// leaving the row.
			k = 19;
			while(GameCanvas.canvas.table.cards[target][k] == 0)
			{
				k--;
			}
			moveCard(k, target);
			targetIndex = target;
			actionPending = true;
		}
	}
	/**
	 * Moves one random card of the target into this seat through moveCard; it needs more than 10
	 * target cards and fewer than 20 here, and the start slot from nextBounded(20) wraps forward
	 * to the first non-empty slot.
	 */
	public final void takeRandomCardFrom(int target)
	{
		int k = 0;
		if(countCards(target)>10 && countCards(index)<20){
			if(target == GameCanvas.canvas.table.lastPlayer && GameCanvas.canvas.table.lastHand != null)
			{
				removeFromTable(GameCanvas.canvas.table.lastHand, target);
			}

			k = GameCanvas.canvas.table.random.nextBounded(20);

			while(GameCanvas.canvas.table.cards[target][k] == 0)
			{
				k++;
				if(k>19)
					k=0;
			}
			moveCard(k, target);
			actionPending = true;
			targetIndex=target;
		}
	}
	/**
	 * When this player is the landlord, returns the other seat with fewer cards. On a tie, the
	 * higher-numbered other seat is returned. Otherwise returns the last landlord seat, or 0
	 * if no seat has it.
	 */
	public final int findLeader(int pid)
	{
		int n = 0;
        if(Table.players[pid].landlord)
        {
            // Example with pid 0 as landlord and 3 cards at seat 1, 5 at seat 2: i = 1 keeps n =
            // 1, and i = 2 sets n = 2, then the inner scan finds seat 1 lower and returns to 1.
            for(int i=0;i<3;i++)
            {
                if(i!=pid)
                {
                    n = i;
                    for(int k=0;k<3;k++)
                    {
                        if(k!=pid && countCards(k) < countCards(n))
                        {
                            n = k;
                            break;
                        }
                    }
                }
            }
        }else
        {
            for(int i=0;i<3;i++)
            {
                if(Table.players[i].landlord)
                {
                    n = i;
                }
            }
        }
		return n;
	}
}
