/*
 * Loads the game's images, sprites and MIDI music into static fields, choosing what to load from
 * an integer state, either on a new thread (setState) or on the calling thread (setStateNow). run
 * switches on that state: -6 allocates a 33-slot sprite array with the splash, -5 builds the menu
 * layer manager and fills the menu sprites, -4 rebuilds a 32-slot menu sprite array, -1 and 0 drop
 * the sprites and load enemy and HUD images, and 1 to 5 each load one stage. The cases read what
 * earlier cases built, so -6 must precede -5, -5 must precede -4, -1 and 0, and -1 or 0 must
 * precede any stage. Both entry points do nothing when the state is unchanged, and load failures
 * are printed and swallowed, leaving whatever was assigned before the failure in place.
 */
package main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Loads sprites, images and music, either on a separate thread or on the calling one.
 */
public final class StageLoader
  implements Runnable
{
  /**
   * Starts at Integer.MAX_VALUE, which no case in run handles, so the first setState or
   * setStateNow with any handled value passes the change check. It also keeps the last requested
   * state even if that load failed, so requesting the same state again loads nothing.
   */
  private int state=0x7FFFFFFF;

  /**
   * Built by state -5 from menuImages: background, loading text, witch and three cats, each
   * inserted on top of the ones before.
   */
  public static javax.microedition.lcdui.game.LayerManager layerManager; //menubackground
  /**
   * Six images loaded by state -5; slot 0 also backs sprite 0 of the menu screens, and slots 2 to
   * 5 are shared into hudImages by states -1 and 0, so those states need -5 to have run.
   */
  public static javax.microedition.lcdui.Image[] menuImages;
  
  /**
   * Allocated with five slots by loadEnemyImages and refilled by each stage load; slots a stage
   * does not use are set to null.
   */
  public static Image[] stageImages; // background layer images of the stage
  /**
   * Fourteen slots; slot 0 is the current boss and is set only by a stage load, so it is null
   * between states -1/0 and the first stage.
   */
  public static Image[] enemyImages; // enemy animation images
  public static Image[] objectImages; // images of the obstacles hanging from the top; at stage 5, the bosses
  public static Image[] obstacleImages;  // images of the obstacles standing on the ground
  /**
   * Indices have fixed roles shared by states -6, -5 and -4; e.g. 2/3, 4/5 and 6/7 are on and off
   * images of the same button at the same position. It is null after states -1 and 0.
   */
  public static Sprite[] sprites;
  public static int[] objectOffsets; // vertical spread of each hanging obstacle's position
  public static int[] objectStarts; // vertical spread of each standing obstacle's position
  public static int[] objectDelays; // frame width of each hanging obstacle image (0: one frame)
  public static int[] objectLimits; // frame width of each standing obstacle image (0: one frame)
  public static Image[] hudImages; // player, item, HUD and menu images
  /**
   * Both width tables hold five entries and are set only by loadEnemyImages, never by the stage
   * loaders.
   */
  public static int[] midTileWidths; // width after which the middle layer repeats, per stage
  public static int[] frontTileWidths; // width after which the front layer repeats, per stage
  /**
   * Thread of the last setState call that changed the state; null until that happens, and
   * setStateNow leaves it unchanged.
   */
  private Thread loaderThread;
  /**
   * Null when sound is off; otherwise each stage load replaces it with a new player that is
   * realized and prefetched but not started.
   */
  public static Player music; // the stage music
  
  
  /**
   * Nulls every slot and then the array reference itself, so afterwards sprites is null and state
   * -5, which writes into it without allocating, needs -6 to run again first. System.gc only
   * requests a collection.
   */
  public final void clearSprites()
  {
    if (this.sprites!=null)
    {
      for (int i=0;i<sprites.length;i++)
      {
        sprites[i]=null;
      }
      this.sprites=null;
    }
    System.gc();
  }
  
  /**
   * Drops the previous stage's obstacle images and per-obstacle tables before a stage allocates
   * its own. The image slots are nulled one by one, so the images stop being reachable through any
   * other reference to those arrays. stageImages and enemyImages are left alone because each stage
   * overwrites their slots itself.
   */
  private void clearStage()
  {
    if (this.objectImages!=null) {
      for (int i=0;i<objectImages.length;i++)
      {
        objectImages[i]=null;
      }
    }
    if (this.obstacleImages!=null) {
      for (int i=0;i<obstacleImages.length;i++)
      {
        obstacleImages[i]=null;
      }
    }
    
    this.objectStarts=null;
    this.objectOffsets=null;
    this.objectLimits=null;
    this.objectDelays=null;
    System.gc();
  }
  
  /**
   * Loads in the background: a new thread runs run() with the new state, and the caller polls
   * isLoaderDone. The state is written before the thread starts, so run reads the new value;
   * asking for the current state again starts nothing.
   */
  public final void setState(int state)
  {
    if (this.state!=state)
    {
      this.state=state;
      this.loaderThread=new Thread(this);
      this.loaderThread.start();
    }
  }
  
  /**
   * Same change check as setState, but run executes on the calling thread and this returns only
   * after the load has finished or failed.
   */
  public final void setStateNow(int state)
  {
    if (this.state!=state)
    {
      this.state=state;
      run();
    }
  }
  
  /**
   * Builds a fresh 32-slot array, so slots 25 to 30 and 32 from states -6 and -5 are gone
   * afterwards. It reads menuImages[0], so state -5 must have run, and it clears the stage tables
   * first.
   */
  private void loadScreenSprites() throws IOException
  {
    clearStage();
    sprites=new Sprite[32];
    sprites[0]=new Sprite(menuImages[0]);
    sprites[14]=new Sprite(Image.createImage("/assets/screen/title.png"));
    
    sprites[15]=new Sprite(Image.createImage("/assets/screen/witch.png"));
    // Splits hovercat.png into 115 by 15 pixel frames; the sequence shows frame 0 for four
    // nextFrame calls and frame 1 for the next four, an eight-call loop.
    sprites[1]=new Sprite(Image.createImage("/assets/screen/hovercat.png"),115,15);
    sprites[1].setFrameSequence(new int[] { 0, 0, 0, 0, 1, 1, 1, 1});
    sprites[2]=new Sprite(Image.createImage("/assets/screen/b_play_on.png"));
    sprites[3]=new Sprite(Image.createImage("/assets/screen/b_play_off.png"));
    sprites[4]=new Sprite(Image.createImage("/assets/screen/b_about_on.png"));
    sprites[5]=new Sprite(Image.createImage("/assets/screen/b_about_off.png"));
    sprites[6]=new Sprite(Image.createImage("/assets/screen/b_exit_on.png"));
    sprites[7]=new Sprite(Image.createImage("/assets/screen/b_exit_off.png"));
    sprites[14].setPosition(131,0);
    sprites[15].setPosition(0,0);
    sprites[2].setPosition(163,130);
    sprites[3].setPosition(163,130);
    sprites[4].setPosition(185,170);
    sprites[5].setPosition(185,170);
    sprites[6].setPosition(187,199);
    sprites[7].setPosition(187,199);
    
    sprites[8]=new Sprite(Image.createImage("/assets/screen/paper.png"));
    sprites[8].setPosition(37,13);
    sprites[9]=new Sprite(Image.createImage("/assets/screen/back.png"));
    sprites[9].setPosition(120,203);
    sprites[10]=new Sprite(Image.createImage("/assets/screen/p1_instruction.png"));
    sprites[10].setPosition(55,23);
    sprites[11]=new Sprite(Image.createImage("/assets/screen/p2_instruction.png"));
    sprites[11].setPosition(48,23);
    sprites[12]=new Sprite(Image.createImage("/assets/screen/p3_instruction.png"));
    sprites[12].setPosition(48,23);
    sprites[13]=new Sprite(Image.createImage("/assets/screen/p4_about.png"));
    sprites[13].setPosition(52,18);
    sprites[31]=new Sprite(Image.createImage("/assets/screen/p5_credits.png"));
    sprites[31].setPosition(52,18);
    
    sprites[17]=new Sprite(Image.createImage("/assets/screen/selectmode.png"));
    sprites[17].setPosition(68,25);
    sprites[18]=new Sprite(Image.createImage("/assets/screen/b_adv_on.png"));
    sprites[18].setPosition(20,76);
    sprites[19]=new Sprite(Image.createImage("/assets/screen/b_adv_off.png"));
    sprites[19].setPosition(20,76);
    sprites[20]=new Sprite(Image.createImage("/assets/screen/b_endless_on.png"));
    sprites[20].setPosition(20,135);
    sprites[21]=new Sprite(Image.createImage("/assets/screen/b_endless_off.png"));
    sprites[21].setPosition(20,135);
    sprites[22]=new Sprite(Image.createImage("/assets/screen/b_back_on.png"));
    sprites[22].setPosition(51,189);
    sprites[23]=new Sprite(Image.createImage("/assets/screen/b_back_off.png"));
    sprites[23].setPosition(51,189);
    
    // Same two-frame, eight-call loop as sprite 1, but with 170 by 15 pixel frames.
    sprites[16]=new Sprite(Image.createImage("/assets/screen/hovercat2.png"),170,15);
    sprites[16].setFrameSequence(new int[] { 0, 0, 0, 0, 1, 1, 1, 1});
    sprites[24]=new Sprite(Image.createImage("/assets/screen/modetext.png"));
    sprites[24].setPosition(181,72);
  }
  
  /**
   * Frees the menu sprites, then loads the enemy images used on every stage, leaving slot 0 null
   * for the boss that each stage supplies. It also allocates stageImages and sets both tile width
   * tables, so it must run (through state -1 or 0) before any stage load.
   */
  private void loadEnemyImages() throws IOException, InterruptedException
  {
    clearSprites();
    enemyImages=new Image[14];
    enemyImages[1]=Image.createImage("/assets/enemy/pumpkin.png");
    enemyImages[2]=Image.createImage("/assets/enemy/imp.png");
    enemyImages[3]=Image.createImage("/assets/enemy/ghost.png");
    enemyImages[4]=Image.createImage("/assets/enemy/venustrap.png");
    enemyImages[5]=Image.createImage("/assets/enemy/bat.png");
    enemyImages[6]=Image.createImage("/assets/enemy/goblin.png");
    enemyImages[7]=Image.createImage("/assets/enemy/minitroll.png");
    // Slots 7 and 8 refer to one image object, so both entries draw from the same file.
    enemyImages[8]=enemyImages[7];
    enemyImages[9]=Image.createImage("/assets/enemy/bg2_3_o2.png");
    enemyImages[10]=Image.createImage("/assets/enemy/bg4_3_o4.png");
    enemyImages[11]=Image.createImage("/assets/enemy/laser.png");
    enemyImages[12]=Image.createImage("/assets/enemy/laserbeam.png");
    enemyImages[13]=Image.createImage("/assets/enemy/tinju.png");
    
    stageImages=new Image[5];
    
    midTileWidths=new int[] {145,332,78,394,31};
    frontTileWidths=new int[] {180,280,80,306,147};
  }
  
 
  
  /**
   * Loads three background layers, the boss, one hanging and six standing obstacles, then the
   * music. Table entries not set here stay 0, e.g. objectStarts[1] to [5], objectDelays[0] and all
   * of objectLimits.
   */
  private void loadStage1() throws IOException, MediaException
  {
    clearStage();
    stageImages[0]=Image.createImage("/assets/stage1/bg1_0.png");
    stageImages[1]=Image.createImage("/assets/stage1/bg1_1.png");
    stageImages[2]=Image.createImage("/assets/stage1/bg1_2.png");
    stageImages[3]=null;
    stageImages[4]=null;
    enemyImages[0]=Image.createImage("/assets/stage1/boss1.png");
    
    // Tables pair with image arrays of the same length: objectOffsets and objectDelays with
    // objectImages, objectStarts and objectLimits with obstacleImages, so index i of a table
    // describes image i.
    objectImages=new Image[1];
    obstacleImages=new Image[6];
    objectOffsets=new int[1];
    objectStarts=new int[6];
    objectDelays=new int[1];        
    objectLimits=new int[6];
    objectImages[0]=Image.createImage("/assets/stage1/bg1_3_o1.png");
    objectOffsets[0]=100;
    obstacleImages[0]=Image.createImage("/assets/stage1/bg1_3_o2.png");
    objectStarts[0]=-100;
    obstacleImages[1]=Image.createImage("/assets/stage1/bg1_3_o3.png");
    obstacleImages[2]=Image.createImage("/assets/stage1/bg1_3_o4.png");
    obstacleImages[3]=Image.createImage("/assets/stage1/bg1_3_o5.png");
    obstacleImages[4]=Image.createImage("/assets/stage1/bg1_3_o6.png");
    obstacleImages[5]=Image.createImage("/assets/stage1/bg1_3_o7.png");
    music=loadMusic("/assets/stage1/stage 1.mid");
  }
  
  /**
   * Uses four background slots and sets slot 4 to null. Among the obstacle tables only
   * objectStarts[0] is non-zero; objectOffsets[0] stays 0.
   */
  private void loadStage2() throws IOException, MediaException
  {
    clearStage();
    stageImages[0]=Image.createImage("/assets/stage2/bg2_0.png");
    stageImages[1]=Image.createImage("/assets/stage2/bg2_1_1.png");
    stageImages[2]=Image.createImage("/assets/stage2/bg2_2.png");
    stageImages[3]=Image.createImage("/assets/stage2/bg2_1_2.png");
    stageImages[4]=null;
    enemyImages[0]=Image.createImage("/assets/stage2/boss2.png");
    
    objectImages=new Image[1];
    obstacleImages=new Image[5];
    objectOffsets=new int[1];
    objectStarts=new int[5];
    objectDelays=new int[1];
    objectLimits=new int[5];
    objectImages[0]=Image.createImage("/assets/stage2/bg2_3_o4.png");
    obstacleImages[0]=Image.createImage("/assets/stage2/bg2_3_o1.png");
    objectStarts[0]=-40;
    obstacleImages[1]=Image.createImage("/assets/stage2/bg2_3_o3.png");
    obstacleImages[2]=Image.createImage("/assets/stage2/bg2_3_o5.png");
    obstacleImages[3]=Image.createImage("/assets/stage2/bg2_3_o6.png");
    obstacleImages[4]=Image.createImage("/assets/stage2/bg2_3_o7.png");
    music=loadMusic("/assets/stage2/stage 2.mid");
  }
  
  /**
   * Four hanging and four standing obstacles; only hanging entry 3 gets an offset, and standing
   * entries 0 to 2 get starts while entry 3 stays 0.
   */
  private void loadStage3() throws IOException, MediaException
  {
    clearStage();
    stageImages[0]=Image.createImage("/assets/stage3/bg3_0.png");
    stageImages[1]=Image.createImage("/assets/stage3/bg3_1.png");
    stageImages[2]=Image.createImage("/assets/stage3/bg3_2.png");
    stageImages[3]=null;
    stageImages[4]=null;
    enemyImages[0]=Image.createImage("/assets/stage3/boss3.png");
    objectImages=new Image[4];
    obstacleImages=new Image[4];
    objectOffsets=new int[4];
    objectStarts=new int[4];
    objectDelays=new int[4];
    objectLimits=new int[4];
    objectImages[0]=Image.createImage("/assets/stage3/bg3_3_o2.png");
    objectImages[1]=Image.createImage("/assets/stage3/bg3_3_o6.png");
    objectImages[2]=Image.createImage("/assets/stage3/bg3_3_o7.png");
    objectImages[3]=Image.createImage("/assets/stage3/bg3_3_o8.png");
    objectOffsets[3]=-30;
    obstacleImages[0]=Image.createImage("/assets/stage3/bg3_3_o1.png");
    objectStarts[0]=-40;
    obstacleImages[1]=Image.createImage("/assets/stage3/bg3_3_o3.png");
    objectStarts[1]=-70;
    obstacleImages[2]=Image.createImage("/assets/stage3/bg3_3_o4.png");
    objectStarts[2]=-60;
    obstacleImages[3]=Image.createImage("/assets/stage3/bg3_3_o5.png");
    music=loadMusic("/assets/stage3/stage 3.mid");
  }
  
  /**
   * Fills all five background slots. Only hanging entries 1 and 2 get non-zero objectDelays and
   * only standing entries 0 and 1 get non-zero objectLimits; every other entry of those tables is
   * 0.
   */
  private void loadStage4() throws IOException, MediaException
  {
    clearStage();
    stageImages[0]=Image.createImage("/assets/stage4/bg4_0.png");
    stageImages[1]=Image.createImage("/assets/stage4/bg4_1_1.png");
    stageImages[2]=Image.createImage("/assets/stage4/bg4_2_1.png");
    stageImages[3]=Image.createImage("/assets/stage4/bg4_1_2.png");
    stageImages[4]=Image.createImage("/assets/stage4/bg4_2_2.png");
    enemyImages[0]=Image.createImage("/assets/stage4/boss4.png");
    objectImages=new Image[6];
    obstacleImages=new Image[4];
    objectOffsets=new int[6];
    objectStarts=new int[4];
    objectDelays=new int[6];
    objectLimits=new int[4];
    // Slot 0 holds a blank 1 by 1 mutable image rather than a file image, so index 0 is non-null
    // while the file-backed hanging obstacles sit at indices 1 to 5.
    objectImages[0]=Image.createImage(1,1);
    objectImages[1]=Image.createImage("/assets/stage4/bg4_3_o5.png");
    objectDelays[1]=0x2b;
    objectImages[2]=Image.createImage("/assets/stage4/bg4_3_o6.png");
    objectDelays[2]=0x53;
    objectOffsets[2]=-42;
    objectImages[3]=Image.createImage("/assets/stage4/bg4_3_o8.png");
    objectOffsets[3]=100;
    objectImages[4]=Image.createImage("/assets/stage4/bg4_3_o9.png");
    objectOffsets[4]=100;
    objectImages[5]=Image.createImage("/assets/stage4/bg4_3_o10.png");
    objectOffsets[5]=100;
    obstacleImages[0]=Image.createImage("/assets/stage4/bg4_3_o1.png");
    objectLimits[0]=128;
    objectStarts[0]=-28;
    obstacleImages[1]=Image.createImage("/assets/stage4/bg4_3_o2.png");
    objectLimits[1]=32;
    obstacleImages[2]=Image.createImage("/assets/stage4/bg4_3_o3.png");
    objectStarts[2]=-88;
    obstacleImages[3]=Image.createImage("/assets/stage4/bg4_3_o7.png");
    objectStarts[3]=-70;
    music=loadMusic("/assets/stage4/stage 4.mid");
  }
  
  /**
   * Collects every boss into objectImages: bosses 1 to 3 are reloaded from their stage folders,
   * slot 3 reuses whatever enemyImages[0] held when this ran, which is the stage 4 boss when stage
   * 4 was the last stage loaded, and slot 4 is a separate image. Afterwards enemyImages[0] points
   * at boss 1.
   */
  private void loadStage5() throws IOException, MediaException
  {
    // Must be read before slot 0 is reassigned below, since after that the previously loaded boss
    // is no longer held here.
    Image object=this.enemyImages[0];
    clearStage();
    // Background layer 0 reuses the stage 1 file.
    stageImages[0]=Image.createImage("/assets/stage1/bg1_0.png");
    stageImages[1]=Image.createImage("/assets/stage5/bg5_1.png");
    stageImages[2]=Image.createImage("/assets/stage5/bg5_2.png");
    stageImages[3]=null;
    stageImages[4]=null;
    objectImages=new Image[5];
    objectImages[0]=Image.createImage("/assets/stage1/boss1.png");
    objectImages[1]=Image.createImage("/assets/stage2/boss2.png");
    objectImages[2]=Image.createImage("/assets/stage3/boss3.png");
    objectImages[3]=object;
    objectImages[4]=Image.createImage("/assets/persist/bossstage.png");
    enemyImages[0]=this.objectImages[0];
    // A zero-length obstacle array makes loops over obstacleImages run no times, but the four
    // tables are null on this stage, so code reading them must allow null.
    obstacleImages=new Image[0];
    objectOffsets=null;
    objectStarts=null;
    objectDelays=null;
    objectLimits=null;
    music=loadMusic("/assets/stage5/stage 5.mid");
  }
  
  /**
   * Dispatches on the current state and writes static fields only. An IOException,
   * InterruptedException or MediaException is printed and ends the case where it happened, leaving
   * earlier assignments in place; states with no case change nothing.
   */
  public final void run()
  {
    try
    {
      switch (state)
      {
        // splash screen
        case -6:
          // Thirty-three slots, so index 32 written by state -5 fits; state -5 fills this array
          // without allocating one of its own.
          sprites = new Sprite[33];
          sprites[25]=new Sprite(Image.createImage("/assets/screen/agate-splash.png"));
          break;
        
        // menu background layers and menu sprites
        case -5:
        {
          // Each insert at index 0 puts the new sprite on top, so after the six inserts main_bg
          // sits at index 5 (bottom) and the last cat at index 0 (top).
          layerManager=new javax.microedition.lcdui.game.LayerManager();
          menuImages=new javax.microedition.lcdui.Image[6];
          menuImages[0]=javax.microedition.lcdui.Image.createImage("/assets/screen/main_bg.png");
          menuImages[1]=javax.microedition.lcdui.Image.createImage("/assets/screen/loading.png");
          menuImages[2]=javax.microedition.lcdui.Image.createImage("/assets/persist/witch.png");
          menuImages[3]=javax.microedition.lcdui.Image.createImage("/assets/persist/cat_super.png");
          menuImages[4]=javax.microedition.lcdui.Image.createImage("/assets/persist/cat_fire.png");
          menuImages[5]=javax.microedition.lcdui.Image.createImage("/assets/persist/cat_jambo.png");

          // Two frames held for four calls each; the same array is passed to all three cat
          // sprites.
          final int[] mgv_fs={0,0,0,0,1,1,1,1};
          Sprite sp;
          sp=new Sprite(menuImages[0]);
          layerManager.insert(sp,0);
          (sp=new Sprite(menuImages[1])).setPosition(112,62);
          layerManager.insert(sp,0);
          (sp=new Sprite(menuImages[2],37,37)).setPosition(174,111);
          sp.setFrameSequence(new int[] {0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3});
          layerManager.insert(sp,0);
          (sp=new Sprite(menuImages[3],25,18)).setPosition(151,127);
          sp.setFrameSequence(mgv_fs);
          layerManager.insert(sp,0);
          (sp=new Sprite(menuImages[4],25,18)).setPosition(134,127);
          sp.setFrameSequence(mgv_fs);
          layerManager.insert(sp,0);
          (sp=new Sprite(menuImages[5],25,18)).setPosition(117,127);
          sp.setFrameSequence(mgv_fs);
          layerManager.insert(sp,0);

          // Writes into the array allocated by state -6, so -6 must have run before -5.
          sprites[26] = new Sprite(Image.createImage("/assets/screen/paper.png"));
          sprites[26].setPosition(37, 13);


          sprites[27] = new Sprite(Image.createImage("/assets/screen/wantsound.png"));
            sprites[27].setPosition(72, 53);

          sprites[28] = new Sprite(Image.createImage("/assets/screen/yes.png"));
          sprites[28].setPosition(144, 93);

          sprites[29] = new Sprite(Image.createImage("/assets/screen/no.png"));
          sprites[29].setPosition(147, 123);

          // No frame sequence is set, so this sprite keeps the default sequence through its
          // frames.
          sprites[30] = new Sprite(Image.createImage("/assets/screen/hovercat.png"),115,15);
          
          // Slots 0 to 24 and 31 repeat what loadScreenSprites builds, except that sprites 13 and
          // 31 are placed at 48,23 here instead of 52,18, so their position depends on which of
          // the two states ran last.
          sprites[0]=new Sprite(menuImages[0]);
          
          sprites[15]=new Sprite(Image.createImage("/assets/screen/witch.png"));
          sprites[15].setPosition(0,0);
          sprites[1]=new Sprite(Image.createImage("/assets/screen/hovercat.png"),115,15);
          sprites[1].setFrameSequence(new int[] { 0, 0, 0, 0, 1, 1, 1, 1});
          sprites[14]=new Sprite(Image.createImage("/assets/screen/title.png"));
          sprites[2]=new Sprite(Image.createImage("/assets/screen/b_play_on.png"));
          sprites[3]=new Sprite(Image.createImage("/assets/screen/b_play_off.png"));
          sprites[4]=new Sprite(Image.createImage("/assets/screen/b_about_on.png"));
          sprites[5]=new Sprite(Image.createImage("/assets/screen/b_about_off.png"));
          sprites[6]=new Sprite(Image.createImage("/assets/screen/b_exit_on.png"));
          sprites[7]=new Sprite(Image.createImage("/assets/screen/b_exit_off.png"));
          sprites[14].setPosition(131,0);
          sprites[2].setPosition(163,130);
          sprites[3].setPosition(163,130);
          sprites[4].setPosition(185,170);
          sprites[5].setPosition(185,170);
          sprites[6].setPosition(187,199);
          sprites[7].setPosition(187,199);

          sprites[8]=new Sprite(Image.createImage("/assets/screen/paper.png"));
          sprites[8].setPosition(37,13);
          sprites[9]=new Sprite(Image.createImage("/assets/screen/back.png"));
          sprites[9].setPosition(120,203);
          sprites[10]=new Sprite(Image.createImage("/assets/screen/p1_instruction.png"));
          sprites[10].setPosition(55,23);
          sprites[11]=new Sprite(Image.createImage("/assets/screen/p2_instruction.png"));
          sprites[11].setPosition(48,23);
          sprites[12]=new Sprite(Image.createImage("/assets/screen/p3_instruction.png"));
          sprites[12].setPosition(48,23);
          sprites[13]=new Sprite(Image.createImage("/assets/screen/p4_about.png"));
          sprites[13].setPosition(48,23);
          sprites[31]=new Sprite(Image.createImage("/assets/screen/p5_credits.png"));
          sprites[31].setPosition(48,23);

          sprites[17]=new Sprite(Image.createImage("/assets/screen/selectmode.png"));
          sprites[17].setPosition(68,25);
          sprites[18]=new Sprite(Image.createImage("/assets/screen/b_adv_on.png"));
          sprites[18].setPosition(20,76);
          sprites[19]=new Sprite(Image.createImage("/assets/screen/b_adv_off.png"));
          sprites[19].setPosition(20,76);
          sprites[20]=new Sprite(Image.createImage("/assets/screen/b_endless_on.png"));
          sprites[20].setPosition(20,135);
          sprites[21]=new Sprite(Image.createImage("/assets/screen/b_endless_off.png"));
          sprites[21].setPosition(20,135);
          sprites[22]=new Sprite(Image.createImage("/assets/screen/b_back_on.png"));
          sprites[22].setPosition(51,189);
          sprites[23]=new Sprite(Image.createImage("/assets/screen/b_back_off.png"));
          sprites[23].setPosition(51,189);

          sprites[16]=new Sprite(Image.createImage("/assets/screen/hovercat2.png"),170,15);
          sprites[16].setFrameSequence(new int[] { 0, 0, 0, 0, 1, 1, 1, 1});
          sprites[24]=new Sprite(Image.createImage("/assets/screen/modetext.png"));
    sprites[24].setPosition(181,72);
          
          sprites[32]=new Sprite(Image.createImage("/assets/screen/menunavigation.png"));
          sprites[32].setPosition(49,172);

          break;
        }
        
        // menu screen sprites
        case -4:
          // Replaces the whole sprite array, discarding the splash and the slots only state -5
          // fills.
          loadScreenSprites();
          break;
        
        // in-game images with the continue button and ending screens
        case -1:
          // Shares HUD slots 0 to 32 with case 0 except that 17 and 18 hold continue buttons
          // instead of play-again buttons; this case also fills 33 and 34, and slot 35 stays null.
          loadEnemyImages();
          hudImages=new Image[36];
          // Slots 0, 2, 4 and 5 reuse the image objects that state -5 loaded into menuImages
          // instead of loading the files again.
          hudImages[0]=menuImages[2];
          hudImages[1]=Image.createImage("/assets/persist/fireball.png");
          hudImages[2]=menuImages[5];
          hudImages[3]=Image.createImage("/assets/persist/cat_slow.png");
          hudImages[4]=menuImages[3];
          hudImages[5]=menuImages[4];
          hudImages[6]=Image.createImage("/assets/persist/cat_magnet.png");
          hudImages[7]=Image.createImage("/assets/persist/indicator.png");
          hudImages[8]=Image.createImage("/assets/persist/sparkle.png");
          // Slots are filled out of numeric order: 21 to 25 before 9 to 20.
          hudImages[21]=Image.createImage("/assets/persist/fireball2.png");
          hudImages[22]=Image.createImage("/assets/persist/explosion1.png");
          hudImages[23]=Image.createImage("/assets/persist/explosion2.png");
          hudImages[24]=Image.createImage("/assets/persist/bubble.png");
          hudImages[25]=Image.createImage("/assets/persist/peluru.png");
          hudImages[9]=Image.createImage("/assets/persist/charset.png");
          hudImages[10]=Image.createImage("/assets/persist/stage.png");
          hudImages[11]=Image.createImage("/assets/persist/score.png");
          hudImages[12]=Image.createImage("/assets/persist/paper2.png");
          hudImages[13]=Image.createImage("/assets/persist/highscore.png");
          hudImages[14]=Image.createImage("/assets/persist/lastscore.png");
          hudImages[15]=Image.createImage("/assets/persist/result.png");
          hudImages[16]=Image.createImage("/assets/persist/stagereached.png");
          hudImages[17]=Image.createImage("/assets/persist/b_continue_on.png");
          hudImages[18]=Image.createImage("/assets/persist/b_continue_off.png");
          hudImages[19]=Image.createImage("/assets/persist/b_back_on.png");
          hudImages[20]=Image.createImage("/assets/persist/b_back_off.png");
          hudImages[26]=Image.createImage("/assets/persist/b_submit_on.png");
          hudImages[27]=Image.createImage("/assets/persist/b_submit_off.png");
          hudImages[28]=Image.createImage("/assets/persist/submitol.png");
          hudImages[29]=Image.createImage("/assets/persist/phonenumb.png");
          hudImages[30]=Image.createImage("/assets/persist/b_clear_on.png");
          hudImages[31]=Image.createImage("/assets/persist/b_clear_off.png");
          hudImages[32]=Image.createImage("/assets/persist/failed.png");
          hudImages[33]=Image.createImage("/assets/persist/ending.png");
          hudImages[34]=Image.createImage("/assets/persist/congrats.png");
          break;
        
        // in-game images with the play again button
        case 0:
          loadEnemyImages();
          // Thirty-four slots with 0 to 32 filled; slot 33 stays null.
          hudImages=new Image[34];
          hudImages[0]=menuImages[2];
          hudImages[1]=Image.createImage("/assets/persist/fireball.png");
          hudImages[2]=menuImages[5];
          hudImages[3]=Image.createImage("/assets/persist/cat_slow.png");
          hudImages[4]=menuImages[3];
          hudImages[5]=menuImages[4];
          hudImages[6]=Image.createImage("/assets/persist/cat_magnet.png");
          hudImages[7]=Image.createImage("/assets/persist/indicator.png");
          hudImages[8]=Image.createImage("/assets/persist/sparkle.png");
          hudImages[21]=Image.createImage("/assets/persist/fireball2.png");
          hudImages[22]=Image.createImage("/assets/persist/explosion1.png");
          hudImages[23]=Image.createImage("/assets/persist/explosion2.png");
          hudImages[24]=Image.createImage("/assets/persist/bubble.png");
          hudImages[25]=Image.createImage("/assets/persist/peluru.png");
          hudImages[9]=Image.createImage("/assets/persist/charset.png");
          hudImages[10]=Image.createImage("/assets/persist/stage.png");
          hudImages[11]=Image.createImage("/assets/persist/score.png");
          hudImages[12]=Image.createImage("/assets/persist/paper2.png");
          hudImages[13]=Image.createImage("/assets/persist/highscore.png");
          hudImages[14]=Image.createImage("/assets/persist/lastscore.png");
          hudImages[15]=Image.createImage("/assets/persist/result.png");
          hudImages[16]=Image.createImage("/assets/persist/stagereached.png");
          hudImages[17]=Image.createImage("/assets/persist/b_playagain_on.png");
          hudImages[18]=Image.createImage("/assets/persist/b_playagain_off.png");
          hudImages[19]=Image.createImage("/assets/persist/b_back_on.png");
          hudImages[20]=Image.createImage("/assets/persist/b_back_off.png");
          hudImages[26]=Image.createImage("/assets/persist/b_submit_on.png");
          hudImages[27]=Image.createImage("/assets/persist/b_submit_off.png");
          hudImages[28]=Image.createImage("/assets/persist/submitol.png");
          hudImages[29]=Image.createImage("/assets/persist/phonenumb.png");
          hudImages[30]=Image.createImage("/assets/persist/b_clear_on.png");
          hudImages[31]=Image.createImage("/assets/persist/b_clear_off.png");
          hudImages[32]=Image.createImage("/assets/persist/failed.png");
          break;
        
        // stage images
        case 1:
          // Stage cases write into stageImages and enemyImages without allocating them, so state
          // -1 or 0 must have run first.
          loadStage1();
          break;
        case 2:
          loadStage2();
          break;
        case 3:
          loadStage3();
          break;
        case 4:
          loadStage4();
          break;
        case 5:
          loadStage5();
          return;
        // Covers the initial Integer.MAX_VALUE and any other state without a case.
        default:
          return;
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }catch(MediaException me)
    {
        me.printStackTrace();
    }
  }
  
  /**
   * Returns true once the loader thread has finished.
   * @return boolean
   */
  public final boolean isLoaderDone()
  {
    // Also true when the thread ended after printing a failure, so done does not mean everything
    // loaded. loaderThread is null until setState has started a thread, so this may only be called
    // after that.
    if (!this.loaderThread.isAlive()) {
      return true;
    }
    return false;
  }
  
   /**
    * With sound off it returns null without opening the resource; WitchCanvas.soundOn is read at
    * load time, so switching sound on later gives an already loaded stage no player. Otherwise it
    * creates a MIDI player, sets a loop count of -1 so it repeats indefinitely, then realizes and
    * prefetches it in the order the Player life cycle requires, leaving the caller only to start
    * it.
    */
   private Player loadMusic(String fileName) throws IOException, MediaException
  {
    if (WitchCanvas.soundOn)
    {
      InputStream input = getClass().getResourceAsStream(fileName);
      Player musicPlayer = Manager.createPlayer(input, "audio/midi");
      musicPlayer.setLoopCount(-1);
      musicPlayer.realize();
      musicPlayer.prefetch();
      return musicPlayer;
    }
    return null;
  }
  
}
