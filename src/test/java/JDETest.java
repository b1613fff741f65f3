import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts JDE as the applet-viewer stand-in starts it, and reads what it prints.
 */
class JDETest
{
   PrintStream console = System.out;
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   JDE jde = new JDE();
   AppletViewer viewer;

   @BeforeEach
   void startApplet() throws Exception
   {
      System.setOut(new PrintStream(out, true));
      viewer = new AppletViewer(jde);
      for (int c=0;(c<1000) && !(jde.m_loaded && !jde.custdraw);c++) Thread.sleep(10);
   }

   @AfterEach
   void stopApplet()
   {
      jde.stop();
      viewer.dispose();
      System.setOut(console);
   }

   @Test
   void startFinishesLoadingAndWelcomes()
   {
      assertTrue(jde.m_loaded);
      assertFalse(jde.custdraw);
      assertTrue(out.toString().contains("Press 0-9 to load music"), out::toString);
      assertTrue(out.toString().contains("press the appropriate arrow key"), out::toString);
   }
}
