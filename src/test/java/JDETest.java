import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts JDE as the applet-viewer stand-in starts it, hands it key events on the event thread, and
 * reads what it prints.
 */
class JDETest
{
   /**
    * Kept so that stopApplet can put the real streams back after each test.
    */
   PrintStream console = System.out, errors = System.err;
   /**
    * Both streams write here, so a single check on out::toString sees normal and error text
    * together.
    */
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   JDE jde = new JDE();
   AppletViewer viewer;
   @TempDir Path testbase; // code base for the tests' own dances

   @BeforeEach
   void startApplet() throws Exception
   {
      // Autoflush is on, so text is in the buffer as soon as JDE prints it.
      System.setOut(new PrintStream(out, true));
      System.setErr(new PrintStream(out, true));
      viewer = new AppletViewer(jde);
      // Polls for up to 10 s (1000 tries of 10 ms) until m_loaded is set and custdraw is clear, so
      // every test starts from the welcome screen.
      for (int c=0;(c<1000) && !(jde.m_loaded && !jde.custdraw);c++) Thread.sleep(10);
   }

   @AfterEach
   void stopApplet()
   {
      // JDE is stopped before its window is disposed, so a running dance ends first.
      jde.stop();
      viewer.dispose();
      System.setOut(console);
      System.setErr(errors);
   }

   // hands a key event to JDE on the event thread as AWT does; at 0 or more first sets the dance clock to at ms
   void key(int id, int code, long at) throws Exception
   {
      KeyEvent e = new KeyEvent(jde, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
      // invokeAndWait returns only after the handler has run, so the caller's asserts see its
      // effects.
      EventQueue.invokeAndWait(() ->
      {
         // The clock is set in the same runnable as the handler, so no time passes between the
         // two. For example, at 2000 puts starttime 2000 ms in the past, and a step due at 2000 ms
         // is hit dead on.
         if (at >= 0) jde.starttime = new Date(System.currentTimeMillis() - at);
         if (id == KeyEvent.KEY_PRESSED) jde.keyPressed(e);
         else jde.keyReleased(e);
      });
   }

   void press(int code) throws Exception
   {
      key(KeyEvent.KEY_PRESSED, code, -1);
   }

   // writes danceN/dance.jde under the test code base and loads it, 4 beats a screen
   void loadTestDance(int n, String[] tempos, String[] steps) throws Exception
   {
      Files.createDirectories(testbase.resolve("dance" + n));
      // Fields are separated by \r, in the order digitLoadsItsDance reads them back: author,
      // dance, tune, level, music, background, four colours, beats per screen, then a counted list
      // of tempo lines (ms a beat, beats) and a counted list of step lines (type, beat).
      Files.writeString(testbase.resolve("dance" + n + "/dance.jde"), "Tester\rTest Dance\rTest Tune\r1\rmusic.wav\rbg.gif\r"
         + "255 255 255\r0 0 0\r0 0 255\r128 128 128\r4\r" + tempos.length + "\r" + String.join("\r", tempos) + "\r"
         + steps.length + "\r" + String.join("\r", steps) + "\r");
      // The digit key reads its danceN folder from this code base.
      viewer.codebase = testbase.toUri().toURL();
      press(KeyEvent.VK_0 + n);
   }

   void waitForDanceOver() throws Exception
   {
      // Waits for up to 2 s (200 polls of 10 ms).
      for (int c=0;(c<200) && jde.running;c++) Thread.sleep(10);
      assertFalse(jde.running);
   }

   @Test
   void startFinishesLoadingAndWelcomes()
   {
      assertTrue(jde.m_loaded);
      assertFalse(jde.custdraw);
      assertTrue(out.toString().contains("Press 0-9 to load music"), out::toString);
      assertTrue(out.toString().contains("press the appropriate arrow key"), out::toString);
   }

   @Test
   void digitLoadsItsDance() throws Exception
   {
      press(KeyEvent.VK_0);
      assertEquals("Placeholder", jde.author.trim());
      assertEquals("Warm Up", jde.dancename.trim());
      assertEquals("Silence No. 0", jde.tunename.trim());
      assertEquals("Easy", jde.level.trim());
      assertEquals("music.wav", jde.musname.trim());
      assertEquals("bg.gif", jde.bgname);
      assertEquals(Color.white, jde.bgcol);
      assertEquals(Color.black, jde.texta);
      assertEquals(new Color(0, 0, 160), jde.textb);
      assertEquals(new Color(128, 128, 128), jde.accent);
      assertEquals(4, jde.beatsPerScreen);
      assertEquals(1, jde.numtempos);
      assertEquals(600, jde.tempo[0]);
      assertEquals(28, jde.tempobeats[0]);
      assertEquals(7, jde.laststepnum);
      for (int c=0;c<=7;c++)
      {
         assertEquals(c % 4, jde.steps[c].type);
         // Step c falls on beat 4+2c; at 600 ms a beat, step 7 on beat 18 hits at 10800 ms.
         assertEquals(4 + 2*c, jde.steps[c].hitbeat);
         assertEquals(600 * (4 + 2*c), jde.steps[c].hittime);
         assertEquals(c == 7, jde.steps[c].laststep);
      }
      assertTrue(jde.musreqd && jde.onemusloaded && !jde.custdraw);

      // every shipped dance loads whole
      for (int n=1;n<=9;n++)
      {
         press(KeyEvent.VK_0 + n);
         assertTrue(jde.steps[jde.laststepnum].laststep);
      }
      assertFalse(out.toString().contains("error"), out::toString);

      // a missing folder leaves the loaded dance in place; an empty file is blank; a file cut short
      // fails; none is ready
      press(KeyEvent.VK_0);
      // The empty temporary code base has no dance2 folder.
      viewer.codebase = testbase.toUri().toURL();
      press(KeyEvent.VK_2);
      assertTrue(out.toString().contains("File input error"), out::toString);
      assertEquals("Warm Up", jde.dancename.trim());
      assertEquals(7, jde.laststepnum);
      assertFalse(jde.musreqd);
      Files.createDirectories(testbase.resolve("dance1"));
      Files.writeString(testbase.resolve("dance1/dance.jde"), "");
      press(KeyEvent.VK_1);
      assertTrue(out.toString().contains("Dance file blank"), out::toString);
      assertFalse(jde.musreqd);
      Files.writeString(testbase.resolve("dance1/dance.jde"), "Tester\rCut Short");
      // loaded off the event thread, so a load that never ends fails here and stalls no other test
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> jde.loaddance(1));
      // After a failed load, space does not start a dance.
      press(KeyEvent.VK_SPACE);
      assertFalse(jde.running);
   }

   @Test
   void spaceStartsAndStopsALoadedDance() throws Exception
   {
      press(KeyEvent.VK_SPACE);
      assertFalse(jde.running);
      viewer.codebase = testbase.toUri().toURL();
      press(KeyEvent.VK_2); // no such folder
      press(KeyEvent.VK_SPACE);
      assertFalse(jde.running);

      loadTestDance(1, new String[] {"500 12"}, new String[] {"0 4", "3 6"});
      // Stale values are set here so the checks below show that starting resets them.
      jde.score = 7;
      jde.lasthit = 1;
      jde.steps[0].hityet = true;
      press(KeyEvent.VK_SPACE);
      assertTrue(jde.running);
      assertEquals(0, jde.score);
      assertEquals(-1, jde.lasthit);
      assertFalse(jde.steps[0].hityet);
      press(KeyEvent.VK_SPACE);
      assertFalse(jde.running);

      // loading another dance stops this one
      press(KeyEvent.VK_SPACE);
      press(KeyEvent.VK_1);
      assertFalse(jde.running);
   }

   @Test
   void eachColumnKeyScoresByTiming() throws Exception
   {
      // three steps a column, left, down, up, right, one second apart from 2000 ms, then a freestyle step
      String steps[] = new String[14];
      // c/3 gives types 0,0,0,1,1,1 and so on. Beat 4+2c at 500 ms a beat gives a hit time of
      // 2000+1000c ms.
      for (int c=0;c<12;c++) steps[c] = (c / 3) + " " + (4 + 2*c);
      steps[12] = "4 28";
      steps[13] = "0 40";
      loadTestDance(1, new String[] {"500 48"}, steps);
      press(KeyEvent.VK_SPACE);

      // The left step is due at 2000 ms, so a down press scores nothing.
      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, 2000); // another column's key
      assertEquals(0, jde.score);
      assertFalse(jde.steps[0].hityet);

      int keys[][] = {{KeyEvent.VK_LEFT, KeyEvent.VK_NUMPAD4}, {KeyEvent.VK_DOWN, KeyEvent.VK_NUMPAD2},
                      {KeyEvent.VK_UP, KeyEvent.VK_NUMPAD8}, {KeyEvent.VK_RIGHT, KeyEvent.VK_NUMPAD6}};
      long offsets[] = {-100, 300, -450}; // worth 5, 2 and 1
      int points[] = {5, 2, 1};
      for (int c=0;c<12;c++)
      {
         int col = c / 3, band = c % 3, before = jde.score;
         // Even c uses the arrow key and odd c the numpad key. The clock is the step's time plus
         // its band's offset; for example, c=4 presses numpad 2 at 6000+300 ms.
         key(KeyEvent.KEY_PRESSED, keys[col][c % 2], 2000 + 1000*c + offsets[band]);
         assertEquals(points[band], jde.score - before, "step " + c);
         // targcol holds 3, 2 or 1 for the three bands until the key's release clears it.
         assertEquals(3 - band, jde.targcol[col], "step " + c);
         assertTrue(jde.steps[c].hityet);
         key(KeyEvent.KEY_RELEASED, keys[col][c % 2], -1);
         assertEquals(0, jde.targcol[col]);
      }

      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, 14000); // freestyle
      // Four columns of 5+2+1, plus 5 for the freestyle step, give 37.
      assertEquals(4*(5 + 2 + 1) + 5, jde.score);
      assertTrue(jde.steps[12].hityet);

      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, 20000); // no down step is left
      assertEquals(4*(5 + 2 + 1) + 5, jde.score);
      // lasthit stays at the freestyle step, index 12.
      assertEquals(12, jde.lasthit);
   }

   @Test
   void danceEndsOnLastHitOrWhenLastStepIsPast() throws Exception
   {
      loadTestDance(1, new String[] {"500 12"}, new String[] {"0 4", "3 6"});
      press(KeyEvent.VK_SPACE);
      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, 2000);
      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, 3000);
      waitForDanceOver();
      assertTrue(out.toString().contains("Dance Over!"), out::toString);
      // Two steps worth 5 each make 10 possible.
      assertTrue(out.toString().contains("Score: 10/10 possible"), out::toString);
      assertTrue(out.toString().contains("Grade: 1.0 - Perfect Dance!!"), out::toString);

      press(KeyEvent.VK_SPACE);
      // At 3300 ms, 300 past the last step at 3000, the dance still runs; moving the clock to 3600
      // ends it with nothing hit.
      jde.starttime = new Date(System.currentTimeMillis() - 3300);
      Thread.sleep(50);
      assertTrue(jde.running);
      jde.starttime = new Date(System.currentTimeMillis() - 3600);
      waitForDanceOver();
      assertTrue(out.toString().contains("Score: 0/10 possible"), out::toString);
      assertTrue(out.toString().contains("Grade: 0.0 - Truely, thou art pathetic."), out::toString);

      // 7 of 10 is in the 0.7 band
      press(KeyEvent.VK_SPACE);
      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, 2000);
      // The right press is 300 ms late and scores 2, so the total is 5+2, or 7 of 10.
      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, 3300);
      waitForDanceOver();
      assertTrue(out.toString().contains("Grade: 0.7 - Try a little harder, m'kay?"), out::toString);
   }

   @Test
   void stepsInTheThirdTempoMeetTheirTargetsOnTime() throws Exception
   {
      loadTestDance(1, new String[] {"500 16", "400 16", "300 32"}, new String[] {"0 4", "1 20", "2 40"});
      assertEquals(2000, jde.steps[0].hittime);
      // The first tempo covers 16 beats at 500 ms, which is 8000 ms. Beat 20 is 4 beats into the
      // 400 ms tempo.
      assertEquals(8000 + 4*400, jde.steps[1].hittime);
      // After 16 more beats at 400 ms (6400 ms), beat 40 is 8 beats into the 300 ms tempo: 16800
      // ms in all.
      assertEquals(8000 + 6400 + 8*300, jde.steps[2].hittime);
      press(KeyEvent.VK_SPACE);
      // Pressing up at exactly 16800 ms earns the top score of 5.
      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, 16800);
      assertEquals(5, jde.score);
   }
}
