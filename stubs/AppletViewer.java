/*
 * A plain stand-in for the applet viewer, the host that JDE runs in: no applet viewer can be had
 * with this JDK. It does the host's part and no more: the code base is the folder that holds
 * JDE.class, images come through the AWT Toolkit and audio clips through Applet.newAudioClip, and
 * the applet runs in a Frame. Run it with java's source launcher:
 *    java -cp target/classes stubs/AppletViewer.java
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("removal") // java.applet is deprecated for removal, and this stands in for its host
public class AppletViewer extends Frame
	implements AppletStub, AppletContext
{
   URL codebase;

   public static void main(String[] args) throws MalformedURLException
   {
      new AppletViewer(new JDE());
   }

   public AppletViewer(Applet applet) throws MalformedURLException
   {
      super("JDE");
      codebase = new URL(applet.getClass().getResource(applet.getClass().getName() + ".class"), ".");
      applet.setStub(this);
      // 400 pixels high as JDE's drawing assumes, and wide enough for its welcome text
      applet.setPreferredSize(new Dimension(450, 400));
      add(applet);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            applet.stop();
            System.exit(0);
         }
      });
      pack();
      // init's createImage needs a displayable applet, so the frame shows first
      setVisible(true);
      applet.init();
      applet.start();
      applet.requestFocus();
   }

   // AppletStub
   public boolean isActive() { return true; }
   public URL getDocumentBase() { return codebase; }
   public URL getCodeBase() { return codebase; }
   public String getParameter(String name) { return null; }
   public AppletContext getAppletContext() { return this; }
   public void appletResize(int width, int height) { }

   // AppletContext
   public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
   public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return null; }
   public void showDocument(URL url) { }
   public void showDocument(URL url, String target) { }
   public void showStatus(String status) { }
   public void setStream(String key, InputStream stream) { }
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return null; }
}
