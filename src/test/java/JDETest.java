import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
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
   PrintStream console = System.out, errors = System.err;
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   JDE jde = new JDE();
   AppletViewer viewer;
   @TempDir Path testbase; // code base for the tests' own dances

   @BeforeEach
   void startApplet() throws Exception
   {
      System.setOut(new PrintStream(out, true));
      System.setErr(new PrintStream(out, true));
      viewer = new AppletViewer(jde);
      for (int c=0;(c<1000) && !(jde.m_loaded && !jde.custdraw);c++) Thread.sleep(10);
   }

   @AfterEach
   void stopApplet()
   {
      jde.stop();
      viewer.dispose();
      System.setOut(console);
      System.setErr(errors);
   }

   // hands a key event to JDE on the event thread as AWT does; at 0 or more first sets the dance clock to at ms
   void key(int id, int code, long at) throws Exception
   {
      KeyEvent e = new KeyEvent(jde, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
      EventQueue.invokeAndWait(() ->
      {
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
      Files.writeString(testbase.resolve("dance" + n + "/dance.jde"), "Tester\rTest Dance\rTest Tune\r1\rmusic.wav\rbg.gif\r"
         + "255 255 255\r0 0 0\r0 0 255\r128 128 128\r4\r" + tempos.length + "\r" + String.join("\r", tempos) + "\r"
         + steps.length + "\r" + String.join("\r", steps) + "\r");
      viewer.codebase = testbase.toUri().toURL();
      press(KeyEvent.VK_0 + n);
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
   void stepsInTheThirdTempoMeetTheirTargetsOnTime() throws Exception
   {
      loadTestDance(1, new String[] {"500 16", "400 16", "300 32"}, new String[] {"0 4", "1 20", "2 40"});
      assertEquals(2000, jde.steps[0].hittime);
      assertEquals(8000 + 4*400, jde.steps[1].hittime);
      assertEquals(8000 + 6400 + 8*300, jde.steps[2].hittime);
      press(KeyEvent.VK_SPACE);
      key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, 16800);
      assertEquals(5, jde.score);
   }
}
