/*
 * Singleton that collects save records from visible sprites into the game's save store and
 * rebuilds those sprites on load. Records live in a static array that starts at three slots and
 * grows by three. The sprites and spriteReady arrays exist only during restoreAll, so that
 * findSprite can restore a linked sprite before the one that depends on it.
 */
package com.obvilio.game;

public final class SpriteManager {
	private static SpriteManager instance;
	private static SaveSlot[] savedStates = new SaveSlot[3];
	private int savedCount = 0;
	private Sprite[] sprites;
	private boolean[] spriteReady;
	
	public final void saveAll(GameScreen display, GameController world) {
		// count is an out parameter that collectVisible fills with the number of valid entries.
		int[] count = new int[1];
		Sprite[] visible = display.collectVisible(count);
		
		int visibleCount = count[0];
		this.savedCount = 0;
		for(int i = 0; i < savedStates.length; i++) { savedStates[i] = null; }
		
		for(int i = 0; i < visibleCount; i++) {
			if(visible[i] == null) {
				continue;
			}
			
			SaveSlot ss = visible[i].saveState();
			
			if(ss == null) {
				continue;
			}
			
			this.addState(ss);
		}
		
		// The whole array, including trailing null slots, is handed to the store.
		world.saveStore.setSlots(savedStates);
		world.saveStore.save();
	}
	
	public final void restoreAll(GameScreen display, GameController world) {
		savedStates = world.saveStore.getSlots();
		// savedCount includes null slots, which the loops below skip.
		savedCount = savedStates.length;
		
		sprites = new Sprite[savedCount];
		spriteReady = new boolean[savedCount];
	
		for(int i = 0; i < savedCount; i++) {
			if(savedStates[i] == null) {
				continue;
			}
			
			// Marks as disabled every sprite type row whose type matches a saved record, before
			// spawning the replacement.
			for(int j = 0; j < GameScreen.spriteTypes.length; j++) {
				if(GameScreen.spriteTypes[j][0] == savedStates[i].type) {
					GameScreen.spriteDisabled[j] = true;
				}
			}
			
			sprites[i] = display.spawnSprite(savedStates[i].type, -1);
		}
		
		for(int i = 0; i < savedCount; i++) {
			if(savedStates[i] == null) {
				continue;
			}
			
			// A slot may already have been restored by findSprite during an earlier slot's
			// restoreState. For example, an Npc in slot 0 linked to the Walker in slot 1 restores
			// slot 1 first, and this loop then skips it.
			if(spriteReady[i]) {
				continue;
			}
			
			sprites[i].restoreState(savedStates[i]);
			spriteReady[i] = true;
		}
		
		for(int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		
		sprites = null;
		spriteReady = null;
	}
	
	// Restores the referenced sprite first when it has not been restored yet
	public final Sprite findSprite(int spriteId) {
		SaveSlot[] store = savedStates;
		int count = this.savedCount;
		
		int idx;
		for(idx = 0; idx < count; idx++) {
			if(store[idx] == null) continue;
			
			if(store[idx].spriteId == spriteId) { break; }
		}
		
		if(idx >= count) {
			return null;
		}
		
		if(this.spriteReady[idx] == false) {
			Sprite sp = this.sprites[idx];
			sp.restoreState(store[idx]);
			this.spriteReady[idx] = true;
		}
		
		return this.sprites[idx];
	}
	
	private final void addState(SaveSlot state) {
		if(savedCount == savedStates.length) {
			growStates();
		}
		
		savedStates[savedCount++] = state;
	}
	
	private final void growStates() {
		SaveSlot[] old = savedStates;
		int oldLen = old.length;
		
		savedStates = new SaveSlot[oldLen + 3];
		System.arraycopy(old, 0, savedStates, 0, oldLen);
	}
	
	public static final SpriteManager getInstance() {
		if(instance == null) {
			instance = new SpriteManager();
		}
		return instance;
	}
	
	private SpriteManager() { }
}
