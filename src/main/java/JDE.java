/*
 * A rhythm game applet: arrows scroll up toward a fixed row of four targets, and the player
 * presses the matching arrow keys in time with music. loaddance reads a dance from the applet's
 * code base, filling the info strings, colors, tempo table and step array, and turns each step's
 * beat into a hit time in milliseconds. The animator thread waits for the arrow images and then
 * calls repaint every 10 ms. It ends the dance once the last step is hit or has passed. update
 * builds each frame in offImage through paintFrame unless custdraw holds a custom screen. Key
 * events load dances, start and stop play, and score hits against the same step array and timing
 * fields that the drawing reads.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * The applet is its own animation Runnable and key listener, so its fields are shared between the
 * animator thread, the paint calls and the key handlers.
 */
public class JDE extends Applet
	implements Runnable, KeyListener
{


   // trackers
   MediaTracker tracker;

   // images
   Image images[] = new Image[21];
   int iwidth, iheight;

   // double-buffering
   Image offImage;
   /**
    * Graphics of offImage. Every drawing routine here draws into it, paintFrame included when
    * update calls it, and update then copies offImage to the screen in one call.
    */
   Graphics offGraphics;

   // for timer
   Thread animator;
   Thread loader;

   // general global vars + useful settings
   Date curtime, starttime;

   /**
    * Capacity of steps. init fills every slot and space clears hityet on all of them, but a dance
    * uses only indices 0 to laststepnum. A file that lists more steps than this hits an index
    * error, which ends its load as a file input error.
    */
   int numsteps = 500; // possible number of steps; fudged - set to max possiblew number
   /**
    * Timing window in milliseconds. A key press can match a step due at most this far ahead, a
    * press further off than this scores nothing, and the dance ends about this long after the last
    * step's time.
    */
   int maxtol = 500; // max time error before missed step

   /**
    * Points for the current run: 5, 2 or 1 per matched step, by timing. Reset to 0 on each start.
    */
   int score;
   /**
    * score divided by the best possible score of 5 per step, so 1.0 means every step scored 5.
    */
   float grade;
   /**
    * Index of the most recently matched step, -1 right after start. paintFrame draws from here and
    * the hit scans start two steps below it.
    */
   int lasthit;
   /**
    * Index of the dance's final step, one less than the step count in the file. Its hittime drives
    * both the countdown and the end-of-dance test.
    */
   int laststepnum;

   /**
    * Number of beats the full applet height spans, so an arrow one screen of beats ahead sits at
    * the bottom edge.
    */
   float beatsPerScreen;
   /**
    * Count of tempo segments read from the file. tempo and tempobeats hold at most 10, and more
    * ends the load in its catch.
    */
   int numtempos;
   /**
    * Milliseconds per beat for each tempo segment, in file order.
    */
   float tempo[] = new float [10];
   /**
    * Number of beats each tempo segment lasts. Both beat-to-time conversions walk tempo and
    * tempobeats together, segment by segment.
    */
   int tempobeats[] = new int [10];
   /**
    * Image set used for each target column. 0 picks images 0-3, and 1, 2 or 3 pick images 4-7,
    * 8-11 or 12-15 by how well the last press scored. Key release sets the column back to 0.
    */
   int targcol[] = {0,0,0,0}; // used to cause targeted arrows to change color when hit
   /**
    * The step objects are created once in init and reused by every dance loaded later.
    */
   step steps[] = new step [numsteps]; // step data

   // data loaded from file
   AudioClip music;
   URL musurl;
   String author=""; // info string
   String dancename=""; // info string
   String tunename=""; // info string
   String level=""; // info string
   String musname=""; // music filename
   String bgname=""; // background image filename
   Image bg; // background image
   /**
    * Defaults until a dance file replaces them. The screen is cleared with bgcol, texta is the
    * main text color and textb the color for values such as the score.
    */
   Color bgcol = Color.white;
   Color texta = Color.black;
   Color textb = Color.black;
   Color accent = Color.gray;
   /**
    * Scratch values for the three components of each color parsed in loaddance.
    */
   int red, green, blue; // rgb colors

   // program flow vars
   boolean running = false; // able to accept input
   /**
    * While true, update copies offImage unchanged, which keeps loading messages and the result
    * screen showing. run, loaddance and the space key switch it.
    */
   boolean custdraw = true; // don't use standard screen drawing routine
   /**
    * Set once the image waits in run finish. The frame loop runs only after this, and later start
    * calls skip the loading stage.
    */
   boolean m_loaded = false; // finished loading the applet
   /**
    * Cleared at the start of loaddance and set only at its end, so space is ignored during a load
    * or after one that failed.
    */
   boolean musreqd = false; // music for the current dance has been loaded- press space now
   /**
    * Guards music.stop and every drawing of bg, because both are unset until a first dance has
    * loaded fully.
    */
   boolean onemusloaded = false; // at least one set of music has been loaded

   // font stuff
   Font outfont = new Font("SansSerif",Font.BOLD,20);
   /**
    * special draws the countdown during play and small the welcome text.
    */
   Font special = new Font("SansSerif",Font.ITALIC,30);
   Font small = new Font("SansSerif",Font.BOLD,15);





   public void init()
   {
      // The buffer takes the applet's size at init time, and every frame is drawn into it at that
      // size.
      offImage = createImage(this.size().width, this.size().height);
      offGraphics = offImage.getGraphics();
      offGraphics.setFont(outfont);

      System.out.println("Loading...");
      System.out.println("6...");


      addKeyListener(this);
      // Images 0-15 are all registered under tracker ID 0 and the moving set 16-20 under ID 4. So
      // run's wait on ID 0 covers the four target sets and its wait on ID 4 covers the rest.
      tracker = new MediaTracker(this);



      // load images
      images[0]=getImage(getCodeBase(),"oleft.gif");
      tracker.addImage(images[0],0);
      images[1]=getImage(getCodeBase(),"odown.gif");
      tracker.addImage(images[1],0);
      images[2]=getImage(getCodeBase(),"oup.gif");
      tracker.addImage(images[2],0);
      images[3]=getImage(getCodeBase(),"oright.gif");
      tracker.addImage(images[3],0);

      images[4]=getImage(getCodeBase(),"rleft.gif");
      tracker.addImage(images[4],0);
      images[5]=getImage(getCodeBase(),"rdown.gif");
      tracker.addImage(images[5],0);
      images[6]=getImage(getCodeBase(),"rup.gif");
      tracker.addImage(images[6],0);
      images[7]=getImage(getCodeBase(),"rright.gif");
      tracker.addImage(images[7],0);

      images[8]=getImage(getCodeBase(),"yleft.gif");
      tracker.addImage(images[8],0);
      images[9]=getImage(getCodeBase(),"ydown.gif");
      tracker.addImage(images[9],0);
      images[10]=getImage(getCodeBase(),"yup.gif");
      tracker.addImage(images[10],0);
      images[11]=getImage(getCodeBase(),"yright.gif");
      tracker.addImage(images[11],0);

      images[12]=getImage(getCodeBase(),"gleft.gif");
      tracker.addImage(images[12],0);
      images[13]=getImage(getCodeBase(),"gdown.gif");
      tracker.addImage(images[13],0);
      images[14]=getImage(getCodeBase(),"gup.gif");
      tracker.addImage(images[14],0);
      images[15]=getImage(getCodeBase(),"gright.gif");
      tracker.addImage(images[15],0);

      images[16]=getImage(getCodeBase(),"nleft.gif");
      tracker.addImage(images[16],4);
      images[17]=getImage(getCodeBase(),"ndown.gif");
      tracker.addImage(images[17],4);
      images[18]=getImage(getCodeBase(),"nup.gif");
      tracker.addImage(images[18],4);
      images[19]=getImage(getCodeBase(),"nright.gif");
      tracker.addImage(images[19],4);
      images[20]=getImage(getCodeBase(),"nfree.gif");
      tracker.addImage(images[20],4);

      // draw statics and create offscreen version
      for (int c=0;c<4;c++) offGraphics.drawImage(images[c + 16], c*100 + 16, 0, this);  // static arrows

      repaint();


      // assign height/width
      iwidth = images[0].getWidth(this);
      iheight = images[0].getHeight(this);

      // initialize steps
      for (int c=0;c<numsteps;c++)
      {
         // Each new step starts unhit and not last. loaddance later fills in type, hitbeat and
         // hittime.
         steps[c] = new step();
         steps[c].hityet = false;
         steps[c].laststep = false;
      }

      repaint();

   }


   
   /**
    * Each start makes a new animator thread. stop nulls the field, so the old thread's loop
    * condition fails and it exits after its current pass.
    */
   public void start()
   {
      animator = new Thread(this);
      animator.start(); // start the animation thread

   }



   /**
    * Runs on the animator thread: a one-time loading stage, then the frame loop.
    */
   public void run()
   {
      // load images first
      if (!m_loaded)
      {
         offGraphics.setFont(outfont);
         offGraphics.drawString("Loading...", 100, 200);
         // paint is called directly with the component's Graphics so each stage shows while this
         // thread is still blocked on the tracker.
         paint(this.getGraphics());

         // Blocks until every image with ID 0 has finished or failed. An interrupt just moves on
         // to the next stage.
         try { tracker.waitForID(0);
         } catch (InterruptedException evt) { }
         custstrdraw("5...", 100, 200);
         // Draws one loaded image set over the target row, so progress shows beside the countdown
         // text.
         for (int c=0;c<4;c++) offGraphics.drawImage(images[c], c*100 + 16, 0, this);
         paint(this.getGraphics());
         System.out.println("5...");

         try { tracker.waitForID(1);
         } catch (InterruptedException evt) { }
         custstrdraw("4...", 100, 200);
         for (int c=0;c<4;c++) offGraphics.drawImage(images[c+4], c*100 + 16, 0, this);
         paint(this.getGraphics());
         System.out.println("4...");

         try { tracker.waitForID(2);
         } catch (InterruptedException evt) { }
         custstrdraw("3...", 100, 200);
         for (int c=0;c<4;c++) offGraphics.drawImage(images[c+8], c*100 + 16, 0, this);
         paint(this.getGraphics());
         System.out.println("3...");

         try { tracker.waitForID(3);
         } catch (InterruptedException evt) { }
         custstrdraw("2...", 100, 200);
         for (int c=0;c<4;c++) offGraphics.drawImage(images[c+12], c*100 + 16, 0, this);
         paint(this.getGraphics());
         System.out.println("2...");

         // Waits for the moving-arrow and freestyle images, which paintFrame needs once the frame
         // loop starts.
         try { tracker.waitForID(4);
         } catch (InterruptedException evt) { }
         custstrdraw("Finishing...", 100, 200);
         for (int c=0;c<4;c++) offGraphics.drawImage(images[c+16], c*100 + 16, 0, this);
         paint(this.getGraphics());

         System.out.println("Welcome to Zephyr's Java Dance Engine");
         System.out.println("Press 0-9 to load music");
         System.out.println("When music starts (indicates full load), press spacebar to start");
         System.out.println("or stop dance. Press again any time dance is stopped to restart.");
         System.out.println("The goal is to press the appropriate arrow key as close as possible");
         System.out.println("to the time each arrow icon overlaps the corresponding target outline.");

         m_loaded = true;
         custdraw = false;
      }


      // The loop ends when stop or a later start replaces animator, or when the sleep is
      // interrupted.
      while (Thread.currentThread() == animator && m_loaded)
      {

         if (running)
         {
            // test for end of dance
            curtime = new Date();
            // Example: with the last step's hittime 60000, an elapsed 60505 gives -505/10 = -50,
            // which is not below -50. An elapsed 60510 gives -51 and ends the dance. So play ends
            // about 510 ms after the last step is due, or at once when that step is hit.
            if ((this.steps[laststepnum].hityet) || (int) (this.steps[laststepnum].hittime - (curtime.getTime()-starttime.getTime()))/10 < -maxtol/10)
            {
               running = false;
               // With custdraw true, update stops rebuilding the frame, so this result screen
               // stays until a key press changes it.
               custdraw = true; // do custom statics/BG
               offGraphics.setColor(bgcol);
               offGraphics.fillRect(0, 0, size().width, size().height); // reset background 1st
               // bg is set here because running needs musreqd, which only a full load sets.
               offGraphics.drawImage(bg, (this.size().width - bg.getWidth(this))/2, (this.size().height - bg.getHeight(this))/2, this);
               offGraphics.setColor(texta); // reset font color before drawing

               offGraphics.drawString("Dance Over!", 100, 100);
               System.out.println("Dance Over!");

               // display score
               offGraphics.drawString("Score:", 20, 140);
               System.out.print("Score: ");
               String text = Integer.toString(score);
               offGraphics.setColor(textb);
               offGraphics.drawString(text , 200, 140);
               System.out.print(score);
               offGraphics.setColor(texta);
               offGraphics.drawString("/", 200, 180);
               System.out.print("/");
               // Possible points are 5 per step over laststepnum+1 steps, so 40 steps give 200.
               text = Integer.toString(5*(laststepnum+1)); // arrow count
               offGraphics.setColor(textb);
               offGraphics.drawString(text , 220, 180);
               System.out.print(5*(laststepnum+1));
               offGraphics.setColor(texta);
               System.out.println(" possible");

               // display grade
               grade = (float)score / (5*(laststepnum+1));
               offGraphics.drawString("Grade:", 20, 220);
               System.out.print("Grade: ");
               text = Float.toString(grade);
               offGraphics.setColor(textb);
               offGraphics.drawString(text , 200, 220);
               System.out.print(grade);

               System.out.print(" - ");
               offGraphics.setColor(textb);
               // Exactly 1 only when every step scored the full 5.
               if (grade == 1)
               {
                  offGraphics.drawString("Perfect Dance!!", 20, 260);
                  System.out.println("Perfect Dance!!");
               }
               else if (grade >= 0.9f)
               {
                  offGraphics.drawString("You got style!", 20, 300);
                  System.out.println("You got style!");
               }
               else if (grade >= 0.8f)
               {
                  offGraphics.drawString("Feel the beat!", 20, 300);
                  System.out.println("Feel the beat!");
               }
               else if (grade >= 0.7f)
               {
                  offGraphics.drawString("Try a little harder, m'kay?", 20, 300);
                  System.out.println("Try a little harder, m'kay?");
               }
               else if (grade >= 0.6f)
               {
                  offGraphics.drawString("See arrows.  Hit arrows.  Can do?", 20, 300);
                  System.out.println("See arrows.  Hit arrows.  Can do?");
               }
               else
               {
                  offGraphics.drawString("Truely, thou art pathetic.", 20, 300);
                  System.out.println("Truely, thou art pathetic.");
               }

               // display directions
               offGraphics.setColor(texta); // reset font color
               offGraphics.drawString("Press spacebar to restart", 20, 340);
               offGraphics.drawString("0-9 for different dance", 20, 370);
               
               // redraw static images
               for (int c=0;c<4;c++) offGraphics.drawImage(images[c], c*100 + 16, 0, this);  // static arrows

            }

         }

         // Repaints on every pass, even when not running, so idle screens and key-release color
         // changes refresh. The 10 ms sleep keeps the rate under 100 frames per second.
         repaint();

         try
	 {
            Thread.sleep(10);
         }
         catch (InterruptedException ex) { break; }

         
      }
   }



   public void stop()
   {
      // Clearing the field tells the frame loop in run to exit.
      animator = null;
   }



   /**
    * Overriding update skips the default background clear, and the finished frame reaches the
    * screen in one drawImage.
    */
   public void update(Graphics g)
   {

      // When custdraw is false the buffer is rebuilt on each call. When it is true, the last
      // custom frame is shown as it is.
      if (!custdraw)
      {
         offGraphics.setColor(bgcol);
         offGraphics.fillRect(0, 0, size().width, size().height);
         offGraphics.setColor(texta);

         paintFrame(offGraphics); // sets offImage to 1st frame (BG stuff)
      }
      g.drawImage(offImage,0,0,null);
   }



   public void paint(Graphics g)
   {
      update(g); // ensures correct graphics are passed to update
   }
   
   

   /**
    * Draws one frame onto g, which is the offscreen Graphics when update calls it. It draws the
    * background image, then moving arrows and a countdown while running, or else welcome or dance
    * info text. The target row comes last so it sits on top.
    */
   public void paintFrame(Graphics g)
   {
      // draw on G
      curtime = new Date(); // reset current time

      // draw background image
      if (onemusloaded) g.drawImage(bg, (this.size().width - bg.getWidth(this))/2, (this.size().height - bg.getHeight(this))/2, this);

      // draw scrolling arrows
      if (running)
      {

         // quick & dirty update of moving arrows
         boolean donelast = false;
         // Starts at the last matched step, since earlier steps have been hit or have scrolled
         // above the top.
         int first = lasthit;

         // Milliseconds since space started the dance.
         long curms = curtime.getTime() - starttime.getTime();

         // find correct tempo for current time, determine current beat
         float curbeat=0;
         int pasttime=0;
         int curtempo = 0;
         // Walks through the tempo segments until curms falls inside one. Example: segments of 500
         // ms x 16 beats and 400 ms x 32 beats with curms 9000. Since 9000 > 8000, curbeat becomes
         // 16, pasttime 8000, and the next segment is tried. 9000 is not past 8000+12800, so the
         // loop stops.
         while (curms > pasttime + tempo[curtempo]*tempobeats[curtempo])
         {
            curbeat += tempobeats[curtempo];
            pasttime += tempo[curtempo]*tempobeats[curtempo];
            curtempo++;
         }
         // Adds the fraction inside the current segment. Continuing the example, 1000/400 adds
         // 2.5, so curbeat is 18.5.
         curbeat += (curms-pasttime)/tempo[curtempo];

         // draw from last hit to next n arrows
         if (lasthit < 0) first = 0;
         // Keeps drawing while a step is under two screens of beats ahead, because the int cast
         // truncates any quotient below 2 to at most 1. It stops after the step flagged last.
         // Steps already passed give negative values and stay in the loop, drawn above the top
         // edge.
         for (int c=first;((!donelast) && ((int)((steps[c].hitbeat - curbeat) / beatsPerScreen) <= 1));c++)
         {
            if (!steps[c].hityet)
            {
               if (steps[c].type != 4)
               {
                  // y is beats ahead × height / beatsPerScreen. For example, 2 beats ahead with
                  // beatsPerScreen 4 on a 400-pixel applet gives y 200, and y 0 is the moment to
                  // hit. x is type*100+16, the same column as the target row.
                  g.drawImage(images[steps[c].type + 16], steps[c].type*100 + 16, (int) ((steps[c].hitbeat - curbeat) * size().height / beatsPerScreen), this);
               }
               else // freestyle
               {
                  // Freestyle, type 4, uses image 20 drawn from x 0 so it spans the columns.
                  g.drawImage(images[steps[c].type + 16], 0, (int) ((steps[c].hitbeat - curbeat) * size().height / beatsPerScreen), this);
               }
            }

            if (steps[c].laststep) donelast = true;
         }
         
         offGraphics.setColor(textb);
         offGraphics.setFont(special);
         // The cast applies to the millisecond difference before the division by 1000, so this
         // shows whole seconds left until the last step's time. Color and font are set on
         // offGraphics, which is g when update calls this method.
         g.drawString(Integer.toString((int) (steps[laststepnum].hittime - curms) / 1000), 20, 360);
         offGraphics.setColor(texta);
         offGraphics.setFont(outfont);
      }

      else if (!custdraw)
      {
         // Before any full load this shows the welcome text, and afterwards the loaded dance's
         // details.
         if (!musreqd)
         {
            offGraphics.setFont(small);
            g.drawString("Welcome to Java Dance Engine 1.0", 70, 100);
            g.drawString("Objective: hit arrow keys / num-pad as the scrolling", 10, 120);
            g.drawString("arrows pass under the fixed arrows at the top of the", 12, 140);
            g.drawString("screen, in time with the music.  < FREESTYLE > bars", 12, 160);
            g.drawString("may be hit with any arrow.", 85, 180);
            g.drawString("If you like this applet, be sure to try the original", 17, 200);
            g.drawString("DDR by Konami in arcades or for PC or Playstation!", 12, 220);
            g.drawString("JDE source written by and (c) Dana Whitfield 2003", 30, 260);
            g.drawString("DDR concept & original implementation by Konami", 17, 280);
            g.drawString("Musics & dances used (c) their respective authors", 19, 300);
            offGraphics.setFont(outfont);
            g.drawString("Press 0-9 to load dance/music", 20, 380);
         }

         else
         {
            g.drawString("Dance: " + dancename, 20, 100);
            g.drawString("Tune: " + tunename, 20, 140);
            g.drawString("Level: " + level, 20, 180);
            g.drawString("Author: " + author, 20, 220);
            g.drawString("Press spacebar to begin", 20, 300);
            g.drawString("0-9 for different dance", 20, 340);

         }
      }

      // The index c + targcol[c]*4 picks each column's set. For example, targcol[2] = 3 draws
      // images[14].
      for (int c=0; c<4; c++) g.drawImage(images[c + targcol[c]*4], c*100 + 16, 0, this);  // redraw static arrows
   }



   /**
    * Reads dance N's file and then its music, first stopping any play. It runs on the thread that
    * delivers key events, so no other key is handled until it returns.
    */
   public void loaddance(int dancenum)
   {
      // loads in a dance
      running = false;
      musreqd = false;
      custdraw = true;
      // music is unset until a first full load, hence the guard.
      if (onemusloaded) music.stop(); // only stop if there's actually music

      custstrdraw("Loading from file...", 20, 200);
      System.out.println("loading from file:");

      // Any I/O or parse failure below, a file that ends early among them, ends the load with an
      // error on screen. Fields assigned before the failure keep their new values, and musreqd
      // stays false, so space starts nothing until a dance loads whole.
      DataInputStream istream = null;
      try
      {
         // For example, dancenum 3 reads dance3/dance.jde beside the applet code.
         URL url = new URL(getCodeBase(),"dance"+ Integer.toString(dancenum) +"/dance.jde");
         istream = new DataInputStream(url.openStream());
         
         // config vars
         byte ch; // file input char
         String bufstr=""; // for string input
         ch = '\040';
         author=""; // info

         int acount=0;
         // available() can be low while the connection fills. This polls up to 1000 times with 1
         // ms sleeps until 10 bytes are there, then goes on either way.
         while ((istream.available() < 10) && (acount < 1000)) { acount++; Thread.sleep(1); }

         // No bytes after the wait counts as a blank file, which the EOFException sends to the
         // catch.
         if (istream.available() != 0)
         {
            custstrdraw("Author", 100, 200);
            System.out.println("author");
            // Fields are read byte by byte up to and including their CR, each byte taken as one
            // char. ch is set to a non-terminator before each loop so the loop reads at least
            // once. Lines must end in a bare CR, because a byte after it, such as an LF, is read
            // as the start of the next field and numeric fields then fail to parse.
            while (ch != '\015')
            {
               ch = istream.readByte();
               author += (char) ch;
            }
            author.trim();

            ch = '\040'; // reset char
            dancename=""; // info
            custstrdraw("Dance Name", 100, 200);
            System.out.println("dance name");
            while (ch != '\015')
            {
               ch = istream.readByte();
               dancename += (char) ch;
            }
            dancename.trim();

            ch = '\040'; // reset char
            tunename=""; // info
            custstrdraw("Tune Name", 100, 200);
            System.out.println("tune name");
            while (ch != '\015')
            {
               ch = istream.readByte();
               tunename += (char) ch;
            }
            tunename.trim();

            ch = '\040'; // reset char
            level=""; // info
            custstrdraw("Level", 100, 200);
            System.out.println("level");
            while (ch != '\015')
            {
               ch = istream.readByte();
               level += (char) ch;
            }
            level.trim();

            ch = '\040'; // reset char
            musname=""; // music filename
            custstrdraw("Music Filename", 100, 200);
            System.out.println("mus filename");
            while (ch != '\015')
            {
               ch = istream.readByte();
               musname += (char) ch;
            }
            musname.trim();

            ch = '\040'; // reset char
            bgname=""; // background image filename
            custstrdraw("BG Image Filename", 100, 200);
            System.out.println("BG image filename");
            while (ch != '\015')
            {
               ch = istream.readByte();
               bgname += (char) ch;
            }
            bgname.trim();
            // Drops the last char, the CR, so the name can be used as a path inside the dance
            // folder.
            bgname = bgname.substring(0, bgname.length()-1);

            custstrdraw("BG Image", 100, 200);
            System.out.println("BG image");
            bg = getImage(getCodeBase(), "dance" + Integer.toString(dancenum) + "/" + bgname); // load if from file
            // ID 5 holds only background images, so this wait blocks just on the new one.
            tracker.addImage(bg,5);
            try { tracker.waitForID(5); } catch (InterruptedException evt) {}

            // A color line holds three integers: the first two end in a space and the third in CR,
            // as in "255 240 200". ch starts as '!' so it matches neither terminator.
            ch = '\041'; // red value for bg is first
            custstrdraw("BG Color", 100, 200);
            System.out.println("BG color");
            while (ch != '\040') // '\040' = space
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            // Removes the space or CR that ended the loop, so "255 " becomes "255".
            bufstr = bufstr.substring(0, bufstr.length()-1);
            red = Integer.parseInt(bufstr); // red value for bg
            bufstr = "";
            ch = '\041';
            while (ch != '\040') // '\040' = space
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            green = Integer.parseInt(bufstr); // green value for bg
            bufstr = "";
            ch = '\041';
            while (ch != '\015') // '\015' = cr
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            blue = Integer.parseInt(bufstr); // blue value for bg
            // Color throws for components outside 0-255, which ends the load in the catch.
            bgcol = new Color(red, green, blue); // create color struct

            ch = '\041';
            custstrdraw("Text Color 1", 100, 200);
            System.out.println("text color 1");
            bufstr = "";
            while (ch != '\040') // '\040' = space
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            red = Integer.parseInt(bufstr); // red value for text color 1
            bufstr = "";
            ch = '\041';
            while (ch != '\040') // '\040' = space
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            green = Integer.parseInt(bufstr); // green value for text color 1
            bufstr = "";
            ch = '\041';
            while (ch != '\015') // '\015' = cr
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            blue = Integer.parseInt(bufstr); // blue value for text color 1
            texta = new Color(red, green, blue); // create color struct

            ch = '\041';
            custstrdraw("Text Color 2", 100, 200);
            System.out.println("text color 2");
            bufstr = "";
            while (ch != '\040') // '\040' = space
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            red = Integer.parseInt(bufstr); // red value for text color 2
            bufstr = "";
            ch = '\041';
            while (ch != '\040') // '\040' = space
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            green = Integer.parseInt(bufstr); // green value for text color 2
            bufstr = "";
            ch = '\041';
            while (ch != '\015') // '\015' = cr
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            blue = Integer.parseInt(bufstr); // blue value for text color 2
            textb = new Color(red, green, blue); // create color struct

            ch = '\041';
            custstrdraw("Accent Color", 100, 200);
            System.out.println("Accent Color");
            bufstr = "";
            while (ch != '\040') // '\040' = space
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            red = Integer.parseInt(bufstr); // red value for accent
            bufstr = "";
            ch = '\041';
            while (ch != '\040') // '\040' = space
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            green = Integer.parseInt(bufstr); // green value for accent
            bufstr = "";
            ch = '\041';
            while (ch != '\015') // '\015' = cr
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            blue = Integer.parseInt(bufstr); // blue value for accent
            accent = new Color(red, green, blue); // create color struct

            ch = '\040';
            bufstr = "";
            while (ch != '\015')
            {
               ch = istream.readByte();
               bufstr += (char) ch;
               System.out.print(ch);
            }
            bufstr.trim();
            bufstr = bufstr.substring(0,bufstr.length()-1);
            // Parsed as a float, so a fractional value such as 4.5 is accepted.
            beatsPerScreen = Float.parseFloat(bufstr); // beats per screen top to bottom
            ch = '\040'; // reset buffer char

            custstrdraw("# Tempos", 100, 200);
            System.out.println("# tempos");
            bufstr = "";
            while (ch != '\015')
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0, bufstr.length()-1);
            // Above 10 tempos, tempo and tempobeats overflow and the load ends in the catch.
            numtempos = Integer.parseInt(bufstr); // number of tempos listed
            System.out.println(numtempos);

            custstrdraw("Tempo Data", 100, 200);
            System.out.println("tempo data");
            // Each tempo line is milliseconds per beat, a space, then a beat count, as in "500
            // 16". ch still holds the CR from the previous line, so the space loop reads.
            for (int c=0;c<numtempos;c++)
            {
               bufstr = "";
               while (ch != '\040') // '\040' = space
               {
                  ch = istream.readByte();
                  bufstr += (char) ch;
                  System.out.print(ch);
               }
               bufstr.trim();
               bufstr = bufstr.substring(0, bufstr.length()-1);
               tempo[c] = Float.parseFloat(bufstr); // tempos

               bufstr = "";
               // ch is the space here, so this loop reads the beat count up to the CR.
               while (ch != '\015')
               {
                  ch = istream.readByte();
                  bufstr += (char) ch;
               }
               bufstr.trim();
               bufstr = bufstr.substring(0,bufstr.length()-1);
               tempobeats[c] = Integer.parseInt(bufstr); // tempo beats
            }


            // step data
            ch = '\040';
            custstrdraw("# Steps", 100, 200);
            System.out.println("# steps");
            bufstr = "";
            while (ch != '\015')
            {
               ch = istream.readByte();
               bufstr += (char) ch;
            }
            bufstr.trim();
            bufstr = bufstr.substring(0,bufstr.length()-1);
            // A count of 40 gives laststepnum 39.
            laststepnum = Integer.parseInt(bufstr) - 1; // steps handled as an array beginning at 0
            custstrdraw("Step Data", 100, 200);
            System.out.print("step data- ");
            // Each step line is a one-digit type, one separator byte, then the hit beat up to CR,
            // as in "2 18.5" for column 2 at beat 18.5.
            for (int c=0;c<=laststepnum;c++)
            {
               ch = istream.readByte();
               // 0 to 3 are the left, down, up and right columns and 4 is freestyle, matching the
               // key handlers and image index type+16.
               steps[c].type = ch - 48; // 0-9, given as ascii char
               ch = istream.readByte(); // separator
               bufstr = "";
               while (ch != '\015')
               {
                  ch = istream.readByte();
                  bufstr += (char) ch;
               }
               bufstr.trim();
               bufstr = bufstr.substring(0,bufstr.length()-1);
               steps[c].hitbeat = Float.parseFloat(bufstr);
               steps[c].laststep = false;
               steps[c].hityet = false;
               System.out.print(c); System.out.print(" ");
            }
            System.out.println();
            // Only the final loaded step carries the flag, and paintFrame stops its scan there.
            steps[laststepnum].laststep = true;

         
            custstrdraw("Calculating Step Times", 100, 200);
            System.out.print("calculating step times ");
            for (int c=0;c<=laststepnum;c++)
            {
               // find correct tempo for current step: move past each tempo the beat lies beyond, as paintFrame does
               int curtempo = 0;
               // Example with 500 ms x 16 and 400 ms x 32: hitbeat 18.5 exceeds 16, so pastbeats
               // becomes 16 and curtempo 1. 18.5 is not past 48, so the loop stops. A beat exactly
               // on a boundary, such as 16, stays in the earlier segment.
               long pastbeats = 0;
               while (steps[c].hitbeat > tempobeats[curtempo] + pastbeats)
               {
                  pastbeats += tempobeats[curtempo];
                  curtempo++;
               }

               // calculate time
               steps[c].hittime = 0;
               // Continuing the example, the full first segment adds 500*16 = 8000 ms.
               for (int d=0;d<curtempo;d++) steps[c].hittime += (long) (tempo[d] * tempobeats[d]); // add tempo's time for full beats
               // The remaining 2.5 beats add 2.5*400 = 1000, giving hittime 9000, the same point
               // paintFrame reaches at curms 9000.
               steps[c].hittime += (long) ((steps[c].hitbeat - pastbeats) * tempo[curtempo]); // last tempo (unfull beats)
            }
         }
         else
         {
            System.err.println("Dance file blank");
            throw new EOFException();
         }
         
         istream.close();
      }
      catch (Exception fie)
      {
         System.err.println("File input error");
         // A failed close is ignored so the error message still shows.
         try { if (istream != null) istream.close(); } catch (Exception ce) {}
         custstrdraw("File input error", 20, 200);
         return;
      }


      System.out.println();
      // Reached only after the whole file loaded without error.
      custstrdraw("Loading music file- be patient!", 20, 200);
      System.out.println("Loading music file");

      try
      {
         musurl = new URL(getCodeBase(),"dance"+ Integer.toString(dancenum) +"/"+musname);
         music = getAudioClip(musurl);
         // The clip starts playing as soon as it loads, which signals the load is done. Space
         // later stops it and plays it again from the beginning, in step with starttime. A
         // malformed music URL is ignored, and the flags below are still set.
         music.play();
      }
      catch (MalformedURLException mue) { }

      custstrdraw("Done", 100, 200);
      System.out.println("done- press spacebar");
      // These mark the dance ready: space now starts play, bg and music may be used, and update
      // redraws the info screen.
      musreqd = true;
      onemusloaded = true;
      custdraw = false;
   }



   /**
    * Replaces the whole buffer with one message over the background and the default target row. It
    * paints at once through getGraphics, so each progress message shows while a caller such as
    * loaddance is still working.
    */
   public void custstrdraw(String str, int x, int y)
   {
      offGraphics.setColor(bgcol);
      offGraphics.fillRect(0, 0, size().width, size().height); // reset background 1st
      // bg is drawn only after a first full load, since before that it was never assigned.
      if (onemusloaded) offGraphics.drawImage(bg, (this.size().width - bg.getWidth(this))/2, (this.size().height - bg.getHeight(this))/2, this);
      offGraphics.setColor(texta); // reset font color before drawing
      
      offGraphics.drawString(str, x, y);

      for (int c=0;c<4;c++) offGraphics.drawImage(images[c], c*100 + 16, 0, this);  // draw static arrows
      paint(this.getGraphics());
   }



   /**
    * Digit keys 0-9 load the dance in folder N, and space starts or stops the dance. The arrow
    * keys and numpad 4, 2, 8 and 6 hit the left, down, up and right columns 0 to 3.
    */
   public void keyPressed(KeyEvent e)
   {
      // press numeric bound int to load different music
      if ((e.getKeyCode() >= KeyEvent.VK_0) && (e.getKeyCode() <= KeyEvent.VK_9)) loaddance(e.getKeyCode() - KeyEvent.VK_0);
      
      // Space acts only when a dance has fully loaded.
      if ((e.getKeyCode() == KeyEvent.VK_SPACE) && musreqd)
      {
         if (!running)
         {
            // start music & timer, clear steps
            music.stop();
            // All slots are cleared, not only this dance's, so a restart replays every step.
            for (int c=0;c<numsteps;c++) steps[c].hityet = false;
            score = 0;
            // -1 makes paintFrame and the hit scans begin at step 0.
            lasthit = -1;
            custdraw = false; // allow > default normal screen redraw
            // Hit times count from here and play follows right after, so music and steps share a
            // zero point. running is set last so the frame loop never sees it true with an old
            // starttime.
            starttime = new Date();
            music.play();
            running = true;
            // music starts
         }
         else
         {
            // Stopping leaves custdraw false, so update shows the dance info screen. The next
            // space restarts from the beginning.
            music.stop();
            running = false;
         }
      }

      // press left to hit 1st arrow
      if ((e.getKeyCode() == KeyEvent.VK_LEFT) || (e.getKeyCode() == KeyEvent.VK_NUMPAD4))
      {
         if (running)
         {
            curtime = new Date();
            boolean hitstep=false;
            // For example, lasthit 10 starts the scan at step 8, and lasthit -1 or 0 clamp it to
            // 0.
            int start = lasthit-2;
            if (lasthit - 2 < 0) start = 0;

            // Scans from two steps before the last hit up to steps due no more than maxtol ms from
            // now, and no further than the last step. It stops at the first unhit step for this
            // column or a freestyle step. Steps before lasthit-2 are never matched again.
            for (int c=start;(((c <= laststepnum) && (steps[c].hittime < curtime.getTime() - starttime.getTime() + maxtol) && (!hitstep)));c++)
            {
               if (((steps[c].type == 0) || (steps[c].type == 4)) && (!steps[c].hityet))
               {
                  // Comparing the squared difference avoids an absolute value. Under 62500 (within
                  // 250 ms either side) scores 5, under 125000 (about 353 ms) scores 2, and under
                  // 250000 (500 ms) scores 1. A press 300 ms early gives 90000, so 2 points and
                  // targcol 2.
                  if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol/4)
                  {
                     score += 5;
                     targcol[0] = 3;
                  }
                  else if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol/2)
                  {
                     score += 2;
                     targcol[0] = 2;
                  }
                  else if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol)
                  {
                     score += 1;
                     targcol[0] = 1;
                  }
                  // A step matched outside every band, such as one pressed 800 ms late, is still
                  // marked hit for no points and leaves targcol as it was.
                  hitstep = true;
                  steps[c].hityet = true;
                  lasthit = c;
               }
            }
         }
      }
      
      // press right to hit 4th arrow
      if ((e.getKeyCode() == KeyEvent.VK_RIGHT) || (e.getKeyCode() == KeyEvent.VK_NUMPAD6))
      {
         // Same scan and scoring as the left key, here for column 3 and freestyle steps.
         if (running)
         {
            curtime = new Date();
            boolean hitstep=false;
            int start = lasthit-2;
            if (lasthit - 2 < 0) start = 0;

            for (int c=start;(((c <= laststepnum) && (steps[c].hittime < curtime.getTime() - starttime.getTime() + maxtol) && (!hitstep)));c++)
            {
               if (((steps[c].type == 3) || (steps[c].type == 4)) && (!steps[c].hityet))
               {
                  if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol/4)
                  {
                     score += 5;
                     targcol[3] = 3;
                  }
                  else if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol/2)
                  {
                     score += 2;
                     targcol[3] = 2;
                  }
                  else if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol)
                  {
                     score += 1;
                     targcol[3] = 1;
                  }
                  hitstep = true;
                  steps[c].hityet = true;
                  lasthit = c;
               }
            }
         }
      }
     
      // press up to hit 3rd arrow
      if ((e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_NUMPAD8))
      {
         // Same scan and scoring as the left key, here for column 2 and freestyle steps.
         if (running)
         {
            curtime = new Date();
            boolean hitstep=false;
            int start = lasthit-2;
            if (lasthit - 2 < 0) start = 0;

            for (int c=start;(((c <= laststepnum) && (steps[c].hittime < curtime.getTime() - starttime.getTime() + maxtol) && (!hitstep)));c++)
            {
               if (((steps[c].type == 2) || (steps[c].type == 4)) && (!steps[c].hityet))
               {
                  if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol/4)
                  {
                     score += 5;
                     targcol[2] = 3;
                  }
                  else if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol/2)
                  {
                     score += 2;
                     targcol[2] = 2;
                  }
                  else if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol)
                  {
                     score += 1;
                     targcol[2] = 1;
                  }
                  hitstep = true;
                  steps[c].hityet = true;
                  lasthit = c;
               }
            }

         }
      }

      // press down to hit 2nd arrow
      if ((e.getKeyCode() == KeyEvent.VK_DOWN) || (e.getKeyCode() == KeyEvent.VK_NUMPAD2))
      {
         // Same scan and scoring as the left key, here for column 1 and freestyle steps.
         if (running)
         {
            curtime = new Date();
            boolean hitstep=false;
            int start = lasthit-2;
            if (lasthit - 2 < 0) start = 0;

            for (int c=start;(((c <= laststepnum) && (steps[c].hittime < curtime.getTime() - starttime.getTime() + maxtol) && (!hitstep)));c++)
            {
               if (((steps[c].type == 1) || (steps[c].type == 4)) && (!steps[c].hityet))
               {
                  if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol/4)
                  {
                     score += 5;
                     targcol[1] = 3;
                  }
                  else if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol/2)
                  {
                     score += 2;
                     targcol[1] = 2;
                  }
                  else if ((steps[c].hittime-(curtime.getTime()-starttime.getTime())) * (steps[c].hittime-(curtime.getTime()-starttime.getTime())) < maxtol*maxtol)
                  {
                     score += 1;
                     targcol[1] = 1;
                  }
                  hitstep = true;
                  steps[c].hityet = true;
                  lasthit = c;
               }
            }
         }
      }
   }
   
   

   /**
    * Restores the default target image for the released key's column, with left, down, up and
    * right as columns 0 to 3.
    */
   public void keyReleased(KeyEvent e)
   {
      // stops targeted arrow flashing on button release
      if ((e.getKeyCode() == KeyEvent.VK_LEFT) || (e.getKeyCode() == KeyEvent.VK_NUMPAD4)) targcol[0] = 0;
      if ((e.getKeyCode() == KeyEvent.VK_RIGHT) || (e.getKeyCode() == KeyEvent.VK_NUMPAD6)) targcol[3] = 0;
      if ((e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_NUMPAD8)) targcol[2] = 0;
      if ((e.getKeyCode() == KeyEvent.VK_DOWN) || (e.getKeyCode() == KeyEvent.VK_NUMPAD2)) targcol[1] = 0;
   }

   
   /**
    * Required by KeyListener; typed-key events take no action here.
    */
   public void keyTyped(KeyEvent e) {}
}
