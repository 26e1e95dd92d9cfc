import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** simple class for reusing and caching music and sound effects to allow them to play asynchronously */
public final class SoundPlayer implements Runnable, PlayerListener {
    private static int counter = 0;
    
    private static final String[] MIME_TYPES = new String[] { "audio/midi", "audio/amr", "audio/x-wav" };
    private static final String[] FILE_EXTENSIONS = new String[] { ".mid", ".amr", ".wav" };
    private static Player[] players;
    private static boolean[] loopFlags;
    private static int count;
    /**
     * Each index is -1 when unset. nextIndex is queued to start, currentIndex is the sound last
     * started, activeIndex is stopped on the next tick, and resumeIndex is a looping sound held
     * across pause.
     */
    private static volatile int currentIndex;
    private static volatile int nextIndex;
    private static volatile int activeIndex;
    private static volatile int resumeIndex;
    private static volatile boolean running = false;
    private static volatile boolean paused = false;
    private static SoundPlayer instance;

    /**
     * Each construction starts another polling thread, and earlier threads keep polling while
     * running stays true.
     */
    private SoundPlayer() {
        //  reset the state and start a new player thread
        nextIndex = -1;
        activeIndex = -1;
        resumeIndex = -1;
        running = true;
        paused = false;
        instance = this;
        counter = 0;
        Thread playerThread = new Thread(instance);
        playerThread.start();
    }

    /**
     * Each name is tried as .mid, .amr and .wav in that order, and the last existing file fills
     * the slot. A name with no file leaves its slot null, and playing that slot does nothing.
     */
    public static final void preload(String[] names, int[] loops) {
        //  start the player
        new SoundPlayer();

        //  create arrays to hold the sound and loop flag details
        count = names.length;
        players = new Player[count];
        loopFlags = new boolean[count];
        
        //  attempt to preload all the sound files
        StringBuffer currentName = new StringBuffer();
        for(int i=0; i<count; i++) {
            currentName.append(names[i]);
            int base = currentName.length();            
            //  for each expected file format
        	for(int f=0; f<3; f++) {
        	    //  append the extension to the base name
        	    currentName.append(FILE_EXTENSIONS[f]);
        	    
                //  check if the resource exists
                if (DataStore.resourceExists(currentName.toString())) {
        		    try {
        		    	// open the resource again
        			    DataStore.openResource(currentName.toString());
        			    
        			    //  should we loop?
        			    loopFlags[i] = (loops[i] > 1);
        			    
        			    //  now create and prefetch a player
        			    players[i] = Manager.createPlayer(DataStore.getInput(), MIME_TYPES[f]);
        			    players[i].addPlayerListener(instance);
        			    players[i].realize();
        			    players[i].prefetch();
        			    players[i].prefetch();
        			    
        			    //  finally, set the default level and close the input stream
                        VolumeControl volume = (VolumeControl) players[i].getControl("VolumeControl");
                        volume.setLevel(GameConfig.soundVolume);
                        DataStore.closeInput();
                        
        		    } catch (Exception ex) {
        		        ex.printStackTrace();
        		    }
    		    }
        	    // Cuts the name back to its base before the next extension is appended.
        	    currentName.setLength(base);
        	}
        	currentName.setLength(0);
        }

        //  done preloading
        System.gc();
        currentIndex = -1; 
    }

    public static final void setVolume(int level) {
        // A level of 5 sets the volume to 50.
        int volume = level * 10;
        for(int i=0; i<count; i++) {
            if (players[i] != null) {
                VolumeControl volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
                volumeControl.setLevel(volume);
            }
        }        
    }
    
    //  brutally stops playing
    public static final void stopAll() {
        running = false;
        paused = false;
        activeIndex = currentIndex;
        
        for(int i=0; i<count; i ++) {
            try {
                players[i].stop();
                players[i].close();
                players[i] = null;
            } catch(Exception ex) {
            }
        }
        
        System.gc();
    }

    //  plays the specified element ID
    public static final void play(int elementID) {
        if (GameConfig.soundVolume > 0) {
            // The current sound is marked for stopping, so the thread stops it and then starts the
            // new one in the same tick.
            activeIndex = currentIndex;
            nextIndex = elementID;
        }
    }
    
    //  set the active index
    public static final void setActiveIndex(int index) {
        activeIndex = index;
    }
    
    public static final void syncActive() {
        activeIndex = currentIndex;
    }
    
    /**
     * Also clears currentIndex, so a later pause does not record a stopped sound for resuming.
     */
    private static final void stopActive() {
        //  stop playing whatever was playing
        if (activeIndex != -1) {
            try {
                players[activeIndex].stop();
            } catch(Exception ex) {
            }
            activeIndex = -1;
            currentIndex = -1;
        }
    }

    //  play the relevant preloaded sound - uses a separate thread to keep it async
    public final void run() {
        //  loop while running
        while(running) {
            //  stop the active sound if one is set
            stopActive();                
            if (!paused) {
                //  not interrupted, and a sound is queued to play
	            if(nextIndex != -1) {
	                try {
	                    players[nextIndex].start();
	                } catch(Exception ex) {
	                }
	                //  set the current active player
	                currentIndex = nextIndex;
	                nextIndex = -1;
	            }
            }

            //  sleep for a bit and check again the next tick
            try {
                // Polls every 20 ms, so a play request can wait up to that long.
                Thread.sleep(20);
            } catch(Exception ex) {
            }
        }
    }
    
    //  pauses and remembers a looping sound to resume later
    public static final void pause() {
        paused = true;
        if (currentIndex != -1) {
            // Only looping sounds are remembered; a one-shot sound that was playing is simply
            // stopped.
            if (loopFlags[currentIndex]) {
                resumeIndex = currentIndex;
            } 
        }
        syncActive();
        stopActive();
        // Drops any queued request so it does not start on resume.
        nextIndex = -1;
    }
    
    public static final void resume() {
        paused = false;
        
        //  resume looping
        if (resumeIndex != -1) {
            play(resumeIndex);
            // Cleared even when play ignores the request because the volume is 0.
            resumeIndex = -1;
        }
    }
    
    /**
     * The restart goes through the play queue rather than starting the player here, so the polling
     * thread stays the only one that starts players.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        //  if the sound has just stopped
        if(event.equals("endOfMedia")) {
            //  restart looping sounds unless paused
            for(int i = 0; i < count; i++) {
                if (player == players[i]) {
                    if (loopFlags[i] && !paused) {
                        play(i);    
                    } 
                }
            }
        }
    }

}
